/*
 * Bridges the Samsung game service bind callback to an AvailabilityListener. A completed bind
 * calls onAvailable when a listener was given; nothing here ever triggers onUnavailable.
 */
package com.tencent.kgvmp.proxy;

import com.samsung.android.game.gamelib.GameServiceHelper;
import com.tencent.kgvmp.log.Logger;

class Samsung2BindListener implements GameServiceHelper.BindListener {

    final Samsung2Proxy samsung;
    final AvailabilityListener callback;

    Samsung2BindListener(Samsung2Proxy samsung, AvailabilityListener callback) {
        this.samsung = samsung;
        this.callback = callback;
    }

    @Override
    public void bindCallBack() {
        Logger.debug(Samsung2Proxy.TAG, "SamSungSdkProxy2:bindCallBack: success.");
        if (callback != null) {
            callback.onAvailable();
        }
    }
}

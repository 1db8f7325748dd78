/*
 * Waits one second on the running thread, then calls checkNext unless SAMSUNG2 has become the
 * active SDK by then, which gives the bind time to succeed.
 */
package com.tencent.kgvmp.proxy;

import android.os.SystemClock;

import com.tencent.kgvmp.log.Logger;

class Samsung2CheckTask implements Runnable {

    final Samsung2Proxy samsung;

    Samsung2CheckTask(Samsung2Proxy samsung) {
        this.samsung = samsung;
    }

    @Override
    public void run() {
        SystemClock.sleep(1000L);
        if (VmpManager.activeSdkType != samsung.getType()) {
            Logger.debug(Samsung2Proxy.TAG, "samsung2 sdk is not available. ");
            samsung.checkNext();
        }
    }
}

/*
 * Delivers each system-info JSON string through AppContextFinder.sendUnityMessage rather than
 * native code, keeping the adjuster it was built with.
 */
package com.tencent.kgvmp;

import com.tencent.kgvmp.log.AppContextFinder;

class UnityCallback implements VmpCallback {
    final PerformanceAdjuster adjuster;

    UnityCallback(PerformanceAdjuster adjuster) {
        this.adjuster = adjuster;
    }

    @Override
    public void notifySystemInfo(String jsonContent) {
        AppContextFinder.sendUnityMessage(jsonContent);
    }
}

/*
 * Delivers each system-info JSON string straight to the adjuster's native nativeNotifySystemInfo
 * method.
 */
package com.tencent.kgvmp;

class Ue4Callback implements VmpCallback {

    final PerformanceAdjuster adjuster;

    Ue4Callback(PerformanceAdjuster adjuster) {
        this.adjuster = adjuster;
    }

    @Override
    public void notifySystemInfo(String jsonContent) {
        adjuster.nativeNotifySystemInfo(jsonContent);
    }
}

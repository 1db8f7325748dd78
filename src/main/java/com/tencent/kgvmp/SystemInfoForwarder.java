/*
 * Passes system-info strings through to a wrapped VmpCallback and drops them silently when that
 * callback is null.
 */
package com.tencent.kgvmp;

class SystemInfoForwarder implements VmpCallback {
  final PerformanceAdjuster adjuster;
  final VmpCallback callback;

  SystemInfoForwarder(PerformanceAdjuster adjuster, VmpCallback callback) {
    this.adjuster = adjuster;
    this.callback = callback;
  }

  @Override
  public void notifySystemInfo(String data) {
    if (this.callback != null) {
      this.callback.notifySystemInfo(data);
    }
  }
}

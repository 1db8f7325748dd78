/*
 * Receives the result of a KOGSOCKET connection attempt. On success it marks KOGSOCKET as the
 * active SDK and flags the vendor SDK as available for reporting. On failure it only logs and
 * calls the proxy's checkNext.
 */
package com.tencent.kgvmp.proxy;

import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.ReportConfig;

class KogSocketCallback implements AvailabilityListener {

    final KogSocketProxy proxy;

    KogSocketCallback(KogSocketProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void onAvailable() {
        Logger.debug(KogSocketProxy.LOG_TAG, "kogsocket is available. sdk_type: " + proxy.getType().getValue());
        VmpManager.activeSdkType = proxy.getType();
        ReportConfig.setVendorSdkAvailable(true);
    }

    @Override
    public void onUnavailable() {
        Logger.debug(KogSocketProxy.LOG_TAG, "kogsocket is not available. sdk_type: " + proxy.getType().getValue());
        proxy.checkNext();
    }

}

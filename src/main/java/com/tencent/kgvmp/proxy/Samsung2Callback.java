/*
 * After a successful bind it runs querySdk again. Only if that succeeds does it mark SAMSUNG2
 * active, flag the vendor SDK available, record SPA support when isSupported holds, and send the
 * SDK name.
 */
package com.tencent.kgvmp.proxy;

import com.tencent.kgvmp.handler.MessageHelper;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ResultCode;

class Samsung2Callback implements AvailabilityListener {

    final Samsung2Proxy samsung;

    Samsung2Callback(Samsung2Proxy samsung) {
        this.samsung = samsung;
    }

    @Override
    public void onAvailable() {
        if (samsung.querySdk() == ResultCode.VMP_SUCCESS) {
            Logger.debug(Samsung2Proxy.TAG, "samsung2 sdk is available. ");
            VmpManager.activeSdkType = samsung.getType();
            ReportConfig.setVendorSdkAvailable(true);
            if (Samsung2Proxy.getInstance().isSupported()) {
                Logger.debug(Samsung2Proxy.TAG, "samsung2 sdk spa is available. ");
                ReportConfig.setSpaSupport(1);
            }
            MessageHelper.sendSdkName(samsung.getName());
        }
    }

    /**
     * Empty, so no fallback starts from here; a failed query in onAvailable also leaves
     * activeSdkType unset.
     */
    @Override
    public void onUnavailable() {
    }

}

/*
 * Availability listener for a SocketProxy: on availability it marks that proxy's type as active
 * and flags the vendor SDK as available; otherwise detection continues with the proxy's successor.
 */
package com.tencent.kgvmp.proxy;

import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.log.Logger;

/**
 * vivo socket可用性监听
 */
class VivoSocketListener implements AvailabilityListener {
	final SocketProxy owner;

	VivoSocketListener(SocketProxy owner) {
		this.owner = owner;
	}

	@Override
	public void onAvailable() {
		Logger.debug(SocketProxy.LOG_TAG, " vivo2 socket is available. sdk_type: " + owner.getType().getValue());
		VmpManager.activeSdkType = owner.getType();
		ReportConfig.setVendorSdkAvailable(true);
	}

	@Override
	public void onUnavailable() {
		// Delegates to the owner's checkNext, so the chain resumes from the owner's successor.
		owner.checkNext();
	}
}

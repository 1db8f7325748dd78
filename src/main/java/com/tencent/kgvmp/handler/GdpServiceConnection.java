/*
 * Binder callback that stores the connected service proxy on its GdpServiceClient and clears it on
 * disconnect.
 */
package com.tencent.kgvmp.handler;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tencent.gdp.GdpServiceStub;
import com.tencent.kgvmp.log.Logger;

class GdpServiceConnection implements ServiceConnection {
    final GdpServiceClient owner;

    GdpServiceConnection(GdpServiceClient client) {
        this.owner = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.info(GdpServiceClient.logTag, "onServiceConnected: ComponentName=" + name);
        // Wrapping the raw binder gives the client's report methods a callable proxy from here on.
        this.owner.remoteService = GdpServiceStub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.info(GdpServiceClient.logTag, "onServiceDisconnected");
        // Clearing it makes the client's null checks drop reports until the service connects
        // again.
        this.owner.remoteService = null;
    }
}

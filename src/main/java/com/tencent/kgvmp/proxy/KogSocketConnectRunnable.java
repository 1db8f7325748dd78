/*
 * Connects to the vendor's local port with a one-second timeout and calls exactly one of the
 * listener's two methods.
 */
package com.tencent.kgvmp.proxy;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.log.Logger;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects the proxy to its vendor's local socket and tells the listener whether it answered.
 */
class KogSocketConnectRunnable implements Runnable {

    final SdkProxyBase proxy;
    final AvailabilityListener callback;

    KogSocketConnectRunnable(SdkProxyBase proxy, AvailabilityListener callback) {
        this.proxy = proxy;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            Socket socket = new Socket();
            // Times out after 1000 ms, so a silent port leads to onUnavailable within about a
            // second.
            socket.connect(new InetSocketAddress(Constants.SOCKET_HOST, proxy.socketPort()), 1000);
            // The socket is stored before onAvailable, so the listener finds it set.
            proxy.socket = socket;
        } catch (Exception e) {
            Logger.debug(Constants.LOG_TAG, "socket connect failed: " + proxy.getType().getValue());
            callback.onUnavailable();
            // Returning here keeps onAvailable from following onUnavailable.
            return;
        }
        callback.onAvailable();
    }
}

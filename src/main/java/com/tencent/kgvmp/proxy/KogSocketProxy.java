/*
 * Singleton proxy for the KOGSOCKET SDK whose check() starts an asynchronous connection. A new
 * thread runs KogSocketConnectRunnable with a KogSocketCallback, and that callback later reports
 * availability or calls checkNext.
 */
package com.tencent.kgvmp.proxy;

import com.tencent.kgvmp.common.Constants;

public class KogSocketProxy extends SdkProxyBase {

    static final String LOG_TAG = Constants.LOG_TAG;

    private static volatile KogSocketProxy instance = null;

    private KogSocketProxy() {
    }

    /**
     * Double-checked locking; the volatile field keeps other threads from seeing a half-built
     * instance.
     */
    public static KogSocketProxy getInstance() {
        if (null == instance) {
            synchronized (KogSocketProxy.class) {
                if (null == instance) {
                    instance = new KogSocketProxy();
                }
            }
        }
        return instance;
    }

    @Override
    public void connect(AvailabilityListener callback) {
        // The connection runs off the calling thread, so check() returns before availability is
        // known, and each call replaces the stored thread reference.
        this.thread = new Thread(new KogSocketConnectRunnable(this, callback), "tgpa_kog_socket_connect");
        this.thread.start();
    }

    @Override
    public SdkType getType() {
        return SdkType.KOGSOCKET;
    }

    @Override
    public void check() {
        connect(new KogSocketCallback(this));
    }

    @Override
    public String getName() {
        return Constants.KOG_SOCKET_NAME;
    }
}

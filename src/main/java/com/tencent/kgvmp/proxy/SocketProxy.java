/*
 * Proxy for the VIVO2 vendor type: a single shared instance that reaches its service over the
 * socket handling of SdkProxyBase. check starts the connection on a new thread with a
 * VivoSocketListener, and the VIVO port replaces the base class's default port.
 */
package com.tencent.kgvmp.proxy;

import com.tencent.kgvmp.common.Constants;

/**
 * vivo socket代理，通过本地socket连接厂商服务
 */
public class SocketProxy extends SdkProxyBase {

    static final String LOG_TAG = Constants.LOG_TAG;

    /**
     * volatile so that the double-checked lock in getInstance never hands out a half-built
     * instance.
     */
    private static volatile SocketProxy instance = null;

    private SocketProxy() {
    }

    public static SocketProxy getInstance() {
        if (null == instance) {
            synchronized (SocketProxy.class) {
                if (null == instance) {
                    instance = new SocketProxy();
                }
            }
        }
        return instance;
    }

    @Override
    int socketPort() {
        return Constants.VIVO_SOCKET_PORT;
    }

    @Override
    public void connect(AvailabilityListener callback) {
        this.thread = new Thread(new KogSocketConnectRunnable(this, callback), "tgpa_vivo_socket_connect");
        this.thread.start();
    }

    @Override
    public SdkType getType() {
        return SdkType.VIVO2;
    }

    @Override
    public void check() {
        connect(new VivoSocketListener(this));
    }
}

// Stand-in for Apollo's crash reporter (not rebuilt): one instance that keeps the registered listener.
package com.tsf4g.apollo.report;

public class CrashNotifyHandler {
    private static final CrashNotifyHandler instance = new CrashNotifyHandler();

    public ICrashListener listener;

    public static CrashNotifyHandler Instance() {
        return instance;
    }

    public void SetListener(ICrashListener listener) {
        this.listener = listener;
    }
}

// Stand-in for the vivo game SDK, a system service on vivo devices (not part of this project):
// only the members the SDK calls. A run or test switches it on with setPresent and delivers
// temperature levels with notifyTemperature.
package com.vivo.vivogamesdk;

public class VivoGameSDK {
    private static final VivoGameSDK instance = new VivoGameSDK();
    private static volatile boolean present = false;
    private GameEngineCallBack callBack;

    public static VivoGameSDK getInstance() {
        return instance;
    }

    public static void setPresent(boolean on) {
        present = on;
    }

    public boolean isAvailable(String version) {
        return present;
    }

    public synchronized boolean registerGame(String version, GameEngineCallBack callBack) {
        if (!present) {
            return false;
        }
        this.callBack = callBack;
        return true;
    }

    /** Sends a temperature level to the registered game; false when none is registered. */
    public boolean notifyTemperature(int level) {
        GameEngineCallBack target;
        synchronized (this) {
            target = callBack;
        }
        if (target == null) {
            return false;
        }
        target.notifySystemTemperature(level);
        return true;
    }

    /** Forgets the registered game (between runs). */
    public synchronized void clear() {
        callBack = null;
    }
}

// Stand-in for the oiface system service on OPPO devices (not part of this project): only the
// members the SDK calls. A run or test switches the service on with setPresent, delivers status
// events with deliver, and reads what the game sent from gameInfo.
package com.oppo.oiface;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OifaceManager {
    private static final OifaceManager instance = new OifaceManager();
    private static volatile boolean present = false;
    private final List<CallBack> callbacks = new ArrayList<>();
    /** Each game info JSON received, in order. */
    public final List<String> gameInfo = new ArrayList<>();

    public static OifaceManager getInstance() {
        return instance;
    }

    public static void setPresent(boolean on) {
        present = on;
    }

    /** The service version, null when the device has no oiface service. */
    public String getOifaceversion() {
        return present ? "2.0" : null;
    }

    public synchronized void systemStatus(CallBack callBack) {
        callbacks.add(callBack);
    }

    public synchronized void updateGameInfo(String json) {
        Log.i("OifaceManager", "updateGameInfo " + json);
        gameInfo.add(json);
    }

    /** Sends a status event to every registered callback. */
    public void deliver(String json) {
        List<CallBack> targets;
        synchronized (this) {
            targets = new ArrayList<>(callbacks);
        }
        for (CallBack callBack : targets) {
            callBack.systemCallBack(json);
        }
    }

    /** Forgets callbacks and received info (between runs). */
    public synchronized void clear() {
        callbacks.clear();
        gameInfo.clear();
    }
}

// Stand-in for the Samsung game service helper, a client of a system service on Samsung devices
// (not part of this project): only the members the SDK calls. A run or test switches the service
// on with setPresent; binding then calls the listener back, and game info sent is kept.
package com.samsung.android.game.gamelib;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GameServiceHelper {
    public interface BindListener {
        void bindCallBack();
    }

    private static volatile boolean present = false;
    /** Each game info JSON received by any helper, in order. */
    public static final List<String> gameInfo = new ArrayList<>();
    private final BindListener listener;
    private volatile boolean connected = false;

    public GameServiceHelper(Context context, BindListener listener) {
        this.listener = listener;
    }

    public static void setPresent(boolean on) {
        present = on;
    }

    /** Binds the service; when the device has it, the listener hears of it on another thread a moment later. */
    public void bind() {
        if (!present) {
            return;
        }
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            connected = true;
            listener.bindCallBack();
        }, "samsung_game_service").start();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean setGameInfo(String json) {
        if (!connected) {
            return false;
        }
        Log.i("GameServiceHelper", "setGameInfo " + json);
        synchronized (gameInfo) {
            gameInfo.add(json);
        }
        return true;
    }
}

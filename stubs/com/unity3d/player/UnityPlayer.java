// Stand-in for the Unity engine's player class (the engine itself is not part of this project):
// only the members the app and the SDK call. Messages sent to the game's scripts are logged and kept.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message as {object, method, argument}, in the order sent. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String obj, String method, String arg) {
        Log.i("UnityPlayer", "UnitySendMessage " + obj + "." + method + "(" + arg + ")");
        synchronized (sentMessages) {
            sentMessages.add(new String[] {obj, method, arg});
        }
    }
}

package com.tencent.kgvmp.log;

import android.content.Context;

import com.tencent.kgvmp.common.Constants;

/**
 * Holds the application context. The engines' classes are looked up by name, so the SDK runs in a
 * game built with either engine, or with none.
 */
public class AppContextFinder {
    private static Context context = null;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The Unity player's current activity; the stored context when there is none.
     */
    public static Context getUnityContext() {
        return findContext("com.unity3d.player.UnityPlayer", "currentActivity", false);
    }

    /**
     * The UE4 game activity; the stored context when there is none.
     */
    public static Context getUe4Context() {
        return findContext("com.epicgames.ue4.GameActivity", "Get", true);
    }

    private static Context findContext(String className, String member, boolean isMethod) {
        try {
            Class<?> engineClass = Class.forName(className);
            Object found = isMethod ? engineClass.getMethod(member).invoke(null) : engineClass.getField(member).get(null);
            if (found instanceof Context) {
                setContext((Context) found);
            }
        } catch (Throwable e) {
            Logger.debug(Constants.LOG_TAG, "AppContextFinder: can not find " + className);
        }
        return context;
    }

    /**
     * Hands the system info to the game's Unity object.
     */
    public static void sendUnityMessage(String message) {
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
                    .getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, Constants.UNITY_OBJECT_NAME, Constants.UNITY_METHOD_NAME, message);
        } catch (Throwable e) {
            Logger.debug(Constants.LOG_TAG, "AppContextFinder: send unity message exception.");
        }
    }
}

// Stand-in for the XG push SDK's configuration (push service, not rebuilt): keeps the settings made.
package com.tencent.android.tpush;

import android.content.Context;

/**
 * Setters only store their values in static fields and ignore the context; the XG SDK acts on them
 * instead.
 */
public class XGPushConfig {
    public static boolean otherPush;
    public static boolean debug;
    public static boolean huaweiDebug;
    public static String mzPushAppId;
    public static String mzPushAppKey;
    public static String miPushAppId;
    public static String miPushAppKey;

    public static void enableOtherPush(Context context, boolean enable) {
        otherPush = enable;
    }

    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }

    public static void setHuaweiDebug(boolean enable) {
        huaweiDebug = enable;
    }

    public static void setMzPushAppId(Context context, String id) {
        mzPushAppId = id;
    }

    public static void setMzPushAppKey(Context context, String key) {
        mzPushAppKey = key;
    }

    public static void setMiPushAppId(Context context, String id) {
        miPushAppId = id;
    }

    public static void setMiPushAppKey(Context context, String key) {
        miPushAppKey = key;
    }
}

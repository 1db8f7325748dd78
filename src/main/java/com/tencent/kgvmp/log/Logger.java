package com.tencent.kgvmp.log;

import android.util.Log;

import java.io.File;

/**
 * SDK log. Level 0 logs nothing; each level up adds a kind: 1 error, 2 warn, 3 info, 4 and above
 * debug. setLevel(7) or a log file in the files dir turns everything on.
 */
public class Logger {
    private static int level = 3;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    /**
     * A log file in place turns on full logging; returns whether it was found.
     */
    public static boolean checkLogFile(String path) {
        if (path != null && new File(path).exists()) {
            setLevel(7);
            return true;
        }
        return false;
    }

    public static void debug(String tag, String msg) {
        if (level >= 4) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (level >= 3) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (level >= 2) {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (level >= 1) {
            Log.e(tag, msg);
        }
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }
}

/*
 * Reads device facts for reports: build maker and model, the app's version name, a system
 * property, and the default display's current and supported refresh rates, each falling back to a
 * plain value where the code catches a failure or has no context.
 */
package com.tencent.kgvmp.log;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

public class DeviceUtil {
    public static String getManufacturer() {
        // String.valueOf turns a null build field into "null" rather than passing null on.
        return String.valueOf(Build.MANUFACTURER);
    }

    public static String getModel() {
        return String.valueOf(Build.MODEL);
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Covers a package the manager cannot find, giving "" instead of an exception.
            return "";
        }
    }

    private static Display getDisplay(Context context) {
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return manager.getDisplay(Display.DEFAULT_DISPLAY);
    }

    /**
     * The default display's refresh rate, or -1 without a context.
     */
    public static float getCurrentRefreshRate(Context context) {
        if (context == null) {
            return -1;
        }
        return getDisplay(context).getRefreshRate();
    }

    /**
     * The refresh rates of the default display's modes joined with "_", or "-1" without a context.
     */
    public static String getSupportRefreshRate(Context context) {
        if (context == null) {
            return "-1";
        }
        StringBuilder rates = new StringBuilder();
        for (Display.Mode mode : getDisplay(context).getSupportedModes()) {
            if (rates.length() > 0) {
                rates.append("_");
            }
            // Each mode adds its rate as Float.toString gives it, e.g. modes at 60 and 120 Hz give
            // "60.0_120.0"; modes differing only in resolution repeat a rate.
            rates.append(mode.getRefreshRate());
        }
        return rates.toString();
    }

    /**
     * A system property, or "" when it is unset or cannot be read.
     */
    public static String getSystemProperty(String name) {
        try {
            // Looked up by name through reflection; the "" second argument is the default that get
            // returns for an unset property.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return String.valueOf(properties.getMethod("get", String.class, String.class).invoke(null, name, ""));
        } catch (Throwable e) {
            return "";
        }
    }
}

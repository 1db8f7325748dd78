/*
 * Formats the current time with a fresh formatter on each call, so threads share no
 * SimpleDateFormat state.
 */
package com.tencent.kgvmp.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }
}

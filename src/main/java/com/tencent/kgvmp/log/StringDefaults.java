/*
 * Null and empty fallbacks for strings: orEmpty replaces only null, while orDefault also replaces
 * "".
 */
package com.tencent.kgvmp.log;

public class StringDefaults {
    public static String orEmpty(String str) {
        return str == null ? "" : str;
    }

    public static String orDefault(String str, String defaultValue) {
        return StringUtil.isEmpty(str) ? defaultValue : str;
    }
}

package com.tencent.kgvmp.log;

public class JoinUtil {
    /**
     * Joins the values with the separator, each as Float.toString gives it.
     */
    public static String joinFloats(float[] values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(values[i]);
        }
        return builder.toString();
    }
}

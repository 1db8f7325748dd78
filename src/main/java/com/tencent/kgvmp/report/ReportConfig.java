package com.tencent.kgvmp.report;

public class ReportConfig {
    private static boolean transceiverEnabled = false;
    private static boolean transceiverCallbackEnabled = false;
    private static String transceiverConfig = "";
    private static String openId = "";
    private static String packageName = "";

    public static boolean isTransceiverEnabled() {
        return transceiverEnabled;
    }

    public static void setTransceiverEnabled(boolean enabled) {
        transceiverEnabled = enabled;
    }

    public static boolean isTransceiverCallbackEnabled() {
        return transceiverCallbackEnabled;
    }

    public static void setTransceiverCallbackEnabled(boolean enabled) {
        transceiverCallbackEnabled = enabled;
    }

    public static String getTransceiverConfig() {
        return transceiverConfig;
    }

    public static void setTransceiverConfig(String config) {
        transceiverConfig = config;
    }

    public static String getOpenId() {
        return openId;
    }

    public static void setOpenId(String id) {
        openId = id;
    }
}

package com.tencent.kgvmp.common;

/**
 * Report field names.
 */
public enum VendorKey {
    VENDOR_LEVEL("vendor_level"),
    TIME_RELATIVE("time_relative"),
    FPS_AVG("fps_avg"),
    MATCH_MARK("match_mark"),
    MATCH_STATE("match_state"),
    TEMP_LEVEL("temp_level"),
    DYNAMIC_SETTING("dynamic_setting"),
    SDK_SCENEID_SUPPORT("sceneid_support");

    private final String key;

    VendorKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

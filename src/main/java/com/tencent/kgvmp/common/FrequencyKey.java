package com.tencent.kgvmp.common;

/**
 * Field names of the frequency level the vendor asks for.
 */
public enum FrequencyKey {
    FREQUENCY_SIGNAL("signal"),
    FREQUENCY_LEVEL("level");

    private final String key;

    FrequencyKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

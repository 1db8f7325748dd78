/*
 * Named date patterns; the one pattern gives time of day down to milliseconds through getValue.
 */
package com.tencent.kgvmp.log;

public enum TimePattern {
    PATTERN3("yyyy-MM-dd HH:mm:ss.SSS");

    private final String value;

    TimePattern(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Numbers each TDM event the SDK reports. ReportSender passes the constant, and getId gives its
 * fixed number, from 1 for INIT_RESULT to 13 for PROBE.
 */
package com.tencent.kgvmp.report;

/**
 * The SDK's TDM event ids.
 */
public enum ReportEvent {
    INIT_RESULT(1),
    REGISTER_RESULT(2),
    GAME_DATA(3),
    FREQUENCY(4),
    NOTCH_INFO(5),
    DYNAMIC_SETTING(6),
    MATCH_FPS(7),
    PREDOWNLOAD(8),
    PREDOWNLOAD_RESULT(9),
    EXCEPTION(10),
    USER_INFO(11),
    DEVICE_CHECK(12),
    PROBE(13);

    private final int id;

    ReportEvent(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}

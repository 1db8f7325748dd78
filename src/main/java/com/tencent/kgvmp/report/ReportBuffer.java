/*
 * Keeps static buffer state for reporting. getTimestamp exposes the stored timestamp, which
 * DataDealer writes as the command id.
 */
package com.tencent.kgvmp.report;

import java.util.ArrayList;

/**
 * Data Buffer
 */
public class ReportBuffer {
    private static ArrayList frameDataList = new ArrayList();
    private static ArrayList fpsList = new ArrayList();
    private static ArrayList eventList = new ArrayList();
    private static ArrayList pendingList = new ArrayList();

    private static int count = 0;
    private static long timestamp = 0;

    public static long getTimestamp() {
        return timestamp;
    }

}

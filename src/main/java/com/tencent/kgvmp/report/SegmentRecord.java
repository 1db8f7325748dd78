/*
 * Builds one segment's report fields as pipe-separated strings, with one slot per frame. addFrame
 * first writes the frame's values into the shared ReportConfig.reportData. It then merges every
 * entry of that map into valuesByKey and passes each merged key to consumeKey. A key first seen in
 * a later frame gets empty leading slots, so its positions line up with keys present since frame
 * 1.
 */
package com.tencent.kgvmp.report;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.common.VendorKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Segment record
 */
class SegmentRecord {

    private static final String TAG = Constants.LOG_TAG;
    public int count = 0;
    public HashMap valuesByKey;
    public int index;

    /**
     * start is the caller's frame number when the segment opens; it is stored but not used here.
     */
    public SegmentRecord(int start) {
        index = start;
        valuesByKey = new HashMap();
    }

    public int getCount() {
        return count;
    }

    public void addFrame(String fpsStr, String avg_fps) {
        count++;
        ReportConfig.reportData.put(VendorKey.TIME_RELATIVE.getKey(), ReportSender.getRelativeTime());
        ReportConfig.reportData.put(GameInfoKey.FPS.getName(), fpsStr);
        ReportConfig.reportData.put(VendorKey.FPS_AVG.getKey(), avg_fps);
        ReportConfig.reportData.put(VendorKey.MATCH_MARK.getKey(), String.valueOf(ReportConfig.getMatchMark()));
        ReportConfig.reportData.put(VendorKey.SDK_SCENEID_SUPPORT.getKey(), String.valueOf(ReportConfig.isSceneIdSupported(ReportConfig.getSceneId())));

        String gameStatus = ReportConfig.getMatchState();
        String batteryTemp = ReportConfig.getTempLevel();
        String dynamicSetting = ReportConfig.getDynamicSetting();
        // Null values are skipped, so those keys get no slot for this frame.
        if (gameStatus != null) {
            ReportConfig.reportData.put(VendorKey.MATCH_STATE.getKey(), gameStatus);
        }
        if (batteryTemp != null) {
            ReportConfig.reportData.put(VendorKey.TEMP_LEVEL.getKey(), batteryTemp);
        }
        if (dynamicSetting != null) {
            ReportConfig.reportData.put(VendorKey.DYNAMIC_SETTING.getKey(), dynamicSetting);
        }
        for (Map.Entry<String, String> entry : ReportConfig.reportData.entrySet()) {
            String key = entry.getKey();

            StringBuilder strBuilder = new StringBuilder();
            String records = (String) this.valuesByKey.get(key);
            String newValue = entry.getValue();

            // For example, a key first seen when count is 3 is stored as "||v", which lines up
            // with "a|b|c".
            if (records == null) {
                // 该键在本段首次出现，补齐之前帧的分隔符
                for (int i = 0; i < this.count - 1; i++) {
                    strBuilder.append("|");
                }
            } else {
                strBuilder.append(records);
                strBuilder.append("|");
            }
            strBuilder.append(newValue);
            this.valuesByKey.put(key, strBuilder.toString());
            ReportConfig.consumeKey(key);
        }
    }

}

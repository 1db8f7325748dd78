/*
 * Collects FPS samples into fixed-size segments and sends the finished segments through
 * ReportSender, either when the frame count reaches a threshold or on certain scene events. onData
 * adds each FPS frame to currentSegment and moves it into segments once it is full. onEvent may
 * flush, then records the scene change and the event. Both methods share frameCount, segments and
 * currentSegment, and flushSegments resets the first two.
 */
package com.tencent.kgvmp.report;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.common.SceneId;
import com.tencent.kgvmp.log.JoinUtil;
import com.tencent.kgvmp.log.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 数据加工类
 */
public class DataDealer extends Reporter {

    private static final String TAG = Constants.LOG_TAG;

    private int frameCount = 0;
    private ArrayList<SegmentRecord> segments = new ArrayList<>();
    private SegmentRecord currentSegment = null;

    /**
     * Sends only completed segments; the partly filled currentSegment is not sent and keeps its
     * old index, while frameCount restarts from zero.
     */
    private void flushSegments() {
        for (SegmentRecord s : segments) {
            ReportSender.report(s.valuesByKey);
        }
        segments.clear();
        frameCount = 0;
    }

    @Override
    public void onEvent(int key, String value) {
        switch (key) {
            case 4: {
                try {
                    // scene "4" flushes only while playing, scene "5" always flushes
                    if (value.equals("4")) {
                        if (ReportConfig.currentScene.compareTo(SceneId.PLAYING.getId()) == 0) {
                            flushSegments();
                        }
                    } else if (value.equals("5")) {
                        flushSegments();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log(TAG, "DataDealer:dealData: exception.");
                }
                // Runs after the flush check, so the check at key 4 compares against the previous
                // scene, not the new value.
                onSceneChanged(value);
                ReportConfig.updateScene(value);
                break;
            }
            case 17: {
                ReportConfig.putGameInfo(GameInfoKey.COMMOND_ID.getKey(), String.valueOf(ReportBuffer.getTimestamp()));
                break;
            }
            // Keys 17 and 18 both store the buffer's timestamp as the command id.
            case 18: {
                ReportConfig.putGameInfo(GameInfoKey.COMMOND_ID.getKey(), String.valueOf(ReportBuffer.getTimestamp()));
                break;
            }
        }
        // Every key is recorded here, including keys the switch does not handle.
        ReportConfig.recordEvent(key, value);
    }

    @Override
    public void onData(int key, float[] fpsValues) {
        if (key != GameInfoKey.FPS.getKey()) {
            return;
        }

        try {
            // When the threshold is reached, the flush happens before counting, so the incoming
            // frame becomes frame 1 of the new batch.
            if (frameCount >= Constants.FRAME_FLUSH_THRESHOLD) {
                // scene "7" keeps the buffered segments and drops this frame
                if (ReportConfig.currentScene.equals("7")) {
                    return;
                }
                flushSegments();
            }
            frameCount++;

            if (currentSegment == null) {
                // The segment's index is the frameCount of the frame that opened it.
                currentSegment = new SegmentRecord(frameCount);
            }
            // 当前段未满时写入数据
            if (currentSegment.getCount() < Constants.SEGMENT_FRAME_LIMIT) {
                float average = averageFps(fpsValues);
                // 保留两位小数
                String avgFps = String.format(Locale.CHINA, "%.2f", average);

                String fpsStr = JoinUtil.joinFloats(fpsValues, "_");
                currentSegment.addFrame(fpsStr, avgFps);
            }
            // Checked after the add, so a segment that has just reached the limit is queued at
            // once and a fresh one is started.
            if (currentSegment.getCount() >= Constants.SEGMENT_FRAME_LIMIT) {
                segments.add(currentSegment);
                currentSegment = new SegmentRecord(frameCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "DataDealer:dealData: exception2.");
        }
    }

}

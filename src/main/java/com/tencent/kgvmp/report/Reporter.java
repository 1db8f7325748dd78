package com.tencent.kgvmp.report;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.log.Logger;

/**
 * Takes the game info that VmpHandler hands on for reports; DataDealer does the work.
 */
public class Reporter {
    public void onEvent(int key, String value) {
    }

    public void onData(int key, float[] values) {
    }

    /**
     * Logs a move to another scene; the scene is stored by the caller afterwards.
     */
    public void onSceneChanged(String sceneId) {
        if (!sceneId.equals(ReportConfig.currentScene)) {
            Logger.debug(Constants.LOG_TAG, "Reporter: scene changed from " + ReportConfig.currentScene + " to " + sceneId);
        }
    }

    /**
     * The mean of the values, 0 for none.
     */
    public float averageFps(float[] values) {
        if (values == null || values.length == 0) {
            return 0;
        }
        float sum = 0;
        for (float value : values) {
            sum += value;
        }
        return sum / values.length;
    }
}

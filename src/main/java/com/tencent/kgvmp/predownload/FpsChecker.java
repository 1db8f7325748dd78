package com.tencent.kgvmp.predownload;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.vmp.GCallback;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The fps strategy: after a match with at least minScore, a mean fps under lowFps lowers the
 * effects one level (up to 2) and one over highFps raises them one level (down to 0); the game's
 * GCallback hears each change.
 */
public class FpsChecker {
    private static final String TAG = Constants.LOG_TAG;
    private GCallback callback = null;
    private boolean enabled = false;
    private int minScore = 0;
    private float lowFps = 0;
    private float highFps = Float.MAX_VALUE;
    private int level = 0;

    /**
     * Reads {"enable":1,"minScore":N,"lowFps":N,"highFps":N} from the loaded config.
     */
    public void loadStrategy() {
        try {
            JSONObject json = new JSONObject(ReportConfig.getFpsStrategy());
            enabled = json.optInt("enable", 0) == 1;
            minScore = json.optInt("minScore", 0);
            lowFps = (float) json.optDouble("lowFps", 0);
            highFps = (float) json.optDouble("highFps", Float.MAX_VALUE);
        } catch (Exception e) {
            Logger.debug(TAG, "FpsChecker: no fps strategy.");
            enabled = false;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCallback(GCallback callback) {
        this.callback = callback;
    }

    public void checkFpsScore(int score, ArrayList frames) {
        if (score < minScore || frames == null || frames.isEmpty()) {
            return;
        }
        float sum = 0;
        for (Object frame : frames) {
            sum += Float.parseFloat(String.valueOf(frame));
        }
        float average = sum / frames.size();
        int newLevel = level;
        if (average < lowFps && level < 2) {
            newLevel = level + 1;
        } else if (average > highFps && level > 0) {
            newLevel = level - 1;
        }
        Logger.debug(TAG, "FpsChecker: average fps " + average + ", level " + level + " -> " + newLevel);
        if (newLevel != level) {
            level = newLevel;
            if (callback != null) {
                callback.changeSpecialEffects(level);
            }
        }
    }
}

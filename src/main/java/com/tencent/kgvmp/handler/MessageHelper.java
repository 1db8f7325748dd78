package com.tencent.kgvmp.handler;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.proxy.SdkType;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportSender;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the game info messages vendors take and handles their replies.
 */
public class MessageHelper {
    private static final String TAG = Constants.LOG_TAG;

    public static HashMap<String, String> buildInfoMap(int key, String value, SdkType type) {
        HashMap<String, String> map = new HashMap<>();
        map.put(String.valueOf(key), value);
        return map;
    }

    /**
     * JSON of the map with numeric keys named as GameInfoKey names them; "{}" for an empty map.
     */
    public static String buildMessage(HashMap map, SdkType type) {
        JSONObject message = new JSONObject();
        try {
            for (Object entry : map.entrySet()) {
                Map.Entry field = (Map.Entry) entry;
                String key = String.valueOf(field.getKey());
                try {
                    key = GameInfoKey.nameOf(Integer.parseInt(key));
                } catch (NumberFormatException e) {
                    // not a numeric key: kept as it is
                }
                message.put(key, String.valueOf(field.getValue()));
            }
        } catch (Exception e) {
            Logger.debug(TAG, "MessageHelper: build message exception. type: " + type.getValue());
        }
        return message.toString();
    }

    /**
     * A vendor's answer to the strategy query: its IsSupport value becomes the strategy check
     * state, so the next report carries it.
     */
    public static void checkStrategy(JSONObject reply) {
        String support = reply.optString("IsSupport", "0");
        Logger.debug(TAG, "MessageHelper: strategy support: " + support);
        ReportConfig.putGameInfo(GameInfoKey.STRATEGY_CHECK.getKey(), support);
    }

    /**
     * Reports which vendor SDK answered.
     */
    public static void sendSdkName(String name) {
        HashMap<String, String> map = new HashMap<>();
        map.put("sdk_name", name);
        ReportSender.report(map);
    }
}

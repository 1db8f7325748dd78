/*
 * Handles JSON status pushes from the OPPO system service. Strategy messages go to MessageHelper.
 * A cpuLevel message is mapped to the SDK's own level, compared with the proxy's lastLevel,
 * stored, optionally reported, and passed to whichever game callback the proxy holds.
 */
package com.tencent.kgvmp.proxy;

import com.oppo.oiface.CallBack;
import com.tencent.kgvmp.common.FrequencyKey;
import com.tencent.kgvmp.common.VendorKey;
import com.tencent.kgvmp.handler.MessageHelper;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportSender;

import java.util.HashMap;

import org.json.JSONObject;

class OppoCallback implements CallBack {

    final OppoProxy proxy;

    OppoCallback(OppoProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void systemCallBack(String json) {
        try {
            Logger.debug(OppoProxy.LOG_TAG, "oppo:callback: json: " + json);
            JSONObject responseObject = new JSONObject(json);
            // Messages carrying IsSupport are treated as strategy replies and never reach the
            // cpuLevel handling below.
            if (responseObject.has("IsSupport")) {
                Logger.debug(OppoProxy.LOG_TAG, "huawei:callback: check strategy.");
                MessageHelper.checkStrategy(responseObject);
                return;
            }
            if (!responseObject.has("cpuLevel")) {
                return;
            }

            int cpuLevel = responseObject.getInt("cpuLevel");
            // OPPO levels 0 to 3 map to 0, 1, 1, 2; for example cpuLevel 2 becomes level 1.
            int level = proxy.mapCpuLevel(cpuLevel);

            // lastLevel starts at -1, so the first level always passes. It is only updated below
            // when a game callback exists, so without one every repeated level is stored and
            // reported again.
            if (proxy.lastLevel == level) {
                Logger.debug(OppoProxy.LOG_TAG, "oppo:callback: same to last level.");
                return;
            }
            // 保存一下档位
            ReportConfig.setFrequencyLevel(String.valueOf(level));
            // 上报
            if (ReportConfig.isReportEnabled()) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(VendorKey.VENDOR_LEVEL.getKey(), String.valueOf(cpuLevel));
                // The signal entry is the fixed value 2 for every OPPO level change.
                map.put(FrequencyKey.FREQUENCY_SIGNAL.getKey(), String.valueOf(2));
                map.put(FrequencyKey.FREQUENCY_LEVEL.getKey(), String.valueOf(level));
                ReportSender.reportFrequency(map);
            }
            // 通知游戏回调
            if (ReportConfig.isVendorSdkAvailable()) {
                if (proxy.vmpCallback != null) {
                    proxy.lastLevel = level;
                    // Level 0 is recorded in lastLevel but not sent to the VmpCallback. With
                    // cpuLevel 3 the game receives a JSON object whose signal and level entries
                    // are both the string "2".
                    if (level > 0) {
                        String infoString = "{";
                        infoString += ("\"" + FrequencyKey.FREQUENCY_SIGNAL.getKey() + "\"" + ":\"" + String.valueOf(2) + "\",");
                        infoString += ("\"" + FrequencyKey.FREQUENCY_LEVEL.getKey() + "\"" + ":\"" + String.valueOf(level) + "\"");
                        infoString += "}";
                        proxy.vmpCallback.notifySystemInfo(infoString);
                    }
                } else if (proxy.gCallback != null) {
                    proxy.lastLevel = level;
                    proxy.gCallback.changeSpecialEffects(level);
                }
            }
        } catch (Exception e) {
            Logger.debug(OppoProxy.LOG_TAG, "oppo:callback: exception.");
        }
    }
}

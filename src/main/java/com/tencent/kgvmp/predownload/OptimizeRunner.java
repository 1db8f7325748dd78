package com.tencent.kgvmp.predownload;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.log.DeviceUtil;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.ReportConfig;

import org.json.JSONObject;

/**
 * Picks this device's optimisation config from the loaded one, {"<model>":{...},"default":{...}}:
 * the model's entry, else the default; "-1" when neither is there.
 */
public class OptimizeRunner {

    public void checkOpt() {
        String optConfig = "-1";
        try {
            JSONObject json = new JSONObject(ReportConfig.getOptConfig());
            JSONObject entry = json.optJSONObject(DeviceUtil.getModel().toLowerCase());
            if (entry == null) {
                entry = json.optJSONObject("default");
            }
            if (entry != null) {
                optConfig = entry.toString();
            }
        } catch (Exception e) {
            Logger.debug(Constants.LOG_TAG, "OptimizeRunner: no opt config.");
        }
        ReportConfig.setOptConfig(optConfig);
    }
}

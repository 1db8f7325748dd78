/*
 * Flags emulators by scanning build fields for known signs, then stores the result in ReportConfig
 * and sends it as a device check report.
 */
package com.tencent.kgvmp.predownload;

import android.content.Context;
import android.os.Build;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportSender;

import java.util.HashMap;

/**
 * Checks whether the game runs on a real device: 1 real, 2 the build looks like an emulator's.
 */
public class DeviceCheck {
    /**
     * Matched as substrings of the lowercased build string, so "ranchu" in HARDWARE or
     * "sdk_gphone" in PRODUCT each give 2.
     */
    private static final String[] EMULATOR_SIGNS = {"generic", "emulator", "sdk_gphone", "goldfish", "ranchu", "vbox"};
    private final Context context;

    public DeviceCheck(Context context) {
        this.context = context;
    }

    public void check() {
        // Fields joined by "|" and lowercased, so matching ignores case; a null field becomes
        // "null".
        String build = (Build.FINGERPRINT + "|" + Build.HARDWARE + "|" + Build.PRODUCT + "|" + Build.MODEL).toLowerCase();
        int result = 1;
        for (String sign : EMULATOR_SIGNS) {
            if (build.contains(sign)) {
                result = 2;
                break;
            }
        }
        Logger.debug(Constants.LOG_TAG, "DeviceCheck: result: " + result);
        // Stored in ReportConfig before the report is sent, as the same value.
        ReportConfig.setDeviceCheckResult(result);
        HashMap<String, String> values = new HashMap<>();
        values.put("result", String.valueOf(result));
        ReportSender.reportDeviceCheck(values);
    }
}

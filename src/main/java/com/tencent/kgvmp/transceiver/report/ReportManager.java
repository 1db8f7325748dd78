/*
 * Sends probe task results as PROBE reports. report copies the data, adds the type and the user
 * set by setUserInfo, logs it and passes it to ReportSender.
 */
package com.tencent.kgvmp.transceiver.report;

import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.ReportSender;

import java.util.HashMap;

/** Sends the probe tasks' results, with the session's user, to the log and through the SDK's ReportSender. */
public class ReportManager {
    private static final ReportManager INSTANCE = new ReportManager();
    /**
     * Both ids stay "" until setUserInfo. The two synchronized methods keep a report from seeing
     * one new id and one old one.
     */
    private String openId = "";
    private String gameId = "";

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setUserInfo(String openId, String gameId) {
        this.openId = openId;
        this.gameId = gameId;
    }

    public synchronized void report(String type, HashMap data) {
        Logger.info(ProbeConfig.sdkTag, "report type=" + type + " openid=" + openId + " gameid=" + gameId + " data=" + data);
        // A copy, so the caller's map is left unchanged; the three added keys replace any
        // same-named keys in data.
        HashMap values = new HashMap(data);
        values.put("type", type);
        values.put("openid", openId);
        values.put("gameid", gameId);
        ReportSender.reportProbe(values);
    }
}

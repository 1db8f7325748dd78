/*
 * Funnels every SDK report to TdmReporter. Each public method picks an event and builds or passes
 * a field map, and send turns all keys and values into strings and adds the package, game type and
 * active vendor from ReportConfig and VmpManager. The class also keeps the files directory path
 * and the SDK's load time, used for relative timestamps.
 */
package com.tencent.kgvmp.report;

import android.os.SystemClock;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.proxy.VmpManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every report the SDK makes goes through here to TDM, with the package, game type and vendor.
 */
public class ReportSender {
    private static final String TAG = Constants.LOG_TAG;
    /**
     * Taken when the class loads. elapsedRealtime keeps counting through device sleep and does not
     * jump when the wall clock changes.
     */
    private static final long startTime = SystemClock.elapsedRealtime();
    /**
     * null until setDirPath is called; both directory getters return it as it is.
     */
    private static String dirPath = null;

    public static void setDirPath(String path) {
        dirPath = path;
    }

    /**
     * The app's files dir, where the SDK keeps its files.
     */
    public static String getReportDir() {
        return dirPath;
    }

    public static String getDataDir() {
        return getReportDir();
    }

    /**
     * Milliseconds since the SDK was loaded.
     */
    public static String getRelativeTime() {
        // For example, loaded at 1000 ms and called at 4500 ms gives "3500".
        return String.valueOf(SystemClock.elapsedRealtime() - startTime);
    }

    /**
     * The active vendor SDK's version.
     */
    public static String getVmpNumber() {
        // Before any vendor answers, this asks the base proxy for its version.
        return VmpManager.getInstance().getVendorProxy().getSdkVersion();
    }

    private static void send(ReportEvent event, Map values) {
        HashMap<String, String> report = new HashMap<>();
        // Keys and values go through String.valueOf, so a null value is sent as the text "null".
        for (Object entry : values.entrySet()) {
            Map.Entry field = (Map.Entry) entry;
            report.put(String.valueOf(field.getKey()), String.valueOf(field.getValue()));
        }
        // Added after the caller's fields, so these three always win over same-named keys in
        // values.
        report.put("pkg", ReportConfig.getPackageName());
        report.put("game_type", ReportConfig.getGameType());
        report.put("sdk_type", VmpManager.activeSdkType.getValue());
        Logger.debug(TAG, "ReportSender: event " + event + ": " + report);
        TdmReporter.reportEvent2(event, report);
    }

    /**
     * Game data: report segments and the SDK's own results.
     */
    public static void report(Map values) {
        send(ReportEvent.GAME_DATA, values);
    }

    public static void reportFrequency(Map values) {
        send(ReportEvent.FREQUENCY, values);
    }

    public static void reportInitResult(String versionName, int code, Map values) {
        // Writes into the caller's map, so that map must accept puts, and the caller sees the
        // added fields afterwards.
        values.put("version", versionName);
        values.put("code", String.valueOf(code));
        send(ReportEvent.INIT_RESULT, values);
    }

    public static void reportRegisterResult(Map values) {
        send(ReportEvent.REGISTER_RESULT, values);
    }

    public static void reportNotchInfo(Map values) {
        send(ReportEvent.NOTCH_INFO, values);
    }

    public static void reportDynamicSetting(String setting) {
        HashMap<String, String> values = new HashMap<>();
        values.put("setting", setting);
        send(ReportEvent.DYNAMIC_SETTING, values);
    }

    /**
     * The match's frame data, one field per entry.
     */
    public static void reportMatchFps(ArrayList frames) {
        HashMap<String, String> values = new HashMap<>();
        // For example, frames [58.5, 60.0] give fps_0 "58.5" and fps_1 "60.0"; an empty list sends
        // only the common fields.
        for (int i = 0; i < frames.size(); i++) {
            values.put("fps_" + i, String.valueOf(frames.get(i)));
        }
        send(ReportEvent.MATCH_FPS, values);
    }

    public static void reportPreDownload(Map values) {
        send(ReportEvent.PREDOWNLOAD, values);
    }

    public static void reportPreDownloadResult(Map values) {
        send(ReportEvent.PREDOWNLOAD_RESULT, values);
    }

    public static void reportException(Map values) {
        send(ReportEvent.EXCEPTION, values);
    }

    public static void reportUserInfo(Map values) {
        send(ReportEvent.USER_INFO, values);
    }

    public static void reportDeviceCheck(Map values) {
        send(ReportEvent.DEVICE_CHECK, values);
    }

    public static void reportProbe(Map values) {
        send(ReportEvent.PROBE, values);
    }
}

package com.tencent.kgvmp;

import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.transceiver.report.ReportManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Resets the probe's singletons and settings between tests, and reads the reports sent. */
public final class ProbeTestSupport {
    public static void reset() throws Exception {
        ProbeConfig.connectTimeoutMs = 3000;
        ProbeConfig.defaultTimeoutMs = 5 * 60 * 1000L;
        ProbeConfig.minTaskCount = 5;
        ProbeConfig.maxTaskQueue = 100;
        ProbeConfig.transferUrl = ProbeConfig.probeTaskUrl = ProbeConfig.probeRedisUrl = "http://127.0.0.1:9/none";
        Constructor<TransceiverManager> ctor = TransceiverManager.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        TransceiverManager fresh = ctor.newInstance();
        for (Field f : TransceiverManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(TransceiverManager.getInstance(), f.get(fresh));
            }
        }
        Field controller = TransceiverController.class.getDeclaredField("instance");
        controller.setAccessible(true);
        controller.set(null, null);
        ReportManager.getInstance().setUserInfo("", "");
        ReportConfig.setTransceiverEnabled(false);
        ReportConfig.setTransceiverCallbackEnabled(false);
        ReportConfig.setTransceiverConfig("");
        ReportConfig.setOpenId("");
        ShadowLog.clear();
    }

    /** The reports of this type sent so far, as logged. */
    public static List<String> reports(String type) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ProbeConfig.sdkTag)) {
            if (item.msg.startsWith("report type=" + type + " ")) {
                found.add(item.msg);
            }
        }
        return found;
    }
}

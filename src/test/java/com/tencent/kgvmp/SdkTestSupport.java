package com.tencent.kgvmp;

import android.os.Handler;

import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.handler.VmpHandler;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportEvent;
import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.transceiver.report.ReportManager;
import com.tencent.tdm.TDataMaster;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** What the SDK's tests share: field access, waiting, the reports and TDM events sent, and the resets of the SDK's singletons. */
public final class SdkTestSupport {
    /** Resets the probe's singletons and settings between tests. */
    public static void resetProbe() throws Exception {
        ProbeConfig.connectTimeoutMs = 3000;
        ProbeConfig.minQueryIntervalMs = 5 * 60 * 1000L;
        ProbeConfig.maxTasksPerQuery = 5;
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
        set(TransceiverController.class, null, "instance", null);
        ReportManager.getInstance().setUserInfo("", "");
        ReportConfig.setSwitch("transceiver", false);
        ReportConfig.setSwitch("transceiverCallback", false);
        ReportConfig.setTransceiverConfig("");
        ReportConfig.setOpenId("");
        ShadowLog.clear();
    }

    /** Quits VmpHandler's thread, forgets that it ran, and drops these singletons. */
    static void clearInstances(Class<?>... types) throws Exception {
        Object vmpHandler = get(VmpHandler.class, "instance");
        if (vmpHandler != null && get(vmpHandler, "handler") != null) {
            ((Handler) get(vmpHandler, "handler")).getLooper().quit();
        }
        for (Class<?> type : types) {
            set(type, null, "instance", null);
        }
        set(VmpHandler.class, null, "initialized", false);
    }

    /** Waits for the handler thread that init starts. */
    static void awaitHandler() throws InterruptedException {
        await(() -> get(VmpHandler.class, "instance") != null && get(get(VmpHandler.class, "instance"), "handler") != null);
    }

    public static void set(Class<?> type, Object target, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A field of the target, or a static one when the target is a class. */
    public static Object get(Object target, String field) {
        boolean isStatic = target instanceof Class;
        try {
            Field f = (isStatic ? (Class<?>) target : target.getClass()).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(isStatic ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The probe's reports of this type sent so far, as logged. */
    public static List<String> reports(String type) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ProbeConfig.sdkTag)) {
            if (item.msg.startsWith("report type=" + type + " ")) {
                found.add(item.msg);
            }
        }
        return found;
    }

    /** The values of each TDM event of this kind, in order. */
    @SuppressWarnings("unchecked")
    static List<Map<String, String>> events(ReportEvent event) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (TDataMaster.getInstance().events) {
            for (Object[] e : TDataMaster.getInstance().events) {
                if ((int) e[1] == event.getId()) {
                    found.add((Map<String, String>) e[2]);
                }
            }
        }
        return found;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // counted in rounds: the clock of the SDK's classes stands still under Robolectric
        for (int round = 0; !condition.getAsBoolean(); round++) {
            if (round > 400) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}

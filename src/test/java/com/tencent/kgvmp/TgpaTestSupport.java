package com.tencent.kgvmp;

import android.content.Context;
import android.os.Handler;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.handler.GdpServiceClient;
import com.tencent.kgvmp.handler.VmpHandler;
import com.tencent.kgvmp.log.AppContextFinder;
import com.tencent.kgvmp.log.FileUtil;
import com.tencent.kgvmp.notch.NotchManager;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportEvent;
import com.tencent.kgvmp.report.ReportSender;
import com.tencent.tdm.TDataMaster;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.predownload.PreDownloadServer;

/** Starts the SDK as the game does, on the config an earlier run saved, with every address at the local stand-in. */
final class TgpaTestSupport {
    static final String CONFIG = "{\"sdk\":1,\"report\":1,\"preDownload\":1,\"saveVersionInfo\":1,\"deviceCheck\":1,"
            + "\"deviceIdCheck\":1,\"userInfoReport\":1,\"notchProbe\":1,\"opt\":1,\"gdpService\":1,\"businessId\":\"77\","
            + "\"optConfig\":{\"m1\":{\"shadow\":0},\"default\":{\"shadow\":1}},\"platformType\":\"7\",\"modeCode\":\"30\",\"bitFlagV\":\"1\","
            + "\"versionPropertyConfig\":{\"default\":{\"rom\":\"ro.t.rom\",\"software\":\"ro.t.sw\"},\"acme\":{\"rom\":\"ro.t.vrom\",\"software\":\"ro.t.vsw\"}}}";

    static PerformanceAdjuster start(Context app, PreDownloadServer server) throws Exception {
        FileUtil.writeFile(new File(app.getFilesDir(), Constants.CONFIG_NAME).getPath(), CONFIG);
        // the config server has no config to give (404), so the saved one is loaded
        Constants.CONFIG_ADDRESS = Constants.MODE_CODE_CONFIG_ADDRESS = Constants.ALT_CONFIG_ADDRESS = server.url("/config?pkg=");
        Constants.SPA_CONFIG_ADDRESS = Constants.ALT_SPA_CONFIG_ADDRESS = Constants.debugConfigUrl = server.url("/spa?pkg=");
        Constants.PREDOWNLOAD_CONFIG_URL = Constants.PREDOWNLOAD_CONFIG_TEST_URL = server.url("/predownload");
        PerformanceAdjuster adjuster = new PerformanceAdjuster();
        adjuster.init(app, "Unity");
        await(() -> get(VmpHandler.getInstance(app), "handler") != null);
        return adjuster;
    }

    static void reset() throws Exception {
        Object vmpHandler = get(VmpHandler.class, "instance");
        if (vmpHandler != null && get(vmpHandler, "handler") != null) {
            ((Handler) get(vmpHandler, "handler")).getLooper().quit();
        }
        for (String name : new String[] {"predownload.PreDownloadHelper", "handler.VmpHandler", "proxy.VmpManager"}) {
            set(Class.forName("com.tencent.kgvmp." + name), null, "instance", null);
        }
        set(VmpHandler.class, null, "initialized", false);
        set(NotchManager.class, NotchManager.getInstance(), "notchInfo", null);
        set(GdpServiceClient.class, GdpServiceClient.getInstance(), "remoteService", null);
        ((Map<?, ?>) get(ReportConfig.class, "gameInfo")).clear();
        ReportConfig.reportData.clear();
        ReportConfig.disableSwitches();
        ReportConfig.setDeviceCheckResult(-1);
        ReportConfig.setRomVersion(null);
        ReportConfig.setSwVersion(null);
        ReportConfig.networkProcessor = null;
        ReportConfig.setPackageName("");
        ReportConfig.setChannelId("");
        ReportConfig.setOpenId("");
        ReportSender.setDirPath(null);
        AppContextFinder.setContext(null);
        TDataMaster.getInstance().events.clear();
        TDataMaster.getInstance().deviceInfo.clear();
    }

    static void set(Class<?> type, Object target, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A field of the target, or a static one when the target is a class. */
    static Object get(Object target, String field) {
        boolean isStatic = target instanceof Class;
        try {
            Field f = (isStatic ? (Class<?>) target : target.getClass()).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(isStatic ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}

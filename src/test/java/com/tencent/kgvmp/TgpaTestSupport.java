/*
 * Gives the SDK tests one way to start the SDK as a game does and one way to undo it. start saves
 * CONFIG where the loader looks and aims every config, SPA and pre-download address at the given
 * local server. It then inits with the Unity engine name and returns only once the handler thread
 * is up. reset quits that thread and drops the PreDownloadHelper, VmpHandler and VmpManager
 * singletons. It also clears the notch, GDP, ReportConfig, ReportSender, context and TDataMaster
 * state, so events and switches from one test do not carry into the next.
 */
package com.tencent.kgvmp;

import static com.tencent.kgvmp.SdkTestSupport.awaitHandler;
import static com.tencent.kgvmp.SdkTestSupport.get;
import static com.tencent.kgvmp.SdkTestSupport.set;

import android.content.Context;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.handler.GdpServiceClient;
import com.tencent.kgvmp.handler.VmpHandler;
import com.tencent.kgvmp.log.AppContextFinder;
import com.tencent.kgvmp.log.FileUtil;
import com.tencent.kgvmp.notch.NotchManager;
import com.tencent.kgvmp.predownload.PreDownloadHelper;
import com.tencent.kgvmp.proxy.VmpManager;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportSender;
import com.tencent.tdm.TDataMaster;

import java.io.File;
import java.util.Map;

import stubs.predownload.PreDownloadServer;

/** Starts the SDK as the game does, on the config an earlier run saved, with every address at the local stand-in. */
final class TgpaTestSupport {
    /**
     * Turns on each feature switch with 1 and adds the business, platform and mode values. It also
     * holds the per-model opt config with a default, and the property keys read for ROM and
     * software versions, per vendor with a default.
     */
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
        // Init starts the handler on another thread, so this wait lets callers use it as soon as
        // start returns.
        awaitHandler();
        return adjuster;
    }

    static void reset() throws Exception {
        SdkTestSupport.clearInstances(PreDownloadHelper.class, VmpHandler.class, VmpManager.class);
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
}

/*
 * Drives PerformanceAdjuster against a ConfigServer that setUp points the SDK at, after resetting
 * vendor and TGPA state, deleting the saved config and marking the vendor manager present. Each
 * test calls init and then reads its effects through ReportConfig, the events recorded per
 * ReportEvent, the messages the vendor manager records, and private fields read by reflection.
 * Work that the SDK finishes later is waited for with await or awaitHandler before asserting.
 * tearDown closes the server and clears the static engine activities, which would otherwise carry
 * over to later tests.
 */
package com.tencent.kgvmp;

import static com.tencent.kgvmp.SdkTestSupport.await;
import static com.tencent.kgvmp.SdkTestSupport.awaitHandler;
import static com.tencent.kgvmp.SdkTestSupport.events;
import static com.tencent.kgvmp.SdkTestSupport.get;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.Display;

import com.epicgames.ue4.GameActivity;
import com.oppo.oiface.OifaceManager;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.log.AppContextFinder;
import com.tencent.kgvmp.log.FileUtil;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.BatteryInfoReceiver;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportEvent;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import stubs.sdk.ConfigServer;

/** The SDK through PerformanceAdjuster (init, game info, status calls, the match report thread), on the config the config server stand-in ships. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceAdjusterTest {
    private Application app;
    private ConfigServer server;

    @Before
    public void setUp() throws Exception {
        // Taken in setUp, after the Robolectric environment for this test exists.
        app = RuntimeEnvironment.getApplication();
        VendorTestSupport.reset();
        TgpaTestSupport.reset();
        // Deleting the saved config makes each init fetch from the server instead of reading an
        // earlier test's file.
        new File(app.getFilesDir(), Constants.CONFIG_NAME).delete();
        // The vendor manager reports itself present, which is why init selects the vendor SDK type
        // asserted in these tests.
        OifaceManager.setPresent(true);
        server = new ConfigServer().pointSdkHere();
    }

    @After
    public void tearDown() {
        server.close();
        // Both engine activities are static, so they are cleared for the next test.
        UnityPlayer.currentActivity = null;
        GameActivity.current = null;
    }

    /**
     * Returns the last INIT_RESULT event's result, since one test can call init several times; it
     * throws if no init has reported.
     */
    private static String initResult() {
        List<Map<String, String>> results = events(ReportEvent.INIT_RESULT);
        return results.get(results.size() - 1).get("result");
    }

    @Test
    public void initLoadsConfigStartsVendorsAndReports() throws Exception {
        PerformanceAdjuster adjuster = new PerformanceAdjuster();
        adjuster.init(app, "Unity");
        // The first request carries the package and the brand in its query.
        assertTrue(server.requests.get(0).startsWith("/config?pkg=com.tencent.hlfish&brand="));
        // The shipped config opens the SDK and reporting and leaves the GdpService off.
        assertTrue(ReportConfig.isSdkOpen() && ReportConfig.isReportEnabled() && !ReportConfig.isGdpServiceEnabled());
        assertEquals("oppo", adjuster.getSdkType());
        assertTrue(ReportConfig.isVendorSdkAvailable());
        // Waits for the SDK handler's queued work before reading the init and notch reports.
        awaitHandler();
        assertEquals("0", initResult());
        assertEquals("0", events(ReportEvent.NOTCH_INFO).get(0).get("notch_probe"));
        // Finds the BatteryInfoReceiver that init registered on the application.
        BatteryInfoReceiver receiver = (BatteryInfoReceiver) shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof BatteryInfoReceiver).findFirst().get().broadcastReceiver;
        // Battery temperature is in tenths of a degree: 415 means 41.5 °C, which the SDK ranks as
        // level 2.
        receiver.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 415));
        assertEquals("2", ReportConfig.getTempLevel());

        // the engine entries find their context and set the game type
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        UnityPlayer.currentActivity = activity;
        adjuster.initForUnity();
        assertSame(activity, AppContextFinder.getContext());
        GameActivity.current = activity;
        // Cleared first, so the UE4 game type can only come from initForUE4.
        ReportConfig.setGameType("");
        adjuster.initForUE4();
        assertEquals("UE4", ReportConfig.getGameType());

        // server down, nothing cached: init still returns, with the failure code and switches off
        server.close();
        // Resetting and deleting the cache leave init with neither a server nor a saved config.
        TgpaTestSupport.reset();
        new File(app.getFilesDir(), Constants.CONFIG_NAME).delete();
        new PerformanceAdjuster().init(app);
        assertEquals(ResultCode.LOAD_CONFIG_FAILED.getCodeString(), initResult());
        assertFalse(ReportConfig.isSdkOpen());
    }

    @Test
    public void initThatStallsReportsTimeout() throws Exception {
        // a config server that answers its headers after 4 s and its body 2 s later: the download outlasts init's 5 s
        ServerSocket stalling = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Accepts one connection, sends headers at 4 s and the 9-byte body 2 s later, past init's
        // wait.
        new Thread(() -> {
            try (Socket socket = stalling.accept()) {
                Thread.sleep(4000);
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n".getBytes());
                Thread.sleep(2000);
                socket.getOutputStream().write("not json!".getBytes());
            } catch (Exception e) {
                // closed
            }
        }).start();
        // Points the SDK at the stalling socket instead of the ConfigServer.
        Constants.CONFIG_ADDRESS = "http://127.0.0.1:" + stalling.getLocalPort() + "/config?pkg=";
        long start = System.currentTimeMillis();
        new PerformanceAdjuster().init(app);
        // init must return after its own limit and well before the 6 s body, so 6.5 s allows only
        // the timeout path.
        assertTrue(System.currentTimeMillis() - start < 6500);
        assertEquals(ResultCode.INIT_THREAD_TIMEOUT.getCodeString(), initResult());
        // the init thread goes on after init returned; it ends here, so no later test meets it
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("tgpa_init")) {
                thread.join();
            }
        }
        stalling.close();
    }

    @Test
    public void initStartsTheTransceiverWhenTheConfigHasOne() throws Exception {
        // A saved config with the transceiver on, used because the request below gets a 404.
        FileUtil.writeFile(new File(app.getFilesDir(), Constants.CONFIG_NAME).getPath(),
                "{\"sdk\":1,\"transceiver\":1,\"transceiverConfig\":\"{}\"}");
        Constants.CONFIG_ADDRESS = server.url("/none?pkg=");   // 404: the saved config is used
        new PerformanceAdjuster().init(app);
        assertTrue(TransceiverManager.getInstance().isInitialized());
    }

    @Test
    public void gameInfoReachesReporterVendorAndReports() throws Exception {
        PerformanceAdjuster adjuster = new PerformanceAdjuster();
        adjuster.init(app, "Unity");
        awaitHandler();
        // Every message the vendor manager receives, in order; the checks below search it.
        List<String> vendor = OifaceManager.getInstance().gameInfo;
        // With this switch on, scene changes also reach the TransceiverController.
        ReportConfig.setSwitch("transceiver", true);

        adjuster.updateGameInfo(GameInfoKey.SCENE.getKey(), "101");       // mapped to 4 for vendors
        adjuster.updateGameInfo(GameInfoKey.SCENE.getKey(), "102");       // mapped to -1: not for vendors
        adjuster.updateGameInfo(GameInfoKey.MAIN_VERCODE.getKey(), 7);
        // 59.996 reaches the vendor rounded to two decimals, as HighFrameMode 60.00.
        adjuster.updateGameInfo(GameInfoKey.FPS_TARGET.getKey(), 59.996f);
        // Ten FPS samples of 30 and 31 form the segment; later, 30.0_31.0 appears ten times and
        // fps_avg begins with 30.50, their mean.
        for (int i = 0; i < 10; i++) {
            adjuster.updateGameInfo(GameInfoKey.FPS.getKey(), new float[] {30f, 31f});
        }
        adjuster.updateGameInfo(GameInfoKey.SCENE.getKey(), "5");         // flushes the full segment
        // A map keyed by Object works as well; key 15 is stored and sent to the vendor as 15.
        HashMap<Object, String> map = new HashMap<>();
        map.put(15, "3");
        adjuster.updateGameInfo(map);
        adjuster.updateGameInfo("ApmKey", "10");
        // APM key "10": field 3 maps "1" to "2" (vendor and report), field 7 maps "0" to "720" (vendor)
        await(() -> "2".equals(ReportConfig.getGameInfo(GameInfoKey.MODEL_LEVEL.getKey())));
        assertTrue(vendor.stream().anyMatch(m -> m.contains("\"Resolution\":\"720\"") && m.contains("\"PicQuality\":\"2\"")));
        // Each pair is checked below against its target: MobileType sets a boolean, FpsDirty sets
        // ROLE_STATUS, Resolution sets HD_MODEL, HighFrameMode sets FPS_TARGET, PicQuality
        // replaces the 2 from the APM key, MultiGameData spreads key 11, and "12" is stored as key
        // 12.
        String[][] stringKeys = {{"MobileType", "TRUE"}, {"MatchState", "2"}, {"DynamicSetting", "d1"}, {"MapID", "m1"},
                {"OpenID", "o1"}, {"ChannelID", "c1"}, {"AppID", "a1"}, {"FpsDirty", "1"}, {"Resolution", "1080"},
                {"GPU", "g1"}, {"FPS", "45"}, {"HighFrameMode", "90"}, {"PicQuality", "1"},
                {"MultiGameData", "{\"11\":\"md\"}"}, {"UserCount", "4"}, {"Transceiver", "start"}, {"12", "n1"}};
        for (String[] pair : stringKeys) {
            adjuster.updateGameInfo(pair[0], pair[1]);
        }
        // While the SDK is closed, key 13 is dropped; key 14, sent after reopening, is stored.
        ReportConfig.setSdkOpen(false);
        adjuster.updateGameInfo(13, "off");
        ReportConfig.setSdkOpen(true);
        adjuster.updateGameInfo(14, "on");
        // The null check on key 13 below relies on this wait for key 14.
        await(() -> "on".equals(ReportConfig.getGameInfo(14)));

        assertNull(ReportConfig.getGameInfo(13));
        assertEquals("5", get(TransceiverController.getInstance(), "lastSceneId"));
        assertTrue(vendor.contains("{\"Scene\":\"4\"}"));
        // The 102 scene reaches the vendor in neither its raw nor its mapped form.
        assertFalse(vendor.contains("{\"Scene\":\"102\"}") || vendor.contains("{\"Scene\":\"-1\"}"));
        assertEquals("7", ReportConfig.getMainVersion());
        assertTrue(vendor.contains("{\"HighFrameMode\":\"60.00\"}"));
        Map<String, String> segment = events(ReportEvent.GAME_DATA).stream()
                .filter(e -> e.containsKey("FPS")).findFirst().get();
        assertEquals("30.0_31.0|30.0_31.0|30.0_31.0|30.0_31.0|30.0_31.0|30.0_31.0|30.0_31.0|30.0_31.0|30.0_31.0|30.0_31.0", segment.get("FPS"));
        assertTrue(segment.get("fps_avg").startsWith("30.50|"));
        assertEquals("3", ReportConfig.getGameInfo(15));
        assertTrue(vendor.contains("{\"15\":\"3\"}"));
        assertEquals(true, get(ReportConfig.class, "mobileType"));
        assertEquals("2", ReportConfig.getMatchState());
        assertEquals("d1", events(ReportEvent.DYNAMIC_SETTING).get(0).get("setting"));
        assertEquals("m1o1c1a1g1", "" + get(ReportConfig.class, "mapId") + ReportConfig.getOpenId() + ReportConfig.getChannelId()
                + get(ReportConfig.class, "appId") + get(ReportConfig.class, "gpu"));
        assertEquals("1", ReportConfig.getGameInfo(GameInfoKey.ROLE_STATUS.getKey()));
        assertEquals("1080", ReportConfig.getGameInfo(GameInfoKey.HD_MODEL.getKey()));
        assertEquals("90", ReportConfig.getGameInfo(GameInfoKey.FPS_TARGET.getKey()));
        assertEquals("1", ReportConfig.getGameInfo(GameInfoKey.MODEL_LEVEL.getKey()));
        assertEquals("md", ReportConfig.getGameInfo(11));
        assertEquals("4", ReportConfig.getGameInfo(GameInfoKey.USERS_COUNT.getKey()));
        assertEquals("n1", ReportConfig.getGameInfo(12));
        adjuster.updateGameInfo("Other", "x1");          // kept for the next report segment
        assertEquals("x1", ReportConfig.reportData.get("Other"));
    }

    @Test
    public void statusCalls() throws Exception {
        PerformanceAdjuster adjuster = new PerformanceAdjuster();
        adjuster.init(app, "Unity");
        // These version values come from the SDK and must change along with it.
        assertEquals("1.3.7.1.310", adjuster.getVersionName());
        assertEquals(37, adjuster.getVersionCode());
        assertEquals("oppo", adjuster.getSdkType());
        // The tid of the calling thread, here the test thread.
        assertEquals(android.os.Process.myTid(), adjuster.getCurrentThreadTid());
        assertEquals("ERROR", adjuster.getVmpNumber());
        Logger.setLevel(3);                     // the default: no debug lines
        // setLogAble turns debug lines on even at level 3, so exactly one line is logged.
        adjuster.setLogAble(true);
        Logger.debug("logAble", "on");
        assertEquals(1, ShadowLog.getLogsForTag("logAble").size());
        assertEquals("60.0", adjuster.getDataFromTGPA("CurrentRefreshRate", null));
        // Two supported modes are joined with an underscore as 60.0_90.0; the current rate stays
        // at the default 60.0.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1080, 2400, 60f), new Display.Mode(1080, 2400, 90f));
        assertEquals("60.0_90.0", adjuster.getDataFromTGPA("SupportRefreshRate", null));
        assertEquals("{\"texture\":\"low\",\"shadow\":0}", adjuster.getDataFromTGPA("GetOptCfg", null));
        // An unknown key answers -1.
        assertEquals("-1", adjuster.getDataFromTGPA("-1", null));
        assertTrue(adjuster.checkSdkCanWork());
        // With every switch off, checkSdkCanWork fails.
        ReportConfig.disableSwitches();
        assertFalse(adjuster.checkSdkCanWork());
    }

    @Test
    public void matchReportThreadPausesAndWakes() throws Exception {
        // Reports a package that init treats as whitelisted, so it creates the match report task.
        Context whitelisted = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.kgvmptest1";
            }
        };
        PerformanceAdjuster adjuster = new PerformanceAdjuster();
        adjuster.init(whitelisted, "Unity");
        Object task = get(adjuster, "reportTask");
        assertNotNull(task);
        adjuster.updateGameInfo("MatchState", "1");
        // The asserts trace paused: false after MatchState 1, true after an FPS update, and still
        // true after MatchState 1 then 0.
        assertEquals(false, get(task, "paused"));
        adjuster.updateGameInfo(GameInfoKey.FPS.getKey(), 30f);
        assertEquals(true, get(task, "paused"));
        adjuster.updateGameInfo("MatchState", "1");
        adjuster.updateGameInfo("MatchState", "0");
        assertEquals(true, get(task, "paused"));

        // not whitelisted: no thread
        PerformanceAdjuster other = new PerformanceAdjuster();
        // The application's own package is not whitelisted, so reportTask stays null.
        other.init(app, "Unity");
        assertNull(get(other, "reportTask"));
    }
}

/*
 * Tests how vendor quality signals reach the game and how game info reaches the vendor. OPPO's
 * signal is a cpuLevel JSON delivered through OifaceManager, and vivo's is a temperature level
 * through VivoGameSDK. Each test marks a vendor present, starts the SDK on a config built around
 * ON and registers one kind of callback. It then checks what heard collected against the TDM
 * events recorded. Levels are folded to the SDK's own before the game hears them, and a level
 * equal to the last one is neither sent nor reported.
 */
package com.tencent.kgvmp;

import static com.tencent.kgvmp.SdkTestSupport.*;
import static com.tencent.kgvmp.VendorTestSupport.*;
import static org.junit.Assert.*;

import com.oppo.oiface.OifaceManager;
import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.proxy.OppoProxy;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportEvent;
import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.vmp.GCallback;
import com.tencent.vmp.GCallbackStr;
import com.unity3d.player.UnityPlayer;
import com.vivo.vivogamesdk.VivoGameSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The vendors' quality callbacks to the game, and game info to the vendors. */
@RunWith(RobolectricTestRunner.class)
public class VendorCallbackTest {
    /**
     * The VmpCallback payload for level 2, which OPPO cpuLevel 3 and vivo level 3 both produce
     * here.
     */
    private static final String LEVEL2 = "{\"signal\":\"2\",\"level\":\"2\"}";
    /**
     * Every value the registered callbacks receive, in arrival order.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static void oppo(int... cpuLevels) {
        for (int level : cpuLevels) {
            OifaceManager.getInstance().deliver("{\"cpuLevel\":" + level + "}");
        }
    }

    private static List<String> column(ReportEvent event, String key) {
        List<String> values = new ArrayList<>();
        for (Map<String, String> e : events(event)) {
            values.add(e.get(key));
        }
        return values;
    }

    @Test
    public void vmpCallbackGoesToTheVendorAndTheTransceiverInOneForwarder() throws Exception {
        OifaceManager.setPresent(true);
        PerformanceAdjuster adjuster = start("{" + ON + ",\"transceiver\":1,\"transceiverCallback\":1}");
        VmpCallback game = heard::add;
        adjuster.registerCallback(game);
        assertEquals(Arrays.asList("0"), column(ReportEvent.REGISTER_RESULT, "result"));
        Object forwarder = get(OppoProxy.getInstance(), "vmpCallback");
        assertSame(game, ((SystemInfoForwarder) forwarder).callback);
        assertSame(forwarder, TransceiverManager.getInstance().callback);
        oppo(0, 3);
        assertEquals(Arrays.asList(LEVEL2), heard);
    }

    @Test
    public void oppoCpuLevelsFoldAndRepeatsAreNotSentAgain() throws Exception {
        OifaceManager.setPresent(true);
        PerformanceAdjuster adjuster = start("{" + ON + "}");
        adjuster.registerCallback((GCallback) heard::add);
        // cpuLevels 1 and 2 both fold to level 1, and 3 folds to level 2. So 2 repeats the last
        // level and the second 3 repeats too, and neither is heard nor reported. That leaves
        // vendor levels 0, 1, 3 and levels 0, 1, 2.
        oppo(0, 1, 2, 3, 3);
        assertEquals(Arrays.asList(0, 1, 2), heard);
        assertEquals(Arrays.asList("0", "1", "3"), column(ReportEvent.FREQUENCY, "vendor_level"));
        assertEquals(Arrays.asList("0", "1", "2"), column(ReportEvent.FREQUENCY, "level"));
    }

    /** VmpCallback hears only levels above 0; level 0 still counts as the last level. */
    @Test
    public void vivoTemperatureReachesTheVmpCallbackAboveLevelZero() throws Exception {
        VivoGameSDK.setPresent(true);
        PerformanceAdjuster adjuster = start("{" + ON + "}");
        adjuster.registerCallback((VmpCallback) heard::add);
        // Levels 3, 0, 0, 1, 2: 3 is heard as level 2, and the first 0 is reported but not heard.
        // The second 0 repeats it, 1 is heard as level 1, and 2 also folds to 1, so it is dropped.
        for (int level : new int[] {3, 0, 0, 1, 2}) {
            VivoGameSDK.getInstance().notifyTemperature(level);
        }
        assertEquals(Arrays.asList(LEVEL2, "{\"signal\":\"2\",\"level\":\"1\"}"), heard);
        assertEquals(Arrays.asList("3", "0", "1"), column(ReportEvent.FREQUENCY, "vendor_level"));
    }

    @Test
    public void gCallbackStrHearsLevelNames() throws Exception {
        OifaceManager.setPresent(true);
        PerformanceAdjuster adjuster = start("{" + ON + "}");
        GCallbackStr names = heard::add;
        adjuster.registerCallback(names);
        // cpuLevels 3, 1 and 0 fold to levels 2, 1 and 0, heard as LOW, MIDDLE and HIGH. The
        // mapper then turns 5 into DEFAULT.
        oppo(3, 1, 0);
        new SpecialEffectsMapper(adjuster, names).changeSpecialEffects(5);
        assertEquals(Arrays.asList("LOW", "MIDDLE", "HIGH", "DEFAULT"), heard);
    }

    /** Unity hears through UnitySendMessage; UE4 through the native call (a no-op here, so recorded). */
    @Test
    public void engineCallbacksReachUnityAndUe4() throws Exception {
        OifaceManager.setPresent(true);
        PerformanceAdjuster adjuster = start("{" + ON + "}", new PerformanceAdjuster() {
            @Override
            public void nativeNotifySystemInfo(String info) {
                heard.add(info);
            }
        });
        adjuster.registerCallbackForUnity();
        oppo(3);
        assertArrayEquals(new String[] {"VmpGameObject", "notifySystemInfo", LEVEL2}, UnityPlayer.sentMessages.get(0));
        // The no-argument register moves the callback to the native call, so level 1 goes there
        // and Unity gets no second message.
        adjuster.registerCallback();
        oppo(1);
        assertEquals(1, UnityPlayer.sentMessages.size());
        assertEquals(Arrays.asList("{\"signal\":\"2\",\"level\":\"1\"}"), heard);
    }

    @Test
    public void gameInfoReachesOifaceAsJson() throws Exception {
        OifaceManager.setPresent(true);
        PerformanceAdjuster adjuster = start("{" + ON + ",\"sceneMap\":1,\"sceneIdMap\":{\"5\":\"-1\",\"6\":\"9\"}}");
        adjuster.registerCallback((GCallback) heard::add);
        // The empty map sends nothing, and scene 5, mapped to -1, sends nothing. Scene 6 goes as
        // 9, PicQuality by its name, and FPS_TARGET as HighFrameMode.
        adjuster.updateGameInfo(new HashMap<>());
        adjuster.updateGameInfo(GameInfoKey.SCENE.getKey(), "5");
        adjuster.updateGameInfo(GameInfoKey.SCENE.getKey(), 6);
        adjuster.updateGameInfo("PicQuality", "2");
        HashMap<Integer, String> map = new HashMap<>();
        map.put(GameInfoKey.FPS_TARGET.getKey(), "60");
        adjuster.updateGameInfo(map);
        List<String> sent = OifaceManager.getInstance().gameInfo;
        // Sending to the vendor happens off the test thread, so it is awaited.
        await(() -> sent.size() >= 3);
        assertEquals(Arrays.asList("{\"Scene\":\"9\"}", "{\"PicQuality\":\"2\"}", "{\"HighFrameMode\":\"60\"}"), sent);
        // oiface's IsSupport reply is stored as the game's STRATEGY_CHECK value.
        OifaceManager.getInstance().deliver("{\"IsSupport\":\"1\"}");
        assertEquals("1", ReportConfig.getGameInfo(GameInfoKey.STRATEGY_CHECK.getKey()));
    }

    /** With multi-vendor on, the SPA config names the vendors and the keys they take. */
    @Test
    public void multiVendorSendsTheSpaKeysToTheSpaVendors() throws Exception {
        OifaceManager.setPresent(true);
        spaConfig = "{\"vendors\":[\"oppo\"],\"keys\":[\"6\"]}";
        PerformanceAdjuster adjuster = start("{" + ON + ",\"multiVendor\":1}");
        // Waits for a GAME_DATA event with tag 3 before any update is sent.
        await(() -> column(ReportEvent.GAME_DATA, "tag").contains("3"));
        // Of these two updates, only FPS_TARGET's value reaches oiface, as HighFrameMode.
        adjuster.updateGameInfo(GameInfoKey.MODEL_LEVEL.getKey(), "2");
        adjuster.updateGameInfo(GameInfoKey.FPS_TARGET.getKey(), "60");
        List<String> sent = OifaceManager.getInstance().gameInfo;
        await(() -> !sent.isEmpty());
        assertEquals(Arrays.asList("{\"HighFrameMode\":\"60\"}"), sent);
    }

    @Test
    public void matchFpsIsReportedAndTheStrategyChangesTheLevel() throws Exception {
        PerformanceAdjuster adjuster = start("{" + ON + ",\"fpsStrategy\":1,"
                + "\"fpsStrategyConfig\":\"{\\\"enable\\\":1,\\\"minScore\\\":10,\\\"lowFps\\\":30,\\\"highFps\\\":55}\"}");
        adjuster.registerCallback((GCallback) heard::add);
        // The list's second entry, 25, is reported as fps_1, and the strategy changes the level to
        // 1.
        adjuster.postGameMatchFPS(20, new ArrayList<>(Arrays.asList(20, 25)));
        assertEquals("25", events(ReportEvent.MATCH_FPS).get(0).get("fps_1"));
        assertEquals(Arrays.asList(1), heard);
        // With report off, the strategy still moves the level to 2, but no second MATCH_FPS event
        // is recorded.
        ReportConfig.setSwitch("report", false);
        adjuster.postGameMatchFPS(20, new ArrayList<>(Arrays.asList(20, 25)));
        assertEquals(Arrays.asList(1, 2), heard);
        ReportConfig.setSdkOpen(false);
        adjuster.postGameMatchFPS(20, new ArrayList<>(Arrays.asList(20, 25)));
        assertEquals(1, events(ReportEvent.MATCH_FPS).size());
        assertEquals(Arrays.asList(1, 2), heard);
    }

    @Test
    public void switchesOffRegisterNothing() throws Exception {
        OifaceManager.setPresent(true);
        // The config has no register switch, so the first registration does nothing. The second
        // has the switch but the sdk closed.
        PerformanceAdjuster adjuster = start("{\"sdk\":1,\"report\":1}");
        adjuster.registerCallback((GCallback) heard::add);
        ReportConfig.setSdkOpen(false);
        ReportConfig.setSwitch("register", true);
        adjuster.registerCallback((VmpCallback) heard::add);
        oppo(3);
        assertTrue(heard.isEmpty());
        assertTrue(events(ReportEvent.REGISTER_RESULT).isEmpty());
        assertTrue(events(ReportEvent.FREQUENCY).isEmpty());
    }
}

/*
 * Checks two rules. A saved config switches the SDK on only inside its time window, and DataDealer
 * holds a playing segment's frames until the scene is set again. Each test clears the SDK's shared
 * state first and points ReportSender at the app's files directory.
 */
package com.tencent.kgvmp;

import static com.tencent.kgvmp.SdkTestSupport.events;
import static org.junit.Assert.*;

import android.app.Application;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.common.SceneId;
import com.tencent.kgvmp.config.ConfigLoader;
import com.tencent.kgvmp.log.FileUtil;
import com.tencent.kgvmp.report.DataDealer;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportEvent;
import com.tencent.kgvmp.report.ReportSender;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.report.TdmReporter;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.sdk.ConfigServer;

/** Rules the SDK rests on: the config's time window, and how report segments are built and sent. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TgpaTestSupport.reset();
        ReportSender.setDirPath(app.getFilesDir().getPath());
    }

    /**
     * Writes the config to the file the loader reads and returns load's result. Parse and both
     * time checks run first, so the switches reflect that config. The local server closes on
     * return.
     */
    private ResultCode loadSaved(String config) throws Exception {
        FileUtil.writeFile(new File(app.getFilesDir(), Constants.CONFIG_NAME).getPath(), config);
        try (ConfigServer server = new ConfigServer()) {
            Constants.CONFIG_ADDRESS = server.url("/none?pkg=");   // 404: the saved config is used
            ConfigLoader loader = new ConfigLoader(app);
            ResultCode result = loader.load();
            loader.parse().checkStartTime().checkValidTime();
            return result;
        }
    }

    @Test
    public void configSwitchesOnlyInsideItsTimeWindow() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7200));      // the SDK's clock, in seconds: 7200 and on
        assertEquals(ResultCode.VMP_SUCCESS, loadSaved("{\"sdk\":1,\"report\":1,\"validTime\":99999}"));
        assertTrue(ReportConfig.isSdkOpen() && ReportConfig.isReportEnabled());
        // With the clock at 7200, a validTime of 3600 closes both switches, where 99999 kept them
        // open.
        loadSaved("{\"sdk\":1,\"report\":1,\"validTime\":3600}");
        assertFalse(ReportConfig.isSdkOpen() || ReportConfig.isReportEnabled());
        // A startTime of 99999 is still ahead of the clock's 7200, so the sdk switch stays closed.
        loadSaved("{\"sdk\":1,\"startTime\":99999}");
        assertFalse(ReportConfig.isSdkOpen());
        // Text that is not JSON fails to parse and leaves the sdk closed.
        assertEquals(ResultCode.PARSE_CONFIG_FAILED, loadSaved("not json"));
        assertFalse(ReportConfig.isSdkOpen());
    }

    @Test
    public void segmentKeepsFramesAlignedAndFlushesWhilePlaying() {
        TdmReporter.checkTdm();
        DataDealer dealer = new DataDealer();
        dealer.onEvent(GameInfoKey.SCENE.getKey(), SceneId.PLAYING.getId());
        // Ten frames of the pair 60 and 58. Each frame's fps_avg is (60 + 58) / 2 = 59.00, as the
        // last assertion checks.
        for (int frame = 1; frame <= 10; frame++) {
            if (frame == 3) {
                ReportConfig.putExtraInfo("extra", "v");  // first seen on the third frame, taken once
            }
            dealer.onData(GameInfoKey.FPS.getKey(), new float[] {60f, 58f});
        }
        assertTrue(events(ReportEvent.GAME_DATA).isEmpty());
        dealer.onEvent(GameInfoKey.SCENE.getKey(), SceneId.PLAYING.getId()); // playing again: the full segment goes
        Map<String, String> segment = events(ReportEvent.GAME_DATA).get(0);
        // Frames 1 and 2 had no extra, so they give empty fields, and frame 3 gives v: "||v".
        // Later frames add nothing.
        assertEquals("||v", segment.get("extra"));
        // One FPS entry per frame, joined by |.
        assertEquals(10, segment.get("FPS").split("\\|").length);
        assertTrue(segment.get("fps_avg").startsWith("59.00|59.00|"));
    }
}

/*
 * Tests when TransceiverController starts and stops polling the cloud for tasks, against a local
 * task server whose /task address becomes the probe task URL. Each test first resets the probe's
 * settings and singletons. initController then switches the transceiver on for player1 and inits
 * the singleton. Entering the main UI, or module state start, starts a poll; leaving it, or module
 * state stop, ends the run. The worker thread is stopped only after 3 s of the SDK's clock.
 */
package com.tencent.kgvmp;

import static com.tencent.kgvmp.SdkTestSupport.await;
import static org.junit.Assert.*;

import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.common.SceneId;
import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.transceiver.TransceiverManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.probe.CloudTaskServer;

@RunWith(RobolectricTestRunner.class)
public class TransceiverControllerTest {
    private CloudTaskServer cloud;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetProbe();
        cloud = new CloudTaskServer();
        ProbeConfig.probeTaskUrl = cloud.url("/task");
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    /**
     * Scene info keyed by the GameInfoKey numbers as strings, with FPS fixed at 30.
     */
    private static HashMap<String, String> sceneMap(String sceneId) {
        HashMap<String, String> map = new HashMap<>();
        map.put(String.valueOf(GameInfoKey.FPS.getKey()), "30");
        map.put(String.valueOf(GameInfoKey.SCENE.getKey()), sceneId);
        return map;
    }

    /** The controller inited with the transceiver on, for player1. */
    private static TransceiverController initController() {
        ReportConfig.setSwitch("transceiver", true);
        ReportConfig.setTransceiverConfig("{}");
        ReportConfig.setOpenId("player1");
        TransceiverManager.getInstance().dnsServer = "127.0.0.1";
        TransceiverController controller = TransceiverController.getInstance();
        controller.init(RuntimeEnvironment.getApplication());
        return controller;
    }

    /** Entering the main UI polls the cloud and runs its tasks; leaving stops the worker 3 s later. */
    @Test
    public void mainUiSceneStartsAndLeavingStopsTheWorker() throws Exception {
        // Two tasks are queued, but only the first reaches the callback, since the worker is
        // stopped while still inside it.
        cloud.addTask("signal", 1, "type", "notice", "msg", "first");
        cloud.addTask("signal", 2, "type", "notice", "msg", "second");
        ReportConfig.setSwitch("transceiverCallback", true);
        TransceiverController controller = initController();
        assertTrue(TransceiverManager.getInstance().isInitialized());

        List<String> signals = new CopyOnWriteArrayList<>();
        List<Thread> workers = new CopyOnWriteArrayList<>();
        CountDownLatch signalled = new CountDownLatch(1);
        // Records the signal and its thread, then leaves the main UI from the worker itself. It
        // then sleeps, so the worker stays busy until a stop interrupts it.
        controller.setCallback(info -> {
            signals.add(info);
            workers.add(Thread.currentThread());
            controller.onSceneMap(sceneMap(SceneId.PLAYING.getId()));
            signalled.countDown();
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // the forced stop ends the wait
            }
        });

        controller.onSceneMap(sceneMap(SceneId.MAIN_UI.getId()));
        // Waits in real time, since the poll and the callback run on the worker.
        assertTrue(signalled.await(20, TimeUnit.SECONDS));
        assertEquals(1, cloud.queries.size());
        assertEquals("player1", cloud.queries.get(0).getString("openid"));
        assertTrue(signals.get(0).contains("first"));
        // Already false once the scene changed, even though the worker still runs.
        assertFalse(controller.transceiving);

        Thread worker = workers.get(0);
        // Real time passes but the SDK's clock does not, so the delayed stop has not come yet.
        Thread.sleep(200);
        assertTrue("the worker is stopped only after 3 s", worker.isAlive());
        // Moving the SDK's clock 3 s lets the delayed stop run and end the callback's sleep.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals(1, signals.size());
    }

    /** Module state "start" polls as entering the main UI does, and "stop" ends the run as leaving it does. */
    @Test
    public void moduleStateStartPollsAndStopEnds() throws Exception {
        TransceiverController controller = initController();
        controller.onModuleState("Transceiver", "start");
        // The poll runs off the test thread, so this waits until its one query arrives.
        await(() -> cloud.queries.size() == 1);
        controller.onModuleState("Transceiver", "stop");
        assertFalse(controller.transceiving);
    }
}

package com.tencent.kgvmp;

import static com.tencent.kgvmp.SdkTestSupport.*;
import static com.tencent.kgvmp.VendorTestSupport.*;
import static org.junit.Assert.*;

import com.oppo.oiface.OifaceManager;
import com.samsung.android.game.gamelib.GameServiceHelper;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.proxy.SdkType;
import com.tencent.kgvmp.proxy.VmpManager;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportEvent;
import com.tencent.kgvmp.report.ResultCode;
import com.vivo.vivogamesdk.VivoGameSDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.vendor.KogSocketListener;
import stubs.vendor.Vivo2SocketListener;

/** Vendor detection: init walks the proxy chain and the first vendor present becomes active. */
@RunWith(RobolectricTestRunner.class)
public class VendorChainTest {
    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void firstVendorPresentBecomesActive() throws Exception {
        // With both OPPO and vivo present the expected type is oppo, so OPPO is tried ahead of
        // vivo in the default chain.
        OifaceManager.setPresent(true);
        VivoGameSDK.setPresent(true);
        PerformanceAdjuster adjuster = start("{" + ON + "}");
        assertEquals("oppo", adjuster.getSdkType());
        assertTrue(ReportConfig.isVendorSdkAvailable());
    }

    @Test
    public void noVendorLeavesUnknown() throws Exception {
        PerformanceAdjuster adjuster = start("{" + ON + "}");
        // the last link, the vivo2 socket, is tried after samsung's wait
        await(() -> ShadowLog.getLogsForTag(Constants.LOG_TAG).stream().anyMatch(l -> l.msg.equals("socket connect failed: vivo2")));
        assertEquals("unknown", adjuster.getSdkType());
        assertFalse(ReportConfig.isVendorSdkAvailable());
        // Registering a callback while no vendor is active is expected to log VMP_FAILED as the
        // first REGISTER_RESULT event.
        adjuster.registerCallback((VmpCallback) info -> { });
        assertEquals(ResultCode.VMP_FAILED.getCodeString(), events(ReportEvent.REGISTER_RESULT).get(0).get("result"));
    }

    @Test
    public void samsungWaitsForItsBindBeforeTheChainMovesOn() throws Exception {
        // an earlier test's chain may still wait for samsung; it would then connect to this vivo2 listener
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joining any thread with this name lets a leftover samsung check finish before this
            // test opens its own vivo2 listener.
            if (thread.getName().equals("tgpa_samsung2_check")) {
                thread.join();
            }
        }
        // Port 0 lets the listener take a free port, which is written into VIVO_SOCKET_PORT so the
        // SDK's vivo2 link dials this listener.
        try (Vivo2SocketListener vivo2 = new Vivo2SocketListener(0)) {
            Constants.VIVO_SOCKET_PORT = vivo2.port();
            GameServiceHelper.setPresent(true);
            PerformanceAdjuster adjuster = start("{" + ON + "}");
            await(() -> VmpManager.activeSdkType == SdkType.SAMSUNG2);
            adjuster.updateGameInfo(GameInfoKey.FPS_TARGET.getKey(), "60");
            await(() -> GameServiceHelper.gameInfo.contains("{\"HighFrameMode\":\"60\"}"));
            // The 1.2 s sleep gives the chain time to move on if it did; the vivo2 listener must
            // still see no connection and samsung must stay active.
            Thread.sleep(1200);
            assertFalse(vivo2.isConnected());
            assertEquals(SdkType.SAMSUNG2, VmpManager.activeSdkType);
        }
        // Second half: with the samsung service absent the chain falls through to the vivo2 socket
        // and connects to the new listener.
        reset();
        try (Vivo2SocketListener vivo2 = new Vivo2SocketListener(0)) {
            Constants.VIVO_SOCKET_PORT = vivo2.port();
            start("{" + ON + "}");
            await(() -> VmpManager.activeSdkType == SdkType.VIVO2);
            await(vivo2::isConnected);
        }
    }

    /** The config's channel list puts the KOG socket first; game info and system info go over it. */
    @Test
    public void kogSocketCarriesGameInfoAndSystemInfo() throws Exception {
        try (KogSocketListener kog = new KogSocketListener(0)) {
            Constants.KOG_SOCKET_PORT = kog.port();
            OifaceManager.setPresent(true);
            // The vendorChannelControl default list sets the order, putting kogsocket ahead of
            // oppo even though OPPO is present.
            PerformanceAdjuster adjuster = start("{" + ON + ",\"vendorChannelControl\":{\"default\":[\"kogsocket\",\"oppo\"]}}");
            await(() -> VmpManager.activeSdkType == SdkType.KOGSOCKET);
            // The callback may add from another thread while await reads the list, so a
            // copy-on-write list keeps both sides consistent.
            List<String> infos = new CopyOnWriteArrayList<>();
            adjuster.registerCallback((VmpCallback) infos::add);
            adjuster.updateGameInfo(GameInfoKey.SCENE.getKey(), 3);
            await(() -> kog.received.contains("{\"Scene\":\"3\"}"));
            // A message sent from the listener is expected to reach the registered callback
            // unchanged.
            kog.send("{\"signal\":\"2\",\"level\":\"1\"}");
            await(() -> infos.contains("{\"signal\":\"2\",\"level\":\"1\"}"));
            // Result "0" marks a successful registration over the KOG socket.
            assertEquals("0", events(ReportEvent.REGISTER_RESULT).get(0).get("result"));
        }
        // without the socket the chain goes on to the next channel
        reset();
        OifaceManager.setPresent(true);
        start("{" + ON + ",\"vendorChannelControl\":{\"default\":[\"kogsocket\",\"oppo\"]}}");
        await(() -> VmpManager.activeSdkType == SdkType.OPPO);
    }
}

package com.tencent.kgvmp;

import com.oppo.oiface.OifaceManager;
import com.samsung.android.game.gamelib.GameServiceHelper;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.handler.VendorDispatcher;
import com.tencent.kgvmp.handler.VmpHandler;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.proxy.KogSocketProxy;
import com.tencent.kgvmp.proxy.OppoProxy;
import com.tencent.kgvmp.proxy.Samsung2Proxy;
import com.tencent.kgvmp.proxy.SdkType;
import com.tencent.kgvmp.proxy.SocketProxy;
import com.tencent.kgvmp.proxy.VivoProxy;
import com.tencent.kgvmp.proxy.VmpManager;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.tdm.TDataMaster;
import com.unity3d.player.UnityPlayer;
import com.vivo.vivogamesdk.VivoGameSDK;

import org.robolectric.RuntimeEnvironment;

import stubs.probe.MiniHttpServer;

/** Resets the SDK's vendor singletons and the vendor stand-ins, serves the config and starts the SDK. */
final class VendorTestSupport {
    /**
     * Switches sdk, report and register on; tests wrap it in braces and append other keys as
     * needed.
     */
    static final String ON = "\"sdk\":1,\"report\":1,\"register\":1";
    /**
     * Written by the test thread and read by the server's handler, which may run on another
     * thread.
     */
    static volatile String spaConfig = "{}";
    private static volatile String config = "{}";
    private static MiniHttpServer server;

    static void reset() throws Exception {
        SdkTestSupport.resetProbe();
        Logger.setLevel(7);
        SdkTestSupport.clearInstances(VmpManager.class, OppoProxy.class, VivoProxy.class, Samsung2Proxy.class,
                KogSocketProxy.class, SocketProxy.class, VendorDispatcher.class, VmpHandler.class);
        VmpManager.activeSdkType = SdkType.UNKOWN;
        ReportConfig.setFrequencyLevel("0");
        OifaceManager.setPresent(false);
        OifaceManager.getInstance().clear();
        VivoGameSDK.setPresent(false);
        VivoGameSDK.getInstance().clear();
        GameServiceHelper.setPresent(false);
        GameServiceHelper.gameInfo.clear();
        UnityPlayer.sentMessages.clear();
        TDataMaster.getInstance().events.clear();
        // A test that wants a socket channel overwrites these with its listener's port after
        // reset.
        Constants.KOG_SOCKET_PORT = Constants.VIVO_SOCKET_PORT = 1;
        // The server is built on the first reset only; later resets just set the two addresses
        // again.
        if (server == null) {
            server = new MiniHttpServer() {
                @Override
                protected Response handle(Request request) {
                    // Paths under /spa get the SPA config, every other path the main config; both
                    // are read per request, so the value stored by the latest start applies.
                    String body = request.path.startsWith("/spa") ? spaConfig : config;
                    return new Response(200, "application/json", body.getBytes());
                }
            };
        }
        Constants.CONFIG_ADDRESS = server.url("/config?pkg=");
        Constants.SPA_CONFIG_ADDRESS = server.url("/spa?pkg=");
    }

    /**
     * Inits the SDK as the game does, with this config, and waits for the handler.
     */
    static PerformanceAdjuster start(String json) throws Exception {
        // Uses a fresh adjuster on each call.
        return start(json, new PerformanceAdjuster());
    }

    static PerformanceAdjuster start(String json, PerformanceAdjuster adjuster) throws Exception {
        config = json;
        adjuster.init(RuntimeEnvironment.getApplication(), "Unity");
        if (ReportConfig.isSdkOpen()) {
            SdkTestSupport.awaitHandler();
        }
        return adjuster;
    }
}

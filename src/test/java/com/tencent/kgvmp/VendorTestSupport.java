package com.tencent.kgvmp;

import static org.junit.Assert.assertTrue;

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
import com.tencent.kgvmp.report.ReportEvent;
import com.tencent.tdm.TDataMaster;
import com.unity3d.player.UnityPlayer;
import com.vivo.vivogamesdk.VivoGameSDK;

import android.os.Handler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.probe.MiniHttpServer;

/** Resets the SDK's vendor singletons and the vendor stand-ins, serves the config and starts the SDK. */
final class VendorTestSupport {
    static final String ON = "\"sdk\":1,\"report\":1,\"register\":1";
    static volatile String spaConfig = "{}";
    private static volatile String config = "{}";
    private static MiniHttpServer server;

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void clear(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void reset() throws Exception {
        ProbeTestSupport.reset();
        Logger.setLevel(7);
        Handler old = VmpHandler.getInstance(null).isInitialized() ? (Handler) field(VmpHandler.class, VmpHandler.getInstance(null), "handler") : null;
        if (old != null) {
            old.getLooper().quit();
        }
        for (Class<?> type : new Class<?>[] {VmpManager.class, OppoProxy.class, VivoProxy.class, Samsung2Proxy.class,
                KogSocketProxy.class, SocketProxy.class, VendorDispatcher.class, VmpHandler.class}) {
            clear(type, "instance", null);
        }
        clear(VmpHandler.class, "initialized", false);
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
        Constants.KOG_SOCKET_PORT = Constants.VIVO_SOCKET_PORT = 1;
        if (server == null) {
            server = new MiniHttpServer() {
                @Override
                protected Response handle(Request request) {
                    String body = request.path.startsWith("/spa") ? spaConfig : config;
                    return new Response(200, "application/json", body.getBytes());
                }
            };
        }
        Constants.CONFIG_ADDRESS = server.url("/config?pkg=");
        Constants.SPA_CONFIG_ADDRESS = server.url("/spa?pkg=");
    }

    /**
     * Runs the steps of init's "tgpa_init" thread with this config and waits for the handler.
     */
    static PerformanceAdjuster start(String json) throws Exception {
        return start(json, new PerformanceAdjuster());
    }

    static PerformanceAdjuster start(String json, PerformanceAdjuster adjuster) throws Exception {
        config = json;
        ReportConfig.setGameType("Unity");
        new InitRunnable(adjuster, RuntimeEnvironment.getApplication()).run();
        if (ReportConfig.isSdkOpen()) {
            await(() -> {
                try {
                    return field(VmpHandler.class, VmpHandler.getInstance(null), "handler") != null;
                } catch (Exception e) {
                    return false;
                }
            });
        }
        return adjuster;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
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
}

/*
 * Tests of the SDK's device features through a PerformanceAdjuster started by
 * TgpaTestSupport.start against a local PreDownloadServer. They cover device ids and the device
 * check, user-binding reports that carry those ids, notch probing and its cached result, the bound
 * GdpService receiving game info, the per-model optimisation config, and ROM and software versions
 * with mode-code mapping. TgpaTestSupport.reset runs before and after each test and the server is
 * closed after it, so no SDK state or socket is shared. Manufacturer and model are fixed for every
 * test, and switches are turned off with ReportConfig.setSwitch partway through a test to check
 * the disabled path.
 */
package com.tencent.kgvmp;

import static com.tencent.kgvmp.SdkTestSupport.await;
import static com.tencent.kgvmp.SdkTestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.gdptool.server.GdpService;
import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.handler.GdpServiceClient;
import com.tencent.kgvmp.handler.ModeCodeHelper;
import com.tencent.kgvmp.notch.NotchManager;
import com.tencent.kgvmp.predownload.DeviceVersions;
import com.tencent.kgvmp.proxy.SdkType;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportEvent;
import com.tencent.tdm.TDataMaster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.predownload.PreDownloadServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceFeaturesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server per test, closed in tearDown.
     */
    private PreDownloadServer server;

    @Before
    public void setUp() throws Exception {
        TgpaTestSupport.reset();
        server = new PreDownloadServer();
        // A fixed manufacturer and model, so per-model answers such as GetOptCfg are the same for
        // every test.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("M1");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        TgpaTestSupport.reset();
    }

    @Test
    public void deviceIdsCheckAndXidToTdm() throws Exception {
        // Before any start, the device check answers result 0.
        assertEquals("{\"result\":0}", new PerformanceAdjuster().checkDeviceIsReal());    // not checked yet
        // ANDROID_ID and the fingerprint are set before start, because the ids and the device
        // check are taken during start.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ShadowBuild.setFingerprint("generic/sdk_x86/x86:9");
        PerformanceAdjuster adjuster = TgpaTestSupport.start(app, server);
        assertEquals("a1b2", TDataMaster.getInstance().deviceInfo.get("xid"));
        assertEquals("a1b2", adjuster.getDataFromTGPA("XID", null));
        String uniqueId = adjuster.getDataFromTGPA("UniqueID", null);
        // UniqueID is 32 lowercase hex characters and the same on every read.
        assertTrue(uniqueId.matches("[0-9a-f]{32}"));
        assertEquals(uniqueId, adjuster.getDataFromTGPA("UniqueID", null));
        // With the generic emulator-style fingerprint set above, CheckDevice answers result 2.
        assertEquals("{\"result\":2}", adjuster.getDataFromTGPA("CheckDevice", null));
        // With the deviceCheck switch off, the check falls back to result 0.
        ReportConfig.setSwitch("deviceCheck", false);
        assertEquals("{\"result\":0}", adjuster.checkDeviceIsReal());

        // An empty ANDROID_ID makes reportDeviceId store -1 as xid, both in TDataMaster and in the
        // XID answer.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        adjuster.reportDeviceId();
        assertEquals("-1", TDataMaster.getInstance().deviceInfo.get("xid"));
        assertEquals("-1", adjuster.getDataFromTGPA("XID", null));
    }

    @Test
    public void userBindingReportedWithDeviceIds() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        PerformanceAdjuster adjuster = TgpaTestSupport.start(app, server);
        // The same binding arrives three ways: reportGameUserInfo with a map, and updateGameInfo
        // with and without a context.
        HashMap<String, String> user = new HashMap<>();
        user.put("uid", "u1");
        adjuster.reportGameUserInfo(app, user);
        adjuster.updateGameInfo(app, "DeviceBind", "{\"uid\":\"u2\"}");
        adjuster.updateGameInfo("DeviceBind", "{\"uid\":\"u3\"}");
        // With userInfoReport off, the fourth binding (u4) is not reported.
        ReportConfig.setSwitch("userInfoReport", false);
        adjuster.updateGameInfo("DeviceBind", "{\"uid\":\"u4\"}");

        List<Map<String, String>> reports = events(ReportEvent.USER_INFO);
        // Exactly three USER_INFO reports, u1 to u3 in order, each carrying the current xid and
        // unique_id.
        assertEquals(3, reports.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("u" + (i + 1), reports.get(i).get("uid"));
            assertEquals("a1b2", reports.get(i).get("xid"));
            assertEquals(adjuster.getDataFromTGPA("UniqueID", null), reports.get(i).get("unique_id"));
        }
    }

    @Test
    public void notchProbedThenReportedFromCache() throws Exception {
        TgpaTestSupport.start(app, server);
        // The first start probes the notch and reports notch_probe 0.
        assertEquals("0", events(ReportEvent.NOTCH_INFO).get(0).get("notch_probe"));
        // the next start finds the probed info cached
        SdkTestSupport.set(NotchManager.class, NotchManager.getInstance(), "notchInfo", null);
        new PerformanceAdjuster().init(app, "Unity");
        assertEquals("0", events(ReportEvent.NOTCH_INFO).get(1).get("notch"));
    }

    @Test
    public void gdpServiceBoundFedAndDropped() throws Exception {
        // The resolve info and the binder from service.onBind let the application's bindService
        // reach this GdpService instance.
        Intent action = new Intent("com.tencent.gdptool.server.GdpService");
        ComponentName name = new ComponentName("com.tencent.gdptool", GdpService.class.getName());
        ResolveInfo found = new ResolveInfo();
        found.serviceInfo = new ServiceInfo();
        found.serviceInfo.packageName = name.getPackageName();
        found.serviceInfo.name = name.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(action, found);
        GdpService service = new GdpService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, service.onBind(action));

        PerformanceAdjuster adjuster = TgpaTestSupport.start(app, server);
        // Each pass idles the main looper, where the connection callback runs, until
        // GdpServiceClient holds a remote service.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return SdkTestSupport.get(GdpServiceClient.getInstance(), "remoteService") != null;
        });
        // The started service intent identifies the client as tgpa.
        assertEquals("tgpa", shadowOf(app).getNextStartedService().getStringExtra("client"));
        adjuster.updateGameInfo("OpenID", "open1");
        adjuster.updateGameInfo(GameInfoKey.SCENE.getKey(), "101");
        HashMap<Integer, String> scene = new HashMap<>();
        scene.put(GameInfoKey.SCENE.getKey(), "102");
        adjuster.updateGameInfo(scene);
        // The OpenID call alone sends nothing; each of the two scene updates sends the scene ("4"
        // in the trace) followed by the stored OpenID, which gives four calls.
        await(() -> service.received.size() == 4);
        // The fifth call has its value left out of the trace because the client adds a time field
        // to it, checked through the JSON below.
        adjuster.updateGameInfo("framedelay", "{\"delay\":16}");
        StringBuilder sent = new StringBuilder();
        for (String[] call : service.received) {
            sent.append(call[0]).append(call[0].equals("framedelay") ? "" : "=" + call[1]).append('|');
        }
        assertEquals("4=101|OpenID=open1|4=102|OpenID=open1|framedelay|", sent.toString());
        JSONObject frame = new JSONObject(service.received.get(4)[1]);
        assertEquals(16, frame.getInt("delay"));
        assertTrue(frame.has("time"));

        // After a disconnect, later frame delays are no longer forwarded, so the count stays at 5.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(name);
        adjuster.updateGameInfo("framedelay", "{\"delay\":17}");
        assertEquals(5, service.received.size());
    }

    @Test
    public void optConfigForThisModel() throws Exception {
        PerformanceAdjuster adjuster = TgpaTestSupport.start(app, server);
        // The server's config for this model gives shadow 0; getOptCfgStr returns the same string,
        // and -1 comes back once the opt switch is off.
        assertEquals(0, new JSONObject(adjuster.getDataFromTGPA("GetOptCfg", null)).getInt("shadow"));
        assertEquals(adjuster.getDataFromTGPA("GetOptCfg", null), adjuster.getOptCfgStr());
        ReportConfig.setSwitch("opt", false);
        assertEquals("-1", adjuster.getDataFromTGPA("GetOptCfg", null));
    }

    @Test
    public void versionsFromConfiguredPropertiesAndModeCodes() throws Exception {
        ShadowSystemProperties.override("ro.t.vrom", "rom-7");
        ShadowSystemProperties.override("ro.t.sw", "sw-default");     // the vendor's software property is empty
        TgpaTestSupport.start(app, server);
        assertEquals("rom-7", DeviceVersions.getRomVersion());
        assertEquals("sw-default", DeviceVersions.getSwVersion());
        // Changing ROM info after start leaves DeviceVersions on the value it read at start.
        ReportConfig.getRomInfo().romVersion = "later";
        assertEquals("rom-7", DeviceVersions.getRomVersion());

        // Before the package is set to a mode-code game, getCode answers null.
        assertNull(ModeCodeHelper.getCode("1"));                       // not a mode-code game
        ReportConfig.setPackageName("com.tencent.tmgp.sgame");
        assertEquals("1XXX", ModeCodeHelper.getCode("1"));
        assertEquals("X0XX", ModeCodeHelper.getCode("-1"));
        // With networkMap off, the code comes back unchanged.
        assertEquals("4", ModeCodeHelper.mapForNetwork("4", SdkType.SOCKET));
        ReportConfig.setSwitch("networkMap", true);
        // With the switch on, 4 maps to 0 for SOCKET but stays 4 for the other SDK type.
        assertEquals("0|4", ModeCodeHelper.mapForNetwork("4", SdkType.SOCKET) + "|" + ModeCodeHelper.mapForNetwork("4", SdkType.OPPO));
        ReportConfig.networkProcessor = code -> code.equals("0") ? "net0" : null;
        // 4 first becomes 0, which the processor turns into net0; for 8 the processor answers null
        // and 8 comes back.
        assertEquals("net0|8", ModeCodeHelper.mapForNetwork("4", SdkType.SOCKET) + "|" + ModeCodeHelper.mapForNetwork("8", SdkType.SOCKET));
    }
}

/*
 * Tests the lookup of predownloaded patch directories and its reports. Lookups through
 * checkPredownloadPath or GetPredownPath return the directory under external storage that holds
 * the named file, or -1. Channels come from the server's reply, a cached reply when the server is
 * down, or a local pdinfo file of encrypted, Base64-encoded JSON. setUp registers channel chA at
 * pd/a on a local PreDownloadServer and starts the SDK against it; tearDown deletes the
 * directories the tests create and resets the SDK.
 */
package com.tencent.kgvmp;

import static com.tencent.kgvmp.SdkTestSupport.await;
import static com.tencent.kgvmp.SdkTestSupport.events;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;
import android.util.Base64;

import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.log.FileUtil;
import com.tencent.kgvmp.predownload.PreDownloadHelper;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportEvent;

import java.io.File;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowSystemClock;

import stubs.predownload.PreDownloadServer;

@RunWith(RobolectricTestRunner.class)
public class PreDownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * External storage root, under which pd directories and Android/TGPA/ are created.
     */
    private final File ext = Environment.getExternalStorageDirectory();
    private PreDownloadServer server;
    private PerformanceAdjuster adjuster;

    @Before
    public void setUp() throws Exception {
        TgpaTestSupport.reset();
        server = new PreDownloadServer();
        // Adds a channel chA for the package whose files live under pd/a.
        server.addChannel("com.tencent.hlfish", "1", "chA", "pd/a");
        adjuster = TgpaTestSupport.start(app, server);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        SdkTestSupport.delete(new File(ext, "pd"));
        SdkTestSupport.delete(new File(ext, "Android/TGPA"));
        TgpaTestSupport.reset();
    }

    /**
     * Creates the directory and an empty file in it, and returns the directory.
     */
    private File touch(String dir, String name) throws Exception {
        File folder = new File(ext, dir);
        folder.mkdirs();
        new File(folder, name).createNewFile();
        return folder;
    }

    /**
     * Writes the channels the way the helper reads them back: UTF-8 JSON, encrypted, then Base64
     * without line breaks, into a hidden pdinfo file named after the package.
     */
    private void writePdInfo(JSONObject channels) throws Exception {
        FileUtil.writeFile(ext + "/Android/TGPA/.com.tencent.hlfish.pdinfo",
                Base64.encodeToString(PreDownloadHelper.encrypt(channels.toString().getBytes("UTF-8")), Base64.NO_WRAP));
    }

    @Test
    public void pathFromCloudChannelsCachedThenLocalPdInfo() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(1));    // a clock far from its start, as on a device
        touch("pd/a", "p1.zip");
        // A path found through the server's channel ends with a slash.
        assertEquals(ext + "/pd/a/", adjuster.checkPredownloadPath("p1.zip"));
        assertEquals("com.tencent.hlfish", server.forms.get(0).get("app_name"));
        // the config just loaded is reused, not asked for again; after 12 h it is
        assertEquals(ext + "/pd/a/", adjuster.getDataFromTGPA("GetPredownPath", "p1.zip"));
        assertEquals(1, server.forms.size());
        // Just past 12 h, the next lookup asks the server again, so the form count reaches 2.
        ShadowSystemClock.advanceBy(Duration.ofHours(12).plusSeconds(1));
        adjuster.checkPredownloadPath("p1.zip");
        assertEquals(2, server.forms.size());

        // a new start with the server down uses the cached reply, then the local pdinfo of that channel
        server.down = true;
        // Clearing the helper's singleton acts as a new start, so the next lookup has to load its
        // config again.
        SdkTestSupport.set(PreDownloadHelper.class, null, "instance", null);
        assertEquals(ext + "/pd/a/", adjuster.checkPredownloadPath("p1.zip"));
        File local = touch("pd/local", "p2.zip");
        writePdInfo(new JSONObject().put("chA", new JSONObject().put("path", local.getPath())));
        // A channel from the local pdinfo gives its path as written, without a trailing slash.
        assertEquals(local.getPath(), adjuster.checkPredownloadPath("p2.zip"));
        assertEquals("-1", adjuster.checkPredownloadPath("p3.zip"));
        // With the preDownload switch off, even a file that exists gives -1.
        ReportConfig.setSwitch("preDownload", false);
        assertEquals("-1", adjuster.getDataFromTGPA("GetPredownPath", "p1.zip"));
    }

    @Test
    public void withoutCloudConfigEveryLocalChannelIsTried() throws Exception {
        server.down = true;     // no reply and none cached
        touch("pd/rel", "p1.zip");
        // chN has no path and is passed over; chL's relative path is resolved against external
        // storage, giving ext/pd/rel.
        writePdInfo(new JSONObject().put("chN", new JSONObject()).put("chL", new JSONObject().put("path", "pd/rel")));
        assertEquals(ext + "/pd/rel", adjuster.checkPredownloadPath("p1.zip"));
        assertEquals("-1", adjuster.checkPredownloadPath("p2.zip"));
        for (String file : new String[] {"p1.zip", "p2.zip"}) {
            HashMap<String, String> values = new HashMap<>();
            values.put("Patchfile", file);
            adjuster.updateGameInfo("PreDownload", values);
        }
        List<Map<String, String>> reports = events(ReportEvent.PREDOWNLOAD);
        // A found file reports UsedCloudChannel 1 with chL, and a missing one reports -1 with
        // none.
        assertEquals("1,chL", reports.get(0).get("UsedCloudChannel") + "," + reports.get(0).get("ChannelName"));
        assertEquals("-1,none", reports.get(1).get("UsedCloudChannel") + "," + reports.get(1).get("ChannelName"));
    }

    @Test
    public void preDownloadInfoFilledAndReported() throws Exception {
        touch("pd/a", "p1.zip");
        adjuster.updateGameInfo("ChannelID", "c9");
        // The lookup comes first, so the report can fill in the channel that held the file.
        adjuster.checkPredownloadPath("p1.zip");
        adjuster.updateGameInfo("PreDownload", "{\"Patchfile\":\"p1.zip\",\"ErrStage\":\"3\"}");
        // The malformed JSON yields no report, so only two remain.
        adjuster.updateGameInfo("PreDownload", "{bad json");
        HashMap<String, String> values = new HashMap<>();
        values.put("Patchfile", "other.zip");
        adjuster.updateGameInfo("PreDownload", values);

        List<Map<String, String>> reports = events(ReportEvent.PREDOWNLOAD);
        assertEquals(2, reports.size());
        Map<String, String> found = reports.get(0);
        // The found file's report carries the fields in this order, with chA from the lookup and
        // c9 from the ChannelID update.
        assertEquals("77|3|1|1|0|chA|c9", String.join("|", found.get("BusinessID"), found.get("ErrStage"),
                found.get("TotalFilecount"), found.get("ExtractFilecount"), found.get("UsedCloudChannel"),
                found.get("ChannelName"), found.get("ChannelID")));
        Map<String, String> unknown = reports.get(1);
        // A file that was never looked up reports ErrStage 99, UsedCloudChannel -2 and channel
        // none.
        assertEquals("99|-2|none", String.join("|", unknown.get("ErrStage"), unknown.get("UsedCloudChannel"), unknown.get("ChannelName")));
    }

    @Test
    public void versionCodesSavedEncrypted() throws Exception {
        // The file where the encrypted version codes are saved.
        File saved = new File(app.getFilesDir(), ".vmppd");
        adjuster.updateGameInfo(GameInfoKey.MAIN_VERCODE.getKey(), 12);
        adjuster.updateGameInfo(GameInfoKey.SUB_VERCODE.getKey(), 3);
        // After both codes arrive, one result is reported, 0, and the file decrypts to the package
        // with mv 12 and sv 3.
        await(() -> events(ReportEvent.PREDOWNLOAD_RESULT).size() == 1);
        assertEquals("0", events(ReportEvent.PREDOWNLOAD_RESULT).get(0).get("result"));
        byte[] plain = PreDownloadHelper.decrypt(Base64.decode(FileUtil.readFile(saved.getPath()), Base64.NO_WRAP));
        assertEquals("{\"pn\":\"com.tencent.hlfish\",\"mv\":\"12\",\"sv\":\"3\"}", new String(plain, "UTF-8"));

        // An empty sub version gives result 3003, and a change with the preDownload switch off
        // gives 3001.
        adjuster.updateGameInfo(GameInfoKey.SUB_VERCODE.getKey(), "");
        await(() -> events(ReportEvent.PREDOWNLOAD_RESULT).size() == 2);
        assertEquals("3003", events(ReportEvent.PREDOWNLOAD_RESULT).get(1).get("result"));
        ReportConfig.setSwitch("preDownload", false);
        adjuster.updateGameInfo(GameInfoKey.SUB_VERCODE.getKey(), 4);
        await(() -> events(ReportEvent.PREDOWNLOAD_RESULT).size() == 3);
        assertEquals("3001", events(ReportEvent.PREDOWNLOAD_RESULT).get(2).get("result"));
        saved.delete();
    }
}

/*
 * Tests the log upload task, which picks the newest files from a log folder, zips them and posts
 * them with form fields to a local upload server. setUp resets the probe, starts a session for
 * player1 on the TransceiverManager singleton and writes three one-line logs whose modified times
 * are one second apart, oldest first. run builds the params with a cap of two files, executes the
 * task and reports twice, so each test also checks that the second report adds nothing.
 */
package com.tencent.kgvmp.probe.file;

import static org.junit.Assert.*;

import android.content.Context;

import com.tencent.kgvmp.SdkTestSupport;
import com.tencent.kgvmp.f.status.ErrorCode;
import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.f.status.TaskStatus;
import com.tencent.kgvmp.transceiver.TransceiverManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.probe.LogUploadServer;

@RunWith(RobolectricTestRunner.class)
public class TransferFileTaskTest {
    private Context context;
    private File logs;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetProbe();
        context = RuntimeEnvironment.getApplication();
        TransceiverManager.getInstance().init(context);
        TransceiverManager.getInstance().startSession("player1");
        logs = new File(context.getFilesDir(), "logs");
        logs.mkdirs();
        String[] names = {"old.log", "mid.log", "new.log"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(logs, names[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("log line of " + names[i] + "\n").getBytes());
            }
            // Times rise by 1000 ms per file, making new.log the newest and old.log the oldest;
            // the expected zip contents depend on this order.
            file.setLastModified(1600000000000L + i * 1000L);
        }
    }

    private TransferFileTask run(String logPath, String maxFileSize) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "log");
        params.put("logPath", logPath);
        params.put("destName", "player1/logs.zip");
        params.put("maxFileNum", "2");
        params.put("maxFileSize", maxFileSize);
        TransferFileTask task = new TransferFileTask(context, "log", 11, "log", params);
        task.execute();
        // report is called twice on purpose; only one report is expected per task.
        task.report();
        task.report();
        return task;
    }

    @Test
    public void uploadsTheNewestLogsZippedWithSignedFields() throws Exception {
        // The server is built with ProbeConfig.elogKey, the key used for the signed fields the
        // upload sends.
        try (LogUploadServer server = new LogUploadServer(ProbeConfig.elogKey)) {
            TransceiverManager.getInstance().serverAddress = server.url("/log");
            TransferFileTask task = run(logs.getPath(), "100000");
            assertEquals(String.valueOf(ErrorCode.SUCCESS.getCode()), task.reportData.get("event_code"));
            assertEquals(TaskStatus.UPLOAD.getCode(), task.status);
            assertEquals(1, SdkTestSupport.reports("log").size());
            assertEquals("player1", server.fields.get("openid"));
            assertEquals(context.getPackageName(), server.fields.get("gameid"));
            assertEquals("player1/logs.zip", server.fields.get("dstname"));

            List<String> entries = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.file))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    entries.add(entry.getName());
                }
            }
            // With maxFileNum 2 the oldest file is left out and the newest comes first.
            assertEquals(List.of("new.log", "mid.log"), entries);
            // The temporary zip, named from the log path plus enq.zip, must be gone after the
            // upload.
            assertFalse(new File(logs.getPath() + "enq.zip").exists());
        }
    }

    @Test
    public void sizeCapMissingFilesAndForeignPathsFail() {
        // Each log line is 20 bytes, so even one file exceeds the 10-byte maxFileSize.
        assertEquals(String.valueOf(ErrorCode.ERROR_SYSTEM_FILE_SIZE.getCode()), run(logs.getPath(), "10").reportData.get("event_code"));
        assertEquals(String.valueOf(ErrorCode.ERROR_SYSTEM_NO_FILE.getCode()), run(logs.getPath() + "/none", "100000").reportData.get("event_code"));
        // /tmp lies outside the app's own storage and is refused with ERROR_PRIVATE_FILE.
        assertEquals(String.valueOf(ErrorCode.ERROR_PRIVATE_FILE.getCode()), run("/tmp", "100000").reportData.get("event_code"));
        // Three failed runs give three reports, one each, despite the double report call in run.
        assertEquals(3, SdkTestSupport.reports("log").size());
    }
}

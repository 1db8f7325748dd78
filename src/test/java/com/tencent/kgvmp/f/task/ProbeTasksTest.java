/*
 * Tests the network probe tasks one at a time against local servers: DNS lookups, ping, UDP and
 * TCP echo round trips, ranged HTTP downloads, signal delivery to a callback, and taking a DNS
 * server from a redis endpoint. Most tests go through run, which queues the task on the
 * TransceiverManager singleton, executes the next task, checks the task reached UPLOAD with
 * exactly one report, resets the probe state and returns the report data. Because the manager and
 * the report log are shared, setUp resets before each test and run resets after each task so the
 * next one-report check counts only its own task.
 */
package com.tencent.kgvmp.f.task;

import static org.junit.Assert.*;

import com.tencent.kgvmp.SdkTestSupport;
import com.tencent.kgvmp.TransceiverController;
import com.tencent.kgvmp.f.base.Task;
import com.tencent.kgvmp.f.net.EventId;
import com.tencent.kgvmp.f.status.ErrorCode;
import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.f.status.TaskStatus;
import com.tencent.kgvmp.probe.task.signal.SignalPipeTask;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.task.auto.AutoDnsTask;
import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.transceiver.task.ldns.LdnsTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.probe.DnsResponder;
import stubs.probe.EchoServer;
import stubs.probe.RangeFileServer;
import stubs.probe.RedisEndpoint;

@RunWith(RobolectricTestRunner.class)
public class ProbeTasksTest {
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetProbe();
    }

    /**
     * Pairs alternating arguments into a map: params("type", "ping", "host", "x") gives
     * {type=ping, host=x}; an odd count reads past the end and throws.
     */
    private static HashMap<String, String> params(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Runs the task as the worker does and returns its one report's data. */
    private static HashMap run(Task task) throws Exception {
        // The task goes through the manager's queue and executeNextTask, as the worker runs it,
        // rather than through a direct execute call.
        TransceiverManager.getInstance().taskList.add(task);
        TransceiverManager.getInstance().executeNextTask();
        assertEquals(TaskStatus.UPLOAD.getCode(), task.status);
        assertEquals(1, SdkTestSupport.reports(task.taskType).size());
        // Resetting here clears the report log so the next run's one-report check counts only its
        // own task.
        SdkTestSupport.resetProbe();
        return task.reportData;
    }

    @Test
    public void ldnsResolvesLocallyAndThroughTheTasksDnsServer() throws Exception {
        HashMap local = run(new LdnsTask("ldns", 1, "ldns", params("type", "ldns", "host", "localhost")));
        assertTrue((String) local.get("ip_list"), ((String) local.get("ip_list")).contains("127.0.0.1,"));

        // Port 53 is the standard DNS port; the task is given only the server address dnsIp, no
        // port.
        try (DnsResponder dns = new DnsResponder(53)) {
            dns.records.put("game.probe.example", Arrays.asList("10.1.2.3", "10.1.2.4"));
            HashMap remote = run(new LdnsTask("ldns", 2, "ldns", params("type", "ldns", "host", "game.probe.example", "dnsIp", "127.0.0.1")));
            // Both records come back in order, each followed by a comma.
            assertEquals("10.1.2.3,10.1.2.4,", remote.get("ip_list"));
            assertEquals("0", remote.get("event_code"));
            // a name the server does not know gives no answer: the task fails
            HashMap unknown = run(new LdnsTask("ldns", 2, "ldns", params("type", "ldns", "host", "other.probe.example", "dnsIp", "127.0.0.1")));
            assertEquals(String.valueOf(ErrorCode.ERROR_HTTP_RESP_NULL.getCode()), unknown.get("event_code"));
        }
    }

    @Test
    public void pingReportsSentReceivedLossAndTimes() throws Exception {
        HashMap data = run(new PingTask("ping", 3, "ping", params("type", "ping", "host", "127.0.0.1", "count", "2")));
        assertEquals("2.0", data.get("send_pkg"));
        assertEquals("2.0", data.get("rece_pkg"));
        assertEquals("0.0", data.get("pkg_loss_rate"));
        assertEquals("64", data.get("ttl"));
        assertFalse(((String) data.get("avg_rtt")).isEmpty());

        // the loss figures follow the received count
        Method parse = PingTask.class.getDeclaredMethod("parsePingOutput", String.class);
        parse.setAccessible(true);
        // The private parser is called by reflection with a fixed summary, so loss can be tested
        // without losing packets: 3 of 4 received gives rece_pkg 3.0 and loss (4 - 3) / 4 = 0.25.
        HashMap lossy = (HashMap) parse.invoke(new PingTask("ping", 4, "ping", params()),
                "--- 10.0.0.1 ping statistics ---\n4 packets transmitted, 3 received, 25% packet loss, time 3004ms\n");
        assertEquals("3.0", lossy.get("rece_pkg"));
        assertEquals("0.25", lossy.get("pkg_loss_rate"));
        HashMap lost = (HashMap) parse.invoke(new PingTask("ping", 4, "ping", params()),
                "--- 10.0.0.1 ping statistics ---\n4 packets transmitted, 0 received, 100% packet loss, time 3004ms\n");
        // 0 of 4 received gives a loss rate of 1.0.
        assertEquals("1.0", lost.get("pkg_loss_rate"));
    }

    @Test
    public void boceReportsUdpAndTcpRoundTrips() throws Exception {
        try (EchoServer echo = new EchoServer()) {
            // Each protocol is sent to the echo server's port for it; all 3 packets sent must come
            // back.
            for (String method : new String[]{"UDP", "TCP"}) {
                String port = String.valueOf(method.equals("UDP") ? echo.udpPort() : echo.tcpPort());
                HashMap data = run(new BoceTask("boce", 5, "boce", params("type", "boce", "method", method, "host", "127.0.0.1", "port", port, "count", "3")));
                assertEquals(method, "3", data.get("send_pkg"));
                assertEquals(method, "3", data.get("rece_pkg"));
                assertEquals("127.0.0.1", data.get("server_addr"));
            }
        }
        // no echo server: every packet goes unanswered
        java.net.DatagramSocket unused = new java.net.DatagramSocket(0);
        String port = String.valueOf(unused.getLocalPort());
        unused.close();
        HashMap data = run(new BoceTask("boce", 6, "boce", params("type", "boce", "method", "UDP", "host", "127.0.0.1", "port", port, "count", "2")));
        assertEquals("2", data.get("send_pkg"));
        assertEquals("0", data.get("rece_pkg"));
    }

    @Test
    public void httpbocePostsAndGetsARangeAndReportsAFailedRequest() throws Exception {
        // Byte i holds i * 7, so the bytes vary along the file; the MD5 of bytes 100 to 199 is the
        // value the download must match.
        byte[] file = new byte[1000];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7);
        }
        String md5 = EventId.md5(Arrays.copyOfRange(file, 100, 200));
        try (RangeFileServer server = new RangeFileServer(file)) {
            for (String method : new String[]{"get", "post"}) {
                // rangeEnd 199 is inclusive, as in an HTTP Range header, so the task asks for the
                // same 100 bytes as copyOfRange(file, 100, 200).
                HashMap data = run(new HttpRangeTask("httpboce", 7, "httpboce", params("type", "http", "method", method, "md5", md5,
                        "url", server.url("/file"), "rangeStart", "100", "rangeEnd", "199", "headInfo", "{}")));
                assertEquals(method, md5, data.get("dst_md5"));
                // 206 is HTTP Partial Content, the status for a served byte range.
                assertEquals("206", data.get("dst_httpcode"));
                assertEquals("0", data.get("event_code"));
            }
            // For both methods a failed request to /missing must report ERROR_HTTP_RESP_NULL.
            for (String method : new String[]{"get", "post"}) {
                HashMap failed = run(new HttpRangeTask("httpboce", 8, "httpboce", params("type", "http", "method", method, "md5", md5,
                        "url", server.url("/missing"), "rangeStart", "100", "rangeEnd", "199", "headInfo", "{}")));
                assertEquals(method, String.valueOf(ErrorCode.ERROR_HTTP_RESP_NULL.getCode()), failed.get("event_code"));
            }
        }
    }

    @Test
    public void signalReachesTheRegisteredCallback() throws Exception {
        // With no callback set and the transceiver switches not set here, the signal task is
        // expected to fail with ERROR_TASK_FAIL_UNKNOWN.
        HashMap noCallback = run(new SignalPipeTask("signal", 9, "signal", params("type", "notice", "msg", "hello")));
        assertEquals(String.valueOf(ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode()), noCallback.get("event_code"));

        // Both switches and the callback are set before the run; the callback then receives a JSON
        // string whose msg field carries the task's msg param.
        ReportConfig.setSwitch("transceiver", true);
        ReportConfig.setSwitch("transceiverCallback", true);
        List<String> received = new ArrayList<>();
        TransceiverController.getInstance().setCallback(received::add);
        HashMap data = run(new SignalPipeTask("signal", 10, "signal", params("type", "notice", "msg", "hello")));
        assertEquals("0", data.get("event_code"));
        assertEquals("hello", new JSONObject(received.get(0)).getString("msg"));
    }

    @Test
    public void autoDnsTakesTheDnsServerFromTheRedisUrl() throws Exception {
        // The endpoint is given this map of session key to address; the task's session key picks
        // which address it should return.
        HashMap<String, String> askers = new HashMap<>();
        askers.put("abc123.probe.example", "127.0.0.1");
        try (RedisEndpoint redis = new RedisEndpoint(askers)) {
            ProbeConfig.probeRedisUrl = redis.url("/redis");
            ProbeConfig.connectTimeoutMs = 0;
            TransceiverManager.getInstance().sessionKey = "abc123.probe.example";
            AutoDnsTask task = new AutoDnsTask("dns", 1, "dns", new HashMap<String, Object>());
            // execute is called directly, so no report is made; success sets DONE and the
            // manager's dnsServer.
            task.execute();
            assertEquals(TaskStatus.DONE.getCode(), task.status);
            assertEquals("127.0.0.1", TransceiverManager.getInstance().dnsServer);

            TransceiverManager.getInstance().sessionKey = "unknown.probe.example";
            task = new AutoDnsTask("dns", 1, "dns", new HashMap<String, Object>());
            task.execute();
            // A session key missing from the endpoint's map leaves the task in REDO.
            assertEquals(TaskStatus.REDO.getCode(), task.status);
        }
    }
}

/*
 * Tests the TransceiverManager singleton's task queue: the cloud query that fills it, the status
 * cycle of a single task, and the checks that decide whether the list may be rebuilt. setUp resets
 * probe state, initialises the manager with the application and sets dnsServer to the loopback
 * address. startSession is expected to place the query task at index 0, which executeNextTask
 * runs; tasks it queues follow it in the list. Limits come from ProbeConfig static fields that the
 * tests set directly.
 */
package com.tencent.kgvmp.transceiver;

import static org.junit.Assert.*;

import com.tencent.kgvmp.SdkTestSupport;
import com.tencent.kgvmp.f.base.Task;
import com.tencent.kgvmp.f.status.ErrorCode;
import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.f.status.TaskStatus;
import com.tencent.kgvmp.f.task.PingTask;
import com.tencent.kgvmp.probe.task.signal.SignalPipeTask;
import com.tencent.kgvmp.task.auto.AutoInitTask;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import stubs.probe.CloudTaskServer;
import stubs.probe.RangeFileServer;

@RunWith(RobolectricTestRunner.class)
public class TransceiverManagerTest {
    private TransceiverManager tm;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetProbe();
        tm = TransceiverManager.getInstance();
        tm.init(RuntimeEnvironment.getApplication());
        tm.dnsServer = "127.0.0.1";
    }

    private Task task(int index) {
        // taskList holds untyped elements, so each is cast to Task.
        return (Task) tm.taskList.get(index);
    }

    /** The session's query queues the supported tasks up to the cap, once per task id, and reports once. */
    @Test
    public void cloudQueryQueuesSupportedTasks() throws Exception {
        try (CloudTaskServer cloud = new CloudTaskServer()) {
            ProbeConfig.probeTaskUrl = cloud.url("/task");
            // With a cap of 4 only the first four replies count: unknown is skipped and the
            // repeated id 7 is queued once, so ping and signal follow the query task and boce,
            // fifth, is dropped, giving 3 entries.
            ProbeConfig.maxTasksPerQuery = 4;
            cloud.addTask("ping", 7, "type", "ping", "host", "127.0.0.1");
            cloud.addTask("unknown", 8, "type", "x");
            cloud.addTask("PING", 7, "type", "ping", "host", "127.0.0.1");
            cloud.addTask("signal", 9, "type", "notice");
            cloud.addTask("boce", 10, "type", "boce");
            tm.startSession("player1");
            tm.executeNextTask();

            assertEquals("player1", cloud.queries.get(0).getString("openid"));
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(), cloud.queries.get(0).getString("packagename"));
            assertEquals(3, tm.taskList.size());
            assertTrue(task(1) instanceof PingTask);
            assertTrue(task(2) instanceof SignalPipeTask);
            // The client address is taken from the reply, here loopback.
            assertEquals("127.0.0.1", tm.clientIp);
            assertEquals(TaskStatus.UPLOAD.getCode(), task(0).status);
            task(0).report();
            assertEquals(1, SdkTestSupport.reports("sdk").size());
            // The report line carries gameid as a space-delimited field.
            assertTrue(SdkTestSupport.reports("sdk").get(0).contains(" gameid=" + RuntimeEnvironment.getApplication().getPackageName() + " "));

            // a repeated reply queues none of the known ids again
            AutoInitTask again = new AutoInitTask(RuntimeEnvironment.getApplication(), "sdk", 0L, "sdk", new HashMap<String, Object>());
            again.execute();
            assertEquals(TaskStatus.DONE.getCode(), again.status);
            assertEquals(3, tm.taskList.size());
        }
    }

    @Test
    public void cloudQueryWithoutReplyRedoesAndUnparsableReplyFails() throws Exception {
        tm.startSession("player1");
        // With no task server running the query gets no reply: REDO with ERROR_HTTP_RESP_NULL and
        // no report.
        tm.executeNextTask();
        assertEquals(TaskStatus.REDO.getCode(), task(0).status);
        assertEquals(ErrorCode.ERROR_HTTP_RESP_NULL.getCode(), task(0).errorCode);
        assertEquals(0, SdkTestSupport.reports("sdk").size());

        // A reply of three raw bytes is not JSON; the query ends in UPLOAD with
        // ERROR_DATA_INIT_PARSE and one report.
        try (RangeFileServer notJson = new RangeFileServer(new byte[]{1, 2, 3})) {
            ProbeConfig.probeTaskUrl = notJson.url("/file");
            tm.executeNextTask();
        }
        assertEquals(TaskStatus.UPLOAD.getCode(), task(0).status);
        assertEquals(ErrorCode.ERROR_DATA_INIT_PARSE.getCode(), task(0).errorCode);
        assertEquals(1, SdkTestSupport.reports("sdk").size());
    }

    /** A task that never finishes goes TODO, DOING, REDO, and is discarded past the run cap; it reports once. */
    @Test
    public void runCountCapDiscardsAndFinishedTasksReportOnce() {
        // With a null context the task never finishes: the first execute gives DOING, the second
        // and third REDO, the fourth DISCARD with ERROR_TASK_OVER_MAXIMUM.
        AutoInitTask task = new AutoInitTask(null, "sdk", 0L, "sdk", new HashMap<String, Object>());
        assertEquals(TaskStatus.TODO.getCode(), task.status);
        task.execute();
        assertEquals(TaskStatus.DOING.getCode(), task.status);
        // A report while DOING produces nothing; only the discarded task reports, and only once.
        task.report();
        task.execute();
        task.execute();
        assertEquals(TaskStatus.REDO.getCode(), task.status);
        assertEquals(0, SdkTestSupport.reports("sdk").size());
        task.execute();
        assertEquals(TaskStatus.DISCARD.getCode(), task.status);
        assertEquals(ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode(), task.errorCode);
        task.report();
        task.report();
        assertEquals(1, SdkTestSupport.reports("sdk").size());
    }

    @Test
    public void rebuildRefusesWhilePendingPastTheQueueCapAndWithinTheInterval() {
        tm.taskList.add(new AutoInitTask(null, "sdk", 0L, "sdk", new HashMap<String, Object>()));
        assertFalse(tm.rebuildTaskList());
        task(0).status = TaskStatus.UPLOAD.getCode();

        // A query time of now falls within minQueryIntervalMs, so the rebuild is refused; one ms
        // past the interval clears that check.
        tm.lastQueryTime = ShadowSystem.currentTimeMillis();
        assertFalse(tm.rebuildTaskList());
        tm.lastQueryTime = ShadowSystem.currentTimeMillis() - ProbeConfig.minQueryIntervalMs - 1;
        // A queue cap of 0 refuses the rebuild; a cap of 1 lets it run and add one unexecuted
        // task.
        ProbeConfig.maxTaskQueue = 0;
        assertFalse(tm.rebuildTaskList());
        ProbeConfig.maxTaskQueue = 1;
        assertTrue(tm.rebuildTaskList());
        assertEquals(1, tm.countUnexecutedTasks());
    }
}

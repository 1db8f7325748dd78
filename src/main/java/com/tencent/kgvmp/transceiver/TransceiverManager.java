/*
 * Keeps one shared session state for the SDK: the Android context, user and network details, a
 * callback and a list of tasks. init must run first, because startSession reads the package name
 * and network type through the stored context. startSession appends an AutoInitTask and marks the
 * session initialized. executeNextTask then runs pending tasks one per call, and rebuildTaskList
 * appends another AutoInitTask only once nothing is pending. Tasks are never removed from the
 * list, so its size keeps growing with each rebuild.
 */
package com.tencent.kgvmp.transceiver;

import android.content.Context;

import com.tencent.kgvmp.VmpCallback;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.f.net.NetUtil;
import com.tencent.kgvmp.transceiver.report.ReportManager;
import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.f.status.TaskStatus;
import com.tencent.kgvmp.f.base.Task;
import com.tencent.kgvmp.task.auto.AutoInitTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class TransceiverManager {
    public String openId = "";

    public String defaultSource = ProbeConfig.sdkVersion;
    public String lastPackageName = "";
    public String packageName = "";
    public String channel = "";
    public String appVersion = "";
    public String netProtocolType = "";
    public String netAccessType = "";
    public String logSignKey = ProbeConfig.elogKey;
    public String serverAddress = ProbeConfig.transferUrl;
    public String dnsServer = null;
    public String channelId = "";
    public String clientIp = "";
    public String clientIpv6 = "";
    public String sessionKey = null;
    private Context context = null;
    private String logTag = ProbeConfig.sdkTag;
    /**
     * Raw list of Task objects in insertion order; finished tasks stay here, which is why
     * rebuildTaskList checks the total size.
     */
    public ArrayList taskList = new ArrayList();
    public String lastCloudResponse = "";
    public long lastQueryTime = 0;
    /**
     * Ids seen by checkTaskExisted; nothing shown here ever clears it.
     */
    private HashSet taskIdSet = new HashSet();
    public VmpCallback callback = null;
    /**
     * Becomes true only through a startSession call with a non-null openId.
     */
    private boolean initialized = false;

    /**
     * Package-private so that code outside the package reaches the instance through getInstance.
     */
    TransceiverManager() {
    }

    public static TransceiverManager getInstance() {
        // The holder class is initialized on first access, so the JVM's class-initialization rules
        // create the instance exactly once, even with concurrent callers.
        return TransceiverManagerHolder.INSTANCE;
    }

    public void init(Context context) {
        // Only the first non-null context is kept; a null argument leaves the field unset, so a
        // later call can still store one.
        if (this.context != null) {
            Logger.info(this.logTag, "[TransceiverManager.init] repeat init,so quit ");
            return;
        }

        this.context = context;
    }

    public void registerCallback(VmpCallback cb) {
        Logger.warn(this.logTag, "[TransceiverManager.registerCallback] start");
        // Only the first non-null callback is kept; later ones are logged and ignored, never
        // replacing it.
        if (cb != null) {
            if (this.callback == null) {
                this.callback = cb;
                Logger.warn(this.logTag, "[TransceiverManager.registerCallback] success");
            } else {
                Logger.warn(this.logTag, "[TransceiverManager.registerCallback] failed,repeat registe");
            }
        } else {
            Logger.warn(this.logTag, "[TransceiverManager.registerCallback] failed,callback is null");
        }

    }

    public void startSession(String openId) {
        // A null openId is rejected and initialized stays false. Each accepted call appends
        // another AutoInitTask, even if an earlier one is still pending.
        if (openId != null) {
            this.openId = openId;
            // This must come before packageName is overwritten, or both fields would hold the new
            // value. ReportManager receives the current package name as the game id.
            this.lastPackageName = this.packageName;
            this.packageName = this.getPackageName();
            this.netProtocolType = NetUtil.getNetworkProtocol();
            this.netAccessType = NetUtil.getNetworkType(this.context);
            ReportManager.getInstance().setUserInfo(openId, packageName);
            HashMap params = new HashMap();
            taskList.add(new AutoInitTask(context, "sdk", 0L, "sdk", params));
            Logger.info(logTag, String.format("[TransceiverManager.init] openid=%s,gameid=%s,netprottype=%s,netaccesstype=%s", openId, packageName, netProtocolType, netAccessType));
            Logger.info(logTag, "[TransceiverManager.init] init over");
            initialized = true;
        } else {
            Logger.error(this.logTag, "[TransceiverManager.init] invalid params");
        }
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Test-and-record: the first call for an id returns false and stores it, and every later call
     * returns true. For example, "7" gives false and then true.
     */
    public boolean checkTaskExisted(String taskId) {
        if (taskIdSet.contains(taskId)) {
            return true;
        }
        Logger.info(logTag, String.format("[TransceiverManager.checkTaskExisted] add %s to existedTaskIdSet", taskId));
        taskIdSet.add(taskId);
        return false;
    }

    public void executeNextTask() {
        Iterator taskIter = taskList.iterator();
        while (taskIter.hasNext()) {
            Task task = (Task) taskIter.next();
            if (task.status == TaskStatus.TODO.getCode()
                    || task.status == TaskStatus.DOING.getCode()
                    || task.status == TaskStatus.REDO.getCode()) {
                task.execute();
                task.report();
                break;
            }
        }
    }

    /**
     * Uses the same pending statuses as executeNextTask, so a zero count means executeNextTask
     * would do nothing.
     */
    public int countUnexecutedTasks() {
        int count = 0;
        Iterator taskIter = taskList.iterator();
        while (taskIter.hasNext()) {
            Task task = (Task) taskIter.next();
            if (task.status == TaskStatus.TODO.getCode()
                    || task.status == TaskStatus.DOING.getCode()
                    || task.status == TaskStatus.REDO.getCode()) {
                count += 1;
            }
        }
        return count;
    }


    /**
     * Refuses while any task is pending, when the list is longer than maxTaskQueue (a size equal
     * to it is allowed), or inside the minimum interval. For example, with lastQueryTime 10000 and
     * minQueryIntervalMs 5000, calls are refused until curTime reaches 15000. Finished tasks are
     * never removed, so the size cap is eventually hit.
     */
    public boolean rebuildTaskList() {
        int unexecuteTaskNum = countUnexecutedTasks();
        if (countUnexecutedTasks() > 0) {
            Logger.warn(logTag, String.format("[TransceiverManager.rebuildTaskList] failed, unexecuteTaskNum(%d) is not 0", unexecuteTaskNum));
            return false;
        }

        if (taskList.size() > ProbeConfig.maxTaskQueue) {
            Logger.warn(logTag, String.format("[TransceiverManager.rebuildTaskList] failed, tasklist size(%d) is too long", taskList.size()));
            return false;
        }

        HashMap params = new HashMap();
        long curTime = System.currentTimeMillis();
        // lastQueryTime is read from the same singleton and starts at 0, so while it is unchanged
        // this check passes for any current clock time.
        if ((TransceiverManager.getInstance().lastQueryTime + ProbeConfig.minQueryIntervalMs) > curTime) {
            Logger.warn(logTag, String.format("[TransceiverManager.rebuildTaskList] failed, query too frequently; last query time is %d, current time is %d, min interval is %d", TransceiverManager.getInstance().lastQueryTime, curTime, ProbeConfig.minQueryIntervalMs));
            return false;
        }

        // Earlier tasks are all non-pending at this point, so the new task becomes the one
        // executeNextTask picks next.
        taskList.add(new AutoInitTask(context, "sdk", 0L, "sdk", params));
        Logger.info(logTag, "[TransceiverManager.rebuildTaskList] success");
        return true;

    }

    public String getPackageName() {
        // Needs init to have stored a context; with a null context this throws
        // NullPointerException.
        return this.context.getPackageName();
    }
}

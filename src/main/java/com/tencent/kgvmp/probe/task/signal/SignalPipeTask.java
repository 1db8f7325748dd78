package com.tencent.kgvmp.probe.task.signal;

import com.tencent.kgvmp.VmpCallback;
import com.tencent.kgvmp.f.base.Task;
import com.tencent.kgvmp.f.net.EventId;
import com.tencent.kgvmp.f.status.ErrorCode;
import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.f.status.TaskStatus;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.transceiver.report.ReportManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Hands the cloud's signal (the task's content, as JSON) on to the game through the callback
 * registered with the transceiver.
 */
public class SignalPipeTask extends Task {

    /**
     * Copies content's entries into a new map, so keys later added to or removed from the caller's
     * map do not reach params; event_code and event_total_time start empty and are filled by
     * execute.
     */
    public SignalPipeTask(String taskName, long taskId, String taskType, HashMap content) {
        this.taskName = taskName;
        this.taskId = taskId;
        this.taskType = taskType;
        this.params = new HashMap();
        this.params.putAll(content);
        this.reportData = new HashMap();
        this.reportData.put("taskid", String.valueOf(taskId));
        this.reportData.put("event_id", EventId.getId());
        this.reportData.put("event_type", taskName);
        this.reportData.put("event_code", "");
        this.reportData.put("event_total_time", "");
    }

    @Override
    public void execute() {
        long startTime = System.currentTimeMillis();
        if (status == TaskStatus.TODO.getCode()) {
            status = TaskStatus.DOING.getCode();
        } else if (status == TaskStatus.DOING.getCode()) {
            status = TaskStatus.REDO.getCode();
        } else if (status != TaskStatus.REDO.getCode()) {
            Logger.error(logTag, String.format("[SignalPipeTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskId, status));
            status = TaskStatus.FAILED.getCode();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getCode();
            return;
        }
        try {
            runCount++;
            // runCount counts every attempt, so with maxRunCount 3 the fourth call is discarded.
            if (runCount > ProbeConfig.maxRunCount) {
                Logger.error(logTag, String.format("[SignalPipeTask.executeTask] Taskid=%d Discard: it has run %d times", taskId, runCount));
                status = TaskStatus.DISCARD.getCode();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();
                return;
            }
            // The content must carry "type"; its value is not checked here.
            if (!params.containsKey("type")) {
                status = TaskStatus.FAILED.getCode();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                return;
            }
            VmpCallback callback = TransceiverManager.getInstance().callback;
            if (callback == null) {
                Logger.error(logTag, String.format("[SignalPipeTask.executeTask] Taskid=%d Failed: no callback registered", taskId));
                status = TaskStatus.FAILED.getCode();
                errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
                return;
            }
            // Any exception from building the JSON or from the callback lands in the catch below
            // as FAILED.
            callback.notifySystemInfo(new JSONObject(params).toString());
            status = TaskStatus.DONE.getCode();
            errorCode = ErrorCode.SUCCESS.getCode();
        } catch (Exception e) {
            Logger.error(logTag, String.format("[SignalPipeTask.executeTask] Taskid=%d Fail:\n%s", taskId, e.toString()));
            status = TaskStatus.FAILED.getCode();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
        } finally {
            // Runs on each exit from the try, including its early returns, so the report carries
            // the last errorCode and the elapsed milliseconds.
            reportData.put("event_code", String.valueOf(errorCode));
            reportData.put("event_total_time", String.valueOf(System.currentTimeMillis() - startTime));
        }
    }

    @Override
    public void report() {
        Logger.info(logTag, "report status=" + String.valueOf(status));
        // Running states and UPLOAD return early; any other status is reported once, and the
        // switch to UPLOAD stops a second report.
        if (status == TaskStatus.UPLOAD.getCode() || status == TaskStatus.REDO.getCode() || status == TaskStatus.DOING.getCode() || status == TaskStatus.TODO.getCode()) {
            return;
        }
        ReportManager.getInstance().report(taskType, reportData);
        status = TaskStatus.UPLOAD.getCode();
    }
}

/*
 * Fetches the DNS server answer for the random session host name that AutoInitTask creates and
 * looks up. The answer goes into the shared TransceiverManager singleton as dnsServer. Before
 * that, when the network type mentions IPv6, it may refresh clientIpv6 from a backup query
 * address. execute records its outcome only in status and errorCode, and report later moves any
 * finished status to UPLOAD without sending reportData.
 */
package com.tencent.kgvmp.task.auto;

import android.util.Base64;

import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.f.net.HttpClient;
import com.tencent.kgvmp.f.status.ErrorCode;
import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.f.status.TaskStatus;
import com.tencent.kgvmp.f.base.Task;

import java.util.HashMap;

public class AutoDnsTask extends Task {
    /**
     * params is copied into a fresh map, so later changes to the caller's map do not reach this
     * task; reportData starts empty and nothing here fills it.
     */
    public AutoDnsTask(String taskName, long taskId, String taskType, HashMap<String, Object> params) {

        this.taskName = taskName;
        this.taskId = taskId;
        this.taskType = taskType;
        this.params = new HashMap<String, Object>();
        this.params.putAll(params);
        this.reportData = new HashMap<String, String>();
    }

    @Override
    public void execute() {
        status = TaskStatus.DOING.getCode();
        Logger.info(logTag, "[AutoDnsTask.executeTask] Begin! ");
        try {
            runCount++;
            // runCount is raised before the check, so with maxRunCount 3 the first three calls run
            // and the fourth is discarded; status was already set to DOING above, and the discard
            // overwrites it.
            if (runCount > ProbeConfig.maxRunCount) {
                Logger.error(logTag, String.format("[AutoDnsTask.executeTask] Taskid=%d Discard: it has run %d times", taskId, runCount));
                status = TaskStatus.DISCARD.getCode();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();
                return;
            }
            // The only precondition is a non-null sessionKey, which AutoInitTask sets when it
            // queues a supported probe task.
            if (!checkParamValid()) {
                Logger.error(logTag,String.format("[AutoDnsTask.executeTask] Taskid=%d Failed: CheckParamValid fail",taskId));
                status = TaskStatus.FAILED.getCode();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                return;
            }
            String randomUrl = TransceiverManager.getInstance().sessionKey;
            String responseInfo;
            HttpClient httpClient = new HttpClient();
            // Both timeouts use the upload timeout, not connectTimeoutMs, which is used only for
            // the pause below.
            httpClient.setConnectTimeout(ProbeConfig.uploadTimeoutMs);
            httpClient.setReadTimeout(ProbeConfig.uploadTimeoutMs);

            // clientIpv6 is replaced only when the protocol type contains "6" and clientIpv6 is longer
            // than 3 characters. The reply is kept only if it contains ':', as an IPv6 text
            // address does.
            if ((TransceiverManager.getInstance().netProtocolType.contains("6")) && (TransceiverManager.getInstance().clientIpv6 != null) && (TransceiverManager.getInstance().clientIpv6.length() > 3 )) {
                Logger.info(logTag, "[AutoDnsTask.executeTask]  begin get v6ip http request:");
                responseInfo = httpClient.get(ProbeConfig.ipQueryBackupUrl);
                Logger.info(logTag, "[AutoDnsTask.executeTask] getip response:" + responseInfo );
                if ((responseInfo != null) && (responseInfo.contains(":"))) {
                    TransceiverManager.getInstance().clientIpv6 = responseInfo;
                }
            }

            // NO_WRAP keeps the Base64 text free of line breaks so it fits in one query parameter;
            // getBytes uses the platform default charset.
            String dnsUrl = String.format("%s?domain=%s", ProbeConfig.probeRedisUrl, Base64.encodeToString(randomUrl.getBytes(),Base64.NO_WRAP));
            // Thread.sleep can throw InterruptedException, which the catch below turns into FAILED
            // with an unknown-failure code.
            Thread.sleep(ProbeConfig.connectTimeoutMs);
            responseInfo = httpClient.get(dnsUrl);
            // A null or empty reply gives REDO rather than FAILED, and dnsServer keeps its old
            // value.
            if ((responseInfo != null) && (responseInfo.length() > 0)) {
                Logger.info(logTag, "[AutoDnsTask.executeTask] dns response:" + responseInfo.toString() );
                TransceiverManager.getInstance().dnsServer = responseInfo;
                status = TaskStatus.DONE.getCode();
                errorCode = ErrorCode.SUCCESS.getCode();
            } else {
                Logger.error(logTag, "[AutoDnsTask.executeTask] Fail: autodns result is null");
                status = TaskStatus.REDO.getCode();
                errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getCode();
            }
            return;
        }catch (Exception e) {
            Logger.error(logTag, "[AutoDnsTask.executeTask] Fail:\n"+e.toString());
            status = TaskStatus.FAILED.getCode();
            errorCode= ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
            return;
        }
        finally {
            // The finally block runs on every exit, including discard and failure, so this line
            // logs "Success" with whatever dnsServer holds at that moment.
            Logger.info(logTag, "[AutoDnsTask.executeTask] Success:" + TransceiverManager.getInstance().dnsServer);
        }
    }

    public boolean checkParamValid(){
        if (TransceiverManager.getInstance().sessionKey == null) {
            return false;
        }
        else
            return true;
    }

    @Override
    public void report() {
        Logger.info(logTag,"report status="+String.valueOf(status));
        if(status != TaskStatus.UPLOAD.getCode()
                && status != TaskStatus.REDO.getCode()
                && status != TaskStatus.DOING.getCode()
                && status != TaskStatus.TODO.getCode())
        {
            status = TaskStatus.UPLOAD.getCode();
        }
    }
}

package com.tencent.kgvmp.task.auto;

import android.content.Context;

import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.transceiver.cloud.CloudResponse;
import com.tencent.kgvmp.transceiver.cloud.CloudTaskMessage;
import com.tencent.kgvmp.transceiver.cloud.RequestBuilder;
import com.tencent.kgvmp.f.net.EventId;
import com.tencent.kgvmp.f.net.HttpClient;
import com.tencent.kgvmp.transceiver.report.ReportManager;
import com.tencent.kgvmp.f.status.ErrorCode;
import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.f.status.TaskStatus;
import com.tencent.kgvmp.f.base.Task;
import com.tencent.kgvmp.probe.file.TransferFileTask;
import com.tencent.kgvmp.transceiver.task.ldns.LdnsTask;
import com.tencent.kgvmp.f.task.BoceTask;
import com.tencent.kgvmp.f.task.HttpRangeTask;
import com.tencent.kgvmp.f.task.PingTask;
import com.tencent.kgvmp.probe.task.signal.SignalPipeTask;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AutoInitTask extends Task {

	private Context context = null;

	public AutoInitTask(Context context, String taskName, long taskId, String taskType, HashMap<String, Object> params) {
		this.taskName = taskName;
		this.taskId = taskId;
		this.taskType = taskType;
		this.params = new HashMap<String, Object>();
		this.params.putAll(params);
		this.reportData = new HashMap<String, String>();
		this.context = context;
		// Both keys are present from the start, so a report sent after an early failure still
		// carries them as empty strings.
		this.reportData.put("request_param", "");
		this.reportData.put("response_code", "");
	}
	
	/**
	 * Returns false with errorCode ERROR_HTTP_RESP_NULL when there is no reply, and false with
	 * ERROR_DATA_INIT_PARSE on any parse or task-creation exception. execute uses that code to
	 * choose REDO or FAILED.
	 */
	private boolean queryTaskFromCloud(String url, String requestInfo) {

		// Names are matched after toLowerCase, so a cloud name such as "PING" is accepted.
		ArrayList<String> supportedTasks = new ArrayList<String>(10);
		supportedTasks.add("ldns");
		supportedTasks.add("ping");
		supportedTasks.add("boce");
		supportedTasks.add("httpboce");
		supportedTasks.add("signal");

		CloudResponse cloudResponse = new CloudResponse();

		HttpClient httpClient = new HttpClient();
		
		httpClient.setConnectTimeout(ProbeConfig.uploadTimeoutMs);
		httpClient.setReadTimeout(   ProbeConfig.uploadTimeoutMs);

		String configInfo = httpClient.post(url, requestInfo);

		Logger.info(logTag, String.format("[AutoInitTask.queryTaskFromCloud] cloudconfig response:%s\n", configInfo));

		if (configInfo == null) {
			errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getCode();
			// lastCloudResponse holds the raw reply text, or the literal "null" when there was no reply.
			TransceiverManager.getInstance().lastCloudResponse = "null";
			return false;
		}
		try {
			// The raw text is stored before parsing, so lastCloudResponse also holds replies that
			// fail to parse.
			TransceiverManager.getInstance().lastCloudResponse = configInfo;
			JSONObject jsonResp = new JSONObject(configInfo);
			cloudResponse.parse(jsonResp);
			reportData.put("response_code", String.valueOf(cloudResponse.code));

			// Guards the get(0) calls in the log line against an empty task list.
			if (cloudResponse.tasks.size() > 0) {
				Logger.info(logTag, "message=" + cloudResponse.message + "\ncode=" + String.valueOf(cloudResponse.code) + "\ntask1.name=" + cloudResponse.tasks.get(0).name + "\ntask1.msg.type="
						+ cloudResponse.tasks.get(0).content.get("type"));
			}
            // clientIp is overwritten on every parsed reply, even when no task is queued.
            TransceiverManager.getInstance().clientIp = cloudResponse.clientIp;


			// Only the first min(size, maxTasksPerQuery) tasks are read. With 7 tasks and maxTasksPerQuery
			// 5, tasks 0 to 4 are queued and the rest are dropped.
			int validTaskNum = cloudResponse.tasks.size()> ProbeConfig.maxTasksPerQuery ? ProbeConfig.maxTasksPerQuery :cloudResponse.tasks.size();
			for (CloudTaskMessage t : cloudResponse.tasks.subList(0, validTaskNum)) {
				// Task ids already recorded as executed are skipped, so a repeated cloud entry is
				// not queued twice.
				if (TransceiverManager.getInstance().checkTaskExisted(String.valueOf(t.taskId))) {
					Logger.info(logTag, String.format("[AutoInitTask.queryTaskFromCloud] taskid %d has been executed ever", t.taskId));
					continue;
				}
				// "log" is checked first and gets a TransferFileTask that needs the Context; it
				// does not trigger creation of sessionKey. A null task name throws here and ends
				// in the parse-failure path.
				if (t.name.compareToIgnoreCase("log") == 0) {
					TransceiverManager.getInstance().taskList.add(new TransferFileTask(context, t.name, t.taskId, "log", t.content));
				} else if (supportedTasks.contains(t.name.toLowerCase())) {
					// The session host name is created once, on the first supported probe task,
					// and then reused by later queries and by prepareAutoDns and AutoDnsTask.
					if (TransceiverManager.getInstance().sessionKey == null) {
						TransceiverManager.getInstance().sessionKey = String.format("%s.probe.example", EventId.generateRandomPrefix());
					}
					
					if (t.name.compareToIgnoreCase("ldns") == 0)	
						TransceiverManager.getInstance().taskList.add(new LdnsTask(t.name, t.taskId, "ldns", t.content));
					else if (t.name.compareToIgnoreCase("ping") == 0)
						TransceiverManager.getInstance().taskList.add(new PingTask(t.name, t.taskId, "ping", t.content));
					else if (t.name.compareToIgnoreCase("boce") == 0)
						TransceiverManager.getInstance().taskList.add(new BoceTask(t.name, t.taskId, "boce", t.content));
					else if (t.name.compareToIgnoreCase("httpboce") == 0)
						TransceiverManager.getInstance().taskList.add(new HttpRangeTask(t.name, t.taskId, "httpboce", t.content));
					else if (t.name.compareToIgnoreCase("signal") == 0)
						TransceiverManager.getInstance().taskList.add(new SignalPipeTask(t.name, t.taskId, "signal", t.content));
				} else {
					Logger.info(logTag, String.format("[AutoInitTask.queryTaskFromCloud] unsupport task type %s", t.name));
				}
			}
		} catch (Exception e) {
			Logger.error(logTag, "[AutoInitTask.queryTaskFromCloud] Parse Remote response Fail!");
			e.printStackTrace();
			errorCode = ErrorCode.ERROR_DATA_INIT_PARSE.getCode();
			return false;
		}
		return true;
	}

	/**
	 * Returns the milliseconds spent on the host lookup and queueing, or 0 when no lookup is
	 * needed. The return inside finally also swallows any exception from the lookup, so a failed
	 * lookup still yields its elapsed time but queues no AutoDnsTask.
	 */
	private long prepareAutoDns(){

		//判断是否需要做动态dns解析
		if (TransceiverManager.getInstance().sessionKey == null) {
			return 0L;
		}
		//判断是否已经有了可用的dnsserver地址
		if ((TransceiverManager.getInstance().dnsServer != null) && (TransceiverManager.getInstance().dnsServer.length() > 1))
			return 0L;
		Logger.info(logTag,String.format("[AutoInitTask.prepareAutoDns] randomUrl = %s",TransceiverManager.getInstance().sessionKey));

		final long currentTimeMillis = System.currentTimeMillis();
		long timeCostTime;
		try{

			// The result is not used. Only a normal return matters, since the AutoDnsTask is
			// queued only after it.
			InetAddress.getByName(TransceiverManager.getInstance().sessionKey);

			//加入dns任务
			if(TransceiverManager.getInstance().taskList.size()>0)
			{
				// With a non-empty list the DNS task goes to index 1, right after the first queued
				// task; with an empty list it is simply appended.
				TransceiverManager.getInstance().taskList.add(1,new AutoDnsTask("dns",
						1,
						"dns",
						new HashMap<String, Object>()));
			}
			else
			{
				TransceiverManager.getInstance().taskList.add(new AutoDnsTask("dns",
						1,
						"dns",
						new HashMap<String, Object>()));
			}
		}
		catch (Exception ee)
		{
			Logger.info(logTag, String.format("[AutoInitTask.prepareAutoDns] InetAddress.getByName timeout"));
		}
		finally {
			timeCostTime = System.currentTimeMillis() - currentTimeMillis;
			Logger.info(logTag, String.format("[AutoInitTask.prepareAutoDns] getByName cost time is %d", timeCostTime));
			return timeCostTime;
		}

	}

	@Override
	public void execute() {
		// Counted before any status change, so with maxRunCount 3 the fourth call is discarded
		// whatever the current status is.
		runCount++;
		if (runCount > ProbeConfig.maxRunCount) {
			Logger.error(logTag, String.format("[AutoInitTask.executeTask] Taskid=%d Discard: it has run %d times", taskId, runCount));
			status = TaskStatus.DISCARD.getCode();
			errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();
			return;
		}
		final long currentTimeMillis = System.currentTimeMillis();

		if (status == TaskStatus.TODO.getCode()) {
			status = TaskStatus.DOING.getCode();
		} else if (status == TaskStatus.DOING.getCode()) {
			// A second execute while still DOING is treated as a retry and becomes REDO.
			status = TaskStatus.REDO.getCode();
		} else if (status == TaskStatus.REDO.getCode()) {
			// REDO keeps its status
		} else {
			Logger.error(logTag, String.format("[AutoInitTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskId, status));
			status = TaskStatus.FAILED.getCode();
			errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getCode();
			return;
		}

		Logger.info(logTag, String.format("[AutoInitTask.executeTask] Taskid=%d Begin,Current status is %d ", taskId, status));
		Logger.info(logTag, String.format("[AutoInitTask.executeTask] Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s", taskId, taskId, taskName, taskType, params.toString()));
		// Leaves status as DOING or REDO, which report does not send, so a missing Context
		// produces no report.
		if (!hasContext()) {
			errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getCode();
			return;
		}

		RequestBuilder requestBuilder = new RequestBuilder(TransceiverManager.getInstance().openId,
				TransceiverManager.getInstance().defaultSource,
				TransceiverManager.getInstance().netProtocolType,
				TransceiverManager.getInstance().netAccessType,
				TransceiverManager.getInstance().packageName);

		String requestInfo = requestBuilder.build();
		// Stays 0 when the query fails, so all elapsed time is then reported as http_time.
		long dnsCostTime = 0L;
		reportData.put("request_param", requestInfo);
		if (requestInfo != null) {
			Logger.info(logTag, String.format("[AutoInitTask.executeTask] Taskid=%d  request info \n%s ", taskId, requestInfo));
			boolean result = queryTaskFromCloud(ProbeConfig.probeTaskUrl, requestInfo);
			if (result) {

				status = TaskStatus.DONE.getCode();
				errorCode = ErrorCode.SUCCESS.getCode();
				//每次刷新的时候都去更新dns信息

				dnsCostTime = prepareAutoDns();
			} else {

				// A missing reply is treated as a transient problem and retried (REDO); a parse
				// failure is final (FAILED).
				if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getCode()) {

					status = TaskStatus.REDO.getCode();
					Logger.error(logTag, String.format("[AutoInitTask.executeTask] Taskid=%d Failed,response info is null ", taskId));
				}
				else {
					Logger.error(logTag, String.format("[AutoInitTask.executeTask] Taskid=%d Failed,parse response info failed ", taskId));
					status = TaskStatus.FAILED.getCode();
				}

			}
		} else {
			Logger.error(logTag, String.format("[AutoInitTask.executeTask] Taskid=%d Failed,generate request info failed ", taskId));
			status = TaskStatus.FAILED.getCode();
			errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getCode();
		}
		final long costtime = System.currentTimeMillis() - currentTimeMillis;
		Logger.info(logTag, String.format("[AutoInitTask.init] process done,cost %dms,errorCode=%d", costtime, errorCode));
		reportData.put("task_num",String.valueOf(TransceiverManager.getInstance().taskList.size()));
		reportData.put("ldns_time",String.valueOf(dnsCostTime));
		// HTTP time is derived as total minus lookup time: a total of 900 ms with a 300 ms lookup
		// reports 600 ms.
		reportData.put("http_time",String.valueOf((costtime-dnsCostTime)));
		reportData.put("event_code",String.valueOf(errorCode));
		reportData.put("event_total_time",String.valueOf(costtime));
		// Set on every run that gets past the status and Context checks, including failed queries.
		TransceiverManager.getInstance().lastQueryTime =System.currentTimeMillis();
	}

	public boolean hasContext() {
		return context != null;
	}

	@Override
	public void report() {
		Logger.info(logTag, "report status=" + String.valueOf(status));
		if (status != TaskStatus.UPLOAD.getCode() && status != TaskStatus.REDO.getCode() && status != TaskStatus.DOING.getCode() && status != TaskStatus.TODO.getCode()) {
			ReportManager.getInstance().report(taskType, reportData);
			status = TaskStatus.UPLOAD.getCode();
		}
	}
}

/*
 * Runs one network probe: it resolves a host, keeps the first IPv4 and first IPv6 address, sends a
 * number of UDP or TCP packets to one of them through NetUtil, and records timings and packet
 * counts in reportData. The constructor copies the parameters and seeds every report key. execute
 * validates with checkParams, probes, and sets status and errorCode. report then passes the map to
 * ReportManager. In "all" mode, when both address families resolve, IPv4 is probed here and a copy
 * of the task limited to "v6" is appended to TransceiverManager's shared taskList.
 */
package com.tencent.kgvmp.f.task;

import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.f.base.Task;
import com.tencent.kgvmp.f.net.EventId;
import com.tencent.kgvmp.f.net.NetUtil;
import com.tencent.kgvmp.transceiver.report.ReportManager;
import com.tencent.kgvmp.f.status.ErrorCode;
import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.f.status.TaskStatus;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class BoceTask extends Task {

	/**
	 * Set once this instance has queued its IPv6 copy, so running the same instance again in REDO
	 * does not queue a second one.
	 */
	private boolean v6TaskAdded=false;

	// Read as Strings throughout this task.
	public HashMap<String,String> params=null;

	/**
	 * putAll copies the entries into a fresh map, so the defaults that checkParams writes land in
	 * this task's map, not in the caller's.
	 */
	public BoceTask(String name, long taskid, String type,HashMap parameters){

		taskName=name;
		taskId=taskid;
		taskType=type;
		params=new HashMap<>();
		params.putAll(parameters);
		reportData=new HashMap<>();

		// Every report key starts as an empty string, so the report keeps its full key set even
		// when execute stops early or a field is never reached.
		reportData.put("taskid",String.valueOf(taskid));
		reportData.put("event_id", EventId.getId());
		reportData.put("event_type",taskName);
		reportData.put("client_type","");
		reportData.put("client_addr","");
		reportData.put("server_addr","");
		reportData.put("local_dns","");
		reportData.put("domain","");
		reportData.put("protocol","");
		reportData.put("port","");
		reportData.put("network_type","");
		reportData.put("send_pkg","");
		reportData.put("rece_pkg","");
		reportData.put("send_pkg_total_time","");
		reportData.put("rece_pkg_total_time","");
		reportData.put("send_pkg_avg_time","");
		reportData.put("rece_pkg_avg_time","");
		reportData.put("dns_resolve_time","");
		reportData.put("connect_time","");
		reportData.put("event_code","");
		reportData.put("event_total_time","");
	}

	
	@Override
	public void execute() {

		String v4host=null,v6host=null;
		ArrayList<String> hosts;
		ArrayList<String> results;

		// Both dns_resolve_time and event_total_time are measured from this point.
		long beginTime=System.currentTimeMillis();

		if(status==TaskStatus.TODO.getCode()){
			status=TaskStatus.DOING.getCode();
		}
		else if(status==TaskStatus.DOING.getCode()){
			status=TaskStatus.REDO.getCode();
		}
		else if(status==TaskStatus.REDO.getCode()){

		}
		else{
			Logger.debug(logTag, String.format("[BoceTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskId, status));
			status=TaskStatus.FAILED.getCode();
			errorCode=ErrorCode.ERROR_STATUS_UNSUPPORT.getCode();
			return;
		}

		Logger.info(logTag, String.format("[BoceTask.executeTask] Taskid=%d Begin,Current status is %d ", taskId, status));
		Logger.info(logTag, String.format("[BoceTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s", taskId, taskId, taskName, taskType, params.toString()));
		
		try{

			// The run counter rises before validation, so attempts with bad parameters also count.
			// With maxRunCount 3, the fourth call discards the task.
			runCount++;
			if(runCount>ProbeConfig.maxRunCount){
				Logger.debug(logTag, String.format("[BoceTask.executeTask] Taskid=%d Discard: it has run %d times", taskId,runCount));
				status=TaskStatus.DISCARD.getCode();
				errorCode=ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();
				return;
			}

			if(checkParams()==false){
				Logger.debug(logTag, String.format("[BoceTask.executeTask] Taskid=%d Failed: checkParamValid false", taskId));
				status=TaskStatus.FAILED.getCode();
				errorCode=ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
				return;
			}

			reportData.put("domain",params.get("host"));
			reportData.put("protocol",params.get("method"));
			reportData.put("port",params.get("port"));
			reportData.put("network_type", TransceiverManager.getInstance().netAccessType);
			reportData.put("client_type", TransceiverManager.getInstance().netProtocolType);
			// The resolve time spans everything since beginTime, including the status checks and
			// logging above, not only the lookup.
			hosts=NetUtil.getIpAddresses(params.get("host"));
			long nowTime=System.currentTimeMillis();
			reportData.put("dns_resolve_time", String.valueOf(nowTime - beginTime));

			//get v4 and v6 ip
			for(int i=0;i<hosts.size();i++){
				// Only the first address of each family is kept; later addresses of the same
				// family are ignored.
				if (InetAddress.getByName(hosts.get(i)) instanceof Inet6Address ) {
					if(v6host==null)
						v6host=hosts.get(i);
				}
				else if(InetAddress.getByName(hosts.get(i)) instanceof Inet4Address){
					if(v4host==null)
						v4host=hosts.get(i);
				}
			}

			//parse and execute
			results=new ArrayList<>();
			// The mode is compared case-insensitively. A value that matches none of all, v6 or v4
			// leaves results empty, and the task still ends DONE without sending anything.
			if(params.get("v4v6").compareToIgnoreCase("all")==0){
				if(v4host!=null){
					reportData.put("client_addr", TransceiverManager.getInstance().clientIp);
					reportData.put("server_addr", v4host);
					reportData.put("local_dns", TransceiverManager.getInstance().dnsServer);
					// checkParams only requires a three-character method, so anything other than
					// UDP or TCP also leaves results empty.
					if(params.get("method").compareToIgnoreCase("UDP")==0)
						results=NetUtil.sendUdpClient(v4host, params.get("port"), Integer.valueOf(params.get("count")), params.get("content"));
					else if(params.get("method").compareToIgnoreCase("TCP")==0)
						results=NetUtil.sendTcpClient(v4host, params.get("port"), Integer.valueOf(params.get("count")), params.get("content"));
				}
				if(v6host!=null && v6TaskAdded==false) {
					// In "all" mode the IPv6 address is probed here only when no IPv4 address
					// resolved; otherwise a separate task handles it.
					if(v4host==null) {
						reportData.put("client_addr", TransceiverManager.getInstance().clientIpv6);
						reportData.put("server_addr", v6host);
						reportData.put("local_dns", TransceiverManager.getInstance().dnsServer);
						if (params.get("method").compareToIgnoreCase("UDP") == 0)
							results = NetUtil.sendUdpClient(v6host, params.get("port"), Integer.valueOf(params.get("count")), params.get("content"));
						else if (params.get("method").compareToIgnoreCase("TCP") == 0)
							results = NetUtil.sendTcpClient(v6host, params.get("port"), Integer.valueOf(params.get("count")), params.get("content"));
					}
					else {
						// The copy carries v4v6="v6", so when it runs it takes the v6 branch. It
						// shares this task's name and id but always gets the type "boce".
						HashMap<String,String> v6params=new HashMap<String,String>();
						v6params.putAll(params);
						v6params.put("v4v6","v6");
						BoceTask task6=new BoceTask(taskName,taskId,"boce",v6params);
						TransceiverManager.getInstance().taskList.add(task6);
						Logger.info(logTag, String.format("[BoceTask.executeTask] Taskid=%d Host %s has v6 ip,so auto add a new task\nipv4=%s,ipv6=%s,v4v6=%s", taskId, params.get("host"), v4host, v6host, params.get("v4v6")));
						v6TaskAdded=true;
					}
				}
			}
			else if(params.get("v4v6").compareToIgnoreCase("v6")==0){
				if(v6host!=null){
					reportData.put("client_addr", TransceiverManager.getInstance().clientIpv6);
					reportData.put("server_addr", v6host);
					reportData.put("local_dns", TransceiverManager.getInstance().dnsServer);
					if(params.get("method").compareToIgnoreCase("UDP")==0)
						results=NetUtil.sendUdpClient(v6host, params.get("port"), Integer.valueOf(params.get("count")), params.get("content"));
					else if(params.get("method").compareToIgnoreCase("TCP")==0)
						results=NetUtil.sendTcpClient(v6host, params.get("port"), Integer.valueOf(params.get("count")), params.get("content"));
				}
			}
			else if(params.get("v4v6").compareToIgnoreCase("v4")==0){
				if(v4host!=null){
					reportData.put("client_addr", TransceiverManager.getInstance().clientIp);
					reportData.put("server_addr", v4host);
					reportData.put("local_dns", TransceiverManager.getInstance().dnsServer);
					if(params.get("method").compareToIgnoreCase("UDP")==0)
						results=NetUtil.sendUdpClient(v4host, params.get("port"), Integer.valueOf(params.get("count")), params.get("content"));
					else if(params.get("method").compareToIgnoreCase("TCP")==0)
						results=NetUtil.sendTcpClient(v4host, params.get("port"), Integer.valueOf(params.get("count")), params.get("content"));
				}
			}

			Logger.debug(logTag, results.toString());

			//set report data
			Logger.debug(logTag, "" + results.size());
			// Element 0 holds the connect time. Each later element is "send;receive", where a
			// receive value of "0" counts as no reply. An element without ';' throws, and the
			// catch below marks the task FAILED.
			if (results.size() >= 1)
			{
				reportData.put("connect_time", String.valueOf(results.get(0)));
				if(results.size()>1){
					int sendPkg=0,recePkg=0;
					float sendTotalTime=0,receTotalTime=0;
					for(int i=1;i<results.size();i++){
						String sendItem=results.get(i).split(";")[0];
						String receiveItem=results.get(i).split(";")[1];
						Logger.debug(logTag, sendItem + "======" + receiveItem);
						sendPkg++;
						sendTotalTime+=Float.valueOf(sendItem);
						if(receiveItem.compareToIgnoreCase("0")!=0){
							Logger.debug(logTag, "receiveItem!=0");
							receTotalTime+=Float.valueOf(receiveItem);
							recePkg++;
						}
					}
					reportData.put("send_pkg", String.valueOf(sendPkg));
					reportData.put("rece_pkg", String.valueOf(recePkg));
					reportData.put("send_pkg_total_time", String.valueOf(sendTotalTime));
					reportData.put("rece_pkg_total_time", String.valueOf(receTotalTime));
					// The send figures cover every packet sent, the receive figures only replied
					// ones. Example: "10;20", "12;0" and "8;15" give sendPkg=3, recePkg=2, send
					// total 30 with average 10.0, and receive total 35 with average 17.5.
					if(sendPkg>0)
						reportData.put("send_pkg_avg_time",String.valueOf(sendTotalTime/sendPkg));
					else
						reportData.put("send_pkg_avg_time","0");
					if(recePkg>0)
						reportData.put("rece_pkg_avg_time",String.valueOf(receTotalTime/recePkg));
					else
						reportData.put("rece_pkg_avg_time","0");
				}
			}

			// The task is marked DONE even when no address of the requested family resolved, in
			// which case only the connect fields stay empty.
			status=TaskStatus.DONE.getCode();
			errorCode=ErrorCode.SUCCESS.getCode();

		}
		catch (Exception e) {
			status=TaskStatus.FAILED.getCode();
			errorCode=ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();;
			Logger.debug(logTag, String.format("[BoceTask.executeTask] Taskid=%d Fail:\n%s", taskId, e.toString()));
		}
		finally{
			Logger.info(logTag, String.format("[BoceTask.executeTask] Taskid=%d End! ", taskId));
			// The finally block also runs for the DISCARD and invalid-parameter returns inside the
			// try, so those reports still get event_code and event_total_time.
			reportData.put("event_code",String.valueOf(errorCode));
			long endTime=System.currentTimeMillis();
			reportData.put("event_total_time", String.valueOf(endTime-beginTime));
		}
	}

	/**
	 * Returns false when "type" is absent, when method is not three characters, when host is
	 * empty, or when port does not parse or lies outside 1024..65535. Otherwise it writes defaults
	 * for count, content and v4v6 into params and returns true.
	 */
	public boolean checkParams(){

		if(params==null)
			return false;

		// Only the presence of the key is checked; its value is not used in this class.
		if(params.containsKey("type")==false){
			return false;
		}

		if(params.containsKey("method")==false|| params.get("method")==null || params.get("method").length()!=3){
			return false;
		}
		if(params.containsKey("host")==false|| params.get("host")==null || params.get("host").length()<1){
			return false;
		}
		try{
			int port=Integer.valueOf(params.get("port"));
			// For example, "80" is rejected and "8080" is accepted.
			if(port>65535 || port<1024){
				return false;
			}
		}
		catch (Exception e){
			e.printStackTrace();
			return false;
		}

		try{
			int count = Integer.valueOf(params.get("count"));
			// A count outside 1..10, or one that does not parse, is replaced by defaultPacketCount
			// rather than rejected.
			if (count > 10 || count < 1){
				params.put("count", String.valueOf(ProbeConfig.defaultPacketCount));
			}
		}catch (Exception e){
			params.put("count", String.valueOf(ProbeConfig.defaultPacketCount));
		}

		// Content of 1 to 32 characters is kept; missing, empty or longer content becomes "boce".
		if(params.containsKey("content")==false|| params.get("content")==null || params.get("content").length()>32 || params.get("content").length()<1){
			params.put("content","boce");//default boce
		}

		if(params.containsKey("v4v6")==false|| params.get("v4v6")==null){
			params.put("v4v6","all");//default all
		}

		return true;
	}

	@Override
	public void report() {
		Logger.info(logTag, "report status="+String.valueOf(status));
		if(status!=TaskStatus.UPLOAD.getCode()&& status!=TaskStatus.REDO.getCode()&& status!=TaskStatus.DOING.getCode()&& status!=TaskStatus.TODO.getCode()) {
			ReportManager.getInstance().report(taskType, reportData);
			status = TaskStatus.UPLOAD.getCode();
		}
	}

}

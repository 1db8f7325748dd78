/*
 * Runs a ping probe against a host and records the results in a report map. execute advances the
 * task status, validates and normalizes params through checkParams, and resolves the host with
 * NetUtil. It then pings the first IPv4 and/or IPv6 address through runPing, which shells out to
 * ping or ping6 and hands the combined output to parsePingOutput for ttl, rtt and loss figures. In
 * mode all with both address families, the v4 ping runs here and a copy of the task with v4v6 set
 * to v6 is added to TransceiverManager's task list. reportData is preset in the constructor,
 * filled along the way, and sent by report once the status is final, after which the status
 * becomes UPLOAD.
 */
package com.tencent.kgvmp.f.task;

import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.f.status.ErrorCode;
import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.f.status.TaskStatus;
import com.tencent.kgvmp.transceiver.report.ReportManager;
import com.tencent.kgvmp.f.base.Task;
import com.tencent.kgvmp.f.net.EventId;
import com.tencent.kgvmp.f.net.NetUtil;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ping任务类
 *
 */
public class PingTask extends Task {
    /**
     * 标记是否已经添加v6任务
     */
    private boolean v6TaskAdded = false;

    /**
     * PingTask 构造函数
     *
     * @param paraCallerModuleName 任务来自的模块
     * @param paraTaskId           任务ID
     * @param type                 任务类型
     * @param paraParam            任务参数
     */
    public PingTask(String paraCallerModuleName, long paraTaskId, String type, HashMap paraParam) {
        // 参数初始化
        taskName = paraCallerModuleName;
        taskId = paraTaskId;
        taskType = type;
        // params is a new HashMap filled from the caller's map, so checkParams can write
        // normalized count, size and v4v6 values into it without touching the caller's map; putAll
        // throws if paraParam is null.
        params = new HashMap();
        params.putAll(paraParam);

        // Every report field is preset to an empty string so report() sends the full key set even
        // when execute stops before DNS resolution or ping; later steps overwrite only the keys
        // they learn.
        reportData = new HashMap<>();
        reportData.put("taskid", String.valueOf(paraTaskId));
        reportData.put("event_id", EventId.getId());
        reportData.put("event_type", paraCallerModuleName);
        reportData.put("client_type", "");
        reportData.put("client_addr", "");
        reportData.put("server_addr", "");
        reportData.put("local_dns", "");
        reportData.put("domain", "");
        reportData.put("network_type", "");
        reportData.put("ttl", "");
        reportData.put("send_pkg", "");
        reportData.put("rece_pkg", "");
        reportData.put("min_rtt", "");
        reportData.put("max_rtt", "");
        reportData.put("avg_rtt", "");
        reportData.put("pkg_loss_rate", "");
        reportData.put("dns_resolve_time", "");
        reportData.put("event_code", "");
        reportData.put("event_total_time", "");
    }

    /**
     * 执行Ping命令
     *
     * @param paraIp    目的IP
     * @param paraCount ping数据包数量
     * @param paraSize  ping数据包大小
     * @param paraV     使用v6的ping还是v4的ping
     * @return 状态码
     */
    private int runPing(final String paraIp, String paraCount, String paraSize,
                        String paraV) {
        int iRet = ErrorCode.SUCCESS.getCode();
        // 共用变量定义
        String strCmd = "";
        // sbRet collects stderr lines first and then stdout lines, each followed by a newline, so
        // parsePingOutput sees one text in which the statistics and rtt lines stay on their own
        // lines.
        StringBuilder sbRet = new StringBuilder();
        Process process = null;
        LineNumberReader stdInput = null;
        InputStreamReader stdError = null;

        // 构造ping命令
        strCmd = String.format("ping%s -c %s -s %s %s", paraV, paraCount, paraSize, paraIp);

        // paraV is empty for IPv4 and "6" for IPv6, so with count 4 and size 32 the command
        // becomes "ping -c 4 -s 32 <ip>" or "ping6 -c 4 -s 32 <ip>"; Runtime.exec splits this
        // string on whitespace into arguments.
        try {
            // 执行ping命令
            Logger.error(ProbeConfig.sdkTag, "[PingTask.doPingCmd]ERROR\n" + strCmd);
            process = Runtime.getRuntime().exec(strCmd);

            // 读取PING命令的错误输出
            stdError = new InputStreamReader(process.getErrorStream());
            stdInput = new LineNumberReader(stdError);
            String strLine = "";
            // readLine returns null only when the process closes its stderr, so the stdout loop
            // below begins after that point.
            while ((strLine = stdInput.readLine()) != null) {
                Logger.error(ProbeConfig.sdkTag, "[PingTask.doPingCmd]ERROR\n" + strLine);

                sbRet.append(strLine);
                sbRet.append("\n");
            }
            Logger.error(ProbeConfig.sdkTag, "[PingTask.doPingCmd]ERROR\n" + stdInput.getLineNumber());

            // 读取标准输出
            stdError = new InputStreamReader(process.getInputStream());
            stdInput = new LineNumberReader(stdError);
            while ((strLine = stdInput.readLine()) != null) {
                Logger.error(ProbeConfig.sdkTag, "[PingTask.doPingCmd]ERROR\n" + strLine);

                sbRet.append(strLine);
                sbRet.append("\n");
            }
            Logger.error(ProbeConfig.sdkTag, "[PingTask.doPingCmd]ERROR\n" + stdInput.getLineNumber());
            // SUCCESS records that both streams were read to the end; whether the host answered is
            // carried by the packet figures parsed below.
            iRet = ErrorCode.SUCCESS.getCode();
        } catch (Exception e) {
            // Output read before the failure stays in sbRet and is still parsed below.
            iRet = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getCode();
            e.printStackTrace();
            Logger.error(ProbeConfig.sdkTag, "[PingTask.doPingCmd]ERROR\n" + e.toString());
        } finally {
            // 关闭进程相关句柄
            try {
                if (stdError != null) {
                    stdError.close();
                }
                if (process != null) {
                    process.destroy();
                }
                if (stdInput != null) {
                    stdInput.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // 结果解析
        HashMap hashPingRsp = parsePingOutput(sbRet.toString());
        // The parse results overwrite the report fields whether or not the read failed; keys the
        // parser could not fill stay empty, e.g. output without an rtt line leaves min_rtt,
        // avg_rtt and max_rtt as empty strings.
        reportData.put("ttl", hashPingRsp.get("ttl"));
        reportData.put("send_pkg", hashPingRsp.get("send_pkg"));
        reportData.put("rece_pkg", hashPingRsp.get("rece_pkg"));
        reportData.put("min_rtt", hashPingRsp.get("min_rtt"));
        reportData.put("max_rtt", hashPingRsp.get("max_rtt"));
        reportData.put("avg_rtt", hashPingRsp.get("avg_rtt"));
        reportData.put("pkg_loss_rate", hashPingRsp.get("pkg_loss_rate"));

        return iRet;
    }

    /**
     * 解析Ping命令输出内容
     *
     * @param paraPingText ping命令输出内容
     * @return ping统计结果 key为需要显示的结果名称
     */
    private HashMap parsePingOutput(String paraPingText) {
        Logger.debug(logTag, String.format("[PintTask.parseDetailFromPing] ping result:\n%s ",
                paraPingText));

        // 变量初始化
        String strText = null;
        HashMap hashRet = new HashMap();

        // 初始化一下默认值
        hashRet.put("pkg_loss_rate", "");
        hashRet.put("min_rtt", "");
        hashRet.put("avg_rtt", "");
        hashRet.put("max_rtt", "");
        hashRet.put("send_pkg", "");
        hashRet.put("rece_pkg", "");
        hashRet.put("ttl", "");

        // Null or empty output returns the map with all seven keys set to empty strings.
        if (paraPingText == null || paraPingText.length() <= 0) {
            return hashRet;
        }

        // 统一转为小写字母，便于处理
        paraPingText = paraPingText.toLowerCase();

        try {
            // 提取ttl值
            if (paraPingText.contains("ttl")) {
                strText = paraPingText
                        .substring(paraPingText.indexOf("ttl"));
                strText = strText.substring(strText.indexOf("=") + 1);
                String[] aryTemp = strText.split(" ");
                strText = aryTemp[0];
                strText = String.valueOf(Integer.parseInt(strText));
                hashRet.put("ttl", strText);
            }

            // 提取最小时延、平均时延、最大时延
            if (paraPingText.contains("rtt")) {
                // indexOf("=") + 2 skips "= ", so "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms"
                // splits on "/" into 10.1, 12.3, 15.0 and "1.2 ms"; the first three become min,
                // avg and max and the fourth is not read.
                strText = paraPingText
                        .substring(paraPingText.indexOf("rtt"));
                strText = strText.substring(strText.indexOf("=") + 2);
                String[] aryRttStat = strText.split("/");
                hashRet.put("min_rtt", String.valueOf(Float.parseFloat(aryRttStat[0])));
                hashRet.put("avg_rtt", String.valueOf(Float.parseFloat(aryRttStat[1])));
                hashRet.put("max_rtt", String.valueOf(Float.parseFloat(aryRttStat[2])));
            }

            // These stay 0 when no statistics line is found, which steers the loss calculation
            // below into its fallback branch.
            float fSendPackages = 0;
            float fErrorPackages = 0;
            float fReceivePackages = 0;
            float fPackageLossRate = 0;

            // 提取语句"statistics"出现位置，然后从这个位置寻找换行符，并读取其中的统计结果
            if (paraPingText.contains("statistics")) {
                // The summary is the line after the one holding "statistics": for "4 packets
                // transmitted, 3 received, 25% packet loss, time 3004ms" the comma parts give sent
                // 4, received 3 and loss 25; Float.parseFloat trims spaces around each number, and
                // parts matching no keyword, such as the time, are ignored.
                strText = paraPingText.substring(paraPingText.indexOf(
                        "\n",
                        paraPingText.indexOf("statistics")) + 1);
                strText = strText.substring(0, strText.indexOf("\n"));
                // 以,分割
                String[] aryRttStat = strText.split(",");
                for (String strItem : aryRttStat) {
                    if (strItem.contains("packets transmitted")) {
                        fSendPackages = Float.parseFloat(strItem.substring(0, strItem.indexOf("packets transmitted")));
                    } else if (strItem.contains("received")) {
                        fReceivePackages = Float.parseFloat(strItem.substring(0, strItem.indexOf("received")));
                    } else if (strItem.contains("errors")) {
                        fErrorPackages = Float.parseFloat(strItem.substring(0, strItem.indexOf("errors")));
                    } else if (strItem.contains("packet loss")) {
                        fPackageLossRate = Float.parseFloat(strItem.substring(0, strItem.indexOf("%")));
                    }
                }
            }

            // 处理丢包率问题; the rate is reported as a fraction, so a parsed percentage is divided by 100
            if (paraPingText.contains("100%") && !paraPingText.contains("exceed")) {
                // Any "100%" in the output takes this branch unless "exceed" also appears: with 4
                // sent and 0 received the stored values are loss 1.0, send 4.0 and receive 0.0,
                // all as float strings.
                hashRet.put("pkg_loss_rate", String.valueOf(fPackageLossRate / 100));
                hashRet.put("send_pkg", String.valueOf(fSendPackages));
                hashRet.put("rece_pkg", String.valueOf(fReceivePackages));
            } else if (fSendPackages == 0) {
                // Reached when no transmitted count was parsed; a parsed loss percentage such as
                // 25 is then stored as 0.25 and the packet counts stay empty.
                if (fPackageLossRate != 0) {
                    hashRet.put("pkg_loss_rate", String.valueOf(fPackageLossRate / 100));
                } else {
                    // 计算丢包率
                    float fTotalPackages = fErrorPackages + fReceivePackages;
                    // With error and received counts, loss is errors over their sum, e.g. 1 error
                    // and 3 received give 0.25 with a send count of 4.0; if both are 0 the stored
                    // loss is "0.0".
                    if (fTotalPackages == 0) {
                        hashRet.put("pkg_loss_rate", String.valueOf(fPackageLossRate));
                    } else {
                        hashRet.put("pkg_loss_rate", String.valueOf(fErrorPackages / fTotalPackages));
                        hashRet.put("send_pkg", String.valueOf(fTotalPackages));
                        hashRet.put("rece_pkg", String.valueOf(fReceivePackages));
                    }
                }
            } else {
                // 计算丢包率
                hashRet.put("pkg_loss_rate", String.valueOf((fSendPackages - fReceivePackages) / fSendPackages));
                // With a transmitted count, loss is (sent minus received) over sent, so 4 sent and
                // 3 received give 0.25; a parsed percentage is not used in this branch.
                hashRet.put("send_pkg", String.valueOf(fSendPackages));
                hashRet.put("rece_pkg", String.valueOf(fReceivePackages));
            }
        } catch (Exception e) {
            // An exception keeps whatever keys were filled before it, so ttl may be set while rtt
            // and loss stay empty.
            Logger.error(ProbeConfig.sdkTag,"[PingTask.parseDetailFromPing]ERROR\n" + e.toString());
        }

        return hashRet;
    }

    /**
     * 执行任务
     */
    @Override
    public void execute() {
        // 任务开始执行时间
        long lTaskStartTime = System.currentTimeMillis();

        if (status == TaskStatus.TODO.getCode()) {
            // 待执行
            status = TaskStatus.DOING.getCode();
        } else if (status == TaskStatus.DOING.getCode()) {
            // 再次执行
            status = TaskStatus.REDO.getCode();
        } else if (status != TaskStatus.REDO.getCode()) {
            // 只有TODO、DOING、REDO状态可以执行，其他状态属于异常，返回。
            Logger.error(
                    logTag,
                    String.format(
                            "[PingTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!",
                            taskId,
                            status));
            status = TaskStatus.FAILED.getCode();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getCode();
            return;
        }
        Logger.info(logTag, String.format(
                "[PingTask.executeTask] Taskid=%d Begin,Current status is %d ",
                taskId, status));
        Logger.info(
                logTag,
                String.format(
                        "[PingTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s",
                        taskId,
                        taskId,
                        taskName, taskType, params.toString()));

        try {
            // 执行次数判断，如果执行次数超过门限，则丢弃
            runCount += 1;
            // runCount counts every call that passes the status check, including the one that gets
            // discarded; returns inside the try still run the finally block, so the discard code
            // reaches the report.
            if (runCount > ProbeConfig.maxRunCount) {
                Logger.error(
                        logTag,
                        String.format(
                                "[PingTask.executeTask] Taskid=%d Discard: it has run %d times",
                                taskId,
                                runCount));
                status = TaskStatus.DISCARD.getCode();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();
                return;
            }

            // 参数校验
            if (!checkParams()) {
                // 异常
                Logger.error(
                        logTag,
                        String.format(
                                "[PingTask.executeTask] Taskid=%d Fail: checkParamValid false",
                                taskId));
                status = TaskStatus.FAILED.getCode();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                return;
            }


            // 执行核心ping
            String strHost = (String) params.get("host");
            // params now holds a non-empty host plus count, size and v4v6 values set by
            // checkParams, so the casts below read those.
            reportData.put("domain", strHost);
            reportData.put("network_type", TransceiverManager.getInstance().netAccessType);
            reportData.put("client_type", TransceiverManager.getInstance().netProtocolType);

            // 获取v6ip和v4ip
            long lDnsResolveStartTime = System.currentTimeMillis();
            ArrayList aryIps = NetUtil.getIpAddresses(strHost);
            // The same variable switches from start time to elapsed milliseconds, which is
            // reported as dns_resolve_time.
            lDnsResolveStartTime = System.currentTimeMillis() - lDnsResolveStartTime;
            reportData.put("dns_resolve_time", String.valueOf(lDnsResolveStartTime));


            String strIpv6 = null;
            String strIpv4 = null;
            // Only the first IPv6 and the first IPv4 entry are kept; each entry is classified by
            // the InetAddress subclass getByName returns, and a getByName failure throws to the
            // outer catch and fails the task.
            for (int iIndex = 0; iIndex < aryIps.size(); iIndex++) {
                if (InetAddress.getByName((String) aryIps.get(iIndex)) instanceof Inet6Address) {
                    // ipv6
                    if (strIpv6 == null) {
                        strIpv6 = (String) aryIps.get(iIndex);
                    }
                } else if (InetAddress.getByName((String) aryIps.get(iIndex)) instanceof Inet4Address) {
                    // ipv4
                    if (strIpv4 == null) {
                        strIpv4 = (String) aryIps.get(iIndex);
                    }
                }
            }

            Logger.info(logTag, String.format(
                    "[PingTask.executeTask] Taskid=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s",
                    taskId,
                    strIpv4,
                    strIpv6,
                    params.get("v4v6")));

            // 判断v4v6还是all
            if ((((String) params.get("v4v6")).compareToIgnoreCase("all") == 0)) {
                // 判断是否存在ipv4
                if (strIpv4 != null) {
                    // In all mode the v4 ping runs first and its result sets errorCode;
                    // client_addr takes the client's v4 address while server_addr is the chosen
                    // target.
                    reportData.put("client_addr", TransceiverManager.getInstance().clientIp);
                    reportData.put("server_addr", strIpv4);
                    reportData.put("local_dns", TransceiverManager.getInstance().dnsServer);
                    errorCode = runPing(strIpv4, (String) params.get("count"),
                            (String) params.get("size"), "");
                }

                // 判断是否要增加v6任务
                if (strIpv6 != null) {
                    // v6TaskAdded keeps a re-executed task, now in REDO, from queueing a second v6
                    // task for the same host.
                    if (!v6TaskAdded) {
                        if (strIpv4 == null) {
                            // 如果不存在ipv4的话，就直接用ipv6跑一次。

                            reportData.put("client_addr", TransceiverManager.getInstance().clientIpv6);
                            reportData.put("server_addr", strIpv6);
                            reportData.put("local_dns", TransceiverManager.getInstance().dnsServer);
                            // With only an IPv6 address, the v6 ping runs in this task using
                            // ping6.
                            errorCode = runPing(strIpv6, (String) params.get("count"),
                                    (String) params.get("size"), "6");
                        } else {
                            // 如果存在ipv4和ipv6，则需要增加额外的任务，跑ipv6

                            // 新V6任务
                            HashMap tmpParam = new HashMap();
                            tmpParam.putAll(params);
                            tmpParam.put("v4v6", "v6");
                            // The extra task shares taskName and taskId, uses type "ping" and v4v6
                            // "v6", so on execution it takes the v6 branch and fills and reports
                            // its own reportData.
                            TransceiverManager.getInstance().taskList.add(new PingTask(taskName, taskId, "ping", tmpParam));

                            // 日志记录
                            Logger.info(
                                    logTag,
                                    String.format(
                                            "[PingTask.executeTask] Taskid=%d Host %s has v6 ip,so auto add a new task\nipv4=%s,ipv6=%s,v4v6=%s",
                                            taskId,
                                            strHost,
                                            strIpv4,
                                            strIpv6,
                                            params.get("v4v6")));
                            v6TaskAdded = true;
                        }
                    }
                }
            } else if (((String) params.get("v4v6")).compareToIgnoreCase("v6") == 0) {
                // 直接跑v6
                if (strIpv6 != null) {
                    // A v4v6 value other than all, v6 or v4 matches no branch, and a missing
                    // address of the requested family runs no ping; in both cases the task still
                    // ends DONE with errorCode left at its previous value.
                    reportData.put("client_addr", TransceiverManager.getInstance().clientIpv6);
                    reportData.put("server_addr", strIpv6);
                    reportData.put("local_dns", TransceiverManager.getInstance().dnsServer);
                    errorCode = runPing(strIpv6, (String) params.get("count"),
                            (String) params.get("size"), "6");
                }
            } else if (((String) params.get("v4v6")).compareToIgnoreCase("v4") == 0) {
                // 直接跑v4
                if (strIpv4 != null) {
                    reportData.put("client_addr", TransceiverManager.getInstance().clientIp);
                    reportData.put("server_addr", strIpv4);
                    reportData.put("local_dns", TransceiverManager.getInstance().dnsServer);
                    errorCode = runPing(strIpv4, (String) params.get("count"),
                            (String) params.get("size"), "");
                }
            }
            // 任务执行完毕
            status = TaskStatus.DONE.getCode();
        } catch (Exception ex) {
            // 任务失败
            status = TaskStatus.FAILED.getCode();
            // Any exception from resolution, the address loop or a cast marks the task FAILED with
            // the unknown-failure code.
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
            Logger.error(logTag,
                    String.format("[PingTask.executeTask] Taskid=%d Fail:\n%s",
                            taskId, ex.toString()));
        } finally {
            Logger.info(logTag,
                    String.format("[PingTask.executeTask] Taskid=%d End! ",
                            taskId));

            // Runs on every return inside the try, so discarded, invalid and failed tasks still
            // carry their errorCode and the total time since execute began.
            reportData.put("event_code", String.valueOf(errorCode));
            reportData.put("event_total_time", String.valueOf(System.currentTimeMillis() - lTaskStartTime));
        }
    }

    /**
     * 附加命令参数校验
     *
     * @return 命令参数是否合法
     */
    public boolean checkParams() {
        // 参数为空
        if (params == null)
            return false;

        // 不包含type字段
        if (!params.containsKey("type"))
            return false;

        // 不包含host字段
        if (!params.containsKey("host"))
            return false;

        // host为空
        if (params.get("host") == null
                || ((String) params.get("host")).length() < 1) {
            return false;
        }

        // 判断count参数是否合法
        try {
            // A count outside 1..10, missing or not numeric is replaced by
            // ProbeConfig.defaultPacketCount. A null value throws inside valueOf and is caught here.
            int iCount = Integer.valueOf((String) params.get("count"));
            if (iCount > 10 || iCount < 1) {
                params.put("count", String.valueOf(ProbeConfig.defaultPacketCount));
            }
        } catch (Exception e) {
            params.put("count", String.valueOf(ProbeConfig.defaultPacketCount));
        }

        // 判断size参数是否合法
        try {
            // A size outside 1..64, missing or not numeric is replaced by ProbeConfig.defaultPingSize.
            int iSize = Integer.valueOf((String) params.get("size"));
            if (iSize > 64 || iSize < 1) {
                params.put("size", String.valueOf(ProbeConfig.defaultPingSize));
            }
        } catch (Exception e) {
            params.put("size", String.valueOf(ProbeConfig.defaultPingSize));
        }

        // v4v6 defaults to all, which pings whichever family is available and queues a separate v6
        // task when both are.
        if (!params.containsKey("v4v6") || params.get("v4v6") == null) {
            params.put("v4v6", "all");
        }

        // checkParams returns false only for a null map, a missing type or host key, or an empty
        // host; count, size and v4v6 are repaired in place, so execute and runPing always find
        // them set.
        return true;
    }

    /**
     * 向外报告任务完成结果
     */
    @Override
    public void report() {
        Logger.info(logTag, "report status=" + String.valueOf(status));
        if (status == TaskStatus.UPLOAD.getCode() || status ==
                TaskStatus.REDO.getCode() || status == TaskStatus.DOING.getCode() ||
                status == TaskStatus.TODO.getCode()) {
            return;
        }

        // reportData is sent under taskType, which for a queued v6 task is "ping"; setting UPLOAD
        // afterwards marks this data as handed over.
        ReportManager.getInstance().report(taskType, reportData);
        status = TaskStatus.UPLOAD.getCode();
    }

}

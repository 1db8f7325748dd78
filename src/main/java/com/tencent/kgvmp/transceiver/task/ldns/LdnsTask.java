/*
 * Resolves a host name and records the addresses it finds, either through the system resolver or
 * by sending one hand-built DNS query over UDP port 53 to a chosen server. execute advances the
 * task status, enforces the run limit, and checks the params. It then resolves the host and writes
 * a comma-joined ip_list, an event_code and the elapsed time into reportData. report later passes
 * that map to ReportManager once the status is final, then marks the task uploaded so it is not
 * sent again.
 */
package com.tencent.kgvmp.transceiver.task.ldns;

import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.transceiver.report.ReportManager;
import com.tencent.kgvmp.f.status.ErrorCode;
import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.f.status.TaskStatus;
import com.tencent.kgvmp.f.base.Task;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class LdnsTask extends Task {
    /**
     * The two bytes are the transaction id; a reply whose first two bytes differ is rejected.
     */
    private static final byte[] DNS_QUERY_HEADER = new byte[]{2, 6};

    public LdnsTask(String taskName, long taskId, String taskType, HashMap params) {
        this.taskName = taskName;
        this.taskId = taskId;
        this.taskType = taskType;
        this.params = new HashMap();
        // The entries are copied into a fresh map, so the dnsIp default that checkParamValid
        // inserts never changes the caller's map.
        this.params.putAll(params);
        this.reportData = new HashMap();
    }

    // Sends a single A-record query over UDP to the given DNS server and returns the IPv4 answers
    private ArrayList queryDnsServer(String domain, InetAddress dnsServer) {
        String[] domainSplit = domain.split("\\.");
        // There are 12 header bytes, and 5 more for the name terminator, QTYPE and QCLASS. Each
        // label adds its length plus one length byte. For "a.bc" that is 17 + 2 + 3 = 22.
        int queryCapacity = 12 + 5;
        for (int labelIndex = 0; labelIndex < domainSplit.length; ++labelIndex) {
            if (domainSplit[labelIndex] != null) {
                queryCapacity += domainSplit[labelIndex].length() + 1;
            }
        }
        byte[] query = new byte[queryCapacity];
        int dnsQueryLen = 0;
        // header: transaction id, recursion desired, one question
        query[dnsQueryLen++] = DNS_QUERY_HEADER[0];
        query[dnsQueryLen++] = DNS_QUERY_HEADER[1];
        query[dnsQueryLen++] = 1;
        query[dnsQueryLen++] = 0;
        query[dnsQueryLen++] = 0;
        query[dnsQueryLen++] = 1;
        query[dnsQueryLen++] = 0;
        query[dnsQueryLen++] = 0;
        query[dnsQueryLen++] = 0;
        query[dnsQueryLen++] = 0;
        query[dnsQueryLen++] = 0;
        query[dnsQueryLen++] = 0;

        // Each non-empty label is written as a length byte followed by the low 8 bits of each
        // character. Empty labels, such as the one from a leading dot, are skipped, so dnsQueryLen
        // can end below the array size; only dnsQueryLen bytes are sent.
        for (int labelIndex = 0; labelIndex < domainSplit.length; ++labelIndex) {
            String part = domainSplit[labelIndex];
            if (part != null && part.length() > 0) {
                int partLen = part.length();
                query[dnsQueryLen++] = (byte) partLen;
                char[] chars = part.toCharArray();

                for (int i = 0; i < partLen; ++i) {
                    query[dnsQueryLen++] = (byte) chars[i];
                }
            }
        }

        // name terminator, QTYPE A, QCLASS IN
        query[dnsQueryLen++] = 0;
        query[dnsQueryLen++] = 0;
        query[dnsQueryLen++] = 1;
        query[dnsQueryLen++] = 0;
        query[dnsQueryLen++] = 1;
        // Stays 0 only if both send and receive succeed; any nonzero value makes the method return
        // null.
        byte resultCode = 0;
        byte[] response = null;
        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
            // If nothing arrives within 3000 ms, receive throws SocketTimeoutException, an
            // IOException, so the code falls into the resultCode 6 branch.
            socket.setSoTimeout(3000);
            DatagramPacket request = new DatagramPacket(query, dnsQueryLen, dnsServer, 53);
            socket.send(request);

            // DatagramSocket discards anything past these 1024 bytes, so a longer reply arrives
            // truncated and the bounds checks below may reject it.
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            socket.receive(reply);
            int respLen = reply.getLength();
            response = new byte[respLen];

            for (int i = 0; i < respLen; ++i) {
                response[i] = reply.getData()[i];
            }
        } catch (UnknownHostException e) {
            resultCode = 3;
        } catch (SocketException e) {
            e.printStackTrace();
            resultCode = 5;
        } catch (IOException e) {
            e.printStackTrace();
            resultCode = 6;
        } finally {
            // The socket is closed on every path, including after exceptions.
            if (socket != null) {
                socket.close();
            }
        }

        // A reply is accepted only if it has a full 12-byte header, the same transaction id and
        // the response bit (0x80 of byte 2) set.
        if (resultCode == 0 && response != null && response.length >= 12 && response[0] == DNS_QUERY_HEADER[0] && response[1] == DNS_QUERY_HEADER[1] && (response[2] & 0x80) == 128) {
            // The counts are big-endian 16-bit values: bytes 0x00 and 0x02 give 2.
            int questionCount = (response[4] & 0xFF) << 8 | (response[5] & 0xFF);
            if (questionCount == 0) {
                return null;
            } else {
                int answerCount = (response[6] & 0xFF) << 8 | (response[7] & 0xFF);
                if (answerCount == 0) {
                    return null;
                } else {
                    int offset = 12;

                    // Each question is a name followed by 4 bytes of type and class, which are
                    // skipped.
                    for (int i = 0; i < questionCount; ++i) {
                        offset = skipName(response, offset);
                        if (offset < 0) {
                            return null;
                        }

                        offset += 4;
                    }

                    ArrayList ipList = new ArrayList();

                    for (int i = 0; i < answerCount; ++i) {
                        // names may be plain labels or compressed name pointers
                        offset = skipName(response, offset);
                        // After the name, each answer has 10 fixed bytes: type 2, class 2, TTL 4
                        // and data length 2.
                        if (offset < 0 || offset + 10 > response.length) {
                            return null;
                        }

                        int ansType = (response[offset] & 0xFF) << 8 | (response[offset + 1] & 0xFF);
                        // Skips type, class and TTL so that offset points at the data length.
                        offset += 8;
                        int ansLen = (response[offset] & 0xFF) << 8 | (response[offset + 1] & 0xFF);
                        offset += 2;
                        if (offset + ansLen > response.length) {
                            return null;
                        }
                        // Type 1 is an A record; other record types are stepped over by ansLen at
                        // the end of the loop without being added.
                        if (ansType == 1) {
                            if (offset + 4 > response.length) {
                                return null;
                            }
                            int[] ipv4 = new int[4];

                            for (int j = 0; j < 4; ++j) {
                                // Java bytes are signed, so a byte of -64 becomes 192 after adding
                                // 256.
                                ipv4[j] = response[offset + j];
                                if (ipv4[j] < 0) {
                                    ipv4[j] += 256;
                                }
                            }

                            ipList.add(ipv4[0] + "." + ipv4[1] + "." + ipv4[2] + "." + ipv4[3]);
                        }

                        offset += ansLen;
                    }
                    // The list can be empty if no answer is an A record; execute then treats this
                    // as success with an empty ip_list.
                    return ipList;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the offset just past a DNS name, or -1 if the name runs off the array. A zero byte
     * ends the name, and a byte with both top bits set starts a 2-byte pointer. For example, bytes
     * 1,'a',0 starting at 0 return 3, and 0xC0,0x0C at 0 returns 2.
     */
    private static int skipName(byte[] data, int offset) {
        while (offset >= 0 && offset < data.length) {
            int len = data[offset] & 0xFF;
            if (len == 0) {
                return offset + 1;
            }
            if ((len & 0xC0) == 0xC0) {
                return offset + 2 <= data.length ? offset + 2 : -1;
            }
            offset += len + 1;
        }
        return -1;
    }

    @Override
    public void execute() {
        // The start time is taken before any checks, so event_total_time covers the whole call.
        long startTime = System.currentTimeMillis();
        if (this.status == TaskStatus.TODO.getCode()) {
            this.status = TaskStatus.DOING.getCode();
        } else if (this.status == TaskStatus.DOING.getCode()) {
            this.status = TaskStatus.REDO.getCode();
        } else if (this.status != TaskStatus.REDO.getCode()) {
            Logger.error(this.logTag, String.format("[LdnsTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", this.taskId, this.status));
            this.status = TaskStatus.FAILED.getCode();
            this.errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getCode();
            return;
        }

        Logger.info(this.logTag, String.format("[LdnsTask.executeTask] Taskid=%d Begin,Current status is %d ", this.taskId, this.status));
        Logger.info(this.logTag, String.format("[LdnsTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s", this.taskId, this.taskId, this.taskName, this.taskType, this.params.toString()));

        try {
            // runCount is increased before the check, so with maxRunCount N the (N+1)th call
            // discards the task.
            ++this.runCount;
            if (this.runCount > ProbeConfig.maxRunCount) {
                Logger.error(this.logTag, String.format("[LdnsTask.executeTask] Taskid=%d Discard: it has run %d times", this.taskId, this.runCount));
                this.status = TaskStatus.DISCARD.getCode();
                this.errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();
                return;
            }

            // This may also insert dnsIp as "local" when it is missing.
            if (!this.checkParamValid()) {
                Logger.error(this.logTag, String.format("[LdnsTask.executeTask] Taskid=%d Failed: checkParamValid false", this.taskId));
                this.status = TaskStatus.FAILED.getCode();
                this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                return;
            }

            ArrayList ipList = null;
            StringBuilder builder = new StringBuilder();
            // Reset so that a failure code from an earlier run does not carry into this one.
            this.errorCode = ErrorCode.SUCCESS.getCode();
            // The match ignores case. The system resolver returns every address for the host, so
            // IPv6 addresses can appear here too.
            if (((String) this.params.get("dnsIp")).compareToIgnoreCase("local") == 0) {
                InetAddress[] addrs = InetAddress.getAllByName((String) this.params.get("host"));

                for (int index = 0; index < addrs.length; ++index) {
                    InetAddress inetAddress = addrs[index];
                    builder.append(inetAddress.getHostAddress());
                    builder.append(",");
                }
            } else {
                // dnsIp may be a literal or a name; if getByName cannot resolve it, it throws
                // UnknownHostException, which the catch below turns into FAILED.
                ipList = this.queryDnsServer((String) this.params.get("host"), InetAddress.getByName((String) this.params.get("dnsIp")));
                if (ipList != null) {
                    Iterator iterator = ipList.iterator();

                    while (iterator.hasNext()) {
                        String ip = (String) iterator.next();
                        builder.append(ip);
                        builder.append(",");
                    }
                } else {
                    // no answer: the server timed out, failed, or sent a malformed or empty reply
                    this.errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getCode();
                }
            }

            // Written on both success and failure; after a null answer it is an empty string.
            this.reportData.put("ip_list", builder.toString());
            this.status = this.errorCode == ErrorCode.SUCCESS.getCode() ? TaskStatus.DONE.getCode() : TaskStatus.FAILED.getCode();
        } catch (Exception e) {
            Logger.error(this.logTag, String.format("[LdnsTask.executeTask] Fail:%s", e.toString()));
            this.status = TaskStatus.FAILED.getCode();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
        } finally {
            Logger.info(this.logTag, String.format("[LdnsTask.executeTask] Taskid=%d End!", this.taskId));
            long endTime = System.currentTimeMillis();
            this.reportData.put("event_code", String.valueOf(this.errorCode));
            this.reportData.put("event_total_time", String.valueOf(endTime - startTime));
        }

    }

    /**
     * Fails only for a null map or a missing host. A missing dnsIp is filled in with "local",
     * which changes this task's own params.
     */
    public boolean checkParamValid() {
        if (this.params == null) {
            return false;
        } else if (!this.params.containsKey("host")) {
            return false;
        } else if (!this.params.containsKey("dnsIp")) {
            this.params.put("dnsIp", "local");
            return true;
        } else {
            return true;
        }
    }

    @Override
    public void report() {
        Logger.info(this.logTag, "report status=" + String.valueOf(this.status));
        // Uploads only once the status is final, not pending and not yet uploaded. Switching to
        // UPLOAD blocks a second upload and keeps executeNextTask from picking the task again.
        if (this.status != TaskStatus.UPLOAD.getCode() && this.status != TaskStatus.REDO.getCode() && this.status != TaskStatus.DOING.getCode() && this.status != TaskStatus.TODO.getCode()) {
            ReportManager.getInstance().report(this.taskType, this.reportData);
            this.status = TaskStatus.UPLOAD.getCode();
        }
    }
}

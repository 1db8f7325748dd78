package com.tencent.kgvmp.f.task;

import com.tencent.kgvmp.f.base.Task;
import com.tencent.kgvmp.transceiver.report.ReportManager;
import com.tencent.kgvmp.f.net.EventId;
import com.tencent.kgvmp.f.status.ErrorCode;
import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.f.status.TaskStatus;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.transceiver.TransceiverManager;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRangeTask extends Task
{
    private boolean started = false;

    /**
     * Copies hashMap into a fresh params map, so the defaults that checkParamValid adds later do
     * not change the caller's map. Every report key is pre-filled with an empty string so that a
     * report sent after an early failure still carries the full key set.
     */
    public HttpRangeTask(String taskName,long taskid, String tasktype,HashMap hashMap){
        this.taskName = taskName;
        this.taskId = taskid;
        this.taskType = tasktype;

        params = new HashMap();
        params.putAll(hashMap);
        reportData = new HashMap();

        reportData.put("taskid",String.valueOf(taskid));
        reportData.put("event_id", EventId.getId());
        reportData.put("event_type", taskName);

        reportData.put("client_addr","");
        reportData.put("network_type","");
        reportData.put("server_addr","");
        reportData.put("local_dns","");
        reportData.put("domain_url","");
        reportData.put("file_range","");

        reportData.put("method","");
        reportData.put("src_md5","");
        reportData.put("src_filesize","");
        reportData.put("src_filetotal","");
        reportData.put("src_nwsinfo","");

        reportData.put("dst_md5","");
        reportData.put("dst_filesize","");
        reportData.put("dst_location","");
        reportData.put("dst_filetotal","");
        reportData.put("dst_nwsinfo","");

        reportData.put("dns_resolve_time","");
        reportData.put("connect_time","");
        reportData.put("download_time","");
        reportData.put("dst_httpcode","");

        reportData.put("event_code","");
        reportData.put("event_total_time","");
    }

    @Override
    public void execute() {
        // startTime feeds event_total_time in the finally block, so the total covers validation as
        // well as the network request.
        long startTime = System.currentTimeMillis();

        if(status == TaskStatus.TODO.getCode()) {
            status = TaskStatus.DOING.getCode();
        }
        else if(status == TaskStatus.DOING.getCode()) {
            status = TaskStatus.REDO.getCode();
        }
        else if(status!= TaskStatus.REDO.getCode()) {
            Logger.warn(logTag, String.format("[HttpBoceTask.executeTask] Taskid=%d current status %d "+
                            "can not execute here,so this task is discarded!",
                    taskId,status));
            status = TaskStatus.FAILED.getCode();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getCode();
            // This return comes before the try, so the finally that writes event_code and
            // event_total_time does not run in this case.
            return;
        }
        Logger.info(logTag, String.format("[HttpBoceTask.executeTask] Taskid=%d Begin,Current status is %d ", taskId,status));
        Logger.info(logTag, String.format("[HttpBoceTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s",
                taskId, taskId, taskName, this.taskType, params.toString()));
        try{
            // runCount counts every attempt that passes the status check, including attempts that
            // later fail validation. For example, with maxRunCount 3 the fourth call is discarded
            // without running.
            runCount++;
            if(runCount>ProbeConfig.maxRunCount)
            {
                Logger.warn(logTag, String.format("[HttpBoceTask.executeTask] Taskid=%d Discard: it has run %d times", taskId,runCount));
                status = TaskStatus.DISCARD.getCode();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();
                return;
            }
            // Besides checking, checkParamValid fills empty defaults for extraInfo, srcFileTotal
            // and srcNwsInfo, which the reads below and the POST path use.
            if(!checkParamValid())
            {
                Logger.warn(logTag, String.format("[HttpBoceTask.executeTask] Taskid=%d Failed: checkParamValid false", taskId));
                status = TaskStatus.FAILED.getCode();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                return;
            }
            else
            {
                // These parses cannot fail here, because checkParamValid has already parsed both
                // values the same way.
                int rangeStart = Integer.valueOf((String)params.get("rangeStart"));
                int rangeEnd = Integer.valueOf((String)params.get("rangeEnd"));
                String url = (String)params.get("url");
                String method = (String)params.get("method");

                reportData.put("network_type",TransceiverManager.getInstance().netAccessType);
                // server_addr is cleared so a rerun does not keep an address from an earlier
                // attempt; the helpers set it again only after a completed read.
                reportData.put("server_addr","");
                reportData.put("local_dns",TransceiverManager.getInstance().dnsServer);
                reportData.put("domain_url",url);
                reportData.put("file_range",String.format("%d-%d", rangeStart, rangeEnd));
                reportData.put("method",method);

                reportData.put("src_md5",params.get("md5"));
                reportData.put("src_filesize",String.valueOf(rangeEnd - rangeStart + 1));
                reportData.put("src_filetotal",params.get("srcFileTotal"));
                reportData.put("src_nwsinfo",params.get("srcNwsInfo"));

                // These destination and timing fields are reset for the same reason, so a rerun
                // that fails early reports empty values rather than stale ones.
                reportData.put("dst_md5","");
                reportData.put("dst_filesize","");
                reportData.put("dst_location","");
                reportData.put("dst_filetotal","");
                reportData.put("dst_nwsinfo","");

                reportData.put("dns_resolve_time","");
                reportData.put("connect_time","");
                reportData.put("download_time","");

                // The span rangeEnd - rangeStart must lie in 0..maxRangeBytes-1, so a request covers
                // 1 to maxRangeBytes bytes. For example, rangeStart 10 and rangeEnd 19 gives a span
                // of 9 and a src_filesize of 10.
                if((rangeEnd-rangeStart<0) || (rangeEnd-rangeStart>(ProbeConfig.maxRangeBytes - 1)))
                {
                    Logger.warn(logTag, String.format("[HttpBoceTask.executeTask] Taskid=%d Failed: response range error", taskId));
                    status = TaskStatus.FAILED.getCode();
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                    return;
                }
                // A headInfo that is not valid JSON yields an empty or partial header map rather
                // than an error, so the request still goes out.
                HashMap headerInfoMap = parseHeaderMap((String)params.get("headInfo"));

                byte[] buffer = null;
                // errorCode is set to SUCCESS before the call because the helper only ever
                // overwrites it on failure, so the status below becomes DONE exactly when the
                // helper's catch did not run. The MD5 is taken of the buffer even after a failure,
                // when it may hold only zeros or a partial read.
                if(method.compareToIgnoreCase("get") == 0) {
                    errorCode = ErrorCode.SUCCESS.getCode();
                    buffer = getPartRange(url, rangeStart, rangeEnd, headerInfoMap);
                    reportData.put("dst_md5",EventId.md5(buffer));
                    reportData.put("network_type",TransceiverManager.getInstance().netAccessType);
                    status = errorCode == ErrorCode.SUCCESS.getCode() ? TaskStatus.DONE.getCode() : TaskStatus.FAILED.getCode();
                }
                else if(method.compareToIgnoreCase("post") == 0) {
                    // The POST path differs only in passing extraInfo as the request body; the
                    // success test works the same way.
                    String extraInfo = (String)params.get("extraInfo");
                    errorCode = ErrorCode.SUCCESS.getCode();
                    buffer = postPartRange(url, rangeStart, rangeEnd, headerInfoMap,extraInfo);
                    reportData.put("dst_md5",EventId.md5(buffer));
                    reportData.put("network_type",TransceiverManager.getInstance().netAccessType);
                    status = errorCode == ErrorCode.SUCCESS.getCode() ? TaskStatus.DONE.getCode() : TaskStatus.FAILED.getCode();
                }
                else {
                    // Methods other than GET and POST, compared without regard to case, fail as
                    // invalid parameters.
                    Logger.warn(logTag, String.format("[HttpBoceTask.executeTask] Taskid=%d Failed: unsupport method", taskId));
                    status = TaskStatus.FAILED.getCode();
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                    return;
                }
            }
        }
        catch(Exception e) {
            // Any other runtime exception ends here as an unknown failure, for example a
            // ClassCastException when extraInfo is not a string.
            status = TaskStatus.FAILED.getCode();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
            Logger.warn(logTag, String.format("[HttpBoceTask.executeTask] Taskid=%d Fail:\n%s", taskId,e.toString()));
        }
        finally {
            // The finally also runs for the returns inside the try, so discarded, invalid and
            // failed runs all record event_code and event_total_time.
            Logger.info(logTag, String.format("[HttpBoceTask.executeTask] Taskid=%d End! ", taskId));
            reportData.put("event_code",String.valueOf(errorCode));
            reportData.put("event_total_time",String.valueOf(System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Returns false at the first rule that fails: params must hold a type key, a method of at
     * least two characters, a 32-character md5, an http or https URL, numeric range bounds and a
     * headInfo key. For type and headInfo only the presence of the key is checked.
     */
    public boolean checkParamValid(){
        if(params == null) {
            return false;
        }
        if(!params.containsKey("type")){
            return false;
        }
        if((!params.containsKey("method")) ||
                (params.get("method") == null) ||
                (((String)params.get("method")).length() < 2) ){
            return false;
        }
        if((!params.containsKey("md5")) ||
                (params.get("md5") == null) ||
                (((String)params.get("md5")).length() != 32) ){
            return false;
        }
        if( !((!params.containsKey("url")) ||
                (params.get("url") == null) ||
                (((String)params.get("url")).length() < 1) ||
                (!((String)params.get("url")).toLowerCase().startsWith("http://"))&&(!((String)params.get("url")).toLowerCase().startsWith("https://")))
        ){
            try{
                // A missing or non-numeric rangeStart or rangeEnd throws here and is turned into
                // false. Each bound must lie in 0..maxRangeBytes inclusive.
                int rangeStart = Integer.valueOf((String)params.get("rangeStart"));
                if((rangeStart > ProbeConfig.maxRangeBytes) ||(rangeStart<0)) {
                    return false;
                }
                int rangeEnd = Integer.valueOf((String)params.get("rangeEnd"));
                if((rangeEnd > ProbeConfig.maxRangeBytes) ||(rangeEnd<0)) {
                    return false;
                }
            }
            catch(Exception e){
                e.printStackTrace();
                return false;
            }
        }else{
            return false;
        }
        if(!params.containsKey("headInfo")){
            return false;
        }
        // These three keys are optional and get empty defaults by changing params itself, so later
        // reads see an empty string instead of null. A key that is present with a null value is
        // left as null.
        if(!params.containsKey("extraInfo")){
            params.put("extraInfo","");
        }
        if(!params.containsKey("srcFileTotal")){
            params.put("srcFileTotal","");
        }
        if(!params.containsKey("srcNwsInfo")){
            params.put("srcNwsInfo","");
        }

        return true;
    }

    @Override
    public void report() {
        Logger.info(logTag,"report status="+String.valueOf(status));
        // Nothing is sent while the task is pending or running, or after it was already uploaded.
        // Any other status, such as DONE, FAILED or DISCARD, is reported once, after which UPLOAD
        // blocks a repeat.
        if( (status == TaskStatus.UPLOAD.getCode())||
                (status == TaskStatus.REDO.getCode())||
                (status == TaskStatus.DOING.getCode())||
                (status == TaskStatus.TODO.getCode())){
            return;
        }
        ReportManager.getInstance().report(taskType,reportData);
        status = TaskStatus.UPLOAD.getCode();
    }

    /**
     * Turns a JSON object string into header name and value pairs, skipping keys whose value is
     * JSON null. Because the return sits in finally, the caller always gets a map: after a
     * JSONException it holds whatever entries were added before the failure, and any other
     * exception thrown in the try is discarded as well.
     */
    HashMap parseHeaderMap(String headerInfo)
    {
        HashMap headerInfoMap = new HashMap<String,String>();
        try {
            JSONObject jsonObjectHeaderInfo = new JSONObject(headerInfo);
            Iterator i = jsonObjectHeaderInfo.keys();
            while (i.hasNext()) {
                String name = (String)i.next();
                if(!jsonObjectHeaderInfo.isNull(name))
                    headerInfoMap.put(name , jsonObjectHeaderInfo.getString(name));
            }
        } catch (JSONException e) {
            Logger.warn(ProbeConfig.sdkTag, "[HttpBoceTask.generateHeaderMap]ERROR\n"+e.toString());
        }finally {
            return headerInfoMap;
        }
    }

    /**
     * The buffer holds the smaller of the inclusive span and maxRangeBytes bytes. It is returned even
     * when the request fails, and any bytes not read stay zero.
     */
    public byte[] getPartRange(String urlStr, int rangeStart, int rangeEnd, HashMap headerMap) {
        // 注意maxRangeBytes长度，最大只取maxRangeBytes
        byte[] receivedData = new byte[rangeEnd - rangeStart + 1>ProbeConfig.maxRangeBytes?ProbeConfig.maxRangeBytes:rangeEnd - rangeStart + 1 ];

        // 记录时间点
        long startTime = 0;

        URL url;
        // connection and in start as null so the finally can tell which resources were opened
        // before a failure.
        HttpURLConnection connection = null;
        BufferedInputStream in = null;
        try {
            url = new URL(urlStr);
            long connectStartTime=System.currentTimeMillis();

            // request to find server ip addrress
            InetAddress.getByName(url.getHost());

            // The lookup result is not used; only its duration is kept as dns_resolve_time. An
            // unknown host throws there and skips every later measurement.
            reportData.put("dns_resolve_time",String.valueOf(System.currentTimeMillis()-connectStartTime));

            long dnsFindFinishTick=System.currentTimeMillis();
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(ProbeConfig.readTimeoutMs);
            connection.setReadTimeout(ProbeConfig.uploadTimeoutMs);
            // Caller headers are applied first and Range after them, so a Range entry in headInfo
            // is replaced by the task's own range.
            Set<String> headerKeys = headerMap.keySet();
            for (String headerKey : headerKeys) {
                connection.setRequestProperty(headerKey, (String) headerMap.get(headerKey));
            }
            // The range is inclusive at both ends, so rangeStart 0 and rangeEnd 99 asks for 100
            // bytes.
            connection.setRequestProperty(
                    "Range",
                    String.format("bytes=%d-%d", rangeStart, rangeEnd));
            connection.connect();

            // connect_time covers both creating the connection object and the connect() call.
            reportData.put("connect_time",String.valueOf(System.currentTimeMillis()-dnsFindFinishTick));

            startTime = System.currentTimeMillis();
            // getContentLength returns -1 when the server sends no length, and that value is
            // reported as it is.
            int fileTotalSize = connection.getContentLength();

            reportData.put("dst_filesize",String.valueOf(fileTotalSize));
            reportData.put("dst_location",connection.getURL().toExternalForm());
            // The response code is read before getInputStream, which throws for an error status,
            // so dst_httpcode is already recorded when the catch marks the request as failed.
            reportData.put("dst_httpcode",String.valueOf(connection.getResponseCode()));

            // Both header values are copied only when the server sent them; otherwise the empty
            // defaults remain.
            if(connection.getHeaderFields().containsKey("content-range")){
                reportData.put("dst_filetotal",String.valueOf(connection.getHeaderField("content-range")));
            }

            if(connection.getHeaderFields().containsKey("x-nws-log-uuid")){
                reportData.put("dst_nwsinfo",String.valueOf(connection.getHeaderField("x-nws-log-uuid")));
            }

            in = new BufferedInputStream(connection.getInputStream());

            // Reads until the buffer is full or the body ends.
            int got = 0, n;
            // A body longer than the buffer is cut off at the buffer size. For example, a 50-byte
            // body read into a 100-byte buffer stops when read returns -1 with got at 50.
            while (got < receivedData.length && (n = in.read(receivedData, got, receivedData.length - got)) > 0) {
                got += n;
            }
            reportData.put("download_time",String.valueOf(System.currentTimeMillis()-startTime));

            // The host comes from connection.getURL(), which can differ from urlStr after a
            // redirect, and it is resolved again to get the address that is reported.
            InetAddress tmpaddr = InetAddress.getByName(connection.getURL().getHost());

            reportData.put("server_addr",tmpaddr.getHostAddress());
            // A colon in the textual address marks IPv6, which selects the client's IPv6 address
            // for client_addr.
            if(tmpaddr.getHostAddress().contains(":")){
                //使用ipv6 返回
                reportData.put("client_addr",TransceiverManager.getInstance().clientIpv6);
            }
            else{
                reportData.put("client_addr",TransceiverManager.getInstance().clientIp);
            }

            // in is set to null after closing so the finally does not close it a second time.
            in.close();
            in = null;
        } catch (Exception e) {
            Logger.warn(ProbeConfig.sdkTag, "[HttpBoceTask.getPartRange]ERROR\n"+e.toString());
            // This overwrite is the only way execute learns of the failure; the partly filled
            // buffer is still returned below.
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getCode();
        } finally {
            if(in != null)
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            // disconnect runs on every path once a connection object exists.
            if(connection != null)
                connection.disconnect();
        }

        return receivedData;
    }

    /**
     * This mirrors getPartRange but sends extraInfo as the request body. It records the host name
     * rather than the address as server_addr, and does not read content-range or x-nws-log-uuid.
     */
    public  byte[] postPartRange(String urlStr, int rangeStart, int rangeEnd, HashMap headerMap, String extraInfo) {
        // 注意maxRangeBytes长度，最大只取maxRangeBytes
        byte[] receivedData = new byte[rangeEnd - rangeStart + 1>ProbeConfig.maxRangeBytes?ProbeConfig.maxRangeBytes:rangeEnd - rangeStart + 1 ];

        // 记录时间点
        long startTime = 0;

        URL url;
        HttpURLConnection connection = null;
        BufferedInputStream in = null;
        try {
            url = new URL(urlStr);
            long connectStartTime=System.currentTimeMillis();

            // request to find server ip addrress
            InetAddress.getByName(url.getHost());

            reportData.put("dns_resolve_time",String.valueOf(System.currentTimeMillis()-connectStartTime));

            long dnsFindFinishTick=System.currentTimeMillis();
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(ProbeConfig.readTimeoutMs);
            connection.setReadTimeout(ProbeConfig.readTimeoutMs);
            Set<String> headerKeys = headerMap.keySet();
            for (String headerKey : headerKeys) {
                connection.setRequestProperty(headerKey, (String) headerMap.get(headerKey));
            }

            connection.setRequestProperty(
                    "Range",
                    String.format("bytes=%d-%d", rangeStart, rangeEnd));

            // The method and output settings must be made before connect(), because request
            // settings cannot change once the connection is made.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            connection.connect();

            reportData.put("connect_time",String.valueOf(System.currentTimeMillis()-dnsFindFinishTick));

            // startTime is taken before the body is written, so download_time here also includes
            // the time to send extraInfo.
            startTime = System.currentTimeMillis();

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // getBytes uses the platform default charset. A null extraInfo would throw here and be
            // reported as an HTTP failure.
            out.write(extraInfo.getBytes());
            out.flush();
            out.close();

            int fileTotalSize = connection.getContentLength();

            reportData.put("dst_filesize",String.valueOf(fileTotalSize));
            reportData.put("dst_location",connection.getURL().toExternalForm());
            reportData.put("dst_httpcode",String.valueOf(connection.getResponseCode()));

            in = new BufferedInputStream(connection.getInputStream());

            int got = 0, n;
            while (got < receivedData.length && (n = in.read(receivedData, got, receivedData.length - got)) > 0) {
                got += n;
            }
            // The stream is closed before download_time is taken, so the time to close counts
            // toward download_time here but not in getPartRange.
            in.close();
            in = null;

            reportData.put("download_time",String.valueOf(System.currentTimeMillis()-startTime));

            InetAddress tmpaddr = InetAddress.getByName(connection.getURL().getHost());

            reportData.put("server_addr",tmpaddr.getHostName());

        } catch (Exception e) {
            Logger.warn(ProbeConfig.sdkTag, "[HttpBoceTask.postPartRange]ERROR\n"+e.toString());
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getCode();
        } finally {
            if(in != null)
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            if(connection != null)
                connection.disconnect();
        }
        return receivedData;

    }
}

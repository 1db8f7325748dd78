/*
 * Reads the cloud's task reply into public fields. parse fills code, message and client address,
 * plus one CloudTaskMessage per task, copying each task's content as string pairs.
 */
package com.tencent.kgvmp.transceiver.cloud;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud's task reply: {"code":0,"message":"...","clientip":"...","tasks":[{"name":"ping",
 * "taskid":7,"content":{"type":"...",...}}]}. clientip is the client's address as the cloud sees it.
 */
public class CloudResponse {
    public int code = -1;
    public String message = "";
    public String clientIp = "";
    public ArrayList<CloudTaskMessage> tasks = new ArrayList<CloudTaskMessage>();

    public void parse(JSONObject json) throws JSONException {
        // code is required, and a missing code throws JSONException. message and clientip fall
        // back to "" through optString.
        code = json.getInt("code");
        message = json.optString("message");
        clientIp = json.optString("clientip");
        JSONArray list = json.optJSONArray("tasks");
        // A missing tasks array leaves the list as it is. Every task needs name, taskid and
        // content, or parse throws with the tasks read so far already added. Tasks are appended,
        // so a second parse into the same object also keeps the first reply's tasks.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            CloudTaskMessage task = new CloudTaskMessage();
            task.name = item.getString("name");
            task.taskId = item.getLong("taskid");
            JSONObject content = item.getJSONObject("content");
            Iterator keys = content.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                task.content.put(key, content.getString(key));
            }
            tasks.add(task);
        }
    }
}

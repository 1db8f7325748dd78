// Stand-in for the probe SDK's cloud task server: answers each task query (a JSON POST with the
// user's openid) with the task list that the test or run has put in `tasks`, and the client's
// address as the server sees it.
package stubs.probe;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudTaskServer extends MiniHttpServer {
    /** The tasks handed out, each {"name", "taskid", "content": {...}}. */
    public final List<JSONObject> tasks = new CopyOnWriteArrayList<>();
    /** The query bodies received. */
    public final List<JSONObject> queries = new CopyOnWriteArrayList<>();

    public CloudTaskServer() throws Exception {
        super();
    }

    /** Adds a task of the given name and id; content alternates keys and values. */
    public void addTask(String name, long taskId, String... content) throws Exception {
        JSONObject map = new JSONObject();
        for (int i = 0; i + 1 < content.length; i += 2) {
            map.put(content[i], content[i + 1]);
        }
        tasks.add(new JSONObject().put("name", name).put("taskid", taskId).put("content", map));
    }

    @Override
    protected Response handle(Request request) throws Exception {
        JSONObject query = new JSONObject(new String(request.body, "UTF-8"));
        if (!"POST".equals(request.method) || query.optString("openid").isEmpty()) {
            return new Response(400, "application/json", "{\"code\":1,\"message\":\"bad query\"}".getBytes("UTF-8"));
        }
        queries.add(query);
        JSONObject reply = new JSONObject().put("code", 0).put("message", "ok")
                .put("clientip", request.remote).put("tasks", new JSONArray(tasks));
        return new Response(200, "application/json", reply.toString().getBytes("UTF-8"));
    }
}

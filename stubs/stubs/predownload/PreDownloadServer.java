// Stand-in for the SDK's predownload config server (not part of this project): a local HTTP server
// on 127.0.0.1 (port chosen at run time) that answers each POSTed form (app_name, channel_id,
// manufacturer, model, sdk_version, sdk_code) with {"ret":0,"data":[...]}, the channels the test or
// run has added for the form's app_name; a form without app_name gets ret 1, other requests 404,
// and all 503 while `down` is set.
package stubs.predownload;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.probe.MiniHttpServer;

public class PreDownloadServer extends MiniHttpServer {
    /** app_name -> its channels, each {"channel_id","channel_name","predown_path"}. */
    public final Map<String, List<JSONObject>> channels = new ConcurrentHashMap<>();
    /** While set, every request gets 503, as from a server that is down (the port stays taken). */
    public volatile boolean down = false;
    /** The forms received, in order. */
    public final List<Map<String, String>> forms = new CopyOnWriteArrayList<>();

    public PreDownloadServer() throws Exception {
        super();
    }

    public void addChannel(String appName, String id, String name, String path) throws Exception {
        channels.computeIfAbsent(appName, k -> new CopyOnWriteArrayList<>())
                .add(new JSONObject().put("channel_id", id).put("channel_name", name).put("predown_path", path));
    }

    @Override
    protected Response handle(Request request) throws Exception {
        if (down) {
            return new Response(503, "text/plain", new byte[0]);
        }
        if (!"POST".equals(request.method) || !"/predownload".equals(request.path)) {
            return new Response(404, "text/plain", new byte[0]);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(request.body, "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        forms.add(form);
        JSONObject answer = new JSONObject();
        String app = form.get("app_name");
        if (app == null) {
            answer.put("ret", 1).put("msg", "no app_name");
        } else {
            answer.put("ret", 0).put("data", new JSONArray(channels.getOrDefault(app, new CopyOnWriteArrayList<>())));
        }
        return new Response(200, "application/json", answer.toString().getBytes("UTF-8"));
    }
}

// Stand-in for the SDK's config server (not part of this project): a local HTTP server on
// 127.0.0.1 at a port chosen at run time. GET /config (and /debug) answers with the config JSON file
// that ships beside this file (config.json), GET /spa with spa.json; other requests get 404.
// pointSdkHere() sets the SDK's config address settings to this server.
package stubs.sdk;

import com.tencent.kgvmp.common.Constants;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.probe.MiniHttpServer;

public class ConfigServer extends MiniHttpServer {
    public static final String DIR = "stubs/stubs/sdk/";
    /** Each request as "path?query", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ConfigServer() throws Exception {
        super();
    }

    public ConfigServer pointSdkHere() {
        Constants.CONFIG_ADDRESS = url("/config?pkg=");
        Constants.MODE_CODE_CONFIG_ADDRESS = url("/config?mode=1&pkg=");
        Constants.ALT_CONFIG_ADDRESS = url("/config?alt=1&pkg=");
        Constants.debugConfigUrl = url("/debug?pkg=");
        Constants.SPA_CONFIG_ADDRESS = url("/spa?pkg=");
        Constants.ALT_SPA_CONFIG_ADDRESS = url("/spa?alt=1&pkg=");
        return this;
    }

    @Override
    protected Response handle(Request request) throws Exception {
        requests.add(request.path + "?" + request.query);
        String file = request.path.equals("/spa") ? "spa.json"
                : request.path.equals("/config") || request.path.equals("/debug") ? "config.json" : null;
        if (file == null) {
            return new Response(404, "text/plain", new byte[0]);
        }
        return new Response(200, "application/json", Files.readAllBytes(Paths.get(DIR + file)));
    }
}

// Stand-in for the probe SDK's redis URL endpoint: GET ?domain=<base64 host name> answers the
// address of the DNS server that asked the authoritative server about that name (as the DNS
// responder stand-in records it), or an empty body when none has.
package stubs.probe;

import java.util.Base64;
import java.util.Map;

public class RedisEndpoint extends MiniHttpServer {
    private final Map<String, String> askers;

    /** askers: host name to the address of the resolver that asked for it. */
    public RedisEndpoint(Map<String, String> askers) throws Exception {
        super();
        this.askers = askers;
    }

    @Override
    protected Response handle(Request request) throws Exception {
        String domain = "";
        for (String pair : request.query.split("&")) {
            if (pair.startsWith("domain=")) {
                domain = new String(Base64.getDecoder().decode(pair.substring(7)), "UTF-8");
            }
        }
        return new Response(200, "text/plain", askers.getOrDefault(domain.toLowerCase(), "").getBytes("UTF-8"));
    }
}

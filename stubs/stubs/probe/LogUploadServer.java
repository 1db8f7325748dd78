// Stand-in for the probe SDK's log upload endpoint: takes a multipart/form-data POST of the signed
// fields and the zipped logs, checks the HMAC-SHA1 signature of the fields under its key, keeps
// what it received and answers {"res":true} when the signature checks, else {"res":false}.
package stubs.probe;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LogUploadServer extends MiniHttpServer {
    private static final String[] SIGNED = {"accounttype", "appid", "clienttype", "dstname", "gameid", "openid", "stime", "type"};
    private final String key;
    /** Fields and file of the last upload whose signature checked. */
    public volatile Map<String, String> fields;
    public volatile byte[] file;

    public LogUploadServer(String key) throws Exception {
        super();
        this.key = key;
    }

    @Override
    protected Response handle(Request request) throws Exception {
        String type = request.headers.getOrDefault("content-type", "");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(request.body, "ISO-8859-1");
        Map<String, String> parts = new HashMap<>();
        byte[] upload = null;
        for (String part : body.split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            int nameStart = head.indexOf("name=\"") + 6;
            String field = head.substring(nameStart, head.indexOf('"', nameStart));
            if (field.equals("file")) {
                upload = value.getBytes("ISO-8859-1");
            } else {
                parts.put(field, new String(value.getBytes("ISO-8859-1"), "UTF-8"));
            }
        }
        StringBuilder src = new StringBuilder();
        for (String field : SIGNED) {
            src.append(src.length() == 0 ? "" : "&").append(field).append('=').append(parts.get(field));
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        StringBuilder sig = new StringBuilder();
        for (byte b : mac.doFinal(src.toString().getBytes("UTF-8"))) {
            sig.append(String.format("%02x", b & 0xFF));
        }
        boolean ok = upload != null && sig.toString().equals(parts.get("sig"));
        if (ok) {
            fields = parts;
            file = upload;
        }
        return new Response(200, "application/json", ("{\"res\":" + ok + "}").getBytes("UTF-8"));
    }
}

// Stand-in for the CDN file server of the http probe: serves one file at /file by GET or POST,
// honouring "Range: bytes=a-b" (206 with content-range), and writes its header names in lower case.
package stubs.probe;

import java.util.Arrays;
import java.util.UUID;

public class RangeFileServer extends MiniHttpServer {
    private final byte[] file;

    public RangeFileServer(byte[] file) throws Exception {
        super();
        this.file = file;
    }

    @Override
    protected Response handle(Request request) throws Exception {
        if (!request.path.equals("/file")) {
            return new Response(404, "text/plain", "not found".getBytes("UTF-8"));
        }
        String range = request.headers.get("range");
        if (range == null) {
            return new Response(200, "application/octet-stream", file);
        }
        String[] bounds = range.substring(range.indexOf('=') + 1).split("-");
        int start = Integer.parseInt(bounds[0].trim());
        int end = Math.min(Integer.parseInt(bounds[1].trim()), file.length - 1);
        if (start > end) {
            Response response = new Response(416, "text/plain", new byte[0]);
            response.headers.put("content-range", "bytes */" + file.length);
            return response;
        }
        Response response = new Response(206, "application/octet-stream", Arrays.copyOfRange(file, start, end + 1));
        response.headers.put("content-range", "bytes " + start + "-" + end + "/" + file.length);
        response.headers.put("x-nws-log-uuid", UUID.randomUUID().toString());
        return response;
    }
}

// Base of the local HTTP stand-ins of the probe servers (cloud task server, redis endpoint,
// range file server, log upload endpoint): a plain socket server on 127.0.0.1 that writes header
// names exactly as given, one request per connection.
package stubs.probe;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MiniHttpServer implements Closeable {
    public static class Request {
        public String method, path, query, remote;
        /** Header names in lower case. */
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];
    }

    public static class Response {
        public int status = 200;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.body = body;
            headers.put("content-type", type);
        }
    }

    private final ServerSocket server;

    protected MiniHttpServer() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    protected abstract Response handle(Request request) throws Exception;

    public int port() {
        return server.getLocalPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                InputStream in = socket.getInputStream();
                Request request = new Request();
                request.remote = socket.getInetAddress().getHostAddress();
                String[] line = readLine(in).split(" ");
                request.method = line[0];
                String target = line[1];
                int q = target.indexOf('?');
                request.path = q < 0 ? target : target.substring(0, q);
                request.query = q < 0 ? "" : target.substring(q + 1);
                for (String header; !(header = readLine(in)).isEmpty(); ) {
                    int colon = header.indexOf(':');
                    request.headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
                }
                // Only content-length sets the body size, so a chunked request body is not decoded
                // and is read as empty.
                int length = Integer.parseInt(request.headers.getOrDefault("content-length", "0"));
                request.body = in.readNBytes(length);
                Response response;
                try {
                    response = handle(request);
                } catch (Exception e) {
                    response = new Response(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                }
                // Each response uses the reason phrase X and closes the connection after one
                // exchange, so a keep-alive client has to reconnect.
                StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " X\r\n");
                response.headers.put("content-length", String.valueOf(response.body.length));
                response.headers.put("connection", "close");
                for (Map.Entry<String, String> h : response.headers.entrySet()) {
                    head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
                }
                OutputStream out = socket.getOutputStream();
                out.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));
                out.write(response.body);
                out.flush();
            } catch (Exception e) {
                // a broken request or the server closing; go on with the next one
            }
        }
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (Exception e) {
        }
    }
}

// Stand-in for the KOG socket, the local socket a game-tuning service on some devices listens on
// (not part of this project): a listener on 127.0.0.1 that takes the SDK's connection, keeps each
// game info line the SDK sends, and sends the service's system info lines to it.
package stubs.vendor;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KogSocketListener implements Closeable {
    private final ServerSocket server;
    private volatile Socket client;
    /** Each line the SDK sent, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    /** Listens on the given port, or on a free one for 0. */
    public KogSocketListener(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public boolean isConnected() {
        return client != null;
    }

    private void serve() {
        try {
            client = server.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                received.add(line);
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Sends one line of system info to the connected SDK. */
    public void send(String line) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }
}

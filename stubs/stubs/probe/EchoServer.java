// Stand-in for the probe SDK's boce echo servers: a UDP and a TCP echo server on 127.0.0.1, each on
// a port chosen at start, sending back every datagram and every byte received.
package stubs.probe;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoServer implements Closeable {
    private final DatagramSocket udp;
    private final ServerSocket tcp;

    public EchoServer() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(0, local);
        tcp = new ServerSocket(0, 50, local);
        start(this::echoUdp);
        start(this::acceptTcp);
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    private static void start(Runnable loop) {
        Thread thread = new Thread(loop, "EchoServer");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A datagram longer than 2048 bytes comes back cut to 2048, because receive drops the rest.
     */
    private void echoUdp() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (Exception e) {
                // closed, or one bad packet
            }
        }
    }

    private void acceptTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                start(() -> {
                    try (Socket s = socket) {
                        InputStream in = s.getInputStream();
                        OutputStream out = s.getOutputStream();
                        byte[] buffer = new byte[2048];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            out.flush();
                        }
                    } catch (Exception e) {
                        // the client went away
                    }
                });
            } catch (Exception e) {
                // closed
            }
        }
    }

    @Override
    public void close() {
        udp.close();
        try {
            tcp.close();
        } catch (Exception e) {
        }
    }
}

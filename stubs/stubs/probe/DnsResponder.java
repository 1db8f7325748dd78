// Stand-in for a DNS server (the task's DNS server of the ldns probe, and the authoritative server
// of the session host names): answers UDP A queries for the names in `records` and records which
// address asked for each name in `askers`.
package stubs.probe;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DnsResponder implements Closeable {
    /** Host name (lower case) to its IPv4 addresses. */
    public final Map<String, List<String>> records = new ConcurrentHashMap<>();
    /** Host name (lower case) to the address of the last client that asked for it. */
    public final Map<String, String> askers = new ConcurrentHashMap<>();
    private final DatagramSocket socket;

    public DnsResponder(int port) throws Exception {
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "DnsResponder");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = answer(packet.getData(), packet.getLength(), packet.getAddress().getHostAddress());
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a query that can't be read
            }
        }
    }

    private byte[] answer(byte[] q, int length, String asker) throws Exception {
        // the question: labels up to the zero byte, then QTYPE and QCLASS
        StringBuilder name = new StringBuilder();
        int offset = 12;
        while (q[offset] != 0) {
            int len = q[offset] & 0xFF;
            name.append(name.length() == 0 ? "" : ".").append(new String(q, offset + 1, len, "ISO-8859-1"));
            offset += len + 1;
        }
        int questionEnd = offset + 5;
        int qtype = (q[offset + 1] & 0xFF) << 8 | (q[offset + 2] & 0xFF);
        String host = name.toString().toLowerCase();
        askers.put(host, asker);
        List<String> ips = qtype == 1 ? records.get(host) : null;
        int count = ips == null ? 0 : ips.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q, 0, 2);
        out.write(new byte[]{(byte) 0x81, (byte) (ips == null && !records.containsKey(host) ? 0x83 : 0x80), 0, 1, 0, (byte) count, 0, 0, 0, 0});
        out.write(q, 12, questionEnd - 12);
        for (int i = 0; i < count; i++) {
            // a pointer to the name in the question, type A, class IN, TTL 60, 4 bytes of address
            out.write(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4});
            out.write(InetAddress.getByName(ips.get(i)).getAddress());
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        socket.close();
    }
}

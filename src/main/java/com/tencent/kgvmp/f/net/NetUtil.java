package com.tencent.kgvmp.f.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.log.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;

public class NetUtil {
    /** "v4", "v6", "v4v6" after the global addresses of the device, or "" with none. */
    public static String getNetworkProtocol() {
        boolean v4 = false, v6 = false;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr.isLinkLocalAddress() || addr.isLoopbackAddress()) {
                        continue;
                    }
                    v4 |= addr instanceof Inet4Address;
                    v6 |= addr instanceof Inet6Address;
                }
            }
        } catch (Exception e) {
            Logger.error(ProbeConfig.sdkTag, "[NetUtil.getNetworkProtocol] " + e);
        }
        return (v4 ? "v4" : "") + (v6 ? "v6" : "");
    }

    /** The active network's type name in lower case, such as "wifi" or "mobile"; "none" without one. */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            return info.getTypeName().toLowerCase();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /** Every address of host; empty when it does not resolve. */
    public static ArrayList<String> getIpAddresses(String host) {
        ArrayList<String> ips = new ArrayList<String>();
        try {
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                ips.add(addr.getHostAddress());
            }
        } catch (Exception e) {
            Logger.error(ProbeConfig.sdkTag, "[NetUtil.getIpAddresses] " + host + ": " + e);
        }
        return ips;
    }

    /**
     * Sends count datagrams of content to ip:port and waits for each echo. Element 0 is the
     * connect time in ms, then one "send;receive" (ms) per packet, receive "0" without a reply.
     */
    public static ArrayList<String> sendUdpClient(String ip, String port, int count, String content) {
        ArrayList<String> results = new ArrayList<String>();
        DatagramSocket socket = null;
        try {
            long start = System.nanoTime();
            socket = new DatagramSocket();
            socket.setSoTimeout(ProbeConfig.readTimeoutMs);
            socket.connect(new InetSocketAddress(InetAddress.getByName(ip), Integer.parseInt(port)));
            results.add(elapsed(start));
            byte[] data = content.getBytes();
            for (int i = 0; i < count; i++) {
                start = System.nanoTime();
                socket.send(new DatagramPacket(data, data.length));
                String send = elapsed(start);
                String receive;
                try {
                    socket.receive(new DatagramPacket(new byte[1024], 1024));
                    receive = elapsed(start);
                } catch (Exception e) {
                    receive = "0";
                }
                results.add(send + ";" + receive);
            }
        } catch (Exception e) {
            Logger.error(ProbeConfig.sdkTag, "[NetUtil.sendUdpClient] " + e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return results;
    }

    /** As sendUdpClient, over one TCP connection; each packet waits for its echo in full. */
    public static ArrayList<String> sendTcpClient(String ip, String port, int count, String content) {
        ArrayList<String> results = new ArrayList<String>();
        Socket socket = new Socket();
        try {
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(InetAddress.getByName(ip), Integer.parseInt(port)), ProbeConfig.connectTimeoutMs);
            socket.setSoTimeout(ProbeConfig.readTimeoutMs);
            results.add(elapsed(start));
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            byte[] data = content.getBytes();
            byte[] buffer = new byte[data.length];
            for (int i = 0; i < count; i++) {
                start = System.nanoTime();
                out.write(data);
                out.flush();
                String send = elapsed(start);
                String receive = "0";
                try {
                    int got = 0, n = 0;
                    while (got < data.length && (n = in.read(buffer, got, data.length - got)) > 0) {
                        got += n;
                    }
                    if (got == data.length) {
                        receive = elapsed(start);
                    }
                } catch (Exception e) {
                    // no echo in time
                }
                results.add(send + ";" + receive);
            }
        } catch (Exception e) {
            Logger.error(ProbeConfig.sdkTag, "[NetUtil.sendTcpClient] " + e);
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
        return results;
    }

    private static String elapsed(long startNanos) {
        return String.valueOf((System.nanoTime() - startNanos) / 1000000f);
    }
}

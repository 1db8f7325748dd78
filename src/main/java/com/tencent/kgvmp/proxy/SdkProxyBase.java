/*
 * Sends game info to a vendor service over a connected socket and passes the service's replies to
 * the game. onInfo and forwardInfo build a map, onMap turns the map into one message, and
 * onMessage writes that message as a UTF-8 line. The subclass's connect must set socket first:
 * while it is null, sending does nothing and registering fails. registerVmpCallback starts one
 * reader thread, which hands each incoming line to the current callback until the stream ends or
 * fails.
 */
package com.tencent.kgvmp.proxy;

import android.content.Context;

import com.tencent.kgvmp.VmpCallback;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.handler.MessageHelper;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.report.ResultCode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

/**
 * Base of the vendors reached through a local socket. Game info goes out as one JSON line each;
 * each line the vendor sends is system info for the registered callback.
 */
public abstract class SdkProxyBase extends BaseProxy {

    protected Thread thread;

    /**
     * volatile so that threads other than the one that sets it see the latest socket.
     */
    volatile Socket socket;

    VmpCallback vmpCallback;

    private Thread readThread;

    public abstract void connect(AvailabilityListener callback);

    /**
     * Gives the KOG port by default; a subclass that reaches another service overrides it.
     */
    int socketPort() {
        return Constants.KOG_SOCKET_PORT;
    }

    @Override
    public ResultCode registerVmpCallback(Context context, VmpCallback callback) {
        if (socket == null) {
            return ResultCode.SOCKET_NOT_CONNECTED;
        }
        this.vmpCallback = callback;
        // Only the first successful call starts the reader; later calls just replace the callback,
        // and the running reader picks it up on its next line. The field stays set after the
        // reader ends, so no new reader is started then.
        if (readThread == null) {
            readThread = new Thread(this::readLines, "tgpa_socket_read");
            readThread.start();
        }
        return ResultCode.VMP_SUCCESS;
    }

    private void readLines() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            // readLine returns null when the vendor closes its side, which ends the thread. Lines
            // that arrive before a callback is set are dropped.
            while ((line = reader.readLine()) != null) {
                if (vmpCallback != null) {
                    vmpCallback.notifySystemInfo(line);
                }
            }
        } catch (Exception e) {
            Logger.debug(Constants.LOG_TAG, "socket proxy: read exception.");
        }
    }

    @Override
    public void onInfo(int key, String value) {
        onMap(MessageHelper.buildInfoMap(key, value, getType()));
    }

    @Override
    public void onMap(HashMap map) {
        onMessage(MessageHelper.buildMessage(map, getType()));
    }

    @Override
    public synchronized void onMessage(String message) {
        // Skips null and anything of two characters or fewer, such as "{}", so no empty message is
        // written.
        if (socket == null || message == null || message.length() <= 2) {
            return;
        }
        // The method is synchronized on the proxy, so messages sent from different threads never
        // interleave within a line.
        try {
            OutputStream out = socket.getOutputStream();
            // The trailing newline makes each message exactly one line.
            out.write((message + "\n").getBytes("UTF-8"));
            out.flush();
        } catch (Exception e) {
            Logger.debug(Constants.LOG_TAG, "socket proxy: send exception.");
        }
    }

    @Override
    public void forwardInfo(int key, String value) {
        // Forwarded info takes the same path as the proxy's own info.
        onInfo(key, value);
    }

    @Override
    public void forwardMap(HashMap map) {
        onMap(map);
    }
}

/*
 * Receives HMS push callbacks and logs each one: notification events, pass-through message bodies
 * decoded as UTF-8, connection state and tokens. Each callback logs first and then passes the same
 * arguments to the base receiver. The Bundle form of onPushMsg returns whatever the base returns.
 * showToast shows a toast from a short-lived background thread, and writeToFile appends lines to a
 * file on external storage; neither is called from these callbacks.
 */
package com.tencent.hlfish;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.huawei.hms.support.api.push.PushReceiver;

import java.io.FileWriter;
import java.io.IOException;

public class HuaweiReceiver extends PushReceiver {
    private static final String TAG = "HuaweiReceiver";

    /**
     * 当收到通知栏消息时，会调用此接口
     */
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);

        String str = "通知栏被点击: " + " " + event;

        Log.i(TAG, str);
    }

    /**
     * 当收到透传消息时，会调用此接口
     */
    @Override
    public boolean onPushMsg(Context context, byte[] bytes, Bundle extras) {

        try {

            // Any failure while decoding or logging, including a null byte array, is caught here
            // so that the base call below still runs.
            String content = new String(bytes, "UTF-8");
            String str = "收到PUSH透传消息,消息内容为:   " + content;
            Log.i(TAG, str);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPushMsg(context, bytes, extras);
    }

    /**
     * 当收到透传消息时，会调用此接口
     */
    @Override
    public void onPushMsg(Context context, byte[] bytes, String token) {

        try {
            String content = new String(bytes, "UTF-8");
            String str = "收到PUSH透传消息,消息内容为: " + content;
            Log.i(TAG, str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPushMsg(context, bytes, token);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        Log.i(TAG, "push连接状态: " + pushState);
        super.onPushState(context, pushState);
    }

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        Log.i(TAG, "token返回: " + token);
        super.onToken(context, token, extras);
    }

    @Override
    public void onToken(Context context, String token) {
        Log.i(TAG, "token返回: " + token);
        super.onToken(context, token);
    }

    public void showToast(final String toast, final Context context)
    {
        // Toast needs a Looper on the calling thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new thread has no Looper. Preparing one here lets both the Toast and the
                // Handler below attach to it.
                Looper.prepare();
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                // The thread ends once the toast has had time to show and hide.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // quitSafely lets messages that are already due run before the loop stops,
                        // and this ends the thread.
                        Looper.myLooper().quitSafely();
                    }
                }, 3500);
                // Blocks here, handling the toast's messages, until the delayed quit fires about
                // 3.5 seconds later.
                Looper.loop();
            }
        }).start();
    }


    private void writeToFile(String content) {

        String filePath = Environment.getExternalStorageDirectory() + "/huawei.txt";


        try {
            // The file is opened in append mode, so each call adds one CRLF-terminated line to the
            // end of the file instead of replacing it.
            FileWriter fw = new FileWriter(filePath, true);
            fw.write(content + "\r\n");
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }
}

// Stand-in for Huawei's push receiver base (vendor push service, not rebuilt): the callbacks the
// app's receiver overrides. A broadcast carrying a "pushMsg" byte[] or a "deviceToken" is handed
// to onPushMsg or onToken.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {
    public enum Event {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (extras.getByteArray("pushMsg") != null) {
            onPushMsg(context, extras.getByteArray("pushMsg"), extras);
        } else if (extras.getString("deviceToken") != null) {
            onToken(context, extras.getString("deviceToken"), extras);
        }
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        return false;
    }

    public void onPushMsg(Context context, byte[] msg, String token) {
    }

    public void onPushState(Context context, boolean pushState) {
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public void onToken(Context context, String token) {
    }
}

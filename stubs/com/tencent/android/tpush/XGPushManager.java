// Stand-in for the XG push SDK's manager (push service, not rebuilt): keeps the bound accounts and
// tags on this device and the activity in front. With no push server here, a bind gets no answer.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class XGPushManager {
    public static final Set<String> accounts = new LinkedHashSet<>();
    public static final Set<String> tags = new LinkedHashSet<>();
    public static Activity startedActivity;

    public static void appendAccount(Context context, String account, XGIOperateCallback callback) {
        accounts.add(account);
    }

    public static void setTag(Context context, String tag) {
        tags.add(tag);
    }

    public static void deleteTag(Context context, String tag) {
        tags.remove(tag);
    }

    /** Returns the clicked notification the activity was opened from: none here. */
    public static Object onActivityStarted(Activity activity) {
        startedActivity = activity;
        return null;
    }

    public static void onActivityStoped(Activity activity) {
        if (startedActivity == activity) {
            startedActivity = null;
        }
    }
}

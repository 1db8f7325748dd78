package com.tencent.hlfish;

import android.content.Context;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.tencent.mm.opensdk.utils.Log;

/**
 * Meizu push receiver. Every callback only writes a log line and keeps no state.
 */
public class MeizuReceiver extends MzPushMessageReceiver {

    /*
     *@deprecated 注册结果回调
     * @param context 上下文
     * @param pushId pushId 应用推送平台的 id。
     */
    @Deprecated
    @Override
    public void onRegister(Context context, String pushId) {
        // The push id is only logged, not stored.
        Log.i("MzPushMessageReceiver", "onRegister: " + pushId);

    }

    /**
     * 应用收到消息
     *
     * @param context 应用上下文
     * @param message 透传消息
     */
    @Override
    public void onMessage(Context context, String message) {
        // The pass-through message is logged as-is and not parsed.
        Log.i("MzPushMessageReceiver", "onMessage: " + message);
    }

    /**
     * 取消注册结果回调
     * 该方法已经废弃。
     *
     * @param context       应用上下文
     * @param success 取消注册的结果
     */
    @Deprecated
    @Override
    public void onUnRegister(Context context, boolean success) {
        Log.i("MzPushMessageReceiver", "onUnRegister: " + success);

    }

    /**
     * 接收通知栏消息回调
     *
     * @param context                应用上下文
     * @param title                  通知栏标题
     * @param content                通知栏内容
     * @param selfDefineContentString 用户自定义内容
     */
    public void onNotificationArrived(Context context, String title, String content,
                                      String selfDefineContentString) {
        // Without @Override, the compiler does not check that these three notification methods
        // match the superclass callbacks.
        Log.i("MzPushMessageReceiver", "onNotificationArrived " + "title " + title + "content " +
                content + " selfDefineContentString " + selfDefineContentString);

    }

    /**
     * 用户点击通知栏消息回调
     *
     * @param context                应用上下文
     * @param title                  通知栏标题
     * @param content                通知栏内容
     * @param selfDefineContentString 用户自定义内容
     */
    public void onNotificationClicked(Context context, String title, String content,
                                      String selfDefineContentString) {
        // Clicks are only logged, and no activity is opened here.
        Log.i("MzPushMessageReceiver", "onNotificationClicked " + "title " + title + "content " +
                content + " selfDefineContentString " + selfDefineContentString);

    }

    /**
     * 用户删除通知栏消息回调
     *
     * @param context                应用上下文
     * @param title                  通知栏标题
     * @param content                通知栏内容
     * @param selfDefineContentString 用户自定义内容
     */
    public void onNotificationDeleted(Context context, String title, String content,
                                      String selfDefineContentString) {
        Log.i("MzPushMessageReceiver", "onNotificationDeleted " + "title " + title + "content " +
                content + " selfDefineContentString " + selfDefineContentString);

    }

    /**
     * 检查通知栏和透传消息开关状态回调
     * @param context                应用上下文
     * @param pushSwitchStatus       开关状态值
     */
    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
        // Status objects are logged through their toString().
        Log.i("MzPushMessageReceiver", "onRegister: " + pushSwitchStatus);

    }

    /**
     * 应用向推送服务器发送注册请求的反馈结果
     * @param context                应用上下文
     * @param registerStatus         注册的状态值
     */
    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        Log.i("MzPushMessageReceiver", "onRegister: " + registerStatus);

    }

    /**
     * 应用向推送服务器发送订阅请求的反馈结果
     * @param context            应用上下文
     * @param subAliasStatus     订阅别名的反馈状态实体
     */
    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
        Log.i("MzPushMessageReceiver", "onRegister: " + subAliasStatus);

    }

    /**
     * 应用向推送服务器发送订阅请求的反馈结果
     * @param context            应用上下文
     * @param subTagsStatus      订阅标签的反馈状态实体
     */
    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
        Log.i("MzPushMessageReceiver", "onRegister: " + subTagsStatus);
    }

    /**
     * 取消向推送服务器发送注册请求的反馈结果
     * @param context                  应用上下文
     * @param unRegisterStatus         取消注册的状态值
     */
    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        // Only logs; no local cleanup follows unregistration.
        Log.i("MzPushMessageReceiver", "onUnRegisterStatus: " + unRegisterStatus);
    }
}

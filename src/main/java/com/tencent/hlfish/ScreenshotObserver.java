/*
 * Detects screenshots by watching the external images MediaStore collection and reporting a new
 * image whose path looks like a screenshot. The caller must construct it, call init to create the
 * observer on a background HandlerThread, then start to register it and stop to unregister it. On
 * each change the observer checks storage read permission through PermissionUtils and reads the
 * newest image row. The listener hears about the image only if it was added within the detection
 * window, its path contains a screenshot keyword, and it differs from the last path reported.
 */
package com.tencent.hlfish;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

public class ScreenshotObserver {
    private static final String TAG = "GCDK.ScreenshotContentObserver";

    /**
     * Detection window in seconds; matchTime converts both sides to milliseconds.
     */
    private static final long DEFAULT_DETECT_SCREENSHOT_SECONDS = 2;

    /**
     * Newest first, so moveToFirst lands on the most recently added image.
     */
    private static final String SORT_ORDER = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC";

    private ContentObserver contentObserver;

    private Context context;

    /**
     * Last reported path, compared case-insensitively to drop repeat notifications for the same
     * file.
     */
    private String lastObservePath;

    private IOnScreenshotTakenListener listener;

    private Activity activity;

    /**
     * A null context leaves every field null, so start and stop then do nothing.
     */
    public ScreenshotObserver(Context context, final IOnScreenshotTakenListener listener, Activity activity) {
        if (context == null) return;
        this.context = context;
        this.listener = listener;
        this.activity = activity;
    }

    public void init() {
        // The observer's handler runs on this thread, so the MediaStore query in onChange stays
        // off the main thread.
        HandlerThread handlerThread = new HandlerThread("content_observer");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        contentObserver = new ContentObserver(handler) {

            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
            }


            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Without read permission the listener gets onScreenshotCheckPermission(false) and
                // no query runs.
                boolean check = PermissionUtils.checkPermission(activity, PermissionUtils.CODE_READ_EXTERNAL_STORAGE);
                if (!check) {
                    Log.i("ScreenCapture", "Check READ_EXTERNAL_STORAGE false");
                    if (listener != null) {
                        listener.onScreenshotCheckPermission(false);
                    }
                    return;
                }
                Cursor cursor = null;
                //查询最后一张图片
                try {
                    // A null uri queries the whole collection; a uri outside the external images
                    // collection leaves the cursor null, so nothing is reported.
                    if (uri == null) {
                        cursor = context.getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED},
                                null, null, SORT_ORDER);

                    } else {
                        if (uri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                            cursor = context.getContentResolver().query(
                                    uri,
                                    new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED},
                                    null, null, SORT_ORDER);
                        }
                    }
                    //如果找到说明已查到资料
                    if (cursor != null && cursor.moveToFirst()) {
                        //从第一行开始，查询所需的一栏数据（MediaStore.Images.Media.DATA）就是图片存储的真实地址，MediaStore.Images.Media.DATE_ADDED图片添加时间
                        String screenshotPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        // DATE_ADDED is in seconds, which is why matchTime multiplies by 1000.
                        long screenshotTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                        //如果是截屏则做重复图片“过滤”（如果上一张跟这张图片一样，他就不用显示了）和回调接口
                        if (matchTime(screenshotTime) && matchPath(screenshotPath)) {
                            if (screenshotPath != null) {
                                // A repeat notification for the same file returns here; the
                                // finally block still closes the cursor.
                                if (screenshotPath.equalsIgnoreCase(lastObservePath)) {
                                    return;
                                }
                                lastObservePath = screenshotPath;
                            }
                            if (listener != null)
                                listener.onScreenshotTaken(screenshotPath);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    //关闭表单
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                super.onChange(selfChange, uri);
            }
        };
    }

    /**
     * 'SCREENSHOT' match time
     */
    private boolean matchTime(long screenshotTime) {
        // E.g. now 1,000,003,000 ms and DATE_ADDED 1,000,002 s: the difference is 1,000 ms, under
        // 2,000, so it matches. A timestamp ahead of the clock gives a negative difference and
        // matches too.
        return System.currentTimeMillis() - screenshotTime * 1000 < DEFAULT_DETECT_SCREENSHOT_SECONDS * 1000;
    }

    private static final String SCREENSHOT_NAME_EN = "screenshot";
    private static final String SCREENSHOT_NAME_CN = "截屏";

    /**
     * 'SCREENSHOT' match path
     */
    private boolean matchPath(String screenshotPath) {
        // A null path throws here; onChange catches it and reports nothing.
        screenshotPath = screenshotPath.toLowerCase();
        // Lower-casing first lets "Screenshot_…" match the English keyword; the Chinese keyword is
        // matched as written.
        if (screenshotPath.contains(SCREENSHOT_NAME_EN) || screenshotPath.contains(SCREENSHOT_NAME_CN)) {
            return true;
        }
        return false;
    }


    /**
     * Must follow init, otherwise contentObserver is null and nothing is registered. Descendant
     * notifications are on, so changes to single image URIs also trigger onChange.
     */
    public void start() {
        try {
            if (context != null) {
                if (contentObserver != null) {
                    context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                                                                         contentObserver);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering leaves the HandlerThread created in init running.
     */
    public void stop() {
        try {
            if (context != null) {
                if (contentObserver != null) {
                    context.getContentResolver().unregisterContentObserver(contentObserver);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface IOnScreenshotTakenListener {
        void onScreenshotTaken(String path);

        void onScreenshotCheckPermission(boolean success);
    }

}

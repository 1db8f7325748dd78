/*
 * Static helpers that connect calling code to Android services, sharing one static context that
 * init sets and most methods read without a null check. The video path runs in order: PlayVideo
 * launches VideoActivity, PlayVideoImpl builds and starts mediaPlayer on a surface, and
 * changeVideoSize reads that player's dimensions to resize the SurfaceView. NotifyUnityVideoOver
 * then releases the player, cancels the stored timeout handler, may relaunch a fixed component,
 * finishes s_mediaPlayerActivity and clears context. The remaining methods report storage, memory,
 * package and network facts, or start installs and downloads through intents.
 */
package com.tencent.systemutility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.tencent.hlfish.HLFish;
import com.tencent.hlfish.Util;
import com.tencent.hlfish.VideoActivity;

import java.io.IOException;
import java.util.Arrays;

/**
 * All state is static, so every caller shares one player, one timeout handler, one registered
 * activity and one context.
 */
public class PackageOperation {
    /**
     * Set by init and set back to null by NotifyUnityVideoOver when a media-player activity was
     * registered, so init must run again before any method that dereferences it.
     */
    static Context context;
    /**
     * Resolves a layout resource by name in the given context's own package; getIdentifier yields
     * 0 when no layout of that name exists, and the static context field is not used here.
     */
    public static int getLayoutResIDByName( Context context, final String pVariableName)
    {
        return context.getResources().getIdentifier(pVariableName, "layout", context.getPackageName());
    }
    
    /**
     * The activity stays referenced through the static field until NotifyUnityVideoOver clears it.
     */
    public static void init(Activity activity_)
    {
        Log.d("Unity", "PackageOperation::init");
        context = activity_;
    }
    
    /**
     * Only launches VideoActivity with the path under the "videoPath" extra; no playback or asset
     * access happens here.
     */
    public static void PlayVideo(String videoPath)
    {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("videoPath", videoPath);
        context.startActivity(intent);
    }
    
    /**
     * Resizes the SurfaceView so the video covers it with its aspect ratio kept; one dimension
     * matches the surface and the other overflows, and Gravity.CENTER splits the overflow evenly.
     * It needs mediaPlayer already created by PlayVideoImpl, and on devices whose brand is HONOR
     * it leaves the layout unchanged. The handler is stored so NotifyUnityVideoOver can cancel its
     * pending messages.
     */
    public static void changeVideoSize(Activity currentActivity, SurfaceView sur, Handler videoTimeoutHandler) {
    	s_videoTimeoutHandler = videoTimeoutHandler;
    	
        Log.i("hlfish", "Unity : video changeVideoSize");
        int surfaceWidth = sur.getWidth();
        int surfaceHeight = sur.getHeight();

        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();


        Log.i("hlfish", "Unity : changeVideoSize surfaceWidth :" + surfaceWidth+"surfaceHeight"+surfaceHeight+" videoWidth "+videoWidth +" videoHeight "+videoHeight);
       
       String brand = Build.BRAND;
        Log.i("hlfish", "Unity : changeVideoSize manufacturer :" + brand);
        
        if (!brand.equalsIgnoreCase("HONOR"))
        {
	        // The float casts keep the ratios fractional; integer division would turn 1920/1080
	        // into 1.
	        boolean isSurfaceWiderThanVideo = ((float)surfaceWidth / surfaceHeight) > ((float)videoWidth / videoHeight);
	
	       
	        int videoHeightNew;
	        int videoWidthNew;
	        if (isSurfaceWiderThanVideo)
	        {
	          Log.i("hlfish","Unity : isSufaceWithRateBig");
	          // Example: surface 2340x1080 (ratio 2.17) and video 1920x1080 (1.78) take this
	          // branch, giving width 2340 and height 1080/1920*2340 = 1316 after truncation, 236
	          // pixels taller than the surface.
	          videoWidthNew = surfaceWidth;
	          videoHeightNew =  (int) ((float) videoHeight / videoWidth * videoWidthNew);
	        }
	        else
	        {
			  // Example: a portrait surface 1080x1920 (0.56) with video 1920x1080 (1.78) lands
			  // here, giving height 1920 and width 1920/1080*1920 = 3413 after truncation.
			  videoHeightNew = surfaceHeight;
			  videoWidthNew = (int) ((float) videoWidth / videoHeight * videoHeightNew);
	        }
	        Log.i("hlfish", "Unity : changeVideoSize videoWidth :" + videoWidthNew+" videoHeight "+videoHeightNew);
	        FrameLayout.LayoutParams lpNew = new FrameLayout.LayoutParams(videoWidthNew,videoHeightNew, Gravity.CENTER);
	
	        Log.i("hlfish", "Unity : changeVideoSize videoWidth lpNew:" + lpNew.width+" videoHeight "+lpNew.height  + " left " + lpNew.leftMargin +  " right " + lpNew.rightMargin +  " gravity " + lpNew.gravity);
	        sur.setLayoutParams(lpNew);
        }
        
        Log.i("hlfish", "Unity : changeVideoSize end");
    }
    
    /**
     * Assigned by changeVideoSize; NotifyUnityVideoOver empties its queue and resets it to null.
     */
    private static Handler s_videoTimeoutHandler = null;
    /**
     * Creates a new player on each call, binds it to the holder, reads the video from an APK
     * asset, prepares synchronously and starts. Errors during playback and normal completion both
     * end in NotifyUnityVideoOver.
     */
    public static void PlayVideoImpl( SurfaceHolder sholder, String videoPath)
    {
        Log.i("hlfish", "PlayVideoImpl : videoPath is:" + videoPath);
        try{
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay( sholder );
            sholder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
            mediaPlayer.reset();
            // openFd only works for assets stored uncompressed in the APK; otherwise it throws and
            // the IOException handler below logs it.
            AssetFileDescriptor afd = context.getAssets().openFd(videoPath);
            // The start offset and length limit the player to this asset's slice of the APK file.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Scaling with cropping fills the surface, which fits the cover-style sizing that
            // changeVideoSize applies.
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    Log.i("hlfish", "Unity : mediaPlayer onError is:" + what);
                    Log.d("hlfish", "Error: " + what + "," + extra);                    
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and teardown is not triggered twice by the player.
                    NotifyUnityVideoOver();
                    return true;
                }
            } );
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    Log.i("hlfish", "Unity : video is played over."); 
                    NotifyUnityVideoOver();
                }
            });
            // prepare blocks until the source is ready and must come before start.
            mediaPlayer.prepare();
            mediaPlayer.start();
        }catch( IllegalArgumentException e ){
            Log.i("hlfish", "Unity : IllegalArgumentException is encountered.");
            e.printStackTrace();
        }catch( SecurityException e ){
            Log.i("hlfish", "Unity : SecurityException is encountered.");
            e.printStackTrace();
        }catch( IllegalStateException e ){
            Log.i("hlfish", "Unity : IllegalStateException is encountered.");
            e.printStackTrace();
        }catch( IOException e ){
            Log.i("hlfish", "Unity : IOException is encountered.");
            e.printStackTrace();
        }catch( Exception e ){
            Log.i("hlfish", "Unity : Exception is encountered.");
            e.printStackTrace();
        }
        Log.i("hlfish", "Unity : videoPath started:" + videoPath);
    }

    /**
     * Public and never given a non-null value in this class; NotifyUnityVideoOver finishes it and
     * resets it to null.
     */
    public static Activity s_mediaPlayerActivity = null;
    /**
     * Holds the player from PlayVideoImpl until NotifyUnityVideoOver releases it and sets it to
     * null.
     */
    static MediaPlayer mediaPlayer;
    
    /**
     * Ends playback and unwinds video state. A second call finds every field null and does nothing
     * beyond logging, so repeated calls from error, completion or timeout paths are harmless.
     */
    public static void NotifyUnityVideoOver()
    {
        Log.i("hlfish", "Unity : NotifyUnityVideoOver enter");
        if (mediaPlayer != null)
        {
            // Setting the field to null after release keeps later calls from touching the released
            // player.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (s_videoTimeoutHandler != null)
        {
            Log.i("hlfish", "Unity : NotifyUnityVideoOver removeCallbacksAndMessages");
            // A null token removes every pending callback and message on the handler, so a queued
            // timeout cannot fire after playback has ended.
            s_videoTimeoutHandler.removeCallbacksAndMessages(null);
        }
        s_videoTimeoutHandler = null;
        if (s_mediaPlayerActivity != null) {
          Log.i("hlfish", "Unity : s_mediaPlayerActivity is..." + s_mediaPlayerActivity.getClass());
          // Exact class comparison: a subclass of HLFish still counts as different and takes the
          // relaunch path.
          if (!(s_mediaPlayerActivity.getClass().equals(HLFish.class))) {
            if (context != null) {
               Log.i("hlfish", "Unity : s_mediaPlayerActivity context is..." + context.getClass());
            } else {
               Log.i("hlfish", "Unity : s_mediaPlayerActivity context is null");
            }
            if (context != null && !context.getClass().equals(HLFish.class)) {
             Log.i("hlfish", "Unity : start main activity... ");
                try {
                      // Starts from the intent that launched the context activity so its extras
                      // carry over, then rewrites action, categories and target.
                      Intent intent = ((Activity)context).getIntent();
                      if (intent == null) {
                          Log.i("hlfish", "Unity : start main activity not intent... ");
                          intent =  new Intent();
                      }
                      Log.i("hlfish", "Unity : start main activity intent... ");
                      Log.i("hlfish","NotifyUnityVideoOver intent detail  "+intentToString(intent));
                      intent.setAction(Intent.ACTION_MAIN);
                      intent.removeCategory(Intent.CATEGORY_DEFAULT);
                      intent.addCategory(Intent.CATEGORY_LAUNCHER);
                      intent.setComponent(null);
                      // An explicit component makes the intent target that class whatever its
                      // action and categories say.
                      intent.setComponent(new ComponentName("com.tencent.hlfish","com.onevcat.uniwebview.AndroidPlugin"));
                      // CLEAR_TASK takes effect only together with NEW_TASK; together they clear
                      // the target task before the activity starts.
                      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                              | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                      // Sets "playVideo" to false for the launched activity to read.
                      intent.putExtra("playVideo", false);
                      Log.i("hlfish","NotifyUnityVideoOver intent detail after "+intentToString(intent));
                      context.startActivity(intent);
                } catch (Exception e) {
                     Log.i("hlfish PackageOperation",e.getMessage());
                }
              }
          }
          // Finishes only if not already finishing; overridePendingTransition(0, 0) suppresses the
          // exit animation.
          if (!s_mediaPlayerActivity.isFinishing()) {
            Log.i("hlfish", "call VideoActivity.finish");
            s_mediaPlayerActivity.finish();
            s_mediaPlayerActivity.overridePendingTransition(0, 0);
          }
          s_mediaPlayerActivity = null;
          // After this, methods that read context fail until init is called again.
          context = null;
        }
    }
    
    /**
     * Free bytes on the filesystem holding the path from Util.GetFilePath, computed as available
     * blocks times block size in long arithmetic. Example: 1,000,000 blocks of 4096 bytes gives
     * 4,096,000,000. Any exception yields 0, so 0 means either no space or failure.
     */
    public static long GetExternalSpaceAvailable(){
        long res = 0;
        try
        {
            StatFs stat = new StatFs(Util.GetFilePath(context));
            final long availableBlocks = stat.getAvailableBlocks();
            final long blockSize = stat.getBlockSize();
            res = availableBlocks*blockSize;
        }catch(Exception e){
            Log.i("hlfish","Unity : GetExternalSpaceAvailable exception encountered, exception is:" + e.toString());
            res = 0;
        }
        return res;
    }
    /**
     * Available system memory in whole MiB, truncated. Example: availMem 1,610,612,736 divided by
     * 1,048,576 gives 1536. Returns 0 if the activity service is absent.
     */
    public static int GetSystemMemoryAvailable()
    {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager)(context.getSystemService(Context.ACTIVITY_SERVICE));
            if (null == activityManager)
            {
                return 0;
    }
            activityManager.getMemoryInfo(info);
        return (int)(info.availMem / (1024*1024));
    }
    /**
     * Returns this package's sourceDir, the path of its installed APK, or an empty string when the
     * package manager, the application info or the lookup fails.
     */
    public static String GetInstalledApkPath()
    {
        PackageManager packageManager = context.getPackageManager();
        if (null == packageManager)
        {
            Log.d("Unity", "null == packageManager in GetInstalledApkPath.");
            return "";
        }
        try
        {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            if (null == appInfo)
            {
                Log.d("Unity", "null == appInfo in GetInstalledApkPath.");
                return "";
            }
            return appInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d("Unity", "context.getPackageName failed.");
        return "";
    }
    /**
     * Reads the integer meta-data entry "CHANNEL_DENGTA" and formats it as decimal text.
     * Bundle.getInt returns 0 when the key is missing or not an int, so that case yields "0". No
     * meta-data at all or any exception yields an empty string.
     */
    public static String GetInstalledApkChannelName()
        {
            PackageManager packageManager = context.getPackageManager();
            if (null == packageManager)
            {
                Log.d("Unity", "GetInstalledApkChannelName, null == packageManager");
                return "";
            }
            try
            {
               Log.d("Unity", "getPackageName:"+context.getPackageName());
               ApplicationInfo    appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
               if(null == appInfo.metaData)
              {
                  Log.d("Unity", "GetInstalledApkChannelName, null == ApplicationInfo");
                  return "";
             }
            String channel = String.format("%d", appInfo.metaData.getInt("CHANNEL_DENGTA"));
            Log.d("Unity", "GetInstalledApkChannelName, CHANNEL_DENGTA:"+channel);
              return channel;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("Unity", "GetInstalledApkChannelName, context.getPackageName failed.");
        return "";
}
    /**
     * Parses the archive at ApkPath itself rather than an installed package; the logged package
     * name plays no part in the result. Returns an empty string on failure; versionName can be
     * null if the archive's manifest has none.
     */
    public static String GetInstalledApkVersionName(String ApkPath){
        PackageManager packageManager = context.getPackageManager();
        if (null == packageManager)
        {
          Log.d("Unity", "GetInstalledApkVersionName, null == packageManager");
            return "";
        }
        try
        {
          Log.d("Unity", "getPackageName:"+context.getPackageName());
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(ApkPath, 0);
            if(null == packageInfo)
          {
              Log.d("Unity", "GetInstalledApkVersionName, null == packageInfo");
                return "";
            }
            return packageInfo.versionName;
    }catch(Exception e){
          e.printStackTrace();
      }
        Log.d("Unity", "GetInstalledApkVersionName, context.getPackageName failed.");
        return "";
    }
    
    /**
     * ACTION_VIEW with a file URI and the APK MIME type hands the file to the system installer;
     * NEW_TASK lets the start work from any context.
     */
    public static void InstallApk(String apkFilePath)
    {
        Log.d("Unity", "Enter java implementation InstallApk...");
        Intent installIntent = new Intent();
        installIntent.setDataAndType(Uri.parse("file://"+apkFilePath), "application/vnd.android.package-archive");
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setAction(Intent.ACTION_VIEW);
        context.startActivity(installIntent);
    }
    
    /**
     * Opens the store page for packageName through the market scheme; with no app handling that
     * scheme, startActivity throws ActivityNotFoundException, which is not caught here.
     */
    public static void InstallApkFromMarket(String packageName)
    {
        Log.d("Unity", "Enter java implementation InstallApkFromMarket...");
        Intent intent = new Intent(Intent.ACTION_VIEW);  
        intent.setData(Uri.parse("market://details?id="+packageName));  
        context.startActivity(intent);
    }
    
    /**
     * Return codes: -1 when there is no connectivity service or no active network, 0 for Wi-Fi, 1
     * for mobile, and 10000 for any other type such as Ethernet.
     */
    public static int GetNetworkType()
    {
        ConnectivityManager connManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
            if(null == connManager)
            {
                Log.d("Unity", "GetNetworkType, null == connManager");
                return -1;
            }
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (null == networkInfo)
            {
                Log.d("Unity", "GetNetworkType, null == networkInfo");
                return -1;
            }
        final int net_type = networkInfo.getType();
        if (ConnectivityManager.TYPE_WIFI == net_type)
            {
            return 0;
        }
        else if(ConnectivityManager.TYPE_MOBILE == net_type)
            {
            return 1;
        }
        
        return 10000;
    }
    
    /**
     * Returns -1 when there is no service or active network, 1 when the active network reports
     * available, and 0 otherwise.
     */
    public static int GetNetworkState()
    {
        ConnectivityManager connManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
            if(null == connManager)
            {
                Log.d("Unity", "GetNetworkType, null == connManager");
                return -1;
            }
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (null == networkInfo)
            {
                Log.d("Unity", "GetNetworkType, null == networkInfo");
                return -1;
            }
        
        if (networkInfo.isAvailable())
        {
            return 1;
        }
        
        return 0;
    }
    
    /**
     * Enqueues the URL with DownloadManager and registers a completion receiver for this one
     * download; when it succeeds, the saved file is passed to the installer as in InstallApk. Each
     * call registers its own receiver on the current context.
     */
    public static void DownloadUrl(String url)
    {
        Log.d("Unity", "Enter java implementation DownloadUrl...");
        DownloadManager downManager = (DownloadManager)(context.getSystemService(Context.DOWNLOAD_SERVICE));
        Uri uri = Uri.parse(url);
        DownloadManager.Request req = new DownloadManager.Request(uri);
        req.setTitle("\u6d93\u5b2d\u6d47");
        final long downloadId = downManager.enqueue(req);
        
        BroadcastReceiver onComplete = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                DownloadManager downloadManager = (DownloadManager)(context.getSystemService(Context.DOWNLOAD_SERVICE)); 
                String action = intent.getAction();   
                if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){   
                    // The extra defaults to 0 when absent; comparing against the captured id lets
                    // several downloads run at once, each receiver ignoring broadcasts for others.
                    long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);  
                    if (downId != downloadId) {
                        return;
                    }
                    // Each download's receiver handles its own completion once.
                    context.unregisterReceiver(this);
                    DownloadManager.Query query = new DownloadManager.Query();    
                    query.setFilterById(downId);  
                    Cursor c = downloadManager.query(query);  
                    // moveToFirst is false when the download record is gone; only
                    // STATUS_SUCCESSFUL leads to an install, and other statuses just close the
                    // cursor.
                    if(c.moveToFirst()){  
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));  
                        if(DownloadManager.STATUS_SUCCESSFUL==status){  
                            String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));  
                            Log.d("Unity", "[VersionUpdate]Saved to local file:"+filePath);
                            
                            Intent installIntent = new Intent();
                            installIntent.setDataAndType(Uri.parse("file://"+filePath), "application/vnd.android.package-archive");
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            installIntent.setAction(Intent.ACTION_VIEW);
                            context.startActivity(installIntent);
                        }  
                    }  
                    c.close();
                }   
            }
        };
        
        // Registering after enqueue is enough because the completion broadcast is sent only once
        // the download finishes.
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(onComplete, intentFilter);
    }
    
    /**
     * True only on API 14 or later when the device reports neither a permanent menu key nor a
     * hardware back key; false in every other case.
     */
    public static boolean HasSoftKeys()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            boolean hasMenuKey = ViewConfiguration.get(context)
                    .hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap
                    .deviceHasKey(KeyEvent.KEYCODE_BACK);
            if(!hasMenuKey && !hasBackKey){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }
    
    /**
     * The boolean result of setWifiEnabled is discarded, so the caller cannot tell whether the
     * change took effect.
     */
    public static void EnableWifi(boolean enabled)
    {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enabled);
    }
    
    /**
     * Log helper: the intent's own description followed by its extras from bundleToString; null
     * input gives null.
     */
    public static String intentToString(Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.toString() + " " + bundleToString(intent.getExtras());
    }

    /**
     * Formats a bundle as, for example, "Bundle[id=5, ids=[1, 2]]", with key order as keySet
     * iterates. Arrays go through Arrays.toString so their contents print instead of an identity
     * string, and nested bundles recurse. On an exception the partial text is still closed with
     * "]".
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder out = new StringBuilder("Bundle[");
        try {
            if (bundle == null) {
                out.append("null");
            } else {
                // The flag puts ", " only between entries, never before the first.
                boolean first = true;
                for (String key: bundle.keySet()) {
                    if (!first) {
                        out.append(", ");
                    }
                    out.append(key).append('=');
                    Object value = bundle.get(key);
                    if (value instanceof int[]) {
                        out.append(Arrays.toString((int[]) value));
                    } else if (value instanceof byte[]) {
                        out.append(Arrays.toString((byte[]) value));
                    } else if (value instanceof boolean[]) {
                        out.append(Arrays.toString((boolean[]) value));
                    } else if (value instanceof short[]) {
                        out.append(Arrays.toString((short[]) value));
                    } else if (value instanceof long[]) {
                        out.append(Arrays.toString((long[]) value));
                    } else if (value instanceof float[]) {
                        out.append(Arrays.toString((float[]) value));
                    } else if (value instanceof double[]) {
                        out.append(Arrays.toString((double[]) value));
                    } else if (value instanceof String[]) {
                        out.append(Arrays.toString((String[]) value));
                    } else if (value instanceof CharSequence[]) {
                        out.append(Arrays.toString((CharSequence[]) value));
                    } else if (value instanceof Parcelable[]) {
                        out.append(Arrays.toString((Parcelable[]) value));
                    } else if (value instanceof Bundle) {
                        out.append(bundleToString((Bundle) value));
                    } else {
                        out.append(value);
                    }
                    first = false;
                }
            }
        } catch (Exception e) {
            Log.i("HLFish MainActivity", e.getMessage());
        }
        out.append("]");
        return out.toString();
    }
}

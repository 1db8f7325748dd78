/*
 * Hosts the game's player activity on the Android side and offers a set of static helpers for the
 * game code. onCreate first decides whether to hand launch over to VideoActivity and finish at
 * once, or to do the full setup: screen flags, the first-launch asset copy, the screenshot
 * observer, TSDK, notch layout, push config and a broadcast receiver. Most static helpers work
 * through the shared `instance` field, which only that full setup path assigns. Other helpers read
 * the CPU and memory facts from sysfs and procfs files, copy assets to disk, relay permission
 * results, manage push accounts and tags, and restart or kill the process.
 */
package com.tencent.hlfish;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.gcloud.apkchannel.ApkChannelUtil;
import com.tencent.mm.opensdk.utils.Log;
import com.tencent.qgame.TSDK4CSharpHelper;
import com.tencent.qgame.apn.Global;
import com.tsf4g.apollo.ApolloPlayerActivity;
import com.tsf4g.apollo.plugin.msdk.ApolloPlatformInfo;
import com.tsf4g.apollo.plugin.msdk.ApolloPluginMsdk;
import com.tsf4g.apollo.report.CrashNotifyHandler;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Player activity and screenshot listener. Its static members carry state across calls from the
 * game side, so they live as long as the process and not just this activity.
 */
public class HLFish extends ApolloPlayerActivity implements ScreenshotObserver.IOnScreenshotTakenListener
{
	static {
		// Runs once when the class loads, so every listed native library is in memory before any
		// instance method runs; a missing library throws UnsatisfiedLinkError and the class cannot
		// be used.
		System.loadLibrary("MSDKSystem");
		System.loadLibrary("MsdkAdapter");
		System.loadLibrary("xlua");
		System.loadLibrary("gcloudcore");
		System.loadLibrary("gcloudarch");
		System.loadLibrary("apollo");
	}

	//通过反射把Activity.mCalled置为true，使框架对super调用的检查通过
	protected boolean MakeCall(){
		// Returns false only if the lookup or write fails, for example when the field is not
		// present on this platform level; callers then must not skip the super lifecycle call.
		try {
			Field localField = Activity.class.getDeclaredField("mCalled");
			localField.setAccessible(true);
			localField.set(this, true);
			Log.i("hlfish","HLFish MakeCall Field finish");
		} catch (Exception e) {
			Log.i("hlfish","HLFish MakeCall field error");
			return false;
		}
		Log.i("hlfish","HLFish MakeCall end");
		return true;
    } 
	/**
	 * Set only on the forwarding path of onCreate, where super.onCreate never runs; onDestroy
	 * reads it to avoid calling super.onDestroy on an activity the base class never set up.
	 */
	private boolean isPretendCall = false;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		Log.i("hlfish","HLFish onCreate");
		Intent intent = getIntent();
		// Defaults to true, so a launch without extras, or without the playVideo extra, is
		// forwarded to VideoActivity; only an explicit playVideo=false runs the full setup below.
		boolean playVideo = true;
		if(intent != null){
			Bundle extras = intent.getExtras();
			if(extras != null){
				playVideo = extras.getBoolean("playVideo",true);
				Log.i("hlfish","onCreate begin playVideo ? "+playVideo );
			}
		}else{
			// A null intent still takes the forwarding path, so it gets an empty Intent to fill
			// in.
			intent = new Intent();
		}
		if (playVideo) {
			Log.i("HLFish","playVideo by startActivity VideoActivity");
			// The incoming intent is reused and rewritten: the launcher category is swapped for
			// the default one, and the component is pinned to VideoActivity, so the extras travel
			// along unchanged.
			intent.setAction("hlfish.video");
			intent.removeCategory(Intent.CATEGORY_LAUNCHER);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setComponent(null);
			intent.setComponent(new ComponentName("com.tencent.hlfish","com.tencent.hlfish.VideoActivity"));
			// NEW_TASK together with CLEAR_TASK removes this activity's task, so VideoActivity
			// starts alone in a fresh task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		
			// super.onCreate is skipped on this path, so mCalled is forced to true to keep the
			// framework from throwing for a missing super call; the flag then also changes what
			// onDestroy does.
			if(MakeCall()){
				isPretendCall = true;
			}
			finish();
			// Zero animations, so the swap to VideoActivity shows no transition.
			overridePendingTransition(0, 0);
			return ;
		}
		// Assigned before anything else on the full path, because the screenshot observer and the
		// static helpers reached from later calls read `instance`.
		instance = this;
		// Must run before unZipAssetFiles below and before reqNecessaryPermission, which both
		// depend on this flag; the check also writes the current version to disk, so it returns
		// true only once per version.
		isFirstLaunch = isFirstLaunchPkg();
		
		//无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Turned off before super.onCreate so the base class does not ask for permissions itself;
		// this class asks through PermissionUtils instead.
		super.setEnableRequestPermission(false);
        Log.i("HLFish", "HLFish onCreate before super.onCreate");
		super.onCreate(savedInstanceState);
		Log.i("HLFish","HLFish onCreate");
		
		if(isFirstLaunch)
		{
			Log.i(tag,"onCreate:unzipfiles");
			// An empty file name means every entry in assets/TSDKConfig is copied into
			// files/TSDKConfig, and only on the first launch of each version.
			unZipAssetFiles("", "TSDKConfig");
		}
		
		// Paired with start and stop in onResume and onPause; results come back through
		// onScreenshotTaken and onScreenshotCheckPermission.
		m_screenshotObserver = new ScreenshotObserver(getApplicationContext(), this, instance);
		m_screenshotObserver.init();
		mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		
		// Must be set before onInitTSDK so the helper has a context.
		TSDK4CSharpHelper.mContext = getApplicationContext (); 
		Log.i("HLFish", "HLFish onCreate init tsdk");
		onInitTSDK();
        Log.i("HLFish", "HLFish onCreate initNotch");
		initNotch();

        Log.i("HLFish", "HLFish onCreate init xg");
		XGPushConfig.enableOtherPush(getApplicationContext(), true);
		XGPushConfig.enableDebug(this,true);
		XGPushConfig.setHuaweiDebug(true);
		XGPushConfig.setMzPushAppId(this, "YOUR_MZ_PUSH_APP_ID");
		XGPushConfig.setMzPushAppKey(this, "YOUR_MZ_PUSH_APP_KEY");
		XGPushConfig.setMiPushAppId(getApplicationContext(), "YOUR_MI_PUSH_APP_ID");
		XGPushConfig.setMiPushAppKey(getApplicationContext(), "YOUR_MI_PUSH_APP_KEY");

        Log.i("HLFish", "HLFish onCreate after init xg");

		// The receiver only logs; onDestroy unregisters it when it is non-null.
		updateListViewReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tencent.hlfish.UPDATE_LISTVIEW");
		registerReceiver(updateListViewReceiver, intentFilter);

		// Uses UnityPlayer.currentActivity and not `this`, so it depends on the base class having
		// set that activity during super.onCreate above.
		CookieSyncManager.createInstance(UnityPlayer.currentActivity);
		
		Log.i(tag,"HLFish::onCreate end");
	}
	
	/**
	 * Builds a GLSurfaceView on each call and passes it, with this activity, to Global.g().init.
	 * The crash listener is held in a static field, so it is created and registered at most once
	 * per process.
	 */
	public void onInitTSDK(){
	    mSurfaceView = new GLSurfaceView(this);
		if ( mSurfaceView != null )
		{ Log.i("HLFish","onInitTSDK::CreateSurfaceView"); }
		
		Log.i("HLFish","onInitTSDK::InitGlobal");
		Global.g().init ( this, mSurfaceView );
		
		if(_listener == null){
			_listener = new GameCrashNotifyHandler();
			CrashNotifyHandler.Instance().SetListener(_listener);
			Log.i("HLFish", "onCreate CrashNotifyHandler and listener");
		}
    }
	
	/**
	 * From API 28 on, the window is laid out into the short-edge cutout area; on older levels it
	 * is left as is.
	 */
	public void initNotch(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
		    WindowManager.LayoutParams lp = getWindow().getAttributes();
		    lp.layoutInDisplayCutoutMode =
		        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		    getWindow().setAttributes(lp);
		}
	}
	
	/**
	 * Returns true only on API 28+ when the decor view has root insets and a cutout with at least
	 * one bounding rect; a null inset, a null cutout or an empty rect list all give false. It
	 * needs `instance` to be set.
	 */
	@TargetApi(Build.VERSION_CODES.P)
	public static boolean isNotchScreen()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			WindowInsets windowInsets = instance.getWindow().getDecorView().getRootWindowInsets();
			if(windowInsets == null)
			{
				return false;
			}
			DisplayCutout displayCutout = windowInsets.getDisplayCutout();
			if(displayCutout == null)
			{
				return false;
			}
			List<Rect> rects = displayCutout.getBoundingRects();
			if(rects == null || rects.size() <= 0)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}

    /**
     * Returns the sourceDir of the installed package, or the literal "error" when the package
     * lookup fails. It needs `instance`.
     */
    public static String GetApkAbsPath() {
        String strApkPath = "error";
        try {
            ApplicationInfo applicationInfo = instance.getPackageManager().getApplicationInfo(instance.getPackageName(), 0);
            strApkPath = applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.v(" GetApkAbsPath", "getapkpath failed");
            return strApkPath;
        }
        Log.v("GetApkAbsPath", "getapkpath success, path:" + strApkPath);
        return strApkPath;
    }

    /**
     * Reads the channel from the APK at the given path through ApkChannelUtil; on an IOException
     * it returns the empty string it started with.
     */
    public static String getZipComment(String strApkPath) {
		String channel = "";
		try {
			channel = ApkChannelUtil.readChannel(strApkPath);
			Log.i("TAG_ZIPCOMMENT","getZipComment channelid = " + channel +" filePath = " + strApkPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return channel;
	}

	/**
	 * Errors are printed and swallowed, so the caller gets no sign that the copy failed.
	 */
	public static void writeOldCommentToNewFile(String oldApkFilePath, String newApkFilePath)
	{
		try {
			Log.i("TAG_ZIPCOMMENT","oldApkFilePath:" + oldApkFilePath + " newApkFilePath:" + newApkFilePath);
			ApkChannelUtil.writeOldCommentToNewFile(oldApkFilePath, newApkFilePath);
		} catch (Exception  e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Like the method above, any exception is only printed.
	 */
	public static void updateChannel(String apkFilePath, String channel)
	{
		try {
			Log.i("TAG_ZIPCOMMENT","apkFilePath:" + apkFilePath + " channel:" + channel);
			ApkChannelUtil.updateChannel(apkFilePath, channel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i("HLFish resultCode", Integer.toString(resultCode));
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Hands the raw result to PermissionUtils, which reports through mPermissionGrant; super
		// is not called.
		PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The observer is null when onCreate took the forwarding path, so it is checked before
		// each use here and in onResume.
		XGPushManager.onActivityStoped(this);
		if(m_screenshotObserver != null)
		{
			m_screenshotObserver.stop();
		}
	}
	
	@Override  
	protected void onResume()
	{
		super.onResume();
	    // The call's return value is logged, so it runs on every resume.
	    Log.d("TPush", "onResumeXGPushClickedResult:" + XGPushManager.onActivityStarted(this));
	    if(m_screenshotObserver != null)
		{
			m_screenshotObserver.start();
		}
	}  

    @Override
    protected void onDestroy() {
        // Only the full onCreate path registers the receiver, so the null check keeps unregister
        // from throwing on the forwarding path.
        if(updateListViewReceiver != null) {
            unregisterReceiver(updateListViewReceiver);
        }
        Log.i("hlfish","HLFish onDestroy");
        // On the forwarding path super.onCreate never ran, so super.onDestroy is replaced by
        // another MakeCall that only marks the super call as made.
        if(isPretendCall)
		{
			Log.i("hlfish","HLFish onDestroy MakeCall");
			MakeCall();			
		}	
		else
		{
            super.onDestroy();
		}
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Any orientation other than landscape triggers a request back to landscape: fixed
		// landscape on API 27+, and the user setting on older levels.
		if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			{
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			}
			Log.i("HLFish", "onConfigurationChanged orientation is " + newConfig.orientation + " change to ORIENTATION_LANDSCAPE");
		}
		else
		{
			Log.i("HLFish", "onConfigurationChanged orientation is ORIENTATION_LANDSCAPE " + newConfig.orientation );
		}
	}
	
	@Override
	protected void onNewIntent (Intent intent)
	{
		Log.i("HLFish", "onNewIntent");
		super.onNewIntent(intent);
	}
	
	/**
	 * Only logs each broadcast of the UPDATE_LISTVIEW action; it passes no data on.
	 */
	public class MsgReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Log .w("TPush", "Broadcast Receive NewMessage");
	    }
	}

	private MsgReceiver updateListViewReceiver ;
	private ActivityManager mActivityManager = null;
    /**
     * Public flag that the shown code never reads or writes beyond this default.
     */
    public boolean isJumpToSplash = false;
    private ApolloPlatformInfo info = new ApolloPlatformInfo();
    /**
     * Runs before onCreate, and so also on the forwarding path: the platform info is filled and
     * handed to ApolloPluginMsdk on every construction.
     */
    public HLFish(){
    	info.qqAppId                = "YOUR_QQ_APP_ID";
        info.qqAppKey               = "YOUR_QQ_APP_KEY";
        info.wxAppId                = "YOUR_WX_APP_ID";
        info.msdkKey                = "YOUR_MSDK_KEY";
        info.offerId                = "YOUR_OFFER_ID";
        ApolloPluginMsdk.instance.setMSDKInfo(info);
    }
    
	/**
	 * Does nothing when no instance exists yet; the copy is not recursive (see
	 * copyFolderFromAssetsImp).
	 */
	public static void copyFolderFromAssets(String rootDirFullPath,String targetDirFullPath)
	{
		if(instance != null)
		{
			instance.copyFolderFromAssetsImp(rootDirFullPath,targetDirFullPath);
		}		
	}
	/**
	 * Does nothing when no instance exists yet; names with a dot are copied as files and the rest
	 * as folders.
	 */
	public static void copyFolderFromAssetsEx(String rootDirFullPath,String targetDirFullPath)
	{
		if(instance != null)
		{
			instance.copyFolderFromAssetsImpEx(rootDirFullPath,targetDirFullPath);
		}
			
	}

	/**
	 * Accepts names made of "cpu" followed only by digits, such as "cpu0" or "cpu12", and rejects
	 * "cpufreq" or "cpuidle". The bare name "cpu" passes as well, since the loop then has nothing
	 * to check.
	 */
	private static final FileFilter CPU_FILTER = new FileFilter() {
	    @Override
	    public boolean accept(File pathname)
	    {//认为CPU信息文件夹下的文件名称开头为cpu且后面紧跟的是数字的则是CPU的描述文件
	        String path = pathname.getName();
	        if (path.startsWith("cpu"))
	        {
	            for (int i = 3; i < path.length(); i++)
	            {
	                if (!Character.isDigit(path.charAt(i)))
	                {
	                    return false;
	                }
	            }
	            return true;
	        }
	        return false;
	    }
	};
	/**
	 * Returns the highest cpuinfo_max_freq over all cores in kHz, or -1. The loop bound calls
	 * getNumberOfCPUCores again on each pass; if that gives -1, the loop is skipped and the
	 * /proc/cpuinfo fallback runs.
	 */
	public static int getCPUMaxFreqKHz()
	{
			int maxFreq = -1;
			try
			{
				for (int i = 0; i < getNumberOfCPUCores(); i++)
				{
					// For core 2 this gives /sys/devices/system/cpu/cpu2/cpufreq/cpuinfo_max_freq;
					// missing or unreadable files are skipped.
					String filename ="/sys/devices/system/cpu/" + "cpu" + i + "/cpufreq/" + "cpuinfo_max_freq";
					File cpuInfoMaxFreqFile = new File(filename);
					if (cpuInfoMaxFreqFile.exists() && cpuInfoMaxFreqFile.canRead())
					{
						byte[] buffer = new byte[128];
						FileInputStream stream = new FileInputStream(cpuInfoMaxFreqFile);
						try
						{
							stream.read(buffer);
							int endIndex = 0;
							//Trim the first number out of the byte buffer.
							while (Character.isDigit(buffer[endIndex]) && endIndex < buffer.length)
								endIndex++;
							// Only the leading digits are kept, so the text "1800000\n" parses to
							// 1800000; a file that starts with a non-digit gives an empty string,
							// and its NumberFormatException is ignored below.
							String str = new String(buffer, 0, endIndex);
							int freqBound = Integer.parseInt(str);
							if (freqBound > maxFreq)
								maxFreq = freqBound;
						}
						catch (NumberFormatException e)
						{
							
						}
						finally
						{
							stream.close();
						}
						
					}
				}
				if (maxFreq == -1)
				{//Fall back to /proc/cpuinfo.
					FileInputStream stream = new FileInputStream("/proc/cpuinfo");
					try
					{
						// If "cpu MHz" is not found, parseFileForValue gives -1, the product is
						// -1000, and that is not above -1, so the result stays -1. A line "cpu MHz
						// : 1800.000" gives 1800 * 1000 = 1800000.
						int freqBound = parseFileForValue("cpu MHz", stream) * 1000; //Value read in MHz
						if (freqBound > maxFreq)
						maxFreq = freqBound;
					}
					finally
					{
						stream.close();
					}
				}
			}
			catch (IOException e)
			{
				// Any IOException, including one from the fallback open, resets the result to -1
				// even if some cores were read already.
				maxFreq = -1;
			}
			return maxFreq;
	}
	//这里注意到系统内存不是看你现在可以用多少内存而需要看系统的总内存
	public static long getTotalMemory()
	{
		// From API 16 on, the total comes from ActivityManager and needs `instance`; older levels
		// parse /proc/meminfo.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			((ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
			return memoryInfo.totalMem;
		}
		long bytesTotal = -1;
		try
		{
			FileInputStream stream = new FileInputStream("/proc/meminfo");
			try
			{
				int parsedMemUnit = parseFileForValue("MemTotal", stream);
				//Memory allocated in /proc/meminfo as kilo memory bytes.
				bytesTotal = parsedMemUnit * 1024L;
			}
			finally
			{
				stream.close();
			}
		}
		catch (IOException e)
		{
		}
		return bytesTotal;
	}

	/**
	 * API 10 and below always report one core. Otherwise it tries the possible range, then the
	 * present range, then a count of cpuN directories, stopping at the first that does not give
	 * -1.
	 */
	public static int getNumberOfCPUCores()
	{
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			return 1;
		}
		int numberOfCPUCores = -1;
		try
		{
			numberOfCPUCores = getCoresFromFileInfo("/sys/devices/system/cpu/possible");
			if(numberOfCPUCores == -1)
			{
				numberOfCPUCores = getCoresFromFileInfo("/sys/devices/system/cpu/present");
			}
			if(numberOfCPUCores == -1)
			{
				// listFiles returns null when the directory can't be listed; the
				// NullPointerException that follows is caught below, and the result stays -1.
				numberOfCPUCores = getCoresFromCPUFileList();
			}
		}
		catch (SecurityException e)
		{
		}
		catch (NullPointerException e)
		{
		}
		return numberOfCPUCores;
	}

	/**
	 * Scans only what a single read returns, at most 1024 bytes, so a key further into the file is
	 * not found. A match must start at the beginning of a line.
	 */
	private static int parseFileForValue(String textToMatch, FileInputStream stream)
	{
		byte[] buffer = new byte[1024];
		try
		{
			int length = stream.read(buffer);
			for (int i = 0; i < length; i++)
			{
				// Position 0 counts as a line start, and a newline moves the start to the
				// character after it.
				if (buffer[i] == '\n' || i == 0)
				{//Ensure we don't get a line with the match word in the middle of the line.
					if (buffer[i] == '\n')
						i++;
					for (int j = i; j < length; j++)
					{
						int textIndex = j - i;
						// Leaving at the first mismatched byte keeps the search to lines that
						// begin with the whole key.
						if (buffer[j] != textToMatch.charAt(textIndex))
						{
							//Did not match, get to next line.
							break;
						}
						if (textIndex == textToMatch.length() - 1)
						{//Found the value we're looking for. Return it.
							// j is the index of the key's last byte, so the number is taken from
							// the rest of this line.
							return extractValue(buffer, j);
						}
					}
				}
			}
		}
		catch (IOException e)
		{
		}
		catch (NumberFormatException e)
		{
		}
		return -1;
	}

	/**
	 * Skips non-digits up to the end of the line and parses the first digit run found. For ":
	 * 1800.000" it returns 1800, since the dot ends the run; it returns -1 if the line holds no
	 * digit.
	 */
	private static int extractValue(byte[] s, int readIndex)
	{
		while (readIndex < s.length && s[readIndex] != '\n')
		{
			if (Character.isDigit(s[readIndex]))
			{
				int endIndex = readIndex + 1;
				while (endIndex < s.length && Character.isDigit(s[endIndex]))
					endIndex++;
				// This constructor takes the low byte of each char with a high byte of 0, which
				// for ASCII digits gives the same text.
				String str = new String(s, 0, readIndex, endIndex - readIndex);
				return Integer.parseInt(str);
			}
			readIndex++;
		}
		return -1;
	}

	//解析形如"0-7"的范围，得到CPU个数
	private static int getCoresFromFileString(String str)
	{
		// The whole string must match, so "0-7" passes and "0-3,5" or "1-7" give -1. For "0-7",
		// substring(2) is "7", so the result is 8.
		if (str == null || !str.matches("0-[\\d]+$"))
			return -1;
		return Integer.valueOf(str.substring(2)) + 1;
	}

	//Alternative way for compatibility
	private static int getCoresFromCPUFileList()
	{
		// Counts the entries that pass CPU_FILTER.
		return new File("/sys/devices/system/cpu/").listFiles(CPU_FILTER).length;
	}


	//读取文件首行并解析出CPU个数
	private static int getCoresFromFileInfo(String fileLocation)
	{
		InputStream is = null;
		try
		{
			is = new FileInputStream(fileLocation);
			BufferedReader buf = new BufferedReader(new InputStreamReader(is));
			// Only the first line is parsed; an empty file gives null, which
			// getCoresFromFileString turns into -1.
			String fileContents = buf.readLine();
			buf.close();
			return getCoresFromFileString(fileContents);
		}
		catch (IOException e)
		{
			return -1;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
	
	static String tag = "HLFish";
	public static boolean isFirst = true;

	public static boolean isFirstLaunch = false;
	static String appVersion =  "1.0.0";
	private static final String VERSION_NAME = "AppVerName";
    private static final String VERSION_CODE = "AppVerCode";
    /**
     * Set only on the full onCreate path and never cleared in the shown code; the static helpers
     * that dereference it without a check need that path to have run.
     */
    public static HLFish instance = null;
    private static GameCrashNotifyHandler _listener = null;
    private ScreenshotObserver m_screenshotObserver = null;

	private static GLSurfaceView mSurfaceView = null;
	/**
	 * Starts true, so the back key is swallowed until enableBackKey is called; no shown code sets
	 * it back to true.
	 */
	public static boolean blockBackKey = true;
	/**
	 * Matches the -1 that the CPU and memory helpers return when they fail.
	 */
	public static final int DEVICEINFO_UNKNOWN = -1;
	
	/**
	 * Compares the version name stored in files/FirstLaunchPkg.dat with the installed one and
	 * rewrites the file on a mismatch, so a new install or an upgrade gives true once. Any
	 * exception also gives true.
	 */
	public boolean isFirstLaunchPkg()
	{
		boolean bRet = false;
		String strCurVersion="";
		String strRecVersion="";
		
		FileInputStream fis = null;
		FileOutputStream fos= null;
		ByteArrayOutputStream baos = null;
		
		try{
			String strFileName = "/data/data/" + getPackageName()  + File.separator  + "files" + File.separator + "FirstLaunchPkg.dat"; 
			Log.i(tag,"isFirstLaunchPkg(): strFileName= "+strFileName);
			
			File file = new File(strFileName);
			if(!file.exists())
			{
				// Creates an empty file on the very first run, so the read below yields an empty
				// recorded version.
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			
			fis = new FileInputStream(strFileName);
			baos = new ByteArrayOutputStream();   
			byte[] buffer = new byte[256];  
			int len = 0;
			while((len = fis.read(buffer))!= -1){  
			      baos.write(buffer,0,len);
			}
			fis.close();
			baos.close();
			
			// The recorded version is taken from the read buffer up to its first zero byte;
			// indexOf returning -1 makes substring throw, and the catch then reports a first
			// launch.
			String strTemp = new String(buffer);
			strRecVersion = strTemp.substring(0, strTemp.indexOf(0));
			Log.i(tag,"isFirstLaunchPkg(): strRecVersion= "+strRecVersion);
			
			strCurVersion = HLFish.getAppVersionName(this);
			Log.i(tag,"isFirstLaunchPkg(): strCurVersion= "+strCurVersion);
			
			if(!strRecVersion.equals(strCurVersion))
			{
				bRet = true;
				
				fos = new FileOutputStream(strFileName); 
				fos.write(strCurVersion.getBytes());
				
				fos.close();
			}

		}  
		catch (Exception e)   
		{
			e.printStackTrace();
			Log.i(tag,"isFirstLaunchPkg():Exception err");
			bRet = true;
		}
		
		Log.i(tag,"isFirstLaunchPkg(): bRet= "+bRet);
		
		return bRet ;
	}

	private static int appVersionCode = 0;

	/**
	 * Also stores the versionName and versionCode in static fields. A null or empty name becomes
	 * "1.0.0"; on failure it returns whatever appVersion held before.
	 */
	public static String getAppVersionName(Context context)
	{
		try
		{
 			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
			appVersion = packageInfo.versionName;
			appVersionCode = packageInfo.versionCode;
			if(appVersion==null || appVersion.length() <= 0)
			{
				appVersion = "1.0.0";
			}
		}
		catch (Exception e)
		{
			Log.e(tag,"Exception"+ e);
		}
		
		return appVersion;
	}

	/**
	 * The caller's buffer is reused for every file in a folder, so one large allocation serves the
	 * whole copy. Errors are logged, and that file is skipped.
	 */
	public void copyFileFromAssets(String strAssetpath,String strNewpath,byte[] buf)
	{  
		try
		{
			InputStream fis = getResources().getAssets().open(strAssetpath);
			
			File newfile=new File(strNewpath);
			if(!newfile.exists())
			newfile.createNewFile();
			FileOutputStream fos = new FileOutputStream(newfile);
			
			int len = 0; 
			while((len = fis.read(buf))>0)
			{
				fos.write(buf,0,len); //将流内容写入目标文件
			}
				
			fos.close();
			fis.close();
		}  
		catch (Exception e)   
		{
			Log.d(tag,"copyFileFromAssets Exception-"+ e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Any dot anywhere in the path counts as a file, so a folder with a dot in its name is treated
	 * as a file.
	 */
	private boolean isFileByName(String strName)
	{
		if(strName.contains("."))
		{
			return true ;
		}
		return false ;
	}
	/**
	 * Folder entries are passed to copyFolderFromAssetsImp, which copies each of its entries as a
	 * file, so the copy goes down only one level.
	 */
	public void copyFolderFromAssetsImpEx(String rootDirFullPath,String targetDirFullPath)
	{
		Log.d(tag,"copyFolderFromAssets rootDirFullPath-"+ rootDirFullPath+" targetDirFullPath-"+ targetDirFullPath);
		
		try 
		{
			byte[] buf = new byte[1024 * 1024];
			String files[]; 
			
			File newfile=new File(targetDirFullPath);
			if(!newfile.exists())
				newfile.mkdirs();
				
			// For an asset path that is not a folder, list returns an empty array and nothing is
			// copied.
			files = getResources().getAssets().list(rootDirFullPath);
			for(String name:files)
			{
				Log.d(tag,"name-"+ rootDirFullPath+"/"+name);
				String strRootName = rootDirFullPath+"/"+name ;
				if(isFileByName(strRootName))
					copyFileFromAssets(strRootName,targetDirFullPath+"/"+name,buf);
				else
					copyFolderFromAssetsImp(strRootName,targetDirFullPath+"/"+name);
			}
		} catch (Exception e) {
			Log.d(tag,"copyFolderFromAssets IOException-"+ e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Every entry is copied as a file; a nested folder fails to open in copyFileFromAssets and is
	 * only logged.
	 */
	public void copyFolderFromAssetsImp(String rootDirFullPath,String targetDirFullPath)
	{
		Log.d(tag,"copyFolderFromAssets rootDirFullPath-"+ rootDirFullPath+" targetDirFullPath-"+ targetDirFullPath);
		
		try 
		{
			byte[] buf = new byte[1024 * 1024];
			String files[]; 
			
			File newfile=new File(targetDirFullPath);
			if(!newfile.exists())
				newfile.mkdirs();

			files = getResources().getAssets().list(rootDirFullPath);
			for(String name:files)
			{
				Log.d(tag,"name-"+ rootDirFullPath+"/"+name);
				copyFileFromAssets(rootDirFullPath+"/"+name,targetDirFullPath+"/"+name,buf);
			}
		} catch (Exception e) {
			Log.d(tag,"copyFolderFromAssets IOException-"+ e.getMessage());
			e.printStackTrace();
		}
	}
	public void copyFolderFromAssetsImp(String rootDirFullPath)
	{
		// Builds a fixed target under the shared external storage app folder, named after the
		// package and the asset folder.
		String targetDirFullPath = "/storage/emulated/0/Android/data/"+ getPackageName()  + File.separator  + "files" + File.separator + rootDirFullPath;
		copyFolderFromAssetsImp(rootDirFullPath,targetDirFullPath);
	}



	/**
	 * With an empty file name, every entry of the asset folder is copied; otherwise the single
	 * file, looked up inside the folder when the folder name is not empty. The target is always
	 * files/<folder> in app data.
	 */
	public void unZipAssetFiles(String strFileNameESuffix, String strDirNameESuffix)
	{
		String strFilePath = "/data/data/" + getPackageName()  + File.separator  + "files" + File.separator + strDirNameESuffix;
		Log.d(tag,"unZipAssetFiles strFilePath="+ strFilePath);
		
		File file = new File(strFilePath);
		if(!file.exists())
			file.mkdirs();


		try 
		{   
			String strAssetFileName = "" ;
			
			int len = 0;
			byte[] buf = new byte[1024 * 1024];
			
			//copy single file
			if(!strFileNameESuffix.equals(""))
			{
				if(!strDirNameESuffix.equals(""))
				strAssetFileName = strDirNameESuffix + File.separator+strFileNameESuffix;
				else
				strAssetFileName = strFileNameESuffix;
					
				
				Log.d(tag,"unZipAssetFiles assetFileName="+ strAssetFileName);
				InputStream fis = getResources().getAssets().open(strAssetFileName);
				
				File newfile = new File(strFilePath+  File.separator +strFileNameESuffix);
				if(!newfile.exists())
					newfile.createNewFile();
				FileOutputStream fos = new FileOutputStream(newfile);
				
				while((len = fis.read(buf))>0)
				{
					fos.write(buf,0,len); //将流内容写入目标文件
				}
						
				fos.close();
				fis.close();
			}
			else
			{
				// Folder entries are copied as files without recursion; the first exception ends
				// the whole loop.
				String []files = getResources().getAssets().list(strDirNameESuffix);
				for(int i =0 ;i<files.length;i++)
				{
						strAssetFileName = strDirNameESuffix + File.separator+files[i];
						
						Log.d(tag,"unZipAssetFiles assetFileName="+ strAssetFileName);
						InputStream fis = getResources().getAssets().open(strAssetFileName);
						
						File newfile = new File(strFilePath+  File.separator + files[i]);
						if(!newfile.exists())
								newfile.createNewFile();
						FileOutputStream fos = new FileOutputStream(newfile);
					
						while((len = fis.read(buf))>0)
						{
							fos.write(buf,0,len); //将流内容写入目标文件
						}
								
						fos.close();
						fis.close();	
				}
			}

		}     
		catch(Exception e)
		{  
			 e.printStackTrace();  
		}
	}
	
	//已授权则打开设置页，否则申请权限
	public static void openSettingActivity(int requestCode) {
        Log.i(tag,"openSettingActivity "+requestCode);
        // Needs `instance`; if permission is already granted, the settings page opens, otherwise
        // the request is made with the last argument set to true.
        boolean isGranted = PermissionUtils.checkPermission(instance, requestCode);
        if(isGranted)
        {    		
        	PermissionUtils.openSettingActivity(instance);
        }
        else
        {
        	PermissionUtils.requestPermission(instance, requestCode, mPermissionGrant, true);
        }
    }
	
	/**
	 * Empty, so granted results reach no further code through this path.
	 */
	public static void onPermissionCallback(int requestCode, boolean granted) {
		
    }
	
	public static boolean checkPermission(int requestCode) {
		return PermissionUtils.checkPermission(instance, requestCode);
    }
	
	/**
	 * Permission results can arrive off the UI thread, so they are posted to it; with no instance
	 * the result is only logged.
	 */
	private static PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(final int requestCode, final boolean granted) {
			Log.i("Permission", "Result Permission Grant " + requestCode +"result:"+granted);			
			if (instance != null) {
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPermissionCallback(requestCode, granted);
					}
				});
			}

        }
    };
    
    public static void reqNecessaryPermission() {
    	// new int[1] is a one-element array holding request code 0, and the first-launch flag is
    	// passed as the last argument.
    	PermissionUtils.requestMultiPermissions(instance, new int[1], mPermissionGrant, HLFish.isFirstLaunch);	
	}

   /**
    * Looks up the entry whose process name equals the package name and returns its private dirty
    * memory in kB; it returns 0 when no entry matches. It needs the full onCreate path for
    * mActivityManager.
    */
   public static int getCurrentProcessMemory() {        // 获取当前进程的私有脏内存(KB)
    	String processName = instance.getPackageName();
    	List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = instance.mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
        	if (processInfo.processName.equals(processName)) {
        		Debug.MemoryInfo[] memoryInfo = instance.mActivityManager.getProcessMemoryInfo(new int[]{processInfo.pid});
        		return memoryInfo[0].getTotalPrivateDirty();
        		}
        	}
        	return 0;
    }
   
   @Override
   public boolean dispatchKeyEvent(KeyEvent event)
   {
	    // Returning true marks the event as consumed, so while blocking is on, the back key never
	    // reaches the base class.
	    if( blockBackKey )
	    {
	        if( event.getKeyCode() == KeyEvent.KEYCODE_BACK )
	        {
	            return true;
	        }
	    }
	    return super.dispatchKeyEvent(event);
   }
   
    @Override
    public void onScreenshotTaken(String screenshotPath) {
    	Log.i("ScreenCapture", "shot path="+screenshotPath);
        // Passes the file path as the message text to the OnScreenCapture method of the GameRoot
        // object in the Unity scene.
        UnityPlayer.UnitySendMessage("GameRoot","OnScreenCapture",screenshotPath);
    }

    @Override
    public void onScreenshotCheckPermission(boolean isGranted) {
    	if( !isGranted ) {
            // The last argument is false here, while openSettingActivity passes true.
            PermissionUtils.requestPermission(instance, PermissionUtils.CODE_READ_EXTERNAL_STORAGE, mPermissionGrant, false);
        }
    }
    
    public static void enableBackKey(){
    	blockBackKey = false;
    }

    /**
     * Returns false and binds nothing when no activity exists yet; the bind result is only logged
     * in the callbacks.
     */
    public static boolean xgRegisterWithAccount(final String account) {
		HLFish activity = HLFish.instance;
    	if( activity != null )
    	{
    	   activity.doXgRegisterWithAccount(account);
    	   return true;
    	}
    	return false;
    }
    public void doXgRegisterWithAccount(final String account) {
		//绑定账号
		XGPushManager.appendAccount(getApplicationContext(), account, new XGIOperateCallback() {
      @Override
      public void onSuccess(Object data, int flag) {
          Log.w("TPush", "+++ register push sucess. token:" + data + "flag" + flag);
      }

      @Override
      public void onFail(Object data, int errCode, String msg) {
          Log.w("TPush", "+++ register push fail. token:" + data + ", errCode:" + errCode + ",msg:"
              + msg);
      }
		});
   }

	/**
	 * Returns whether an instance existed to set the tag on, not whether the push service accepted
	 * it.
	 */
	public static boolean setXgPushTag(final String tag){
		if( null != HLFish.instance){
			HLFish.instance.doSetXgPushTag(tag);
			return true;
		}
		return false;
	}
	public void doSetXgPushTag(final String tag){
		Context context = getApplicationContext();
		XGPushManager.setTag(context,tag);
	}

	/**
	 * Same contract as setXgPushTag: true only means the call was passed on.
	 */
	public static boolean deleteXgPushTag(final String tag){
		if( null != instance){
			instance.doDeleteXgPushTag(tag);
			return true;
		}
		return false;
	}
	public void doDeleteXgPushTag(final String tag){
		Context context = getApplicationContext();
		XGPushManager.deleteTag(context,tag);
	}

    public static void restartApp() {
        HLFish activity = HLFish.instance;
        if( activity != null )
        {
            activity.doRestart();
        }
    }

    /**
     * Arms a one-shot alarm 100 ms ahead that fires the launch intent for the hard-coded package,
     * then finishes and kills this process, so the app comes back in a new process. The package
     * name must match the installed one, or the launch intent is null.
     */
    public boolean doRestart() {
            PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.hlfish");
            PendingIntent restartIntent = PendingIntent.getActivity(UnityPlayer.currentActivity.getBaseContext(), 0, intent, 0);
            AlarmManager mgr = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
        return true;
    }
    public static void quitApplication(){
    	HLFish activity = HLFish.instance;
    	if(activity != null)
    	{
    		activity.doQuitApplication();
    	}
    }
    /**
     * Killing the process right after finish means later lifecycle callbacks, such as onDestroy,
     * may not run.
     */
    public void doQuitApplication(){
    	finish();
    	android.os.Process.killProcess(android.os.Process.myPid());
    }
}

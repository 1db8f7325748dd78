/*
 * Runs HLFish's static helpers and activity hooks under Robolectric, one area per test: device
 * figures, asset copies, push registration and broadcasts, back key and orientation, restart and
 * quit, and the crash-report listener. Each test first calls AppStart.reset(), then builds a fresh
 * HLFish with the playVideo extra set to false. The log is cleared once setup is done, so logged()
 * only matches lines the test body causes. tearDown resets the shared statics again and forgets
 * recorded process kills, because restartAndQuit records a kill of this process's own pid.
 */
package com.tencent.hlfish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Debug;
import android.os.Looper;
import android.view.KeyEvent;

import com.tencent.android.tpush.XGPushManager;
import com.tencent.kgvmp.SdkTestSupport;
import com.tsf4g.apollo.report.CrashNotifyHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameHelpersTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same files directory AppStart.reset() clears, so the a, b, TSDKConfig and
	 * spark.mp4 outputs these tests write are removed between tests.
	 */
	private final File files = new File(AppStart.APP_DATA, "files");
	private ActivityController<HLFish> controller;
	private HLFish game;

	@Before
	public void setUp() throws Exception {
		// Reset comes before the activity is built, so statics left by an earlier test cannot
		// shape this one's onCreate.
		AppStart.reset();
		controller = Robolectric.buildActivity(HLFish.class, new Intent().putExtra("playVideo", false)).setup();
		game = controller.get();
		// Clearing here keeps the log lines written during setup out of logged().
		ShadowLog.clear();
	}

	@After
	public void tearDown() throws Exception {
		AppStart.reset();
		// restartAndQuit records a kill of this pid; forgetting it makes later wasKilled checks
		// start from false.
		ShadowProcess.clearKilledProcesses();
	}

	/**
	 * A line matches when its message contains the text anywhere, so the text can be part of a
	 * longer message.
	 */
	private boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** The device's figure for this process, which Robolectric does not give. */
	@Implements(ActivityManager.class)
	public static class ProcessMemory extends ShadowActivityManager {
		/**
		 * Returns one entry whatever pids are asked for, with dalvikPrivateDirty set to 2048,
		 * which getCurrentProcessMemory must report unchanged.
		 */
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo info = new Debug.MemoryInfo();
			info.dalvikPrivateDirty = 2048;
			return new Debug.MemoryInfo[] {info};
		}
	}

	@Test
	@Config(shadows = ProcessMemory.class)
	public void deviceFigures() throws Exception {
		// The method is private, so it is reached by reflection. A range such as "0-7" gives 8
		// cores, while a single number or a comma list gives -1.
		Method coresFromFileString = HLFish.class.getDeclaredMethod("getCoresFromFileString", String.class);
		coresFromFileString.setAccessible(true);
		assertEquals(8, coresFromFileString.invoke(null, "0-7"));
		assertEquals(-1, coresFromFileString.invoke(null, "0"));
		assertEquals(-1, coresFromFileString.invoke(null, "0-3,5"));
		// The host JVM's processor count is only a lower bound for the count HLFish works out.
		assertTrue(HLFish.getNumberOfCPUCores() >= Runtime.getRuntime().availableProcessors());
		File maxFreq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		int khz = HLFish.getCPUMaxFreqKHz();
		// When the sysfs file is readable the result must be at least its value; without it, -1 or
		// any figure of 1000 kHz or more is accepted.
		assertTrue(maxFreq.canRead() ? khz >= Integer.parseInt(read(maxFreq).trim()) : khz == -1 || khz >= 1000);

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 3 << 30 is 3221225472 bytes (3 GiB), and getTotalMemory must return it unchanged.
		memory.totalMem = 3L << 30;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(3L << 30, HLFish.getTotalMemory());
		assertEquals(2048, HLFish.getCurrentProcessMemory());
		assertFalse(HLFish.isNotchScreen());
		assertEquals(app.getApplicationInfo().sourceDir, HLFish.GetApkAbsPath());

		assertEquals("1.0", HLFish.getAppVersionName(game));
		// With an empty versionName, getAppVersionName falls back to "1.0.0"; the manifest's "1.0"
		// is returned as is.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "";
		assertEquals("1.0.0", HLFish.getAppVersionName(game));
	}

	@Test
	public void assetCopies() throws Exception {
		// Both copy variants recreate the TSDKConfig asset folder under the destination, holding
		// TSDKConfig.json with the text "{}\n".
		HLFish.copyFolderFromAssets("TSDKConfig", files + "/a");
		assertEquals("{}\n", read(new File(files, "a/TSDKConfig.json")));
		HLFish.copyFolderFromAssetsEx("TSDKConfig", files + "/b");
		assertEquals("{}\n", read(new File(files, "b/TSDKConfig.json")));

		// The folder is deleted first, so unZipAssetFiles has to write it again instead of finding
		// an earlier copy.
		SdkTestSupport.delete(new File(files, "TSDKConfig"));
		game.unZipAssetFiles("TSDKConfig.json", "TSDKConfig");
		assertEquals("{}\n", read(new File(files, "TSDKConfig/TSDKConfig.json")));
		SdkTestSupport.delete(new File(files, "TSDKConfig"));
		// An empty name from the game side is not the interned literal.
		game.unZipAssetFiles(new String(""), "TSDKConfig");
		// An empty file name still yields the folder's TSDKConfig.json under files/TSDKConfig, the
		// same as the named file.
		assertEquals("{}\n", read(new File(files, "TSDKConfig/TSDKConfig.json")));
		// An empty folder name puts the named asset straight into the files directory.
		game.unZipAssetFiles("spark.mp4", new String(""));
		assertTrue(new File(files, "spark.mp4").length() > 0);
	}

	@Test
	public void push() {
		// While HLFish.instance is set, each push helper returns true and changes XGPushManager's
		// account or tag set.
		assertTrue(HLFish.xgRegisterWithAccount("player1"));
		assertTrue(XGPushManager.accounts.contains("player1"));
		assertTrue(HLFish.setXgPushTag("vip"));
		assertTrue(XGPushManager.tags.contains("vip"));
		assertTrue(HLFish.deleteXgPushTag("vip"));
		assertTrue(XGPushManager.tags.isEmpty());

		// The first broadcast carries its message as UTF-8 bytes, which the receiver logs as text.
		// The third is the app's own list-update action.
		app.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE").putExtra("pushMsg", "你好".getBytes(StandardCharsets.UTF_8)));
		app.sendBroadcast(new Intent("com.meizu.flyme.push.intent.MESSAGE").putExtra("message", "hi"));
		app.sendBroadcast(new Intent("com.tencent.hlfish.UPDATE_LISTVIEW"));
		// Receivers run on the main looper, so the looper is idled before the logs are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("HuaweiReceiver", "消息内容为:   你好"));
		assertTrue(logged("MzPushMessageReceiver", "onMessage: hi"));
		assertTrue(logged("TPush", "Broadcast Receive NewMessage"));

		// The resumed game is XGPushManager.startedActivity, and pausing clears it.
		assertSame(game, XGPushManager.startedActivity);
		controller.pause();
		assertNull(XGPushManager.startedActivity);

		// With no instance, the three helpers return false and register nothing.
		HLFish.instance = null;
		assertFalse(HLFish.xgRegisterWithAccount("player2"));
		assertFalse(HLFish.setXgPushTag("vip"));
		assertFalse(HLFish.deleteXgPushTag("vip"));
		assertFalse(XGPushManager.accounts.contains("player2"));
	}

	@Test
	public void backKeyAndOrientation() {
		// reset() sets blockBackKey, so the back key's down and up are consumed without finishing
		// the activity. The Enter key is not consumed.
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		assertTrue(game.dispatchKeyEvent(down));
		assertTrue(game.dispatchKeyEvent(up));
		assertFalse(game.isFinishing());
		assertFalse(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		// After enableBackKey the same two events finish the game.
		HLFish.enableBackKey();
		game.dispatchKeyEvent(down);
		game.dispatchKeyEvent(up);
		assertTrue(game.isFinishing());

		Configuration config = new Configuration(game.getResources().getConfiguration());
		// A landscape configuration leaves an unspecified request alone; a portrait one makes the
		// game request landscape.
		game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		game.onConfigurationChanged(config);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.getRequestedOrientation());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		game.onConfigurationChanged(config);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
	}

	@Test
	public void restartAndQuit() {
		// restartApp schedules an RTC alarm whose PendingIntent starts SplashActivity, finishes
		// the game and kills this process. Robolectric only records the kill.
		HLFish.restartApp();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(SplashActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// Clearing the record means the next wasKilled check can only pass through
		// quitApplication.
		ShadowProcess.clearKilledProcesses();
		// A second activity is created, and quitApplication must finish it as well.
		HLFish other = Robolectric.buildActivity(HLFish.class, new Intent().putExtra("playVideo", false)).setup().get();
		HLFish.quitApplication();
		assertTrue(other.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void crashReportHook() {
		// Setting up HLFish installs a GameCrashNotifyHandler as the crash-report listener. Both
		// callbacks return null, and the message callback logs under the HLFish tag.
		assertTrue(CrashNotifyHandler.Instance().listener instanceof GameCrashNotifyHandler);
		assertNull(CrashNotifyHandler.Instance().listener.OnCrashExtMessageNotify());
		assertNull(CrashNotifyHandler.Instance().listener.OnCrashExtDataNotify());
		assertTrue(logged("HLFish", "OnCrashExtMessageNotify"));
	}
}

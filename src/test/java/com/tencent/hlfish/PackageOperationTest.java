/*
 * Checks PackageOperation's device, install and download helpers, together with HLFish's
 * zip-comment channel functions and Util's path and cutout helpers. AppStart.reset() clears
 * PackageOperation's static context, so each test first hands a plain Activity to
 * PackageOperation.init, and tearDown resets again. zip() builds APK files in a JUnit temporary
 * folder. Each holds one three-byte classes.dex entry and an archive comment, which is where the
 * channel is read and written. Robolectric shadows stand in for storage, memory, connectivity,
 * wifi, download and package data, so each helper's result can be checked against numbers set in
 * the test.
 */
package com.tencent.hlfish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import com.tencent.systemutility.PackageOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class PackageOperationTest {
	/**
	 * JUnit deletes the folder after each test, so the archives that zip() writes need no cleanup.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		AppStart.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PackageOperation.init(activity);
	}

	@After
	public void tearDown() throws Exception {
		AppStart.reset();
	}

	/**
	 * The comment is set before the stream closes, because ZipOutputStream writes it into the
	 * end-of-central-directory record when it finishes.
	 */
	private File zip(String name, String comment) throws Exception {
		File file = folder.newFile(name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry("classes.dex"));
			out.write(new byte[] {1, 2, 3});
			out.setComment(comment);
		}
		return file;
	}

	@Test
	public void apkChannel() throws Exception {
		// getZipComment reads the archive comment as the channel. updateChannel replaces it and
		// keeps the classes.dex entry intact, which ZipFile confirms independently.
		String apk = zip("game.apk", "1001").getPath();
		assertEquals("1001", HLFish.getZipComment(apk));
		HLFish.updateChannel(apk, "20020");
		assertEquals("20020", HLFish.getZipComment(apk));
		try (ZipFile file = new ZipFile(apk)) {
			assertEquals("20020", file.getComment());
			assertEquals(3, file.getEntry("classes.dex").getSize());
		}
		// writeOldCommentToNewFile copies the channel from the old APK into the comment of one
		// whose comment is empty.
		String update = zip("update.apk", "").getPath();
		HLFish.writeOldCommentToNewFile(apk, update);
		assertEquals("20020", HLFish.getZipComment(update));
		// A missing file gives an empty string, not an exception.
		assertEquals("", HLFish.getZipComment(folder.getRoot() + "/missing.apk"));

		// The installed test APK reports channel "10000". A version name comes back for the
		// packaged resources.apk, and an empty string for a plain zip that holds no package.
		assertEquals("10000", PackageOperation.GetInstalledApkChannelName());
		assertEquals(app.getApplicationInfo().sourceDir, PackageOperation.GetInstalledApkPath());
		assertEquals("1.0", PackageOperation.GetInstalledApkVersionName("target/resources.apk"));
		assertEquals("", PackageOperation.GetInstalledApkVersionName(apk));
	}

	@Test
	public void storageMemoryAndNetwork() {
		// The stats are 100 total, 50 free and 40 available blocks. With ShadowStatFs's block size
		// of 4096 that gives 40 × 4096 = 163840 available bytes.
		ShadowStatFs.registerStats(Util.GetFilePath(activity), 100, 50, 40);
		assertEquals(40L * 4096, PackageOperation.GetExternalSpaceAvailable());
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512 << 20 bytes is reported as 512, so GetSystemMemoryAvailable counts in megabytes.
		memory.availMem = 512L << 20;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(512, PackageOperation.GetSystemMemoryAvailable());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each row pairs a connection type with the code GetNetworkType must give: 0 for wifi, 1
		// for mobile and 10000 for ethernet. Every connected type gives state 1.
		int[][] types = {{ConnectivityManager.TYPE_WIFI, 0}, {ConnectivityManager.TYPE_MOBILE, 1}, {ConnectivityManager.TYPE_ETHERNET, 10000}};
		for (int[] type : types) {
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, type[0], 0, true, NetworkInfo.State.CONNECTED));
			assertEquals(type[1], PackageOperation.GetNetworkType());
			assertEquals(1, PackageOperation.GetNetworkState());
		}
		// A disconnected network gives state 0. With no active network at all, both calls give -1.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		assertEquals(0, PackageOperation.GetNetworkState());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(-1, PackageOperation.GetNetworkType());
		assertEquals(-1, PackageOperation.GetNetworkState());

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// EnableWifi(false) turns wifi off through WifiManager.
		PackageOperation.EnableWifi(false);
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void installAndDownload() {
		PackageOperation.InstallApk("/sdcard/update.apk");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file:///sdcard/update.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
		PackageOperation.InstallApkFromMarket("com.tencent.hlfish");
		assertEquals("market://details?id=com.tencent.hlfish", shadowOf(app).getNextStartedActivity().getDataString());

		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// DownloadUrl enqueues exactly one request for the URL. Once it is marked successful, the
		// download-complete broadcast for id 0 leads to another package-archive install intent,
		// after the main looper has run the receiver.
		PackageOperation.DownloadUrl("http://127.0.0.1/update.apk");
		assertEquals(1, shadowOf(downloads).getRequestCount());
		DownloadManager.Request request = shadowOf(downloads).getRequest(0);
		assertEquals("http://127.0.0.1/update.apk", shadowOf(request).getUri().toString());
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void softKeysAndStrings() {
		// A device with a permanent menu key reports no soft keys.
		ShadowViewConfiguration.setHasPermanentMenuKey(true);
		assertFalse(PackageOperation.HasSoftKeys());

		Bundle inner = new Bundle();
		inner.putString("c", "x");
		Bundle bundle = new Bundle();
		bundle.putIntArray("a", new int[] {1, 2});
		bundle.putBundle("b", inner);
		// Arrays are printed element by element and inner bundles nest as Bundle[...]. A null
		// bundle prints as "Bundle[null]".
		String text = PackageOperation.bundleToString(bundle);
		assertTrue(text, text.startsWith("Bundle[") && text.contains("a=[1, 2]") && text.contains("b=Bundle[c=x]"));
		assertEquals("Bundle[null]", PackageOperation.bundleToString(null));
		// intentToString gives null for null. Otherwise its text ends with a space and the extras
		// in the same Bundle[...] form.
		assertNull(PackageOperation.intentToString(null));
		assertTrue(PackageOperation.intentToString(new Intent("x").putExtra("playVideo", false)).endsWith(" Bundle[playVideo=false]"));
	}

	@Test
	public void filePathsAndCutout() {
		// With storage mounted, both helpers use the external files directory; otherwise they use
		// the cache directory. GetFilePath always ends with a slash.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(activity.getExternalFilesDir(null).getPath() + "/", Util.GetFilePath(activity));
		assertEquals(activity.getExternalFilesDir(null), Util.GetFile(activity));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(activity.getCacheDir().getPath() + "/", Util.GetFilePath(activity));
		assertEquals(activity.getCacheDir(), Util.GetFile(activity));

		// The method lets the window lay out into short-edge display cutouts.
		Util.SetXiaomiShuiDiScreen(activity.getWindow());
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
				activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
	}
}

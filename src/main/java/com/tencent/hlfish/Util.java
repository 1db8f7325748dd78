/*
 * Picks a storage directory for the app: the app-specific external files directory when external
 * storage is mounted and that directory is available, or the internal cache directory otherwise.
 * One method returns it as a path string, the other as a File. A separate helper lets the window
 * draw into a display cutout on Android P and later.
 */
package com.tencent.hlfish;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

public class Util {

	/**
	 * Returns the path with a trailing "/", e.g. ".../files" becomes ".../files/", so callers can
	 * append a file name directly.
	 */
	public static String GetFilePath(Context context) {
		String fp;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// getExternalFilesDir can return null even when storage reports mounted, so the cache
			// directory is the fallback there too.
			File f = context.getExternalFilesDir(null);
			if (f != null) {
				fp = f.getPath() + "/";
			} else {
				fp = context.getCacheDir().getPath() + "/";
			}
		} else {
			fp = context.getCacheDir().getPath() + "/";
		}
		Log.i("HLMJ", " GetFilePath is: " + fp);
		return fp;
	}
	
	/**
	 * Same choice as GetFilePath but returns the directory itself, with no trailing separator.
	 */
	public static File GetFile(Context context) {
		File filed ;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File f = context.getExternalFilesDir(null);
			if (f != null) {
				filed = f; 
			} else {
				filed = context.getCacheDir();
			}
		} else {
			filed = context.getCacheDir();
		}
		if (filed !=null) {
			Log.i("HLMJ", " GetFile is: " + filed.getPath());
		}
		return filed;
	}
	
	@TargetApi(Build.VERSION_CODES.P)
	public static void SetXiaomiShuiDiScreen(Window window) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Log.i("HLMJ", "Set layoutInDisplayCutoutMode is LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			window.setAttributes(lp);
		}
	}
}

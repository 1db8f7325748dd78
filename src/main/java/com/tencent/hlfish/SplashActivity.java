package com.tencent.hlfish;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.systemutility.PackageOperation;

/**
 * Full-screen entry activity: it logs the launching intent, calls PackageOperation.init with
 * itself, asks it to play "spark.mp4", and on KitKat and later hides the status and navigation
 * bars. The other lifecycle overrides only log; onNewIntent also replaces the stored intent.
 */
public class SplashActivity extends Activity {

	public SplashActivity() {
		super();
		Log.i("hlfish", "SplashActivity");
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("hlfish", "Enter SplashActivity::onCreate");

		// requestWindowFeature must run before any content view is set, so it comes first in
		// onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = getIntent();
		if (intent != null) {
			Log.i("hlfish", "SplashActivity::onCreate intent detail  " + PackageOperation.intentToString(intent));
		}

		//android调用初始化
		PackageOperation.init(this);
		//播放视频
		PackageOperation.PlayVideo("spark.mp4");

		// The immersive system UI flags exist only from API 19, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View myDecorView = getWindow().getDecorView();
			int oldUi = myDecorView.getSystemUiVisibility();
			Log.i("hlfish", "Unity : Enter SplashActivity::onCreate oldUi = " + oldUi);

			// 沉浸式全屏，隐藏状态栏和导航栏
			int newUi = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
			// 设置新的状态
			myDecorView.setSystemUiVisibility(newUi);
		}

		Log.i("hlfish", "Unity : Enter SplashActivity::onCreate end");
	}

	@Override
	protected void onDestroy() {
		Log.i("hlfish", "SplashActivity onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		Log.i("hlfish", "SplashActivity onStart");
		super.onStart();
	}

	@Override
	protected void onPause() {
		Log.i("hlfish", "SplashActivity onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i("hlfish", "SplashActivity onResume");
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i("hlfish", "SplashActivity::onNewIntent");
		if (intent != null) {
			Log.i("hlfish", "SplashActivity::onNewIntent detail  " + PackageOperation.intentToString(intent));
		}
		super.onNewIntent(intent);
		// Without setIntent, a later getIntent would still return the intent that first started
		// the activity.
		setIntent(intent);
	}
}

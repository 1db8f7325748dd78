package com.tencent.hlfish;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.systemutility.PackageOperation;

/**
 * Plays the intro video full screen. It never finishes itself: PackageOperation.NotifyUnityVideoOver
 * does, on completion, on a player error or on the timeout, and then starts the game activity.
 */
public class VideoActivity extends Activity implements SurfaceHolder.Callback {
	static final long VIDEO_TIMEOUT_MS = 15000;

	private String videoPath;
	private SurfaceView surfaceView;
	private boolean isPlayStarted = false;
	private final Handler videoTimeoutHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoPath = getIntent().getStringExtra("videoPath");
		Log.i("hlfish", "VideoActivity onCreate videoPath " + videoPath);
		if (videoPath == null) {
			// Started by HLFish (action hlfish.video) with no path: nothing has set up PackageOperation.
			videoPath = "spark.mp4";
			PackageOperation.init(this);
		}
		PackageOperation.s_mediaPlayerActivity = this;

		FrameLayout layout = new FrameLayout(this);
		surfaceView = new SurfaceView(this);
		layout.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(layout);
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (isPlayStarted) {
			return;
		}
		isPlayStarted = true;
		PackageOperation.PlayVideoImpl(holder, videoPath);
		PackageOperation.changeVideoSize(this, surfaceView, videoTimeoutHandler);
		videoTimeoutHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i("hlfish", "VideoActivity video timeout");
				PackageOperation.NotifyUnityVideoOver();
			}
		}, VIDEO_TIMEOUT_MS);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}

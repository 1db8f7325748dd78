package com.tencent.hlfish;

import static com.tencent.kgvmp.SdkTestSupport.delete;
import static com.tencent.kgvmp.SdkTestSupport.set;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.systemutility.PackageOperation;
import com.tsf4g.apollo.report.CrashNotifyHandler;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as Android would, under Robolectric: the launcher intent, then each activity the
 * app starts in turn, with the intro video played to its end; the app's log goes to the console.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * The static helpers are shared with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	static final File APP_DATA = new File("/data/data/com.tencent.hlfish");
	static final int VIDEO_MS = 2000; // length of assets/spark.mp4

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		reset();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
		Application app = RuntimeEnvironment.getApplication();
		List<ActivityController<? extends Activity>> task = new ArrayList<>();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (next != null) {
			if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				for (ActivityController<? extends Activity> controller : task) {
					controller.pause().stop().destroy();
				}
				task.clear();
			}
			ActivityController<? extends Activity> controller = launch(next);
			task.add(controller);
			System.out.println("AppStart: started " + controller.get().getClass().getName());
			showSurfaces(controller.get().getWindow().getDecorView());
			next = null;
			for (int ms = 0; next == null && ms < 30000; ms += 100) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				next = shadowOf(app).getNextStartedActivity();
			}
		}
		System.out.println("AppStart: running " + task.get(task.size() - 1).get().getClass().getName());
		for (ActivityController<? extends Activity> controller : task) {
			controller.pause().stop().destroy();
		}
		reset();
	}

	/** Creates, starts and resumes the activity an intent names; an alias runs its target activity. */
	static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
		String name = info.targetActivity != null ? info.targetActivity : info.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
	}

	/** Tells each SurfaceView's callbacks that its surface exists, as the window system would. */
	static void showSurfaces(View view) {
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				showSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Puts back the static state the app and the stand-ins keep, and removes the files the app and tests write. */
	static void reset() throws Exception {
		HLFish.instance = null;
		HLFish.isFirstLaunch = false;
		HLFish.blockBackKey = true;
		set(HLFish.class, null, "_listener", null);
		set(HLFish.class, null, "mSurfaceView", null);
		set(PermissionUtils.class, null, "isShowingMessageDlg", false);
		PackageOperation.s_mediaPlayerActivity = null;
		set(PackageOperation.class, null, "context", null);
		set(PackageOperation.class, null, "mediaPlayer", null);
		set(PackageOperation.class, null, "s_videoTimeoutHandler", null);
		UnityPlayer.currentActivity = null;
		UnityPlayer.sentMessages.clear();
		for (Field field : XGPushConfig.class.getFields()) {
			field.set(null, field.getType() == boolean.class ? false : null);
		}
		XGPushManager.accounts.clear();
		XGPushManager.tags.clear();
		XGPushManager.startedActivity = null;
		CrashNotifyHandler.Instance().SetListener(null);
		for (String name : new String[] {"FirstLaunchPkg.dat", "TSDKConfig", "permission.txt", "spark.mp4", "a", "b"}) {
			delete(new File(APP_DATA, "files/" + name));
		}
		new File(APP_DATA, "files").delete(); // only when empty: other parts may keep files there
		APP_DATA.delete();
	}
}

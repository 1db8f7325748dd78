/*
 * Robolectric tests of the app's start path. A launcher intent starts VideoActivity with
 * spark.mp4, and the end of playback, a player error or VideoActivity.VIDEO_TIMEOUT_MS each start
 * the game through an alias component with playVideo false. HLFish is checked on a first and a
 * second launch, and when started without the extra, where it hands off back to the video.
 * AppStart.reset runs before and after each test, and the media field feeds every shadow
 * MediaPlayer, so reassigning it changes the next video. Time passes only through idle, which
 * drives the main looper's clock.
 */
package com.tencent.hlfish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.kgvmp.SdkTestSupport;
import com.tencent.qgame.TSDK4CSharpHelper;
import com.tencent.qgame.apn.Global;
import com.tencent.systemutility.PackageOperation;
import com.tsf4g.apollo.report.CrashNotifyHandler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {
	/**
	 * The application whose shadow records every activity the code starts; nextStarted reads from
	 * it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read by the provider lambda installed in setUp each time a player needs its media, so a test
	 * changes the next video's duration or errors by assigning a new MediaInfo before startIntro.
	 */
	private MediaInfo media = new MediaInfo(AppStart.VIDEO_MS, 0);

	@Before
	public void setUp() throws Exception {
		// Runs both before and after each test, so no test starts from the state an earlier one
		// left in AppStart.
		AppStart.reset();
		// The lambda ignores the data source it is given, so any file a player opens gets the
		// duration and scheduled errors of whatever media holds at that moment.
		ShadowMediaPlayer.setMediaInfoProvider(source -> media);
	}

	@After
	public void tearDown() throws Exception {
		AppStart.reset();
	}

	/**
	 * Each call takes one intent off the queue of started activities, or returns null when the
	 * queue is empty, so assertNull proves nothing was started since the last call.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Advances the main looper's clock by ms and runs everything that falls due, which is how
	 * completion callbacks, scheduled errors and the timeout fire.
	 */
	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Launcher start up to the video; returns the playing VideoActivity. */
	private Activity startIntro() throws Exception {
		// The launcher entry must start VideoActivity rather than the game, and its intent must
		// name spark.mp4 as videoPath.
		AppStart.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Intent video = nextStarted();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("spark.mp4", video.getStringExtra("videoPath"));
		// The recorded video intent is launched as it is, and its window's surfaces are shown
		// before the caller advances the clock.
		Activity activity = AppStart.launch(video).get();
		AppStart.showSurfaces(activity.getWindow().getDecorView());
		return activity;
	}

	/**
	 * Checks one hand-off: the next intent targets the alias class, playVideo reads false even
	 * though the default given is true, so a missing extra fails, and both task flags are set.
	 */
	private Intent assertGameStarted(Activity video) {
		Intent game = nextStarted();
		assertEquals("com.onevcat.uniwebview.AndroidPlugin", game.getComponent().getClassName());
		assertFalse(game.getBooleanExtra("playVideo", true));
		// Masking with the two flags allows other flags to be present while still requiring both
		// of these.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				game.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		// The video activity must be finishing and PackageOperation must no longer hold it.
		assertTrue(video.isFinishing());
		assertNull(PackageOperation.s_mediaPlayerActivity);
		return game;
	}

	@Test
	public void launcherPlaysIntroThenStartsGame() throws Exception {
		Activity video = startIntro();
		// At VIDEO_MS - 100 nothing may have started yet; the next 200 ms cross VIDEO_MS, so the
		// game start has to come from completion in that window.
		idle(AppStart.VIDEO_MS - 100);
		assertNull(nextStarted());
		idle(200);
		// The alias runs the game activity, which sets the game up instead of playing the video again.
		assertSame(AppStart.launch(assertGameStarted(video)).get(), HLFish.instance);
	}

	@Test
	public void playerErrorAndTimeoutAlsoStartGame() throws Exception {
		media = new MediaInfo(AppStart.VIDEO_MS, 0);
		// The error falls 500 ms into playback, so idling 600 reaches it long before VIDEO_MS and
		// only the error path can start the game.
		media.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Activity video = startIntro();
		idle(600);
		assertGameStarted(video);

		// A 60 s video means the game start seen just after VIDEO_TIMEOUT_MS comes from the
		// timeout and not from completion.
		media = new MediaInfo(60000, 0);
		// A second intro in the same test, with no reset between, so the first hand-off must not
		// block a later one.
		video = startIntro();
		idle(VideoActivity.VIDEO_TIMEOUT_MS - 100);
		assertNull(nextStarted());
		idle(200);
		assertGameStarted(video);
	}

	@Test
	public void videoFillsSurfaceByFloatRatio() throws Exception {
		// A 4:3 video of 1440 x 1080, placed in PackageOperation's static mediaPlayer field by
		// reflection.
		MediaPlayer player = new MediaPlayer() {
			@Override public int getVideoWidth() { return 1440; }
			@Override public int getVideoHeight() { return 1080; }
		};
		SdkTestSupport.set(PackageOperation.class, null, "mediaPlayer", player);
		SurfaceView surface = new SurfaceView(app);
		// With a float ratio, 1440 / 1080 = 1.333, so a 1920 wide surface gets height 1920 / 1.333
		// = 1440; integer division would give a ratio of 1 and a height of 1920.
		surface.layout(0, 0, 1920, 1080);
		PackageOperation.changeVideoSize(null, surface, new Handler(Looper.getMainLooper()));
		assertEquals(1920, surface.getLayoutParams().width);
		assertEquals(1440, surface.getLayoutParams().height);

		// No assertion follows: the test only needs a zero-height surface not to make
		// changeVideoSize throw.
		surface.layout(0, 0, 1920, 0);
		PackageOperation.changeVideoSize(null, surface, new Handler(Looper.getMainLooper()));
	}

	@Test
	public void gameSetupOnFirstAndSecondLaunch() throws Exception {
		// playVideo false makes HLFish set the game up instead of handing off to the video.
		Intent intent = new Intent().putExtra("playVideo", false);
		File files = new File(AppStart.APP_DATA, "files");
		// The files directory must not exist yet, so the checks below prove a first launch creates
		// it.
		assertFalse(files.exists()); // a fresh install
		// setup drives the activity through create, start and resume.
		ActivityController<HLFish> controller = Robolectric.buildActivity(HLFish.class, intent).setup();
		HLFish game = controller.get();
		assertTrue(HLFish.isFirstLaunch);
		assertEquals("1.0", new String(Files.readAllBytes(new File(files, "FirstLaunchPkg.dat").toPath())));
		assertTrue(new File(files, "TSDKConfig/TSDKConfig.json").isFile());
		assertSame(game, Global.g().activity);
		assertSame(app, TSDK4CSharpHelper.mContext);
		assertTrue(CrashNotifyHandler.Instance().listener instanceof GameCrashNotifyHandler);
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
				game.getWindow().getAttributes().layoutInDisplayCutoutMode);
		assertTrue(XGPushConfig.otherPush);
		assertEquals("YOUR_MZ_PUSH_APP_ID", XGPushConfig.mzPushAppId);
		assertEquals("YOUR_MI_PUSH_APP_KEY", XGPushConfig.miPushAppKey);
		// Exactly one receiver for this action while the activity lives, and none once it is
		// destroyed.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.tencent.hlfish.UPDATE_LISTVIEW")).size());
		controller.pause().stop().destroy();
		assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent("com.tencent.hlfish.UPDATE_LISTVIEW")).size());

		// Second launch of the same version in the same process: nothing copied, no second listener.
		File config = new File(files, "TSDKConfig/TSDKConfig.json");
		// Changing the copied config and clearing the crash listener let the second launch show
		// whether it copies files again or sets a new listener.
		Files.write(config.toPath(), "changed by the game".getBytes());
		CrashNotifyHandler.Instance().SetListener(null);
		Robolectric.buildActivity(HLFish.class, intent).setup();
		assertFalse(HLFish.isFirstLaunch);
		assertEquals("changed by the game", new String(Files.readAllBytes(config.toPath())));
		assertNull(CrashNotifyHandler.Instance().listener);
	}

	@Test
	public void gameWithoutExtraHandsOffToVideo() throws Exception {
		// Only create runs: without the playVideo extra, HLFish starts the video intent and
		// finishes in onCreate.
		ActivityController<HLFish> controller = Robolectric.buildActivity(HLFish.class, new Intent()).create();
		Intent video = nextStarted();
		assertEquals("hlfish.video", video.getAction());
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, video.getFlags());
		assertTrue(controller.get().isFinishing());
		assertNull(HLFish.instance);
		// The framework clears mCalled before onDestroy and throws unless it is set again.
		java.lang.reflect.Field called = Activity.class.getDeclaredField("mCalled");
		called.setAccessible(true);
		// Set to false so that the true read after destroy can only come from HLFish.onDestroy
		// reaching Activity.onDestroy.
		called.set(controller.get(), false);
		controller.destroy();
		assertTrue((Boolean) called.get(controller.get()));

		// VideoActivity, given no path, plays spark.mp4 with itself as PackageOperation's context.
		Activity activity = AppStart.launch(video).get();
		AppStart.showSurfaces(activity.getWindow().getDecorView());
		// VIDEO_MS + 100 passes the end of playback, so the game must have started.
		idle(AppStart.VIDEO_MS + 100);
		assertGameStarted(activity);
	}
}

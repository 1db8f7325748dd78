/*
 * Checks that HLFish watches the media store's external images and forwards new screenshots to the
 * game's scripts, whose messages collect in UnityPlayer.sentMessages. Images is registered as the
 * "media" provider and answers each query with one row built from its static path and date-added
 * fields. imageAdded() sets those fields, then calls every registered observer's onChange, as the
 * system would for a new image. The observer count shows that watching follows the activity's
 * resume and pause.
 */
package com.tencent.hlfish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
	private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<HLFish> controller;

	/** The device's media store: its newest image. */
	public static class Images extends ContentProvider {
		/**
		 * The fields are static, so the test can set the row that the provider instance created by
		 * Robolectric returns.
		 */
		static String path;
		static long added;

		@Override public boolean onCreate() { return true; }
		/**
		 * The query arguments are ignored, and one row is returned for every query.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED});
			cursor.addRow(new Object[] {path, added});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		AppStart.reset();
		Robolectric.setupContentProvider(Images.class, "media");
		controller = Robolectric.buildActivity(HLFish.class, new Intent().putExtra("playVideo", false)).setup();
	}

	@After
	public void tearDown() throws Exception {
		AppStart.reset();
	}

	private Collection<ContentObserver> observers() {
		return shadowOf(app.getContentResolver()).getContentObservers(IMAGES);
	}

	/** A new image is added the given seconds ago; returns how many messages the game's scripts have got. */
	private int imageAdded(String path, long secondsAgo) {
		Images.path = path;
		// DATE_ADDED is in seconds, so the shadow clock's milliseconds are divided by 1000 and
		// then secondsAgo is taken off. For example, 3 dates the image three seconds before now.
		Images.added = ShadowSystem.currentTimeMillis() / 1000 - secondsAgo; // the device clock
		for (ContentObserver observer : observers()) {
			observer.onChange(false, Uri.withAppendedPath(IMAGES, "7"));
		}
		return UnityPlayer.sentMessages.size();
	}

	@Test
	public void screenshotsReachTheGameOnce() {
		assertEquals(1, observers().size());
		// Without storage permission nothing is sent, and a dialog shows instead.
		assertEquals(0, imageAdded("/sdcard/Pictures/Screenshots/a.png", 0));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		assertEquals(1, imageAdded("/sdcard/Pictures/ScreenShots/a.png", 0));
		// The message goes to GameRoot's OnScreenCapture, with the image path as its argument.
		assertArrayEquals(new String[] {"GameRoot", "OnScreenCapture", "/sdcard/Pictures/ScreenShots/a.png"}, UnityPlayer.sentMessages.get(0));
		// Reporting the same path again adds no message.
		assertEquals(1, imageAdded("/sdcard/Pictures/ScreenShots/a.png", 0));
		// A screenshot in another screenshot folder, added one second ago, counts. A camera photo
		// does not, and neither does a screenshot added three seconds ago.
		assertEquals(2, imageAdded("/sdcard/DCIM/截屏/b.png", 1));
		assertEquals(2, imageAdded("/sdcard/DCIM/Camera/c.jpg", 0));
		assertEquals(2, imageAdded("/sdcard/Pictures/Screenshots/d.png", 3));

		// Pausing unregisters the observer, and resuming registers exactly one again.
		controller.pause();
		assertEquals(0, observers().size());
		controller.resume();
		assertEquals(1, observers().size());
	}
}

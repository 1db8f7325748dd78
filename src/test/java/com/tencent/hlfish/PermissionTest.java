/*
 * Drives PermissionUtils through HLFish's static entry points: checking a permission by request
 * code, opening the settings page, and the CustomDialog rationale shown before a system request.
 * Dialogs are found through ShadowDialog, and their buttons are clicked by resource id name.
 * click() resets ShadowDialog afterwards, so a later null from getLatestDialog() proves no new
 * dialog opened. Each answer is judged from the exact line logged under the Permission tag. The
 * last click for request code 0 is kept in files/permission.txt, which AppStart.reset() deletes,
 * so each test starts with no record.
 */
package com.tencent.hlfish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
	/**
	 * Request code 0 stands for this permission: checkPermission(0) follows its grant, and the
	 * rationale for code 0 shows permissions[0].
	 */
	private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
	private final Application app = RuntimeEnvironment.getApplication();
	private final File record = new File(AppStart.APP_DATA, "files/permission.txt");
	private ActivityController<HLFish> controller;
	private HLFish game;

	@Before
	public void setUp() throws Exception {
		AppStart.reset();
		controller = Robolectric.buildActivity(HLFish.class, new Intent().putExtra("playVideo", false)).setup();
		game = controller.get();
		// The dialogs and logs produced while the game starts are cleared, so they do not count.
		ShadowDialog.reset();
		ShadowLog.clear();
	}

	@After
	public void tearDown() throws Exception {
		AppStart.reset();
	}

	private String text(Dialog dialog, String id) {
		return ((TextView) dialog.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()))).getText().toString();
	}

	/** Clicks a button of the open CustomDialog and returns the dialog. */
	private Dialog click(String button) {
		// The test fails unless the newest dialog is a CustomDialog that is still showing, and
		// unless the click closes it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
		dialog.findViewById(app.getResources().getIdentifier(button, "id", app.getPackageName())).performClick();
		assertFalse(dialog.isShowing());
		// After the reset, a later null from getLatestDialog() means that no further dialog
		// opened.
		ShadowDialog.reset();
		return dialog;
	}

	/**
	 * Matches the exact logged line. For example, code 0 denied reads "Result Permission Grant
	 * 0result:false", with no space before "result".
	 */
	private boolean granted(int requestCode, boolean result) {
		return ShadowLog.getLogsForTag("Permission").stream()
				.anyMatch(item -> item.msg.equals("Result Permission Grant " + requestCode + "result:" + result));
	}

	private ShadowActivity.PermissionsRequest lastRequest() {
		return shadowOf(game).getLastRequestedPermission();
	}

	@Test
	public void checkAndSettings() {
		// Code 0 follows the storage grant, but code 1 stays false even after the grant.
		assertFalse(HLFish.checkPermission(0));
		shadowOf(app).grantPermissions(STORAGE);
		assertTrue(HLFish.checkPermission(0));
		assertFalse(HLFish.checkPermission(1));
		// Since the permission is already granted, openSettingActivity(0) goes straight to this
		// package's app details settings page.
		HLFish.openSettingActivity(0);
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		assertEquals("package:com.tencent.hlfish", settings.getDataString());
	}

	@Test
	public void necessaryPermissionsThroughRationaleDialog() {
		// On a first launch the rationale dialog comes first. Allow then sends one system request
		// for storage under CODE_MULTI_PERMISSION.
		HLFish.isFirstLaunch = true;
		HLFish.reqNecessaryPermission();
		Dialog dialog = click("custom_dialog_btn_yes");
		assertEquals("Permission request", text(dialog, "custom_dialog_txt_title"));
		assertEquals(app.getString(app.getResources().getIdentifier("permission_hint_storage", "string", app.getPackageName())),
				text(dialog, "custom_dialog_txt_context"));
		assertEquals("Allow", text(dialog, "custom_dialog_btn_yes"));
		assertEquals("Deny", text(dialog, "custom_dialog_btn_no"));
		assertEquals(PermissionUtils.CODE_MULTI_PERMISSION, lastRequest().requestCode);
		assertArrayEquals(new String[] {STORAGE}, lastRequest().requestedPermissions);

		// The system's answer comes back through the game activity.
		game.onRequestPermissionsResult(PermissionUtils.CODE_MULTI_PERMISSION, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		// A granted result logs true and a denied result logs false, under the same code.
		assertTrue(granted(PermissionUtils.CODE_MULTI_PERMISSION, true));
		game.onRequestPermissionsResult(PermissionUtils.CODE_MULTI_PERMISSION, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(granted(PermissionUtils.CODE_MULTI_PERMISSION, false));
		// an interrupted request comes back empty and grants nothing
		ShadowLog.clear();
		game.onRequestPermissionsResult(PermissionUtils.CODE_MULTI_PERMISSION, new String[0], new int[0]);
		assertTrue(granted(PermissionUtils.CODE_MULTI_PERMISSION, false));
		// Both checks are needed so that the empty answer logs only the denied line, and no grant.
		assertFalse(granted(PermissionUtils.CODE_MULTI_PERMISSION, true));

		ShadowLog.clear();
		HLFish.reqNecessaryPermission();
		// Deny on the rationale is reported as not granted.
		click("custom_dialog_btn_no");
		assertTrue(granted(PermissionUtils.CODE_MULTI_PERMISSION, false));

		// Not a first launch and no rationale due: the system is asked at once.
		HLFish.isFirstLaunch = false;
		// The request object is kept, so a different one afterwards proves that the system was
		// asked again.
		ShadowActivity.PermissionsRequest before = lastRequest();
		HLFish.reqNecessaryPermission();
		assertNull(ShadowDialog.getLatestDialog());
		assertNotSame(before, lastRequest());
		assertEquals(PermissionUtils.CODE_MULTI_PERMISSION, lastRequest().requestCode);

		// Once storage is granted, the call logs a grant.
		shadowOf(app).grantPermissions(STORAGE);
		HLFish.reqNecessaryPermission();
		assertTrue(granted(PermissionUtils.CODE_MULTI_PERMISSION, true));
	}

	@Test
	public void singleRequestRemembersTheLastClick() throws Exception {
		// With no grant and no record, openSettingActivity(0) shows the rationale carrying
		// permissions[0]. Cancel is logged as denied and recorded as 0=0.
		HLFish.openSettingActivity(0);
		Dialog dialog = click("custom_dialog_btn_no");
		assertEquals(text(dialog, "custom_dialog_txt_context"), app.getResources().getStringArray(
				app.getResources().getIdentifier("permissions", "array", app.getPackageName()))[0]);
		assertTrue(granted(0, false));
		assertEquals("0=0", new String(Files.readAllBytes(record.toPath())).trim());

		// A recorded cancel asks again; OK asks the system and is recorded.
		HLFish.openSettingActivity(0);
		click("custom_dialog_btn_yes");
		// OK requests code 0 from the system, which Robolectric shows as a started
		// REQUEST_PERMISSIONS activity. The record then becomes 0=1.
		assertEquals(0, lastRequest().requestCode);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
		assertEquals("0=1", new String(Files.readAllBytes(record.toPath())).trim());
		game.onRequestPermissionsResult(0, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(granted(0, true));

		// After a recorded OK no dialog shows: the settings page opens, or nothing happens.
		ShadowActivity.PermissionsRequest before = lastRequest();
		// With OK recorded, this call shows no dialog and starts nothing, while
		// openSettingActivity(0) goes to the settings page.
		PermissionUtils.requestPermission(game, 0, null, false);
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(app).getNextStartedActivity());
		HLFish.openSettingActivity(0);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

		// An illegal request code is refused.
		HLFish.openSettingActivity(1);
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The request object is unchanged, so the refused code 1 never reached the system.
		assertSame(before, lastRequest());
	}

	/** A rationale dialog closed by the back key, or gone with its activity, lets the next one show. */
	@Test
	public void rationaleDialogClosedWithoutAClickLetsTheNextShow() throws Exception {
		// Cancelling is the path the back key takes. Once the looper has run the cancel handling,
		// a second request must show a new dialog.
		HLFish.openSettingActivity(0);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.reset();
		HLFish.openSettingActivity(0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The first game is destroyed while its dialog is still showing. The new game's first
		// request must then show a dialog that can be answered.
		controller.pause().stop().destroy();
		Robolectric.buildActivity(HLFish.class, new Intent().putExtra("playVideo", false)).setup();
		ShadowDialog.reset();
		HLFish.openSettingActivity(0);
		click("custom_dialog_btn_no");
		assertTrue(granted(0, false));
	}
}

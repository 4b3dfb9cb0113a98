/*
 * Tests SpalshActivity's start-up. Without mobile or Wi-Fi it shows a dialog whose buttons open
 * settings or leave, each through System.exit. With a network it compares versions from the server
 * and starts UpdateActivity for a newer app, UpdateMapActivity when the local map data version is
 * older, and otherwise MainActivity. launch is shared with UpdateTest.
 */
package com.dorsaria.lzdxmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import campus.CampusServer;

import com.dorsaria.lzdxmap.activity.MainActivity;
import com.dorsaria.lzdxmap.activity.SpalshActivity;
import com.dorsaria.lzdxmap.activity.UpdateActivity;
import com.dorsaria.lzdxmap.activity.UpdateMapActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SplashTest {

	@Test
	public void withoutNetworkAsksToSetItUp() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing both network types makes the activity treat the device as offline.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		ActivityController<SpalshActivity> controller = Robolectric.buildActivity(SpalshActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("未连接网络", shadowOf(dialog).getTitle().toString());
		assertEquals("退出系统", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The positive button opens system settings and then calls System.exit, which exits
		// records and blocks.
		assertTrue(AppTestRunner.exits(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
		assertTrue(controller.get().isFinishing());

		// Still offline, so a second launch shows the same dialog; its negative button exits too.
		SpalshActivity again = Robolectric.setupActivity(SpalshActivity.class);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppTestRunner.exits(() -> exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()));
		assertTrue(again.isFinishing());
	}

	/** 启动后检查版本，打开下一界面 */
	static Intent launch() {
		Activity splash = Robolectric.setupActivity(SpalshActivity.class);
		AppTestRunner.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void versionCheckOpensTheNextScreen() throws Exception {
		CampusServer.start(2, "2.0");
		Intent next = launch();
		// Server version 2.0 is newer than the app's 1.0, so the app update screen opens with both
		// version names.
		assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1.0", next.getStringExtra("verName"));
		assertEquals("2.0", next.getStringExtra("newVerName"));

		CampusServer.start(1, "1.0");
		next = launch();
		assertEquals(UpdateMapActivity.class.getName(), next.getComponent().getClassName());
		// With no ver.properties on external storage the map data version is "0", below the
		// server's "1".
		assertEquals("0", next.getStringExtra("verName"));
		assertEquals("1", next.getStringExtra("newVerName"));

		File ver = new File(Environment.getExternalStorageDirectory(), "ldmapdata/ver.properties");
		ver.getParentFile().mkdirs();
		// A local mapVerCode equal to the server's lets start-up go straight to the map.
		Files.writeString(ver.toPath(), "mapVerCode=1\n");
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());

		CampusServer.stop();
		Robolectric.setupActivity(SpalshActivity.class);
		// With no server, the version check ends in this toast.
		AppTestRunner.waitFor(() -> "系统在检查版本更新时出现异常！".equals(ShadowToast.getTextOfLatestToast()));
	}
}

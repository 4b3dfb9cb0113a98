/*
 * Tests UpdateActivity and UpdateMapActivity, each opened with verName and newVerName extras.
 * Downloads come from the local server and are compared byte for byte with the files under
 * stubs/server/data/mapweb. A finished app download opens the package installer and exits. A
 * finished map download opens MainActivity. A server that answers 404 leads to an error toast and
 * the update dialog again, with no file left behind.
 */
package com.dorsaria.lzdxmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import campus.CampusServer;

import com.sun.net.httpserver.HttpServer;

import com.dorsaria.lzdxmap.activity.MainActivity;
import com.dorsaria.lzdxmap.activity.UpdateActivity;
import com.dorsaria.lzdxmap.activity.UpdateMapActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class UpdateTest {

	@Before
	public void startServer() throws Exception {
		// Serves app version 1 / 1.0; the extras passed to open decide what each screen offers.
		CampusServer.start(1, "1.0");
	}

	/**
	 * Builds the activity with the two version extras that the splash screen would pass.
	 */
	private static <T extends Activity> T open(Class<T> type, String verName, String newVerName) {
		Intent intent = new Intent().putExtra("verName", verName).putExtra("newVerName", newVerName);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** 下载到ldmapdata里的文件与服务器上的相同 */
	private static void assertDownloaded(String server, String name) throws Exception {
		// server is the sub-folder under stubs/server/data/mapweb; the copy is looked for under
		// ldmapdata on external storage.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/mapweb", server, name)),
				Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "ldmapdata/" + name).toPath()));
	}

	@Test
	public void appUpdateDownloadsAndInstalls() throws Exception {
		UpdateActivity update = open(UpdateActivity.class, "1.0", "2.0");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("系统升级", shadowOf(dialog).getTitle().toString());
		assertEquals("系统发现新版本，版本号为：2.0，您的当前版本号为：1.0", shadowOf(dialog).getMessage().toString());
		// waitFor(() -> false) only ends when the activity's System.exit throws through the looper
		// into exits. If no exit came, waitFor would throw its timeout error instead.
		assertTrue(AppTestRunner.exits(() -> {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppTestRunner.waitFor(() -> false);
		}));
		assertDownloaded("", "lzdxmap.apk");
		// A full progress bar shows the whole file was counted.
		assertEquals(update.pBar.getMax(), update.pBar.getProgress());
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent points at the downloaded apk under ldmapdata.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "ldmapdata/lzdxmap.apk").getPath(), install.getData().getPath());
	}

	@Test
	public void mapDataDownloadsAllFiles() throws Exception {
		UpdateMapActivity update = open(UpdateMapActivity.class, "0", "1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("地图数据下载", shadowOf(dialog).getTitle().toString());
		assertEquals("暂不下载", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestRunner.waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
		// All five files are downloaded one after another, and the message shows the last count.
		assertEquals("正在下载5/5...", shadowOf(update.pBar).getMessage().toString());
		for (String name : new String[] {"lzdx.tpk", "lzdx1.tpk", "lzdx2.tpk", "lzdx3.tpk", "ver.properties"}) {
			assertDownloaded("ldmapdata", name);
		}
		assertEquals(MainActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
		// The downloaded ver.properties now matches the server, so start-up goes straight to
		// MainActivity.
		assertEquals(MainActivity.class.getName(), SplashTest.launch().getComponent().getClassName());

		UpdateMapActivity later = open(UpdateMapActivity.class, "1", "2");
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		// With an existing local version the dialog offers an upgrade instead of a first download.
		assertEquals("地图数据升级", shadowOf(upgrade).getTitle().toString());
		// Declining still continues to MainActivity.
		upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTestRunner.waitFor(() -> shadowOf(later).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}

	/** 下载失败时提示错误，关掉进度框，再次显示升级对话框 */
	private static void assertAsksAgain(Activity update) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int toasts = ShadowToast.shownToastCount();
		// After a failed download the activity must not exit: the toast appears and the dialog
		// shows again.
		assertFalse(AppTestRunner.exits(() -> {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppTestRunner.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		}));
		assertTrue(dialog.isShowing());
		// The toast carries the server's HTTP status line.
		assertEquals("下载文件时出现异常：HTTP/1.1 404 Not Found", ShadowToast.getTextOfLatestToast());
		// No installer or map screen is started after a failure.
		assertNull(shadowOf(update).getNextStartedActivity());
	}

	@Test
	public void failedDownloadShowsTheErrorAndAsksAgain() throws Exception {
		CampusServer.stop();
		// Takes over port 80 after the campus server stops and answers 404 with a small HTML page
		// for every path.
		HttpServer notFound = HttpServer.create(new InetSocketAddress(80), 0);
		notFound.createContext("/", exchange -> {
			byte[] page = "<html>404</html>".getBytes();
			exchange.sendResponseHeaders(404, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		notFound.start();
		try {
			UpdateActivity app = open(UpdateActivity.class, "1.0", "2.0");
			assertAsksAgain(app);
			assertFalse(app.pBar.isShowing());
			UpdateMapActivity map = open(UpdateMapActivity.class, "0", "1");
			assertAsksAgain(map);
			assertFalse(map.pBar.isShowing());
			// A failed map download leaves no tile file in ldmapdata.
			assertFalse(new File(Environment.getExternalStorageDirectory(), "ldmapdata/lzdx.tpk").exists());
		} finally {
			// The server is stopped even if an assertion fails, so the port is free for later
			// tests.
			notFound.stop(0);
		}
	}
}

/*
 * Drives the app from launch like a user who never taps anything. SpalshActivity is started with a
 * launcher intent. For each screen the loop waits up to 5 s for the next started activity, prints
 * the visible texts, the latest showing dialog with its visible buttons, and any toast not yet
 * printed. It then builds the next activity from an explicit intent. An intent without a component
 * is printed, and the loop ends there.
 */
package com.dorsaria.lzdxmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import campus.CampusServer;

import com.dorsaria.lzdxmap.activity.SpalshActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 启动：先启动地图服务器替身，再像桌面启动器那样打开SpalshActivity，依次跟随它打开的界面，打印每个界面显示的内容。不点击任何东西。
 * 运行：mvn -q test -Dtest=AppStart [-DnewVerCode=2 -DnewVerName=2.0]
 */
@RunWith(AppTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The server's reported app version comes from -DnewVerCode and -DnewVerName, defaulting
		// to 1 and 1.0.
		CampusServer.start(Integer.getInteger("newVerCode", 1), System.getProperty("newVerName", "1.0"));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
				org.robolectric.RuntimeEnvironment.getApplication(), SpalshActivity.class);
		Activity activity = Robolectric.buildActivity(SpalshActivity.class, intent).setup().get();
		// Count of toasts already printed, so each toast is printed once even across screens.
		int toasts = 0;
		while (activity != null) {
			Activity shown = activity;
			long end = System.currentTimeMillis() + 5000;
			// Runs main-thread messages until this screen starts another activity or 5 s pass. A
			// screen that starts nothing is still printed after the timeout.
			AppTestRunner.waitFor(() -> shadowOf(shown).peekNextStartedActivity() != null || System.currentTimeMillis() > end);
			System.out.println("== " + shown.getClass().getSimpleName());
			printTexts(shown.getWindow().getDecorView());
			Dialog dialog = ShadowDialog.getLatestDialog();
			// ShadowDialog only keeps the latest dialog, so an older dialog from a previous screen
			// is skipped unless it is still showing.
			if (dialog != null && dialog.isShowing()) {
				System.out.println("对话框：" + shadowOf(dialog).getTitle());
				if (dialog instanceof AlertDialog) {
					AlertDialog alert = (AlertDialog) dialog;
					System.out.println("  " + shadowOf(alert).getMessage());
					for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
						Button button = alert.getButton(which);
						if (button != null && button.getVisibility() == View.VISIBLE) {
							System.out.println("  [" + button.getText() + "]");
						}
					}
				}
			}
			// ShadowToast counts are global, so only a count larger than the last one seen means a
			// new toast.
			if (toasts < ShadowToast.shownToastCount()) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("提示：" + ShadowToast.getTextOfLatestToast());
			}
			Intent next = shadowOf(shown).getNextStartedActivity();
			// Cleared first, so the loop stops unless the next intent names a component.
			activity = null;
			if (next != null && next.getComponent() != null) {
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			} else if (next != null) {
				System.out.println("打开：" + next);
			}
		}
	}

	private static void printTexts(View view) {
		// Hidden views and their whole subtrees are skipped, so only what a user could see is
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

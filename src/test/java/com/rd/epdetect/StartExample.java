/*
 * Walks through a first start as a user would see it, printing each screen as indented text so its
 * contents can be read without a device.
 */
package com.rd.epdetect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints the terms it asks for at the first start,
 * presses Agree, then prints what the screen shows. Only the host's part is done here (AppHost):
 * the launcher's intent, the service served to bindService, an accelerometer. Not part of the test
 * run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		AppHost.startService();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// The activity is built with the launcher's intent, as the home screen starts it.
		formMain main = Robolectric.buildActivity(formMain.class, launcher).setup().get();
		System.out.println("== terms");
		print(main.terms.getWindow().getDecorView(), "");
		main.terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for mService makes sure the bind has finished before the main screen is printed.
		AppHost.waitFor("the service's state", () -> main.mService != null);
		System.out.println("== " + main.getTitle());
		print(main.getWindow().getDecorView(), "");
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under id 1 and prints its text.
		Notification n = shadowOf(nm).getNotification(1);
		System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/**
	 * Prints each visible TextView, buttons included, with its class name, indented two more
	 * spaces per level; an invisible or gone view is skipped along with everything under it.
	 */
	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}

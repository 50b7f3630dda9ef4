/*
 * Opens the about screen the way the main screen's menu does, then checks the title, application
 * name, version, a hidden registration line and a welcome text that carries links.
 */
package com.rd.epdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class FormAboutTest {
	@Test
	public void aboutFromTheMenuShowsNameAndVersion() {
		// The preferences are committed and the service is started before formMain is built, as in
		// the other screen tests.
		AppHost.prefs().commit();
		AppHost.startService();
		formMain main = Robolectric.buildActivity(formMain.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(formMain.MENU_ABOUT));
		// The menu item only starts an activity; its intent, taken from the shadow, then builds
		// formAbout as the system would.
		Intent intent = shadowOf(main).getNextStartedActivity();
		formAbout about = Robolectric.buildActivity(formAbout.class, intent).setup().get();
		assertEquals("EPDetect - About", about.getTitle().toString());
		assertEquals("EPDetect", about.txtApplicationName.getText().toString());
		assertEquals("1.0", about.txtVersionName.getText().toString());
		assertEquals(View.GONE, about.txtRegisteredTo.getVisibility());
		assertTrue(((TextView) about.findViewById(R.id.txtWelcome)).getUrls().length > 0);
	}
}

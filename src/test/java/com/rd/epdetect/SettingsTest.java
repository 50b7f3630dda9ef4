/*
 * Checks Settings against the default shared preferences directly. The first LoadFromRegistry
 * writes the defaults and marks them set, and later loads keep stored values. A value that fails
 * to parse ends the load early. The version, terms and help-question flags persist between
 * instances.
 */
package com.rd.epdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings store: defaults, version tracking, the terms and help-question flags.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());

	@Test
	public void firstLoadWritesTheDefaultsOnce() {
		Settings s = new Settings();
		s.LoadFromRegistry(AppHost.app());
		// SETTINGS_UNSET reads as false, which shows the defaults were written; true would only be
		// the fallback for a missing key.
		assertFalse(prefs.getBoolean(Settings.SETTINGS_UNSET, true));
		assertTrue(prefs.getBoolean(Settings.SETTINGS_PLAY_SOUND, false));
		assertEquals(Settings.ALARM_TEXT, prefs.getString(Settings.SETTINGS_SMS_ALARM_TEXT, null));
		assertEquals("3.3E-4", prefs.getString(Settings.SETTINGS_ADV_MAGIC, null));
		assertEquals(30, s.CancelTime);
		prefs.edit().putInt(Settings.SETTINGS_CANCEL_TIME, 12).commit();
		// A second load reads the stored 12 instead of writing the default 30 back.
		s.LoadFromRegistry(AppHost.app());
		assertEquals(12, s.CancelTime);
		assertEquals(12, prefs.getInt(Settings.SETTINGS_CANCEL_TIME, 0));
	}

	@Test
	public void unreadableAdvancedValueStopsTheLoadBeforeTheDefaults() {
		prefs.edit().putInt(Settings.SETTINGS_CANCEL_TIME, 7).putString(Settings.SETTINGS_ADV_TH, "much").commit();
		Settings s = new Settings();
		s.LoadFromRegistry(AppHost.app());
		// CancelTime still gets the stored 7 and TH stays at 0.2, while SETTINGS_UNSET is never
		// written, so the defaults step did not run.
		assertEquals(7, s.CancelTime);
		assertEquals(0.2f, s.DetectorConfig.values[DetectorEngine.DetectorConfiguration.TH], 0);
		assertFalse(prefs.contains(Settings.SETTINGS_UNSET));
	}

	@Test
	public void versionTrackingReportsAnUpgradeOnly() {
		// With nothing stored yet, the check reports no upgrade.
		assertFalse(Settings.isLastVersionSmaller(AppHost.app()));
		Settings.setCurrentVersionAsLast(AppHost.app());
		assertEquals(1, prefs.getInt(Settings.SETTINGS_LAST_RUNNING_VERSION, 0));
		assertFalse(Settings.isLastVersionSmaller(AppHost.app()));
		// Only an installed versionCode above the stored 1 reports true.
		shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo("com.rd.epdetect").versionCode = 2;
		assertTrue(Settings.isLastVersionSmaller(AppHost.app()));
	}

	@Test
	public void termsAndHelpQuestionFlagsAreKept() {
		assertFalse(Settings.isTermsAccepted(AppHost.app()));
		Settings.AcceptTerms(AppHost.app());
		assertTrue(Settings.isTermsAccepted(AppHost.app()));

		Settings s = new Settings();
		s.LoadFromRegistry(AppHost.app());
		assertTrue(s.HelpQuestion);
		s.HelpQuestion = false;
		// The flag is saved on its own, and a new Settings loads it back.
		s.SaveHelpQuestion(AppHost.app());
		Settings again = new Settings();
		again.LoadFromRegistry(AppHost.app());
		assertFalse(again.HelpQuestion);
	}
}

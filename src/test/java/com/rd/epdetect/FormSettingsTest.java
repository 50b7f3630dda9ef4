/*
 * Opens formSettings and works its preference dialogs as a user would. It checks both the
 * summaries on screen and what a fresh Settings loads back through stored(). click() performs a
 * preference's click and returns the newest dialog, ok() presses that preference's positive
 * button, and first() finds a view inside a dialog with VisualsTest.find. Comparing against a
 * freshly loaded Settings, rather than the screen, shows that each value was persisted in the form
 * the engine reads.
 */
package com.rd.epdetect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.rd.visuals.FolderPicker;
import com.rd.visuals.VisualsTest;

/**
 * formSettings as formMain's menu starts it; what it stores is read back by LoadFromRegistry.
 */
@RunWith(RobolectricTestRunner.class)
public class FormSettingsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	formSettings screen;

	void open() {
		screen = Robolectric.setupActivity(formSettings.class);
	}

	Settings stored() {
		// stored() builds a new instance on each call, so nothing cached from an earlier load can
		// hide what is stored now.
		Settings s = new Settings();
		s.LoadFromRegistry(AppHost.app());
		return s;
	}

	Dialog click(Preference p) {
		p.performClick(screen.getPreferenceScreen());
		AppHost.waitFor("dialog", () -> true);
		// This returns the newest dialog whatever showed it, so a preference that shows no dialog
		// would return an older one.
		return ShadowDialog.getLatestDialog();
	}

	void ok(DialogPreference p) {
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor("closed", () -> true);
	}

	static <T extends View> T first(Dialog d, Class<T> type) {
		// Returns the first match in find's depth-first order, root included; it throws
		// IndexOutOfBoundsException when the dialog holds no view of that type.
		return VisualsTest.find(d.getWindow().getDecorView(), type, new ArrayList<T>()).get(0);
	}

	@Test
	public void everySectionOpensAndEveryEntryIsTitled() {
		AppHost.prefs().commit();
		open();
		assertEquals("EPDetect - Settings", screen.getTitle().toString());
		PreferenceGroup root = screen.getPreferenceScreen();
		List<String> sections = new ArrayList<String>();
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			PreferenceGroup section = (PreferenceGroup) root.getPreference(i);
			sections.add(section.getTitle().toString());
			for (int j = 0; j < section.getPreferenceCount(); j++) {
				Preference p = section.getPreference(j);
				// A title that still starts with settings_ would be a raw key or a missing string;
				// the key serves as the failure message.
				assertTrue(p.getKey(), p.getTitle() != null && !p.getTitle().toString().startsWith("settings_"));
			}
			// Every top-level entry is a group whose click opens a dialog of its own.
			assertTrue(click(section).isShowing());
		}
		assertEquals(Arrays.asList("Arming", "Alarm", "Sound", "Miscellaneous", "Language", "Advanced"), sections);
		// Each summary shows the default value filled into its text.
		assertEquals("Detection starts 0 s after arming", screen.armSETTINGS_ACTIVATE_DELAY.getSummary().toString());
		assertEquals("100 %", screen.soundSETTINGS_FORCED_VOLUME.getSummary().toString());
		assertEquals("EPDetect alarm at #T#. Location #G#.", screen.prfSETTINGS_SMS_ALARM_TEXT.getSummary().toString());
		assertEquals("0.75", screen.prfSETTINGS_ADV_LW.getSummary().toString());
	}

	@Test
	public void entriesStoreWhatTheEngineLoads() {
		AppHost.prefs().commit();
		open();
		click(screen.armSETTINGS_CANCEL_TIME);
		Dialog d = screen.armSETTINGS_CANCEL_TIME.getDialog();
		d.findViewById(R.id.increment).performClick();
		d.findViewById(R.id.increment).performClick();
		d.findViewById(R.id.decrement).performClick();
		ok(screen.armSETTINGS_CANCEL_TIME);
		// Two increments and one decrement end at a stored 3, and the summary follows it.
		assertEquals(3, stored().CancelTime);
		assertEquals("A warning becomes an alarm after 3 s", screen.armSETTINGS_CANCEL_TIME.getSummary().toString());
		click(screen.armSETTINGS_CANCEL_TIME);
		screen.armSETTINGS_CANCEL_TIME.getDialog().findViewById(R.id.increment).performClick();
		// A change made in the dialog and then cancelled is dropped, so reopening and pressing OK
		// keeps 3.
		screen.armSETTINGS_CANCEL_TIME.getDialog().cancel();
		AppHost.waitFor("cancelled", () -> true);
		click(screen.armSETTINGS_CANCEL_TIME);
		ok(screen.armSETTINGS_CANCEL_TIME);
		assertEquals(3, stored().CancelTime);

		click(screen.armSETTINGS_GPS_FTIMEOUT);
		((EditText) screen.armSETTINGS_GPS_FTIMEOUT.getDialog().findViewById(R.id.timepicker_input)).setText("5000");
		ok(screen.armSETTINGS_GPS_FTIMEOUT);
		// A typed 5000 is stored as 999, the most this entry keeps.
		assertEquals(999, stored().GPSFixTimeout);

		click(screen.soundSETTINGS_FORCED_VOLUME);
		first(screen.soundSETTINGS_FORCED_VOLUME.getDialog(), SeekBar.class).setProgress(60);
		ok(screen.soundSETTINGS_FORCED_VOLUME);
		assertEquals(60, stored().ForcedVolume);
		assertEquals("60 %", screen.soundSETTINGS_FORCED_VOLUME.getSummary().toString());
		click(screen.soundSETTINGS_FORCED_VOLUME);
		first(screen.soundSETTINGS_FORCED_VOLUME.getDialog(), SeekBar.class).setProgress(10);
		// Cancelling after moving the slider leaves the stored 60 unchanged.
		screen.soundSETTINGS_FORCED_VOLUME.getDialog().cancel();
		assertEquals(60, stored().ForcedVolume);

		EditTextPreference number = screen.prfSETTINGS_SMS_NUMBER2;
		click(number);
		// Phone-number entries use the phone input type.
		assertEquals(InputType.TYPE_CLASS_PHONE, number.getEditText().getInputType());
		number.getEditText().setText("+48600100200");
		ok(number);
		assertEquals("+48600100200", stored().SMSNumber2);
		assertEquals("+48600100200", number.getSummary().toString());

		click(screen.prfSETTINGS_ADV_GAIN);
		screen.prfSETTINGS_ADV_GAIN.getEditText().setText("2500");
		ok(screen.prfSETTINGS_ADV_GAIN);
		// The gain entry writes into the detector configuration at the GAIN slot, not into a field
		// of its own.
		assertEquals(2500, stored().DetectorConfig.values[DetectorEngine.DetectorConfiguration.GAIN], 0);
		assertEquals("2500", screen.prfSETTINGS_ADV_GAIN.getSummary().toString());

		assertTrue(stored().NoAlarmInCall);
		// One click flips the checkbox from its default true to false and stores it at once, with
		// no dialog.
		screen.chkSETTINGS_ALARM_DISABLE_IN_CALL.performClick(screen.getPreferenceScreen());
		assertFalse(stored().NoAlarmInCall);
	}

	@Test
	public void soundFileIsPickedFromAFolder() throws Exception {
		File sound = folder.newFile("bell.wav");
		folder.newFolder("more");
		AppHost.prefs().commit();
		// LastDir is where the picker opens, so it starts in the temporary folder.
		FolderPicker.LastDir = folder.getRoot().getPath();
		open();
		Dialog picker = click(screen.prfSETTINGS_SOUND_WARNING);
		ListView list = first(picker, ListView.class);
		// There are three rows: the parent folder, then folders, then files, so the sub-folder is
		// row 1 and the sound file is row 2.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(new File(folder.getRoot(), "more"), list.getAdapter().getItem(1));
		list.performItemClick(null, 2, 2);
		// The dialog's first button accepts the picked file.
		first(picker, Button.class).performClick();
		assertEquals(sound.getPath(), stored().fSoundPath[Settings.SOUND_WARNING]);
		assertEquals("File: " + sound.getPath(), screen.prfSETTINGS_SOUND_WARNING.getSummary().toString());
	}

	@Test
	public void languageListFollowsTheChosenFolder() throws Exception {
		folder.newFile("english.lng");
		folder.newFile("polski.lng");
		folder.newFile("notes.txt");
		AppHost.prefs().putString(Settings.SETTINGS_LANGUAGE_PATH, folder.getRoot().getPath()).commit();
		open();
		// Only .lng files are offered, named without the extension, so notes.txt is left out; the
		// order is not fixed, hence the sort.
		CharSequence[] values = screen.prfSETTINGS_LANGUAGE_CURRENT.getEntryValues();
		Arrays.sort(values);
		assertArrayEquals(new CharSequence[] { "english", "polski" }, values);
		screen.chkSETTINGS_LANGUAGE.performClick(screen.getPreferenceScreen());
		assertTrue(stored().ExternalLanguage);
		assertEquals("Use texts from a language file", screen.chkSETTINGS_LANGUAGE.getSummary().toString());

		// a path already set offers Select and Clear; Clear leaves no folder to list
		AlertDialog menu = (AlertDialog) click(screen.prfSETTINGS_LANGUAGE_PATH);
		// Row 1 is Clear: the stored path becomes empty and the language list falls back to its
		// single placeholder entry.
		menu.getListView().performItemClick(null, 1, 1);
		assertEquals("", stored().ExternalLanguagePath);
		assertArrayEquals(new CharSequence[] { "No language files found" }, screen.prfSETTINGS_LANGUAGE_CURRENT.getEntries());
	}

	@Test
	public void resetRestoresTheDetectorDefaults() {
		AppHost.prefs().putString(Settings.SETTINGS_ADV_HI, "9.0").putString(Settings.SETTINGS_ADV_SAMPLE_RATE, "50.0").commit();
		open();
		assertEquals("9.0", screen.prfSETTINGS_ADV_HI.getSummary().toString());
		// The stored 50 shows that the non-default values were loaded before the reset.
		assertNotEquals(25, stored().DetectorConfig.values[DetectorEngine.DetectorConfiguration.SAMPLE_RATE], 0);
		// One click restores every detector value and refreshes the entries' text and summaries,
		// not just what is stored.
		screen.prfSETTINGS_SET_DEFAULT.performClick(screen.getPreferenceScreen());
		assertArrayEquals(new DetectorEngine.DetectorConfiguration().values, stored().DetectorConfig.values, 0);
		assertEquals("2.0", screen.prfSETTINGS_ADV_HI.getSummary().toString());
		assertEquals("2.0", screen.prfSETTINGS_ADV_HI.getText());
	}
}

/*
 * Runs formMain against a started DetectorService and drives it through its buttons and menu. Each
 * step checks the state text, which single control panel shows, and the engine's state. start()
 * brings the service up first, then launches the activity and waits until the activity is the
 * service's one registered client. Tests that change preferences while the activity runs take it
 * through pause, stop, restart and resume so that it reads them again.
 */
package com.rd.epdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * formMain with the real DetectorService bound, started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class FormMainTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	DetectorService service;
	ActivityController<formMain> controller;
	formMain main;

	void launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume, so a launch with the terms
		// unaccepted has its dialog showing at once.
		controller = Robolectric.buildActivity(formMain.class, launch).setup();
		main = controller.get();
	}

	void start() {
		service = AppHost.startService();
		launch();
		// The test treats mClients holding exactly one entry as this activity having bound and
		// registered.
		AppHost.waitFor("registered", () -> service.mClients.size() == 1);
	}

	String status() {
		return ((TextView) main.findViewById(R.id.txtStatus)).getText().toString();
	}

	/** Waits for the state text, then checks that only the given panel shows. */
	void shows(String state, int panel) {
		// The state text is waited for before the panels are read, because it changes only after
		// the service reports.
		AppHost.waitFor(state, () -> status().equals(state));
		// Exactly one of the four panels must be VISIBLE and the other three GONE; a panel id
		// outside the four would expect all four GONE.
		for (int id : new int[] { R.id.control_panel_2, R.id.control_panel_disarm, R.id.control_panel_cancel, R.id.control_panel_clear }) {
			assertEquals(id == panel ? View.VISIBLE : View.GONE, main.findViewById(id).getVisibility());
		}
	}

	void click(int id) {
		main.findViewById(id).performClick();
	}

	@Test
	public void armedShakingRaisesTheStatusThenWarnsUntilCancelled() {
		AppHost.prefs().commit();
		start();
		shows("Disarmed", R.id.control_panel_2);
		click(R.id.btnArm);
		shows("Detecting", R.id.control_panel_disarm);
		ProgressBar progress = main.findViewById(R.id.prgStatus);
		assertEquals(0, progress.getProgress());
		// Shaking first raises the progress bar; kept up, it then turns the state to Warning.
		AppHost.shake("status", () -> progress.getProgress() > 0);
		AppHost.shake("warning", () -> status().equals("Warning"));
		shows("Warning", R.id.control_panel_cancel);
		// Cancelling a warning goes back to Detecting, not to Disarmed.
		click(R.id.btnCancel);
		shows("Detecting", R.id.control_panel_disarm);
		click(R.id.btnDisarm);
		shows("Disarmed", R.id.control_panel_2);
		// armed again, the engine listens to the accelerometer again
		click(R.id.btnArm);
		shows("Detecting", R.id.control_panel_disarm);
		AppHost.shake("warning after arming again", () -> status().equals("Warning"));
	}

	@Test
	public void termsAreAskedAtTheFirstStartAndAfterAnUpgrade() {
		AppHost.prefs().remove(Settings.SETTINGS_TERMS_ACCEPTED).commit();
		service = AppHost.startService();
		launch();
		assertTrue(main.terms.isShowing());
		// The dialog cannot be dismissed with back or a touch outside it, so only its buttons
		// decide.
		assertFalse(shadowOf(main.terms).isCancelable());
		assertEquals(main.getString(R.string.terms_and_conditions), shadowOf(main.terms).getMessage().toString());
		main.terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declining finishes the activity, leaves the flag unset and requests no service start.
		AppHost.waitFor("closed", () -> main.isFinishing());
		assertFalse(Settings.isTermsAccepted(main));
		assertNull(shadowOf(AppHost.app()).peekNextStartedService());

		launch();
		assertEquals("Agree", main.terms.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		main.terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor("registered", () -> service.mClients.size() == 1);
		assertTrue(Settings.isTermsAccepted(main));
		controller.pause().stop().destroy();
		launch();
		// With the terms accepted for this version, no dialog is made at all, so the field stays
		// null.
		assertNull(main.terms);
		controller.pause().stop().destroy();

		// Raising the installed versionCode above the stored one makes the terms show again.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
		launch();
		assertTrue(main.terms.isShowing());
	}

	@Test
	public void manualAlarmIsOfferedOnlyWithAllowManual() {
		AppHost.prefs().commit();
		start();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(formMain.MENU_MANUAL).isVisible());
		assertEquals("Manual alarm", menu.findItem(formMain.MENU_MANUAL).getTitle());

		AppHost.prefs().putBoolean(Settings.SETTINGS_ADV_ALLOW_MANUAL, true).commit();
		// The restart makes formMain read the new preference and register again, hence the wait.
		controller.pause().stop().restart().resume();
		AppHost.waitFor("registered", () -> service.mClients.size() == 1);
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(formMain.MENU_MANUAL).isVisible());
		click(R.id.btnArm);
		shows("Detecting", R.id.control_panel_disarm);
		// A manual alarm starts as a Warning, which goes on to Alarm when nobody cancels it; the
		// two shows calls wait through both states.
		main.onOptionsItemSelected(menu.findItem(formMain.MENU_MANUAL));
		shows("Warning", R.id.control_panel_cancel);
		shows("Alarm", R.id.control_panel_clear);
		click(R.id.btnClear);
		shows("Detecting", R.id.control_panel_disarm);
		main.onOptionsItemSelected(menu.findItem(formMain.MENU_MANUAL));
		shows("Warning", R.id.control_panel_cancel);
		// The engine's keyguard lock stays disabled while warning and is enabled again once Exit
		// has disarmed the engine.
		KeyguardManager.KeyguardLock keyguard = service.engine.keylock;
		assertFalse(shadowOf(keyguard).isEnabled());
		// Exit finishes the activity and also disarms the service's engine.
		main.onOptionsItemSelected(menu.findItem(formMain.MENU_EXIT));
		assertTrue(main.isFinishing());
		AppHost.waitFor("disarmed", () -> service.engine.getState() == EngineState.Disarmed);
		assertTrue(shadowOf(keyguard).isEnabled());
	}

	@Test
	public void armAndCloseLeavesTheServiceDetecting() {
		AppHost.prefs().commit();
		start();
		click(R.id.btnArmClose);
		assertTrue(main.isFinishing());
		// Once destroyed, the activity is no longer a client, yet the engine keeps Detecting.
		controller.pause().stop().destroy();
		AppHost.waitFor("detecting", () -> service.engine.getState() == EngineState.Detecting);
		assertEquals(0, service.mClients.size());
	}

	@Test
	public void leavingWhileArmedWithPreventMinimizeBringsTheScreenBack() {
		AppHost.prefs().putBoolean(Settings.SETTINGS_PREVENT_MINIMIZE, true).commit();
		start();
		controller.userLeaving();
		AppHost.waitFor("idle", () -> true);
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
		click(R.id.btnArmSleep);
		// Arm-on-sleep counts as armed for this setting, so leaving now starts formMain again.
		shows("Arming (waiting for screen off)", R.id.control_panel_disarm);
		controller.userLeaving();
		AppHost.waitFor("formMain", () -> shadowOf(AppHost.app()).peekNextStartedActivity() != null);
		assertEquals(formMain.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
	}

	/** The options menu that the window built for the action bar. */
	Menu menu() {
		AppHost.waitFor("menu", () -> true);
		// Reads the window's own options panel by reflection, so the titles are those the activity
		// set on the menu built for the action bar, not on a menu made by the test.
		Object panel = ReflectionHelpers.callInstanceMethod(main.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	@Test
	public void externalLanguageFileReplacesTheTexts() throws Exception {
		File lng = folder.newFile("polski.lng");
		try (FileWriter w = new FileWriter(lng)) {
			// The file defines three texts; any text it leaves out, such as the cancel button's,
			// keeps its built-in wording.
			w.write("<resources><string name=\"state_disarmed\">Rozbrojony</string><string name=\"button_disarm\">Rozbroj</string>"
					+ "<string name=\"caption_settings\">Ustawienia</string></resources>");
		}
		AppHost.prefs().commit();
		start();
		assertEquals("Settings", menu().findItem(formMain.MENU_SETTINGS).getTitle());
		// chosen in the settings screen, then back
		AppHost.prefs().putBoolean(Settings.SETTINGS_LANGUAGE, true).putString(Settings.SETTINGS_LANGUAGE_PATH, folder.getRoot().getPath())
				.putString(Settings.SETTINGS_LANGUAGE_CURRENT, "polski").commit();
		// The restart makes formMain load polski.lng from the temporary folder, as named by the
		// three preferences.
		controller.pause().stop().restart().resume();
		assertEquals("Rozbrojony", status());
		assertEquals("Ustawienia", menu().findItem(formMain.MENU_SETTINGS).getTitle());
		assertEquals("Rozbroj", ((TextView) main.findViewById(R.id.btnDisarm)).getText().toString());
		assertEquals("Cancel", ((TextView) main.findViewById(R.id.btnCancel)).getText().toString());
	}

	@Test
	public void missingAccelerometerIsReported() throws Exception {
		AppHost.prefs().commit();
		start();
		// The sensor is removed after registration, so only arming finds it missing; the engine
		// then stays Disarmed and a toast reports it.
		shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE)).removeSensor(AppHost.accelerometer);
		click(R.id.btnArm);
		AppHost.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Accelerometer not found", ShadowToast.getTextOfLatestToast());
		assertEquals(EngineState.Disarmed, service.engine.getState());
	}
}

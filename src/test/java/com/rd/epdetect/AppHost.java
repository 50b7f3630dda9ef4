package com.rd.epdetect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * Test helper that does the host's part, as Android would: creates DetectorService, serves it to
 * bindService, gives the device an accelerometer. Settings are written as formSettings stores them.
 */
final class AppHost {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static DetectorService startService() {
		DetectorService service = Robolectric.buildService(DetectorService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DetectorService.class), service.onBind(null));
		SensorManager sm = (SensorManager) app().getSystemService(Application.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return service;
	}

	/** The stored defaults, then short times so that a test runs in seconds. */
	static SharedPreferences.Editor prefs() {
		new Settings().LoadFromRegistry(app());
		return PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putInt(Settings.SETTINGS_ACTIVATE_DELAY, 0).putInt(Settings.SETTINGS_CANCEL_TIME, 1);
	}

	/** Runs the main looper until the condition holds, while the engine's worker runs. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}
}

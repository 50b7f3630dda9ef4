/*
 * startService builds the service through Robolectric, hands its binder to the shadow application
 * so that bindService connects to it, and adds a fresh accelerometer. prefs resets state between
 * tests and returns an editor the caller must commit. shake and waitFor poll for up to fifteen
 * seconds, then check the condition. Each pass runs the main looper, so queued messages,
 * broadcasts and notifications are handled.
 */
package com.rd.epdetect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import rd.common.StringManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Test helper that does the host's part, as Android would: creates DetectorService, serves it to
 * bindService, gives the device an accelerometer. Settings are written as formSettings stores them.
 */
final class AppHost {
	/** Records every text message sent, "number: text" with its parts joined, where the phone would send it. */
	@Implements(SmsManager.class)
	public static class Sms extends ShadowSmsManager {
		/**
		 * Static and shared by all tests, so DetectorServiceTest clears it before each one; it is
		 * synchronized because it may be added to off the test thread.
		 */
		static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
				ArrayList<PendingIntent> deliveryIntents) {
			// Calling super keeps the shadow's record of the last message, which the GPS test
			// reads for its part count.
			super.sendMultipartTextMessage(to, sc, parts, sentIntents, deliveryIntents);
			// For "111" and the parts "ab" and "cd", this records "111: abcd".
			sent.add(to + ": " + String.join("", parts));
		}

		/** The phone's SMS service answers with its default subscription; divideMessage asks it. */
		@Implementation
		protected int getSubscriptionId() {
			return getDefaultSmsSubscriptionId();
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static Sensor accelerometer;
	static final List<DetectorService> started = new ArrayList<DetectorService>();

	static DetectorService startService() {
		// Only created, not started: tests call onStartCommand themselves when they need it.
		DetectorService service = Robolectric.buildService(DetectorService.class).create().get();
		started.add(service);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DetectorService.class), service.onBind(null));
		SensorManager sm = (SensorManager) app().getSystemService(Application.SENSOR_SERVICE);
		// A new sensor for each service, kept in the static field that shake sends its events for.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		return service;
	}

	/**
	 * The stored defaults with the terms accepted, then short times so that a test runs in
	 * seconds. As in a new process, no engine of an earlier test in this JVM still runs, and the
	 * texts start afresh.
	 */
	static SharedPreferences.Editor prefs() {
		for (DetectorService service : started) {
			// Engines of earlier tests are flagged to stop, so they cannot act on this test's
			// settings.
			service.engine.StopThread = true;
		}
		started.clear();
		StringManager.Init(app(), "", new FieldGetter(), false);
		new Settings().LoadFromRegistry(app());
		Settings.AcceptTerms(app());
		// Activate delay 0 s and cancel time 2. The editor is returned uncommitted, so callers can
		// override these.
		return PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putInt(Settings.SETTINGS_ACTIVATE_DELAY, 0).putInt(Settings.SETTINGS_CANCEL_TIME, 2);
	}

	/** Gives every sound the app plays a length, so that its players are made and play. */
	static void withSounds() {
		// Each player reports a 300 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/**
	 * Shakes the phone along x at 2.8 Hz, 3 m/s2, in real time (the engine samples the newest
	 * value each tick) until the condition holds.
	 */
	static void shake(String what, BooleanSupplier condition) {
		SensorManager sm = (SensorManager) app().getSystemService(Application.SENSOR_SERVICE);
		long start = System.currentTimeMillis();
		waitFor(what, () -> {
			double t = (System.currentTimeMillis() - start) / 1000.0;
			// The period is about 0.36 s, so x peaks at 3 about 0.09 s in, while z holds gravity
			// at 9.81.
			float x = (float) (3 * Math.sin(2 * Math.PI * 2.8 * t));
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { x, 0, 9.81f }).setTimestamp(System.nanoTime()).build());
			return condition.getAsBoolean();
		});
	}

	/** Runs the main looper until the condition holds, while the engine's worker runs. */
	static void waitFor(String what, BooleanSupplier condition) {
		// Fifteen seconds of polling, about every 10 ms plus the looper run.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; the assert below still decides the outcome.
				break;
			}
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}
}

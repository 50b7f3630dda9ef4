/*
 * Each test writes settings through AppHost.prefs, starts the service, and sends the message ids
 * formMain uses straight into the service's Messenger. AppHost.waitFor then runs the main looper
 * until the engine state, the ongoing notification or the recorded texts match. Timing claims are
 * checked against the wall clock, because the engine works in real time. Sounds, calls, location
 * and screen broadcasts are driven through Robolectric shadows.
 */
package com.rd.epdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The engine's jobs through DetectorService's messages, as formMain sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Sms.class)
public class DetectorServiceTest {
	DetectorService service;

	@Before
	public void clearSms() {
		AppHost.Sms.sent.clear();
	}

	void start() {
		service = AppHost.startService();
	}

	void send(int what) throws RemoteException {
		service.mMessenger.send(Message.obtain(null, what));
	}

	void waitForState(EngineState state) {
		AppHost.waitFor(state.toString(), () -> service.engine.getState() == state);
	}

	String notificationText() {
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the service's notification with id 1 and takes its text extra.
		Notification n = shadowOf(nm).getNotification(1);
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void armWaitsActivateDelayThenDetects() throws Exception {
		// A one-second arming delay, and an alarm threshold stored as the string "50.0" and read
		// back as the number 50.
		AppHost.prefs().putInt(Settings.SETTINGS_ACTIVATE_DELAY, 1).putString(Settings.SETTINGS_ADV_ALARM_THRESHOLD, "50.0").commit();
		AppHost.withSounds();
		start();
		assertEquals("Seizure detection service started", notificationText());
		long armed = System.currentTimeMillis();
		send(DetectorService.MSG_START_DETECTING);
		AppHost.waitFor("arming", () -> notificationText().equals("Arming"));
		AppHost.waitFor("detecting", () -> notificationText().equals("Detecting"));
		// Detecting is reached no sooner than the one-second delay after the command.
		assertTrue(System.currentTimeMillis() - armed >= 1000);
		AppHost.waitFor("arm sound", () -> service.engine.set.SoundP[Settings.SOUND_ARMING].isPlaying());
		assertEquals(50, service.engine.detectorConfig.values[DetectorEngine.DetectorConfiguration.ALARM_THRESHOLD], 0);
	}

	@Test
	public void armAfterScreenOffWaitsForTheBroadcast() throws Exception {
		AppHost.prefs().commit();
		start();
		send(DetectorService.MSG_START_AFTER_SLEEP);
		waitForState(EngineState.Arming);
		// Time passes with no screen broadcast, and the engine must stay Arming.
		Thread.sleep(700);
		AppHost.waitFor("notification", () -> notificationText().equals("Arming (waiting for screen off)"));
		assertEquals(EngineState.Arming, service.engine.getState());
		// Screen on does not arm; only the screen-off broadcast moves Arming to Detecting.
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Thread.sleep(700);
		assertEquals(EngineState.Arming, service.engine.getState());
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitForState(EngineState.Detecting);
	}

	@Test
	public void warningBecomesAlarmWithSmsThenClearSms() throws Exception {
		// Numbers 1 and 3 are set and 2 is left out, so an alarm sends exactly two texts. The
		// template has date, time and location placeholders.
		AppHost.prefs().putBoolean(Settings.SETTINGS_SMS_SEND, true).putString(Settings.SETTINGS_SMS_NUMBER1, "111")
				.putString(Settings.SETTINGS_SMS_NUMBER3, "333")
				.putString(Settings.SETTINGS_SMS_ALARM_TEXT, "Alarm #D# #T# at #G#.").commit();
		AppHost.withSounds();
		start();
		send(DetectorService.MSG_START_DETECTING);
		waitForState(EngineState.Detecting);
		send(DetectorService.MSG_SIMULATE_MOVEMENT);
		waitForState(EngineState.Warning);
		// no screen is open and MaximizeOnWarning is stored on, so the service brings formMain up
		AppHost.waitFor("formMain", () -> shadowOf(AppHost.app()).peekNextStartedActivity() != null);
		Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(formMain.class.getName(), started.getComponent().getClassName());
		assertTrue(service.engine.wakeupLock.isHeld());
		assertFalse(shadowOf(service.engine.keylock).isEnabled());
		assertTrue(service.engine.set.SoundP[Settings.SOUND_WARNING].isPlaying());
		// Nothing is sent while warning; the texts follow only once the warning times out into
		// Alarming, as the wait below shows.
		assertTrue(AppHost.Sms.sent.isEmpty());
		AppHost.waitFor("sms", () -> AppHost.Sms.sent.size() == 2);
		assertEquals(EngineState.Alarming, service.engine.getState());
		MediaPlayer alarm = service.engine.set.SoundP[Settings.SOUND_ALARMING];
		assertTrue(alarm.isPlaying() && alarm.isLooping());
		String text = AppHost.Sms.sent.get(0);
		// With GPS off, #G# leaves nothing, so the text ends " at .". #D# gives a yyyy-MM-dd date
		// and #T# an H:mm:ss time.
		assertTrue(text, text.matches("111: Alarm \\d{4}-\\d{2}-\\d{2} \\d{1,2}:\\d{2}:\\d{2} at \\."));
		// the time is on the 24-hour clock, the date today's
		Calendar now = Calendar.getInstance();
		// The check is waived at minute 0, when the hour may have turned between sending and this
		// check.
		assertTrue(text, text.contains(String.format(" %04d-%02d-%02d %d:", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY))) || now.get(Calendar.MINUTE) == 0);
		// Both numbers get the same text, in the order of their number slots.
		assertEquals(text.replace("111", "333"), AppHost.Sms.sent.get(1));
		send(DetectorService.MSG_CLEAR_ALARM);
		waitForState(EngineState.Detecting);
		// Clearing sends a cancel text to each number, making four in all, the last one to 333.
		assertEquals(4, AppHost.Sms.sent.size());
		assertTrue(AppHost.Sms.sent.get(3).matches("333: EPDetect alarm canceled at \\d{1,2}:\\d{2}:\\d{2}\\."));
		// Back in Detecting the engine holds sleepLock, and the looping alarm sound has stopped.
		assertTrue(service.engine.sleepLock.isHeld());
		assertFalse(alarm.isPlaying());
	}

	@Test
	public void cancelledWarningSendsNothing() throws Exception {
		// A cancel time of 30 keeps the warning open while it is acknowledged.
		AppHost.prefs().putInt(Settings.SETTINGS_CANCEL_TIME, 30).putBoolean(Settings.SETTINGS_SMS_SEND, true)
				.putString(Settings.SETTINGS_SMS_NUMBER1, "111").commit();
		start();
		send(DetectorService.MSG_START_DETECTING);
		waitForState(EngineState.Detecting);
		send(DetectorService.MSG_SIMULATE_MOVEMENT);
		waitForState(EngineState.Warning);
		// Acknowledging returns to Detecting before the warning runs out, so no text is sent.
		send(DetectorService.MSG_ACK_WARNING);
		waitForState(EngineState.Detecting);
		assertTrue(AppHost.Sms.sent.isEmpty());
	}

	@Test
	public void alarmSmsCarriesTheGpsMapLink() throws Exception {
		AppHost.prefs().putBoolean(Settings.SETTINGS_SMS_SEND, true).putString(Settings.SETTINGS_SMS_NUMBER2, "222")
				.putString(Settings.SETTINGS_SMS_ALARM_TEXT, "Seizure alarm at #T# on #D#. Please call at once; if there is no answer, come or send help to the place on this map: #G#")
				.putBoolean(Settings.SETTINGS_GPS_USE, true).putBoolean(Settings.SETTINGS_GPS_GOOGLEMAP, true).commit();
		LocationManager lm = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
		// GPS on and network off, so the engine's location request can only go to GPS.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		start();
		send(DetectorService.MSG_START_DETECTING);
		waitForState(EngineState.Detecting);
		send(DetectorService.MSG_SIMULATE_MOVEMENT);
		waitForState(EngineState.Alarming);
		// Waits until the engine has asked GPS for updates before sending the fix.
		AppHost.waitFor("location request", () -> shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size() > 0);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.25);
		fix.setLongitude(21.5);
		shadowOf(lm).simulateLocation(fix);
		// Only number slot 2 is set, so exactly one text is expected.
		AppHost.waitFor("sms", () -> AppHost.Sms.sent.size() == 1);
		// The link carries the fix's latitude and longitude, 52.25 and 21.5, followed by an
		// encoded label.
		assertTrue(AppHost.Sms.sent.get(0), AppHost.Sms.sent.get(0).endsWith("help to the place on this map: http://maps.google.com/maps?q=52.25,21.5%28Seizure%29&t=m&z=32"));
		// longer than one SMS, so it went in parts
		ShadowSmsManager sms = Shadow.extract(SmsManager.getDefault());
		assertEquals(2, sms.getLastSentMultipartTextMessageParams().getParts().size());
	}

	@Test
	public void disarmPlaysTheDisarmSoundAndStopsTheService() throws Exception {
		// A 30 s arming delay, so the disarm lands while the engine is still Arming.
		AppHost.prefs().putInt(Settings.SETTINGS_ACTIVATE_DELAY, 30).commit();
		AppHost.withSounds();
		start();
		send(DetectorService.MSG_START_DETECTING);
		waitForState(EngineState.Arming);
		// Deactivate waits on the main thread for the disarm sound to end; on the phone the
		// player ends it, here this thread does once it has started.
		MediaPlayer disarm = service.engine.set.SoundP[Settings.SOUND_DISARMING];
		// A one-element array, so the thread's lambda can report back.
		boolean[] played = { false };
		Thread player = new Thread(() -> {
			while (!disarm.isPlaying()) {
				Thread.onSpinWait();
			}
			played[0] = true;
			shadowOf(disarm).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
		});
		// Daemon, so a player that never sees the sound start cannot keep the JVM alive.
		player.setDaemon(true);
		player.start();
		long disarmed = System.currentTimeMillis();
		send(DetectorService.MSG_END_DETECTING);
		waitForState(EngineState.Disarmed);
		// disarming in the arming delay does not wait for the delay to pass
		assertTrue(System.currentTimeMillis() - disarmed < 10000);
		// join waits up to 5 s; played then shows that the disarm sound did start.
		player.join(5000);
		assertTrue(played[0]);
		// Disarming ends with the service stopping itself and the notification reading Disarmed.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("Disarmed", notificationText());
	}

	@Test
	public void ringingCallPausesDetectionUntilThreeSecondsAfter() throws Exception {
		// A cancel time of 30 keeps Warning long enough to be observed.
		AppHost.prefs().putInt(Settings.SETTINGS_CANCEL_TIME, 30).commit();
		start();
		send(DetectorService.MSG_START_DETECTING);
		waitForState(EngineState.Detecting);
		TelephonyManager tm = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Ringing pauses detection, and the notification shows it at once.
		assertEquals("Incoming call, detection paused", notificationText());
		send(DetectorService.MSG_SIMULATE_MOVEMENT);
		// Half a second plus a looper run: the simulated movement during the call must not leave
		// Detecting.
		Thread.sleep(500);
		AppHost.waitFor("idle", () -> true);
		assertEquals(EngineState.Detecting, service.engine.getState());
		long ended = System.currentTimeMillis();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitForState(EngineState.Warning);
		// The warning comes no sooner than 3000 ms after the call ends.
		assertTrue(System.currentTimeMillis() - ended >= 3000);
	}

	@Test
	public void inCallSettingOffKeepsDetectingDuringACall() throws Exception {
		// With disable-in-call off, a ringing call does not stop the simulated movement from
		// raising a warning.
		AppHost.prefs().putInt(Settings.SETTINGS_CANCEL_TIME, 30).putBoolean(Settings.SETTINGS_ALARM_DISABLE_IN_CALL, false).commit();
		start();
		send(DetectorService.MSG_START_DETECTING);
		waitForState(EngineState.Detecting);
		TelephonyManager tm = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		send(DetectorService.MSG_SIMULATE_MOVEMENT);
		waitForState(EngineState.Warning);
	}

	@Test
	public void redeliveredStartResumesDetecting() {
		AppHost.prefs().commit();
		start();
		Intent intent = new Intent(AppHost.app(), DetectorService.class);
		// A plain start asks to have its intent redelivered, and it leaves the engine Disarmed.
		assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(intent, 0, 1));
		AppHost.waitFor("idle", () -> true);
		assertEquals(EngineState.Disarmed, service.engine.getState());
		// The same intent flagged as a redelivery, as after the service's process was killed,
		// resumes detecting.
		service.onStartCommand(intent, Service.START_FLAG_REDELIVERY, 2);
		waitForState(EngineState.Detecting);
	}
}

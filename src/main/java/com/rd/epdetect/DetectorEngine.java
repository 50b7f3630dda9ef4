/*
 * Runs a seizure detector on accelerometer data. Activate registers the sensor listener and starts
 * a Worker thread; after an optional arming delay or a wait for screen-off, the worker calls
 * CheckForAlarm about SAMPLE_RATE times a second. Each call feeds the latest sample stored by
 * onSensorChanged, together with the configuration array, to the native DetectorEntry. A status of
 * 1, or a simulateSeizure request, moves Detecting to Warning, and after CancelTime seconds
 * Warning becomes Alarming, which plays sounds, wakes the screen and may send SMS. CancelSeizure
 * returns to Detecting and Deactivate tears everything down, with state, status, error and call
 * changes reported to one listener.
 */
package com.rd.epdetect;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import rd.common.RDLocationProvider;
import rd.common.StringManager;
import rd.common.Utils;

public class DetectorEngine implements SensorEventListener, ScreenReceiver.IScreenSwitchListener
{
	/**
	 * Loads the native library that implements DetectorEntry, once, when the class is first
	 * initialized.
	 */
	static
	{
		System.loadLibrary("epdetector");
	}

	/**
	 * Starts Disarmed; change it only through setState so the listener hears about it.
	 */
	EngineState inState=EngineState.Disarmed;
	Context ctx;
	public EngineState getState() {
		return inState;
	}

	/**
	 * Notifies only on a real change, so repeated setState(Detecting) fires once; the listener
	 * runs on whichever thread made the change.
	 */
	public void setState(EngineState value) {
		if (inState!=value)
		{
			inState = value;
			if (listener!=null)
				listener.StateChanged(this, inState);
		}
	}

	Settings set;
	BroadcastReceiver screenReceiver;
	PowerReceiver powerReceiver;
	SensorManager sm;
	PowerManager powerManager;
	PowerManager.WakeLock wakeupLock;
	PowerManager.WakeLock sleepLock;
	IDetectorEngineListener listener=null;
	TelephonyManager phoneManager;
	KeyguardManager.KeyguardLock keylock;
	/**
	 * Time in milliseconds at which the worker entered its detection loop.
	 */
	long watchStart;
	
	/**
	 * Same change-only notification as setState; while the flag is true the worker skips
	 * CheckForAlarm.
	 */
	public void setInCallState(boolean state)
	{
		if (inIncomingCall!=state)
		{
			inIncomingCall=state;
			if (listener!=null)
				listener.InCallStateCanged(this, inIncomingCall);
		}
	}
	
	/**
	 * Holds a single listener: a new registration replaces the old one, and null silences all
	 * callbacks.
	 */
	public void registerDetectorEngineListener(IDetectorEngineListener newListener)
	{
		listener=newListener;
	}
	
	/**
	 * The next CheckForAlarm in Detecting takes this as a result of 1 without calling native code,
	 * then clears the flag.
	 */
	public void simulateSeizure()
	{
		manualSeizure = true;
	}
	
	/**
	 * Last alarm percent sent to the listener; together with LastPeriodStatus (initially 0) it
	 * limits StatusChanged to changed values at least 250 ms apart.
	 */
	private float LastDetectorStatus=0;
	private long LastPeriodStatus;
	/**
	 * Index passed to DetectorEntry; reset to 0 when a worker starts and on CancelSeizure.
	 */
	private long sampleCount = 0;
	/**
	 * -1 outside an event; during Warning it counts down, e.g. with CancelTime 10 and
	 * MILISECONDS_SECOND 1000, 3500 ms in gives 10 - 3 = 7 because of integer division.
	 */
	public int SecondsToFullAlarm=-1;
	public boolean isAlarm=false;
	public boolean timeLimit = true;
	
	public class GVector
	{
		float X, Y, Z;
	}

	private GVector LastGVector=new GVector();
	private boolean firstVector=true;
	
	/**
	 * Native detector step: sample index, x, y, z, a type (always 0 here) and the 13 configuration
	 * values; the returned array must hold at least 8 entries for DetectorStatus.setArray.
	 */
	public native static float[] DetectorEntry(long index, float x, float y, float z, int type, float[] configuration);

	private boolean manualSeizure = false;
	private boolean powerUnconnected = false;
	
	/**
	 * Thirteen tunables addressed by the index constants 0 to 12; the constructor sets defaults
	 * and setArray copies exactly 13 values, so a shorter source array throws.
	 */
	public static class DetectorConfiguration
	{
		public static final int HIGH_PASS_RC = 6;

		public static final int GAIN = 5;

		public static final int FREQUENCY = 4;

		public static final int MAGIC = 2;

		public static final int LW = 1;

		public static final int HI = 0;
		public static final int TH = 3;
		
		public static final int SAMPLE_RATE = 8;
		public static final int PLL_LIMIT = 7;
		public static final int LOCK_RATE = 9;
		public static final int ALARM_THRESHOLD = 11;
		public static final int PLL_THESHOLD = 10;
		public static final int ALARM_LIMIT = 12;
		
		public float[] values = new float[13];
		
		public DetectorConfiguration()
		{
			values[HI] = 2;
			values[LW] = 0.75f;
			values[MAGIC] = 0.00033f;
			values[TH] = 0.2f;
			values[FREQUENCY] = 3;
			values[GAIN] = 5000;
			values[HIGH_PASS_RC] = 0.1f;
			values[PLL_LIMIT] = 0.7f;
			values[SAMPLE_RATE] = 25;
			values[LOCK_RATE] = 0.04f;
			values[PLL_THESHOLD] = 0.35f;
			values[ALARM_THRESHOLD] = 100;
			values[ALARM_LIMIT] = 300;
		}
		
		public void setArray(float[] array)
		{
			for (int i = 0; i < 13; i++)
				values[i] = array[i];
		}
		
		/**
		 * The worker's loop period is MILISECONDS_SECOND divided by this; the default 25 gives 40
		 * ms if that constant is 1000.
		 */
		public float getSamplerate()
		{
			return values[SAMPLE_RATE];
		}
	}

	/**
	 * Eight detector outputs, indexed 0 to 7, overwritten from each DetectorEntry result.
	 */
	public class DetectorStatus
	{
		final public int ALARM_STATUS = 0;
		public final int PLL = 1;
		public final int LOCK_FILTER = 2;
		public final int SIGNAL_MULTIPLIER = 3;
		public final int OSCILLATOR = 4;
		public final int Z_DATA = 5;
		public final int ALARM = 6;
		public final int ALARM_PERCENT = 7;
		public float[] values = new float[8];
		public void setArray(float[] array)
		{
			for (int i = 0; i < 8; i++)
				values[i] = array[i];
		}
		
		/**
		 * CheckForAlarm treats exactly 1 as a detected seizure.
		 */
		public float getAlarmStatus()
		{
			return values[ALARM_STATUS];
		}
		
		public float getAlarmPercent()
		{
			return values[ALARM_PERCENT];
		}
	}
	
	DetectorConfiguration detectorConfig = new DetectorConfiguration();
	DetectorStatus detectorStatus = new DetectorStatus();
	
	/**
	 * Volatile so the worker sees a stop request set from another thread.
	 */
	volatile boolean StopThread;
	boolean Working=false;
	Thread T;
	AlarmEvent Event;
	
	/**
	 * Time the call went idle, or 0 while no end is pending.
	 */
	protected boolean inIncomingCall=false;
	protected long inIncomingCallEnd=0;
	  
	/**
	 * Set from Activate's afterSleep; the worker polls it every 500 ms until OnScreenOff clears
	 * it.
	 */
	public boolean waitForScreenOff;
	private boolean noWarning;
	
	/**
	 * Builds coordinates when the GPS lookup finishes: a map link with decimal degrees (commas
	 * turned into dots, as Location.convert may use a locale comma) or degrees-minutes-seconds; a
	 * null location still sends the SMS with empty coordinates.
	 */
	private RDLocationProvider.LocationResult locationResult = new RDLocationProvider.LocationResult()
	{
		@Override
		public void gotLocation(Location location)
		{           
			String coordinates = "";
			Log.d(Consts.TAG, "got location message");
			if (location != null)
			{
				if (set.SendGoogleMapLink)
				{
					String latitude = Location.convert(location.getLatitude(), Location.FORMAT_DEGREES).replace(",", ".");
					String longitude = Location.convert(location.getLongitude(), Location.FORMAT_DEGREES).replace(",", ".");
					// %%28 and %%29 become the URL-encoded parentheses around the localized label.
					coordinates = String.format("http://maps.google.com/maps?q=%s,%s%%28" + StringManager.getText("message_sms_seizure") + "%%29&t=m&z=32", latitude, longitude);
				}
				else
					coordinates = Location.convert(location.getLatitude(), Location.FORMAT_SECONDS) + " " + Location.convert(location.getLongitude(), Location.FORMAT_SECONDS);
			}
			sendSMS(getSMSText(coordinates));
		}
	};

    @Override
    public void onSensorChanged(SensorEvent sevent)
    {
    	// Only stores the latest reading; CheckForAlarm samples it at the worker's rate, so
    	// readings in between are dropped.
    	registerAccValues(sevent.values);
    }

	@Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

	/**
	 * Stops any running worker before copying the configuration, so the old worker never reads
	 * half-updated values; returns false after raising ERROR_GSENSOR_NOT_FOUND.
	 */
	@SuppressWarnings("deprecation")
	public boolean Activate(Context context, Settings settings, boolean afterSleep)
	{
		noWarning=(settings.WarningTime==0 && settings.WarningStage2Time==0);
		ctx=context;
		set=settings;
		set.setAudioManager((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE));
		SafeStopWorking();
		detectorConfig.setArray(settings.DetectorConfig.values);
		// The sensor listener is registered unless it still is from an earlier Activate; Deactivate
		// drops it. Without an accelerometer sm stays null, so the error below is raised.
		if (sm==null)
        {
        	sm=(SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
        	Sensor acc=sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        	if (acc==null)
        		sm=null;
        	else
        		sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_FASTEST);
        }
		if (sm==null)
		{
			raiseError(Consts.ERROR_GSENSOR_NOT_FOUND);
			return false;
		}
		powerManager=(PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
		isAlarm=false;
		settings.CreateSound(context);
		// With afterSleep, detection waits until the screen turns off, signalled through
		// ScreenReceiver.
		waitForScreenOff=afterSleep;
		if (waitForScreenOff)
		{
			IntentFilter filter=new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);

			screenReceiver=new ScreenReceiver(this);
			ctx.registerReceiver(screenReceiver, filter);
		}
        // StopThread is cleared before start() so the new worker does not read the true left by
        // SafeStopWorking and exit at once.
        T=new Thread(new Worker());
        StopThread=false;
        T.start();
        
        if (set.RunProgramOnActivate)
        	;//TODO: uruchom program
        if (set.GoSleepOnArm)
        	;//TODO: idz spac
        // Each activation begins out of call; call state is watched only when NoAlarmInCall is
        // set.
        setInCallState(false); 
        if (set.NoAlarmInCall)
        {
        	phoneManager=(TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        	phoneManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        	inIncomingCallEnd=0;
        }
		return true;
	}
    
	private void raiseError(int errorCode)
	{
		if (listener!=null)
			listener.ErrorOccurs(this,errorCode);
		
	}

	/**
	 * Does nothing without a worker; an interrupt of the calling thread during join is ignored.
	 */
	private void SafeStopWorking()
	{
		if (T!=null)
		{
			StopThread=true;
			// Wakes the worker from the arming delay, then waits until it has ended.
			T.interrupt();
			try
			{
				T.join();
			}
			catch (InterruptedException e)
			{ }
			T=null;
		}
	}
	

	/**
	 * Synchronized with CancelSeizure so a cancel cannot interleave with a state transition; only
	 * Detecting and Warning do anything.
	 */
	@SuppressWarnings("deprecation")
	private synchronized void CheckForAlarm()
	{
		long Now=Calendar.getInstance().getTimeInMillis();
		long StatusPeriod = Now - LastPeriodStatus;
		
		switch (inState)
		{
		case Detecting:
			float Result;

			if (manualSeizure)
			{
				Result = 1;
				manualSeizure = false;
			}
			else
			{
				detectorStatus.setArray(DetectorEntry(sampleCount, LastGVector.X, LastGVector.Y, LastGVector.Z, 0, detectorConfig.values));
				Result = detectorStatus.getAlarmStatus();
				if (StatusPeriod > 250 && listener != null && LastDetectorStatus != detectorStatus.getAlarmPercent())
				{
					LastDetectorStatus = detectorStatus.getAlarmPercent();
					listener.StatusChanged(this, detectorStatus.getAlarmPercent());
					LastPeriodStatus = Now;
				}
				sampleCount++;
			}
		
			// Enters Warning: records MoveStart, plays the warning sound, swaps the partial lock
			// for the full wake lock, which wakes the screen, and disables the keyguard once.
			if (Result == 1)
			{
				Log.d(Consts.TAG, "Entering warning state");
				Event = new AlarmEvent();
				Event.MoveStart = Now;
				set.Play(Settings.SOUND_WARNING);
				sleepLock.release();
				wakeupLock.acquire();
				if (keylock == null)
				{
					KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
					keylock = km.newKeyguardLock("EPDetect");
					keylock.disableKeyguard();
				}
				Event.WarningSound = true;
				SecondsToFullAlarm=set.CancelTime;
				setState(EngineState.Warning);
			}
			break;
		case Warning:
			// Elapsed time since MoveStart; the alarm starts only when it strictly exceeds
			// CancelTime seconds, so at exactly 10 s with CancelTime 10 the state is still
			// Warning.
			long alarmTime = Now - Event.MoveStart;
			SecondsToFullAlarm=(int)(set.CancelTime-(alarmTime/Utils.MILISECONDS_SECOND));
			if (alarmTime > set.CancelTime * Utils.MILISECONDS_SECOND)
			{
				Log.d(Consts.TAG, "Entering alarm state");
				set.Play(Settings.SOUND_ALARMING);
				Event.TrueAlarm = true;
				Event.AlarmStart = Now;
				setState(EngineState.Alarming);
				// The warning path normally already holds the full lock, so the swap happens only
				// if it does not.
				if (!wakeupLock.isHeld())
				{
					sleepLock.release();
					wakeupLock.acquire();
				}
				if (keylock == null)
				{
					KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
					keylock = km.newKeyguardLock("EPDetect");
					keylock.disableKeyguard();
				}
				// With GPS the SMS is sent later from locationResult; if getLocation returns false
				// it goes at once without coordinates. Alarming has no case here, so this sequence
				// runs once per event.
				if (set.SendSMS)
					if (set.UseGPS)
					{
						RDLocationProvider lp=new RDLocationProvider();
						if (!lp.getLocation(ctx, set.GPSFixTimeout, locationResult))
						{
							sendSMS(getSMSText(""));
						}						
					}
					else
						sendSMS(getSMSText(""));
			}
		}
	}

	
	/**
	 * Fills #T#, #D# and #G#. The time is on the 24-hour clock; MONTH is zero-based, hence the +1.
	 */
	private String getSMSText(String coordinates)
	{
		Calendar calendar=Calendar.getInstance();
		String time=String.format("%d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND));
		String date=String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
		return set.SMSAlarmText.replace("#T#", time).replace("#D#", date).replace("#G#", coordinates);
	}
	
	/**
	 * Stops both sounds, sends the clear SMS only if the full alarm was reached, falling back to a
	 * default text when it is blank, and then restores the keyguard and the partial wake lock.
	 */
	public synchronized void CancelSeizure()
	{
		set.Stop(Settings.SOUND_WARNING);
		set.Stop(Settings.SOUND_ALARMING);
		if (inState == EngineState.Alarming && set.SendSMS)
		{
			Calendar calendar=Calendar.getInstance();
			String time=String.format("%d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND));
			String date=String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
			String sendtext=set.SMSClearText.replace("#T#", time).replace("#D#", date);
			if (Utils.isNullOrEmpty(sendtext.trim()))
				sendtext="Seizure canceled";
			sendSMS(sendtext);
		}
		if (keylock != null)
		{
			keylock.reenableKeyguard();
			keylock = null;
		}
		Event = null;
		// Restarts the native sample index at 0 for the next detection.
		sampleCount = 0;
		setState(EngineState.Detecting);
		SecondsToFullAlarm=-1;
		wakeupLock.release();
		sleepLock.acquire();
		
	}

	public float getDetectorStatus()
	{
		return detectorStatus.getAlarmPercent();
	}

	/**
	 * Like CancelSeizure but without SMS; it also restores the original volume and guards each
	 * lock change with isHeld.
	 */
	private void EndOfEvent()
	{
		set.Stop(Settings.SOUND_WARNING);
		set.Stop(Settings.SOUND_ALARMING);
		set.restoreOriginalVolume();
		isAlarm=false;
		Event=null;
		setState(EngineState.Detecting);
		if (wakeupLock.isHeld())
			wakeupLock.release();
		if (!sleepLock.isHeld())
			sleepLock.acquire();
	}
	
	/**
	 * Does nothing when SMS is off or the message is empty; the same parts go to each of up to
	 * three numbers, skipping empty ones, with no sent or delivery intents.
	 */
	private void sendSMS(String message)
	{
		if (!set.SendSMS || Utils.isNullOrEmpty(message))
			return;
		
		Log.d(Consts.TAG, "Sending SMS: " + message);

		SmsManager sms=SmsManager.getDefault();
		// A text longer than one SMS, such as one with a map link, goes in parts.
		ArrayList<String> parts=sms.divideMessage(message);
		if (!Utils.isNullOrEmpty(set.SMSNumber1))
			sms.sendMultipartTextMessage(set.SMSNumber1, null, parts, null, null);

		if (!Utils.isNullOrEmpty(set.SMSNumber2))
			sms.sendMultipartTextMessage(set.SMSNumber2, null, parts, null, null);

		if (!Utils.isNullOrEmpty(set.SMSNumber3))
			sms.sendMultipartTextMessage(set.SMSNumber3, null, parts, null, null);

	}
	
	/**
	 * Drops the sensor and receivers and stops the worker, whose finally releases the wake locks,
	 * before resetting state; then blocks until the disarm sound finishes. Always returns true.
	 */
	public boolean Deactivate()
	{
		sm.unregisterListener(this);
		sm = null;
		if (powerReceiver != null)
		{
			ctx.unregisterReceiver(powerReceiver);
			powerReceiver = null;
		}
		if (screenReceiver != null)
		{
			ctx.unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		SafeStopWorking();
		if (keylock != null)
		{
			keylock.reenableKeyguard();
			keylock = null;
		}
		isAlarm=false;
		setState(EngineState.Disarmed);
		set.Stop(Settings.SOUND_ALARMING);
		if (set.NoAlarmInCall)
			if (phoneManager!=null)
			{
				phoneManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE); 
				phoneManager=null;
			}
		set.Play(Settings.SOUND_DISARMING);
		Event=null;
		set.waitForSound(Settings.SOUND_DISARMING);
		set.nullSound();
		return true;
	}

	@Override
	public void OnScreenOn()
	{
	}

	/**
	 * Clearing the flag lets the worker leave its polling loop; the receiver is unregistered so
	 * only the first screen-off counts.
	 */
	@Override
	public void OnScreenOff()
	{
		Log.d("AlarmService", "screen off message");
		waitForScreenOff = false;
		ctx.unregisterReceiver(screenReceiver);
		screenReceiver = null;
	}

	/**
	 * Any broadcast it receives sets powerUnconnected.
	 */
	class PowerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			powerUnconnected = true;
		}
	}

	/**
	 * Expects at least three values: x, y and z.
	 */
	private void registerAccValues(float[] values)
	{
		
		LastGVector.X = values[0];
		LastGVector.Y = values[1];
		LastGVector.Z = values[2];
		
		firstVector=false;
	}
	
	class Worker implements Runnable
	{
		int counter = 0;
		
		@Override
		public void run()
		{
			Working = true;
			sampleCount = 0;
			// Integer division: 1000 / 25 gives 40 ms per loop if MILISECONDS_SECOND is 1000.
			int sleep = (int)(Utils.MILISECONDS_SECOND / detectorConfig.getSamplerate());
			// New locks for each worker run: the partial lock keeps the CPU running while
			// detecting, and the full lock with ACQUIRE_CAUSES_WAKEUP is used during an event.
			sleepLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,Consts.WAKELOCK_TAG_SLEEP);
			wakeupLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK,Consts.WAKELOCK_TAG_WAKEUP);
			sleepLock.acquire();
			// The delay applies only when not waiting for screen-off; SafeStopWorking's interrupt
			// cuts it short.
			if (set.ActivateDelay>0 || waitForScreenOff)
			{
				setState(EngineState.Arming);
				if (set.ActivateDelay>0 && !waitForScreenOff)
					try
					{
						Thread.sleep(set.ActivateDelay * Utils.MILISECONDS_SECOND);
					}
					catch (InterruptedException e)
					{ }
			}
			while(waitForScreenOff && !StopThread)
				Utils.Sleep(500);
			
			// A stop during arming skips Detecting and the arming sound.
			if (!StopThread)
			{
				setState(EngineState.Detecting);
				set.Play(Settings.SOUND_ARMING);
			}
			watchStart=Calendar.getInstance().getTimeInMillis();

			try
			{
				while (!StopThread)
				{
					// leave the in-call state 3 seconds after the call ended
					if (inIncomingCall && inIncomingCallEnd>0)
						if (inIncomingCallEnd+Utils.MILISECONDS_SECOND*3<Calendar.getInstance().getTimeInMillis())
						{
							setInCallState(false);
							inIncomingCallEnd=0;
						}
					// While in a call no checks run; afterwards the elapsed time is still measured
					// from MoveStart, so a pending Warning can go straight to Alarming.
					if (!inIncomingCall)
					{
						CheckForAlarm();
					}
					try
					{
						Thread.sleep(sleep);
					}
					catch (InterruptedException e)
					{
					}
					// Every tenth loop, about 400 ms at 25 Hz, forced volume is reapplied while an
					// event is active.
					counter++;
					if (counter == 10)
					{
						counter = 0;
						if (Event != null && set.ForceVolume)
							set.restoreForcedVolume();
					}
				}
			}
			finally
			{
				// The locks are released here so none outlives the worker.
				Working=false;
				if (wakeupLock.isHeld())
					wakeupLock.release();
				if (sleepLock.isHeld())
					sleepLock.release();
			}
		}
	}

	/**
	 * RINGING enters the in-call state and IDLE records its end time; OFFHOOK changes nothing, so
	 * an outgoing call does not suspend detection. Exceptions are swallowed.
	 */
	private PhoneStateListener mPhoneListener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
		 	try
		 	{
		 		switch (state)
		 		{
		 		case TelephonyManager.CALL_STATE_IDLE:
		 			Log.d("AlarmService", "CALL_STATE_IDLE");
		 			if (inIncomingCall)
		 				inIncomingCallEnd=Calendar.getInstance().getTimeInMillis();
		 			break;
		 		case TelephonyManager.CALL_STATE_RINGING:
		 			Log.d("AlarmService", "CALL_STATE_RINGING");
		 			setInCallState(true);
		 			break;
		 		case TelephonyManager.CALL_STATE_OFFHOOK:
		 			Log.d("AlarmService", "CALL_STATE_OFFHOOK");
		 			break;
		 		}
		 	}
		 	catch (Exception e) {}
		}
	};
	
	/**
	 * Callbacks run on the thread that caused the change: the worker, a caller or the phone
	 * listener.
	 */
	public interface IDetectorEngineListener
	{
		void StateChanged(DetectorEngine detectorEngine,EngineState state);
		void StatusChanged(DetectorEngine detectorEngine,float persent);
		void ErrorOccurs(DetectorEngine detector, int errorCode);
		void InCallStateCanged(DetectorEngine detectorEngine, boolean inIncomingCall);
	}
}

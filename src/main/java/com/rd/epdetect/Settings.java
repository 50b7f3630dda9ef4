/*
 * Holds the app's user settings as public fields, loads them from Android shared preferences, and
 * owns four MediaPlayer slots for the arming, warning, alarm and disarming sounds.
 * LoadFromRegistry fills the fields and sound paths, and on first run also writes a default set of
 * keys. CreateSound then builds players from those paths or from bundled raw resources, and Play
 * and Stop drive them. setAudioManager captures the current music-stream volume and derives a
 * forced level, so Play and Stop can switch between the two when ForceVolume is set. Static
 * helpers record the last run version code and whether the terms were accepted.
 */
package com.rd.epdetect;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rd.epdetect.DetectorEngine.DetectorConfiguration;

import rd.common.Utils;

/*
 * class for storing settings
 */
public class Settings
{
   /**
    * Name of a separate private preferences file; only HelpQuestion is kept there, while every
    * other key below lives in the default shared preferences.
    */
   public static String PREFERENCES_KEY = "com.rd.epdetect.settings";
   /**
    * These key strings are what is saved on the device, so changing any of them makes previously
    * saved values unreachable.
    */
   public static String SETTINGS_SOUND_ALARM = "SETTINGS_SOUND_ALARM";
   public static String SETTINGS_SOUND_WARNING = "SETTINGS_SOUND_WARNING";
   public static String SETTINGS_SOUND_ARM = "SETTINGS_SOUND_ARM";
   public static String SETTINGS_SOUND_DISARM = "SETTINGS_SOUND_DISARM";
   public static String SETTINGS_PLAY_SOUND = "SETTINGS_PLAY_SOUND";
   public static String SETTINGS_FORCE_VOLUME = "SETTINGS_FORCE_VOLUME";
   public static String SETTINGS_FORCED_VOLUME = "SETTINGS_FORCED_VOLUME";
   public static String SETTINGS_WARNING_TIME = "SETTINGS_WARNING_TIME";
   public static String SETTINGS_ALARM_TIME = "SETTINGS_ALARM_TIME";
   public static String SETTINGS_ALARM_DISABLE_IN_CALL = "SETTINGS_ALARM_DISABLE_IN_CALL";
   public static String SETTINGS_WARNING_TIME2 = "SETTINGS_WARNIG_TIME2";
   public static String SETTINGS_ACTIVATE_DELAY = "SETTINGS_ACTIVATE_DELAY";
   public static String SETTINGS_MINIMIZE = "SETTINGS_MINIMIZE";
   public static String SETTINGS_RUN = "SETTINGS_RUN";
   public static String SETTINGS_GO_SLEEP = "SETTINGS_GO_SLEEP";
   public static String SETTINGS_WARNING_WAKEUP = "SETTINGS_WARNING_WAKEUP";
   public static String SETTINGS_SLEEP_AFTER_ALARM = "SETTINGS_SLEEP_AFTER_ALARM";
   public static String SETTINGS_WARNING_MAXIMIZE ="SETTINGS_WARNING_MAXIMIZE";
   public static String SETTINGS_ALARM_MAXIMIZE = "SETTINGS_ALARM_MAXIMIZE";
   public static String SETTINGS_SMS_SEND = "SETTINGS_SMS_SEND";
   public static String SETTINGS_SMS_NUMBER1 = "SETTINGS_SMS_NUMBER1";
   public static String SETTINGS_SMS_NUMBER2 = "SETTINGS_SMS_NUMBER2";
   public static String SETTINGS_SMS_NUMBER3 = "SETTINGS_SMS_NUMBER3";
   public static String SETTINGS_SMS_ALARM_TEXT = "SETTINGS_SMS_ALARM_TEXT";
   public static String SETTINGS_SMS_CLEAR_TEXT = "SETTINGS_SMS_CLEAR_TEXT";
   public static String SETTINGS_GPS_USE = "SETTINGS_GPS_USE";
   public static String SETTINGS_GPS_GOOGLEMAP = "SETTINGS_GPS_GOOGLEMAP";
   public static String SETTINGS_GPS_FTIMEOUT = "SETTINGS_GPS_FTIMEOUT";
   public static String SETTINGS_PREVENT_MINIMIZE = "SETTINGS_PREVENT_MINIMIZE";
   public static String SETTINGS_UNSET = "SETTINGS_UNSET";   
   public static String SETTINGS_LANGUAGE = "SETTINGS_LANGUAGE";
   public static String SETTINGS_LANGUAGE_PATH = "SETTINGS_LANGUAGE_PATH";
   public static String SETTINGS_LANGUAGE_CURRENT = "SETTINGS_LANGUAGE_CURRENT";
   public static String SETTINGS_CANCEL_TIME = "SETTINGS_CANCEL_TIME";
   public static String SETTINGS_CANCEL_TEXT = "SETTINGS_CANCEL_TEXT";
   
   /**
    * Detector tuning keys; their values are saved as strings and parsed with Float.parseFloat into
    * DetectorConfig.values by LoadFromRegistry.
    */
   public static String SETTINGS_ADV_HI = "SETTINGS_ADV_HI";
   public static String SETTINGS_ADV_LW = "SETTINGS_ADV_LW";
   public static String SETTINGS_ADV_MAGIC = "SETTINGS_ADV_MAGIC";
   public static String SETTINGS_ADV_TH = "SETTINGS_ADV_TH";
   public static String SETTINGS_ADV_FREQUENCY = "SETTINGS_ADV_FREQUENCY";
   public static String SETTINGS_ADV_GAIN = "SETTINGS_ADV_GAIN";
   public static String SETTINGS_ADV_HIGH_PASS_RC = "SETTINGS_ADV_HIGH_PASS_RC";
   public static String SETTINGS_ADV_PLL_LIMIT = "SETTINGS_ADV_PLL_LIMIT";
   public static String SETTINGS_ADV_SAMPLE_RATE = "SETTINGS_ADV_SAMPLE_RATE";
   public static String SETTINGS_ADV_LOCK_RATE = "SETTINGS_ADV_LOCK_RATE";
   public static String SETTINGS_ADV_PLL_THESHOLD = "SETTINGS_ADV_PLL_THESHOLD";
   public static String SETTINGS_ADV_ALARM_THRESHOLD = "SETTINGS_ADV_ALARM_THRESHOLD";
   public static String SETTINGS_ADV_ALARM_LIMIT = "SETTINGS_ADV_ALARM_LIMIT";
   public static String SETTINGS_ADV_ALLOW_MANUAL = "SETTINGS_ADV_ALLOW_MANUAL";
   
   /**
    * Read and written only by the static helpers at the end of the class, in the default
    * preferences.
    */
   public static final String SETTINGS_LAST_RUNNING_VERSION = "lastVersion";
   public static final String SETTINGS_TERMS_ACCEPTED = "terms_ok";
      
   /**
    * The three arrays are parallel and indexed by the SOUND_ constants 0 to 3: SoundP holds a
    * prepared player or null, Playing records that Play ran and Stop has not yet, and fSoundPath
    * holds a file path, or an empty string meaning the bundled sound.
    */
   MediaPlayer[] SoundP = new MediaPlayer[4];
   boolean[] Playing = new boolean[4];
   String[] fSoundPath = new String[4];
   
   /**
    * Overwritten by LoadFromRegistry with the stored flag, which is false if the key is missing.
    */
   boolean fPlaySound = true;
   
   public static final int SOUND_ARMING = 0;
   public static final int SOUND_WARNING = 1;
   public static final int SOUND_ALARMING = 2;
   public static final int SOUND_DISARMING = 3;
   
   public boolean getPlaySound() { return fPlaySound; }
   /**
    * Players are rebuilt only when the flag actually changes: turning sound on creates all four,
    * and turning it off stops and releases them.
    */
   public void setPlaySound(Context c, boolean value) 
   { 
      if (fPlaySound != value)
      {
         fPlaySound = value;
         CreateSound(c);
      }
   }
   
   /**
    * ForcedVolume is a percentage of the stream maximum, converted to an absolute level in
    * setAudioManager.
    */
   public boolean ForceVolume = false;
   public int ForcedVolume = 0;
   public int WarningTime = 0;
   /**
    * Default SMS texts, written to preferences on first run and used as fallbacks when the keys
    * are missing.
    */
   public static final String ALARM_TEXT = "EPDetect alarm at #T#. Location #G#."; // default
   public static final String CLEAR_TEXT = "EPDetect alarm canceled at #T#.";
   public int AlarmDelay = 5;
   public int WarningStage2Time = 3;
   public boolean AutoShowCodePanel = true;
   public int ActivateDelay = 1;
   public boolean MinimizeOnActivate = false;
   public boolean RunProgramOnActivate = true;
   public String RPOAPath = "";
   public String RPOAParams = "";
   public boolean GoSleepOnArm = false;
   public boolean WakeUpOnWarning = false;
   public boolean GoSleepOnCancelAlarm = false;
   public boolean MaximizeOnWarning = false;
   public boolean MaximizeOnAlarm = false;
   public boolean HapticFeedback = true;
   public boolean ExternalLanguage = false;
   public String ExternalLanguagePath="";
   public String ExternalLanguageCurrent="";
   public boolean NoAlarmInCall = true;
   public boolean SendSMS = false;
   public String SMSNumber1 = "";
   public String SMSNumber2 = "";
   public String SMSNumber3 = "";
   public String SMSAlarmText = "";
   public String SMSClearText = "";
   public String LogFolder="";
   public boolean LogEnabled = false;
   public boolean PreventMinimize = true;
   public boolean HelpQuestion = true;
   public int CancelTime = 30;
   
   public boolean UseGPS = false;
   public boolean SendGoogleMapLink = false;
   public int GPSFixTimeout = 20;
   
   /**
    * Starts with DetectorConfiguration defaults; LoadFromRegistry overwrites entries of its values
    * array in place, so anything holding this object sees the loaded values.
    */
   public DetectorEngine.DetectorConfiguration DetectorConfig = new DetectorEngine.DetectorConfiguration();
   
   public boolean AllowManual = false;
   
   /**
    * Assigned only by setAudioManager; the three volume methods dereference it, so that call has
    * to come before any of them or before Play and Stop with ForceVolume set.
    */
   AudioManager audioManager;
   public int volumeOriginal;
   public int volumeForced;
   int volumeMax;
   public static final int VOLUME_STREAM_TYPE = AudioManager.STREAM_MUSIC;
   
   public void setAudioManager(AudioManager am)
   {
      audioManager = am;
      volumeMax = audioManager.getStreamMaxVolume(VOLUME_STREAM_TYPE);
      rememberOriginalVolume();
      // ForcedVolume is read at this moment, so settings must already be loaded. For example, 50
      // with a stream maximum of 15 gives (int)(0.5*15) = 7, and 100 gives 15. A later change to
      // ForcedVolume has no effect until this method runs again.
      volumeForced = (int)(ForcedVolume/100d * volumeMax);
   }
   public void rememberOriginalVolume()
   {
      // Snapshot taken so that Stop can put the user's own level back after a forced-volume Play.
      volumeOriginal = audioManager.getStreamVolume(VOLUME_STREAM_TYPE);
      Log.d("EPDetect","Settings: saving original volume " + Integer.toString(volumeOriginal));
   }
   
   public void restoreOriginalVolume()
   {
      // Flags 0 change the level without showing the system volume panel or playing a feedback
      // sound.
      audioManager.setStreamVolume(VOLUME_STREAM_TYPE, volumeOriginal, 0);
      Log.d("EPDetect","Settings: restoring original volume");
   }
   
   public void restoreForcedVolume()
   {
      audioManager.setStreamVolume(VOLUME_STREAM_TYPE, volumeForced , 0);
      Log.d("EPDetect","Settings: set forced volume " + Integer.toString(volumeForced));
   }
   
   /**
    * Stops a running player before release, then empties the slot; on an already empty slot only
    * the flag is cleared.
    */
   private void NullSound(int target)
   {
      if (SoundP[target] != null) 
      { 
         if (SoundP[target].isPlaying())
         {
         SoundP[target].stop(); 
         }  
         SoundP[target].release();
         SoundP[target] = null; 
      }  
      Playing[target] = false;
   }
   
   private String GetHashForCode(String Code)
   {
      return "";
   }
   
   private void createSound(Context c, int target, int rawId)
   {
      try
      {
         // When sound is off nothing happens, and any existing player in the slot is left
         // untouched.
         if (fPlaySound) //if sound is enabled
         {
            // A player already in the slot is released before it is replaced.
            NullSound(target);
            String SPath = fSoundPath[target];
            // An empty path selects the bundled resource, which MediaPlayer.create returns already
            // prepared; any other path is loaded from that file and prepared synchronously.
            if (SPath.compareTo("") == 0)
            {
               SoundP[target] = MediaPlayer.create(c,rawId);
            }
            else
            {
               SoundP[target] = new MediaPlayer();
               SoundP[target].setDataSource(SPath);
               SoundP[target].prepare();
            }                    
            Playing[target] = false;          
         }           
      }
      catch (Exception e)
      {
         // Any failure, such as an unreadable file or a path still null because LoadFromRegistry
         // has not run, leaves the slot empty, so Play for that target is silently skipped.
         NullSound(target);
      }
   }
   
   /**
    * Expects LoadFromRegistry to have filled fSoundPath; with sound off, every slot is released
    * instead.
    */
   public void CreateSound(Context c)
   {
      if (getPlaySound())
      {
         createSound(c, SOUND_ARMING, R.raw.arm);
         createSound(c, SOUND_WARNING, R.raw.warning);
         createSound(c, SOUND_ALARMING, R.raw.alarm);
         createSound(c, SOUND_DISARMING, R.raw.disarm);
      }
      else
      {
         for (int i=0; i<SoundP.length;i++)
         {
            NullSound(i);
         }
      }
   }
   /**
    * Rebuilds a single slot, mapping a SOUND_ constant to its bundled fallback resource; the
    * target must be one of those four constants.
    */
   public void CreateSound(Context c, int target)
   {
      if (getPlaySound())
      {
         int rawId = 0;
         switch(target)
         {
         case SOUND_ARMING:
            rawId = R.raw.arm;
            break;   
         case SOUND_WARNING:
            rawId = R.raw.warning;
            break;
         case SOUND_ALARMING:
            rawId = R.raw.alarm;
            break;
         case SOUND_DISARMING:
            rawId = R.raw.disarm;
            break;
         }

         createSound(c, target,rawId);
      }
      else
      {
         NullSound(target);
      }  
   }
   /**
    * Releases all four players whatever the fPlaySound flag says.
    */
   public void nullSound()
   {
      for (int i=0; i<SoundP.length;i++)
      {
         NullSound(i);
      }
   }
   public void reload(Context c)
   {
      // Players are released before reloading so they do not keep old paths. They are not rebuilt
      // here, so CreateSound has to follow before Play produces any sound.
      nullSound();
      LoadFromRegistry(c);
   }
   
   public void Play(int target)
   {
      if (SoundP[target] != null)
      {
         // The forced level is applied before each start and undone by Stop.
         if (ForceVolume)
         {
            restoreForcedVolume();
         }
         // Only the alarm loops, and only when it is not already marked playing; a second Play on
         // a running alarm turns looping off, so it ends after the current pass.
         if ((target == SOUND_ALARMING)&&(!Playing[target]))
         {
            SoundP[target].setLooping(true);
         }
         else
         {
            SoundP[target].setLooping(false);
         }
         // The flag is set before start, so Stop and waitForSound treat the slot as active.
         Playing[target] = true;
         SoundP[target].start();
      }
   }
   
   public void Stop(int target)
   {
      // The original volume is restored even when this slot has no player or is not playing.
      if (ForceVolume)
      {
         restoreOriginalVolume();
      }
      if (SoundP[target] != null)
      {
         if (Playing[target])
         {
            // A player that finished on its own is not stopped or re-prepared here, since a
            // completed MediaPlayer can be started again directly.
            if (SoundP[target].isPlaying())
            {
               SoundP[target].stop();
               try
               {
                  // A stopped MediaPlayer has to be prepared again before start can be called, so
                  // this leaves it ready for the next Play; a prepare failure is ignored.
                  SoundP[target].prepare();
               }
               catch (Exception e)
               {
               }
            }
            Playing[target] = false;
         }
      }
   }
   
   public void waitForSound(int target)
   {
      if ((SoundP[target] != null)&&(Playing[target]))
      {
         // Blocks the calling thread, polling every 250 ms. A looping alarm keeps isPlaying true,
         // so for it this returns only after another thread stops playback.
         while (SoundP[target].isPlaying()) { Utils.Sleep(250L); }
      }
   }
   public void LoadFromRegistry(Context c)
   {
      // Everything except HelpQuestion is read from the default preferences; each get supplies the
      // value used when the key is missing.
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
      try 
      {
         fSoundPath[SOUND_ALARMING] = prefs.getString(SETTINGS_SOUND_ALARM,""); 
         fSoundPath[SOUND_WARNING] = prefs.getString(SETTINGS_SOUND_WARNING, "");
         fSoundPath[SOUND_ARMING] = prefs.getString(SETTINGS_SOUND_ARM,"");
         fSoundPath[SOUND_DISARMING] = prefs.getString(SETTINGS_SOUND_DISARM,"");
         // Only the flag is loaded here; players are created or released later by CreateSound.
         fPlaySound = prefs.getBoolean(SETTINGS_PLAY_SOUND, false);
         ForceVolume = prefs.getBoolean(SETTINGS_FORCE_VOLUME, false);
         ForcedVolume = prefs.getInt(SETTINGS_FORCED_VOLUME, 0);
         WarningTime = prefs.getInt(SETTINGS_WARNING_TIME, 1);
         WarningStage2Time = prefs.getInt(SETTINGS_WARNING_TIME2, 7);                  
         AlarmDelay = prefs.getInt(SETTINGS_ALARM_TIME, 5);                   
         ActivateDelay = prefs.getInt(SETTINGS_ACTIVATE_DELAY, 1);
         MinimizeOnActivate = prefs.getBoolean(SETTINGS_MINIMIZE, false);
         RunProgramOnActivate = prefs.getBoolean(SETTINGS_RUN, false);
         GoSleepOnArm = prefs.getBoolean(SETTINGS_GO_SLEEP, false);
         WakeUpOnWarning = prefs.getBoolean(SETTINGS_WARNING_WAKEUP,  false);
         GoSleepOnCancelAlarm = prefs.getBoolean(SETTINGS_SLEEP_AFTER_ALARM, false);
         MaximizeOnWarning = prefs.getBoolean(SETTINGS_WARNING_MAXIMIZE, false);
         MaximizeOnAlarm = prefs.getBoolean(SETTINGS_ALARM_MAXIMIZE,  false);
         SendSMS = prefs.getBoolean(SETTINGS_SMS_SEND, false);
         SMSNumber1 = prefs.getString(SETTINGS_SMS_NUMBER1, "");
         SMSNumber2 = prefs.getString(SETTINGS_SMS_NUMBER2, "");
         SMSNumber3 = prefs.getString(SETTINGS_SMS_NUMBER3, "");
         SMSAlarmText =  prefs.getString(SETTINGS_SMS_ALARM_TEXT, ALARM_TEXT);
         SMSClearText =  prefs.getString(SETTINGS_SMS_CLEAR_TEXT, CLEAR_TEXT);
         PreventMinimize =  prefs.getBoolean(SETTINGS_PREVENT_MINIMIZE, false);
         
         ExternalLanguage = prefs.getBoolean(SETTINGS_LANGUAGE, false);
         ExternalLanguagePath = prefs.getString(SETTINGS_LANGUAGE_PATH, "");
         ExternalLanguageCurrent = prefs.getString(SETTINGS_LANGUAGE_CURRENT, "");
         CancelTime = prefs.getInt(SETTINGS_CANCEL_TIME, 30);
         NoAlarmInCall = prefs.getBoolean(SETTINGS_ALARM_DISABLE_IN_CALL, true);
         // Read from the separate PREFERENCES_KEY file, which is the file SaveHelpQuestion writes.
         HelpQuestion = c.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).getBoolean("HelpQuestion", true);
         
         // A fresh configuration provides the default for each tuning value, both as the fallback
         // string below and as the value stored on first run.
         DetectorEngine.DetectorConfiguration dc = new DetectorEngine.DetectorConfiguration();
         // A stored string that is not a float throws NumberFormatException. The catch at the end
         // then stops loading, so the settings after the failing line keep their previous values.
         DetectorConfig.values[DetectorConfiguration.HI] = Float.parseFloat(prefs.getString(SETTINGS_ADV_HI, Float.toString(dc.values[DetectorConfiguration.HI])));
         DetectorConfig.values[DetectorConfiguration.LW] = Float.parseFloat(prefs.getString(SETTINGS_ADV_LW, Float.toString(dc.values[DetectorConfiguration.LW])));
         DetectorConfig.values[DetectorConfiguration.MAGIC] = Float.parseFloat(prefs.getString(SETTINGS_ADV_MAGIC, Float.toString(dc.values[DetectorConfiguration.MAGIC])));
         DetectorConfig.values[DetectorConfiguration.TH] = Float.parseFloat(prefs.getString(SETTINGS_ADV_TH, Float.toString(dc.values[DetectorConfiguration.TH])));
         DetectorConfig.values[DetectorConfiguration.FREQUENCY] = Float.parseFloat(prefs.getString(SETTINGS_ADV_FREQUENCY, Float.toString(dc.values[DetectorConfiguration.FREQUENCY])));
         DetectorConfig.values[DetectorConfiguration.GAIN] = Float.parseFloat(prefs.getString(SETTINGS_ADV_GAIN, Float.toString(dc.values[DetectorConfiguration.GAIN])));
         DetectorConfig.values[DetectorConfiguration.HIGH_PASS_RC] = Float.parseFloat(prefs.getString(SETTINGS_ADV_HIGH_PASS_RC, Float.toString(dc.values[DetectorConfiguration.HIGH_PASS_RC])));
         DetectorConfig.values[DetectorConfiguration.PLL_LIMIT] = Float.parseFloat(prefs.getString(SETTINGS_ADV_PLL_LIMIT, Float.toString(dc.values[DetectorConfiguration.PLL_LIMIT])));
         DetectorConfig.values[DetectorConfiguration.SAMPLE_RATE] = Float.parseFloat(prefs.getString(SETTINGS_ADV_SAMPLE_RATE, Float.toString(dc.values[DetectorConfiguration.SAMPLE_RATE])));
         DetectorConfig.values[DetectorConfiguration.LOCK_RATE] = Float.parseFloat(prefs.getString(SETTINGS_ADV_LOCK_RATE, Float.toString(dc.values[DetectorConfiguration.LOCK_RATE])));
         DetectorConfig.values[DetectorConfiguration.PLL_THESHOLD] = Float.parseFloat(prefs.getString(SETTINGS_ADV_PLL_THESHOLD, Float.toString(dc.values[DetectorConfiguration.PLL_THESHOLD])));
         DetectorConfig.values[DetectorConfiguration.ALARM_THRESHOLD] = Float.parseFloat(prefs.getString(SETTINGS_ADV_ALARM_THRESHOLD, Float.toString(dc.values[DetectorConfiguration.ALARM_THRESHOLD])));
         DetectorConfig.values[DetectorConfiguration.ALARM_LIMIT] =  Float.parseFloat(prefs.getString(SETTINGS_ADV_ALARM_LIMIT, Float.toString(dc.values[DetectorConfiguration.ALARM_LIMIT])));
         AllowManual = prefs.getBoolean(SETTINGS_ADV_ALLOW_MANUAL, false);
         
         UseGPS = prefs.getBoolean(SETTINGS_GPS_USE, false);
         SendGoogleMapLink = prefs.getBoolean(SETTINGS_GPS_GOOGLEMAP, false);                   
         GPSFixTimeout = prefs.getInt(SETTINGS_GPS_FTIMEOUT, 20);
         
         // The flag is missing on first run, so it reads as true and the whole default set below
         // is written once.
         boolean unset = prefs.getBoolean(SETTINGS_UNSET, true);  
         if (unset)
         {  
            // The fields were already read above, so the values written here take effect only on
            // the next load. For example, on first run fPlaySound was read as false even though
            // true is stored here.
            SharedPreferences.Editor editor = prefs.edit();   
            editor.putString(SETTINGS_SOUND_ALARM,"");  
            editor.putString(SETTINGS_SOUND_WARNING,"");
            editor.putString(SETTINGS_SOUND_ARM,"");
            editor.putString(SETTINGS_SOUND_DISARM,""); 
            editor.putBoolean(SETTINGS_PLAY_SOUND,true);
            editor.putBoolean(SETTINGS_FORCE_VOLUME,false);
            editor.putInt(SETTINGS_FORCED_VOLUME,100);
            editor.putInt(SETTINGS_WARNING_TIME,1);
            editor.putInt(SETTINGS_WARNING_TIME2,7);                  
            editor.putInt(SETTINGS_ALARM_TIME,5);                  
            editor.putInt(SETTINGS_ACTIVATE_DELAY,1);
            editor.putBoolean(SETTINGS_MINIMIZE,false);
            editor.putBoolean(SETTINGS_RUN,false);
            editor.putBoolean(SETTINGS_GO_SLEEP, false);
            editor.putBoolean(SETTINGS_WARNING_WAKEUP, false);
            editor.putBoolean(SETTINGS_SLEEP_AFTER_ALARM, false);
            editor.putBoolean(SETTINGS_WARNING_MAXIMIZE, true);
            editor.putBoolean(SETTINGS_ALARM_MAXIMIZE, true);
            editor.putString(SETTINGS_LANGUAGE,"");
            editor.putBoolean(SETTINGS_SMS_SEND, false);
            editor.putString(SETTINGS_SMS_NUMBER1,"");                   
            editor.putString(SETTINGS_SMS_NUMBER2,""); 
            editor.putString(SETTINGS_SMS_NUMBER3,""); 
            editor.putString(SETTINGS_SMS_ALARM_TEXT, ALARM_TEXT);
            editor.putString(SETTINGS_SMS_CLEAR_TEXT, CLEAR_TEXT);
            editor.putBoolean(SETTINGS_GPS_USE, false);
            editor.putBoolean(SETTINGS_GPS_GOOGLEMAP, false);
            editor.putInt(SETTINGS_GPS_FTIMEOUT, 20);
            editor.putBoolean(SETTINGS_PREVENT_MINIMIZE, false);
            
            editor.putBoolean(SETTINGS_LANGUAGE, false);
            editor.putString(SETTINGS_LANGUAGE_PATH, "");
            editor.putString(SETTINGS_LANGUAGE_CURRENT, "");
            editor.putInt(SETTINGS_CANCEL_TIME, 30);
            
            editor.putString(SETTINGS_ADV_HI, Float.toString(dc.values[DetectorConfiguration.HI]));
            editor.putString(SETTINGS_ADV_LW, Float.toString(dc.values[DetectorConfiguration.LW]));
            editor.putString(SETTINGS_ADV_MAGIC, Float.toString(dc.values[DetectorConfiguration.MAGIC]));
            editor.putString(SETTINGS_ADV_TH, Float.toString(dc.values[DetectorConfiguration.TH]));
            editor.putString(SETTINGS_ADV_FREQUENCY, Float.toString(dc.values[DetectorConfiguration.FREQUENCY]));
            editor.putString(SETTINGS_ADV_GAIN, Float.toString(dc.values[DetectorConfiguration.GAIN]));
            editor.putString(SETTINGS_ADV_HIGH_PASS_RC, Float.toString(dc.values[DetectorConfiguration.HIGH_PASS_RC]));
            editor.putString(SETTINGS_ADV_PLL_LIMIT, Float.toString(dc.values[DetectorConfiguration.PLL_LIMIT]));
            editor.putString(SETTINGS_ADV_SAMPLE_RATE, Float.toString(dc.values[DetectorConfiguration.SAMPLE_RATE]));
            editor.putString(SETTINGS_ADV_LOCK_RATE, Float.toString(dc.values[DetectorConfiguration.LOCK_RATE]));
            editor.putString(SETTINGS_ADV_PLL_THESHOLD, Float.toString(dc.values[DetectorConfiguration.PLL_THESHOLD]));
            editor.putString(SETTINGS_ADV_ALARM_THRESHOLD, Float.toString(dc.values[DetectorConfiguration.ALARM_THRESHOLD]));
            editor.putString(SETTINGS_ADV_ALARM_LIMIT, Float.toString(dc.values[DetectorConfiguration.ALARM_LIMIT]));
            editor.putBoolean(SETTINGS_ADV_ALLOW_MANUAL, false);
            // Clearing the flag keeps these defaults from being written again; commit writes
            // synchronously.
            editor.putBoolean(SETTINGS_UNSET, false);
            editor.commit();
         }         
      } 
      catch (Exception e)
      {
         //do nothing
      }
   }
   
   public void SaveHelpQuestion(Context c)
   {
      // This writes to the PREFERENCES_KEY file, not to the default preferences; LoadFromRegistry
      // reads HelpQuestion back from that file.
      SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      try
         {
            // Stored under the same literal key that LoadFromRegistry reads.
            editor.putBoolean("HelpQuestion", this.HelpQuestion);
            editor.commit();
         } catch (Exception e) {}
   }
   
   public static Boolean isLastVersionSmaller(Context ctx)
   {
     final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
     // 0 means no version has been recorded yet by setCurrentVersionAsLast.
     int last = settings.getInt(SETTINGS_LAST_RUNNING_VERSION, 0);

     
     // Stays 99999 if the package lookup fails, so any recorded version below it still counts as
     // older.
     int current = 99999; // non existing should not be greater
     try
     {
         // The package name is taken from the formMain component, so this is the app's own
         // installed version code.
         ComponentName comp = new ComponentName(ctx, formMain.class);
         PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
                 comp.getPackageName(), 0);
         current = pinfo.versionCode;
     }
     catch (PackageManager.NameNotFoundException e)
     {
         //not of interest - current stays 99999
     }
     // True only when a version was recorded and it is lower than the installed one; for example,
     // last 12 with current 13 gives true, and last 0 gives false.
     if ((last)!=0 && (last < current)) {
       return true;
     } else {
       return false;
     }
   }

   public static Boolean isTermsAccepted(Context ctx)
   {
     final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);

     // False until AcceptTerms has stored true.
     return settings.getBoolean(SETTINGS_TERMS_ACCEPTED, false);
   }
   
   public static void AcceptTerms(Context ctx)
   {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
      SharedPreferences.Editor e = settings.edit();
      // The flag is only ever set to true here, and commit writes it synchronously.
      e.putBoolean(SETTINGS_TERMS_ACCEPTED, true);
      e.commit();
   }

   public static void setCurrentVersionAsLast(Context ctx)
   {
     final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
    
     // If the lookup fails, 0 is stored, which makes isLastVersionSmaller return false afterwards.
     int current = 0;
     try
     {
         ComponentName comp = new ComponentName(ctx, formMain.class);
         PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
                 comp.getPackageName(), 0);
         current = pinfo.versionCode;
     }
     catch (PackageManager.NameNotFoundException e)
     {
         //not of interest - current set to 0
     }
     SharedPreferences.Editor editor = settings.edit();
     // Records the installed version so that the next isLastVersionSmaller call compares against
     // it.
     editor.putInt(SETTINGS_LAST_RUNNING_VERSION, current);
     editor.commit();
   }
}

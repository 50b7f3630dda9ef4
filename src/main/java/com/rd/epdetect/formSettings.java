/*
 * Presents the app's settings as a preference hierarchy and keeps each entry's title and summary
 * in step with its stored value. onCreate inflates the layout, looks up every preference by key,
 * sets keyboard types and file-picker configurations, and registers this activity as the listener.
 * It then calls localize to set the translated titles and updateView to show current values as
 * summaries. Afterwards, onPreferenceChange refreshes summaries as values are edited, and
 * setLanguageList rebuilds the language choices from ".lng" files. onPreferenceClick handles the
 * reset entry, which writes the detector defaults back into the advanced fields.
 */
package com.rd.epdetect;

import static com.rd.epdetect.Settings.*;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;

import com.rd.visuals.FolderPicker;
import com.rd.visuals.FolderPreference;
import com.rd.visuals.SliderPreference;

import java.io.File;
import java.io.FilenameFilter;

import rd.common.StringManager;

/**
 * One instance is the change and click listener for many preferences, so both handlers decide what
 * to do by comparing the Preference reference against these fields. A new entry needs a field, a
 * lookup in onCreate and, if its summary should follow its value, a listener registration.
 */
public class formSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * SMS recipient numbers and message texts; updateView and onPreferenceChange show their stored
	 * text as the summary.
	 */
	EditTextPreference prfSETTINGS_SMS_NUMBER1;
	EditTextPreference prfSETTINGS_SMS_NUMBER2;
	EditTextPreference prfSETTINGS_SMS_NUMBER3;
	EditTextPreference prfSETTINGS_SMS_ALARM_TEXT;
	EditTextPreference prfSETTINGS_SMS_CLEAR_TEXT;
	/**
	 * Number pickers get no change listener, so their summaries stay the localized text set in
	 * localize.
	 */
	NumberPickerPreference armSETTINGS_ACTIVATE_DELAY;
	NumberPickerPreference armSETTINGS_CANCEL_TIME;
	NumberPickerPreference armSETTINGS_GPS_FTIMEOUT;

	/**
	 * Of these checkboxes only chkSETTINGS_LANGUAGE has a change listener, and onPreferenceChange
	 * leaves its summary untouched.
	 */
	CheckBoxPreference chkSETTINGS_PLAY_SOUND;
	CheckBoxPreference chkSETTINGS_FORCE_VOLUME;
	CheckBoxPreference chkSETTINGS_PREVENT_MINIMIZE;
	SliderPreference soundSETTINGS_FORCED_VOLUME;
	CheckBoxPreference chkSETTINGS_SMS_SEND;
	CheckBoxPreference chkSETTINGS_GPS_GOOGLEMAP;
	CheckBoxPreference chkSETTINGS_GPS_USE;
	CheckBoxPreference chkSETTINGS_ALARM_DISABLE_IN_CALL;
	CheckBoxPreference chkSETTINGS_LANGUAGE;

	/**
	 * The language path picker selects a folder, while the four sound pickers select files; see
	 * the two picker configurations in onCreate.
	 */
	FolderPreference prfSETTINGS_LANGUAGE_PATH;
	ListPreference prfSETTINGS_LANGUAGE_CURRENT;
	FolderPreference prfSETTINGS_SOUND_ARM;
	FolderPreference prfSETTINGS_SOUND_WARNING;
	FolderPreference prfSETTINGS_SOUND_ALARM;
	FolderPreference prfSETTINGS_SOUND_DISARM;

	/**
	 * Thirteen detector values edited as text; onPreferenceClick relies on their listed order
	 * matching DetectorConfiguration's value indexes.
	 */
	EditTextPreference prfSETTINGS_ADV_HI;
	EditTextPreference prfSETTINGS_ADV_LW;
	EditTextPreference prfSETTINGS_ADV_MAGIC;
	EditTextPreference prfSETTINGS_ADV_TH;
	EditTextPreference prfSETTINGS_ADV_FREQUENCY;
	EditTextPreference prfSETTINGS_ADV_GAIN;
	EditTextPreference prfSETTINGS_ADV_HIGH_PASS_RC;
	EditTextPreference prfSETTINGS_ADV_PLL_LIMIT;
	EditTextPreference prfSETTINGS_ADV_SAMPLE_RATE;
	EditTextPreference prfSETTINGS_ADV_LOCK_RATE;
	EditTextPreference prfSETTINGS_ADV_PLL_THESHOLD;
	EditTextPreference prfSETTINGS_ADV_ALARM_THRESHOLD;
	EditTextPreference prfSETTINGS_ADV_ALARM_LIMIT;

	/**
	 * Not touched by the reset entry and has no change listener.
	 */
	CheckBoxPreference prfSETTINGS_ADV_ALLOW_MANUAL;

	/**
	 * The sub-screens are only looked up so localize can give them translated titles.
	 */
	PreferenceScreen scrArm;
	PreferenceScreen scrAlarm;
	PreferenceScreen scrSound;
	PreferenceScreen scrMisc;
	PreferenceScreen scrAdvanced;
	PreferenceScreen scrLanguage;

	/**
	 * The reset entry; it is a plain Preference with a click listener and stores no value.
	 */
	Preference prfSETTINGS_SET_DEFAULT;

	// ------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base activity must be set up before preferences can be inflated into it.
		super.onCreate(savedInstanceState);

		try {
			addPreferencesFromResource(R.layout.form_settings);
		} catch (Exception ex) {
			// A failure here is logged under the EPDetect tag with an empty message, and onCreate
			// continues to the lookups below.
			Log.e("EPDetect", "", ex);
		}

		/* Arm Section */

		scrArm = (PreferenceScreen) findPreference("scrArm");
		// Keys come from the statically imported Settings constants; each cast must match the
		// element type declared in the layout, or a ClassCastException is thrown.
		armSETTINGS_ACTIVATE_DELAY = (NumberPickerPreference) findPreference(SETTINGS_ACTIVATE_DELAY);
		armSETTINGS_CANCEL_TIME = (NumberPickerPreference) findPreference(SETTINGS_CANCEL_TIME);
		chkSETTINGS_PREVENT_MINIMIZE = (CheckBoxPreference) findPreference(SETTINGS_PREVENT_MINIMIZE);

		/* Alarm Section */

		scrAlarm = (PreferenceScreen) findPreference("scrAlarm");

		// SMS switch, message texts and the three recipient numbers all live on the alarm screen.
		chkSETTINGS_SMS_SEND = (CheckBoxPreference) findPreference(SETTINGS_SMS_SEND);
		prfSETTINGS_SMS_ALARM_TEXT = (EditTextPreference) findPreference(SETTINGS_SMS_ALARM_TEXT);
		prfSETTINGS_SMS_CLEAR_TEXT = (EditTextPreference) findPreference(SETTINGS_SMS_CLEAR_TEXT);
		prfSETTINGS_SMS_NUMBER1 = (EditTextPreference) findPreference(SETTINGS_SMS_NUMBER1);
		prfSETTINGS_SMS_NUMBER2 = (EditTextPreference) findPreference(SETTINGS_SMS_NUMBER2);
		prfSETTINGS_SMS_NUMBER3 = (EditTextPreference) findPreference(SETTINGS_SMS_NUMBER3);

		// GPS options; the fix timeout uses the same number picker type as the arming delays.
		chkSETTINGS_GPS_USE = (CheckBoxPreference) findPreference(SETTINGS_GPS_USE);
		armSETTINGS_GPS_FTIMEOUT = (NumberPickerPreference) findPreference(SETTINGS_GPS_FTIMEOUT);
		chkSETTINGS_GPS_GOOGLEMAP = (CheckBoxPreference) findPreference(SETTINGS_GPS_GOOGLEMAP);

		// The phone input type only changes the keyboard shown in the edit dialog; the stored
		// value is still plain text.
		prfSETTINGS_SMS_NUMBER1.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		// With the listener set, a newly entered number replaces the summary straight away.
		prfSETTINGS_SMS_NUMBER1.setOnPreferenceChangeListener(this);

		prfSETTINGS_SMS_NUMBER2.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		prfSETTINGS_SMS_NUMBER2.setOnPreferenceChangeListener(this);

		prfSETTINGS_SMS_NUMBER3.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		prfSETTINGS_SMS_NUMBER3.setOnPreferenceChangeListener(this);

		// The two message texts also mirror their value into the summary on change.
		prfSETTINGS_SMS_ALARM_TEXT.setOnPreferenceChangeListener(this);
		prfSETTINGS_SMS_CLEAR_TEXT.setOnPreferenceChangeListener(this);

		/* Sounds Section */

		scrSound = (PreferenceScreen) findPreference("scrSound");

		chkSETTINGS_PLAY_SOUND = (CheckBoxPreference) findPreference(SETTINGS_PLAY_SOUND);
		chkSETTINGS_FORCE_VOLUME = (CheckBoxPreference) findPreference(SETTINGS_FORCE_VOLUME);
		soundSETTINGS_FORCED_VOLUME = (SliderPreference) findPreference(SETTINGS_FORCED_VOLUME);
		prfSETTINGS_SOUND_ARM = (FolderPreference) findPreference(SETTINGS_SOUND_ARM);
		prfSETTINGS_SOUND_WARNING = (FolderPreference) findPreference(SETTINGS_SOUND_WARNING);
		prfSETTINGS_SOUND_ALARM = (FolderPreference) findPreference(SETTINGS_SOUND_ALARM);
		prfSETTINGS_SOUND_DISARM = (FolderPreference) findPreference(SETTINGS_SOUND_DISARM);

		// One configuration object is shared by the four sound pickers; acceptFiles true lets the
		// user pick a sound file, not just a folder.
		FolderPicker.Config config = new FolderPicker.Config();
		Resources r = getResources();

		config.folderUpClosed = r.getDrawable(R.drawable.ic_launcher_folder_up_closed);
		config.folderUpOpen = r.getDrawable(R.drawable.ic_launcher_folder_up_open);
		config.folderClosed = r.getDrawable(R.drawable.ic_launcher_folder_closed);
		config.folderOpen = r.getDrawable(R.drawable.ic_launcher_folder_open);
		config.file = r.getDrawable(R.drawable.file);
		// Picker captions are read from StringManager once, when the activity is created.
		config.textCancel = StringManager.getText("filepicker_cancel");
		config.textSelect = StringManager.getText("filepicker_select");
		config.textChooseFile = StringManager.getText("filepicker_choose_file");
		config.textChooseFolder = StringManager.getText("filepicker_choose_folder");
		config.acceptFiles = true;

		// Same icons and captions as config, but acceptFiles false, so the language picker can
		// only choose a folder.
		FolderPicker.Config langConfig = new FolderPicker.Config();
		langConfig.folderUpClosed = r.getDrawable(R.drawable.ic_launcher_folder_up_closed);
		langConfig.folderUpOpen = r.getDrawable(R.drawable.ic_launcher_folder_up_open);
		langConfig.folderClosed = r.getDrawable(R.drawable.ic_launcher_folder_closed);
		langConfig.folderOpen = r.getDrawable(R.drawable.ic_launcher_folder_open);
		langConfig.file = r.getDrawable(R.drawable.file);
		langConfig.textCancel = StringManager.getText("filepicker_cancel");
		langConfig.textSelect = StringManager.getText("filepicker_select");
		langConfig.textChooseFile = StringManager.getText("filepicker_choose_file");
		langConfig.textChooseFolder = StringManager.getText("filepicker_choose_folder");
		langConfig.acceptFiles = false;

		// All four sound preferences hold the same config instance, so changing one of its fields
		// affects every sound picker.
		prfSETTINGS_SOUND_ARM.setFolderPickerConfig(config);
		prfSETTINGS_SOUND_WARNING.setFolderPickerConfig(config);
		prfSETTINGS_SOUND_ALARM.setFolderPickerConfig(config);
		prfSETTINGS_SOUND_DISARM.setFolderPickerConfig(config);

		/* Misc Section */

		scrMisc = (PreferenceScreen) findPreference("scrMisc");

		chkSETTINGS_ALARM_DISABLE_IN_CALL = (CheckBoxPreference) findPreference(SETTINGS_ALARM_DISABLE_IN_CALL);
		// The language entries sit on their own sub-screen inside the misc section.
		scrLanguage = (PreferenceScreen) findPreference("scrLanguage");
		chkSETTINGS_LANGUAGE = (CheckBoxPreference) findPreference(SETTINGS_LANGUAGE);
		prfSETTINGS_LANGUAGE_PATH = (FolderPreference) findPreference(SETTINGS_LANGUAGE_PATH);
		prfSETTINGS_LANGUAGE_CURRENT = (ListPreference) findPreference(SETTINGS_LANGUAGE_CURRENT);

		// The language path gets the folder-only configuration.
		prfSETTINGS_LANGUAGE_PATH.setFolderPickerConfig(langConfig);

		// The language checkbox, list and path report changes so onPreferenceChange can refresh
		// the list or its summary.
		chkSETTINGS_LANGUAGE.setOnPreferenceChangeListener(this);
		prfSETTINGS_LANGUAGE_CURRENT.setOnPreferenceChangeListener(this);
		prfSETTINGS_LANGUAGE_PATH.setOnPreferenceChangeListener(this);

		/* Advanced */

		scrAdvanced = (PreferenceScreen) findPreference("scrAdvanced");

		prfSETTINGS_ADV_HI = (EditTextPreference) findPreference(SETTINGS_ADV_HI);
		prfSETTINGS_ADV_LW = (EditTextPreference) findPreference(SETTINGS_ADV_LW);
		prfSETTINGS_ADV_MAGIC = (EditTextPreference) findPreference(SETTINGS_ADV_MAGIC);
		prfSETTINGS_ADV_TH = (EditTextPreference) findPreference(SETTINGS_ADV_TH);
		prfSETTINGS_ADV_FREQUENCY = (EditTextPreference) findPreference(SETTINGS_ADV_FREQUENCY);
		prfSETTINGS_ADV_GAIN = (EditTextPreference) findPreference(SETTINGS_ADV_GAIN);
		prfSETTINGS_ADV_HIGH_PASS_RC = (EditTextPreference) findPreference(SETTINGS_ADV_HIGH_PASS_RC);
		prfSETTINGS_ADV_PLL_LIMIT = (EditTextPreference) findPreference(SETTINGS_ADV_PLL_LIMIT);
		prfSETTINGS_ADV_SAMPLE_RATE = (EditTextPreference) findPreference(SETTINGS_ADV_SAMPLE_RATE);
		prfSETTINGS_ADV_LOCK_RATE = (EditTextPreference) findPreference(SETTINGS_ADV_LOCK_RATE);
		prfSETTINGS_ADV_PLL_THESHOLD = (EditTextPreference) findPreference(SETTINGS_ADV_PLL_THESHOLD);
		prfSETTINGS_ADV_ALARM_THRESHOLD = (EditTextPreference) findPreference(SETTINGS_ADV_ALARM_THRESHOLD);
		prfSETTINGS_ADV_ALARM_LIMIT = (EditTextPreference) findPreference(SETTINGS_ADV_ALARM_LIMIT);
		prfSETTINGS_ADV_ALLOW_MANUAL = (CheckBoxPreference) findPreference(SETTINGS_ADV_ALLOW_MANUAL);
		// Found by a literal key rather than a Settings constant, since it stores no setting.
		prfSETTINGS_SET_DEFAULT = findPreference("SETTINGS_SET_DEFAULT");
		// This is the only click listener registered; onPreferenceClick ignores any other
		// preference.
		prfSETTINGS_SET_DEFAULT.setOnPreferenceClickListener(this);

		// Decimal number input allows digits and a point, but without the signed flag the keyboard
		// offers no minus sign.
		prfSETTINGS_ADV_HI.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		prfSETTINGS_ADV_LW.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		prfSETTINGS_ADV_MAGIC.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		prfSETTINGS_ADV_TH.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		prfSETTINGS_ADV_FREQUENCY.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		prfSETTINGS_ADV_GAIN.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		prfSETTINGS_ADV_HIGH_PASS_RC.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		prfSETTINGS_ADV_PLL_LIMIT.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		prfSETTINGS_ADV_SAMPLE_RATE.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		prfSETTINGS_ADV_LOCK_RATE.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		prfSETTINGS_ADV_PLL_THESHOLD.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		prfSETTINGS_ADV_ALARM_THRESHOLD.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		prfSETTINGS_ADV_ALARM_LIMIT.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		// Each advanced field echoes its new value into its summary through onPreferenceChange.
		prfSETTINGS_ADV_HI.setOnPreferenceChangeListener(this);
		prfSETTINGS_ADV_LW.setOnPreferenceChangeListener(this);
		prfSETTINGS_ADV_MAGIC.setOnPreferenceChangeListener(this);
		prfSETTINGS_ADV_TH.setOnPreferenceChangeListener(this);
		prfSETTINGS_ADV_FREQUENCY.setOnPreferenceChangeListener(this);
		prfSETTINGS_ADV_GAIN.setOnPreferenceChangeListener(this);
		prfSETTINGS_ADV_HIGH_PASS_RC.setOnPreferenceChangeListener(this);
		prfSETTINGS_ADV_PLL_LIMIT.setOnPreferenceChangeListener(this);
		prfSETTINGS_ADV_SAMPLE_RATE.setOnPreferenceChangeListener(this);
		prfSETTINGS_ADV_LOCK_RATE.setOnPreferenceChangeListener(this);
		prfSETTINGS_ADV_PLL_THESHOLD.setOnPreferenceChangeListener(this);
		prfSETTINGS_ADV_ALARM_THRESHOLD.setOnPreferenceChangeListener(this);
		prfSETTINGS_ADV_ALARM_LIMIT.setOnPreferenceChangeListener(this);

		/* update screen */

		this.localize();
		// Runs after localize, so the value summaries written here replace localized text wherever
		// both set one.
		this.updateView();
	}

	/**
	 * Copies each stored text value into its summary, after first rebuilding the language list. It
	 * is called at creation and again after a reset, since setText alone does not refresh
	 * summaries.
	 */
	private void updateView() {
		// Must run before getEntry below, which looks up the stored language value among the entry
		// values built here. When that value is not among them, getEntry returns null and the
		// summary is blank.
		setLanguageList();
		prfSETTINGS_SMS_NUMBER1.setSummary(prfSETTINGS_SMS_NUMBER1.getText());
		prfSETTINGS_SMS_NUMBER2.setSummary(prfSETTINGS_SMS_NUMBER2.getText());
		prfSETTINGS_SMS_NUMBER3.setSummary(prfSETTINGS_SMS_NUMBER3.getText());
		prfSETTINGS_SMS_ALARM_TEXT.setSummary(prfSETTINGS_SMS_ALARM_TEXT.getText());
		prfSETTINGS_SMS_CLEAR_TEXT.setSummary(prfSETTINGS_SMS_CLEAR_TEXT.getText());
		// The list shows its display entry rather than the raw value, although setLanguageList
		// makes the two identical for real files.
		prfSETTINGS_LANGUAGE_CURRENT.setSummary(prfSETTINGS_LANGUAGE_CURRENT.getEntry());

		this.prfSETTINGS_ADV_HI.setSummary(this.prfSETTINGS_ADV_HI.getText());
		this.prfSETTINGS_ADV_LW.setSummary(this.prfSETTINGS_ADV_LW.getText());
		this.prfSETTINGS_ADV_MAGIC.setSummary(this.prfSETTINGS_ADV_MAGIC.getText());
		this.prfSETTINGS_ADV_TH.setSummary(this.prfSETTINGS_ADV_TH.getText());
		this.prfSETTINGS_ADV_FREQUENCY.setSummary(this.prfSETTINGS_ADV_FREQUENCY.getText());
		this.prfSETTINGS_ADV_GAIN.setSummary(this.prfSETTINGS_ADV_GAIN.getText());
		this.prfSETTINGS_ADV_HIGH_PASS_RC.setSummary(this.prfSETTINGS_ADV_HIGH_PASS_RC.getText());
		this.prfSETTINGS_ADV_PLL_LIMIT.setSummary(this.prfSETTINGS_ADV_PLL_LIMIT.getText());
		this.prfSETTINGS_ADV_SAMPLE_RATE.setSummary(this.prfSETTINGS_ADV_SAMPLE_RATE.getText());
		this.prfSETTINGS_ADV_LOCK_RATE.setSummary(this.prfSETTINGS_ADV_LOCK_RATE.getText());
		this.prfSETTINGS_ADV_PLL_THESHOLD.setSummary(this.prfSETTINGS_ADV_PLL_THESHOLD.getText());
		this.prfSETTINGS_ADV_ALARM_THRESHOLD.setSummary(this.prfSETTINGS_ADV_ALARM_THRESHOLD.getText());
		this.prfSETTINGS_ADV_ALARM_LIMIT.setSummary(this.prfSETTINGS_ADV_ALARM_LIMIT.getText());
	}

	/**
	 * Sets translated titles, dialog titles and fixed summaries from StringManager keys for every
	 * screen and entry shown.
	 */
	private void localize() {

		// These are static fields on FolderPreference, shared by every folder preference,
		// including the four sound pickers and the language path.
		FolderPreference.MenuTitle = StringManager.getText("filepicker_menu_title");
		FolderPreference.MenuSelectText = StringManager.getText("filepicker_select");
		FolderPreference.MenuClearText = StringManager.getText("filepicker_clear");

		// The window title is the settings caption passed through formMain.getTitle.
		this.setTitle(formMain.getTitle(StringManager.getText("caption_settings")));

		/* Arming */

		this.scrArm.setTitle(StringManager.getText("settings_scr_arm"));
		// Number pickers get a title, a fixed summary and a dialog title, as their summary never
		// shows the value.
		this.armSETTINGS_ACTIVATE_DELAY.setTitle(StringManager.getText("settings_activate_delay"));
		this.armSETTINGS_ACTIVATE_DELAY.setSummary(StringManager.getText("settings_activate_delay_summary"));
		this.armSETTINGS_ACTIVATE_DELAY.setDialogTitle(StringManager.getText("settings_activate_delay"));

		this.chkSETTINGS_PREVENT_MINIMIZE.setTitle(StringManager.getText("settings_prevent_minimize"));
		this.chkSETTINGS_PREVENT_MINIMIZE.setSummary(StringManager.getText("settings_prevent_minimize_summary"));

		this.armSETTINGS_CANCEL_TIME.setTitle(StringManager.getText("settings_cancel_time"));
		this.armSETTINGS_CANCEL_TIME.setSummary(StringManager.getText("settings_cancel_time_summary"));
		this.armSETTINGS_CANCEL_TIME.setDialogTitle(StringManager.getText("settings_cancel_time"));

		/* Alarm */

		this.scrAlarm.setTitle(StringManager.getText("settings_scr_alarm"));
		this.chkSETTINGS_SMS_SEND.setTitle(StringManager.getText("settings_sms_send"));
		this.chkSETTINGS_SMS_SEND.setSummary(StringManager.getText("settings_sms_send_summary"));

		// The clear text gets a title but no dialog title here.
		this.prfSETTINGS_SMS_CLEAR_TEXT.setTitle(StringManager.getText("settings_sms_clear_text"));

		this.prfSETTINGS_SMS_ALARM_TEXT.setTitle(StringManager.getText("settings_sms_alarm_text"));
		this.prfSETTINGS_SMS_ALARM_TEXT.setDialogTitle(StringManager.getText("settings_sms_alarm_text"));

		this.prfSETTINGS_SMS_NUMBER1.setTitle(StringManager.getText("settings_sms_number1"));
		this.prfSETTINGS_SMS_NUMBER1.setDialogTitle(StringManager.getText("settings_sms_number1"));
		this.prfSETTINGS_SMS_NUMBER2.setTitle(StringManager.getText("settings_sms_number2"));
		this.prfSETTINGS_SMS_NUMBER2.setDialogTitle(StringManager.getText("settings_sms_number2"));
		this.prfSETTINGS_SMS_NUMBER3.setTitle(StringManager.getText("settings_sms_number3"));
		this.prfSETTINGS_SMS_NUMBER3.setDialogTitle(StringManager.getText("settings_sms_number3"));

		this.chkSETTINGS_GPS_USE.setTitle(StringManager.getText("settings_gps_use"));
		this.chkSETTINGS_GPS_USE.setSummary(StringManager.getText("settings_gps_use_summary"));
		this.chkSETTINGS_GPS_GOOGLEMAP.setTitle(StringManager.getText("settings_gps_googlemap"));
		this.chkSETTINGS_GPS_GOOGLEMAP.setSummary(StringManager.getText("settings_gps_googlemap_summary"));
		this.armSETTINGS_GPS_FTIMEOUT.setTitle(StringManager.getText("settings_gps_ftimeout"));
		this.armSETTINGS_GPS_FTIMEOUT.setSummary(StringManager.getText("settings_gps_ftimeout_summary"));

		/* Sound */

		this.scrSound.setTitle(StringManager.getText("settings_scr_sound"));
		this.chkSETTINGS_PLAY_SOUND.setTitle(StringManager.getText("settings_play_sound"));
		this.chkSETTINGS_PLAY_SOUND.setSummary(StringManager.getText("settings_play_sound_summary"));
		this.chkSETTINGS_FORCE_VOLUME.setTitle(StringManager.getText("settings_force_volume"));
		this.chkSETTINGS_FORCE_VOLUME.setSummary(StringManager.getText("settings_force_volume_summary"));

		this.soundSETTINGS_FORCED_VOLUME.setTitle(StringManager.getText("settings_forced_volume"));
		this.soundSETTINGS_FORCED_VOLUME.setDialogTitle(StringManager.getText("settings_forced_volume"));
		// A format pattern rather than localized text, passed unchanged to the slider for its
		// summary and dialog value display.
		this.soundSETTINGS_FORCED_VOLUME.setSummary("%s %%");
		this.soundSETTINGS_FORCED_VOLUME.setDialogValueText("%s %%");

		this.prfSETTINGS_SOUND_ARM.setTitle(StringManager.getText("settings_sound_arm"));
		this.prfSETTINGS_SOUND_ARM.setSummary(StringManager.getText("settings_sound_arm_summary"));
		this.prfSETTINGS_SOUND_WARNING.setTitle(StringManager.getText("settings_sound_warning"));
		this.prfSETTINGS_SOUND_WARNING.setSummary(StringManager.getText("settings_sound_warning_summary"));
		this.prfSETTINGS_SOUND_ALARM.setTitle(StringManager.getText("settings_sound_alarm"));
		this.prfSETTINGS_SOUND_ALARM.setSummary(StringManager.getText("settings_sound_alarm_summary"));
		this.prfSETTINGS_SOUND_DISARM.setTitle(StringManager.getText("settings_sound_disarm"));
		this.prfSETTINGS_SOUND_DISARM.setSummary(StringManager.getText("settings_sound_disarm_summary"));

		/* Misc */

		this.scrMisc.setTitle(StringManager.getText("settings_scr_misc"));
		this.chkSETTINGS_ALARM_DISABLE_IN_CALL.setTitle(StringManager.getText("settings_alarm_disable_in_call"));
		this.chkSETTINGS_ALARM_DISABLE_IN_CALL.setSummary(StringManager.getText("settings_alarm_disable_in_call_summary"));

		/* Language */

		this.scrLanguage.setTitle(StringManager.getText("settings_scr_language"));
		this.chkSETTINGS_LANGUAGE.setTitle(StringManager.getText("settings_language"));
		this.chkSETTINGS_LANGUAGE.setSummary(StringManager.getText("settings_language_summary"));

		// The language list gets both a dialog title and an entry title from the same key.
		this.prfSETTINGS_LANGUAGE_CURRENT.setDialogTitle(StringManager.getText("settings_language_current"));
		this.prfSETTINGS_LANGUAGE_PATH.setTitle(StringManager.getText("settings_language_path"));
		this.prfSETTINGS_LANGUAGE_CURRENT.setTitle(StringManager.getText("settings_language_current"));

		/* Advanced */

		this.scrAdvanced.setTitle(StringManager.getText("settings_scr_advanced"));
		this.prfSETTINGS_ADV_HI.setTitle(StringManager.getText("settings_detector_hi"));
		this.prfSETTINGS_ADV_HI.setDialogTitle(StringManager.getText("settings_detector_hi"));
		this.prfSETTINGS_ADV_LW.setTitle(StringManager.getText("settings_detector_lw"));
		this.prfSETTINGS_ADV_LW.setDialogTitle(StringManager.getText("settings_detector_lw"));
		this.prfSETTINGS_ADV_MAGIC.setTitle(StringManager.getText("settings_detector_magic"));
		this.prfSETTINGS_ADV_MAGIC.setDialogTitle(StringManager.getText("settings_detector_magic"));
		this.prfSETTINGS_ADV_TH.setTitle(StringManager.getText("settings_detector_th"));
		this.prfSETTINGS_ADV_TH.setDialogTitle(StringManager.getText("settings_detector_th"));
		this.prfSETTINGS_ADV_FREQUENCY.setTitle(StringManager.getText("settings_detector_frequency"));
		this.prfSETTINGS_ADV_FREQUENCY.setDialogTitle(StringManager.getText("settings_detector_frequency"));
		this.prfSETTINGS_ADV_GAIN.setTitle(StringManager.getText("settings_detector_gain"));
		this.prfSETTINGS_ADV_GAIN.setDialogTitle(StringManager.getText("settings_detector_gain"));
		this.prfSETTINGS_ADV_HIGH_PASS_RC.setTitle(StringManager.getText("settings_detector_highPassRC"));
		this.prfSETTINGS_ADV_HIGH_PASS_RC.setDialogTitle(StringManager.getText("settings_detector_highPassRC"));
		this.prfSETTINGS_ADV_PLL_LIMIT.setTitle(StringManager.getText("settings_detector_plllimit"));
		this.prfSETTINGS_ADV_PLL_LIMIT.setDialogTitle(StringManager.getText("settings_detector_plllimit"));
		this.prfSETTINGS_ADV_SAMPLE_RATE.setTitle(StringManager.getText("settings_detector_samplerate"));
		this.prfSETTINGS_ADV_SAMPLE_RATE.setDialogTitle(StringManager.getText("settings_detector_samplerate"));
		this.prfSETTINGS_ADV_LOCK_RATE.setTitle(StringManager.getText("settings_detector_lockrate"));
		this.prfSETTINGS_ADV_LOCK_RATE.setDialogTitle(StringManager.getText("settings_detector_lockrate"));
		this.prfSETTINGS_ADV_PLL_THESHOLD.setTitle(StringManager.getText("settings_detector_plltheshold"));
		this.prfSETTINGS_ADV_PLL_THESHOLD.setDialogTitle(StringManager.getText("settings_detector_plltheshold"));
		this.prfSETTINGS_ADV_ALARM_THRESHOLD.setTitle(StringManager.getText("settings_detector_alarmthreshold"));
		this.prfSETTINGS_ADV_ALARM_THRESHOLD.setDialogTitle(StringManager.getText("settings_detector_alarmthreshold"));
		this.prfSETTINGS_ADV_ALARM_LIMIT.setTitle(StringManager.getText("settings_detector_alarmlimit"));
		this.prfSETTINGS_ADV_ALARM_LIMIT.setDialogTitle(StringManager.getText("settings_detector_alarmlimit"));
		this.prfSETTINGS_ADV_ALLOW_MANUAL.setTitle(StringManager.getText("settings_detector_manualalarm"));

		// The reset entry's title comes from a detector key, matching the advanced section it
		// resets.
		this.prfSETTINGS_SET_DEFAULT.setTitle(StringManager.getText("settings_detector_reset"));
	}

	/**
	 * Updates summaries as the user edits, then accepts every change. The branches run in order,
	 * so the language list and path are handled before the catch-all.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object obj) {
		if (preference == prfSETTINGS_LANGUAGE_CURRENT) {
			// For a file-based entry, obj is the file name without extension, such as "en". For
			// the fallback entry it is the single-space value.
			prfSETTINGS_LANGUAGE_CURRENT.setSummary(obj.toString());
		} else if (preference == prfSETTINGS_LANGUAGE_PATH) {
			// A path change refreshes the choices offered by the language list; the summary of the
			// path preference is left alone.
			setLanguageList();
		} else if (preference != chkSETTINGS_LANGUAGE) {
			if (preference == prfSETTINGS_SMS_ALARM_TEXT) {
				prfSETTINGS_SMS_ALARM_TEXT.setSummary(obj.toString());
			}
			if (preference == prfSETTINGS_SMS_CLEAR_TEXT) {
				prfSETTINGS_SMS_CLEAR_TEXT.setSummary(obj.toString());
			}

			// Every other preference with this listener shows its new value as its summary. The
			// language checkbox keeps its localized summary.
			preference.setSummary(obj.toString());
		}

		// Returning true lets the preference store the new value; returning false would discard
		// the edit.
		return true;
	}

	/**
	 * Fills the language list from the ".lng" files in the folder chosen by the path preference.
	 * Entry and value are both the file name without its extension.
	 */
	private void setLanguageList() {

		// The path comes from FolderPreference.getSelectedPath each time the list is rebuilt.
		File f = new File(prfSETTINGS_LANGUAGE_PATH.getSelectedPath());

		// File.list returns null when the path is not a readable directory. The filter is
		// case-sensitive, so "EN.LNG" is not listed.
		String[] files = f.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".lng");
			}
		});

		CharSequence[] entries;
		CharSequence[] values;

		// A null result and an empty folder are treated the same way.
		if (files != null && files.length > 0) {
			entries = new CharSequence[files.length];
			values = new CharSequence[files.length];

			// Removing the last four characters drops ".lng": "de.lng" becomes "de". File.list
			// does not guarantee an order, so entries may appear unsorted.
			for (int i = 0; i < files.length; i++) {
				// strip the ".lng" extension
				String name = files[i].substring(0, files[i].length() - 4);
				entries[i] = name;
				values[i] = name;
			}
		} else {
			// The fallback keeps the list non-empty: one entry showing the localized not-found
			// text, whose value is a single space.
			entries = new CharSequence[] { StringManager.getText("settings_not_found") };
			values = new CharSequence[] { " " };
		}

		// Entries and values are always built with equal lengths, as ListPreference pairs them by
		// index.
		this.prfSETTINGS_LANGUAGE_CURRENT.setEntries(entries);
		this.prfSETTINGS_LANGUAGE_CURRENT.setEntryValues(values);
	}

	/**
	 * The reset entry puts the detector defaults back into the 13 advanced values, stored as
	 * text in DetectorConfiguration's index order, as Settings stores them.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Clicks on any other preference are reported as not handled.
		if (preference != prfSETTINGS_SET_DEFAULT) {
			return false;
		}
		// A freshly constructed configuration supplies the values written below.
		DetectorEngine.DetectorConfiguration dc = new DetectorEngine.DetectorConfiguration();
		// Position i in this array receives dc.values[i], so this order must follow the
		// configuration's index order exactly.
		EditTextPreference[] adv = { prfSETTINGS_ADV_HI, prfSETTINGS_ADV_LW, prfSETTINGS_ADV_MAGIC, prfSETTINGS_ADV_TH,
				prfSETTINGS_ADV_FREQUENCY, prfSETTINGS_ADV_GAIN, prfSETTINGS_ADV_HIGH_PASS_RC, prfSETTINGS_ADV_PLL_LIMIT,
				prfSETTINGS_ADV_SAMPLE_RATE, prfSETTINGS_ADV_LOCK_RATE, prfSETTINGS_ADV_PLL_THESHOLD,
				prfSETTINGS_ADV_ALARM_THRESHOLD, prfSETTINGS_ADV_ALARM_LIMIT };
		for (int i = 0; i < adv.length; i++) {
			// Float.toString always writes a decimal point, so 8000f is stored as "8000.0".
			// setText stores the value without calling the change listener.
			adv[i].setText(Float.toString(dc.values[i]));
		}
		// Because setText bypassed onPreferenceChange, updateView is needed to show the reset
		// values as summaries.
		updateView();
		// Returning true marks the click as handled.
		return true;
	}
}

package com.rd.visuals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/* A numeric text input preference.
 * 
 * Implements transparently into shared preferences as a float.
 */
public class DoublePreference extends EditTextPreference {
    /** summary */
    private String sSummary = "%s";
    private float mValue=0;

/*
 * Override constructor
 */
	public DoublePreference(Context context, AttributeSet attrs) {
	super(context, attrs);
	setSummary(getSummary());
}
	
/*
 * Override constructor
 */
	public DoublePreference(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	setSummary(getSummary());
}
	
/**
 * Saves the text to the internal representation and persistently.
 * The Text is parsed as being a float.
 * Then set the Summary to display the value.
 */
	@Override
	public void setText(String text) {
		// Writes a float under the key directly, instead of the string EditTextPreference would
		// store.
		SharedPreferences.Editor editor = this.getSharedPreferences().edit();
		// The text must parse as a float, e.g. "2.5"; otherwise nothing is stored.
		try {
			mValue = Float.parseFloat(text);
		} catch (NumberFormatException e) {
			return;
		}
		editor.putFloat(getKey(),mValue);
		// commit writes synchronously before the summary is refreshed.
		editor.commit();
		updateSummary();
	}

/**
* Gets the text from the current value.
* Converts the value to a string.
*/
	@Override
	public String getText() {
		// The float is shown back as text, e.g. 2.5f gives "2.5".
		return Float.toString(mValue);
}
	    
/**
* Sets the summary for this Preference with a CharSequence. If the
* CharSequence has some format string (i.e. %1$s) this is replaced with
* the current string representation of the value.
* Facilitates handling with the actual value.
*/
@Override
	public void setSummary(CharSequence summary) {
			if (summary != null) sSummary=summary.toString();
			// The summary is a format string filled with the float, e.g. "%s" gives "2.5".
			super.setSummary(String.format(sSummary, mValue));
}

@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		Float temp;
		if (restoreValue){
			// Falls back to 0 when nothing has been persisted yet.
			temp = this.getPersistedFloat(0);
		} else {
			// The default arrives as text from the XML, e.g. "2.5".
			temp = Float.valueOf(defaultValue.toString());
		}
		if(!restoreValue) {
			persistFloat(temp);
		}
		mValue = temp;
		updateSummary();   	    
	}
		
	private void updateSummary() {
		super.setSummary(String.format(sSummary, mValue));
	}
}

package com.rd.visuals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

/**
 * Stores a color as an int and shows the summary drawn in that color.
 */
public class ColorPreference extends Preference implements ColorPickerDialog.OnColorChangedListener {
	/**
	 * Static, so these labels apply to every instance; they are read only when the dialog is first
	 * built.
	 */
	public static String CancelText = "$Cancel";
	public static String ClearText = "$Clear";
	public int ClearColor= Color.BLACK;
	/**
	 * Will hold the color value
	 */
    private int mValue = 0;

    private boolean acceptfiles=false;
	
    FolderPicker.Config config;
    
    private ColorPickerDialog cp;
    
    AlertDialog menu;
    
    @Override
    public void setSummary(CharSequence summary) {
    	// The summary is kept as a format string filled with the color int, e.g. "%08x" with
    	// opaque red gives "ffff0000".
    	this.sSummary = summary == null ? "" : summary.toString();
    	super.setSummary(getColoredText(String.format(this.sSummary, mValue)));
    }
    
    //Used to display the color summary
    private Spannable getColoredText(String text) {
    	Spannable target = new SpannableString(text);
    	// The span covers the whole text, so the entire summary is drawn in the stored color.
    	target.setSpan(new ForegroundColorSpan(mValue), 0, target.length(), 0);
    	return target;
    }
    
    /**
     * Summary format string, filled with the color value
     */
    private String sSummary;

    public ColorPreference(Context context, AttributeSet attrs) { 
    	super(context, attrs);
    	initialize();
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyle) { 
    	super(context, attrs, defStyle);
    	initialize();
    }

    /**
     * Initialize the summary.
     */
    private void initialize() {
    	setSummary(getSummary());
    }

    /**
     * Opens the color picker when the preference is clicked.
     */
    @Override
    protected void onClick() {
    	select();
    }
    
    private void select() {
    	// Initialize a new ColorPickerDialog with our color and set as the listener for any
    	// color changes
    	if (cp==null) {
        	cp  = new ColorPickerDialog(getContext(), this, mValue, getTitle().toString(),ColorPreference.ClearText, ColorPreference.CancelText);
    	}
    	cp.show();
	}
    
    private void updateSummary() {
    	super.setSummary(getColoredText(String.format(this.sSummary, mValue)));
    }

    /*
     * Get default value from attributes.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
    	// The default value is read from the attributes as a color string, e.g. "#ff00ff00".
    	return Color.parseColor(ta.getString(index));
    }

    /*
     * Restores the persisted value, or persists and uses the given default value.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    	int temp;
    	if (restoreValue)
    		temp = this.getPersistedInt(0);
    	else {
    		temp = (Integer) defaultValue;
    	}
    	// Persisting the default makes later restores read the same value.
    	if(!restoreValue) {
    		// The default value is used, so it is persisted
    		persistInt(temp);
    	}
	    //Will replace the internal value (loaded or passed) to the new one.
	    mValue = temp;
	    //Display the actual value on the summary message
	    updateSummary();   	    
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
    	super.setDefaultValue(defaultValue);
    	if ((defaultValue instanceof String) == false) {
    		return;
    	}
    }


    /*
     * Defines the value for the component "from the inside", that is, from the callback of the select function
     * Calls the change listener, and persists the value it accepts if the preference is persistent.
     */
    private void setValue(int value) {
	    // Unlike setColor, this notifies the change listener and persists the value.
	    if (!callChangeListener(value)) return;
	    mValue = value;
	    if (isPersistent()) {
	    	persistInt(mValue);
	    }
    	updateSummary();
    }

    /////////////////////////
    //Methods for the value//
    /////////////////////////

    /*
     * Returns the selected value of the component
     */
    public int getColor() {
    	return mValue;
    }

    /**
     * Updates only the shown value; nothing is persisted and no listener is called.
     */
    public void setColor(int value) {
    	mValue = value;
    	updateSummary();
    }

	@Override
	public void colorChanged(ColorPickerDialog sender, int color) {
	    setValue(color);
	}

	@Override
	public void colorCleared(ColorPickerDialog sender) {
	    // Clearing stores ClearColor, which is black unless changed.
	    setValue(ClearColor);
	}
}

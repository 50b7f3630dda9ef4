/*
 * Stores an integer preference that the user edits with a NumberPicker dialog, and shows it by
 * using the summary text as a format string. The value is loaded in onSetInitialValue, changed
 * through picker callbacks while the dialog is open, and persisted or reverted in onDialogClosed.
 */
package com.rd.epdetect;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class NumberPickerPreference extends DialogPreference implements NumberPicker.OnChangedListener {
	private int mMinValue = 0;
	private int mMaxValue = 999;
	private int mValue;	
	/**
	 * Holds the raw summary as a format pattern, so the summary must contain a placeholder that
	 * accepts an int.
	 */
	private String sSummary;
	
	private TextView mSplashText;
	private NumberPicker mPickInteger;
	
	/**
	 * While true, picker callbacks leave mValue unchanged, so setting up the picker cannot
	 * overwrite the stored value.
	 */
	private Boolean pickerInitial = true;
	
	private Context context;
	
	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}
	
	public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize();
	}

	@Override
    public void setSummary(CharSequence summary) {
    	// A null summary would throw here, so the preference needs summary text.
    	sSummary = summary.toString();
        super.setSummary(String.format(sSummary, mValue));
    	
    }
	
	private void initialize() {
		
		// Runs during construction, before any value is loaded, so the summary shows 0 until
		// onSetInitialValue updates it.
		setSummary(getSummary());
		
	}
	@Override
	protected View onCreateDialogView() {
		pickerInitial = true;
		
		TableLayout tl = new TableLayout(this.context);
		tl.setPadding(6, 6, 6, 6);
		
		mSplashText = new TextView(this.context);
		
		// Initialize state
		final TableRow row_header = new TableRow(this.context);
		row_header.addView(mSplashText);
		
		// Add fields to the main display object.
		mPickInteger = new NumberPicker(this.context);
		// A range set through setRange applies only to dialogs opened afterwards, and mValue
		// itself is not clamped to it.
		mPickInteger.setRange(mMinValue,mMaxValue);
		mPickInteger.setOnChangeListener(this);
		
		TableRow row_one = new TableRow(this.context);
		row_one.setGravity(Gravity.CENTER);
		row_one.addView(mPickInteger);
		
		tl.addView(row_header);
    	TableLayout table_main = new TableLayout(this.context);
		table_main.addView(row_one);

		TableRow row_main = new TableRow(this.context);
		row_main.setGravity(Gravity.CENTER_HORIZONTAL);
		row_main.addView(table_main);
		tl.addView(row_main); 
		
		pickerInitial = false;
		mPickInteger.setCurrent(mValue);
		return tl;
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		// A cancelled change, or one the listener refuses, goes back to the stored value
		if (!positiveResult || !callChangeListener(mValue)) { mValue = getPersistedInt(mValue); return; }
		
		// Persist current value if needed
		if (isPersistent()) {
			persistInt(mValue);
		}
		
		// Update the summary
		updateSummary();
	}
	
	private void updateSummary() {
	    super.setSummary(String.format(sSummary, mValue));
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		// Falls back to 50 when the attribute has no value, then clamps it, so 1200 becomes 999
		// under the default range.
		int dValue = ta.getInt(index, 50);
		return validateValue(dValue);
	}
	
	/**
	 * Clamps into the range, so with 0 to 999, -5 becomes 0.
	 */
	private int validateValue(int Value) {
		if (Value > mMaxValue)
			Value = mMaxValue;
		else if (Value < mMinValue)
			Value = mMinValue;
		return Value;
	}

	@Override 
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
	      // Get the current preference's value
	      // The parameter of getPersistedInt is the default value if one can't be found 
		 final int persistedInt = restoreValue ? getPersistedInt(1) : 
				  (Integer) defaultValue;

		 if (!restoreValue) {
			 persistInt(persistedInt); 
		 }
		 
		 mValue = persistedInt;
	     // Update the text views
		 updateSummary();  
	}

	
	@Override
	public void onChanged(NumberPicker picker, int oldVal, int newVal) {
		if (!pickerInitial) mValue = newVal;
	}
	
	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		
		if (!(defaultValue instanceof String)) {
			return;
		}
	}
	
	/**
	 * Changes the displayed value and summary without persisting or range checking.
	 */
	public void setValue(int newValue){
		mValue = newValue;
		super.setSummary(String.format(sSummary, mValue));
	}
	
	public Integer getValue(){
		return mValue;
	}
	
	public void setRange(int min, int max) {
		mMinValue = min;
		mMaxValue = max;
	}
}

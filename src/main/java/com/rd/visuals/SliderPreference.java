/*
 * Stores the XML summary as a pattern in sSummary and always shows the formatted text, so the
 * pattern survives each value change. The dialog is built in code, with a value label over a
 * SeekBar; dragging updates only the label. Closing with OK passes the slider position through
 * callChangeListener, and then setValue persists it and refreshes the summary.
 */
package com.rd.visuals;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog preference holding an int from 0 to 100, chosen on a slider and stored on OK only. The
 * summary and the dialog's value text are format patterns filled with the value, e.g. "%s %%"
 * gives "60 %".
 */
public class SliderPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private static final int MAX = 100;
	private int mValue;
	private String sSummary;
	private String sDialogValueText = "%s";
	private SeekBar mSeekBar;
	private TextView mValueText;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Passes the XML summary through the override so that it is kept as the pattern; until
		// onSetInitialValue runs, it is formatted with 0.
		setSummary(getSummary());
	}

	@Override
	public void setSummary(CharSequence summary) {
		sSummary = summary.toString();
		super.setSummary(String.format(sSummary, mValue));
	}

	public void setDialogValueText(String pattern) {
		sDialogValueText = pattern;
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);
		mValueText = new TextView(getContext());
		layout.addView(mValueText);
		mSeekBar = new SeekBar(getContext());
		mSeekBar.setMax(MAX);
		mSeekBar.setProgress(mValue);
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekBar);
		showDialogValue(mValue);
		return layout;
	}

	private void showDialogValue(int value) {
		mValueText.setText(String.format(sDialogValueText, value));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (!positiveResult) {
			return;
		}
		int value = mSeekBar.getProgress();
		// A change listener returning false discards the choice, and nothing is stored.
		if (callChangeListener(value)) {
			setValue(value);
		}
	}

	private void setValue(int value) {
		mValue = value;
		persistInt(value);
		// super.setSummary is used so that sSummary keeps the pattern rather than the formatted
		// text.
		super.setSummary(String.format(sSummary, mValue));
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default, or 0 when none is given.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the stored int is read, with the current value as the fallback.
		setValue(restoreValue ? getPersistedInt(mValue) : (Integer) defaultValue);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		showDialogValue(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}

/*
 * Shows an int in a text field between increment and decrement buttons, held within mStart..mEnd.
 * Button clicks, typed text, setCurrent and setRange all go through changeCurrent. It clamps the
 * value, stores it, writes it back to the field, and tells the listener only when the stored value
 * moved. The mUpdating flag marks the field writes the picker makes itself, so afterTextChanged
 * ignores them instead of parsing them again.
 */
package com.rd.epdetect;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number with increment and decrement buttons and a text input, kept within its range. Every
 * change of the value is reported to the OnChangedListener.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener, TextWatcher {
	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	private int mStart = 0;
	private int mEnd = 999;
	private int mCurrent;
	private OnChangedListener mListener;
	private EditText mText;
	private boolean mUpdating;

	public NumberPicker(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		findViewById(R.id.increment).setOnClickListener(this);
		findViewById(R.id.decrement).setOnClickListener(this);
		mText = (EditText) findViewById(R.id.timepicker_input);
		mText.addTextChangedListener(this);
		showCurrent();
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		// Re-clamps the current value into the new range; the listener hears of it only if the
		// value had to move.
		changeCurrent(mCurrent);
	}

	public void setCurrent(int current) {
		changeCurrent(current);
	}

	private void changeCurrent(int value) {
		// With the default range 0..999, typing 1000 is clamped to 999 and the field is rewritten
		// to "999". Clicking decrement at 0 asks for -1 and stays at 0, so the listener is not
		// called.
		value = Math.max(mStart, Math.min(mEnd, value));
		int old = mCurrent;
		mCurrent = value;
		showCurrent();
		if (old != value && mListener != null) {
			mListener.onChanged(this, old, value);
		}
	}

	private void showCurrent() {
		String text = Integer.toString(mCurrent);
		if (!text.equals(mText.getText().toString())) {
			mUpdating = true;
			mText.setText(text);
			mUpdating = false;
		}
	}

	@Override
	public void onClick(View v) {
		changeCurrent(v.getId() == R.id.increment ? mCurrent + 1 : mCurrent - 1);
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mUpdating) {
			return;
		}
		try {
			changeCurrent(Integer.parseInt(s.toString()));
		} catch (NumberFormatException e) {
			// an empty or partial entry keeps the current value
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}

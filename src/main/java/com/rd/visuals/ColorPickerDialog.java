/*
 * Builds a dialog of colour swatches in rows of COLUMNS, with clear and cancel buttons below, all
 * without a layout file. Each swatch carries its colour as its tag. onClick is shared by the
 * swatches and the buttons, tells them apart by identity, and reports through the listener before
 * dismissing.
 */
package com.rd.visuals;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Dialog with a palette of colour swatches, the starting colour first. Picking a swatch reports
 * its colour and closes; the clear button reports a clear and closes; cancel only closes.
 */
public class ColorPickerDialog extends Dialog implements View.OnClickListener {
	public interface OnColorChangedListener {
		void colorChanged(ColorPickerDialog sender, int color);
		void colorCleared(ColorPickerDialog sender);
	}

	private static final int COLUMNS = 4;
	private static final int SWATCH_SIZE = 48;

	private OnColorChangedListener mListener;
	private Button mClearButton;
	private Button mCancelButton;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int color, String title, String clearText, String cancelText) {
		super(context);
		mListener = listener;
		setTitle(title);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(8, 8, 8, 8);

		int[] colors = palette(color);
		LinearLayout row = null;
		for (int i = 0; i < colors.length; i++) {
			// A new row starts every COLUMNS swatches: the 18 colours fill four rows of four and a
			// last row of two.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(context);
				layout.addView(row);
			}
			View swatch = new View(context);
			swatch.setBackgroundColor(colors[i]);
			// The tag is read back as an Integer in onClick, so no separate colour list is kept.
			swatch.setTag(colors[i]);
			swatch.setOnClickListener(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SWATCH_SIZE, SWATCH_SIZE);
			lp.setMargins(4, 4, 4, 4);
			row.addView(swatch, lp);
		}

		LinearLayout buttons = new LinearLayout(context);
		mClearButton = new Button(context);
		mClearButton.setText(clearText);
		mClearButton.setOnClickListener(this);
		// Weight 1 on both buttons splits the row's width evenly between clear and cancel.
		buttons.addView(mClearButton, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		mCancelButton = new Button(context);
		mCancelButton.setText(cancelText);
		mCancelButton.setOnClickListener(this);
		buttons.addView(mCancelButton, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);

		setContentView(layout);
	}

	/**
	 * The starting colour, then twelve hues round the colour wheel and five greys from black to
	 * white.
	 */
	private static int[] palette(int color) {
		int[] colors = new int[18];
		// Slot 0 is the starting colour, so the current choice can be picked again.
		colors[0] = color;
		for (int i = 0; i < 12; i++) {
			// Hues step by 30 degrees, from 0 to 330, at full saturation and brightness.
			colors[1 + i] = Color.HSVToColor(new float[] { i * 30f, 1f, 1f });
		}
		for (int i = 0; i < 5; i++) {
			// Integer division gives the greys 0, 63, 127, 191 and 255.
			int v = i * 255 / 4;
			colors[13 + i] = Color.rgb(v, v, v);
		}
		return colors;
	}

	@Override
	public void onClick(View v) {
		if (v == mClearButton) {
			mListener.colorCleared(this);
		} else if (v != mCancelButton) {
			mListener.colorChanged(this, (Integer) v.getTag());
		}
		dismiss();
	}
}

/*
 * Wraps a DatePickerDialog and forwards its results to one OnDateAcceptListener: a chosen date
 * goes to onDateAccept, and a press on the optional neutral button goes to onDateClear. The dialog
 * is created in the constructor with this object as its date listener, so show, updateDate and
 * setClearButton all act on that same dialog.
 */
package com.rd.visuals;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

public class DateDialog implements DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener {
    DatePickerDialog dpd;

    Object tag;
    @SuppressWarnings("unused")
	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

    OnDateAcceptListener callback;
    public DateDialog(Context context, OnDateAcceptListener callBack, int year, int monthOfYear, int dayOfMonth) {
        dpd = new DatePickerDialog(context, this, year, monthOfYear, dayOfMonth);
        //Subscribe callback
        callback = callBack;
    }
    /**
     * The month follows the DatePicker convention of 0 for January; with a null callback the
     * result is dropped.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (callback!=null) {
            callback.onDateAccept(this, year, monthOfYear, dayOfMonth);
        }
    }
    public void show() {
        dpd.show();
    }
    @SuppressWarnings("deprecation")
	public void setClearButton(boolean enabled, CharSequence text) {
    	if (enabled) {
    		dpd.setButton(DatePickerDialog.BUTTON_NEUTRAL, text, this);
    	} else {
    		dpd.setButton(DatePickerDialog.BUTTON_NEUTRAL, "", (DialogInterface.OnClickListener)null);
    	}
    }
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
    	dpd.updateDate(year, monthOfYear, dayOfMonth);
    }
    public interface OnDateAcceptListener {
    	void  onDateAccept(DateDialog curDate, int selectedYear, int selectedMonth, int selectedDayOfMonth);
    	void  onDateClear(DateDialog curDate);
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the neutral button is registered with this listener, by setClearButton, and only it
		// reaches onDateClear.
		if (which==DatePickerDialog.BUTTON_NEUTRAL) {
			if (this.callback!=null) {
				this.callback.onDateClear(this);
			}
		}
	}
}

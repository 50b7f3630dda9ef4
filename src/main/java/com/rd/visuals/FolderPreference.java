/*
 * Holds a path string chosen through a FolderPicker. A click opens the picker at once when no path
 * is set; otherwise it offers a menu to select again or to clear. The picker's Ok callback and the
 * clear item both go through setValue, which persists the value, refreshes the summary and
 * notifies the change listener. The summary is a format template with the value filled in, so
 * "Folder: %s" with /sdcard shows "Folder: /sdcard".
 */
package com.rd.visuals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

public class FolderPreference extends Preference implements DialogInterface.OnClickListener
{
	AlertDialog menu;
	public static String MenuSelectText = "$Select";
	public static String MenuClearText = "$Clear";
	public static String MenuTitle = "$Select action";
	private FolderPicker fp;
	private String mValue = "";
	private String sSummary;
	private boolean acceptfiles = false;
	
	FolderPicker.Config config;
	
	public FolderPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}

	public FolderPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Keeps the template so that updateSummary can format it again whenever the value changes.
	 */
	@Override
	public void setSummary(CharSequence summary)
	{
		sSummary = summary.toString();
		super.setSummary(String.format(sSummary, mValue));
	}

	private void initialize()
	{
		setSummary(getSummary());
	}	

	@Override
	protected void onClick()
	{
		if (mValue.compareTo("") == 0)
		{
			select();
		}
		else
		{
			showMenu();
		}
	}
	private void showMenu(){
		if (menu == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(MenuTitle);
			builder.setItems(new CharSequence[] { MenuSelectText, MenuClearText }, this);
			builder.setCancelable(true);
			menu = builder.create();
			
			
		}
		menu.show();
	}

	/**
	 * The picker is created once and then reused. setFolderPickerConfig must be called before the
	 * first click, because the picker reads the config in its constructor.
	 */
	private void select()
	{
		if (fp == null)
		{
			fp = new FolderPicker(getContext(), this, 0, mValue, config);
		}
		else
		{
			fp.setPath(mValue);
		}
		fp.show();
	}

	private void updateSummary()
	{
		super.setSummary(String.format(sSummary, mValue));
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		String value;
		if (restoreValue)
		{
			value = getPersistedString("");
		}
		else
		{
			value = (String) defaultValue;
		}
		if (value == null)
		{
			value = "";
		}
		if (!restoreValue)
		{
			persistString(value);
		}
		mValue = value;
		updateSummary();
	}

	@Override
	public void setDefaultValue(Object defaultValue)
	{
		super.setDefaultValue(defaultValue);
		if (!(defaultValue instanceof String))
		{// wrong type of default value
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The picker calls back only for Ok, so fp.getPath holds the chosen path. For the menu,
		// item 0 reopens the picker and item 1 clears the value.
		if (dialog == fp)
		{
			setValue(fp.getPath());
		}
		else if (dialog == menu)
		{
			switch (which)
			{
				case 0:
					select();
					break;
				case 1:
					setValue("");
					break;
			}
		}
	}

	private void setValue(String value)
	{// store the selected path
		mValue = value;
		if (isPersistent())
			persistString(mValue);
		updateSummary();
		callChangeListener(mValue);
	}

	public void setAcceptFiles(boolean value)
	{
		acceptfiles = value;
		// Passed on only to a picker that already exists.
		if (fp != null)
		{
			fp.setAcceptFiles(acceptfiles);
		}
	}
	
	public void setFolderPickerConfig(FolderPicker.Config config){
		this.config = config;
	}

	public String getSelectedPath()
	{
		return mValue;
	}

	/**
	 * Unlike setValue, this neither persists the value nor notifies the change listener.
	 */
	public void setSelectedPath(String value)
	{
		mValue = value;
		updateSummary();
	}

}

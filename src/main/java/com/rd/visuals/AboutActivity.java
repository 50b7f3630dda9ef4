/*
 * Shows a configurable about screen built in code rather than from a layout. Callers fill the
 * public static fields (title, icon, name, author, info text, registration state) before starting
 * the activity. onCreate builds the view tree with getView, which also assigns the view fields,
 * then copies the statics into those views and adds the package version. Because the fields are
 * static, their values are shared by every instance and last as long as the process.
 */
package com.rd.visuals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutActivity extends Activity {
	public static String Title;
	public static Bitmap ApplicationIcon;
	public static String ApplicationName;
	/**
	 * Format string with one %s slot for the package version name; the default turns "1.2" into
	 * "version 1.2".
	 */
	public static String VersionString; 
	public static String AuthorText;
	public static String InfoText;
	public static String RegisteredString;
	/**
	 * The registration line shows only when both ConsiderRegistration and IsRegistered are true;
	 * otherwise it is set to GONE so it takes no space.
	 */
	public static boolean ConsiderRegistration;
	public static boolean IsRegistered;
	ImageView imgIcon;
	TextView txtWelcome;
	TextView txtApplicationName;
	TextView txtVersionName;
	TextView txtAuthor;
	TextView txtRegisteredTo;
	static {
		VersionString="version %s";
		RegisteredString="";
		ConsiderRegistration=false;
		IsRegistered=false;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
		// getView must run before the setters below, because it creates the views that the fields
		// point to.
		setContentView(getView());
		this.setTitle(this.Title);
		imgIcon.setImageBitmap(ApplicationIcon);
		txtApplicationName.setText(ApplicationName);
		txtAuthor.setText(AuthorText);
		if (ConsiderRegistration) {
			if (IsRegistered) {
				txtRegisteredTo.setText(RegisteredString);
				txtRegisteredTo.setVisibility(android.view.View.VISIBLE);
			} else {
				txtRegisteredTo.setVisibility(android.view.View.GONE);
			}
		} else {
			txtRegisteredTo.setVisibility(android.view.View.GONE);
		}
		txtWelcome.setText(InfoText);
        // Linkify runs after setText so that links found in the info text become clickable.
        Linkify.addLinks(txtWelcome, Linkify.ALL);
        try {
            ComponentName comp = new ComponentName(this, AboutActivity.class);
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            // A failed package lookup is swallowed, leaving the version line empty.
            txtVersionName.setText(String.format(AboutActivity.VersionString, pinfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
        }
		
	}
	
	/**
	 * Builds a vertical, horizontally centered column of icon, name, version, author, registration
	 * and info text. Font sizes are in scaled pixels (24, 16, 20, 12, 14), and all text is white
	 * bold except the centered, non-bold info text.
	 */
	private LinearLayout getView() {
		LinearLayout result = new LinearLayout(this);
		LinearLayout.LayoutParams lp_ff = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		result.setLayoutParams(lp_ff);
		result.setOrientation(LinearLayout.VERTICAL);
		result.setGravity(Gravity.CENTER_HORIZONTAL);
		ViewGroup.LayoutParams lp_ww = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		imgIcon = new ImageView(this);
		imgIcon.setLayoutParams(lp_ww);
		imgIcon.setPadding(10, 10, 10, 10);
		result.addView(imgIcon);
		txtApplicationName = new TextView(this);
		txtApplicationName.setLayoutParams(lp_ww);
		txtApplicationName.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
		txtApplicationName.setTextColor(Color.WHITE);
		txtApplicationName.setTypeface(Typeface.DEFAULT_BOLD);
		result.addView(txtApplicationName);
		txtVersionName = new TextView(this);
		txtVersionName.setLayoutParams(lp_ww);
		txtVersionName.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		txtVersionName.setTextColor(Color.WHITE);
		txtVersionName.setTypeface(Typeface.DEFAULT_BOLD);
		result.addView(txtVersionName);
		txtAuthor = new TextView(this);
		txtAuthor.setLayoutParams(lp_ww);
		txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		txtAuthor.setTextColor(Color.WHITE);
		txtAuthor.setTypeface(Typeface.DEFAULT_BOLD);
		result.addView(txtAuthor);
		txtRegisteredTo = new TextView(this);
		txtRegisteredTo.setLayoutParams(lp_ww);
		txtRegisteredTo.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		txtRegisteredTo.setTextColor(Color.WHITE);
		txtRegisteredTo.setTypeface(Typeface.DEFAULT_BOLD);
		result.addView(txtRegisteredTo);
		txtWelcome = new TextView(this);
		txtWelcome.setLayoutParams(lp_ww);
		txtWelcome.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		txtWelcome.setGravity(Gravity.CENTER);
		txtWelcome.setTextColor(Color.WHITE);
		// This second call replaces the uniform 10-pixel padding set earlier on the icon with 5,
		// 20, 5, 5 (left, top, right, bottom).
		imgIcon.setPadding(5,20,5,5);
		result.addView(txtWelcome);
		
		return result;
	}	
}

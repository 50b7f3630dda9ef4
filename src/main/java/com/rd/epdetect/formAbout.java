/*
 * Fills a fixed about screen from the form_about layout: it sets the window title through
 * formMain.getTitle with the localized "menu_about" text, shows a fixed application name, makes
 * links in the welcome text clickable, hides the registration line, and shows the installed
 * package's version name.
 */
package com.rd.epdetect;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import rd.common.StringManager;

public class formAbout extends Activity {
	TextView txtWelcome;
	TextView txtApplicationName;
	TextView txtVersionName;
	TextView txtRegisteredTo;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
		setContentView(R.layout.form_about);
		txtWelcome = (TextView)findViewById(R.id.txtWelcome);
		txtApplicationName = (TextView)findViewById(R.id.txtApplicationName);
		txtVersionName = (TextView)findViewById(R.id.txtVersionName);
		txtRegisteredTo = (TextView)findViewById(R.id.txtRegisteredTo);
		txtRegisteredTo.setVisibility(android.view.View.GONE);
		this.setTitle(formMain.getTitle(StringManager.getText("menu_about")));
		txtApplicationName.setText("EPDetect");
        Linkify.addLinks(txtWelcome, Linkify.ALL);
        try {
            ComponentName comp = new ComponentName(this, formMain.class);
            // The component only supplies this app's package name; if the lookup throws, the
            // exception is swallowed and the version view keeps the text the layout gave it.
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            txtVersionName.setText(pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
	}
	
}

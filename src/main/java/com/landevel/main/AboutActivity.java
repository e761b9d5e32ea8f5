/*
 * Shows the app name from resources and the installed package's version name, read from the
 * package manager, under a fixed "版本: " label.
 */
package com.landevel.main;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's name and version.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		((TextView) findViewById(R.id.about_appName)).setText(R.string.app_name);
		String version = "";
		try {
			// If this lookup throws, version stays empty and the label shows with nothing after
			// it.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.about_version)).setText("版本: " + version);
	}
}

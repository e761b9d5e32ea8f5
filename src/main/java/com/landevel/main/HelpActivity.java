/*
 * Shows the static help layout; it reads no data and keeps no state.
 */
package com.landevel.main;

import android.app.Activity;
import android.os.Bundle;

/**
 * The help text.
 */
public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
	}
}

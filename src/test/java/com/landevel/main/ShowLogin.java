/*
 * Asserts nothing; it prints what the login screen shows. It starts the login screen, waits until
 * any dialog has been shown, then walks the window's view tree depth first and prints each
 * TextView's class, text and hint. Last it prints every shown dialog's title and message. It fails
 * only if start-up throws or waitFor fails.
 */
package com.landevel.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): brings up the stand-ins with their seed data, has Robolectric create the
 * launcher activity against them, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowLogin {
	@Test
	public void show() throws Exception {
		AppDriver.hostsUp();
		LoginActivity login = AppDriver.startLogin();
		AppDriver.waitFor("the update check", () -> !ShadowDialog.getShownDialogs().isEmpty());
		print(login.getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			System.out.println("[dialog] " + shadowOf((AlertDialog) dialog).getTitle() + ": "
					+ shadowOf((AlertDialog) dialog).getMessage());
	}

	private static void print(View view) {
		if (view instanceof TextView)
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
					+ (((TextView) view).getHint() == null ? "" : " (" + ((TextView) view).getHint() + ")"));
		// Buttons and EditTexts are TextViews and so are printed; every ViewGroup is searched
		// further whether or not it was printed itself.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}

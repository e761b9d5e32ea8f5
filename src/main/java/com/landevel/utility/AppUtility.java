/*
 * Static helpers shared by the screens: a Result holder for database and network outcomes, alerts
 * that may be asked for from any thread, a connectivity check, a way to force the action bar's
 * overflow button, and short vibration and sound cues. Nothing is kept between calls; each media
 * player frees itself when it finishes.
 */
package com.landevel.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

public class AppUtility {

	/**
	 * Outcome of a database or network call: resultCode 1 is success, resultMsg the text to show,
	 * num an extra code (SaveRegisterInfo gives -2 for a taken name, -3 for an unusable device).
	 */
	public static class Result {
		public int resultCode;
		public String resultMsg;
		public int num;
	}

	/**
	 * Same alert with the default title "提示...".
	 */
	public static void ShowMessage(Context context, String msg, int icon) {
		ShowMessage(context, "提示...", msg, icon);
	}

	public static void ShowMessage(final Context context, final String title, final String msg,
			final int icon) {
		// Worker threads (the name lookup, the download) call this too: the alert goes to the UI
		// thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Posts a fresh call of this same method; on the main thread it skips this branch and
			// builds the dialog.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ShowMessage(context, title, msg, icon);
				}
			});
			return;
		}
		new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", null).show();
	}

	public static boolean isNetworkConnect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the result is null and counts as not connected; a network still
		// connecting also counts as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * Makes the action bar show its overflow button even on devices with a menu key.
	 */
	public static void getOverflowMenu(Context context) {
		try {
			ViewConfiguration config = ViewConfiguration.get(context);
			// Reaches a private framework field by reflection. If that field is missing, the
			// exception is printed and the menu-key setting stays as it was.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void PlayVibrate(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 500 ms; without the vibrate permission this call throws.
		vibrator.vibrate(500);
	}

	public static void PlayBeepSound2(Context context, int rawId) {
		// create returns null when the resource cannot be prepared, and then nothing plays.
		MediaPlayer player = MediaPlayer.create(context, rawId);
		if (player == null)
			return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Every call makes its own player and frees it here, so callers have nothing to
				// clean up.
				mp.release();
			}
		});
		player.start();
	}
}

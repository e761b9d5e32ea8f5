/*
 * Test helper that runs the real activities under Robolectric. It brings up the database, gateway
 * and update hosts under stubs/hosts once per JVM. It walks from login to the unit list and the
 * detail screen, and finds, waits for and presses the dialogs the app shows. Every wait idles the
 * main looper in a loop, because the app works on its own threads and reports back through
 * handlers on that looper. Tests call stopTimer afterwards so the list's poll timer stops before
 * the next test.
 */
package com.landevel.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as a user would, from LoginActivity, against the stand-ins of stubs/hosts, which
 * it starts once per test JVM with their seed data.
 */
final class AppDriver {
	/**
	 * Copy of the seed update file, replaced at startup, that the update host is given.
	 */
	static final Path UPDATE_FILE = Paths.get("target/update.txt");

	private AppDriver() {
	}

	/**
	 * Synchronized and keyed on a system property, so only the first call in a JVM starts the
	 * hosts. The property is set last, so a start that throws is tried again by the next test.
	 */
	static synchronized void hostsUp() throws Exception {
		if (System.getProperty("stubs.hosts.up") != null)
			return;
		Files.copy(Paths.get("stubs/hosts/update.txt"), UPDATE_FILE, StandardCopyOption.REPLACE_EXISTING);
		// The schema script is passed before the seed rows that fill it.
		standin.DatabaseStandIn.main(new String[] { "src/main/sql/ServerDTUInfo.sql", "stubs/hosts/seed.sql" });
		standin.GatewayStandIn.main(new String[] { "stubs/hosts/units.txt" });
		standin.UpdateStandIn.main(new String[] { UPDATE_FILE.toString() });
		System.setProperty("stubs.hosts.up", "true");
	}

	/** Runs the main looper until the condition holds, while the app's worker threads go on. */
	static void waitFor(String what, BooleanSupplier condition) {
		// Twenty seconds from now; past that the test fails and names what it was waiting for.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs every message already posted, such as a worker's Result, before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				// A short sleep gives the app's threads time to post new work, without spinning.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the launcher activity and waits for its host name lookup and update check. */
	static LoginActivity startLogin() {
		// Cleared first so the wait below cannot pass on an address left by an earlier test.
		LoginActivity.ServerIpAddress = null;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor("the server address", () -> LoginActivity.ServerIpAddress != null);
		return login;
	}

	static void submitLogin(LoginActivity login, String user, String password) {
		setText(login, R.id.loginUserNameEdit, user);
		setText(login, R.id.loginPasswordEdit, password);
		login.findViewById(R.id.bt_loginSubmit).performClick();
	}

	/** Logs in from LoginActivity and opens the unit list it starts, with its units loaded. */
	static DisplayExtInfo login(String user, String password) {
		LoginActivity login = startLogin();
		submitLogin(login, user, password);
		// Robolectric records started intents instead of launching them, so the list activity is
		// built here from the recorded intent.
		Intent next = nextStarted(login);
		DisplayExtInfo list = Robolectric.buildActivity(DisplayExtInfo.class, next).setup().get();
		// The header gets its "用户:" prefix only once the list has loaded.
		waitFor("the unit list", () -> header(list).startsWith("用户:"));
		return list;
	}

	/** Waits for the first gateway poll to be shown. */
	static void waitForPoll(DisplayExtInfo list) {
		// Either the online count or the link-down text means a poll result is on screen.
		waitFor("a poll", () -> header(list).contains("在线:") || header(list).contains("通信中断"));
	}

	static String header(DisplayExtInfo list) {
		return ((TextView) list.findViewById(R.id.headview)).getText().toString();
	}

	/** Row i of the unit list, bound as the list binds it. */
	static View row(DisplayExtInfo list, int i) {
		ListView listView = (ListView) list.findViewById(R.id.extlist);
		// Binds a new row with no convertView, so it shows the adapter's current data and not a
		// row that is on screen.
		return listView.getAdapter().getView(i, null, listView);
	}

	static List<String> names(DisplayExtInfo list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < ((ListView) list.findViewById(R.id.extlist)).getAdapter().getCount(); i++)
			names.add(text(row(list, i), R.id.ext_name));
		return names;
	}

	/** Presses row i's more button (an online unit is read first) and opens the detail screen it starts. */
	static ShowExtDetail openDetail(DisplayExtInfo list, int i) {
		row(list, i).findViewById(R.id.btnMoreInfo).performClick();
		return start(ShowExtDetail.class, nextStarted(list));
	}

	static ShowExtDetail openDetail(DisplayExtInfo list, String name) {
		// The name must be in the list; otherwise indexOf gives -1 and openDetail is asked for row
		// -1.
		return openDetail(list, names(list).indexOf(name));
	}

	/** Clicks a tab of the detail screen and gives the content it shows. */
	static ViewGroup tab(ShowExtDetail detail, int tab) {
		detail.findViewById(tab).performClick();
		// Idling lets the fragment transaction commit before the content is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (ViewGroup) detail.findViewById(R.id.detail_content);
	}

	/** Refreshes the list from the menu and waits for the poll that follows. */
	static void pollAgain(DisplayExtInfo list) {
		((TextView) list.findViewById(R.id.headview)).setText("");
		shadowOf(list).clickMenuItem(R.id.MENU_Refresh);
		waitForPoll(list);
	}

	/** The resource an ImageView's drawable came from. */
	static int icon(View root, int id) {
		// Compared by source resource id, since two loads of one drawable are different objects.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void setText(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the value is kept in the array
		// while polling.
		waitFor("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** The newest shown alert whose message holds the given text, waited for. */
	static AlertDialog dialog(String message) {
		AlertDialog[] found = new AlertDialog[1];
		waitFor("a dialog saying " + message, () -> (found[0] = findDialog(message)) != null);
		return found[0];
	}

	static AlertDialog findDialog(String message) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searched newest first, so a repeated message gives its latest dialog.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && message((AlertDialog) shown.get(i)).contains(message))
				return (AlertDialog) shown.get(i);
		return null;
	}

	static String message(AlertDialog dialog) {
		CharSequence text = ((ShadowAlertDialog) shadowOf(dialog)).getMessage();
		// A dialog without a message reads as empty, so callers never get null.
		return text == null ? "" : text.toString();
	}

	/** How many alerts saying exactly this have been shown. */
	static long shown(String message) {
		return ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && message.equals(message((AlertDialog) d))).count();
	}

	/** The first alert, other than a progress dialog, shown since index from whose message holds text, waited for. */
	static AlertDialog next(int from, String text) {
		AlertDialog[] found = new AlertDialog[1];
		waitFor("a dialog saying " + text, () -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// Only dialogs at or after from count, so older dialogs with the same text are
			// ignored; ProgressDialog is a subclass of AlertDialog and is skipped on purpose.
			for (int i = from; i < shown.size() && found[0] == null; i++)
				if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)
						&& message((AlertDialog) shown.get(i)).contains(text))
					found[0] = (AlertDialog) shown.get(i);
			return found[0] != null;
		});
		return found[0];
	}

	/** Presses the dialog's 确定, which this app puts on the negative button. */
	static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	/** Stops the unit list's poll timer, so that it does not run on into later tests. */
	static void stopTimer() throws Exception {
		if (DisplayExtInfo.instance == null)
			return;
		// timer is private to the list activity, so it is reached by reflection.
		Field field = DisplayExtInfo.class.getDeclaredField("timer");
		field.setAccessible(true);
		Timer timer = (Timer) field.get(DisplayExtInfo.instance);
		if (timer != null)
			timer.cancel();
		// Cleared so a later call returns early instead of cancelling the same timer again.
		DisplayExtInfo.instance = null;
	}
}

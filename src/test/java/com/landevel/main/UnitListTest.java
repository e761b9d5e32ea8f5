package com.landevel.main;

import static com.landevel.main.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The unit list, its header and the service-expiry dialog. */
@RunWith(RobolectricTestRunner.class)
public class UnitListTest {
	private static final String TITLE = "服务到期时间";

	@Before
	public void setUp() throws Exception {
		hostsUp();
	}

	@After
	public void tearDown() throws Exception {
		stopTimer();
	}

	/** The newest showing alert with the given title, or null. */
	private static AlertDialog titled(String title) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searching from the newest finds a reopened dialog before an older one, and isShowing
		// skips dismissed ones, which the wait for titled == null depends on.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && d.isShowing()
					&& title.equals(String.valueOf(((ShadowAlertDialog) shadowOf((AlertDialog) d)).getTitle())))
				return (AlertDialog) d;
		}
		return null;
	}

	/** "name date" for each row of the service-expiry dialog. */
	private static String rows(AlertDialog dialog) {
		ListView view = (ListView) dialog.findViewById(R.id.service_listInfo);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Asking the adapter rather than the ListView's children reads every row, whether or
			// not it has been laid out.
			View row = view.getAdapter().getView(i, null, view);
			sb.append(text(row, R.id.service_dtu_name)).append(' ').append(text(row, R.id.service_expire_date)).append('\n');
		}
		return sb.toString();
	}

	private static String inDays(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		// Dates count from today, so inDays(-5) is five days back and inDays(200) about half a
		// year ahead, both as yyyy-MM-dd.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
	}

	@Test
	public void demoListsEachExtensionAndWarnsOfExpiringService() {
		DisplayExtInfo list = login("demo", "123456");
		assertTrue(header(list).startsWith("用户:demo, 分机:5"));
		String[] names = { "一号塘-1号分机", "一号塘-2号分机", "二号塘", "三号塘", "四号塘" };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], text(row(list, i), R.id.ext_name));
		// Poll: CC CC 02 n, then DtuIndex (2 bytes) and extension for each row, then the byte sum.
		assertArrayEquals(new byte[] { (byte) 0xCC, (byte) 0xCC, 2, 5, 0, 0, 1, 0, 0, 2, 0, 1, 1, 0, 2, 1, 0, 3, 1, 19 },
				list.SendDataBuf);

		AlertDialog atLoad = titled(TITLE);
		String expected = "一号塘-1号分机 " + inDays(200) + "\n一号塘-2号分机 " + inDays(200) + "\n二号塘 " + inDays(10)
				+ "\n三号塘 " + inDays(200) + "\n四号塘 " + inDays(-5) + "\n";
		assertEquals(expected, rows(atLoad));
		atLoad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the dialog to close", () -> titled(TITLE) == null);

		shadowOf(list).clickMenuItem(R.id.MENU_ServiceTime);
		AlertDialog fromMenu = titled(TITLE);
		// The menu builds a new dialog rather than showing the dismissed one again.
		assertTrue(fromMenu != atLoad);
		assertEquals(expected, rows(fromMenu));
		waitForPoll(list);
	}

	@Test
	public void userWhoseServicesEndLaterGetsNoDialogAtLoad() {
		DisplayExtInfo list = login("owner2", "654321");
		assertTrue(header(list).startsWith("用户:owner2, 分机:"));
		assertNull(titled(TITLE));
		waitForPoll(list);
	}

	@Test
	public void databaseDownAtLoadSaysSo() {
		LoginActivity login = startLogin();
		submitLogin(login, "demo", "123456");
		Intent next = nextStarted(login);
		try {
			// Changed after the login succeeded and before the list starts, so only loading the
			// list meets the unreachable address; finally sets it back for later tests.
			LoginActivity.ServerIpAddress = "127.0.0.2";
			DisplayExtInfo list = start(DisplayExtInfo.class, next);
			waitFor("the failure", () -> header(list).contains("获取设备信息失败!"));
			assertTrue(header(list).startsWith("用户:demo, 分机:0"));
			// No adapter is set when loading fails, so the list stays empty.
			assertNull(((ListView) list.findViewById(R.id.extlist)).getAdapter());
		} finally {
			LoginActivity.ServerIpAddress = "127.0.0.1";
		}
	}
}

/*
 * Exercises each menu item of the unit list through the shadow's clickMenuItem, then checks the
 * dialogs, toasts, preferences and started activities that follow. submit() fills and confirms
 * form dialogs, then idles the main looper so the resulting toast or alert is already posted.
 * answer() waits for one more alert with a given text by comparing shown() counts, which tells a
 * new success alert from an earlier one. Tests that log in a second time call stopTimer() first,
 * so the earlier list's timer is stopped before the next one starts.
 */
package com.landevel.main;

import static com.landevel.main.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The unit list's menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Before
	public void setUp() throws Exception {
		hostsUp();
	}

	@After
	public void tearDown() throws Exception {
		stopTimer();
	}

	/** Logs in and waits for the first poll, so that stopTimer() finds the timer running. */
	private static DisplayExtInfo polled(String user, String password) {
		DisplayExtInfo list = login(user, password);
		waitForPoll(list);
		return list;
	}

	private static AlertDialog menuDialog(DisplayExtInfo list, int item) {
		// The latest alert dialog is taken as the one this menu item just opened.
		shadowOf(list).clickMenuItem(item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Fills the dialog's fields in order and presses 确定. */
	private static void submit(AlertDialog form, int[] ids, String... values) {
		// ids and values pair by index; values needs at least as many entries as ids.
		for (int i = 0; i < ids.length; i++)
			((EditText) form.findViewById(ids[i])).setText(values[i]);
		confirm(form);
		// Idling runs whatever the confirm posted to the main thread, so callers can assert the
		// toast right after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for one more alert saying this than before. */
	private static AlertDialog answer(String message, long before) {
		waitFor(message, () -> shown(message) > before);
		return dialog(message);
	}

	@Test
	public void refreshReloadsTheListAndPollsAtOnce() throws Exception {
		DisplayExtInfo list = polled("demo", "123456");
		// Keeps the current list object, so a reloaded list can be detected by identity.
		List<ExtInfoElement> before = DisplayExtInfo.extInfoElements;
		long start = System.currentTimeMillis();
		shadowOf(list).clickMenuItem(R.id.MENU_Refresh);
		waitFor("the reloaded, polled list", () -> DisplayExtInfo.extInfoElements != before
				&& DisplayExtInfo.extInfoElements.get(0).getExtState());
		// The 10 second bound separates a poll made at once from one that waits for the next timer
		// round.
		assertTrue("polled at once, not at the next timer round", System.currentTimeMillis() - start < 10000);
		assertEquals(5, ((ListView) list.findViewById(R.id.extlist)).getAdapter().getCount());
		waitFor("the row", () -> text(row(list, 0), R.id.ext_state).equals("在线"));
		assertEquals("2.5mg", text(row(list, 0), R.id.oxygen_value));
		stopTimer();

		DisplayExtInfo.extListAdpater = null; // as in a new process: the list's end exits it
		// pwuser has no units, so the header shows zero units and zero online; the trailing spaces
		// are part of the expected text.
		DisplayExtInfo empty = login("pwuser", "111111"); // no units
		pollAgain(empty);
		assertEquals("用户:pwuser, 分机:0, 在线:0   ", header(empty));
	}

	@Test
	public void muteModeSilencesAlarmsAndIsKeptForTheNextList() throws Exception {
		int[] tones = { 0 };
		// The count sits in an array because the lambda can capture only effectively final
		// variables.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> tones[0]++);
		DisplayExtInfo list = login("demo", "123456");
		// Mute is switched on before the first poll, so the first alarm is already silent.
		shadowOf(list).clickMenuItem(R.id.MENU_MUTE_MODE);
		assertTrue(list.getSharedPreferences("DisplayExtPrefs", Context.MODE_PRIVATE).getBoolean("mute_mode", false));
		waitForPoll(list);
		assertEquals("报警(3)", text(row(list, 0), R.id.warning_info));
		Vibrator vibrator = (Vibrator) list.getSystemService(Context.VIBRATOR_SERVICE);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(0, tones[0]);
		stopTimer();

		// The next list starts with mute still on, taken from the saved preference.
		DisplayExtInfo next = polled("demo", "123456");
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(0, tones[0]);
		shadowOf(next).clickMenuItem(R.id.MENU_MUTE_MODE);
		assertFalse(next.getSharedPreferences("DisplayExtPrefs", Context.MODE_PRIVATE).getBoolean("mute_mode", true));
		// Refresh polls at once, so with mute off the alarm now vibrates and creates a tone.
		shadowOf(next).clickMenuItem(R.id.MENU_Refresh);
		waitFor("the alarm", () -> shadowOf(vibrator).isVibrating() && tones[0] > 0);
	}

	@Test
	public void changePasswordChecksFormAndOldPasswordThenNewOneLogsIn() {
		int[] ids = { R.id.text_oldpass, R.id.text_newpass, R.id.text_confirm_newpass };
		DisplayExtInfo list = login("pwuser", "111111");
		AlertDialog form = menuDialog(list, R.id.MENU_ChangePass);
		submit(form, ids, "", "", "");
		// All empty fields are reported in one toast, one message per line.
		assertEquals("原密码不能为空!\n新密码不能为空!\n确认密码不能为空!", ShadowToast.getTextOfLatestToast());
		submit(form, ids, "111111", "222222", "333333");
		assertEquals("两次输入的新密码不一致!", ShadowToast.getTextOfLatestToast());
		// A wrong old password produces an alert rather than a toast.
		submit(form, ids, "000000", "222222", "222222");
		dialog("原密码不正确，请核对!");
		// Counts the earlier success alerts, so answer() waits for a new one.
		long done = shown("修改密码成功!");
		submit(form, ids, "111111", "222222", "222222");
		answer("修改密码成功!", done).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		DisplayExtInfo again = login("pwuser", "222222");
		done = shown("修改密码成功!");
		// Changes the password back, leaving pwuser on 111111 again.
		submit(menuDialog(again, R.id.MENU_ChangePass), ids, "222222", "111111", "111111");
		answer("修改密码成功!", done);
	}

	@Test
	public void addDtuChecksFormAndDeviceThenListsItAfterLogin() throws Exception {
		int[] ids = { R.id.deviceNo, R.id.deviceName };
		DisplayExtInfo list = polled("owner2", "654321");
		AlertDialog form = menuDialog(list, R.id.MENU_ADD);
		submit(form, ids, "", "");
		assertEquals("设备编号不能为空!\n设备名称不能为空!", ShadowToast.getTextOfLatestToast());
		// This device number is the one DetailTest reads from demo's unit, so it is refused.
		submit(form, ids, "860000000000001", "别人的塘");
		dialog("设备编号不存在或已使用，请核对!");
		submit(form, ids, "860000000000006", "菜单新加塘");
		// Pressing the positive button on the success alert closes the list.
		dialog("添加设备成功，请重新登录!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the list to close", list::isFinishing);
		stopTimer();

		DisplayExtInfo again = polled("owner2", "654321");
		boolean listed = false;
		// Scans every row up to _ExtensionAmount for the new name.
		for (int i = 0; i < again._ExtensionAmount; i++)
			listed |= text(row(again, i), R.id.ext_name).equals("菜单新加塘");
		assertTrue(listed);
	}

	@Test
	public void userInfoSavesPhoneAndLimitAndRefusesEmptyAccount() throws Exception {
		DisplayExtInfo list = polled("owner2", "654321");
		UserInfoActivity info = openUserInfo(list);
		assertEquals("owner2", text(info.getWindow().getDecorView(), R.id.edit_UserCode));
		setText(info, R.id.edit_UserCode, "");
		info.findViewById(R.id.bt_save).performClick();
		assertEquals("用户帐号不能为空!", ShadowToast.getTextOfLatestToast());

		setText(info, R.id.edit_UserCode, "owner2");
		setText(info, R.id.edit_MobilePhone, "13955556666");
		((Spinner) info.findViewById(R.id.sp_AlertOxLimit)).setSelection(8);
		// Idling runs the work posted by the spinner selection before the form is saved.
		shadowOf(Looper.getMainLooper()).idle();
		info.findViewById(R.id.bt_save).performClick();
		dialog("保存用户信息成功!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the form to close", info::isFinishing);
		stopTimer();

		UserInfoActivity shown = openUserInfo(polled("owner2", "654321"));
		assertEquals("13955556666", text(shown.getWindow().getDecorView(), R.id.edit_MobilePhone));
		// The reopened form shows the saved phone and the same spinner position.
		assertEquals(8, ((Spinner) shown.findViewById(R.id.sp_AlertOxLimit)).getSelectedItemPosition());
	}

	private static UserInfoActivity openUserInfo(DisplayExtInfo list) {
		shadowOf(list).clickMenuItem(R.id.MENU_UserInfo);
		return start(UserInfoActivity.class, nextStarted(list));
	}

	@Test
	public void aboutAndHelpShowTheirTexts() {
		DisplayExtInfo list = polled("demo", "123456");
		shadowOf(list).clickMenuItem(R.id.MENU_ABOUT);
		AboutActivity about = start(AboutActivity.class, nextStarted(list));
		assertEquals("增氧机监控", text(about.getWindow().getDecorView(), R.id.about_appName));
		assertEquals("版本: 2.11.6", text(about.getWindow().getDecorView(), R.id.about_version));
		shadowOf(list).clickMenuItem(R.id.MENU_HELP);
		HelpActivity help = start(HelpActivity.class, nextStarted(list));
		// The help text is compared with the string resource itself.
		assertEquals(list.getString(R.string.help_text), text(help.getWindow().getDecorView(), R.id.help_text));
	}

	@Test
	public void quitAsksAndOnlyConfirmedFinishes() {
		DisplayExtInfo list = polled("demo", "123456");
		shadowOf(list).clickMenuItem(R.id.MENU_QUIT);
		AlertDialog ask = dialog("确认退出系统吗?");
		// Pressing BUTTON_POSITIVE here leaves the list running; the test expects only confirm()
		// on a fresh dialog to finish it.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.isFinishing());
		shadowOf(list).clickMenuItem(R.id.MENU_QUIT);
		AlertDialog again = dialog("确认退出系统吗?");
		// Each quit opens a new dialog instance.
		assertNotSame(ask, again);
		confirm(again);
		waitFor("the list to finish", list::isFinishing);
	}
}

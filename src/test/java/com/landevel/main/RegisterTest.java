/*
 * Drives the registration screen, opened from the login screen's register link, and checks three
 * cases. A new user with a free device number can log in and sees that one unit. A taken name or
 * an unusable device number is refused and creates no user. The form's own checks answer with
 * toasts and raise no alert. openRegister puts off the start-up update offer before it uses the
 * link. fill types the five fields and presses register. answer waits on a count of matching
 * alerts, because the same refusal text may already be on screen.
 */
package com.landevel.main;

import static com.landevel.main.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register a new user with the first DTU. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@Before
	public void setUp() throws Exception {
		hostsUp();
	}

	@After
	public void tearDown() throws Exception {
		stopTimer();
	}

	/** Opens RegisterActivity from the login screen's register link, once the seed's update offer is put off. */
	private static RegisterActivity openRegister() {
		LoginActivity login = startLogin();
		dialog("新增三日溶氧温度曲线").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		login.findViewById(R.id.register_link).performClick();
		return start(RegisterActivity.class, nextStarted(login));
	}

	private static void fill(RegisterActivity reg, String user, String pw, String confirm, String no, String name) {
		setText(reg, R.id.reg_userName, user);
		setText(reg, R.id.reg_password, pw);
		setText(reg, R.id.reg_confirmPassword, confirm);
		setText(reg, R.id.reg_deviceNo, no);
		setText(reg, R.id.reg_deviceName, name);
		reg.findViewById(R.id.bt_register).performClick();
	}

	/** Submits and waits for one more alert saying the message. */
	private static void answer(RegisterActivity reg, String message, String user, String no) {
		// Counting first lets the wait tell a new alert from an earlier one with the same text,
		// which the two 设备编号 refusals in a row need.
		long before = shown(message);
		fill(reg, user, "pw1", "pw1", no, "注册塘");
		waitFor(message, () -> shown(message) > before);
	}

	@Test
	public void newUserWithUnregisteredDtuThenListsIt() {
		RegisterActivity reg = openRegister();
		fill(reg, "reg_t1_user", "r123", "r123", "860000000000005", "注册新塘");
		AlertDialog done = dialog("注册新用户成功!请登录!");
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The login below starts only once the success alert's button has closed the register
		// screen.
		waitFor("the register screen to close", reg::isFinishing);

		DisplayExtInfo list = login("reg_t1_user", "r123");
		assertTrue(header(list).startsWith("用户:reg_t1_user, 分机:1"));
		assertEquals("注册新塘", text(row(list, 0), R.id.ext_name));
		// DTU 860000000000005 is the fifth ClientDTU row: DtuIndex 4, extension 1.
		assertArrayEquals(new byte[] { (byte) 0xCC, (byte) 0xCC, 2, 1, 0, 4, 1, 8 }, list.SendDataBuf);
		// In the buffer checked above, the last byte is the sum of the bytes after CC CC:
		// 2+1+0+4+1 = 8.
		waitForPoll(list);
	}

	@Test
	public void takenNameOrUnusableDeviceIsRefusedAndAddsNoUser() {
		RegisterActivity reg = openRegister();
		answer(reg, "用户名称已经存在，请更换后重试!", "demo", "860000000000005");
		answer(reg, "设备编号不存在或已使用，请核对!", "reg_t1_nobody", "860000000000099");
		answer(reg, "设备编号不存在或已使用，请核对!", "reg_t1_nobody", "860000000000001");

		// A login with the name that two of the attempts used must fail, which proves no refused
		// attempt created the user.
		LoginActivity login = startLogin();
		submitLogin(login, "reg_t1_nobody", "pw1");
		waitFor("the refusal", () -> "用户名和密码错误，请核对后重新输入!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void formChecksToastBeforeAnyCall() {
		RegisterActivity reg = openRegister();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		fill(reg, "", "", "", "", "");
		// The empty fields are reported together in one toast, one line per field.
		assertEquals("用户名不能为空!\n密码不能为空!\n设备编号不能为空!\n设备名称不能为空!", ShadowToast.getTextOfLatestToast());
		fill(reg, "reg_t1_x", "abc", "abd", "860000000000005", "塘");
		assertEquals("两次输入的密码不一致!", ShadowToast.getTextOfLatestToast());
		// The latest alert is still the one from before, so neither form check raised an alert.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}
}

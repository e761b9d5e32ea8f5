/*
 * Drives LoginActivity and checks where each attempt leads. A good account starts DisplayExtInfo
 * with the user name and server address in the intent. A wrong password or an empty field starts
 * nothing, and a failed connection gives a toast. Remembered credentials are checked by starting a
 * fresh LoginActivity after a submit and reading its filled fields.
 */
package com.landevel.main;

import static com.landevel.main.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() throws Exception {
		hostsUp();
	}

	@After
	public void tearDown() throws Exception {
		stopTimer();
	}

	@Test
	public void goodAccountOpensUnitListAndIsRememberedWhenAsked() {
		LoginActivity login = startLogin();
		((CheckBox) login.findViewById(R.id.loginRememberMeCheckBox)).setChecked(true);
		submitLogin(login, "demo", "123456");
		Intent next = nextStarted(login);
		assertEquals(DisplayExtInfo.class.getName(), next.getComponent().getClassName());
		assertEquals("demo", next.getStringExtra("MAP_USERNAME"));
		// The server address is handed on in the intent as well as the user name.
		assertEquals("127.0.0.1", next.getStringExtra("MAP_SERVERIP"));

		LoginActivity again = startLogin();
		assertEquals("demo", text(again.getWindow().getDecorView(), R.id.loginUserNameEdit));
		assertEquals("123456", text(again.getWindow().getDecorView(), R.id.loginPasswordEdit));
		assertTrue(((CheckBox) again.findViewById(R.id.loginRememberMeCheckBox)).isChecked());
	}

	@Test
	public void wrongPasswordShowsServerMessageAndDropsRememberedPassword() {
		LoginActivity login = startLogin();
		((CheckBox) login.findViewById(R.id.loginRememberMeCheckBox)).setChecked(true);
		submitLogin(login, "demo", "123456");
		// A successful remembered login comes first, so there is a stored password for the wrong
		// one to drop.
		nextStarted(login);

		LoginActivity again = startLogin();
		// Only the password is changed; the remembered user name stays in its field.
		setText(again, R.id.loginPasswordEdit, "wrong");
		again.findViewById(R.id.bt_loginSubmit).performClick();
		// The refusal arrives later as a toast, so the test waits for it and only then checks that
		// no activity was started.
		waitFor("the server's answer", () -> "用户名和密码错误，请核对后重新输入!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(again).getNextStartedActivity());

		LoginActivity third = startLogin();
		assertEquals("demo", text(third.getWindow().getDecorView(), R.id.loginUserNameEdit));
		assertEquals("", text(third.getWindow().getDecorView(), R.id.loginPasswordEdit));
	}

	@Test
	public void emptyFieldsAreRefusedBeforeAnyConnection() {
		LoginActivity login = startLogin();
		submitLogin(login, "", "123456");
		assertEquals("帐号不能为空!", ShadowToast.getTextOfLatestToast());
		// A single space is refused the same way as an empty password.
		submitLogin(login, "demo", " ");
		assertEquals("密码不能为空!", ShadowToast.getTextOfLatestToast());
		// Neither refusal started an activity.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void databaseDownIsReported() {
		LoginActivity login = startLogin();
		LoginActivity.ServerIpAddress = "127.0.0.2";
		submitLogin(login, "demo", "123456");
		waitFor("the failure", () -> "连接服务器失败, 请检查网络连接!".equals(ShadowToast.getTextOfLatestToast()));
	}
}

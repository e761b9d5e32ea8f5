/*
 * Checks the update offer against a file the tests control. A newer version is offered at start,
 * and 去升级 opens the download page. 以后再说 keeps later starts quiet until the stored SKIP_TIME is
 * more than 30 days old, while the update link still offers the skipped version. The tests also
 * cover same-or-older versions, answered only through the link, a push message, a malformed or
 * missing file, and a failed download. serve overwrites UPDATE_FILE and tearDown copies the seed
 * file back, so each test starts from the same offer. startCheckDone watches LoginActivity's
 * private info field by reflection to know when the start check has run.
 */
package com.landevel.main;

import static com.landevel.main.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check, at start and from the update link. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final String NEWER = "新增三日溶氧温度曲线，修正若干问题";

	@Before
	public void setUp() throws Exception {
		hostsUp();
	}

	@After
	public void tearDown() throws Exception {
		// The seed file is copied back after every test, because serve and the delete in
		// badFileOrNoFileShowsItsMessage change it.
		Files.copy(Paths.get("stubs/hosts/update.txt"), UPDATE_FILE, StandardCopyOption.REPLACE_EXISTING);
		stopTimer();
	}

	/** Writes the served update file, in GBK as the app reads it. */
	private static void serve(String content) throws Exception {
		Files.write(UPDATE_FILE, content.getBytes(Charset.forName("GBK")));
	}

	/** Waits until the start check of this login screen has read the file and shown its result. */
	private static void startCheckDone(LoginActivity login) throws Exception {
		Field info = LoginActivity.class.getDeclaredField("info");
		info.setAccessible(true);
		waitFor("the update check", () -> {
			try {
				// info turning non-null is taken as the sign that the file has been read.
				return info.get(login) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		// The sleep and then a wait whose condition is already true give the check's result time
		// to reach the screen before the test asserts that no new dialog came.
		Thread.sleep(200);
		waitFor("the check's result", () -> true);
	}

	@Test
	public void newerVersionOffersUpgradeAndLaterKeepsItQuiet() throws Exception {
		LoginActivity login = startLogin();
		AlertDialog offer = dialog(NEWER);
		assertEquals("去升级", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("以后再说", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent page = nextStarted(login);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://updates.example/download.html", page.getDataString());

		startLogin();
		// The first offer is still in Robolectric's dialog list, so the wait is for a different
		// dialog with the same message.
		waitFor("the offer at the next start", () -> findDialog(NEWER) != offer);
		AlertDialog again = findDialog(NEWER);
		// Pressing 以后再说 is what keeps the third start quiet.
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		LoginActivity quiet = startLogin();
		startCheckDone(quiet);
		// The latest alert is still the one just dismissed, so the quiet start showed nothing new.
		assertEquals(again, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void skippedVersionStillShowsFromLinkAndAgainAfter30Days() throws Exception {
		LoginActivity login = startLogin();
		dialog(NEWER).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AlertDialog skipped = ShadowAlertDialog.getLatestAlertDialog();

		login.findViewById(R.id.update_version).performClick();
		// The link shows the offer although this version was just skipped.
		waitFor("the forced offer", () -> ShadowAlertDialog.getLatestAlertDialog() != skipped);
		assertEquals(NEWER, latestMessage());

		login.getSharedPreferences("SKIP_VERSION_TAG", Context.MODE_PRIVATE).edit()
				.putLong("SKIP_TIME", System.currentTimeMillis() - 31 * 24 * 3600 * 1000L).commit();
		AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
		startLogin();
		waitFor("the offer after 30 days", () -> ShadowAlertDialog.getLatestAlertDialog() != forced);
		assertEquals(NEWER, latestMessage());
	}

	@Test
	public void sameOrOlderVersionIsLatestFromLinkOnly() throws Exception {
		// Fields are split on &: the second holds the version, the fourth the page, and the fifth
		// and sixth a push flag and its message, here 0 and none.
		serve("update&2.11.6&无&http://updates.example/download.html&0&无\n");
		LoginActivity login = startLogin();
		startCheckDone(login);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		login.findViewById(R.id.update_version).performClick();
		AlertDialog latest = dialog("已经是最新版本,不需要升级。");

		// As text 2.9.10 would sort above 2.11.6, so expecting the latest-version answer here
		// needs the parts to compare as numbers.
		serve("update&2.9.10&无&http://updates.example/download.html&0&无\n");
		login.findViewById(R.id.update_version).performClick();
		waitFor("the second answer", () -> ShadowAlertDialog.getLatestAlertDialog() != latest);
		assertEquals("已经是最新版本,不需要升级。", latestMessage());
	}

	@Test
	public void pushMessageShowsAtStart() throws Exception {
		// With the fifth field 1, the sixth field is shown as a dialog at start.
		serve("update&2.11.6&无&http://updates.example/download.html&1&今晚二十二点服务器维护，请提前查看塘口\n");
		startLogin();
		dialog("今晚二十二点服务器维护，请提前查看塘口");
	}

	@Test
	public void badFileOrNoFileShowsItsMessage() throws Exception {
		// Three fields instead of six produce the format error at start.
		serve("update&2.12.0&只有三段\n");
		LoginActivity login = startLogin();
		dialog("Invalid update file format");

		// With the file gone, the link's check reports a network IO failure.
		Files.delete(UPDATE_FILE);
		login.findViewById(R.id.update_version).performClick();
		dialog("网络IO异常，请检查网络连接");
	}

	@Test
	public void failedDownloadShowsItsErrorAndStartsNoInstaller() throws Exception {
		LoginActivity login = startLogin();
		startCheckDone(login);
		// The test relies on nothing answering at localhost port 1, so the download fails.
		login.downFile("http://localhost:1/update.apk");
		dialog("Read File Exception error!");
		// No activity started means no installer screen was launched after the failure.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** The newest alert's message. */
	private static String latestMessage() {
		return ((ShadowAlertDialog) shadowOf(ShadowAlertDialog.getLatestAlertDialog())).getMessage().toString();
	}
}

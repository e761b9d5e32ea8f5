/*
 * Uses owner2's units to check the menu of the detail screen. A blank rename is refused; otherwise
 * the new name shows in the detail, in the list and after a new login. A delete finishes both
 * screens, and the same delete tried again from a second detail, opened before it, is refused. The
 * rename test puts the name 七号塘 back through ConSQL in finally, so a failed assertion does not
 * leave the renamed row for other tests.
 */
package com.landevel.main;

import static com.landevel.main.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.landevel.utility.ConSQL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Rename and delete the DTU from the unit detail's menu (owner2's offline units). */
@RunWith(RobolectricTestRunner.class)
public class RenameDeleteTest {
	@Before
	public void setUp() throws Exception {
		hostsUp();
	}

	@After
	public void tearDown() throws Exception {
		stopTimer();
	}

	@Test
	public void renameShowsTheNewNameEverywhere() throws Exception {
		DisplayExtInfo list = login("owner2", "654321");
		int row = names(list).indexOf("七号塘");
		ShowExtDetail detail = openDetail(list, row);
		try {
			rename(detail, " ");
			waitFor("a toast", () -> "设备名称不能为空!".equals(ShadowToast.getTextOfLatestToast()));

			rename(detail, "七号塘改名测试");
			dialog("修改DTU名称成功!");
			assertEquals("七号塘改名测试", ShowExtDetail.DtuExtName);
			assertEquals("七号塘改名测试", names(list).get(row));
			stopTimer();
			assertTrue(names(login("owner2", "654321")).contains("七号塘改名测试"));
		} finally {
			new ConSQL().UpdateClientDtuName("860000000000007", "七号塘");
		}
	}

	@Test
	public void deleteAsksToLogInAgainAndCannotBeRepeated() throws Exception {
		DisplayExtInfo list = login("owner2", "654321");
		int row = names(list).indexOf("八号塘");
		ShowExtDetail detail = openDetail(list, row);
		// A second detail of the same row, opened before the delete, still has its menu afterwards
		// and can try the delete again.
		ShowExtDetail stale = openDetail(list, row);

		shadowOf(detail).clickMenuItem(R.id.MENU_DELETE);
		confirm(dialog("确认删除设备 八号塘 吗?"));
		dialog("删除设备成功，请重新登录!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the detail screen to finish", detail::isFinishing);
		// A delete finishes the unit list behind the detail too, which fits the request to log in
		// again.
		assertTrue(list.isFinishing());

		shadowOf(stale).clickMenuItem(R.id.MENU_DELETE);
		confirm(dialog("确认删除设备 八号塘 吗?"));
		dialog("要删除的DTU不存在!");

		stopTimer();
		// A new login that no longer lists 八号塘 shows the delete was stored and not just hidden on
		// screen.
		assertFalse(names(login("owner2", "654321")).contains("八号塘"));
	}

	private static void rename(ShowExtDetail detail, String name) {
		shadowOf(detail).clickMenuItem(R.id.MENU_RENAME);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		confirm(dialog);
	}
}

/*
 * Checks how the unit list opens the detail screen. For an online unit, the click first reads the
 * unit, and the started intent carries the row's list position. ShowExtDetail then shows the read
 * parameters and a control layout that differs by unit version. An offline unit opens at once,
 * with only the offline text in each tab. The tests read the results from the static buffers
 * DisplayExtInfo.paraAndCheckValueBuf and ShowExtDetail.paraArray.
 */
package com.landevel.main;

import static com.landevel.main.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A unit's detail screen, read from the gateway first when online, and its calibration values. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
	@Before
	public void setUp() throws Exception {
		hostsUp();
	}

	@After
	public void tearDown() throws Exception {
		stopTimer();
	}

	@Test
	public void onlineUnitIsReadFirstThenOpensOnControl() {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);

		// Clearing the command byte first makes the assertion below prove that this click wrote
		// it, not an earlier test.
		DisplayExtInfo.paraAndCheckValueBuf[2] = 0;
		row(list, 0).findViewById(R.id.btnMoreInfo).performClick(); // (0,1), version 13
		Intent intent = nextStarted(list);
		assertEquals(0, intent.getIntExtra("ListView_Position", -1));
		assertEquals("read with cmd 6", (byte) 0x86, DisplayExtInfo.paraAndCheckValueBuf[2]);
		ShowExtDetail detail = start(ShowExtDetail.class, intent);
		// Only the first eight entries are compared; the version 14 unit below is checked at
		// indexes 8 and 9.
		assertArrayEquals(new int[] { 80, 40, 35, 30, 1, 12, 0, 5 }, Arrays.copyOf(ShowExtDetail.paraArray, 8));
		assertEquals("一号塘-1号分机", detail.getTitle().toString());
		View control = detail.findViewById(R.id.detail_content);
		// The version 13 unit's control layout holds bt_remote_switch_cj2, while the version 14
		// unit below gets bt_start_stop1.
		assertNotNull(control.findViewById(R.id.bt_remote_switch_cj2));
		assertEquals("860000000000001", text(control, R.id.txtClientDTUId));

		// A long press on the row also reads the unit before opening its detail.
		row(list, 2).performLongClick(); // (1,1), version 14
		intent = nextStarted(list);
		assertEquals("read with cmd 8", (byte) 0x88, DisplayExtInfo.paraAndCheckValueBuf[2]);
		detail = start(ShowExtDetail.class, intent);
		assertEquals(2, ShowExtDetail.paraArray[8]);
		assertEquals(0, ShowExtDetail.paraArray[9]);
		assertEquals("二号塘", detail.getTitle().toString());
		assertNotNull(detail.findViewById(R.id.detail_content).findViewById(R.id.bt_start_stop1));
	}

	@Test
	public void offlineUnitOpensWithoutReadAndOffersNoControls() {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		row(list, 3).findViewById(R.id.btnMoreInfo).performClick(); // 三号塘
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The started activity is taken straight after the click with no waiting, so a non-null
		// intent shows the detail opened without a read.
		assertNotNull("opened at once, without a read", intent);
		ShowExtDetail detail = start(ShowExtDetail.class, intent);
		assertEquals("三号塘", detail.getTitle().toString());
		// the shown tab pressed again keeps its content
		for (int tab : new int[] { R.id.tab_control, R.id.tab_para, R.id.tab_check, R.id.tab_check }) {
			View shown = tab(detail, tab);
			// Descends through first children to the innermost view, which must be the offline
			// TextView.
			while (shown instanceof ViewGroup)
				shown = ((ViewGroup) shown).getChildAt(0);
			assertTrue("lay_offline shown", shown instanceof TextView);
			assertEquals("分机不在线", ((TextView) shown).getText().toString());
		}
	}

	@Test
	public void calibrationValuesAreDecoded() {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		row(list, 0).findViewById(R.id.btnMoreInfo).performClick();
		ViewGroup check = tab(start(ShowExtDetail.class, nextStarted(list)), R.id.tab_check);
		String[] shown = new String[6];
		int[] ids = { R.id.checkValue1, R.id.checkValue2, R.id.checkValue3, R.id.checkValue4, R.id.checkValue5, R.id.checkValue6 };
		for (int i = 0; i < 6; i++)
			shown[i] = text(check, ids[i]);
		// raw 125 60 100 150 75 20: tenths, whole, tenths, 100 + (150-100)*4, tenths, 20 + 50
		assertArrayEquals(new String[] { "12.5", "60", "10.0", "300", "7.5", "70" }, shown);
		// The labels of the fourth and fifth values are checked along with the values.
		assertEquals("灵敏度", text(check, R.id.checkValueLable4));
		assertEquals("准确度", text(check, R.id.checkValueLable5));
	}
}

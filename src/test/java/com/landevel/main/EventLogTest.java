/*
 * Opens the event log tab for units of two versions and compares the row texts, newest first. It
 * also checks the alert shown when a unit has no events or the log cannot be fetched. log() clicks
 * the tab, waits for the list's adapter and reads each row's log_content text.
 */
package com.landevel.main;

import static com.landevel.main.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event log tab of the unit detail (FragmentAbout, ConSQL.GetLogInfoArray). */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
	@Before
	public void setUp() throws Exception {
		hostsUp();
	}

	@After
	public void tearDown() throws Exception {
		stopTimer();
	}

	@Test
	public void lastThreeDaysNewestFirst() {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		// Version 13 shows the content only; the five-day-old event is left out.
		assertEquals(List.of("1号分机溶氧低于报警限", "增氧机1启动", "增氧机1停止"), log(openDetail(list, "一号塘-1号分机")));
		// Version 14 shows title and content.
		assertEquals(List.of("自动 通道1转入自动", "校准 溶氧探头校准"), log(openDetail(list, "二号塘")));
	}

	@Test
	public void noEventsAndDatabaseDownAreReported() {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		// 三号塘 has no events, so an alert appears instead of a list.
		openDetail(list, "三号塘").findViewById(R.id.tab_log).performClick();
		dialog("当前分机没有事件日志!");

		ShowExtDetail detail = openDetail(list, "一号塘-1号分机");
		String address = LoginActivity.ServerIpAddress;
		LoginActivity.ServerIpAddress = "127.0.0.2";
		try {
			detail.findViewById(R.id.tab_log).performClick();
			dialog("获取日志失败!");
		} finally {
			LoginActivity.ServerIpAddress = address;
		}
	}

	/** Opens the event log tab and gives the texts of its rows. */
	private static List<String> log(ShowExtDetail detail) {
		detail.findViewById(R.id.tab_log).performClick();
		waitFor("the event log", () -> detail.findViewById(R.id.loglist) != null
				&& ((ListView) detail.findViewById(R.id.loglist)).getAdapter() != null);
		ListView view = (ListView) detail.findViewById(R.id.loglist);
		ListAdapter adapter = view.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(text(adapter.getView(i, null, view), R.id.log_content));
		return rows;
	}
}

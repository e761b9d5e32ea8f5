/*
 * Drives the unit detail's curve tab and checks the charts it builds by reading them back from the
 * chart views. Each test logs in, waits for the first poll, opens a unit and clicks the curve tab.
 * chart() then waits for exactly one chart view in a day layout and flattens its dataset into
 * text, so one string compares a whole chart. The TabHost shadows named in @Config must be in
 * place for the fragment's tabs to work. setUp and tearDown wrap every test in hostsUp() and
 * stopTimer().
 */
package com.landevel.main;

import static com.landevel.main.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** The curve tab of the unit detail (FragmentCurveChart, ConSQL.GetExtValueArray). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CurveTest.FrameworkTabHost.class, CurveTest.FrameworkTabSpec.class })
public class CurveTest {
	/**
	 * Robolectric's TabHost and TabSpec shadows fake the tabs and look the TabWidget up only among
	 * an activity's attached views, so a fragment's TabHost gets none; these let both run their own
	 * code, as on a device.
	 */
	@Implements(TabHost.class)
	public static class FrameworkTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class FrameworkTabSpec {
	}

	@Before
	public void setUp() throws Exception {
		hostsUp();
	}

	@After
	public void tearDown() throws Exception {
		stopTimer();
	}

	@Test
	public void threeDaysOfReadingsWithTheLimitLines() throws Exception {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		ShowExtDetail detail = openDetail(list, "一号塘-1号分机");
		// The click only starts the load and nothing here waits for it, so the chart must be read
		// through chart(), which waits, rather than from lay_03 directly.
		detail.findViewById(R.id.tab_curve).performClick();

		// Today on the 今天 tab (lay_03), yesterday on lay_02, the day before on lay_01.
		String limits = " | 0.0:12.0 24.0:12.0 | 0.0:8.0 24.0:8.0 | 0.0:4.0 24.0:4.0 | 0.0:3.5 24.0:3.5 | 0.0:3.0 24.0:3.0";
		// Each string is two reading series, one point per reading at the same x values, followed
		// by the limit lines; here the first series has three points, from 2.0:26.1 to 14.5:27.5.
		assertEquals("2.0:26.1 8.0:26.8 14.5:27.5 | 2.0:5.2 8.0:6.0 14.5:7.1" + limits, chart(detail, R.id.lay_03));
		assertEquals("6.0:25.9 18.0:26.4 | 6.0:4.8 18.0:6.6" + limits, chart(detail, R.id.lay_02));
		assertEquals("0.5:25.2 6.5:25.6 12.5:27.0 20.0:26.3 | 0.5:5.5 6.5:4.9 12.5:6.8 20.0:6.2" + limits,
				chart(detail, R.id.lay_01));
	}

	@Test
	public void noHistoryGivesTheZeroPointAndDatabaseDownIsReported() throws Exception {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		ShowExtDetail second = openDetail(list, "一号塘-2号分机");
		second.findViewById(R.id.tab_curve).performClick();
		// Extension 2's own read: high limit 10, limits 7.5 4.5 4.0 3.0.
		String day = "0.0:0.0 | 0.0:0.0 | 0.0:10.0 24.0:10.0 | 0.0:7.5 24.0:7.5 | 0.0:4.5 24.0:4.5 | 0.0:4.0 24.0:4.0 | 0.0:3.0 24.0:3.0";
		assertEquals(day, chart(second, R.id.lay_03));
		assertEquals(day, chart(second, R.id.lay_01));

		ShowExtDetail first = openDetail(list, "一号塘-1号分机");
		String address = LoginActivity.ServerIpAddress;
		LoginActivity.ServerIpAddress = "127.0.0.2";
		try {
			first.findViewById(R.id.tab_curve).performClick();
			dialog("连接服务器失败, 请检查网络连接!");
			// After the failure, no chart view is added to the today layout.
			assertEquals(0, ((ViewGroup) first.findViewById(R.id.lay_03)).getChildCount());
		} finally {
			LoginActivity.ServerIpAddress = address;
		}
	}

	@Test
	public void tabLeftAndReopenedBeforeTheLoadIsShownGetsOneChart() throws Exception {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		ShowExtDetail detail = openDetail(list, "一号塘-1号分机");
		FragmentCurveChart curve = (FragmentCurveChart) switchTo(detail, R.id.tab_curve);
		// Polls for up to 20 seconds until the fragment's dataset holds three entries. The dataset
		// fills while this thread only sleeps, so it is filled off the test thread.
		long end = System.currentTimeMillis() + 20000;
		while (curve.dataset.size() < 3 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Thread.sleep(200); // loaded: its result is posted, not yet handled
		// switchTo runs only the fragment transactions, so the posted result is still unhandled
		// when the tab comes back.
		switchTo(detail, R.id.tab_log);
		switchTo(detail, R.id.tab_curve);
		// chart() asserts exactly one child view, and the dataset still holds three entries rather
		// than a repeated set.
		chart(detail, R.id.lay_03); // one chart
		assertEquals(3, curve.dataset.size());
	}

	/** Clicks a tab of the detail screen and gives its fragment, with no other message handled. */
	private static Fragment switchTo(ShowExtDetail detail, int tab) {
		detail.findViewById(tab).performClick();
		detail.getSupportFragmentManager().executePendingTransactions();
		return detail.getSupportFragmentManager().findFragmentById(R.id.detail_content);
	}

	/** The series of the chart view shown in the given tab layout, as "x:y ..." joined by " | ". */
	private static String chart(ShowExtDetail detail, int layout) throws Exception {
		// Waits until the layout exists and has a child, because the chart is added only once the
		// load is handled.
		waitFor("the chart", () -> detail.findViewById(layout) != null
				&& ((ViewGroup) detail.findViewById(layout)).getChildCount() > 0);
		ViewGroup lay = (ViewGroup) detail.findViewById(layout);
		assertEquals(1, lay.getChildCount());
		// GraphicalView keeps its dataset in a private field, so it is read by reflection.
		Field field = GraphicalView.class.getDeclaredField("dataset");
		field.setAccessible(true);
		XYMultipleSeriesDataset data = (XYMultipleSeriesDataset) field.get((GraphicalView) lay.getChildAt(0));
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < data.getSeriesCount(); i++) {
			XYSeries series = data.getSeriesAt(i);
			// Every series after the first starts with " |", and every point except the very first
			// gets a leading space. For example, series (2,26.1),(8,26.8) and (2,5.2) give
			// "2.0:26.1 8.0:26.8 | 2.0:5.2".
			out.append(i == 0 ? "" : " |");
			// Locale.ROOT keeps '.' as the decimal separator whatever the default locale is, so
			// the expected strings match on any machine.
			for (int k = 0; k < series.getItemCount(); k++)
				out.append(String.format(Locale.ROOT, "%s%.1f:%.1f", i == 0 && k == 0 ? "" : " ", series.getX(k), series.getY(k)));
		}
		return out.toString();
	}
}

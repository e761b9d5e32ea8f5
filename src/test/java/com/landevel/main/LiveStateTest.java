/*
 * Checks what the unit list shows from its polls: per-row readings, online state and alarm text,
 * the blinking alarm icons, vibration and the alert tone, and the result when the gateway cannot
 * be reached. setUp registers the alert sound with Robolectric's media player shadow and records
 * every MediaPlayer created, so tests can count and inspect tones. Gateway failure is produced by
 * pointing the static DisplayExtInfo.SERVERPORT at a port that was free a moment earlier, then
 * restoring it in finally.
 */
package com.landevel.main;

import static com.landevel.main.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The live state of the units, polled from the gateway, and its alarms. */
@RunWith(RobolectricTestRunner.class)
public class LiveStateTest {
	/** Every alert tone the app creates. */
	private final List<MediaPlayer> tones = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		hostsUp();
		Context app = RuntimeEnvironment.getApplication();
		// Registers a 500 ms, zero-delay media entry for the alert resource, so a player made from
		// R.raw.alert has a known source to play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alert),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		// Collects every player. JUnit creates a new test instance per test, so the list starts
		// empty each time.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> tones.add(player));
	}

	@After
	public void tearDown() throws Exception {
		stopTimer();
	}

	@Test
	public void firstPollShowsReadingsAlarmsAndSoundsUntilSilenced() {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		// The header is passed as the failure message, so a mismatch shows what was actually
		// written.
		assertTrue(header(list), header(list).trim().endsWith("在线:3"));

		View low = row(list, 0); // (0,1): 2.5 mg/L, at or below demo's limit 3.0, alarm 0x13
		assertEquals("在线", text(low, R.id.ext_state));
		assertEquals("2.5mg", text(low, R.id.oxygen_value));
		assertEquals("26.5℃", text(low, R.id.temperature_value));
		assertEquals("报警(3)", text(low, R.id.warning_info));
		assertEquals(R.drawable.icon_warning, icon(low, R.id.warning_icon));
		assertEquals(View.VISIBLE, low.findViewById(R.id.ext_alert_lowOx).getVisibility());
		View normal = row(list, 1); // (0,2): 6.8 mg/L, no alarm
		assertEquals("6.8mg", text(normal, R.id.oxygen_value));
		assertEquals("正常运行", text(normal, R.id.warning_info));
		assertEquals(View.GONE, normal.findViewById(R.id.ext_alert_lowOx).getVisibility());
		assertEquals("离线", text(row(list, 3), R.id.ext_state));
		assertEquals("服务到期，请及时续费!", text(row(list, 4), R.id.lastrefresh_time));

		View all = list.findViewById(R.id.view_all_alarm);
		View ox = list.findViewById(R.id.view_oxlimit_alarm);
		// The three waits in turn see the icons visible, then hidden, then visible again, which
		// proves they blink rather than stay on.
		waitFor("the alarm icons shown", () -> all.getVisibility() == View.VISIBLE && ox.getVisibility() == View.VISIBLE);
		waitFor("the alarm icons hidden", () -> all.getVisibility() == View.INVISIBLE && ox.getVisibility() == View.INVISIBLE);
		waitFor("the alarm icons shown again", () -> all.getVisibility() == View.VISIBLE);

		assertEquals(500, shadowOf((Vibrator) list.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue("the alert tone plays", tones.stream().anyMatch(p -> alertTone(p) && p.isPlaying()));

		list.findViewById(R.id.layout_all_alarm).performClick();
		confirm(dialog("是否关闭报警提示音?"));
		// Idling the main looper runs the confirmed dialog's handling before the icon is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.icon_speaker_mute, icon(list.getWindow().getDecorView(), R.id.view_all_alarm));
		// Counts the players before the next poll; an unchanged count afterwards means no new tone
		// was created even though the alarm is still reported.
		int played = tones.size();
		pollAgain(list);
		assertEquals("报警(3)", text(row(list, 0), R.id.warning_info));
		assertEquals("no tone while silenced", played, tones.size());
	}

	@Test
	public void muteModeKeepsAlarmsQuiet() {
		// The mute preference is written before login, so the list has it from its first poll.
		RuntimeEnvironment.getApplication().getSharedPreferences("DisplayExtPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("mute_mode", true).commit();
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		assertEquals("报警(3)", text(row(list, 0), R.id.warning_info));
		View ox = list.findViewById(R.id.view_oxlimit_alarm);
		waitFor("the low-oxygen icon shown", () -> ox.getVisibility() == View.VISIBLE);
		assertFalse(shadowOf((Vibrator) list.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// No player was created for the alert resource at all.
		assertTrue(tones.stream().noneMatch(LiveStateTest::alertTone));
	}

	@Test
	public void gatewayDownBreaksCommunication() throws Exception {
		int port = DisplayExtInfo.SERVERPORT;
		// Binding port 0 takes a free port, and the try closes it at once, leaving SERVERPORT on a
		// port nothing is expected to listen on.
		try (ServerSocket free = new ServerSocket(0)) {
			DisplayExtInfo.SERVERPORT = free.getLocalPort();
		}
		try {
			DisplayExtInfo list = login("demo", "123456");
			waitForPoll(list);
			assertTrue(header(list), header(list).endsWith("通信中断!"));
			assertEquals("通信异常, 请检查网络连接!", ShadowToast.getTextOfLatestToast());
			// With no answer from the gateway, the reading shows as zero.
			assertEquals("0.0mg", text(row(list, 0), R.id.oxygen_value));
		} finally {
			DisplayExtInfo.SERVERPORT = port;
		}
	}

	@Test
	public void unitSeenOnlineShowsDroppedWhenGatewayIsLost() throws Exception {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		int port = DisplayExtInfo.SERVERPORT;
		try (ServerSocket free = new ServerSocket(0)) {
			DisplayExtInfo.SERVERPORT = free.getLocalPort();
		}
		try {
			((TextView) list.findViewById(R.id.headview)).setText("");
			// timerCounter is not public, hence the reflection.
			Field counter = DisplayExtInfo.class.getDeclaredField("timerCounter");
			counter.setAccessible(true);
			counter.setShort(list, (short) 20); // the next timer tick polls
			waitForPoll(list);
			assertTrue(header(list), header(list).endsWith("通信中断!"));
			assertEquals("掉线", text(row(list, 0), R.id.ext_state)); // seen online before
			assertEquals("0.0mg", text(row(list, 0), R.id.oxygen_value));
			assertEquals("离线", text(row(list, 3), R.id.ext_state)); // never seen online
		} finally {
			DisplayExtInfo.SERVERPORT = port;
		}
	}

	private static boolean alertTone(MediaPlayer player) {
		// Matches players by their source resource, so other sounds are not counted as the alert.
		return ((ShadowMediaPlayer) shadowOf(player)).getSourceResId() == R.raw.alert;
	}
}

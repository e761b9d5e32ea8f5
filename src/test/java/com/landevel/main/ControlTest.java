/*
 * Robolectric tests of the control tab against the hosts AppDriver starts. Each test logs in as
 * the seeded demo user, waits for the first poll and opens a unit's detail screen. It presses
 * controls through send, which confirms the app's question and returns the result dialog's text.
 * After a refresh poll, the list row shows what the gateway kept. The last test points
 * DisplayExtInfo.SERVERPORT at a local socket that answers with a fixed state, to see how the tab
 * handles a command the unit does not carry out.
 */
package com.landevel.main;

import static com.landevel.main.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The control tab, version 13 on (0,1) and 14 on (1,1). Each test leaves its unit's state
 * word as the seed has it.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
	/**
	 * Result text shown for an accepted command.
	 */
	private static final String OK = "操作成功!";

	@Before
	public void setUp() throws Exception {
		hostsUp();
	}

	@After
	public void tearDown() throws Exception {
		// Without this, the list's timer would keep polling into the next test.
		stopTimer();
	}

	@Test
	public void version13CommandsAreSentShownAndKept() {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		// The detail screen opens on the control tab, so detail_content already holds the control
		// fragment.
		View c = openDetail(list, 0).findViewById(R.id.detail_content); // (0,1): state 0x01, aerator 1 on, manual
		assertEquals(R.drawable.icon_start, icon(c, R.id.start_stop_icon));

		// Each send waits for its own result, so the commands reach the gateway one after another,
		// in this order.
		assertEquals(OK, send(c, R.id.bt_auto, "确认转入自动控制吗？"));
		assertEquals("自动状态", text(c, R.id.auto_manual_state));
		assertEquals(R.drawable.icon_auto, icon(c, R.id.auto_manual_icon));
		assertEquals(OK, send(c, R.id.bt_stop, "确认停止增氧机吗？"));
		assertEquals(R.drawable.icon_stop, icon(c, R.id.start_stop_icon));
		assertEquals("手动状态", text(c, R.id.auto_manual_state));
		assertEquals(OK, send(c, R.id.bt_remote_switch_cj3, "确认备用启动吗？"));
		assertEquals(R.drawable.icon_start, icon(c, R.id.cj3_start_stop_icon));
		assertEquals("备用停止", text(c, R.id.bt_remote_switch_cj3));
		assertEquals(OK, send(c, R.id.bt_remote_switch_cj2, "确认CJ2启动吗？"));
		assertEquals(R.drawable.icon_start, icon(c, R.id.cj2_start_stop_icon));

		// Polls again to check what the gateway stored, not only what the tab drew.
		pollAgain(list);
		View polled = row(list, 0); // the gateway keeps 0x84
		assertEquals("手动状态", text(polled, R.id.auto_manual_state));
		assertEquals(R.drawable.icon_stop, icon(polled, R.id.start_stop_icon1));
		assertEquals(R.drawable.icon_start, icon(polled, R.id.start_stop_icon2));
		assertEquals(R.drawable.icon_start, icon(polled, R.id.start_stop_icon3));

		assertEquals(OK, send(c, R.id.bt_remote_switch_cj3, "确认备用停止吗？"));
		assertEquals(OK, send(c, R.id.bt_remote_switch_cj2, "确认CJ2停止吗？"));
		assertEquals(R.drawable.icon_stop, icon(c, R.id.cj2_start_stop_icon));
		assertEquals(OK, send(c, R.id.bt_start, "确认启动增氧机1吗？")); // back to 0x01
		assertEquals(R.drawable.icon_start, icon(c, R.id.start_stop_icon));
		assertEquals("启动2", text(c, R.id.bt_start));
		assertEquals(OK, send(c, R.id.bt_adjust, "确认对分机进行校准吗？"));
	}

	@Test
	public void version14CommandsAreSentShownAndKept() {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		View c = openDetail(list, 2).findViewById(R.id.detail_content); // (1,1): state 0x20, channel 2 automatic
		assertEquals("自动", text(c, R.id.bt_auto2));

		assertEquals(OK, send(c, R.id.bt_auto1, "确认第1路转入自动控制吗？"));
		assertEquals(R.drawable.icon_auto, icon(c, R.id.auto_manual_icon1));
		assertEquals(OK, send(c, R.id.bt_start_stop1, "确认启动增氧机1吗？")); // manual on: channel 1 manual
		assertEquals(R.drawable.icon_start, icon(c, R.id.start_stop_icon1));
		assertEquals("手动", text(c, R.id.bt_auto1));
		assertEquals(OK, send(c, R.id.bt_start_stop3, "确认备用启动吗？"));
		assertEquals(R.drawable.icon_start, icon(c, R.id.start_stop_icon3));

		pollAgain(list);
		View polled = row(list, 2); // the gateway keeps 0xA1
		assertEquals("手动1", text(polled, R.id.auto_manual_state1));
		assertEquals("自动2", text(polled, R.id.auto_manual_state2));
		assertEquals(R.drawable.icon_start, icon(polled, R.id.start_stop_icon1));
		assertEquals(R.drawable.icon_start, icon(polled, R.id.start_stop_icon3));

		assertEquals(OK, send(c, R.id.bt_start_stop3, "确认备用停止吗？"));
		assertEquals(OK, send(c, R.id.bt_start_stop1, "确认停止增氧机1吗？")); // back to 0x20
		assertEquals(R.drawable.icon_stop, icon(c, R.id.start_stop_icon1));

		// element is the static the tab reads; it is set back to true below because later steps
		// need the right.
		ShowExtDetail.element.setIsCanCalibration(false); // as a unit without the right
		c.findViewById(R.id.bt_adjust).performClick();
		dialog(list.getString(R.string.str_NeedApplyToUse));
		ShowExtDetail.element.setIsCanCalibration(true);
		// Counting the shown dialogs first limits the searches below to dialogs from this click.
		int from = ShadowDialog.getShownDialogs().size();
		c.findViewById(R.id.bt_adjust).performClick();
		// Calibration asks twice and is answered with the positive buttons, unlike the
		// one-question commands that send handles.
		next(from, "需要对分机进行校准吗?").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 需要
		next(from, "確定现在进行校准吗?").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 去校准
		assertEquals(OK, message(next(from, "操作")));
	}

	@Test
	public void busyUnitRefusesCommands() {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		View c = openDetail(list, 1).findViewById(R.id.detail_content); // (0,2): state 0x12, busy
		assertEquals("操作失败! 当前分机：在检查、回放或设置中", send(c, R.id.bt_start, "确认启动增氧机1吗？"));
		assertEquals(R.drawable.icon_stop, icon(c, R.id.start_stop_icon));
	}

	@Test
	public void version14StopThatTheUnitIgnoresFails() throws Exception {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		View c = openDetail(list, 2).findViewById(R.id.detail_content);
		// Stops the poll timer so that no poll reaches the swapped port.
		stopTimer();
		int port = DisplayExtInfo.SERVERPORT;
		// Port 0 lets the system choose any free port.
		try (ServerSocket unit = new ServerSocket(0)) { // a unit that keeps both aerators on (0x05)
			DisplayExtInfo.SERVERPORT = unit.getLocalPort();
			new Thread(() -> answerEachFrameWithState(unit, 0x05)).start();
			// Turning aerator 1 on succeeds because the answered state already shows it on.
			assertEquals(OK, send(c, R.id.bt_start_stop1, "确认启动增氧机1吗？"));
			// Stopping fails because the answer still shows the aerator running, and the icon
			// keeps its on state.
			assertEquals("操作失败!", send(c, R.id.bt_start_stop1, "确认停止增氧机1吗？"));
			assertEquals(R.drawable.icon_start, icon(c, R.id.start_stop_icon1));
			assertEquals("操作失败!", send(c, R.id.bt_start_stop2, "确认停止增氧机2吗？"));
			assertEquals(R.drawable.icon_start, icon(c, R.id.start_stop_icon2));
		} finally {
			// Restored even when an assertion fails, so later tests use the real gateway port.
			DisplayExtInfo.SERVERPORT = port;
		}
	}

	/** Answers each 8-byte control frame as the gateway would, but with the given state word. */
	private static void answerEachFrameWithState(ServerSocket server, int state) {
		// Handles one connection at a time until closing the server socket makes accept throw,
		// which ends the loop.
		while (true) {
			try (Socket socket = server.accept()) {
				byte[] frame = new byte[8];
				// readFully blocks until all 8 bytes arrive; a shorter frame throws EOFException
				// and ends the loop.
				new DataInputStream(socket.getInputStream()).readFully(frame);
				// Bytes 0, 1, 2, 6 and 7 are rewritten; bytes 3 to 5 echo the request.
				frame[0] = frame[1] = (byte) 0xCD;
				frame[2] |= 0x80;
				frame[6] = (byte) state;
				frame[7] = 0;
				// The checksum is the byte-wise sum of bytes 2 to 6 with overflow dropped: 0x81,
				// 0, 0, 0 and 0x05 sum to 0x86.
				for (int i = 2; i < 7; i++)
					frame[7] += frame[i];
				socket.getOutputStream().write(frame);
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Clicks a control, confirms its question with 确定 and gives the result dialog's message. */
	private static String send(View content, int button, String question) {
		// Dialogs shown before the click are ignored, so an earlier send's result is never taken
		// for this one's.
		int from = ShadowDialog.getShownDialogs().size();
		content.findViewById(button).performClick();
		confirm(next(from, question));
		// Both the success and the failure texts begin with 操作, so this returns whichever result
		// arrives.
		return message(next(from, "操作"));
	}
}

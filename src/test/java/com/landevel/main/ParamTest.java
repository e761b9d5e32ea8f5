/*
 * Checks the parameter tab of two units in demo's list: the values it shows, the one button that
 * switches the fields between read-only and editable, the input checks that refuse a save, and
 * that a saved time still shows when the detail is opened again. Each test logs in, waits for a
 * poll, and opens row 0 (version 13) or row 2 (version 14) on its parameter tab. The two edit
 * tests then put their changed time back with a second save. pickTime and save drive the time
 * picker and the save dialogs through Robolectric's list of shown dialogs, so they depend on the
 * order in which dialogs appear.
 */
package com.landevel.main;

import static com.landevel.main.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;

/**
 * The parameter tab, version 13 on (0,1) and 14 on (1,1). Each test changes one time slot,
 * which no other test reads, and sets it back.
 */
@RunWith(RobolectricTestRunner.class)
public class ParamTest {
	/**
	 * The message save returns once a confirmed save succeeds; each edit test expects it twice,
	 * once for its change and once for putting the old time back.
	 */
	private static final String SAVED = "保存参数成功!";

	@Before
	public void setUp() throws Exception {
		hostsUp();
	}

	@After
	public void tearDown() throws Exception {
		stopTimer();
	}

	@Test
	public void version13ParametersShownCheckedAndSaved() {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		View form = tab(openDetail(list, 0), R.id.tab_para);
		// The slot numbers in the comments below count ten-minute steps from midnight: slot 66 is
		// 660 minutes, 11:00, and slot 30 is 05:00.
		assertEquals("8.0", text(form, R.id.paraValue1));
		assertEquals("4.0", text(form, R.id.paraValue2));
		assertEquals("11:00", text(form, R.id.oxygen_time1)); // slot 66
		assertEquals("13:00", text(form, R.id.oxygen_time2)); // slot 78
		assertEquals("05:00", text(form, R.id.start_time2)); // slot 30
		assertFalse(form.findViewById(R.id.paraValue1).isEnabled());

		// The same button toggles: its first press makes the fields editable and relabels it 保存,
		// and the press inside save stores the values and relabels it 修改.
		form.findViewById(R.id.bt_modify).performClick();
		assertTrue(form.findViewById(R.id.paraValue1).isEnabled());
		assertEquals("保存", text(form, R.id.bt_modify));
		((EditText) form.findViewById(R.id.paraValue1)).setText("abc");
		// A non-numeric upper limit is refused before the confirmation question, so save returns
		// the check's message instead of the success text.
		assertEquals("溶氧上限不是一个有效的数字!", save(form));
		((EditText) form.findViewById(R.id.paraValue1)).setText("8.0");
		assertEquals("06:30", pickTime(form, R.id.start_time2, 6, 30));
		assertEquals(SAVED, save(form));
		assertEquals("修改", text(form, R.id.bt_modify));
		assertFalse(form.findViewById(R.id.start_time2).isEnabled());

		// A new detail screen that shows 06:30 proves the change outlasted the form that made it.
		form = tab(openDetail(list, 0), R.id.tab_para);
		assertEquals("06:30", text(form, R.id.start_time2));
		assertEquals("8.0", text(form, R.id.paraValue1));
		form.findViewById(R.id.bt_modify).performClick();
		pickTime(form, R.id.start_time2, 5, 0);
		assertEquals(SAVED, save(form));
	}

	@Test
	public void version14ParametersShownCheckedAndSaved() {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		View form = tab(openDetail(list, 2), R.id.tab_para);
		assertEquals("8.5", text(form, R.id.paraValue1));
		assertEquals("5.0", text(form, R.id.paraValue2));
		assertEquals("07:00", text(form, R.id.oxygen_time1)); // slot 42
		assertEquals("12:00", text(form, R.id.start_time1)); // slot 72
		assertEquals("2", text(form, R.id.paraValue9)); // period-3 switch
		assertEquals("20:00", text(form, R.id.start_time3)); // slot 120
		assertEquals("21:00", text(form, R.id.stop_time3)); // slot 126

		// While the flag is off, the press only brings up the need-to-apply dialog and leaves the
		// fields read-only; the flag is turned back on before the second press.
		ShowExtDetail.element.setIsCanModifyPara(false); // as a unit without the right
		form.findViewById(R.id.bt_modify).performClick();
		dialog(list.getString(R.string.str_NeedApplyToUse));
		assertFalse(form.findViewById(R.id.paraValue1).isEnabled());
		ShowExtDetail.element.setIsCanModifyPara(true);
		form.findViewById(R.id.bt_modify).performClick();
		assertTrue(form.findViewById(R.id.paraValue1).isEnabled());

		((EditText) form.findViewById(R.id.paraValue1)).setText("10.5");
		// On this unit the upper limit may not exceed 9.9, so 10.5 is refused before any question.
		assertEquals("溶氧上限不能大于9.9", save(form));
		((EditText) form.findViewById(R.id.paraValue1)).setText("8.5");
		form.findViewById(R.id.stop_time3).performClick();
		ShadowTimePickerDialog picker = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
		// The picker starts at stop_time3's current 21:00, as asserted above, and not at the time
		// of day.
		assertEquals(21, picker.getHourOfDay()); // opens at the field's time
		assertEquals(0, picker.getMinute());
		assertEquals("22:30", pickTime(form, R.id.stop_time3, 22, 30));
		assertEquals(SAVED, save(form));

		form = tab(openDetail(list, 2), R.id.tab_para);
		assertEquals("22:30", text(form, R.id.stop_time3));
		assertEquals("2", text(form, R.id.paraValue9));
		form.findViewById(R.id.bt_modify).performClick();
		pickTime(form, R.id.stop_time3, 21, 0);
		assertEquals(SAVED, save(form));
	}

	@Test
	public void version14RefusesValuesOutOfRange() {
		DisplayExtInfo list = login("demo", "123456");
		waitForPoll(list);
		View form = tab(openDetail(list, 2), R.id.tab_para);
		form.findViewById(R.id.bt_modify).performClick();
		// fields, values and refusals pair by index. paraValue2 appears twice: 8.1 lies less than
		// 0.5 below the upper 8.5, and 0.4 is under the lowest allowed 0.5.
		int[] fields = { R.id.paraValue1, R.id.paraValue2, R.id.paraValue2, R.id.paraValue5, R.id.paraValue6, R.id.paraValue8 };
		String[] values = { "8.55", "8.1", "0.4", "4", "7", "36" };
		String[] refusals = { "溶氧上限只能有一位小数", "溶氧下限一应低于上限0.5", "溶氧下限一不能小于0.5", "补氧开关只能设置为0、1、2、3",
				"溶氧高限范围为8-30，或设置为0(作为普通时段使用)", "盐度输入不能大于35" };
		for (int i = 0; i < fields.length; i++) {
			EditText field = form.findViewById(fields[i]);
			String old = field.getText().toString();
			field.setText(values[i]);
			assertEquals(refusals[i], save(form));
			// Putting the old text back after each refusal keeps every other field valid, so the
			// next save fails only on its own field.
			field.setText(old);
		}
	}

	/** Clicks a time field, picks the time in the picker it opens and gives the field's text. */
	private static String pickTime(View form, int field, int hour, int minute) {
		form.findViewById(field).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's time is set directly, and the OK button then hands it to the field's
		// listener as a user's choice would.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the OK click posted, so the field shows the new
		// time before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return text(form, field);
	}

	/** Presses 保存, confirms the question if it comes, and gives the message that follows. */
	private static String save(View form) {
		// The count of dialogs already shown is passed to next as its starting index, so dialogs
		// from earlier saves are not counted again.
		int from = ShadowDialog.getShownDialogs().size();
		form.findViewById(R.id.bt_modify).performClick();
		AlertDialog first = next(from, "");
		// When a check fails, its message arrives in place of the confirmation question, so any
		// other first message is returned as the refusal.
		if (!message(first).equals("确认保存当前分机参数吗？"))
			return message(first);
		confirm(first);
		// The search for the result starts just after the question's position, so the 保存参数成功
		// dialog from an earlier save is not taken for this one.
		return message(next(ShadowDialog.getShownDialogs().indexOf(first) + 1, ""));
	}
}

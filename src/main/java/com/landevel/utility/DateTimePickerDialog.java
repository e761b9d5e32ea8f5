/*
 * Opens a 24-hour TimePickerDialog that starts at the "HH:MM" time in an EditText and writes the
 * picked time back into that same field. The dialog is shown before it is returned, so callers
 * need not show it.
 */
package com.landevel.utility;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.widget.EditText;
import android.widget.TimePicker;

/**
 * A time picker for the parameter forms: it starts at the field's own time and writes the chosen
 * one back into the field as "HH:MM".
 */
public class DateTimePickerDialog {
	private Activity activity;

	public DateTimePickerDialog(Activity activity) {
		this.activity = activity;
	}

	public TimePickerDialog dateTimePicKDialog(final EditText inputText, int type) {
		String text = inputText.getText().toString().trim();
		int hour = 0;
		int minute = 0;
		// Text that is not a valid time, empty included, starts the picker at 00:00. "07:45" gives
		// hour 7 from characters 0-1 and minute 45 from characters 3-4.
		if (NumberValidationUtils.isValidTime(text)) {
			hour = Integer.parseInt(text.substring(0, 2));
			minute = Integer.parseInt(text.substring(3, 5));
		}
		TimePickerDialog dialog = new TimePickerDialog(activity,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
						// Pads to two digits: 7 and 5 give "07:05", which isValidTime accepts on
						// the next open.
						inputText.setText(String.format("%02d:%02d", hourOfDay, minuteOfHour));
					}
				}, hour, minute, true);
		dialog.show();
		return dialog;
	}
}

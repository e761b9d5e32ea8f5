/*
 * Shows one extension unit's oxygen and timer parameters, lets the user edit and validate them,
 * and sends the new set to the server as a 25-byte packet over a TCP socket. onCreateView fills
 * the fields from ShowExtDetail.paraArray and decodes time slots from
 * DisplayExtInfo.paraAndCheckValueBuf, but only when the unit's state is online; otherwise it
 * inflates an offline layout and leaves every field null. The modify button is a two-step toggle:
 * the first press unlocks the fields, and the second runs ValidateInputPara and asks for
 * confirmation. On confirmation a background SendDataToModifyParaHandler builds the packet, waits
 * for an 8-byte reply and posts the outcome to DisplayInfoHandler. DisplayInfoHandler closes the
 * progress dialog, locks the fields again and shows the result.
 */
package com.landevel.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.landevel.utility.AppUtility;
import com.landevel.utility.DateTimePickerDialog;
import com.landevel.utility.NumberValidationUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;

public class FragmentParaSet2 extends Fragment {
	/**
	 * Set by the confirm button just before the send thread starts, then dismissed and cleared by
	 * DisplayInfoHandler when the result arrives.
	 */
	ProgressDialog proDialog = null;
	/**
	 * These views are assigned only in the online branch of onCreateView, so listeners and
	 * validation assume that branch ran.
	 */
	EditText etMax;
	EditText etMin;
	EditText etMin2;
	EditText etAlarmLimit;
	EditText etSupOxSwitch;
	EditText etHign;
	EditText etTimerSwitch1;
	EditText etTimerSwitch2;
	EditText etTimerSwitch3;
	EditText etSalinity;
	EditText etOxygenStratTime;
	EditText etOxygenStopTime;
	EditText etStartTime1;
	EditText etStopTime1;
	EditText etStartTime2;
	EditText etStopTime2;
	EditText etStartTime3;
	EditText etStopTime3;
	EditText etAlertLevel;
	Button bt_modify;
	Button bt_reset ;
	TextView tvSalinity;
	/**
	 * Picks the layout from ShowExtDetail.element.getExtState(). In the online case it binds every
	 * field, fills it from the shared parameter buffers and attaches the button and picker
	 * listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		if (ShowExtDetail.element.getExtState()){
			v = inflater.inflate(R.layout.lay_paraset14, null);
			 etMax = (EditText)v.findViewById(R.id.paraValue1);
			 etMin = (EditText)v.findViewById(R.id.paraValue2);
			 etMin2 = (EditText)v.findViewById(R.id.paraValue3);
			 etAlarmLimit = (EditText)v.findViewById(R.id.paraValue4);
			 etSupOxSwitch = (EditText)v.findViewById(R.id.paraValue5);
			 etHign = (EditText)v.findViewById(R.id.paraValue6);
			 etTimerSwitch1 = (EditText)v.findViewById(R.id.paraValue7);
			 etSalinity = (EditText)v.findViewById(R.id.paraValue8);

			//设置文本框内容
			//EditText设置里面的内容
			etMax.setText(String.valueOf(ShowExtDetail.paraArray[0]/10.0));
			etMin.setText(String.valueOf(ShowExtDetail.paraArray[1]/10.0));
			etMin2.setText(String.valueOf(ShowExtDetail.paraArray[2]/10.0));
			etAlarmLimit.setText(String.valueOf(ShowExtDetail.paraArray[3]/10.0));
			// Unlike the four fields above, which hold tenths and divide by 10.0 (a stored 55
			// shows as 5.5), these switch and limit values are shown as raw integers.
			etSupOxSwitch.setText(String.valueOf(ShowExtDetail.paraArray[4]));
			etHign.setText(String.valueOf(ShowExtDetail.paraArray[5]));
			etTimerSwitch1.setText(String.valueOf(ShowExtDetail.paraArray[6]));

			
			int nSalinityValue;
			// When bit 0x80 of the stored salinity is set, the field shows 0 rather than the
			// stored number. For example, 0x85 displays as 0, while 0x05 displays as 5.
			if ((ShowExtDetail.paraArray[7] & 0x080) != 0){
				nSalinityValue = 0;
			}
			else{
				nSalinityValue = ShowExtDetail.paraArray[7]; 
			}
			
			
			etSalinity.setText(String.valueOf(nSalinityValue));
			etOxygenStratTime = (EditText)v.findViewById(R.id.oxygen_time1);
			etOxygenStopTime = (EditText)v.findViewById(R.id.oxygen_time2);
			etStartTime1 = (EditText)v.findViewById(R.id.start_time1);
			etStopTime1 = (EditText)v.findViewById(R.id.stop_time1);

			
			etTimerSwitch2 = (EditText)v.findViewById(R.id.paraValue9);
			// The second and third timer switches come from paraArray[8] and [9]. Their start and
			// stop times come from paraAndCheckValueBuf, not paraArray.
			etTimerSwitch2.setText(String.valueOf(ShowExtDetail.paraArray[8]));
			
			
			etStartTime2 = (EditText)v.findViewById(R.id.start_time2);
			etStopTime2 = (EditText)v.findViewById(R.id.stop_time2);

			etTimerSwitch3 = (EditText)v.findViewById(R.id.paraValue10);
			etTimerSwitch3.setText(String.valueOf(ShowExtDetail.paraArray[9]));

			etStartTime3 = (EditText)v.findViewById(R.id.start_time3);
			etStopTime3 = (EditText)v.findViewById(R.id.stop_time3);
			
			// Times are stored as 10-minute slots of the day (0..143)
			int nStartTime;
			nStartTime = DisplayExtInfo.paraAndCheckValueBuf[11] & 0xff;
			// Masking with 0xff makes the byte 0..255, so only the upper bound matters. A slot of
			// 144 or more leaves the field with its layout default text.
			if ((nStartTime >= 0) && (nStartTime < 144)){
				// A slot is hour*6 + minute/10. For example, slot 45 gives 45/6 = 7 and (45%6)*10
				// = 30, so the field shows "07:30".
				etOxygenStratTime.setText(String.format("%02d:%02d", nStartTime / 6, (nStartTime % 6) *10));
			}
			int nStopTime;
			nStopTime = DisplayExtInfo.paraAndCheckValueBuf[12] & 0xff;
			if ((nStopTime >= 0) && (nStopTime < 144)){
				etOxygenStopTime.setText(String.format("%02d:%02d", nStopTime / 6, (nStopTime % 6) *10));
			}
			// Buffer bytes 15/16, 25/26 and 28/29 hold the start and stop slots of timer periods
			// 1, 2 and 3, in that order.
			nStartTime = DisplayExtInfo.paraAndCheckValueBuf[15] & 0xff;
			if ((nStartTime >= 0) && (nStartTime < 144)){
				etStartTime1.setText(String.format("%02d:%02d", nStartTime / 6, (nStartTime % 6) *10));
			}
			nStopTime = DisplayExtInfo.paraAndCheckValueBuf[16] & 0xff;
			if ((nStopTime >= 0) && (nStopTime < 144)){
				etStopTime1.setText(String.format("%02d:%02d", nStopTime / 6, (nStopTime % 6) *10));
			}
			nStartTime = DisplayExtInfo.paraAndCheckValueBuf[25] & 0xff;
			if ((nStartTime >= 0) && (nStartTime < 144)){
				etStartTime2.setText(String.format("%02d:%02d", nStartTime / 6, (nStartTime % 6) *10));
			}
			nStopTime = DisplayExtInfo.paraAndCheckValueBuf[26] & 0xff;
			if ((nStopTime >= 0) && (nStopTime < 144)){
				etStopTime2.setText(String.format("%02d:%02d", nStopTime / 6, (nStopTime % 6) *10));
			}
			
			nStartTime = DisplayExtInfo.paraAndCheckValueBuf[28] & 0xff;
			if ((nStartTime >= 0) && (nStartTime < 144)){
				etStartTime3.setText(String.format("%02d:%02d", nStartTime / 6, (nStartTime % 6) *10));
			}
			nStopTime = DisplayExtInfo.paraAndCheckValueBuf[29] & 0xff;
			if ((nStopTime >= 0) && (nStopTime < 144)){
				etStopTime3.setText(String.format("%02d:%02d", nStopTime / 6, (nStopTime % 6) *10));
			}
			


			// ------------------Button
			bt_modify = (Button) v.findViewById(R.id.bt_modify);
			bt_modify.setOnClickListener(modifyButton);
			// modifyButton reads this label as its mode flag, so the starting text must be exactly
			// "修改" for the first press to unlock the fields.
			bt_modify.setText("修改");
			
			bt_reset = (Button) v.findViewById(R.id.bt_reset);
			// Reset only locks the fields and restores the label. Text the user typed is kept, not
			// reloaded from the buffers.
			bt_reset.setOnClickListener(resetButton);
			
			// -----设置会弹出时间选择的监听器
			etOxygenStratTime.setOnClickListener(new OxygenStartTime_OnClick());
			// Each time field opens a picker bound to that field, so the picked value is written
			// straight into it.
			etOxygenStopTime.setOnClickListener(new OxygenStopTime_OnClick());
			etStartTime1.setOnClickListener(new StartTime1_OnClick());
			etStopTime1.setOnClickListener(new StopTime1_OnClick());
			etStartTime2.setOnClickListener(new StartTime2_OnClick());
			etStopTime2.setOnClickListener(new StopTime2_OnClick());
			etStartTime3.setOnClickListener(new StartTime3_OnClick());
			etStopTime3.setOnClickListener(new StopTime3_OnClick());
			TextView tvSuperTime = (TextView)v.findViewById(R.id.supOxSwitch);
			TextView tvSuperHight = (TextView)v.findViewById(R.id.superOxLimitText);
			TextView tvSelectTime1 = (TextView)v.findViewById(R.id.timerSwitch1);
			TextView tvSelectTime2 = (TextView)v.findViewById(R.id.timerSwitch2);
			TextView tvSelectTime3 = (TextView)v.findViewById(R.id.timerSwitch3);
			// The label views open read-only help dialogs that explain the values
			// ValidateInputPara accepts.
			tvSuperTime.setOnClickListener(new SupOxAndTimerSwitch_OnClick());
			tvSuperHight.setOnClickListener(new superOxLimitText_OnClick());
			tvSelectTime1.setOnClickListener(new SupOxAndTimerSwitch_OnClick());
			tvSelectTime2.setOnClickListener(new SupOxAndTimerSwitch_OnClick());
			tvSelectTime3.setOnClickListener(new SupOxAndTimerSwitch_OnClick());
			
		}
		else{
			// In the offline layout no fields are bound, so nothing else in this class may be used
			// on this view.
			v = inflater.inflate(R.layout.lay_offline, null);
		}
		return v;
	}
	
	/**
	 * Sizes the drawable to its intrinsic minimum before attaching it, because
	 * setCompoundDrawables draws nothing for a drawable without bounds.
	 */
	private void setDrawableLeft(Button bt, int nImageId) {
		Drawable drawable = getResources().getDrawable(nImageId);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
		bt.setCompoundDrawables(drawable, null, null, null);
	}
	
	
	/**
	 * Handles both steps of editing. It refuses entirely when ShowExtDetail.element reports that
	 * parameters may not be modified.
	 */
	private View.OnClickListener modifyButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ShowExtDetail.element.getIsCanModifyPara()) {
				// The label "修改" means the fields are locked, so this press unlocks all eighteen
				// fields. Any other label means the fields are in edit mode, and the press saves.
				if (bt_modify.getText() == "修改") {
					etMax.setEnabled(true);
					etMin.setEnabled(true);
					etMin2.setEnabled(true);
					etAlarmLimit.setEnabled(true);
					etSupOxSwitch.setEnabled(true);
					etHign.setEnabled(true);
					etTimerSwitch1.setEnabled(true);
					etTimerSwitch2.setEnabled(true);
					etTimerSwitch3.setEnabled(true);
					etSalinity.setEnabled(true);
					etOxygenStratTime.setEnabled(true);
					etOxygenStopTime.setEnabled(true);
					etStartTime1.setEnabled(true);
					etStopTime1.setEnabled(true);
					etStartTime2.setEnabled(true);
					etStopTime2.setEnabled(true);
					etStartTime3.setEnabled(true);
					etStopTime3.setEnabled(true);
					// Switching the label to "保存" makes the next press take the save branch.
					bt_modify.setText("保存");
				} else {
					// Nothing is sent unless every field passes validation. On the first failure,
					// the offending field already has focus and a message has been shown.
					if (ValidateInputPara()) {
						AlertDialog.Builder ad = new AlertDialog.Builder(ShowExtDetail.context);
						ad.setIcon(R.drawable.ic_action_help);
						ad.setTitle("提示...");
						ad.setMessage("确认保存当前分机参数吗？");
						// The positive slot carries the cancel text and does nothing, so the
						// dialog simply closes.
						ad.setPositiveButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						// The negative slot carries the confirm text. It shows a cancelable
						// progress dialog and starts the network exchange off the UI thread, since
						// the exchange blocks on a socket.
						ad.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//Show waiting
								proDialog = ProgressDialog.show(ShowExtDetail.context, "提示...", "正在保存...",true, true);
								//Send data
								new Thread(new SendDataToModifyParaHandler()).start();
							}
						});
						ad.show();
					}
				}
			} else {
				// A user without modify permission only sees a message. The fields stay locked.
				AppUtility.ShowMessage(ShowExtDetail.context, getString(R.string.str_NeedApplyToUse), R.drawable.ic_action_about);
			}
		}
	};
	
	/**
	 * Leaves edit mode without sending anything.
	 */
	private View.OnClickListener resetButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			disableEditView2();
			bt_modify.setText("修改");
		}
	};
	
	/**
	 * Checks the fields in on-screen order and stops at the first bad one. It focuses that field,
	 * shows why it failed and returns false. Passing here is what lets SendDataToModifyParaHandler
	 * parse the text without further checks.
	 */
	private boolean ValidateInputPara() {
		double dblMax,dblMin,dblAlarmLimit, dblMin2;
		int nSupOxSwitch,  nTimerSwitch1, nTimerSwitch2;
		int nTimerSwitch3;


		// ---增氧设置验证
		if (!NumberValidationUtils.isDecimal(etMax.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧上限不是一个有效的数字!", R.drawable.icon_alert);
			etMax.requestFocus();
			return false;
		}
		// Parsing happens only after isDecimal has accepted the text, so parseDouble is not
		// reached with non-numeric input.
		dblMax = Double.parseDouble(etMax.getText().toString().trim());
		if (dblMax > 9.9) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧上限不能大于9.9", R.drawable.icon_alert);
			etMax.requestFocus();
			return false;
		}
		// Allows an optional sign, digits and at most one decimal digit, because the value is sent
		// as tenths in one byte. For example, "5.5" passes but "5.55" fails.
		if (!etMax.getText().toString().trim().matches("^[-+]?\\d+(\\.\\d)?$")) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧上限只能有一位小数", R.drawable.icon_alert);
			etMax.requestFocus();
			return false;
		}

		if (!NumberValidationUtils.isDecimal(etMin.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧下限一不是一个有效的数字!", R.drawable.icon_alert);
			etMin.requestFocus();
			return false;
		}
		dblMin = Double.parseDouble(etMin.getText().toString().trim());
		if (!etMin.getText().toString().trim().matches("^[-+]?\\d+(\\.\\d)?$")) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧下限只能有一位小数", R.drawable.icon_alert);
			etMin.requestFocus();
			return false;
		}
		if (dblMin < 0.5) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧下限一不能小于0.5", R.drawable.icon_alert);
			etMin.requestFocus();
			return false;
		}

		// Each lower limit must sit at least 0.5 below the upper limit. With an upper limit of
		// 5.0, values from 0.5 up to 4.5 are accepted.
		if (dblMin > dblMax - 0.5) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧下限一应低于上限0.5", R.drawable.icon_alert);
			etMin.requestFocus();
			return false;
		}


		if (!NumberValidationUtils.isDecimal(etMin2.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧下限二不是一个有效的数字!", R.drawable.icon_alert);
			etMin2.requestFocus();
			return false;
		}
		dblMin2 = Double.parseDouble(etMin2.getText().toString().trim());
		if (!etMin2.getText().toString().trim().matches("^[-+]?\\d+(\\.\\d)?$")) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧下限二只能有一位小数!", R.drawable.icon_alert);
			etMin2.requestFocus();
			return false;
		}

		if (dblMin2 < 0.5) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧下限二不能小于0.5", R.drawable.icon_alert);
			etMin2.requestFocus();
			return false;
		}

		if (dblMin2 > dblMax - 0.5) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧下限二应低于上限0.5", R.drawable.icon_alert);
			etMin2.requestFocus();
			return false;
		}

		if (!NumberValidationUtils.isDecimal(etAlarmLimit.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "氧报警限不是一个有效的数字!", R.drawable.icon_alert);
			etAlarmLimit.requestFocus();
			return false;
		}
		dblAlarmLimit = Double.parseDouble(etAlarmLimit.getText().toString().trim());

		// The alarm limit is capped at 9.9 like the upper limit, so its tenths value is at most
		// 99.
		if (dblAlarmLimit > 9.9) {

			AppUtility.ShowMessage(ShowExtDetail.context, "氧报警限不能大于9.9", R.drawable.icon_alert);
			etAlarmLimit.requestFocus();
			return false;
		}
		if (!etAlarmLimit.getText().toString().trim().matches("^[-+]?\\d+(\\.\\d)?$")) {
			AppUtility.ShowMessage(ShowExtDetail.context, "氧报警限只能有一位小数!", R.drawable.icon_alert);
			etAlarmLimit.requestFocus();
			return false;
		}

		if (!NumberValidationUtils.isWholeNumber(etSupOxSwitch.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "补氧开关不是一个有效的整数!", R.drawable.icon_alert);
			etSupOxSwitch.requestFocus();
			return false;
		}
		nSupOxSwitch = Integer.parseInt(etSupOxSwitch.getText().toString().trim());
		// Switch values 0 to 3 match the options listed in the SupOxAndTimerSwitch_OnClick help
		// text.
		if (nSupOxSwitch < 0 || nSupOxSwitch > 3) {
			AppUtility.ShowMessage(ShowExtDetail.context, "补氧开关只能设置为0、1、2、3", R.drawable.icon_alert);
			etSupOxSwitch.requestFocus();
			return false;
		}

		// Time fields must pass isValidTime, because the send thread splits them on ':' and
		// indexes both parts.
		if (!NumberValidationUtils.isValidTime(etOxygenStratTime.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "补氧时段开始不是一个有效的时间格式!", R.drawable.icon_alert);
			etOxygenStratTime.requestFocus();
			return false;
		}
		if (!NumberValidationUtils.isValidTime(etOxygenStopTime.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "补氧时段结束不是一个有效的时间格式!", R.drawable.icon_alert);
			etOxygenStopTime.requestFocus();
			return false;
		}

		if (!NumberValidationUtils.isWholeNumber(etHign.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧高限不是一个有效的整数!", R.drawable.icon_alert);
			etHign.requestFocus();
			return false;
		}
		int n_Hight = Integer.parseInt(etHign.getText().toString().trim());
		// 0 is accepted as its own case. Any other value must lie in 8..30, so values such as 1 to
		// 7 are rejected.
		if(n_Hight != 0){
			if(n_Hight < 8 || n_Hight > 30){
				AppUtility.ShowMessage(ShowExtDetail.context, "溶氧高限范围为8-30，或设置为0(作为普通时段使用)", R.drawable.icon_alert);
				etHign.requestFocus();
				return false;
			}
		}

		if (!NumberValidationUtils.isWholeNumber(etTimerSwitch1.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "时段2开关不是一个有效的整数!", R.drawable.icon_alert);
			etTimerSwitch1.requestFocus();
			return false;
		}
		nTimerSwitch1 = Integer.parseInt(etTimerSwitch1.getText().toString().trim());
		// The three timer switches follow the same 0 to 3 rule as the supplementary oxygen switch.
		if (nTimerSwitch1 < 0 || nTimerSwitch1 > 3) {
			AppUtility.ShowMessage(ShowExtDetail.context, "时段2开关只能设置为0、1、2、3", R.drawable.icon_alert);
			etTimerSwitch1.requestFocus();
			return false;
		}

		if (!NumberValidationUtils.isValidTime(etStartTime1.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "时段2开始不是一个有效的时间格式!", R.drawable.icon_alert);
			etStartTime1.requestFocus();
			return false;
		}
		if (!NumberValidationUtils.isValidTime(etStopTime1.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "时段2结束不是一个有效的时间格式!", R.drawable.icon_alert);
			etStopTime1.requestFocus();
			return false;
		}

		if (!NumberValidationUtils.isWholeNumber(etTimerSwitch2.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "时段3开关不是一个有效的整数!", R.drawable.icon_alert);
			etTimerSwitch2.requestFocus();
			return false;
		}
		nTimerSwitch2 = Integer.parseInt(etTimerSwitch2.getText().toString().trim());
		if (nTimerSwitch2 < 0 || nTimerSwitch2 > 3) {
			AppUtility.ShowMessage(ShowExtDetail.context, "时段3开关只能设置为0、1、2、3", R.drawable.icon_alert);
			etTimerSwitch2.requestFocus();
			return false;
		}

		if (!NumberValidationUtils.isValidTime(etStartTime2.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "时段3开始不是一个有效的时间格式!", R.drawable.icon_alert);
			etStartTime2.requestFocus();
			return false;
		}
		if (!NumberValidationUtils.isValidTime(etStopTime2.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "时段3结束不是一个有效的时间格式!", R.drawable.icon_alert);
			etStopTime2.requestFocus();
			return false;
		}

		if (!NumberValidationUtils.isWholeNumber(etTimerSwitch3.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "时段4开关不是一个有效的整数!", R.drawable.icon_alert);
			etTimerSwitch3.requestFocus();
			return false;
		}
		nTimerSwitch3 = Integer.parseInt(etTimerSwitch3.getText().toString().trim());
		if (nTimerSwitch3 < 0 || nTimerSwitch3 > 3) {
			AppUtility.ShowMessage(ShowExtDetail.context, "时段4开关只能设置为0、1、2、3", R.drawable.icon_alert);
			etTimerSwitch3.requestFocus();
			return false;
		}

		if (!NumberValidationUtils.isValidTime(etStartTime3.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "时段4开始不是一个有效的时间格式!", R.drawable.icon_alert);
			etStartTime3.requestFocus();
			return false;
		}
		if (!NumberValidationUtils.isValidTime(etStopTime3.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "时段4结束不是一个有效的时间格式!", R.drawable.icon_alert);
			etStopTime3.requestFocus();
			return false;
		}

		if (!NumberValidationUtils.isWholeNumber(etSalinity.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "盐度不是一个有效的整数!", R.drawable.icon_alert);
			etSalinity.requestFocus();
			return false;
		}
		// Only the upper bound of 35 is checked here. Whole-number form was checked just above.
		if (Integer.parseInt(etSalinity.getText().toString().trim()) > 35) {
			AppUtility.ShowMessage(ShowExtDetail.context, "盐度输入不能大于35", R.drawable.icon_alert);
			etSalinity.requestFocus();
			return false;
		}

		return true;
	}
	/**
	 * Shared by the supplementary oxygen switch label and all three timer switch labels. It
	 * explains values 0 to 3 in a dialog with a single close button.
	 */
	private final class SupOxAndTimerSwitch_OnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("设置说明").setMessage("补氧及普通时段开关说明：\n0 - 关闭\n1 - 开启1#\n2 - 开启2#\n3 - 同时开启1#和2#")
			       .setPositiveButton("确定", null).show();
		}
	}
	
	/**
	 * Explains the high limit rule enforced in ValidateInputPara: 0, or 8 to 30.
	 */
	private final class superOxLimitText_OnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("设置说明").setMessage("补氧高限说明：\n设置为0 - 可作为普通时段使用\n高限范围:8-30")
			       .setPositiveButton("确定", null).show();
		}
	}

	/**
	 * Locks a smaller set of fields than disableEditView2. The reset and result paths call
	 * disableEditView2, not this method.
	 */
	private void disableEditView() {
		etHign.setEnabled(false);
		etMax.setEnabled(false);
		etMin.setEnabled(false);
		etSalinity.setEnabled(false);
		etAlertLevel.setEnabled(false);
		etOxygenStratTime.setEnabled(false);
		etOxygenStopTime.setEnabled(false);
		etStartTime1.setEnabled(false);
		etStopTime1.setEnabled(false);
	}
	
	/**
	 * Locks every field that the modify button unlocks, returning the screen to its read-only
	 * state.
	 */
	private void disableEditView2() {
		
		etMax.setEnabled(false);
		etMin.setEnabled(false);
		etMin2.setEnabled(false);
		etAlarmLimit.setEnabled(false);
		etSupOxSwitch.setEnabled(false);
		etHign.setEnabled(false);
		etTimerSwitch1.setEnabled(false);
		etTimerSwitch2.setEnabled(false);
		etTimerSwitch3.setEnabled(false);
		
		etSalinity.setEnabled(false);
		etOxygenStratTime.setEnabled(false);
		etOxygenStopTime.setEnabled(false);
		etStartTime1.setEnabled(false);
		etStopTime1.setEnabled(false);
		etStartTime2.setEnabled(false);
		etStopTime2.setEnabled(false);
		etStartTime3.setEnabled(false);
		etStopTime3.setEnabled(false);
	}

	/**
	 * Every picker listener passes its own field and the same mode argument, 4, to
	 * DateTimePickerDialog.
	 */
	private final class OxygenStartTime_OnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			new DateTimePickerDialog(FragmentParaSet2.this.getActivity()).dateTimePicKDialog(etOxygenStratTime, 4);
		}
	}
	private final class OxygenStopTime_OnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			new DateTimePickerDialog(FragmentParaSet2.this.getActivity()).dateTimePicKDialog(etOxygenStopTime, 4);
		}
	}	
	private final class StartTime1_OnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			new DateTimePickerDialog(FragmentParaSet2.this.getActivity()).dateTimePicKDialog(etStartTime1, 4);
		}
	}
	private final class StopTime1_OnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			new DateTimePickerDialog(FragmentParaSet2.this.getActivity()).dateTimePicKDialog(etStopTime1, 4);
		}
	}

	private final class StartTime2_OnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			new DateTimePickerDialog(FragmentParaSet2.this.getActivity()).dateTimePicKDialog(etStartTime2, 4);
		}
	}
	private final class StopTime2_OnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			new DateTimePickerDialog(FragmentParaSet2.this.getActivity()).dateTimePicKDialog(etStopTime2, 4);
		}
	}
	private final class StartTime3_OnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			new DateTimePickerDialog(FragmentParaSet2.this.getActivity()).dateTimePicKDialog(etStartTime3, 4);
		}
	}
	private final class StopTime3_OnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			new DateTimePickerDialog(FragmentParaSet2.this.getActivity()).dateTimePicKDialog(etStopTime3, 4);
		}
	}

	/**
	 * Receives the result from SendDataToModifyParaHandler and runs on the looper of the thread
	 * that created this fragment, so it may touch views.
	 */
	Handler DisplayInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Clears the field after dismissing, so a later save starts from a null dialog
			// reference.
			if (proDialog != null) {
				proDialog.dismiss();
				proDialog = null;
			}
			// Fields are locked whatever the outcome, so after a failure the user must press
			// modify again to edit.
			disableEditView2();
			// what == 1 returns the button to the "修改" state, matching the now-locked fields.
			if (msg.what == 1){
				bt_modify.setText("修改");
			}
			// msg.obj holds either a fixed status text or an exception message.
			new AlertDialog.Builder(ShowExtDetail.context)
					.setTitle("提示")
					.setMessage((String) msg.obj)
					.setPositiveButton("确定", null)
					.show();
		}
	};
	
	/**
	 * Runs on a worker thread. It encodes the fields into a packet, sends it, collects an 8-byte
	 * reply within a few seconds and hands one Message to DisplayInfoHandler.
	 */
	class SendDataToModifyParaHandler implements Runnable {
		@Override
		public void run() {
			// Each time field is "HH:MM", as written by onCreateView or the picker, so the split
			// gives hour at [0] and minute at [1].
			String[] strOxygenStartTime = etOxygenStratTime.getText().toString().trim().split(":");
			String[] strOxygenStopTime = etOxygenStopTime.getText().toString().trim().split(":");
			
			String[] strStartTime1 = etStartTime1.getText().toString().trim().split(":");
			String[] strStopTime1 = etStopTime1.getText().toString().trim().split(":");
			
			String[] strStartTime2 = etStartTime2.getText().toString().trim().split(":");
			String[] strStopTime2 = etStopTime2.getText().toString().trim().split(":");
			
			String[] strStartTime3 = etStartTime3.getText().toString().trim().split(":");
			String[] strStopTime3 = etStopTime3.getText().toString().trim().split(":");
			int nIndex = 0;
			// Layout: two 0xCC marker bytes, a length byte of 24, three bytes copied from
			// paraAndCheckValueBuf[3..5], eighteen parameter bytes (indices 6..23), and a checksum
			// at index 24.
			byte[] packet = new byte[25];
			int nFor;
			packet[nIndex++] = (byte) 0xcc;
			packet[nIndex++] = (byte) 0xcc;
			packet[nIndex++] = 24;
			// The copied buffer bytes 3 to 5 go unchanged into the packet header.
			packet[nIndex++] = DisplayExtInfo.paraAndCheckValueBuf[3];
			packet[nIndex++] = DisplayExtInfo.paraAndCheckValueBuf[4];
			packet[nIndex++] = DisplayExtInfo.paraAndCheckValueBuf[5];
			// Decimal limits are sent as tenths cast to one byte. For example, "5.5" becomes 55.
			packet[nIndex++] = (byte) (Float.parseFloat(etMax.getText().toString().trim()) * 10); 					//1.十分之一的溶氧
			packet[nIndex++] = (byte) (Float.parseFloat(etMin.getText().toString().trim()) * 10);					//2.十分之一的补氧下1
			packet[nIndex++] = (byte) (Float.parseFloat(etMin2.getText().toString().trim()) * 10);					//3.十分之一的补氧下2
			packet[nIndex++] = (byte) (Float.parseFloat(etAlarmLimit.getText().toString().trim()) * 10);				//4.十分之一的氧报警值
			packet[nIndex++] = (byte) (Integer.parseInt(etSupOxSwitch.getText().toString().trim()));				//5.补氧X个电磁阀#1 和#2
			// Times are encoded back into 10-minute slots, and minutes are truncated to the slot.
			// "07:30" and "07:35" both become 7*6 + 3 = 45.
			packet[nIndex++] = (byte) (Integer.parseInt(strOxygenStartTime[0]) * 6 + (Integer.parseInt(strOxygenStartTime[1]) / 10));				//6.增氧开始时间
			packet[nIndex++] = (byte) (Integer.parseInt(strOxygenStopTime[0]) * 6 + (Integer.parseInt(strOxygenStopTime[1]) / 10));				//7.增氧结束时间
			packet[nIndex++] = (byte) (Integer.parseInt(etHign.getText().toString().trim()));				//8.高限设置
			packet[nIndex++] = (byte) (Integer.parseInt(etTimerSwitch1.getText().toString().trim()));				//9.时段2X个电磁
			packet[nIndex++] = (byte) (Integer.parseInt(strStartTime1[0]) * 6 + (Integer.parseInt(strStartTime1[1]) / 10));				//10.时段2开始设置时间段
			packet[nIndex++] = (byte) (Integer.parseInt(strStopTime1[0]) * 6 + (Integer.parseInt(strStopTime1[1]) / 10));				//11.时段2结束设置时间段
			packet[nIndex++] = (byte) (Integer.parseInt(etSalinity.getText().toString().trim()));				//12. 保存盐度
			packet[nIndex++] = (byte) (Integer.parseInt(etTimerSwitch2.getText().toString().trim()));				//13.时段3X个电磁
			packet[nIndex++] = (byte) (Integer.parseInt(strStartTime2[0]) * 6 + (Integer.parseInt(strStartTime2[1]) / 10));				//14.时段3开始设置时间段
			packet[nIndex++] = (byte) (Integer.parseInt(strStopTime2[0]) * 6 + (Integer.parseInt(strStopTime2[1]) / 10));				//15.时段3结束设置时间段
			packet[nIndex++] = (byte) (Integer.parseInt(etTimerSwitch3.getText().toString().trim()));				//16.时段4X个电磁
			packet[nIndex++] = (byte) (Integer.parseInt(strStartTime3[0]) * 6 + (Integer.parseInt(strStartTime3[1]) / 10));				//17.时段4开始设置时间段
			packet[nIndex++] = (byte) (Integer.parseInt(strStopTime3[0]) * 6 + (Integer.parseInt(strStopTime3[1]) / 10));				//18.时段4结束设置时间段
			// This zero fills index 24, the checksum slot, so the sum loop below starts from 0.
			packet[nIndex++] = 0;
			// checksum over bytes 2..23
			for(nFor=2; nFor<packet.length-1; nFor++){
				// Adds bytes 2 through 23 into the last byte with byte overflow, so the checksum
				// is their sum modulo 256.
				packet[packet.length-1] += packet[nFor];
			}
			Socket clientSocket = null;
			OutputStream out = null;
			DataInputStream dis = null;
			DataOutputStream dos = null;
			// A reply is exactly 8 bytes: CD CD 98, four more bytes, then a checksum of bytes
			// 2..6.
			byte[] bresp = new byte[8];
			// Defaults are what 0 with empty text. Each path below replaces the text with its
			// outcome.
			Message msg = new Message();
			msg.obj = "";
			msg.what = 0;

			try {
					// busy-wait while the timer is running
					while(DisplayExtInfo.isTimerRunning){
					}
					// The empty loop above spins until DisplayExtInfo.isTimerRunning is false, so
					// the connection opens only when that flag is clear.
					clientSocket = new Socket(DisplayExtInfo.ServerIpAddress, DisplayExtInfo.SERVERPORT);
					if (clientSocket.isConnected()) {
						out = clientSocket.getOutputStream();
						dis = new DataInputStream(clientSocket.getInputStream());
						dos = new DataOutputStream(out);
						// The whole 25-byte packet is written and flushed before any reply is
						// read.
						dos.write(packet);
						dos.flush();
						int nCurrentSecond, nLastSecond, nTempIndex = 0, nTimeOutCount = 0;
						// Elapsed time is measured by counting changes of the wall-clock second,
						// not with a socket timeout.
						nLastSecond = Calendar.getInstance().get(Calendar.SECOND);
						while (true) {
							// Polls available() so the loop never blocks in read. Partial reads
							// build up in bresp from offset nTempIndex.
							if (dis.available() > 0) {
								nIndex = dis.read(bresp, nTempIndex, bresp.length-nTempIndex);
								if (nIndex == -1) {
									msg.obj = "读取服务端数据出错!";
									break;
								} else {
									nTempIndex += nIndex;
								}
							}
							// Checks the reply only once all 8 bytes have arrived. Any outcome
							// (success, bad checksum or bad header) ends the loop.
							if (nTempIndex >= bresp.length) {
								if ((bresp[0] == (byte) 0xCD) && (bresp[1] == (byte) 0xCD) && (bresp[2] == (byte) 0x98)) {
									byte nSum = 0;
									for (nFor = 2; nFor < bresp.length-1; nFor++) {
										nSum += bresp[nFor];
									}
									// Same modulo-256 sum as the outgoing packet, over reply bytes
									// 2 to 6, compared with byte 7.
									if (nSum == bresp[bresp.length-1]) {
										msg.obj = "保存参数成功!";
										msg.what = 1;
									} else {
										msg.obj = "接收到的数据校验和错误!";
									}
								} else {
									msg.obj = "接收到的数据内容不正确!";
								}
								break;
							} else {
								nCurrentSecond = Calendar.getInstance().get(Calendar.SECOND);
								if (nLastSecond != nCurrentSecond) {
									nTimeOutCount++;
									// The loop gives up on the sixth change of second, roughly six
									// seconds after the packet was sent.
									if (nTimeOutCount > 5) {
										msg.obj = "保存参数超时，服务端没响应!";
										break;
									} else {
										nLastSecond = nCurrentSecond;
									}
								}
							}
						}
						// Closing the streams here happens only on the connected path. The socket
						// itself is closed in finally on every path.
						dos.close();
						dis.close();
					} else {
						msg.obj = "服务端系统不在线!";
					}
			} catch (Exception e) {
				// Any exception, including failure to connect, becomes the text shown to the user.
				msg.obj = e.getMessage();
			} finally {
				try {
					if (clientSocket != null) {
						clientSocket.close();
					}
				} catch (Exception e) {
					// An error while closing replaces whatever outcome text was already set.
					msg.obj = e.getMessage();
				}
			}
			//发送消息给主线程
			msg.what = 1;
			// msg.what is set to 1 just before this on every path, so the handler always restores
			// the "修改" label after showing the text.
			DisplayInfoHandler.sendMessage(msg);
		}
	}
}

/*
 * Shows one extension unit's parameters in editable fields, lets the user unlock, validate and
 * save them, and reports the outcome. onCreateView fills the fields from the static buffers
 * ShowExtDetail.paraArray and DisplayExtInfo.paraAndCheckValueBuf. The modify button toggles
 * between an edit state and a confirm-and-save step, which runs ValidateInputPara and then starts
 * SendDataToModifyParaHandler on a new thread. That worker packs the fields into a 19-byte frame,
 * sends it over a socket, waits for an 8-byte reply and posts a Message to DisplayInfoHandler. The
 * handler closes the progress dialog, locks the fields again and shows the result text.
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

public class FragmentParaSet  extends Fragment {
	EditText etMax;
	EditText etMin ;
    EditText etMin2 ;
    EditText etAlarmLimit;
    EditText etSupOxSwitch;
    EditText etHign;
	EditText etForceOpen;
	EditText etSalinity;
	EditText etOxygenTime1;
	EditText etOxygenTime2;
	EditText etStartTime1;
	EditText etStartTime2;
	EditText etAlertLevel;
	TextView tvSalinity;
	/**
	 * Progress dialog shown while the save thread runs; DisplayInfoHandler dismisses it and sets
	 * it back to null.
	 */
	ProgressDialog proDialog=null;
	Button bt_modify, bt_reset;
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View lay = null;
		// When getExtState() is false only the offline layout is inflated and none of the field or
		// button references are assigned, so the listeners below are never attached.
		if (ShowExtDetail.element.getExtState()) {
			lay = inflater.inflate(R.layout.lay_paraset2, null);
			etMax = (EditText) lay.findViewById(R.id.paraValue1);
			etMin = (EditText) lay.findViewById(R.id.paraValue2);
			etMin2 = (EditText) lay.findViewById(R.id.paraValue3);
			etAlarmLimit = (EditText) lay.findViewById(R.id.paraValue4);
			etSupOxSwitch = (EditText) lay.findViewById(R.id.paraValue5);
			etHign = (EditText) lay.findViewById(R.id.paraValue6);
			etForceOpen = (EditText) lay.findViewById(R.id.paraValue7);
			etSalinity = (EditText) lay.findViewById(R.id.paraValue8);
			// Stored values are in tenths: a raw 55 displays as 5.5, and the sender multiplies by
			// 10 to restore it.
			etMax.setText(String.valueOf(ShowExtDetail.paraArray[0] / 10.0));
			etMin.setText(String.valueOf(ShowExtDetail.paraArray[1] / 10.0));
			etMin2.setText(String.valueOf(ShowExtDetail.paraArray[2] / 10.0));
			etAlarmLimit.setText(String.valueOf(ShowExtDetail.paraArray[3] / 10.0));
			etSupOxSwitch.setText(String.valueOf(ShowExtDetail.paraArray[4]));
			etHign.setText(String.valueOf(ShowExtDetail.paraArray[5]));
			etForceOpen.setText(String.valueOf(ShowExtDetail.paraArray[6]));

			// If bit 7 (0x80) of the raw salinity byte is set the field shows 0, otherwise it
			// shows the raw value itself.
			int SalinityUnit = ((ShowExtDetail.paraArray[7] & 0x80) != 0) ? 0 : ShowExtDetail.paraArray[7];
			etSalinity.setText(String.valueOf(SalinityUnit));
			
			etOxygenTime1 = (EditText) lay.findViewById(R.id.oxygen_time1);
			etOxygenTime2 = (EditText) lay.findViewById(R.id.oxygen_time2);
			etStartTime1 = (EditText) lay.findViewById(R.id.start_time1);
			etStartTime2 = (EditText) lay.findViewById(R.id.start_time2);
			
			int tmpValue;
			// Times are stored as a count of ten-minute steps, with hours = value/6 and minutes =
			// (value%6)*10, so 75 shows as 12:30. Masking with 0xFF turns the signed byte into
			// 0..255, and values outside 60..119 (10:00 to 19:50) leave the field empty.
			tmpValue = DisplayExtInfo.paraAndCheckValueBuf[11] & 0X00FF;
			if (tmpValue>=60 && tmpValue<120) 
				etOxygenTime1.setText(String.format("%02d:%02d", tmpValue/6,(tmpValue%6)*10));
			
			tmpValue = DisplayExtInfo.paraAndCheckValueBuf[12] & 0X00FF;
			if (tmpValue>=60 && tmpValue<120) 
				etOxygenTime2.setText(String.format("%02d:%02d", tmpValue/6,(tmpValue%6)*10));
			
			// Start times use the range 0..59, i.e. 00:00 to 09:50. The same buffer indices 11,
			// 12, 15 and 16 are the frame positions written back in SendDataToModifyParaHandler.
			tmpValue = DisplayExtInfo.paraAndCheckValueBuf[15] & 0X00FF;
			if (tmpValue>=0 && tmpValue<60) 
				etStartTime1.setText(String.format("%02d:%02d", tmpValue/6,(tmpValue%6)*10));
			
			tmpValue = DisplayExtInfo.paraAndCheckValueBuf[16] & 0X00FF;
			if (tmpValue>=0 && tmpValue<60) 
				etStartTime2.setText(String.format("%02d:%02d", tmpValue/6,(tmpValue%6)*10));
			
			bt_modify = (Button) lay.findViewById(R.id.bt_modify);
			bt_modify.setOnClickListener(modifyButton);
			// The button text doubles as the edit state: "修改" means read-only, and "保存" means the
			// fields are unlocked and the next click asks to save.
			bt_modify.setText("修改");
			bt_reset = (Button) lay.findViewById(R.id.bt_reset);
			bt_reset.setOnClickListener(resetButton);
			etOxygenTime1.setOnClickListener(new OxygenTime1_OnClick());
			etOxygenTime2.setOnClickListener(new OxygenTime2_OnClick());
			etStartTime1.setOnClickListener(new StartTime1_OnClick());
			etStartTime2.setOnClickListener(new StartTime2_OnClick());

		} else {
			lay = inflater.inflate(R.layout.lay_offline, null);
		}
		return lay;
	}

	/**
	 * Gives the drawable bounds of its minimum size, because setCompoundDrawables draws nothing
	 * for a drawable without bounds.
	 */
	private void setDrawableLeft(Button btn, int rid) {
		Drawable dwBtn = getResources().getDrawable(rid);
		dwBtn.setBounds(0, 0, dwBtn.getMinimumWidth(), dwBtn.getMinimumHeight());
		btn.setCompoundDrawables(dwBtn, null, null, null);
	}
	


	private View.OnClickListener modifyButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without modify permission only a notice is shown and the fields stay as they are.
			if (ShowExtDetail.element.getIsCanModifyPara()){
				if ("修改".equals(bt_modify.getText().toString())){
					//进入编辑状态
					etMax.setEnabled(true);
					etMin.setEnabled(true);
					etMin2.setEnabled(true);
					etAlarmLimit.setEnabled(true);
					etSupOxSwitch.setEnabled(true);					
					etHign.setEnabled(true);
					etForceOpen.setEnabled(true);
					etSalinity.setEnabled(true);					
					etOxygenTime1.setEnabled(true);
					etOxygenTime2.setEnabled(true);
					etStartTime1.setEnabled(true);
					etStartTime2.setEnabled(true);
					bt_modify.setText("保存");
				}else{

					// Confirmation before saving: the button labelled "取消" sits in the positive
					// slot and does nothing, while "确定" in the negative slot triggers the save.
					AlertDialog.Builder builder = new AlertDialog.Builder(ShowExtDetail.context);
					builder.setIcon(R.drawable.ic_action_help);
					builder.setTitle("提示...");
					builder.setMessage("确认保存当前分机参数吗？");
					builder.setPositiveButton("取消",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.setNegativeButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saving happens only if every field passes validation. The socket
							// work then runs on a separate thread so it stays off the UI thread,
							// and the progress dialog is cancelable.
							if (ValidateInputPara()){
								//保存数据
								proDialog = ProgressDialog.show(ShowExtDetail.context,"提示...", "正在保存...", true, true);  
								new Thread(new SendDataToModifyParaHandler()).start();
							}
						}
					});
					builder.show();
				}
			}
			else{
				AppUtility.ShowMessage(ShowExtDetail.context, getString(R.string.str_NeedApplyToUse), R.drawable.ic_action_about);
			}

		}
	};

	private View.OnClickListener resetButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only locks the fields; the entered text and the modify button's label are left
			// unchanged.
			disableEditView2();
		}
	};
	
	/**
	 * Checks the fields in a fixed order and stops at the first one that fails, showing a message
	 * and moving focus there. Only the format of the text is tested here, not its range.
	 */
	private boolean ValidateInputPara() {
		if (!NumberValidationUtils.isDecimal(etMax.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧上限不是一个有效的数字!", R.drawable.icon_alert);
			etMax.requestFocus();
			return false;
		}
		if (!NumberValidationUtils.isDecimal(etMin.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧下限不是一个有效的数字!", R.drawable.icon_alert);
			etMin.requestFocus();
			return false;
		}
		if (!NumberValidationUtils.isDecimal(etMin2.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧下限二不是一个有效的数字!", R.drawable.icon_alert);
			etMin2.requestFocus();
			return false;
		}		
		if (!NumberValidationUtils.isDecimal(etAlarmLimit.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "氧报警限不是一个有效的数字!", R.drawable.icon_alert);
			etAlarmLimit.requestFocus();
			return false;
		}
		if (!NumberValidationUtils.isWholeNumber(etSupOxSwitch.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "补氧开关不是一个有效的整数!", R.drawable.icon_alert);
			etSupOxSwitch.requestFocus();
			return false;
		}
		if (!NumberValidationUtils.isValidTime(etOxygenTime1.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "补氧时段开始不是一个有效的时间格式!", R.drawable.icon_alert);
			etOxygenTime1.requestFocus();
			return false;
		}
		if (!NumberValidationUtils.isValidTime(etOxygenTime2.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "补氧时段结束不是一个有效的时间格式!", R.drawable.icon_alert);
			etOxygenTime2.requestFocus();
			return false;
		}
		if (!NumberValidationUtils.isWholeNumber(etHign.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "溶氧高限不是一个有效的整数!", R.drawable.icon_alert);
			etHign.requestFocus();
			return false;
		}
		if (!NumberValidationUtils.isWholeNumber(etForceOpen.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "强开开关不是一个有效的整数!", R.drawable.icon_alert);
			etForceOpen.requestFocus();
			return false;
		}
		if (!NumberValidationUtils.isValidTime(etStartTime1.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "强开时段开始不是一个有效的时间格式!", R.drawable.icon_alert);
			etStartTime1.requestFocus();
			return false;
		}
		if (!NumberValidationUtils.isValidTime(etStartTime2.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "强开时段结束不是一个有效的时间格式!", R.drawable.icon_alert);
			etStartTime2.requestFocus();
			return false;
		}
		if (!NumberValidationUtils.isWholeNumber(etSalinity.getText().toString().trim())) {
			AppUtility.ShowMessage(ShowExtDetail.context, "盐度不是一个有效的整数!", R.drawable.icon_alert);
			etSalinity.requestFocus();
			return false;
		}
		return true;
		
	}

	  
	private void disableEditView() {
		etHign.setEnabled(false);
        etMax.setEnabled(false);
        etMin.setEnabled(false);
        etSalinity.setEnabled(false);
        etAlertLevel.setEnabled(false);
        etOxygenTime1.setEnabled(false);
        etOxygenTime2.setEnabled(false);
        etStartTime1.setEnabled(false); 
        etStartTime2.setEnabled(false);		
	}
	
	/**
	 * Locks every field that the modify button unlocks. It is used by the reset button and by
	 * DisplayInfoHandler after each save attempt.
	 */
	private void disableEditView2() {
		etMax.setEnabled(false);
		etMin.setEnabled(false);
		etMin2.setEnabled(false);
		etAlarmLimit.setEnabled(false);
		etSupOxSwitch.setEnabled(false);					
		etHign.setEnabled(false);
	    etForceOpen.setEnabled(false);
	    etSalinity.setEnabled(false);					
	    etOxygenTime1.setEnabled(false);
	    etOxygenTime2.setEnabled(false);
	    etStartTime1.setEnabled(false);
	    etStartTime2.setEnabled(false);
	}
	/**
	 * Each of the four time fields opens a DateTimePickerDialog bound to that EditText, which
	 * receives the chosen value.
	 */
	private final class OxygenTime1_OnClick implements View.OnClickListener {
		public void onClick(View v) {

            DateTimePickerDialog dateTimePicKDialog = new DateTimePickerDialog(
                    getActivity());
            dateTimePicKDialog.dateTimePicKDialog(etOxygenTime1,4);
        }
    }

    private final class OxygenTime2_OnClick implements View.OnClickListener {
		public void onClick(View v) {
            DateTimePickerDialog dateTimePicKDialog = new DateTimePickerDialog(
                    getActivity());
            dateTimePicKDialog.dateTimePicKDialog(etOxygenTime2,4);
        }
    }
    
    private final class StartTime1_OnClick implements View.OnClickListener {
		public void onClick(View v) {

            DateTimePickerDialog dateTimePicKDialog = new DateTimePickerDialog(
                    getActivity());
            dateTimePicKDialog.dateTimePicKDialog(etStartTime1,4);
        }
    }

    private final class StartTime2_OnClick implements View.OnClickListener {
		public void onClick(View v) {
            DateTimePickerDialog dateTimePicKDialog = new DateTimePickerDialog(
                    getActivity());
            dateTimePicKDialog.dateTimePicKDialog(etStartTime2,4);
        }
    }
    
	/**
	 * Builds the parameter frame from the current field texts, exchanges it with the server, then
	 * posts a Message to DisplayInfoHandler whose obj holds the text to show.
	 */
	class SendDataToModifyParaHandler implements Runnable {
		public void run () {
			Socket socket = null;
			DataInputStream reader = null;
			DataOutputStream writer=null;
			byte[] sendData;
			byte[] readBuffer;
			int bufferOffset, readBytes, retryTime, tmp1, tmp2;
			Message message=null;
			String[] tmpStr1 ;
			String[] tmpStr2 ;
			String[] tmpStr3 ;
			String[] tmpStr4 ;
			message= new Message();
			message.obj = "";
			message.what = 0;
			
			// Frame layout: two 0xCC header bytes, the constant 21, bytes 3-5 copied from the read
			// buffer, the edited parameters in bytes 6-17 and a checksum in byte 18.
			sendData = new byte[19];
			sendData[0] = (byte) 0xCC;
			sendData[1] = (byte) 0xCC;
			sendData[2] = 21;			
			sendData[3] = DisplayExtInfo.paraAndCheckValueBuf[3];
			sendData[4] = DisplayExtInfo.paraAndCheckValueBuf[4];
			sendData[5] = DisplayExtInfo.paraAndCheckValueBuf[5];
			
			// Decimal fields are scaled back to tenths, e.g. "5.5" gives 55. The cast to byte
			// keeps only the low 8 bits, so 13.0 becomes 130 and is sent as the bit pattern of
			// -126.
			sendData[6] = (byte)(Float.parseFloat(etMax.getText().toString().trim())*10);			
			sendData[7] = (byte)(Float.parseFloat(etMin.getText().toString().trim())*10);
			sendData[8] = (byte)(Float.parseFloat(etMin2.getText().toString().trim())*10);
			sendData[9] = (byte)(Float.parseFloat(etAlarmLimit.getText().toString().trim())*10);
			
			sendData[10] = (byte) Integer.parseInt(etSupOxSwitch.getText().toString().trim());	
			
			// "HH:MM" is split on the colon and converted back to ten-minute steps: "12:30" gives
			// 12*6 + 30/10 = 75. Minutes that are not a multiple of ten are truncated by the
			// integer division.
			tmpStr1 = etOxygenTime1.getText().toString().trim().split(":");
			tmpStr2 = etOxygenTime2.getText().toString().trim().split(":");
			sendData[11] = (byte) (Integer.parseInt(tmpStr1[0])*6 + Integer.parseInt(tmpStr1[1])/10);
			sendData[12] = (byte) (Integer.parseInt(tmpStr2[0])*6 + Integer.parseInt(tmpStr2[1])/10);
			
			sendData[13] = (byte) Integer.parseInt(etHign.getText().toString().trim());	
			sendData[14] = (byte) Integer.parseInt(etForceOpen.getText().toString().trim());
			
			tmpStr3 = etStartTime1.getText().toString().trim().split(":");
			tmpStr4 = etStartTime2.getText().toString().trim().split(":");
			sendData[15] = (byte) (Integer.parseInt(tmpStr3[0])*6 + Integer.parseInt(tmpStr3[1])/10);
			sendData[16] = (byte) (Integer.parseInt(tmpStr4[0])*6 + Integer.parseInt(tmpStr4[1])/10);
			
			sendData[17] = (byte) Integer.parseInt(etSalinity.getText().toString().trim());
			sendData[18] = 0; //校验和
			// The sum of bytes 2 through 17 is accumulated in a byte, so it wraps modulo 256.
			// Bytes 0 and 1 and the checksum byte itself are excluded.
			for (int i=2; i<=17; i++)
				sendData[18] += sendData[i];

			// The reply is expected to be exactly 8 bytes.
			readBuffer = new byte[8];
			try {		
			
				//如果正在读取数据，则需要等它读取完毕后，再发送数据
				while (DisplayExtInfo.isTimerRunning);
				
				socket = new Socket(DisplayExtInfo.ServerIpAddress,
						DisplayExtInfo.SERVERPORT);

				if (socket.isConnected()) {
					OutputStream outputStream = socket.getOutputStream();
					reader = new DataInputStream(socket.getInputStream());
					writer = new DataOutputStream(outputStream);
					writer.write(sendData);  //发送数据
					writer.flush();
					
					// bufferOffset accumulates partial reads, so the reply may arrive in several
					// pieces. Each read asks only for the space left in the buffer.
					bufferOffset = 0;
					//接收分机返回的数据
					retryTime = 0; //重试次数
					// The timeout follows the wall-clock second: each change of the SECOND field
					// counts as one retry, and the sixth change ends the wait after roughly six
					// seconds. The loop polls available() without sleeping.
					tmp1 = Calendar.getInstance().get(Calendar.SECOND);
					while (true) {
						if (reader.available() > 0) {
							readBytes = reader.read(readBuffer, bufferOffset,
									readBuffer.length - bufferOffset);
							if (readBytes == -1) {
								message.obj = "读取服务端数据出错!";
								break;
							}
							bufferOffset += readBytes;
						}

						// A reply is accepted when it starts with 0xCD 0xCD followed by byte 149
						// at position 2, and byte 7 equals the wrapping sum of bytes 2-6.
						if (bufferOffset >= readBuffer.length) {
							//验证收到的报文的正确性
							if (readBuffer[0]==(byte)0xCD && readBuffer[1]==(byte)0xCD && 
									readBuffer[2]==(byte)149){
								//计算校验值的校验和
								sendData[7] = 0;
								// sendData[7] is reused as scratch for this sum. The frame has
								// already been written, so overwriting it does not change what was
								// sent.
								for (int i=2; i<7; i++)
									sendData[7] += readBuffer[i];
								// Only this branch sets the success text; every other path leaves
								// an error string in message.obj.
								if (sendData[7] == readBuffer[7]) {
									//保存分机参数成功
									message.obj = "保存参数成功!";
									message.what = 1;
								}
								else
									message.obj = "接收到的数据校验和错误!";
							}else
							{
								message.obj = "接收到的数据内容不正确!";
							}
							
							break;
						}
						//判断是否接收数据时间超时
						tmp2 = Calendar.getInstance().get(Calendar.SECOND);
						if (tmp1!=tmp2 ){  //一秒钟才判断一次
							retryTime ++;
							if (retryTime>5){
								message.obj = "保存参数超时，服务端没响应!";
								break;
							}
							tmp1 = tmp2; //重新计时
						}
					}
					writer.close();
					reader.close();
					
				} else {
					message.obj = "服务端系统不在线!";
				}
			} catch (Exception ex) {
				// Connection and I/O failures report the exception's message text as the result.
				message.obj = ex.getMessage();
			} finally {
				// 当你关闭它时，底层的套接字及其 InputStream 和OutputStream 都会关闭。
				if (socket != null)
					try {
						socket.close();
					} catch (Exception ex) {
						message.obj = ex.getMessage();
					}
			}
			message.what = 1;
			DisplayInfoHandler.sendMessage(message);
		}
	}

	 /**
	  * Created without an explicit Looper, so handleMessage runs on the thread whose looper it was
	  * bound to when the fragment was constructed. That lets it update views, which the worker
	  * thread must not do.
	  */
	 Handler DisplayInfoHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (proDialog!=null){
					proDialog.dismiss();
					proDialog= null;
				}
				//恢复到只读状态
				disableEditView2();
				// A what of 1 returns the button to its read-only label, so the next click starts
				// a new edit cycle.
				if (msg.what == 1){
					bt_modify.setText("修改");
				}
				
				// Shows the text carried in msg.obj.
				new AlertDialog.Builder(ShowExtDetail.context).setTitle("提示")
				.setMessage((String)msg.obj).setPositiveButton("确定", null).show();
			}
	 };
	
}

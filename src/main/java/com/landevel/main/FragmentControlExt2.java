/*
 * Controls a remote unit with two switched outputs, their auto/manual modes, a third remote switch
 * and a calibration command. Each button asks for confirmation, then stores the command type and
 * word, plus the expected state mask and value, in shared fields and starts an adjustExtHandler
 * thread. That thread sends an 8-byte checksummed frame over a new socket and waits about five
 * seconds for an 8-byte reply. It checks the reply's header, echo and checksum and compares the
 * returned state byte with the expectation. It then posts that byte to DisplayInfoHandler, which
 * refreshes the icons on success and always shows the result text.
 */
package com.landevel.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landevel.utility.AppUtility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;

public class FragmentControlExt2 extends Fragment {
	/**
	 * Static, so it refers to the name view from the most recently created view of any instance of
	 * this fragment class.
	 */
	public static TextView text_DtuExtName;
	ProgressDialog proDialog = null;
	/**
	 * Set true by the worker only when the reply passed every check and the masked state matched;
	 * DisplayInfoHandler reads it to decide whether to refresh the icons.
	 */
	boolean isSuccess;
	/**
	 * Receives the worker thread's result, so the views and the result dialog are updated from the
	 * handler's thread and not from the socket thread.
	 */
	Handler DisplayInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String operationDesc = "";
			// The title is picked from the command fields as they stand when the message is
			// handled; a type or word with no case here, such as calibration type 0x13, leaves it
			// empty.
			switch (commandType) {
			case 0x11: /*增氧机控制*/
				switch (commandWord) {
				case 0x00: /*手动关闭*/
					operationDesc = "手动关闭增氧机1";
					break;
				case 0x01: /*手动启动*/
					operationDesc = "手动启动增氧机1";
					break;
				case 0x02: /*转入自动*/
					operationDesc = "增氧机1进入自动控制";
					break;
				case 0x04: /*手动关闭*/
					operationDesc = "手动关闭增氧机2";
					break;
				case 0x05: /*手动启动*/
					operationDesc = "手动启动增氧机2";
					break;
				case 0x06: /*转入自动*/
					operationDesc = "增氧机2进入自动控制";
					break;
				}
				break;
			case 0x17: /*CJ2远程开关*/
				operationDesc = "CJ2远程开关";
				break;
			case 0x16: /*CJ3远程开关*/
				operationDesc = "CJ3远程开关";
				break;
			}
			
			// The bit layout matches setExtWorkState: 0x01 and 0x04 are the run states of outputs
			// 1 and 2, 0x02 and 0x20 their auto flags, and 0x80 the third switch.
			if(isSuccess)
			{
				// msg.what holds the state byte sign-extended to int, so bit 0x80 survives the
				// widening: (byte)0x85 becomes 0xFFFFFF85, and 0xFFFFFF85 & 0x80 is 0x80.
				if ((msg.what & 0x80)==0x80) {
					iconCJ3StartStop.setImageResource(R.drawable.icon_start);
					bt_remote_switch_cj3Status = true;
				} else {
					iconCJ3StartStop.setImageResource(R.drawable.icon_stop);
					bt_remote_switch_cj3Status = false;
				}

				if ((msg.what & 0x04)==0x04) {
					iconStartStop2.setImageResource(R.drawable.icon_start);
					bt_start_stop2Status = true;
				} else {
					iconStartStop2.setImageResource(R.drawable.icon_stop);
					bt_start_stop2Status = false;
				}
				
				if ((msg.what & 0x01)==0x01) {
					iconStartStop1.setImageResource(R.drawable.icon_start);
					bt_start_stop1Status = true;
				} else {
					iconStartStop1.setImageResource(R.drawable.icon_stop);
					bt_start_stop1Status = false;
				}
				
				if ((msg.what & 0x02)==0x02) {
					bt_auto1.setText("自动");
					auto_manual_icon1.setImageResource(R.drawable.icon_auto);
				} else {
					bt_auto1.setText("手动");
					auto_manual_icon1.setImageResource(R.drawable.icon_manual);
				}
				
				if ((msg.what & 0x20)==0x20) {
					bt_auto2.setText("自动");
					auto_manual_icon2.setImageResource(R.drawable.icon_auto);
				} else {
					bt_auto2.setText("手动");
					auto_manual_icon2.setImageResource(R.drawable.icon_manual);
				}
			}
			
			// Shown whether or not the command succeeded, so timeouts, bad replies and exception
			// messages also reach the user.
			new AlertDialog.Builder(ShowExtDetail.context).setTitle(operationDesc)
					.setMessage(sendByteRetInfo).setPositiveButton("确定", null)
					.show();

		}
	};
	private Button bt_auto1; 
	private Button bt_start_stop1;
	private Button bt_auto2;
	private Button bt_start_stop2;
	private Button bt_remote_switch_cj3;
	private Button bt_adjust;
	private String sendByteRetInfo;
	ImageView auto_manual_icon1;
	ImageView iconStartStop1;
	TextView text_auto_manual_state1;
	TextView text_start_stop_state1;
	
	ImageView auto_manual_icon2;
	ImageView iconStartStop2;
	TextView text_auto_manual_state2;
	TextView text_start_stop_state2;
	
	ImageView iconCJ3StartStop; /*CJ3开关图标*/
	TextView cj3_text_start_stop; /*CJ3开关文本*/
	
	
	/**
	 * Bits of the reply's state byte that the current command is judged on; it is set together
	 * with SuccessStateWord before each worker thread starts.
	 */
	byte MaskStateWord; 
	/**
	 * Value the masked bits must equal for success: 0x00 when stopping an output, and the output's
	 * own bit when starting it.
	 */
	byte SuccessStateWord; 
	/**
	 * Sent as byte 2 of the frame; the reply must echo it with 0x80 set.
	 */
	byte commandType;
	/**
	 * Sent as byte 6 of the frame.
	 */
	byte commandWord;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		// Only an online unit gets the control layout. Otherwise the offline layout is returned
		// and none of the button or icon fields are assigned.
		if(ShowExtDetail.element.getExtState())
		{
			rootView = inflater.inflate(R.layout.lay_controlext2, null);
			text_DtuExtName = (TextView)rootView.findViewById(R.id.txtDtuExtName);
			text_DtuExtName.setText(ShowExtDetail.DtuExtName);
			
			TextView currClientDTUId = (TextView)rootView.findViewById(R.id.txtClientDTUId);
			currClientDTUId.setText(ShowExtDetail.currClientDTUId);
			
			TextView currServiceExpireDate = (TextView)rootView.findViewById(R.id.txtServiceExpireDate);
			currServiceExpireDate.setText(ShowExtDetail.currServiceExpireDate);
			
			TextView currSimCardPhoneNo = (TextView)rootView.findViewById(R.id.txtSimCardPhoneNo);
			currSimCardPhoneNo.setText(ShowExtDetail.currSimCardPhoneNo);
			
			TextView currSimCardExpireDate = (TextView)rootView.findViewById(R.id.txtSimCardExpireDate);
			currSimCardExpireDate.setText(ShowExtDetail.currSimCardExpireDate);
			
			
			bt_auto1 = (Button)rootView.findViewById(R.id.bt_auto1);
			
			bt_start_stop1 = (Button)rootView.findViewById(R.id.bt_start_stop1);
			
			bt_auto2 = (Button)rootView.findViewById(R.id.bt_auto2);
			
			bt_start_stop2 = (Button)rootView.findViewById(R.id.bt_start_stop2);
			
			bt_remote_switch_cj3 = (Button)rootView.findViewById(R.id.bt_start_stop3);
			
			bt_adjust = (Button)rootView.findViewById(R.id.bt_adjust);
			
			bt_auto1.setOnClickListener(btAuto1Listener);
			
			bt_start_stop1.setOnClickListener(btStartStop1Listener);
			
			bt_auto2.setOnClickListener(btAuto2Listener);
			
			bt_start_stop2.setOnClickListener(btStartStop2Listener);
			
			bt_remote_switch_cj3.setOnClickListener(btRemoteSwitchCJ3Listener);
			
			bt_adjust.setOnClickListener(btAdjustListener);
			
			auto_manual_icon1= (ImageView) rootView.findViewById(R.id.auto_manual_icon1);
			iconStartStop1= (ImageView) rootView.findViewById(R.id.start_stop_icon1);
			
			auto_manual_icon2= (ImageView) rootView.findViewById(R.id.auto_manual_icon2);
			iconStartStop2= (ImageView) rootView.findViewById(R.id.start_stop_icon2);
			
			iconCJ3StartStop= (ImageView) rootView.findViewById(R.id.start_stop_icon3);
			
			// The icons and status flags start from the cached unit record. After a successful
			// command, setExtWorkState updates that record and the handler updates the views,
			// which keeps the two in step.
			if (ShowExtDetail.element.getExtAutoManual()) {
				bt_auto1.setText("自动");
				auto_manual_icon1.setImageResource(R.drawable.icon_auto);
			} else {
				bt_auto1.setText("手动");
				auto_manual_icon1.setImageResource(R.drawable.icon_manual);
			}
			
			if (ShowExtDetail.element.getExtAutoManual2()) {
				bt_auto2.setText("自动");
				auto_manual_icon2.setImageResource(R.drawable.icon_auto);
			} else {
				bt_auto2.setText("手动");
				auto_manual_icon2.setImageResource(R.drawable.icon_manual);
			}
			
			if (ShowExtDetail.element.getExtStartStop()) {
				iconStartStop1.setImageResource(R.drawable.icon_start);
				bt_start_stop1Status = true;
			} else {
				iconStartStop1.setImageResource(R.drawable.icon_stop);
				bt_start_stop1Status = false;
			}
			
			if (ShowExtDetail.element.getExtStartStop2()) {
				iconStartStop2.setImageResource(R.drawable.icon_start);
				bt_start_stop2Status = true;
			} else {
				iconStartStop2.setImageResource(R.drawable.icon_stop);
				bt_start_stop2Status = false;
			}
			
			if (ShowExtDetail.element.getExtCJ3StartStop()) {
				iconCJ3StartStop.setImageResource(R.drawable.icon_start);
				bt_remote_switch_cj3Status = true;
			} else {
				iconCJ3StartStop.setImageResource(R.drawable.icon_stop);
				bt_remote_switch_cj3Status = false;
			}
		}
		else
		{
			rootView = inflater.inflate(R.layout.lay_offline, null);
		}
		return rootView;
	}
	

	/**
	 * Run state of output 1 as last shown; it decides whether the next click stops or starts it.
	 */
	private boolean bt_start_stop1Status;
	private View.OnClickListener btStartStop1Listener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			String StartStopWordDesc;
			String processingWord;
			// Mask 0x01 isolates output 1's run bit; success expects that bit cleared after a stop
			// and set after a start.
			if (bt_start_stop1Status) {
				MaskStateWord = 0x01;
				SuccessStateWord = 0x00;
				StartStopWordDesc = "确认停止增氧机1吗？";
				processingWord = "正在停止增氧机1...";
			} else {
				MaskStateWord = 0x01;
				SuccessStateWord = 0x01;
				StartStopWordDesc = "确认启动增氧机1吗？";
				processingWord = "正在启动增氧机1...";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ShowExtDetail.context);
			builder.setIcon(R.drawable.ic_action_help);
			builder.setTitle("提示...");
			builder.setMessage(StartStopWordDesc);
			// The positive button is the cancel choice and does nothing; the negative button
			// confirms and sends the command.
			builder.setPositiveButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
			final String progressMessage = processingWord;
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The worker dismisses this dialog and clears proDialog when it
							// finishes, whatever the outcome.
							proDialog = ProgressDialog.show(ShowExtDetail.context,
									"提示...", progressMessage, true, true);
							proDialog.setCanceledOnTouchOutside(false);
							// The command byte is derived from the expected state chosen at click
							// time, so this branch depends on SuccessStateWord still holding 0x00 or
							// 0x01.
							if (SuccessStateWord == 0x00) {
								commandType = 0x11;
								commandWord = 0x00;
							} else if (SuccessStateWord == 0x01) {
								commandType = 0x11;
								commandWord = 0x01;
							} 
							// Each confirmation starts its own thread, which reads the command and
							// state fields set above.
							new Thread(new adjustExtHandler()).start();
						}
					});
			builder.show();
		} 
	};
	
	
	private boolean bt_start_stop2Status;
	private View.OnClickListener btStartStop2Listener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			String StartStopWordDesc;
			String processingWord;
			// Output 2 is judged on bit 0x04. At confirm time, word 0x04 stops it and word 0x05
			// starts it.
			if (bt_start_stop2Status) {
				MaskStateWord = 0x04;
				SuccessStateWord = 0x00;
				StartStopWordDesc = "确认停止增氧机2吗？";
				processingWord = "正在停止增氧机2...";
			} else {
				MaskStateWord = 0x04;
				SuccessStateWord = 0x04;
				StartStopWordDesc = "确认启动增氧机2吗？";
				processingWord = "正在启动增氧机2...";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ShowExtDetail.context);
			builder.setIcon(R.drawable.ic_action_help);
			builder.setTitle("提示...");
			builder.setMessage(StartStopWordDesc);
			builder.setPositiveButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			final String progressMessage = processingWord;
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							proDialog = ProgressDialog.show(ShowExtDetail.context,
									"提示...", progressMessage, true, true);
							proDialog.setCanceledOnTouchOutside(false);
							if (SuccessStateWord == 0x00) {
								commandType = 0x11;
								commandWord = 0x04;
							} else if (SuccessStateWord == 0x04) {
								commandType = 0x11;
								commandWord = 0x05;
							} 
							new Thread(new adjustExtHandler()).start();
						}
					});
			builder.show();
		}
	};
	
	
	private View.OnClickListener btAuto1Listener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ShowExtDetail.context);
			builder.setIcon(R.drawable.ic_action_help);
			builder.setTitle("提示...");
			builder.setMessage("确认第1路转入自动控制吗？");
			builder.setPositiveButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							proDialog = ProgressDialog.show(ShowExtDetail.context,
									"提示...", "正在转入自动控制...", true, true);
							proDialog.setCanceledOnTouchOutside(false);
							// Switching output 1 to auto sends word 0x02 and succeeds only if the
							// reply has auto bit 0x02 set.
							commandType = 0x11;
							commandWord = 0x02;
							MaskStateWord = 0x02;
							SuccessStateWord = 0x02;
							new Thread(new adjustExtHandler()).start();
						}
					});
			builder.show();
		}
	};
	
	private View.OnClickListener btAuto2Listener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ShowExtDetail.context);
			builder.setIcon(R.drawable.ic_action_help);
			builder.setTitle("提示...");
			builder.setMessage("确认第2路转入自动控制吗？");
			builder.setPositiveButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							proDialog = ProgressDialog.show(ShowExtDetail.context,
									"提示...", "正在转入自动控制...", true, true);
							proDialog.setCanceledOnTouchOutside(false);
							commandType = 0x11;
							// Output 2's auto request uses word 0x06 and is judged on its auto
							// bit, 0x20.
							commandWord = 0x06;
							MaskStateWord = 0x20;
							SuccessStateWord = 0x20;
							new Thread(new adjustExtHandler()).start();
						}
					});
			builder.show();
		}
	};

	/**
	 * Run state of the third switch as last shown by the handler.
	 */
	private boolean bt_remote_switch_cj3Status; /* 分机启停状态 */
	private View.OnClickListener btRemoteSwitchCJ3Listener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Type 0x16 is the only type RemoteSwitchProcess handles.
			RemoteSwitchProcess((byte) 0x16);
		}
	};

	/**
	 * Picks start or stop for the third switch from the cached unit record, not from
	 * bt_remote_switch_cj3Status. The command word and expected state are stored at once, but the
	 * commandType parameter is copied into the field only when the user confirms. For any type
	 * other than 0x16, the prompt stays empty and the word and state fields keep their previous
	 * values.
	 */
	private void RemoteSwitchProcess(final byte commandType) {
		String StartStopWordDesc = "";

		if (commandType == 0x16) {
			// (byte)0x80 is -128, and the worker sign-extends both mask and expected value the
			// same way. A reply with bit 0x80 set gives -128 & -128 == -128, which matches
			// SuccessStateWord.
			MaskStateWord = (byte) 0x80;
			if (ShowExtDetail.element.getExtCJ3StartStop()) {
				this.commandWord = 0x00;
				SuccessStateWord = 0x00;
				StartStopWordDesc = "确认备用停止吗？";
			} else {
				this.commandWord = 0x01;
				SuccessStateWord = (byte) 0x80;
				StartStopWordDesc = "确认备用启动吗？";
			}
		} 

		AlertDialog.Builder builder = new AlertDialog.Builder(
				ShowExtDetail.context);
		builder.setIcon(R.drawable.ic_action_help);
		builder.setTitle("提示...");
		builder.setMessage(StartStopWordDesc);
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				

			}
		});
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The progress text re-reads the cached state at confirm time rather than reusing
				// the choice made when the prompt opened.
				if (ShowExtDetail.element.getExtCJ3StartStop()) {
					proDialog = ProgressDialog.show(ShowExtDetail.context,
							"提示...", "正在停止远程开关...", true, true);
				} else {
					proDialog = ProgressDialog.show(ShowExtDetail.context,
							"提示...", "正在启动远程开关...", true, true);
				}
				proDialog.setCanceledOnTouchOutside(false);
				// Qualified with the outer class because the parameter shadows the field of the
				// same name.
				FragmentControlExt2.this.commandType = commandType;
				new Thread(new adjustExtHandler()).start();
			}
		});
		builder.show();
	}

	
	private View.OnClickListener btAdjustListener = new Button.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Calibration is offered only when the unit record allows it; otherwise a notice
			// string is shown and nothing is sent.
			if (ShowExtDetail.element.getIsCanCalibration()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ShowExtDetail.context);
				builder.setIcon(R.drawable.ic_action_help);
				builder.setTitle("提示...");
				builder.setMessage("需要对分机进行校准吗?");
				builder.setPositiveButton("需要",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								AlertDialog.Builder builder = new AlertDialog.Builder(
										ShowExtDetail.context);
								builder.setIcon(R.drawable.ic_action_help);
								builder.setTitle("要校准吗?");
								builder.setMessage("主机上电后会自动校准,確定现在进行校准吗?");
								builder.setPositiveButton("去校准",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												try{  
										            // Each confirmed calibration moves the button down
										            // by its own height plus 50 pixels. The params type
										            // depends on the parent layout, so RelativeLayout is
										            // tried first and LinearLayout is used after a
										            // ClassCastException.
										            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();  
										            params.topMargin += v.getHeight() + 50;
										            v.setLayoutParams(params);  
										        }  
										        catch(ClassCastException e){  
										            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();  
										            params.topMargin += v.getHeight() + 50;
										            v.setLayoutParams(params);  
										        }
												proDialog = ProgressDialog.show(
														ShowExtDetail.context,
														"提示...", "正在校准...",
														true, true);
												proDialog.setCanceledOnTouchOutside(false);
												// Calibration is type 0x13 with word 0x00 and
												// succeeds when the returned state has bit 0x08 set.
												// For this reason, getExtWorkState does not report
												// 0x08 as busy for this type.
												commandType = 0x13;
												commandWord = 0x00;
												MaskStateWord = 0x08;
												SuccessStateWord = 0x08;
												new Thread(new adjustExtHandler()).start();

											}
										});
								builder.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
								builder.show();

							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				builder.show();
			} else {
				AppUtility.ShowMessage(ShowExtDetail.context,
						getString(R.string.str_NeedApplyToUse),
						R.drawable.ic_action_about);
			}
		}
	};

	/**
	 * Runs once per confirmed command on its own thread. It reads the shared command and
	 * expectation fields, writes sendByteRetInfo, isSuccess and possibly the unit record, then
	 * hands the state byte to DisplayInfoHandler.
	 */
	class adjustExtHandler implements Runnable {
		public void run() {
			byte[] retByteArray = new byte[8];
			byte[] sendByteArray = new byte[8]; 
			byte controlStateWord = 0;
			Socket sendClient;
			// Cleared first, so a success left from an earlier command cannot mark this one
			// successful.
			isSuccess = false;
			sendByteArray[0] = (byte) 0xCC;
			sendByteArray[1] = (byte) 0xCC;
			sendByteArray[2] = commandType;
			// Bytes 3 to 5 are copied from DisplayExtInfo.paraAndCheckValueBuf at the same
			// offsets.
			sendByteArray[3] = DisplayExtInfo.paraAndCheckValueBuf[3];
			sendByteArray[4] = DisplayExtInfo.paraAndCheckValueBuf[4];
			sendByteArray[5] = DisplayExtInfo.paraAndCheckValueBuf[5];
			sendByteArray[6] = commandWord;

			/*校验和*/
			sendByteArray[7] = 0;
			// The checksum is the byte sum of indices 2 to 6, wrapping modulo 256. For example,
			// 0x11 + 0x20 + 0x30 + 0x40 + 0x01 gives 0xA2, and a sum of 0x110 keeps only 0x10.
			for (int i = 2; i < 7; i++)
				sendByteArray[7] += sendByteArray[i];

			
			sendClient = null;
			try {
				// Spins until DisplayExtInfo.isTimerRunning turns false before opening the socket.
				while(DisplayExtInfo.isTimerRunning)
				{	
					/*等待定时器停止运行*/ 
				} 
				/* 服务地址 */
				sendClient = new Socket(DisplayExtInfo.ServerIpAddress, DisplayExtInfo.SERVERPORT);				
				// A failed connection throws from the constructor, and the exception message
				// becomes the result text in the catch block.
				if (sendClient.isConnected()) {

					OutputStream os = sendClient.getOutputStream();

					DataInputStream in = new DataInputStream(
							sendClient.getInputStream());
					DataOutputStream out = new DataOutputStream(os);
					out.write(sendByteArray);
					out.flush();
					int readCount = 0; // 已经成功读取的字节的个数
					
					Calendar calendar = Calendar.getInstance();
					// The timeout counts changes of the clock's seconds field. The loop ends once
					// interval exceeds 5, that is, on the sixth change, which is between five and
					// six seconds after sending.
					int sequenceOfSecond = calendar.get(Calendar.SECOND);
					int mSecond = sequenceOfSecond; 
					int interval = 0;
					while (true) {
						if (in.available() > 0) {
							// Asks only for the bytes still missing, so readCount never passes 8;
							// a return of -1 means the peer closed the stream.
							int readLen = in.read(retByteArray, readCount, 8 - readCount);
							if (readLen == -1) {// 连接已关闭
								sendByteRetInfo = "读取服务端数据出错!";
								break; 
							}
							readCount += readLen;
						}
						if (readCount == 8) {
							break;
						} else {
							// 加上超时处理机制
							calendar = Calendar.getInstance();
							sequenceOfSecond = calendar.get(Calendar.SECOND);
							if (mSecond != sequenceOfSecond) {
								// 秒加1
								interval += 1;
								mSecond = sequenceOfSecond;
								if (interval > 5) { // 超过5秒就结束了
									sendByteRetInfo = "接收数据超时!";
									break;
								}
							}
						}

					}

					if (readCount == 8) {
						// The reply must start with two 0xCD bytes and echo the command type with
						// its top bit set; for example, 0x11 must come back as (byte)0x91.
						byte commandSuccessForm = (byte)(commandType | 0x80);
						if (retByteArray[0] != (byte) 0xCD || retByteArray[1] != (byte) 0xCD ||  retByteArray[2] != commandSuccessForm) 
						{

							sendByteRetInfo = "接收到的数据内容不正确!";
						} 
						else
						{
							/*计算校验和*/
							byte cks = 0;
							// Same wrapping sum over reply bytes 2 to 6, compared with byte 7.
							for(int i = 2; i < 7; i++)
								cks += retByteArray[i];
							if(cks == retByteArray[7])
							{
								
								String operResult = "";
								
								// Byte 6 of the reply carries the unit's state bits. The handler
								// receives it as msg.what; if any earlier check failed, it stays
								// 0.
								controlStateWord = retByteArray[6];
								operResult = getExtWorkState(controlStateWord, commandType);
								if(operResult == "")
								{
									// Success means the masked bits equal the expected bits.
									if((MaskStateWord & controlStateWord) == SuccessStateWord)
									{
										sendByteRetInfo = "操作成功!";
										isSuccess = true;
										// The cached unit record is rewritten from the reply only
										// on success, and later clicks choose start or stop from
										// it.
										setExtWorkState(controlStateWord, commandType);
									}
									else
									{
										sendByteRetInfo = "操作失败!";
									}
								}
								else
								{
									// A busy unit fails the command even if the masked bits would
									// match.
									sendByteRetInfo = "操作失败! 当前分机："+operResult;
								}
							}
							else
							{
								sendByteRetInfo = "接收到的数据校验和错误!";
							}
						}
					}

					out.close();
					in.close();
					// 关闭连接
					
				} else {

					sendByteRetInfo = "服务端系统不在线!";
				}
			} catch (Exception e) {

				sendByteRetInfo = e.getMessage();
			} finally {

				// 确保连接关闭
				try {
					// Runs on every path, including timeouts and exceptions.
					if (sendClient != null)
						sendClient.close();
				} catch (Exception ex) {
					sendByteRetInfo = ex.getMessage();
				}
			}

			
			// Dismissed on every outcome before the result is posted to the handler.
			if (proDialog != null) {
				proDialog.dismiss();
				proDialog = null;
			}
			Message msg1 = new Message();
			msg1.what = controlStateWord;
			DisplayInfoHandler.sendMessage(msg1);
		} 
	}
	
	/**
	 * Returns the busy reasons joined by commas, or "" when the unit can take commands.
	 */
	private String getExtWorkState(byte stateword, byte commTypeCode)
	{
		String extWorkState = "";
		 
		// For a calibration command, bit 0x08 is the expected success bit rather than a busy
		// reason. For example, state 0x18 on command 0x11 yields both reasons, while on 0x13 it
		// yields only the 0x10 reason.
		if(commTypeCode != 0x13) //不是校准命令
		{
			if((stateword & 0x08) == 0x08)
			{
				extWorkState += "在校准中,";
			} 
		}
 
		if((stateword & 0x10) == 0x10)
		{
			extWorkState += "在检查、回放或设置中,";
		}
		
		// Drops the trailing comma left by the last appended reason.
		if(extWorkState != "")
		{
			extWorkState = extWorkState.substring(0, extWorkState.length() - 1);
		}
		return extWorkState;
	}
	
	/**
	 * Writes all five flags from one state byte. For example, 0x85 marks outputs 1 and 2 running,
	 * both auto flags off and the third switch on.
	 */
	private void setExtWorkState(byte stateword, byte commTypeCode)
	{
		ShowExtDetail.element.setExtStartStop((stateword & 0x01) == 0x01);
		ShowExtDetail.element.setExtStartStop2((stateword & 0x04) == 0x04);
		ShowExtDetail.element.setExtAutoManual((stateword & 0x02) == 0x02);
		ShowExtDetail.element.setExtAutoManual2((stateword & 0x20) == 0x20);
		ShowExtDetail.element.setExtCJ3StartStop((stateword & 0x80) == 0x80);
		 
	}
}

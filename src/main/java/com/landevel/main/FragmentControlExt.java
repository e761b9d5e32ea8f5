/*
 * Provides a control screen for one remote unit and sends each operator command to a server over a
 * short-lived TCP socket. onCreateView builds the online layout from the shared
 * ShowExtDetail.element flags, or an offline layout when the unit is not online. Each button
 * confirms through a dialog, stores the command bytes and the expected state bits in fields, and
 * starts an adjustExtHandler thread. That thread sends an 8-byte frame, reads an 8-byte reply,
 * checks it, and posts the reply's state byte to DisplayInfoHandler. The handler then redraws the
 * widgets and shows the result.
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
import android.widget.TextView;

import com.landevel.utility.AppUtility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;

public class FragmentControlExt extends Fragment {

	ProgressDialog proDialog = null;

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the fragment. It reads commandType, commandWord, isSuccess and sendByteRetInfo, which
	 * the worker thread wrote before it posted the message.
	 */
	Handler DisplayInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			String strTitle = "";
			// The title depends only on the command that was sent. For 0x11, commandWord 0 means
			// stop, 1 means start and 2 means automatic. 0x13 is calibration, and 0x16 and 0x17
			// are the two remote switches.
			switch (commandType) {
			case 0x13:
			case 0x11: {
				if (commandWord == 0) {
					if (commandType == 0x13) {
						// 校准
						if (isSuccess) {
							// After a calibration succeeds, the adjust button stays disabled for
							// the life of this view.
							bt_adjust.setEnabled(false);
						}

						strTitle = "校准结果";
					} else
						strTitle = "停止增氧机";
				} else if (commandWord == 1)
					strTitle = "启动增氧机";
				else if (commandWord == 2)
					strTitle = "进入自动控制";
			}
				break;
			case 0x16:
				strTitle = "CJ3远程开关";
				break;
			case 0x17:
				strTitle = "CJ2远程开关";
				break;
			}

			// msg.what holds the reply's state byte only when the checksum matched, and 0
			// otherwise. The bits are therefore applied only when isSuccess is true.
			if (isSuccess) {
				// 增氧机采集到的状态
				// CJ3
				if ((msg.what & 0x80) == 0x80) {
					iconCJ3StartStop.setImageResource(R.drawable.icon_start);
					bt_remote_switch_cj3.setText("备用停止");
				} else {
					iconCJ3StartStop.setImageResource(R.drawable.icon_stop);
					bt_remote_switch_cj3.setText("备用启动");
				}

				// 增氧机2
				if ((msg.what & 0x04) == 0x04)
					iconCJ2StartStop.setImageResource(R.drawable.icon_start);
				else
					iconCJ2StartStop.setImageResource(R.drawable.icon_stop);

				// Bit 0x01 is the first pump and bit 0x04 the second. For example, what = 0x05
				// disables start because both are running. what = 0x01 keeps start enabled and
				// relabels it so that it targets the second pump.
				if ((msg.what & 0x01) == 0x01) {
					bt_stop.setEnabled(true);
					iconStartStop.setImageResource(R.drawable.icon_start);
					
					if ((msg.what & 0x04) == 0x04)
					{
						bt_start.setEnabled(false);
						bt_start.setText("启动1");
					}
					else
					{
						bt_start.setEnabled(true);
						bt_start.setText("启动2");
					}
				} else {
					iconStartStop.setImageResource(R.drawable.icon_stop);
					
					bt_stop.setEnabled(false);
					bt_start.setEnabled(true);
					
					bt_start.setText("启动1");
				}

				// 自动、手动
				if ((msg.what & 0x02) == 0x02) {
					bt_auto.setEnabled(false);
					text_auto_manual_state.setText("自动状态"); // 改为自动状态
					auto_manual_icon.setImageResource(R.drawable.icon_auto);
				} else {
					bt_auto.setEnabled(true);
					text_auto_manual_state.setText("手动状态"); // 改为手动状态
					auto_manual_icon.setImageResource(R.drawable.icon_manual);
				}
			}

			// The result dialog is shown for both success and failure, with the text left by the
			// worker thread.
			new AlertDialog.Builder(ShowExtDetail.context)
					.setTitle(strTitle)
					.setMessage(sendByteRetInfo)
					.setPositiveButton("确定", null).show();
		};
	};

	private Button bt_start;
	private Button bt_stop;
	private Button bt_auto;
	private Button bt_adjust;
	private Button bt_remote_switch_cj2;
	private Button bt_remote_switch_cj3;

	/**
	 * Result text written by adjustExtHandler.run and shown by DisplayInfoHandler.
	 */
	private String sendByteRetInfo;
	
	public static TextView text_DtuExtName;
	TextView text_auto_manual_state;
	TextView text_start_stop_state;
	ImageView auto_manual_icon;

	TextView cj2_text_start_stop;
	TextView cj3_text_start_stop;

	ImageView iconStartStop;
	ImageView iconCJ2StartStop;
	ImageView iconCJ3StartStop;

	/**
	 * Each confirm path sets these before it starts the worker. A reply counts as successful when
	 * (MaskStateWord & state) == SuccessStateWord.
	 */
	byte MaskStateWord;
	byte SuccessStateWord;

	/**
	 * Sent as frame bytes 2 and 6. They are shared between the UI thread and the worker thread.
	 */
	byte commandType;
	byte commandWord;
	/**
	 * Reset at the start of each run and set true only when the state bits match.
	 */
	boolean isSuccess;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		
		// When the unit is offline, only lay_offline is inflated and none of the widget fields are
		// assigned.
		if (ShowExtDetail.element.getExtState()) {
			// 在线
			view = inflater.inflate(R.layout.lay_controlext, null);
			text_DtuExtName = (TextView) view.findViewById(R.id.txtDtuExtName);
			text_DtuExtName.setText(ShowExtDetail.DtuExtName);
			
			TextView text_detail = (TextView) view
					.findViewById(R.id.txtClientDTUId);
			text_detail.setText(ShowExtDetail.currClientDTUId);

			text_detail = (TextView) view
					.findViewById(R.id.txtServiceExpireDate);
			text_detail.setText(ShowExtDetail.currServiceExpireDate);

			text_detail = (TextView) view.findViewById(R.id.txtSimCardPhoneNo);
			text_detail.setText(ShowExtDetail.currSimCardPhoneNo);

			text_detail = (TextView) view
					.findViewById(R.id.txtSimCardExpireDate);
			text_detail.setText(ShowExtDetail.currSimCardExpireDate);

			bt_start = (Button) view.findViewById(R.id.bt_start);
			bt_stop = (Button) view.findViewById(R.id.bt_stop);
			bt_auto = (Button) view.findViewById(R.id.bt_auto);
			bt_remote_switch_cj3 = (Button) view.findViewById(R.id.bt_remote_switch_cj3);
			bt_remote_switch_cj2 = (Button) view.findViewById(R.id.bt_remote_switch_cj2);
			bt_adjust = (Button) view.findViewById(R.id.bt_adjust);
			
			bt_start.setOnClickListener(btStartListener);
			bt_stop.setOnClickListener(btStopListener);
			bt_auto.setOnClickListener(btAutoListener);
			bt_adjust.setOnClickListener(btAdjustListener);
			bt_remote_switch_cj3.setOnClickListener(btRemoteSwitchCJ3Listener);
			bt_remote_switch_cj2.setOnClickListener(btRemoteSwitchCJ2Listener);
			
			text_auto_manual_state = (TextView) view
					.findViewById(R.id.auto_manual_state);
			auto_manual_icon = (ImageView) view
					.findViewById(R.id.auto_manual_icon);

			text_start_stop_state = (TextView) view
					.findViewById(R.id.start_stop_state);
			cj3_text_start_stop = (TextView) view
					.findViewById(R.id.cj3_start_stop_state);
			cj2_text_start_stop = (TextView) view
					.findViewById(R.id.cj2_start_stop_state);

			iconStartStop = (ImageView) view.findViewById(R.id.start_stop_icon);
			iconCJ2StartStop = (ImageView) view.findViewById(R.id.cj2_start_stop_icon);
			iconCJ3StartStop = (ImageView) view.findViewById(R.id.cj3_start_stop_icon);

			// The initial widget states mirror the element flags, using the same rules the handler
			// applies to a reply.
			if (ShowExtDetail.element.getExtAutoManual()) {
				text_auto_manual_state.setText("自动状态"); // 改为自动状态
				auto_manual_icon.setImageResource(R.drawable.icon_auto);
				bt_auto.setEnabled(false);
			} else {
				text_auto_manual_state.setText("手动状态"); // 改为手动状态
				auto_manual_icon.setImageResource(R.drawable.icon_manual);
			}
			
			// Running pump 1 alone moves the start button to pump 2. If pump 2 is also running,
			// the next block disables start.
			if (ShowExtDetail.element.getExtStartStop()) { // 增氧机启停
				iconStartStop.setImageResource(R.drawable.icon_start);
				bt_start.setText("启动2");
			}	

			if (ShowExtDetail.element.getExtStartStop2()) { // 增氧机2启停
				iconCJ2StartStop.setImageResource(R.drawable.icon_start);
				bt_start.setText("启动1");
				
				if (ShowExtDetail.element.getExtStartStop())
					bt_start.setEnabled(false);
			}

			if (ShowExtDetail.element.getExtCJ3StartStop()) // CJ3启停
			{
				iconCJ3StartStop.setImageResource(R.drawable.icon_start);
				bt_remote_switch_cj3.setText("备用停止");
			}
			else
			{
				iconCJ3StartStop.setImageResource(R.drawable.icon_stop);
				bt_remote_switch_cj3.setText("备用启动");
			}
			
			// With neither pump running, stop is disabled and start targets pump 1.
			if (!ShowExtDetail.element.getExtStartStop() && !ShowExtDetail.element.getExtStartStop2())
			{
				bt_stop.setEnabled(false);
				bt_start.setText("启动1");
			}
		}
		else
		{
			// 离线
		    view = inflater.inflate(R.layout.lay_offline, null);
		}
		
		return view;
	}

	private View.OnClickListener btStartListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String strInfo = "";
			String strStartInfo = "";
			if (bt_start.getText() == "启动1") {
				// Starting pump 1 succeeds only when the reply has bit 0x01 set.
				MaskStateWord = 0x01;
				SuccessStateWord = 0x01;
				strInfo = "确认启动增氧机1吗？";
				strStartInfo = "正在启动增氧机1...";
			} else {
				// Starting pump 2 succeeds only when the reply has bit 0x04 set.
				MaskStateWord = 0x04;
				SuccessStateWord = 0x04;
				strInfo = "确认启动增氧机2吗？";
				strStartInfo = "正在启动增氧机2...";
			}

			final String strStart = strStartInfo;

			AlertDialog.Builder builder = new AlertDialog.Builder(
					ShowExtDetail.context);
			builder.setIcon(R.drawable.ic_action_help);
			builder.setTitle("提示...");
			builder.setMessage(strInfo);
			// The cancel text is on the positive button and does nothing. The confirming action is
			// on the negative button.
			builder.setPositiveButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
						}
					});
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 提交设置
							proDialog = ProgressDialog.show(
									ShowExtDetail.context, "提示...", strStart,
									true, true);

							proDialog.setCanceledOnTouchOutside(false);

							// Both pump starts send the same command bytes, 0x11 and 0x01. Only
							// the expected mask differs.
							commandType = 0x11;
							commandWord = 0x01;

							new Thread(new adjustExtHandler()).start();
						}
					});
			builder.show();

		}
	};

	private View.OnClickListener btStopListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String strInfo = "确认停止增氧机吗？";

			AlertDialog.Builder builder = new AlertDialog.Builder(
					ShowExtDetail.context);
			builder.setIcon(R.drawable.ic_action_help);
			builder.setTitle("提示...");
			builder.setMessage(strInfo);
			builder.setPositiveButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
						}
					});
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 暂停交互
							proDialog = ProgressDialog.show(
									ShowExtDetail.context, "提示...",
									"正在停止增氧机...", true, true);

							proDialog.setCanceledOnTouchOutside(false);

							// 提交设置
							commandType = 0x11;
							commandWord = 0x00;

							// A stop succeeds when bit 0x01 is clear in the reply, for example
							// state 0x06 & 0x01 = 0.
							MaskStateWord = 0x01;
							SuccessStateWord = 0x00;

							new Thread(new adjustExtHandler()).start();
						}
					});
			builder.show();

		}
	};

	private View.OnClickListener btAutoListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String strInfo = "确认转入自动控制吗？";

			AlertDialog.Builder builder = new AlertDialog.Builder(
					ShowExtDetail.context);
			builder.setIcon(R.drawable.ic_action_help);
			builder.setTitle("提示...");
			builder.setMessage(strInfo);
			builder.setPositiveButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
						}
					});
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 暂停交互
							proDialog = ProgressDialog.show(
									ShowExtDetail.context, "提示...",
									"正在转入自动控制...", true, true);

							proDialog.setCanceledOnTouchOutside(false);

							// 提交设置
							commandType = 0x11;
							commandWord = 0x02;

							// Auto mode succeeds when bit 0x02 comes back set.
							MaskStateWord = 0x02;
							SuccessStateWord = 0x02;

							new Thread(new adjustExtHandler()).start();
						}
					});
			builder.show();

		}
	};

	private View.OnClickListener btRemoteSwitchCJ3Listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			RemoteSwitchProcess((byte)0x16);
		}
	};
	
	private View.OnClickListener btRemoteSwitchCJ2Listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			RemoteSwitchProcess((byte)0x17); 
		}
	};
	
	/**
	 * Builds a toggle from the stored switch flag. If the switch is on, it sends commandWord 0 and
	 * expects the bit cleared. If it is off, it sends 1 and expects the bit set. commandType is
	 * assigned only on confirm, so the worker sends commType.
	 */
	private void RemoteSwitchProcess(final byte commType)
	{
		String strInfo = "";
		if (commType == 0x16)
		{
			// The cast is needed because 0x80 does not fit a signed byte literal and becomes -128.
			// The comparison in run still works, because the reply byte with bit 7 set is also
			// -128 after masking.
			MaskStateWord = (byte) 0x80;
			if (ShowExtDetail.element.getExtCJ3StartStop())
			{
				commandWord = 0x00;
				SuccessStateWord = 0x00;
				strInfo = "确认备用停止吗？";
			}	
			else
			{
				commandWord = 0x01;
				SuccessStateWord = (byte) 0x80;
				strInfo = "确认备用启动吗？";
			}
		}
		else
		{
			// CJ2 (0x17) toggles the same way on bit 0x04.
			MaskStateWord = 0x04;
			// For example, when getExtCJ2StartStop() is true, commandWord is 0x00 and
			// SuccessStateWord is 0x00. The toggle is then a stop that expects bit 0x04 to be
			// cleared.
			commandWord = (byte) (ShowExtDetail.element.getExtCJ2StartStop() ? 0x00 : 0x01);
			SuccessStateWord = (byte) (commandWord == 0x01 ? 0x04 : 0x00);
			strInfo = commandWord == 0x01 ? "确认CJ2启动吗？" : "确认CJ2停止吗？";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				ShowExtDetail.context);
		builder.setIcon(R.drawable.ic_action_help);
		builder.setTitle("提示...");
		builder.setMessage(strInfo);
		builder.setPositiveButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
					}
				});
		builder.setNegativeButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 暂停交互
						if (ShowExtDetail.element.getExtCJ3StartStop())
						{
							proDialog = ProgressDialog.show(
									ShowExtDetail.context, "提示...",
									"正在停止远程开关...", true, true);
						}
						else
						{
							proDialog = ProgressDialog.show(
									ShowExtDetail.context, "提示...",
									"正在启动远程开关...", true, true);							
						}
						
						proDialog.setCanceledOnTouchOutside(false);

						// 提交设置
						commandType = commType;

						new Thread(new adjustExtHandler()).start();
					}
				});
		builder.show();
	}

	private View.OnClickListener btAdjustListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			
		    // Calibration is offered only when the element allows it. Otherwise a message from a
		    // string resource is shown and nothing is sent.
		    if (ShowExtDetail.element.getIsCanCalibration())
		    {
			    String strInfo = "确认对分机进行校准吗？";
	
			    AlertDialog.Builder builder = new AlertDialog.Builder(
					ShowExtDetail.context);
			    builder.setIcon(R.drawable.ic_action_help);
			    builder.setTitle("提示...");
			    builder.setMessage(strInfo);
			    builder.setPositiveButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
						}
					});
			    builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 暂停交互
							proDialog = ProgressDialog.show(
									ShowExtDetail.context, "提示...",
									"正在校准...", true, true);
	
							proDialog.setCanceledOnTouchOutside(false);
	
							// 提交设置
							commandType = 0x13;
							commandWord = 0x00;
	
							// Calibration succeeds when bit 0x08 comes back set. getExtWorkState
							// skips that same bit for command 0x13, so it is not reported as busy.
							MaskStateWord = 0x08;
							SuccessStateWord = 0x08;
	
							new Thread(new adjustExtHandler()).start();
						}
					});
			    builder.show();
		    }
		    else
		    {
		    	AppUtility.ShowMessage(ShowExtDetail.context, getString(R.string.str_NeedApplyToUse), R.drawable.ic_action_about);
		    }

		}
	};

	/**
	 * Returns a comma-joined list of busy reasons taken from the state bits, or the empty literal
	 * when no reason applies. Bit 0x08 counts only for commands other than 0x13, and bit 0x10
	 * always counts. For example, 0x18 with command 0x11 yields both texts, without a trailing
	 * comma.
	 */
	private String getExtWorkState(byte stateword, byte commTypeCode) {
		String strRetInfo = "";

		// 状态字解析
		// 校准
		if (commTypeCode != 0x13) {
			if ((stateword & 0x08) == 0x08)
				strRetInfo += "在校准中,";
		}
		// 工程参数、设置
		if ((stateword & 0x10) == 0x10)
			strRetInfo += "在检查、回放或设置中,";

		// Removes the trailing comma that each appended reason carries.
		if (strRetInfo != "")
			strRetInfo = strRetInfo.substring(0, strRetInfo.length() - 1);

		return strRetInfo;
	}

	/**
	 * Writes the reply bits back into the shared element, so later toggles and redraws start from
	 * the confirmed state. The commTypeCode argument is not read.
	 */
	private void setExtWorkState(byte stateword, byte commTypeCode) {
		ShowExtDetail.element.setExtStartStop((stateword & 0x01) == 0x01);
		ShowExtDetail.element.setExtAutoManual((stateword & 0x02) == 0x02);

		ShowExtDetail.element.setExtCJ2StartStop((stateword & 0x04) == 0x04);
		ShowExtDetail.element.setExtCJ3StartStop((stateword & 0x80) == 0x80);
	}

	/**
	 * Runs one request and reply on a background thread, then posts the state byte. The fields it
	 * reads must be set before start is called.
	 */
	class adjustExtHandler implements Runnable {

		@Override
		public void run() {
			isSuccess = false;

			byte[] byIn = new byte[8];
			byte[] byOut = new byte[8];

			// 只有校验通过时才带回状态字
			byte stateWord = 0x00;

			// The frame is 0xCC 0xCC, the command type, three bytes copied from
			// DisplayExtInfo.paraAndCheckValueBuf, the command word, and a checksum.
			byOut[0] = (byte) 0xCC;
			byOut[1] = (byte) 0xCC;
			byOut[2] = commandType;
			byOut[3] = DisplayExtInfo.paraAndCheckValueBuf[3];
			byOut[4] = DisplayExtInfo.paraAndCheckValueBuf[4];
			byOut[5] = DisplayExtInfo.paraAndCheckValueBuf[5];

			byOut[6] = commandWord;

			// The checksum is the byte sum of frame bytes 2 to 6, wrapping modulo 256. For
			// example, 0x11 + 0x20 + 0x30 + 0x40 + 0x01 = 0xA2, and 0xF0 + 0x20 wraps to 0x10.
			byOut[7] = 0x00;
			for (int nIndex = 2; nIndex < 7; nIndex++) {
				byOut[7] += byOut[nIndex];
			}

			Socket socket = null;
			try {
				// 1、创建流的变量
				OutputStream out = null;
				DataOutputStream dataOut = null;

				DataInputStream dataIn = null;

				// 2、创建客户端的网络连接
				while (DisplayExtInfo.isTimerRunning) {
				}

				// This line is reached only after the empty loop sees
				// DisplayExtInfo.isTimerRunning false. Each command opens its own socket, which
				// the finally block closes.
				socket = new Socket(DisplayExtInfo.ServerIpAddress,
						DisplayExtInfo.SERVERPORT);

				if (socket.isConnected()) {
					// 3、创建传输数据的流变量
					out = socket.getOutputStream();
					dataIn = new DataInputStream(socket.getInputStream());
					dataOut = new DataOutputStream(out);

					// 4、准备要发送的数据
					dataOut.write(byOut);
					// 5、刷缓冲区，使命令向下发送
					dataOut.flush();

					// nRecvCount accumulates partial reads until the 8-byte reply is complete.
					int nRecvCount = 0;
					int nSegno = 0;

					int nCurrSec = Calendar.getInstance().get(Calendar.SECOND);
					int nOldSec = nCurrSec;

					while (true) {
						// The loop polls available() instead of blocking in read, so the timeout
						// check below runs on every pass.
						if (dataIn.available() > 0) {
							int realCount = dataIn.read(byIn, nRecvCount,
									8 - nRecvCount);

							if (realCount == -1) {
								sendByteRetInfo = "读取服务端数据出错!";
								break;
							} else {
								nRecvCount += realCount;
							}
						}

						if (nRecvCount == 8) {
							// The reply echoes the command with the high bit set. For example,
							// 0x11 is answered with 0x91 after the 0xCD 0xCD header.
							byte commCode = (byte) (commandType | 0x80);

							if (byIn[0] == (byte) 0xCD && byIn[1] == (byte) 0xCD
									&& byIn[2] == commCode) {
								// The checksum is recomputed over reply bytes 2 to 6 with the same
								// wrapping sum used for the request.
								byte checkVal = 0x00;
								for (int nIndex = 2; nIndex < 7; nIndex++) {
									checkVal += byIn[nIndex];
								}

								if (checkVal == byIn[7]) {
									stateWord = byIn[6];
									String strSetRet = getExtWorkState(byIn[6], commandType);
									// A busy reason fails the command before the mask is checked.
									// Otherwise, for example, mask 0x04 with state 0x05 gives 0x04
									// and matches a start of pump 2.
									if (strSetRet == "") {
										if ((MaskStateWord & byIn[6]) == SuccessStateWord) {
											sendByteRetInfo = "操作成功!";

											isSuccess = true;

											setExtWorkState(byIn[6],commandType);
										} else
											sendByteRetInfo = "操作失败!";
									} else {
										sendByteRetInfo = "操作失败! 当前分机：" + strSetRet;
									}
								} else {
									sendByteRetInfo = "接收到的数据校验和错误!";
								}
								// Any complete 8-byte reply ends the loop, whether or not it
								// passed.
								break;
							} else {
								sendByteRetInfo = "接收到的数据内容不正确!";
								break;
							}
						}

						// Timing counts changes of the clock's seconds field. The sixth change
						// makes nSegno 6 and ends the wait, roughly five to six seconds after
						// sending.
						nCurrSec = Calendar.getInstance().get(Calendar.SECOND);

						if (nOldSec != nCurrSec) {
							nSegno++;

							if (nSegno > 5) {
								sendByteRetInfo = "接收数据超时!";
								break;
							}

							nOldSec = nCurrSec;
						}
					}

					// 7、关闭输入输出流
					dataOut.close();
					dataIn.close();
				} else {
					sendByteRetInfo = "服务端系统不在线!";
				}
			} catch (Exception e) {
				// Connection and I/O errors replace the result text with the exception's message,
				// and isSuccess stays false.
				sendByteRetInfo = e.getMessage();

			} finally {
				try {
					if (socket != null)
						socket.close();
				} catch (Exception ex) {
					sendByteRetInfo = ex.getMessage();
				}
			}

			// The progress dialog is closed before the result is posted, so it never overlaps the
			// result dialog.
			if (proDialog != null) {
				proDialog.dismiss();
				proDialog = null;
			}

			// A new Message is created for each run. Its what field carries stateWord, which stays
			// 0 unless the checksum matched.
			Message msg = new Message();
			msg.what = stateWord;
			DisplayInfoHandler.sendMessage(msg);
		}
	}
}

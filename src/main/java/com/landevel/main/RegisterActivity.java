/*
 * Collects a user name, the password twice, a device number and a device name, and checks them
 * locally. It then saves them through ConSQL.SaveRegisterInfo on a worker thread. The click copies
 * the trimmed fields into instance fields that the worker reads, shows a progress dialog and
 * starts the thread. The worker sends its Result to registerHandler on the UI thread, which
 * dismisses the dialog and shows either the error or a success alert that closes the screen.
 * Cancel only finishes.
 */
package com.landevel.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.landevel.utility.AppUtility;
import com.landevel.utility.ConSQL;

/**
 * Registers a new user together with the first DTU, which must exist and be unregistered.
 */
public class RegisterActivity extends Activity {
	/**
	 * This activity, kept so the anonymous listeners and the handler can build dialogs on it.
	 */
	private Context context;
	private EditText view_userName, view_password, view_confirmPassword, view_deviceNo, view_deviceName;
	/**
	 * The click writes these before the worker starts and the worker reads them; Thread.start
	 * makes those writes visible to the new thread.
	 */
	private String userName, password, deviceNo, deviceName;
	private ProgressDialog proDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.register_activity);
		view_userName = (EditText) findViewById(R.id.reg_userName);
		view_password = (EditText) findViewById(R.id.reg_password);
		view_confirmPassword = (EditText) findViewById(R.id.reg_confirmPassword);
		view_deviceNo = (EditText) findViewById(R.id.reg_deviceNo);
		view_deviceName = (EditText) findViewById(R.id.reg_deviceName);
		findViewById(R.id.bt_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userName = view_userName.getText().toString().trim();
				// The password is trimmed as well, so outer spaces never reach the server and a
				// password of only spaces counts as empty.
				password = view_password.getText().toString().trim();
				deviceNo = view_deviceNo.getText().toString().trim();
				deviceName = view_deviceName.getText().toString().trim();
				if (validateRegisterForm(userName, password,
						view_confirmPassword.getText().toString().trim(), deviceNo, deviceName)) {
					// The back key can cancel this dialog (last argument true), but a touch
					// outside cannot. Cancelling only hides it: the worker still finishes and the
					// handler still runs.
					proDialog = ProgressDialog.show(context, "注册", "处理中,请稍后...", true, true);
					proDialog.setCanceledOnTouchOutside(false);
					new Thread(new registerDatabaseHandler()).start();
				}
			}
		});
		findViewById(R.id.bt_registerCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Runs off the UI thread so the blocking ConSQL call does not stall it; the Message carries
	 * the Result back.
	 */
	class registerDatabaseHandler implements Runnable {
		@Override
		public void run() {
			Message m = new Message();
			m.obj = new ConSQL().SaveRegisterInfo(userName, password, deviceNo, deviceName);
			registerHandler.sendMessage(m);
		}
	}

	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there and
	 * may touch dialogs and views.
	 */
	Handler registerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (proDialog != null)
				proDialog.dismiss();
			AppUtility.Result ret = (AppUtility.Result) msg.obj;
			// Any code but 1 is a failure, and resultMsg is shown as ConSQL wrote it.
			if (ret.resultCode != 1) {
				AppUtility.ShowMessage(context, "通知", ret.resultMsg, R.drawable.icon_alert);
			} else {
				// Not cancelable, so 确定 is the only way out; it finishes this screen.
				new AlertDialog.Builder(context).setCancelable(false).setTitle("提示...")
						.setMessage(ret.resultMsg + "请登录!")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
			}
		}
	};

	/**
	 * Collects every problem instead of stopping at the first, one per line, and shows them all in
	 * one toast. An empty name with mismatched passwords gives two lines. The last newline is cut
	 * before showing. Returns true only when no check added text.
	 */
	private boolean validateRegisterForm(String pUserName, String pPassword, String pConfirmPassword,
			String pDeviceNo, String pDeviceName) {
		StringBuilder sb = new StringBuilder();
		if (pUserName.length() < 1)
			sb.append(getText(R.string.suggust_userName) + "\n");
		if (pPassword.length() < 1)
			sb.append("密码不能为空!\n");
		// Both sides were trimmed, so "abc " and "abc" count as the same password.
		if (!pPassword.equals(pConfirmPassword))
			sb.append("两次输入的密码不一致!\n");
		if (pDeviceNo.length() < 1)
			sb.append(getText(R.string.suggust_deviceNo) + "\n");
		if (pDeviceName.length() < 1)
			sb.append(getText(R.string.suggust_deviceName) + "\n");
		if (sb.length() > 0) {
			Toast.makeText(this, sb.subSequence(0, sb.length() - 1), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}

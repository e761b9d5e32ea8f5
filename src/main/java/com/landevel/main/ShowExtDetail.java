/*
 * Detail screen for one unit picked from DisplayExtInfo's list. onCreate copies that unit and part
 * of the shared parameter buffer into public statics that the tab fragments read. It picks the
 * newer or older control and parameter fragments by the unit's version number, and wires five tab
 * views to swap fragments into detail_content. Rename and delete each ask first, run a ConSQL call
 * on a worker thread and pass the Result to a UI-thread Handler. A rename updates every list entry
 * of that DTU and the shown names; a delete asks the user to log in again.
 */
package com.landevel.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.landevel.utility.AppUtility;
import com.landevel.utility.ConSQL;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Detail screen of one unit, opened from DisplayExtInfo with the row in "ListView_Position". Its
 * tabs are the control, parameter, calibration value, curve and event log fragments, which read
 * the statics below; its menu renames or deletes the unit's DTU.
 */
public class ShowExtDetail extends FragmentActivity {
	/**
	 * Static so the fragments can read them directly. Every new detail screen overwrites them, so
	 * they describe the screen created last.
	 */
	public static Context context;
	public static ExtInfoElement element;
	/**
	 * The parameters of the last read reply: limits [0..3], supplementary-oxygen switch [4], high
	 * limit [5], force-open or period-2 switch [6], salinity [7], period-3 [8] and period-4 [9]
	 * switches.
	 */
	public static int[] paraArray = new int[10];
	/**
	 * PARA_INDEX[i] is the buffer position copied into paraArray[i]: paraArray[5], the high limit,
	 * comes from paraAndCheckValueBuf[13]. The copy loop runs over PARA_INDEX, so it must not be
	 * longer than paraArray.
	 */
	private static final int[] PARA_INDEX = { 6, 7, 8, 9, 10, 13, 14, 17, 24, 27 };
	public static String DtuExtName;
	/**
	 * The id that rename and delete send, shared by all extensions of one DTU.
	 */
	public static String currClientDTUId;
	public static String currServiceExpireDate;
	public static String currSimCardPhoneNo;
	public static String currSimCardExpireDate;
	private Fragment[] fragments;
	private ProgressDialog proDialog;
	/**
	 * Set on the UI thread before the rename worker starts; the worker and renameHandler both read
	 * it.
	 */
	private String newDtuName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// With no extras at all, getExtras() is null and this throws; a missing key reads as row
		// 0. The position must still index extInfoElements as it stood when the row was clicked.
		element = DisplayExtInfo.extInfoElements.get(getIntent().getExtras().getInt("ListView_Position"));
		// Copies values rather than sharing the buffer, so the fragments keep what was read at
		// open time even after a later read overwrites the buffer.
		for (int i = 0; i < PARA_INDEX.length; i++)
			paraArray[i] = DisplayExtInfo.paraAndCheckValueBuf[PARA_INDEX[i]];
		DtuExtName = getDtuExtName(element);
		currClientDTUId = element.getClientDTUId();
		currServiceExpireDate = formatDate(element.getServiceExpireDate());
		currSimCardPhoneNo = element.getSimCardPhoneNo();
		currSimCardExpireDate = formatDate(element.getSimCardExpireDate());
		setTitle(DtuExtName);
		setContentView(R.layout.show_ext_detail);

		// Only a version equal to VersionNo327 gets the ...2 control and parameter fragments;
		// every other version gets the older pair.
		boolean isVersion14 = element.getVersionNo() == DisplayExtInfo.VersionNo327;
		fragments = new Fragment[] { isVersion14 ? new FragmentControlExt2() : new FragmentControlExt(),
				isVersion14 ? new FragmentParaSet2() : new FragmentParaSet(), new FragmentCheck(),
				new FragmentCurveChart(), new FragmentAbout() };
		int[] tabs = { R.id.tab_control, R.id.tab_para, R.id.tab_check, R.id.tab_curve, R.id.tab_log };
		// Tab order must match the fragments array: tab_control shows fragments[0], tab_log shows
		// fragments[4]. The final local gives each listener its own fragment.
		for (int i = 0; i < tabs.length; i++) {
			final Fragment fragment = fragments[i];
			findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFragment(fragment);
				}
			});
		}
		showFragment(fragments[0]);
	}

	/** The unit's name as the list shows it: the DTU name, and the extension number when it has several. */
	public static String getDtuExtName(ExtInfoElement ext) {
		// With DTU "Pond", extension 2 and three devices, the result is "Pond-2号分机"; with one
		// device it is just "Pond". Any count but 1, zero included, gets the suffix.
		if (ext.getDeviceAmount() == 1)
			return ext.getClientDTUName();
		return ext.getClientDTUName() + "-" + ext.getExtIndex() + "号分机";
	}

	static String formatDate(Date date) {
		// A new formatter is made on every call, because SimpleDateFormat is not thread-safe; a
		// null date gives an empty string.
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	private void showFragment(Fragment fragment) {
		// Clicking the tab already shown does nothing, so the fragment is never replaced by
		// itself.
		if (fragment.isAdded())
			return;
		getSupportFragmentManager().beginTransaction().replace(R.id.detail_content, fragment).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.show_ext_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.MENU_RENAME:
			renameDtu();
			break;
		case R.id.MENU_DELETE:
			deleteDtu();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void renameDtu() {
		final EditText input = new EditText(this);
		input.setText(element.getClientDTUName());
		// The positive button is labelled 取消 and does nothing; the negative one, labelled 确定, does
		// the work. AppDriver.confirm depends on this.
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_action_edit).setTitle("修改设备名称")
				.setView(input).setPositiveButton("取消", null)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						newDtuName = input.getText().toString().trim();
						// A name that trims to nothing is refused before any call; the dialog
						// closes anyway.
						if (newDtuName.length() < 1) {
							Toast.makeText(context, getText(R.string.suggust_deviceName), Toast.LENGTH_SHORT).show();
							return;
						}
						proDialog = ProgressDialog.show(context, "修改名称", "处理中,请稍后...", true, true);
						proDialog.setCanceledOnTouchOutside(false);
						// The worker reads currClientDTUId and newDtuName, both set before it
						// starts.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Message m = new Message();
								m.obj = new ConSQL().UpdateClientDtuName(currClientDTUId, newDtuName);
								renameHandler.sendMessage(m);
							}
						}).start();
					}
				}).show();
	}

	Handler renameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (proDialog != null)
				proDialog.dismiss();
			AppUtility.Result ret = (AppUtility.Result) msg.obj;
			if (ret.resultCode == 1) {
				// Every extension of this DTU takes the new name, in the list as here.
				for (ExtInfoElement ext : DisplayExtInfo.extInfoElements)
					if (currClientDTUId.equals(ext.getClientDTUId()))
						ext.setClientDTUName(newDtuName);
				// element was taken from that list when this screen was created, so after the loop
				// it normally carries the new name.
				DtuExtName = getDtuExtName(element);
				setTitle(DtuExtName);
				// Each control fragment's label is updated only if it is not null.
				if (FragmentControlExt.text_DtuExtName != null)
					FragmentControlExt.text_DtuExtName.setText(DtuExtName);
				if (FragmentControlExt2.text_DtuExtName != null)
					FragmentControlExt2.text_DtuExtName.setText(DtuExtName);
			}
			// Success and failure both end in a message, with an info or an alert icon.
			AppUtility.ShowMessage(context, ret.resultMsg,
					ret.resultCode == 1 ? R.drawable.icon_info : R.drawable.icon_alert);
		}
	};

	private void deleteDtu() {
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_action_help).setCancelable(false)
				.setTitle("提示...").setMessage("确认删除设备 " + element.getClientDTUName() + " 吗?")
				.setPositiveButton("取消", null)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same progress pattern as rename: back can hide it, but the worker still
						// reports to deleteHandler.
						proDialog = ProgressDialog.show(context, "删除设备", "处理中,请稍后...", true, true);
						proDialog.setCanceledOnTouchOutside(false);
						new Thread(new Runnable() {
							@Override
							public void run() {
								Message m = new Message();
								m.obj = new ConSQL().DeleteDtuInfo(currClientDTUId);
								deleteHandler.sendMessage(m);
							}
						}).start();
					}
				}).show();
	}

	Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (proDialog != null)
				proDialog.dismiss();
			AppUtility.Result ret = (AppUtility.Result) msg.obj;
			if (ret.resultCode != 1) {
				AppUtility.ShowMessage(context, ret.resultMsg, R.drawable.icon_alert);
				return;
			}
			// As after adding a DTU: the list is out of date, so the user logs in again.
			new AlertDialog.Builder(context).setCancelable(false).setTitle("提示...")
					.setMessage("删除设备成功，请重新登录!")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Finishes the unit list as well as this screen, so the user leaves
							// both before logging in again.
							DisplayExtInfo.instance.finish();
							finish();
						}
					}).show();
		}
	};
}

/*
 * Shows the log events of the extension held in ShowExtDetail.element as a list. The first time
 * the view is built, a progress dialog opens and DisplayDetailHandler runs on a new thread. It
 * loads the entries through ConSQL by the client DTU id, stores them in logInfoElements and posts
 * an AppUtility.Result to showResultHandler. The handler closes the dialog and then shows either
 * an alert or a LogInfoAdapter over the loaded list. When the view is rebuilt after a successful
 * load, no query is made and a success result is posted directly, so the new ListView is bound to
 * the list already held.
 */
package com.landevel.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landevel.utility.AppUtility;
import com.landevel.utility.ConSQL;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FragmentAbout extends Fragment {
	private ListView view_loglist;
	private LogInfoAdapter logListAdpater = null;//日志事件适配器
	private ProgressDialog proDialog;

	private ArrayList<LogInfoElement> logInfoElements = new ArrayList<LogInfoElement>();//日志实体类

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.lay_about, null);
		view_loglist = (ListView) view.findViewById(R.id.loglist);
		// The adapter is set only after a load that returned at least one entry, so an empty or
		// failed load leaves it null and the next view creation queries again.
		if (logListAdpater == null) {
			proDialog = ProgressDialog.show(ShowExtDetail.context, "提示", "正在读取日志事件,请稍后...",
					true, true);
			proDialog.setCanceledOnTouchOutside(false);
			new Thread(new DisplayDetailHandler()).start();
		} else {
			// Sending a success code through the same handler rebinds the freshly inflated
			// ListView without a new query.
			Message msg = new Message();
			AppUtility.Result result = new AppUtility.Result();
			result.resultCode = 1;
			msg.obj = result;
			this.showResultHandler.sendMessage(msg);
		}
		return view;
	}

	/*
	 * 
	 * 显示当前分机的日志事件
	 */
	Handler showResultHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 关闭等待框
			if (proDialog != null) {
				proDialog.dismiss();
			}
			AppUtility.Result res = (AppUtility.Result) msg.obj;
			// resultCode 1 means the query returned a list, and any other code shows resultMsg;
			// the background thread sets 2 with a message on failure.
			if (res.resultCode != 1) {
				AppUtility.ShowMessage(ShowExtDetail.context, res.resultMsg,
						R.drawable.icon_alert);
			} else {
				// A successful but empty list leaves logListAdpater null and shows the no-logs
				// alert instead of an empty list.
				if (logInfoElements.size() > 0) {
					logListAdpater = new LogInfoAdapter(
							ShowExtDetail.context, logInfoElements);
					view_loglist.setAdapter(logListAdpater);
				} else {
					AppUtility.ShowMessage(ShowExtDetail.context, "当前分机没有事件日志!",
							R.drawable.icon_alert);
				}
			}

		}

	};

	public class LogInfoAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;
		List<LogInfoElement> elements;
		ViewHolder holder;

		public LogInfoAdapter(Context context, List<LogInfoElement> list) {
			this.context = context;
			this.elements = list;

		}

		public void refresh() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// The ViewHolder is kept in the row's tag so that recycled rows skip findViewById.
			if (convertView == null) {
				if (inflater == null)
					inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.log_list_child_item,
						parent, false);
				holder = new ViewHolder();

				holder.logContent = (TextView) convertView
						.findViewById(R.id.log_content);
				holder.logDateTime = (TextView) convertView
						.findViewById(R.id.log_datetime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LogInfoElement element = elements.get(position);

			// How the row text is built depends on the client version: for VersionNo327 it is
			// title, a space, then content, with a null part treated as empty (for example, a null
			// title and content "X" give " X"); for VersionNo326 it is the content alone; for any
			// other version it is blank.
			int clientversion = ShowExtDetail.element.getVersionNo();

			if (clientversion == DisplayExtInfo.VersionNo327) {
				String content = "";
				String title = "";
				if (element.getLogContent() != null) {
					content = element.getLogContent();
				}
				if (element.getLogTitle() != null) {
					title = element.getLogTitle();
				}
				holder.logContent.setText(title + " " + content);
			} else if (clientversion == DisplayExtInfo.VersionNo326) {

				holder.logContent.setText(element.getLogContent());

			} else {
				holder.logContent.setText("");
			}

			// A null time shows blank; otherwise it is formatted to the minute, without seconds.
			if (element.getLogDatetime() != null) {
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				holder.logDateTime.setText(format.format(element
						.getLogDatetime()));
			} else {

				holder.logDateTime.setText("");
			}

			return convertView;
		}

		class ViewHolder {

			TextView logContent;

			TextView logDateTime;
		}

	}

	/**
	 * 获取日志信息
	 */
	class DisplayDetailHandler implements Runnable {
		@Override
		public void run() {
			AppUtility.Result result = new AppUtility.Result();
			ConSQL sqlObj = new ConSQL();

			// This replaces the whole list field from the worker thread; a null return is the only
			// failure signal and becomes code 2.
			logInfoElements = sqlObj
					.GetLogInfoArray(ShowExtDetail.element.getClientDTUId());

			if (logInfoElements != null){
				result.resultCode = 1;
			} else {
				result.resultCode = 2;
				result.resultMsg = "获取日志失败!";
			}

			Message msg = new Message();
			msg.obj = result;
			// The handler does not read what, so -1 has no effect on the result handling.
			msg.what = -1;
			showResultHandler.sendMessage(msg);
		}
	}

}

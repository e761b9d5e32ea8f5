/*
 * Lists the log events of the extension in ShowExtDetail.element. A background
 * DisplayDetailHandler fetches the entries through ConSQL by the client DTU id, stores them in
 * logInfoElements and posts a Result to showResultHandler. The handler, which runs on the thread
 * that created it, dismisses the progress dialog, then alerts or binds a LogInfoAdapter. A view
 * rebuilt after a non-empty load reuses the held list by posting a success result instead of
 * querying.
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

public class FragmentAbout2 extends Fragment {
	private ListView view_loglist;
	private LogInfoAdapter logListAdpater = null;//日志事件适配器
	private ProgressDialog proDialog;

	private ArrayList<LogInfoElement> logInfoElements = new ArrayList<LogInfoElement>();//日志实体类

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.lay_about, null);
		view_loglist = (ListView) view.findViewById(R.id.loglist);
		// A null adapter means no non-empty load has finished yet, so the query runs again.
		if (logListAdpater == null) {
			proDialog = ProgressDialog.show(ShowExtDetail.context, "提示", "正在读取日志事件,请稍后...",
					true, true);
			proDialog.setCanceledOnTouchOutside(false);
			new Thread(new DisplayDetailHandler()).start();
		} else {
			// The success code is set here by hand so the handler binds the existing list to the
			// new ListView.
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
			// Code 1 comes from a non-null list, and 2 comes with a failure message from the
			// worker.
			if (res.resultCode != 1) {
				AppUtility.ShowMessage(ShowExtDetail.context, res.resultMsg,
						R.drawable.icon_alert);
			} else {
				// An empty list from a successful query gets an alert rather than an adapter, so
				// the next view creation reloads.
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

			// Row views are recycled; the holder stored in the tag keeps the two TextViews found
			// once per inflated row.
			if (convertView == null) {
				if (inflater == null)
					inflater = LayoutInflater.from(context);
				// holder is an adapter field rather than a local, so each call overwrites it with
				// the current row's holder.
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.log_list_child_item,
						null);
				holder.logContent = (TextView) convertView
						.findViewById(R.id.log_content);
				holder.logDateTime = (TextView) convertView
						.findViewById(R.id.log_datetime);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LogInfoElement element = elements.get(position);
			// Content is shown as stored, and the date is formatted to the minute with a new
			// formatter for each row.
			holder.logContent.setText(element.getLogContent());
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			holder.logDateTime.setText(format.format(element.getLogDatetime()));

			return convertView;
		}

		class ViewHolder {

			TextView logTitle;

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

			// The worker assigns the list field directly; null marks failure and sets code 2 with
			// a message.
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
			// The handler ignores what, so this value does not change how the result is handled.
			msg.what = -1;
			showResultHandler.sendMessage(msg);
		}
	}

}

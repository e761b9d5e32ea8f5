package com.landevel.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the service time dialog: each unit's name and the date its service ends.
 */
public class ServiceExpiresListAdapter extends BaseAdapter {
	private Context context;
	private List<ExtInfoElement> elements;

	public ServiceExpiresListAdapter(Context context, List<ExtInfoElement> elements) {
		this.context = context;
		this.elements = elements;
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
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.service_expires_item, parent, false);
		ExtInfoElement element = elements.get(position);
		((TextView) convertView.findViewById(R.id.service_dtu_name)).setText(ShowExtDetail.getDtuExtName(element));
		String date = "";
		if (element.getServiceExpireDate() != null)
			date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(element.getServiceExpireDate());
		((TextView) convertView.findViewById(R.id.service_expire_date)).setText(date);
		return convertView;
	}
}

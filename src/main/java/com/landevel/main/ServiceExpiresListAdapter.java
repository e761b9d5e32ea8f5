/*
 * Adapts a list of ExtInfoElement to rows of the service_expires_item layout. Each row gets the
 * unit's display name and its service end date as yyyy-MM-dd, both made by ShowExtDetail's static
 * helpers. The adapter keeps a reference to the caller's list, not a copy, so changes to that list
 * appear once the view refreshes.
 */
package com.landevel.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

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
		// The position doubles as the id, so ids move when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is given. Every field is set again below, so a reused
		// row keeps no old text.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.service_expires_item, parent, false);
		ExtInfoElement element = elements.get(position);
		((TextView) convertView.findViewById(R.id.service_dtu_name)).setText(ShowExtDetail.getDtuExtName(element));
		((TextView) convertView.findViewById(R.id.service_expire_date))
				.setText(ShowExtDetail.formatDate(element.getServiceExpireDate()));
		return convertView;
	}
}

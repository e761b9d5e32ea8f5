/*
 * Adapts a String array to spinner rows, drawing both the closed spinner and its drop-down entries
 * as blue 18sp text in the platform simple_spinner_item layout. It reuses a passed-in row view
 * when there is one.
 */
package com.landevel.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinnerAdapter extends ArrayAdapter<String> {
	String[] items ;
	Context context;
	public SpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
		items = objects;
		this.context = context;
	}	
	
	 /**
	  * Only the array that getView and getDropDownView read is replaced; the base adapter keeps
	  * its own list, which still sets the item count.
	  */
	 public void clearAllItems(){
			items = new String[0];
	 }
	 
	 public void addAllItems(String[] objects){
		 items = objects;			
	 }

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			 convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
		}
		
		// Text is set only when the array has entries, so an emptied array leaves the row view as
		// it was.
		if(items.length> 0){			 
			 TextView tv = (TextView) convertView.findViewById(android.R.id.text1);			 
			 tv.setText(items[position]);
			 tv.setTextColor(Color.BLUE);
			 tv.setTextSize(18f);
			 tv.setPadding(8, 8, 8, 8);
		}
		return convertView;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
		}

		if(items.length> 0){    			 
			 TextView tv = (TextView) convertView.findViewById(android.R.id.text1);			 
			 tv.setText(items[position]);
			 tv.setTextColor(Color.BLUE);   
			 tv.setTextSize(18f);		 
		}
		return convertView;
	}

}

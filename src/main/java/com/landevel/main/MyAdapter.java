/*
 * Turns a list of MyListItem into rows for a list widget: each row is a horizontal LinearLayout
 * with the item's name and a second text view holding its pcode, hidden from view. getView builds
 * a new MyAdapterView for the item at the given position each time it is asked.
 */
package com.landevel.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class MyAdapter extends BaseAdapter{
    private Context context;
    private List<MyListItem> myList;

    /**
     * Keeps the caller's list by reference, so changes to it show through getCount and getItem
     * once the list widget refreshes.
     */
    public MyAdapter(Context context, List<MyListItem> myList) {
        this.context = context;
        this.myList = myList;
    }
    @Override
    public int getCount() {
        return myList.size();
    }

    @Override
    public Object getItem(int position) {
        return myList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when items before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyAdapterView av = null;
        MyListItem item = myList.get(position);
        av = new MyAdapterView(this.context, item);
        return av;
    }
	/**
	 * Row view: text views 300 pixels wide with 1-pixel margins on every side, placed side by
	 * side.
	 */
	class MyAdapterView extends LinearLayout{
        public static final String LOG_TAG = "MyAdapterView";

        public MyAdapterView(Context context, MyListItem item) {
            super(context);
            //需要指定布局方向以便内部的 component 能够横向放置
            this.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams params = new LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(1, 1, 1, 1);

            TextView tv = new TextView(context);
            tv.setText(item.getName());
            addView(tv,params);

            LayoutParams params2 = new LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.setMargins(1, 1, 1, 1);

            TextView pcode = new TextView(context);
            pcode.setText(item.getPcode());

            addView(pcode,params2);
            // GONE keeps pcode in the row's view tree while taking no space on screen, so only the
            // name is visible.
            pcode.setVisibility(View.GONE);
        }
    }
}

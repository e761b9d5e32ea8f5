/*
 * Shows six calibration values decoded from bytes 18 to 23 of DisplayExtInfo.paraAndCheckValueBuf
 * when the extension reports an online state, and an offline layout otherwise.
 */
package com.landevel.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

//校准值页
public class FragmentCheck extends Fragment {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This registers the fragment for options menu callbacks.
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = null;
		
		// getExtState decides the layout: true fills the calibration fields, false inflates the
		// offline view with no fields set.
		if (ShowExtDetail.element.getExtState()){
			view = inflater.inflate(R.layout.lay_check, null);
			
			EditText checkValue1 = (EditText) view.findViewById(R.id.checkValue1);
			EditText checkValue2 = (EditText) view.findViewById(R.id.checkValue2);
			EditText checkValue3 = (EditText) view.findViewById(R.id.checkValue3);
			EditText checkValue4 = (EditText) view.findViewById(R.id.checkValue4);
			EditText checkValue5 = (EditText) view.findViewById(R.id.checkValue5);
			EditText checkValue6 = (EditText) view.findViewById(R.id.checkValue6);
			
			ImageView separateLine6 = (ImageView) view.findViewById(R.id.separateLine6);
			LinearLayout linearLayout6 = (LinearLayout) view.findViewById(R.id.linearLayout6);
				
				// The sixth row and its separator are made visible each time the check layout is
				// shown.
				separateLine6.setVisibility(View.VISIBLE);
				linearLayout6.setVisibility(View.VISIBLE);
				
				TextView  checkValueLable4 = (TextView)view.findViewById(R.id.checkValueLable4);
				TextView  checkValueLable5 = (TextView)view.findViewById(R.id.checkValueLable5);
				checkValueLable4.setText("灵敏度");
				checkValueLable5.setText("准确度");

				int checkValue_index;
				
				// Masking with 0x00ff reads the signed byte as 0 to 255; for example, byte -1
				// gives 255 and is shown as 25.5.
				checkValue1.setText(String.valueOf(
						(DisplayExtInfo.paraAndCheckValueBuf[18] & 0x00ff)/10.0));
				
				checkValue2.setText(String.valueOf(
						DisplayExtInfo.paraAndCheckValueBuf[19] & 0x00ff));
				
				checkValue_index = DisplayExtInfo.paraAndCheckValueBuf[20] & 0x00ff;
				checkValue3.setText(String.valueOf(checkValue_index/10.0));
				

				// 按字节取值范围分段解码：200以上为整数，100~199按4倍步长从100起，其余按0.1精度
				int flag_4_5 = DisplayExtInfo.paraAndCheckValueBuf[21] & 0x00ff;
				// Worked examples: 250 gives 50, 150 gives 100 + 50*4 = 300, and 75 gives 7.5.
				if (flag_4_5 > 199){
					flag_4_5 = flag_4_5 - 200;
					checkValue4.setText(String.valueOf(flag_4_5));
				} else if (flag_4_5 > 99){
					flag_4_5 = flag_4_5 - 100;
					checkValue4.setText(String.valueOf(100 + flag_4_5*4));
				} else {
					checkValue4.setText(String.valueOf(flag_4_5/10.0));
				}
				
				
				checkValue_index = DisplayExtInfo.paraAndCheckValueBuf[22] & 0x00ff;
				checkValue5.setText(String.valueOf(checkValue_index/10.0));
				
				
				checkValue_index = DisplayExtInfo.paraAndCheckValueBuf[23] & 0x00ff;
				// The sixth value is offset by 50, so a stored 30 shows as 80.
				checkValue6.setText(String.valueOf(checkValue_index+50));
				
			
		} else {
			view = inflater.inflate(R.layout.lay_offline, null);
		}
		
		return view;
	}
}

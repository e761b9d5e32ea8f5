/*
 * Edits the shared DisplayExtInfo.userinfo record. onCreate fills the user code and phone boxes
 * from it and starts the alert limit spinner at its stored index. Spinner choices write the index
 * back at once, while the text boxes are copied in only when Save is pressed. Save validates the
 * form, shows a progress dialog and hands the record to ConSQL on a worker thread. The result
 * returns as a Message to saveUserInfoHandler on the UI thread, which either reports the error or
 * closes the screen.
 */
package com.landevel.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.landevel.utility.AppUtility;
import com.landevel.utility.ConSQL;

import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends Activity {

	private Context context;
	private EditText edit_UserCode,edit_MobilePhone;
	private Spinner sp_AlertOxLimit;
	
	private Button bt_save,bt_cancel;
	
	/**
	 * Display strings for the alert limit spinner; entry i matches alertOxLimit_value[i], and the
	 * stored AlertOxLimitIndex (0 to 20) indexes both arrays.
	 */
	public static String[] alertOxLimit_list = new String[] {"0","0.5","1.0","1.5","2.0","2.5","3.0","3.5","4.0",
		"4.5","5.0","5.5","6.0","6.5","7.0","7.5","8.0","8.5","9.0","9.5","9.9"};
	public static float[] alertOxLimit_value = new float[] {0,0.5f,1f,1.5f,2f,2.5f,3f,3.5f,4f,
		4.5f,5f,5.5f,6f,6.5f,7f,7.5f,8f,8.5f,9f,9.5f,9.9f};	
	
	ProgressDialog proDialog;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_info);
		this.context = this;

		// Views must be found before setListener attaches handlers to the buttons, or those fields
		// would still be null.
		this.findViews();  	
		
		this.setListener();

		this.edit_UserCode.setText(DisplayExtInfo.userinfo.UserCode);
		this.edit_MobilePhone.setText(DisplayExtInfo.userinfo.MobilePhone);
        this.initSpProvice();
	}
	private void initSpProvice() {

        DBManager dbManager = new DBManager(this.context);
        dbManager.openDatabase();

        SQLiteDatabase db = dbManager.getDatabase();
        List<MyListItem> provinceList = new ArrayList<MyListItem>();
        String sql = "select * from provinces";
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(sql,null);
            cursor.moveToFirst();

            // The loop stops on the last row without reading it, so the final row is read once
            // more after the loop; with no rows, the first column read throws and the catch
            // ignores it.
            while(!cursor.isLast()){
                String code = cursor.getString(cursor.getColumnIndex("_id"));
                byte[] nameBytes = cursor.getBlob(1);
                String province = new String(nameBytes, "utf-8");

                MyListItem item = new MyListItem();
                item.setName(province);
                item.setPcode(code);
                provinceList.add(item);

                cursor.moveToNext();
            }
            String code = cursor.getString(cursor.getColumnIndex("_id"));
            byte[] nameBytes = cursor.getBlob(1);
            String province = new String(nameBytes, "utf-8");

            MyListItem item = new MyListItem();
            item.setName(province);
            item.setPcode(code);
            provinceList.add(item);
        }catch(Exception e){

        }finally{
            // The cursor and the database are closed whatever happened in the try.
            if (cursor != null) cursor.close();
            db.close();
        }



    }

    
    private void findViews(){
    	this.edit_UserCode = (EditText)findViewById(R.id.edit_UserCode);    	
    	this.edit_MobilePhone = (EditText)findViewById(R.id.edit_MobilePhone);    	
    	this.sp_AlertOxLimit = (Spinner)this.findViewById(R.id.sp_AlertOxLimit);

    	this.bt_save = (Button)findViewById(R.id.bt_save);
    	this.bt_cancel = (Button)findViewById(R.id.bt_cancel);
    	
    	SpinnerAdapter adapter = new SpinnerAdapter(this.context,android.R.layout.simple_spinner_item,alertOxLimit_list);    	     	
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	this.sp_AlertOxLimit.setAdapter(adapter);
    	this.sp_AlertOxLimit.setSelection(DisplayExtInfo.userinfo.AlertOxLimitIndex,true);
    	this.sp_AlertOxLimit.setOnItemSelectedListener(new SpinnerAlertOxLimitOnSelectedListener());     	
    }
    
    private void setListener(){    	
		this.bt_save.setOnClickListener(this.submitListener);
		this.bt_cancel.setOnClickListener(this.cancelListener);
    }    

        
	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {		
			// The trimmed values go into the shared record before validation, so they stay there
			// even when the form is rejected.
			DisplayExtInfo.userinfo.UserCode = edit_UserCode.getText().toString().trim();			
			DisplayExtInfo.userinfo.MobilePhone = edit_MobilePhone.getText().toString().trim();
			
			if(!validateForm(DisplayExtInfo.userinfo)) return;
			
			// Back can cancel the dialog but a touch outside cannot; otherwise it is dismissed
			// when the save result arrives.
			proDialog = ProgressDialog.show(context, "提示...", "正在保存用户信息，请稍后...", true,true);  
			proDialog.setCanceledOnTouchOutside(false);
			
			new Thread(new saveUserInfoDatabaseHandler()).start();			
		}
	};
	
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and may touch
	 * dialogs; msg.obj is the AppUtility.Result from the worker, and resultCode 1 means success.
	 */
	Handler saveUserInfoHandler = new Handler(){		
		@Override
		public void handleMessage(Message msg){
			
			if(proDialog != null) proDialog.dismiss();		
			
			AppUtility.Result retResult = (AppUtility.Result)msg.obj;
			
			if(retResult.resultCode != 1){
				ShowMessage(retResult.resultMsg,true); 
			}else{
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setCancelable(false);
				b.setTitle("提示...");
				b.setMessage("保存用户信息成功!");
				b.setPositiveButton("确定", new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {							
						finish();
					}
				});
				b.show(); 
			}
		}
	};
	
	class saveUserInfoDatabaseHandler implements Runnable{		
		@Override
		public void run(){ 
			Message message=new Message();			
			// The whole shared record is saved, including the spinner index set by the selection
			// listener.
			message.obj = new ConSQL().SaveUserInfo(DisplayExtInfo.userinfo);  
			saveUserInfoHandler.sendMessage(message);
	    }
	}
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {					 
			finish();						
		}
	};		
	
	/**
	 * Each message ends in a newline and subSequence drops the last one, so a lone empty-account
	 * message shows without a trailing break; an empty user code after trimming returns false.
	 */
	private boolean validateForm(UserInfoClass df){		
		StringBuilder sbkMessage = new StringBuilder();
		
		if(df.UserCode.length() < 1){
			sbkMessage.append("用户帐号不能为空!\n");		
		}
		
		
		if(sbkMessage.length()> 0){
			Toast.makeText(context,sbkMessage.subSequence(0, sbkMessage.length() - 1), Toast.LENGTH_SHORT).show();	
			return false;
		}else{
			return true;
		}
	}
	
	
	private void ShowMessage(String msg,boolean isError){
		AlertDialog.Builder b = new AlertDialog.Builder(this.context);
		b.setCancelable(false);
		b.setTitle("提示...");
		
		// Errors get the error icon and anything else gets the alert icon; the OK button has no
		// listener and only closes the dialog.
		if(isError) b.setIcon(R.drawable.icon_error); else b.setIcon(R.drawable.icon_alert);				
		
		b.setMessage(msg);
		b.setPositiveButton("确定", null);
		b.show(); 
	} 

	class SpinnerAlertOxLimitOnSelectedListener implements AdapterView.OnItemSelectedListener {		 
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {	    	
	        // The position is stored at once but reaches the database only when Save is pressed.
	        DisplayExtInfo.userinfo.AlertOxLimitIndex = pos;
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {	        
	    }
	}
	/**
	 * Holder for the edited values; AlertOxLimitIndex defaults to 0, the "0" entry of the limit
	 * list.
	 */
	public static class UserInfoClass{
		public String UserCode,MobilePhone;
		public int AlertOxLimitIndex = 0;
	}
	
}

/*
 * Runs the login screen: on create it binds the views, refills the saved user name and password,
 * wires the buttons, and starts a worker thread that resolves the server domain to an IP and then
 * checks for updates. Submitting valid input shows a progress dialog and validates the credentials
 * on another worker thread through ConSQL. Success opens DisplayExtInfo with the user name and
 * server IP, while failure is posted to loginHandler on the UI thread. Update checks run on their
 * own thread and report through updateHandler, which chooses between an update dialog, an
 * up-to-date notice or a push message. SharedPreferences hold the remembered login and a skipped
 * version with its skip time.
 */
package com.landevel.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landevel.update.UpdateInfo;
import com.landevel.update.UpdateInfoService;
import com.landevel.utility.AppUtility;
import com.landevel.utility.ConSQL;

import java.net.InetAddress;

/**
 * 该类是登陆界面，用户输入登陆信息进入到登陆主界面
 *
 */

public class LoginActivity extends Activity{
	//当前Activity的实例
	public static LoginActivity instance;
	/**
	 * Copied into the failure message by loginDatabaseHandler and read back by loginHandler; when
	 * true the toast reports a network problem and ValidateLocalLogin keeps the stored password.
	 */
	private boolean isNetError;
	//登陆返回值
	private int loginRetValue;
	/**
	 * Message text from the validation result, shown as the toast when the failure is not a
	 * network error.
	 */
	private String loginRetInfo;
	//共享参数名,记住登录密码
	private final String SHARE_LOGIN_TAG = "MAP_SHARE_LOGIN_TAG";
	//共享参数,登录名与密码
	private String userName;
	private String password;
	/**
	 * Keys inside the SHARE_LOGIN_TAG preferences file; initView treats an empty value under the
	 * password key as no remembered password.
	 */
	private String SHARE_LOGIN_USERNAME = "MAP_LOGIN_USERNAME";
	private String SHARE_LOGIN_PASSWORD = "MAP_LOGIN_PASSWORD";
	//视图中的相对应的各个控件
	private EditText view_userName;
	private EditText view_password;
	private Button view_loginSubmit,view_loginExit;
	private CheckBox view_rememberMe;
	public static final String ServerDomainName = "www.app-server.example";
	/**
	 * Set by getServerDomainNameHandler at startup; it is null until resolution succeeds and is
	 * reset to null when the lookup result has no usable slash.
	 */
	public static String ServerIpAddress;

    /**
     * ProgressDialog 加载数据框
     */ 
	private ProgressDialog proDialog;
	/**
	 * Last update information fetched by checkUpdate; updateHandler and showUpdateDialog read it,
	 * so they rely on a check having completed first.
	 */
	private UpdateInfo info;
	private final String SKIP_VERSION_TAG = "SKIP_VERSION_TAG";

	/**
	 * Writes an empty string instead of removing the key, which initView reads as no saved
	 * password, so the remember-me box stays unticked on the next start.
	 */
	private void clearSharePassword() {
		SharedPreferences settings = getSharedPreferences(SHARE_LOGIN_TAG, MODE_PRIVATE);
		settings.edit().putString(SHARE_LOGIN_PASSWORD,"").commit();
	}

	private void saveSkippedVersion(String version) {
		SharedPreferences settings = getSharedPreferences(SKIP_VERSION_TAG, MODE_PRIVATE);
		long time = System.currentTimeMillis();
		settings.edit().putString("SKIPPED_VERSION", version).putLong("SKIP_TIME", time).commit();
	}
	
	/**
	 * True only when the stored version equals version and was skipped within 30 days;
	 * 30*24*60*60*1000L is 2,592,000,000 ms, larger than an int can hold, so the trailing L keeps
	 * the last multiplication in long. A version skipped 31 days ago is cleared and the dialog
	 * shows again.
	 */
	private boolean isVersionSkipped(String version) {
		SharedPreferences settings = getSharedPreferences(SKIP_VERSION_TAG, MODE_PRIVATE);
		String v = settings.getString("SKIPPED_VERSION", "");
		long l = settings.getLong("SKIP_TIME", 0);
		
		if(!v.equals(version))
			return false;
		
		long time = System.currentTimeMillis();
		if(time - l > 30*24*60*60*1000L) {
			clearSkippedVersion();
			return false;
		} 

		return true;
	}
	
	private void clearSkippedVersion() {
		SharedPreferences settings = getSharedPreferences(SKIP_VERSION_TAG, MODE_PRIVATE);
		settings.edit().remove("SKIPPED_VERSION").remove("SKIP_TIME").commit();
	}
	
	/**
	 * Runs on the UI thread and receives only failed logins from loginDatabaseHandler, through the
	 * Bundle keys isNetError, loginRetValue and loginRetInfo.
	 */
	@SuppressLint("HandlerLeak")
	Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isNetError = msg.getData().getBoolean("isNetError");
			loginRetValue = msg.getData().getInt("loginRetValue");
			loginRetInfo = msg.getData().getString("loginRetInfo");
			if (proDialog != null)
				proDialog.dismiss();			
			if(isNetError) {
				Toast.makeText(instance, "登陆失败, 请检查您网络连接!",
						Toast.LENGTH_SHORT).show();
			} else {
				// A non-network failure shows the server's message, and any return value other
				// than 1 also wipes the saved password.
				Toast.makeText(instance,loginRetInfo,Toast.LENGTH_SHORT).show();
				//登陆失败要删除保存(SharedPreferences)的密码
				if (loginRetValue != 1)
					clearSharePassword();
			}
		}
	};
    /**
     *
     * 	在后台线程中通过域名取得服务器IP地址并赋予 ServerIpAddress,成功后检查升级
     *
     * */
	
	class getServerDomainNameHandler implements Runnable{
		@Override
		public void run() {
			
			try {
				// Gives this worker thread a Looper, which Android requires before a Handler can
				// be created on it.
				Looper.prepare();
				
				//取出域名对应的IP
				ServerIpAddress = InetAddress.getByName(ServerDomainName).toString();

				if(ServerIpAddress.indexOf("/")>0){
					ServerIpAddress = ServerIpAddress.substring(ServerIpAddress.indexOf("/")+1);
					checkUpdate(0);
				}
				else{
					ServerIpAddress = null;
					AppUtility.ShowMessage(instance,"通过域名取得的IP不正确!",R.drawable.icon_alert );
				}
			}catch (Exception e) {
				AppUtility.ShowMessage(instance,"获取域名对应的IP地址失败!",R.drawable.icon_error);
			}
		}
	} 
	//在后台线程中验证登陆信息
	class loginDatabaseHandler implements Runnable{
		@Override
		public void run() {
			// Trimmed, matching the empty checks in isUserNameAndPwdValid, and kept in the fields
			// for the success intent.
			userName = view_userName.getText().toString().trim();
			password = view_password.getText().toString().trim();
			AppUtility.Result result = ValidateLocalLogin(userName,password);			
			proDialog.dismiss();

			// Only resultCode 1 counts as success; the activity is finished so going back does not
			// return to the login screen.
			if (result.resultCode == 1) {
				Intent intent = new Intent();
				intent.setClass(instance, DisplayExtInfo.class);
				Bundle bd = new Bundle();
				bd.putString("MAP_USERNAME",userName);
				bd.putString("MAP_SERVERIP",ServerIpAddress);
				intent.putExtras(bd);
				startActivity(intent);
				finish();
			} else {
				//登陆结果通过Bundle传到handleMessage
				Message msg = new Message();  
				Bundle bd = new Bundle();	
				bd.putBoolean("isNetError", isNetError);
				bd.putInt("loginRetValue", result.resultCode);
				bd.putString("loginRetInfo", result.resultMsg);
				msg.setData(bd);
				loginHandler.sendMessage(msg);
			}		
		}
	}
	
	//如果用户在登陆界面点击提交事件
	private View.OnClickListener submitListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			//验证输入内容合法性
			boolean isUserNameAndPwdValid = isUserNameAndPwdValid();
			if(isUserNameAndPwdValid) {
				// Cancelable with back but not by touching outside; loginDatabaseHandler dismisses
				// it once validation returns.
				proDialog = ProgressDialog.show(instance, "提示", "连接中, 请稍后...", true,
						true);
				proDialog.setCanceledOnTouchOutside(false);
				//连接操作耗时,需要启动一个线程去执行耗时的连接操作
				new Thread(new loginDatabaseHandler()).start();
			}
		}
	};
	
	/**
	 * Must run after findViewsById, since every listener is attached to a view field that method
	 * fills.
	 */
	private void setListener() {
		view_loginSubmit.setOnClickListener(submitListener);		
		//登陆界面注册监听事件
		TextView  registerLink = (TextView)findViewById(R.id.register_link);
		registerLink.setOnClickListener(registerListener);			
		view_loginExit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//	记住密码复选框
		view_rememberMe.setOnCheckedChangeListener(rememberMeListener);		
		//系统升级
		TextView updateLink = (TextView)findViewById(R.id.update_version);
		updateLink.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//手工点击升级按钮,总是要弹出升级提示的
				checkUpdate(1);
			}
		});
	}
	
	/**
	 * Posts one message to updateHandler: what 0 on failure with the description in obj, 1 for a
	 * manual check and 2 for the automatic one, with isDispInfo in arg1 so the handler can force
	 * the dialog. An exception is only printed, and then no message is sent.
	 */
	private void checkUpdate(final int isDispInfo){
		new Thread(){
			@Override
			public void run() {
				try {
					// Kept in a field because updateHandler and downFile call the same service
					// after this thread ends.
					updateInfoService = new UpdateInfoService(instance);
					//得到升级信息
					info = updateInfoService.getUpDateInfo();  //检查升级
					//通过handler在UI线程中显示结果
					Message msg = new Message();
					msg.obj = info.getDescription();
					//获取升级信息成功
					if (info.getIsSuccess()) {
						if (isDispInfo == 1)
							msg.what = 1;
						else
							msg.what = 2;
					} else
						msg.what = 0;
					msg.arg1 = isDispInfo;
					updateHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * A skipped version suppresses the dialog unless ForceUpgrade; e.g. the automatic check (arg1
	 * 0) for a version skipped yesterday shows nothing, while the manual link (arg1 1) still shows
	 * it. The dialog is not cancelable, so one button must be chosen: the positive opens
	 * info.getUrl in a viewer, the negative records the version with the current time.
	 */
	private void showUpdateDialog(boolean ForceUpgrade){
		final String version = info.getVersion();
		if (!ForceUpgrade && isVersionSkipped(version)) {
			return ;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_warining);
		builder.setTitle("提示");
		builder.setMessage(info.getDescription());
		builder.setCancelable(false);
		//push new version
		builder.setPositiveButton("去升级", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = info.getUrl();
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            	instance.startActivity(intent); 
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveSkippedVersion(version);
			}
		});
		
		builder.create().show();
	}
	
	private void showUpdateDialog() {
		showUpdateDialog(false);
	}
	UpdateInfoService updateInfoService;	
	@SuppressLint("HandlerLeak")
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 shows the failure text from obj. Otherwise a needed update shows the dialog,
			// forced for manual checks; with no update, a manual check reports up to date, and an
			// automatic one shows the push message only when getIsPushMessage is "1".
			if (msg.what != 0) {
				if (updateInfoService.isNeedUpdate()) {
					boolean force = (msg.arg1 == 1);
					showUpdateDialog(force);
				} else if (msg.what == 1) {
					AppUtility.ShowMessage(instance,
							"已经是最新版本,不需要升级。", R.drawable.icon_info);
				}else if ("1".equals(info.getIsPushMessage())) {
					AppUtility.ShowMessage(instance,
							info.getMessageContent(), R.drawable.icon_alert);
				}
			} else {
				AppUtility.ShowMessage(instance,(String)msg.obj,R.drawable.icon_alert);
			}
		}
	};
	
	/**
	 * Replaces proDialog with a horizontal bar starting at 0 and hands it, with updateHandler, to
	 * downLoadFile, so checkUpdate must have created updateInfoService first.
	 */
	void downFile(final String url){
		proDialog = new ProgressDialog(instance);   
		proDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);   
		proDialog.setTitle("正在下载");   
		proDialog.setMessage("请稍候...");   
		proDialog.setProgress(0);   
		proDialog.show();
		updateInfoService.downLoadFile(url,proDialog,updateHandler);			
		
	}
	
	private View.OnClickListener registerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {				
			Intent intent = new Intent();
			intent.setClass(LoginActivity.instance, RegisterActivity.class);
			startActivity(intent);
		}
	};
	
	//记住密码复选框点击事件
	private CompoundButton.OnCheckedChangeListener rememberMeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		}
	};
    
	private boolean isRememberMe()
	{
		if(view_rememberMe.isChecked())
			return true;
		else
			return false;
	}
	
	/**
	 * The user name is checked first, so with both fields empty only the account toast shows and
	 * focus goes there; input of spaces alone counts as empty.
	 */
	public boolean isUserNameAndPwdValid() {
		if (view_userName.getText().toString().trim().equals("")) {
			Toast.makeText(this, "帐号不能为空!", Toast.LENGTH_SHORT).show();
			view_userName.requestFocus();
			return false;
		} else if (view_password.getText().toString().trim().equals("")) {
			Toast.makeText(this, "密码不能为空!", Toast.LENGTH_SHORT).show();
			view_password.requestFocus();
			return false;
		} else {
			return true;
		}
	}
	//根据id获取视图中的控件
	private void findViewsById() {
		view_userName = (EditText) findViewById(R.id.loginUserNameEdit);
		view_password = (EditText) findViewById(R.id.loginPasswordEdit);
		view_rememberMe = (CheckBox) findViewById(R.id.loginRememberMeCheckBox);
		//通过findViewById方法获取ID为bt_loginSubmit的Button
		view_loginSubmit = (Button) findViewById(R.id.bt_loginSubmit);
		//通过findViewById方法获取ID为bt_loginExit上的Button
		view_loginExit = (Button) findViewById(R.id.bt_loginExit);

	}
	//显示出系统已经记住的用户信息
	private void initView(boolean isLogined) {
		//每个应用程序都有自己的SharedPreferences配置文件，通过Context的getSharedPreferences方法初始化一个SharedPreferences。
		SharedPreferences sharedata = LoginActivity.this.getSharedPreferences(SHARE_LOGIN_TAG,MODE_PRIVATE);
		// A saved user name is filled in by itself; a non-empty saved password also fills the
		// field and ticks remember-me.
		String userName0 = sharedata.getString(SHARE_LOGIN_USERNAME,"");
		String pswd0 = sharedata.getString(SHARE_LOGIN_PASSWORD,"");
		if(!"".equals(userName0))			
			view_userName.setText(userName0);
		//防止用户第一次启动没有密码
		if(!"".equals(pswd0)){
			view_password.setText(pswd0);
			view_rememberMe.setChecked(true);
		}
	}
	/**
	 * Stores the untrimmed field text, while validation used trimmed values; each flag commits its
	 * own edit.
	 */
	private void saveSharePreferences(boolean isRememberUserName,boolean isRememberPwd){
		SharedPreferences settings = getSharedPreferences(SHARE_LOGIN_TAG,MODE_PRIVATE);
		if(isRememberUserName)
		{
			settings.edit().putString(SHARE_LOGIN_USERNAME, view_userName.getText().toString()).commit();//操作的是数值
		}
		if(isRememberPwd)
		{
			settings.edit().putString(SHARE_LOGIN_PASSWORD, view_password.getText().toString()).commit();//操作的是数值
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: instance is set before any thread or handler uses it,
		// requestWindowFeature must come before setContentView, and the views are found before
		// initView and setListener touch them. The network check only warns, and the domain lookup
		// starts either way.
		super.onCreate(savedInstanceState);
		//instance是LoginActivite对象
		instance = this;
		//通过requestWindowFeature()方法来启用窗口特征
		requestWindowFeature(Window.FEATURE_NO_TITLE);//自动隐藏标题栏
		setContentView(R.layout.login_activity);//将Activity与一个View绑定起来
		findViewsById();
		initView(false);
		setListener();
		//检查网络是否可以连接
		if (!AppUtility.isNetworkConnect(this)) {
			Toast.makeText(instance, "网络连接不可用，请稍后重试!",
					Toast.LENGTH_SHORT).show();
		}
		//启动时获取域名对应的服务器Ip
		new Thread(new getServerDomainNameHandler()).start();

	}
	/**
	 * Runs on the login worker thread. On success the user name is saved in both branches and the
	 * password only when remember-me is ticked; a failure not flagged as a network error wipes the
	 * password. The last check clears it whenever the box is unticked, which removes a password
	 * saved by an earlier login.
	 */
	private AppUtility.Result ValidateLocalLogin(String userName, String pswd) {
		ConSQL conSQL = new ConSQL();
		AppUtility.Result result = conSQL.IsValidUser(userName,  pswd);
        if (result.resultCode == 1) {
			if (isRememberMe())
				saveSharePreferences(true, true);
			else
				saveSharePreferences(true, false);
		} else if (!isNetError)
			clearSharePassword();
		
		if (!view_rememberMe.isChecked())
			clearSharePassword();
		
		return result;
	}
}

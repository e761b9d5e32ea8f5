/*
 * Checks for a newer APK and installs it. getUpDateInfo reads update.txt from GetServerUrl's base,
 * splits it on '&' and stores the result in updateInfo. isNeedUpdate then compares that with the
 * installed versionName, so getUpDateInfo must run first. downLoadFile saves the package to
 * external storage on a worker thread while advancing the passed ProgressDialog. It then posts to
 * the passed Handler, which shows the error or calls update to launch the installer.
 */
package com.landevel.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.landevel.main.R;
import com.landevel.utility.AppUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateInfoService {
	Context context;
	UpdateInfo updateInfo ;
	
	private String downloadFileName = "update.apk";
	ProgressDialog progressDialog;
	Handler handler;
	

	public UpdateInfoService(Context context) {
		this.context = context;
	}

	/**  * 请求URL，获取配置文件,然后把配置文件信息返回给UpdateInfo类  *  
	 * @return  
	 * @throws Exception *  
	   */
	public UpdateInfo getUpDateInfo() throws Exception {
		String path = GetServerUrl.getUrl()+"/update.txt";
		UpdateInfo info = new UpdateInfo();
		// Success is assumed up front; every catch below clears it and sets a description the
		// caller can show.
		info.setIsSuccess(true);
		StringBuffer sb = new StringBuffer();
		String line = null;		
		BufferedReader buffer = null;
		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15 * 1000);//设置连接主机超时
			conn.setReadTimeout(15 * 1000);//设置从主机读取数据超时
			// The response is decoded as GBK and its lines are joined with no separator, so line
			// breaks inside the file are lost.
			buffer = new BufferedReader(new InputStreamReader(conn.getInputStream(),"gbk")); 
			while ((line = buffer.readLine()) != null) {
				sb.append(line);
			}
		}catch (MalformedURLException e) {
			Log.e("UpdateCheck", "URL格式错误：" + path, e);
			info.setIsSuccess(false);
			info.setDescription("URL格式错误");			
		}catch (IOException e) {
			Log.e("UpdateCheck", "网络IO异常：" + e.getMessage(), e);
			info.setIsSuccess(false);
			info.setDescription("网络IO异常，请检查网络连接");			
		}catch (Exception e) {
			Log.e("UpdateCheck", "未知异常：" + e.getMessage(), e);
			info.setIsSuccess(false);
			info.setDescription("检查更新失败，请稍后重试");
		}finally {
			try {
				if(buffer != null) buffer.close();
			} catch (Exception e) {
				Log.e("UpdateCheck","关闭资源失败",e);
			}
		}
		
		if(info.getIsSuccess()){		
			// Field 0 is skipped, and fields 1 to 5 are version, description, download URL, push
			// flag and message; "x&1.2&notes&u&1&hi" gives version "1.2" and url "u", while fewer
			// than six fields marks the check failed.
			String[] resInfo = sb.toString().split("&");			
			if(resInfo.length >= 6){
				info.setVersion(resInfo[1]);
				info.setDescription(resInfo[2]);
				info.setUrl(resInfo[3]);
				info.setIsPushMessage(resInfo[4]);			
				info.setMessageContent(resInfo[5]);
			}else{
				info.setIsSuccess(false);
				info.setDescription("Invalid update file format");
			}			
		}
		
		// Kept for isNeedUpdate, which reads it without a null check.
		updateInfo = info;
		return info;
	}

	public boolean isNeedUpdate() {		
		String v = updateInfo.getVersion();  //获得更新文件中的版本号
		String v1 = null;	
		try {
			PackageInfo p = context.getPackageManager() //获得软件自身的版本号  
								   .getPackageInfo(context.getPackageName(), 0);
			v1 = p.versionName;
		}catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
			return false;
		}
		
		// Dot-separated parts are compared as integers, with missing parts counted as 0. Remote
		// "1.2.1" against installed "1.2" ties on 1 and 2, then 1 > 0 gives true. Equal versions
		// give false, and a non-numeric part makes parseInt throw NumberFormatException.
		if (v == null || v1 == null) return false; 		
			String[] arr = v.split("\\.");
			String[] arr1 = v1.split("\\.");
			int length = arr.length > arr1.length ? arr.length : arr1.length;
			for (int i = 0; i < length; i++) {
				int a = i < arr.length ? Integer.parseInt(arr[i]) : 0;
				int b = i < arr1.length ? Integer.parseInt(arr1[i]) : 0;
				if (a > b) return true; 
				else if (a < b) return false;									
			}		
		 return false; 
	}
		
	public void downLoadFile(final String url,ProgressDialog progressDialog, Handler handler) {
		 this.progressDialog = progressDialog;
		 this.handler = handler;		 
		 
		 new Thread() {
			 @Override
			 public void run() {
				 HttpClient client = new DefaultHttpClient(); 
				 HttpGet get = new HttpGet(url);
				 HttpResponse response; 
				 FileOutputStream fos = null;
				 String error = null;
				 
				 try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();					
				 					 	
					// getContentLength is negative when the server sends no length; the value
					// becomes the dialog maximum, and progress is the running byte count.
					int length = (int) entity.getContentLength(); 
					UpdateInfoService.this.progressDialog.setMax(length);
			
					InputStream is = entity.getContent();
					if(is != null){
						File file = new File(Environment.getExternalStorageDirectory(),
											 downloadFileName); 
						fos = new FileOutputStream(file); 						
						// Copies in 100-byte chunks and updates the progress after each write.
						byte[] buf = new byte[100];  
						int ch = -1;
						int process = 0; 
						while ((ch = is.read(buf)) != -1) { 
							fos.write(buf,0,ch); 
							process += ch;
							UpdateInfoService.this.progressDialog.setProgress(process); 
						}    
					}
					if(fos != null) {
						fos.flush(); 
						fos.close();
					}
				} catch (ClientProtocolException e) {
					error = "protool error!";
				} catch (IOException e) {  
					error = "Read File Exception error!";
				} finally {
					try {
						if (fos != null) fos.close();
					} catch (IOException e) {
					}
					client.getConnectionManager().shutdown();
				}
				// Runs after the finally block on every path; error stays null only when no
				// exception was caught.
				down(error);
			}
		}.start();
	}

	// On the handler's thread: a failed download shows its error instead of starting the installer.
	void down(final String error){		 
		 handler.post(new Runnable() { 
			  @Override
			  public void run() { 
				  progressDialog.cancel();
				  if (error != null)
					  AppUtility.ShowMessage(context,error,R.drawable.icon_alert);
				  else
					  update();
			  }	  
		  });	  
	}
	
	/**
	 * Builds the path from downloadFileName, so it points at the file downLoadFile wrote, and the
	 * APK MIME type hands it to the package installer.
	 */
	void update() {  
		  Intent intent = new Intent(Intent.ACTION_VIEW);  
		  intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
				  								this.downloadFileName)),"application/vnd.android.package-archive");  
		  context.startActivity(intent);
	}

}

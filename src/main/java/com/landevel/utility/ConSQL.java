/*
 * Gives the app's screens a jTDS data layer over a SQL Server database. It handles logins,
 * registration and profile edits, assigning and releasing DTU devices, and reading device lists,
 * event logs and per-day temperature and oxygen readings. Every public method follows one cycle:
 * GetSQLConnect opens a fresh connection into the shared conn field, the method runs one or more
 * prepared statements on it, and CloseConnEtc closes the result set, statement and connection in a
 * finally block. Outcomes come back as a Result whose resultCode is 1 for success, 2 for a failed
 * check or a write that did not change exactly one row, and 4 for an exception, or as a list that
 * is null on any failure. Each call overwrites and then closes conn, so one instance must not run
 * two calls at once.
 */
package com.landevel.utility;

import com.landevel.main.ExtInfoElement;
import com.landevel.main.LogInfoElement;
import com.landevel.main.LoginActivity;
import com.landevel.main.UserInfoActivity.UserInfoClass;
import com.landevel.utility.AppUtility.Result;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.sourceforge.jtds.jdbc.Driver;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

public class ConSQL {
	/**
	 * Set by GetSQLConnect and closed by CloseConnEtc at the end of every public method, so it
	 * holds an open connection only during a call. It is never reset to null after closing, so a
	 * non-null value between calls does not mean the connection is usable.
	 */
	private Connection conn = null;
	/**
	 * Loaded by name in GetSQLConnect; a failure to find this class is the case reported as a
	 * driver registration error with code 4.
	 */
	private static final String JDriver = "net.sourceforge.jtds.jdbc.Driver";
	private static final String user="web";
	private static final String password="YOUR_DB_PASSWORD";
	/****************************************************************************
	 * 方法名称：	GetSQLConnect
	 * 入口参数：	无。
	 * 返回值：		Result类。
	 * 属性说明：	resultMsg = "如果连接数据库成功则显示：连接数据库成功!";
					如果连接数据库失败则显示：连接数据库失败;
					如果注册驱动失败则显示：注册驱动失败!异常信息;
					如果产生其他异常则显示：连接服务器失败, 请检查网络连接!
					resultCode = 1：连接数据库网络正常;
					resultCode = 2：连接数据库网络不正常;
					resultCode = 4：连接数据库产生异常.
	 * 函数功能：	连接数据库.
	******************************************************************************/
	public Result GetSQLConnect()
	{
		Result sqlResult = new Result();
		try {
			// Registers a driver instance with DriverManager and then also loads the class by
			// name. The forName step is the one whose ClassNotFoundException is caught below with
			// the exception text appended to the message.
			DriverManager.registerDriver(new Driver());//加载SQLServer Driver
			Class.forName(JDriver);
			conn=null;
			// The URL is rebuilt from the static LoginActivity.ServerIpAddress on every call, with
			// port 1433 and database ServerDTUInfo, so a changed address takes effect on the next
			// method call without recreating this object.
			conn= DriverManager.getConnection("jdbc:jtds:sqlserver://" +LoginActivity.ServerIpAddress + ":1433/ServerDTUInfo;",user,password);
			if (conn != null) 
			{
				sqlResult.resultMsg = "连接数据库成功!";
				sqlResult.resultCode = 1;
			}
			else
			{
				sqlResult.resultMsg = "连接数据库失败!";
				sqlResult.resultCode = 2;
			}
		} catch (ClassNotFoundException e) {   
			sqlResult.resultMsg = "注册驱动失败!" + e.getMessage();
			sqlResult.resultCode = 4;
        }catch (Exception e) {
        	sqlResult.resultMsg = "连接服务器失败, 请检查网络连接!";
			sqlResult.resultCode = 4;
        }        
		return sqlResult;
	}
	
	/********************************************************************************
	 * 方法名称：	IsValidUser
	 * 入口参数：	strUserCode：用户名；
	 * 				strPassword：密码。
	 * 返回值：		Result类。
	 * 属性说明：	resultMsg = "如果校验通过则显示：用户编号；
	 * 												如果错误则显示：异常(IsValidUser)：异常信息！";
	 * 				resultCode = 1：用户名和密码均正确, 
	 * 												返回resultMsg为用户编号；
	 * 				resultCode = 2：用户名或密码错误, 返回resultMsg为：用户名和密码错误，请核对后重新输入!；
	 * 				resultCode = 4：产生异常.			
	 * 函数功能：	根据用户名，密码判断用户是否存在。
	********************************************************************************/
	public Result IsValidUser(String strUserCode,String strPassword)
	{
		Result userResult = new Result();	
		// On a failed connection the connection's own Result is returned unchanged, so callers see
		// code 2 or 4 with the connection message rather than a login message; every
		// Result-returning method here starts with this same check.
		Result resultTemp = GetSQLConnect();
		if (conn == null || resultTemp.resultCode != 1)
		{
			return resultTemp;// 连接数据库失败
		}
		ResultSet rs = null;
		PreparedStatement stmt = null;		
		String strSql = "";
		try{
            // User code and password are both bound parameters and must match in the same row;
            // only the first matching row is read.
            strSql = " where UserCode=? and Password=?";
		    stmt = conn.prepareStatement("select UserCode,UserName from UsersInfo" + strSql);
		    stmt.setString(1, strUserCode);
		    stmt.setString(2, strPassword);
            rs = stmt.executeQuery();	            
            if(rs.next()){
            	// On success resultMsg carries the UserCode column value rather than a message, so
            	// callers must check for code 1 before treating resultMsg as text to show.
            	userResult.resultMsg = rs.getString(1);
            	userResult.resultCode = 1;
            }else{
            	userResult.resultMsg = "用户名和密码错误，请核对后重新输入!";
            	userResult.resultCode = 2;
            }
		}catch(Exception ex){
			ex.printStackTrace();
			userResult.resultMsg = "异常(IsValidUser)：" + ex.getMessage();
			userResult.resultCode = 4;
		}finally{			
			// Runs after the result is set and also after an exception, so the connection from
			// GetSQLConnect is closed on every path; the Result that CloseConnEtc returns is
			// ignored here and in every other caller.
			CloseConnEtc(rs,stmt,conn);
		}
		return userResult;
	}


	/*************************************************************************
	 * 方法名称：	GetDtuInfoArray
	 * 入口参数：	strUserCode: userCode
	 * 返回值：		ExtInfoElement的ArrayList对象, 失败时为null
	 * 批注：		连接数据库并返回指定用户已激活DTU的扩展设备信息
	************************************************************************/ 
	public ArrayList<ExtInfoElement> GetDtuInfoArray(String strUserCode)
	{
		ArrayList<ExtInfoElement> dtuArrayList = new ArrayList<ExtInfoElement>();
		Result resultTemp = GetSQLConnect();
		// Unlike the Result-returning methods, a connection failure is reported only as null, the
		// same signal as a query failure.
		if (conn == null || resultTemp.resultCode != 1) return null;// 连接数据库失败
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{					
			String strSql = " where UserCode=?";
			// row_number is computed over the whole ClientDTU table ordered by id before the outer
			// UserCode and IsActive filter applies, so RowNum is a device's position among all
			// devices, not among this user's. A user whose only active DTU is fifth by id gets
			// DtuIndex 4.
			stmt = conn.prepareStatement(" select * from (select RowNum=row_number()over(order by id),* from ClientDTU) t" + strSql + " and IsActive=1",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			stmt.setString(1, strUserCode);
			rs = stmt.executeQuery();			
			while(rs.next()){
				// DeviceAmount is read as text. An empty string counts as 1, a value such as 3
				// yields three elements with ExtIndex 1, 2 and 3 that repeat the same DTU fields,
				// and 0 or a negative number adds none. A NULL or non-numeric value throws, and
				// the catch then returns null for the whole list.
				String tempStr = rs.getString("DeviceAmount");
				int total = 1;
				if (!tempStr.equals("")) total = Integer.parseInt(tempStr);
				for(int i = 0; i < total; i++) 
    			{
    			ExtInfoElement dtuTemp = new ExtInfoElement();
    			// RowNum is fetched as a string, parsed, and shifted to a zero-based index.
    			dtuTemp.setDtuIndex(Integer.parseInt(rs.getString("RowNum"))-1);
    			dtuTemp.setClientDTUId(rs.getString("ClientDTUId"));
    			dtuTemp.setClientDTUName(rs.getString("ClientDTUName"));
				dtuTemp.setSimCardPhoneNo(rs.getString("SimCardPhoneNo"));
				dtuTemp.setRegisterDate(rs.getDate("RegisterDate"));
				dtuTemp.setSimCardExpireDate(rs.getDate("SimCardExpireDate"));
				dtuTemp.setServiceExpireDate(rs.getDate("ServiceExpireDate"));
				dtuTemp.setIsCanCalibration(rs.getBoolean("IsCanCalibration"));
				dtuTemp.setIsCanModifyPara(rs.getBoolean("IsCanModifyPara"));	
				
				dtuTemp.setVersionNo(rs.getInt("VersionNo"));
				// Each copy records the parsed total and its own one-based position; that position
				// is what tells apart the entries built from one DTU row.
				dtuTemp.setDeviceAmount(total);
					dtuTemp.setExtIndex(i + 1);
					dtuArrayList.add(dtuTemp);
    			}    			
			}
		}catch(Exception ex){
            // Any failure, including a bad value in a single row, discards the rows already
            // gathered and returns null.
            dtuArrayList = null;
		} finally
        {
        	CloseConnEtc(rs,stmt,conn);
        }
		return dtuArrayList;
	}
	
	/*************************************************************************
	 * 方法名称：	GetLogInfoArray
	 * 入口参数：	dtuImei: 无线DTU IMEI
	 * 返回值：		LogInfoElement的ArrayList对象, 失败时为null
	 * 批注：		连接数据库并返回最近三天的设备日志信息
	************************************************************************/ 
	public ArrayList<LogInfoElement> GetLogInfoArray(String dtuImei)
	{
		// The cutoff is exactly three days before now, to the second, not the start of a day. A
		// call at 10:30 keeps entries from 10:30 three days earlier onward.
		Date dt = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		Calendar c = Calendar.getInstance();
		c.setTime(dt);
		c.add(Calendar.DATE, -3);
		
		ArrayList<LogInfoElement> logInfoArray = new ArrayList<LogInfoElement>();
		Result resultTemp = GetSQLConnect();
		if (conn == null || resultTemp.resultCode != 1) return null;// 连接数据库失败
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{			
			String strSql = " where IMEI=?";						
	        // The cutoff goes into the SQL text as a quoted yyyy-MM-dd HH:mm:ss literal, while the
	        // IMEI stays bound as parameter 1.
	        strSql = strSql + " and LogDatetime>='" + sdf.format(c.getTime()) + "'";	        
			// Ordered newest first, so element 0 of the returned list is the latest event.
			stmt = conn.prepareStatement(" select * FROM EventLog" + strSql + " order by LogDatetime desc",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			stmt.setString(1, dtuImei);
			rs = stmt.executeQuery();
			while(rs.next()){
    			LogInfoElement tempLog = new LogInfoElement();
    			tempLog.setLogTitle(rs.getString("LogTitle"));
    			tempLog.setLogContent(rs.getString("LogContent"));
    			tempLog.setLogDatetime(rs.getTimestamp("LogDatetime"));
    			logInfoArray.add(tempLog);
			}			
		}catch(Exception ex){
            logInfoArray = null;
		} finally
        {
			CloseConnEtc(rs,stmt,conn);
        }
		return logInfoArray;
	}

	/**
	 * Builds one chart dataset per entry of dateArray and appends it to allSeries, returning only
	 * a status Result. Each date string is a day prefix to which the times of day are appended, so
	 * it must be a form the server reads as a date, such as yyyy-MM-dd. allSeries must be empty on
	 * entry, because datasets are appended but then addressed by get(j). arrLimits needs at least
	 * six entries; index 4 is never read.
	 */
	public Result GetExtValueArray(String ClientDTUId,int DeviceNo,String[] dateArray,
    		ArrayList<XYMultipleSeriesDataset> allSeries,int[] arrLimits)
	{
		Result sqlResult = new Result();
		Result resultTemp = GetSQLConnect();
		if (conn == null || resultTemp.resultCode != 1) return resultTemp;// 连接数据库失败
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuilder sbSql = new StringBuilder();
		try{			
        	sbSql.append(" select Temperature,Oxygen,RecordingTime FROM HistoricalData");
        	sbSql.append(" where RecordingTime>=?");
        	sbSql.append(" and RecordingTime<=?");
        	sbSql.append(" and ClientDTUId=?");
        	sbSql.append(" and DeviceNo=?");
			// The statement is prepared once and rebound for each date, so only the parameter
			// values change between the per-day queries.
			stmt = conn.prepareStatement(sbSql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE,
		    ResultSet.CONCUR_UPDATABLE);	        			
	        for (int j = 0; j < dateArray.length; j++) {
	        	// Each day is covered from 00:00:00 through 23:59:59 inclusive, with the device id
	        	// and device number as the other two filters.
	        	stmt.setString(1, dateArray[j] + " 00:00:00");
	        	stmt.setString(2, dateArray[j] + " 23:59:59");
	        	stmt.setString(3, ClientDTUId);
	        	stmt.setInt(4, DeviceNo);
			    rs = stmt.executeQuery();
				Calendar tempCal = Calendar.getInstance();
				float tempTime = 0;
				XYSeries TempSeries = new XYSeries("温度");
				XYSeries OxygenSeries = new XYSeries("溶氧");
				XYSeries OxygenHighLimitSeries = new XYSeries("溶氧高限");
				XYSeries OxygenStartSeries = new XYSeries("溶氧上限");
				XYSeries OxygenStopSeries = new XYSeries("溶氧下限");
				XYSeries OxygenStop2Series = new XYSeries("氧下限二");
				XYSeries OxygenLowLimitSeries = new XYSeries("氧报警限");
				// num is reset for every date, so after the loop it holds the row count of the
				// last date only.
				sqlResult.num = 0;
				while(rs.next()){
					tempCal.setTime(rs.getTimestamp("RecordingTime"));
					// x is the hour of day plus minutes as a fraction, with seconds dropped. A
					// reading at 14:45:30 plots at 14.75, so every point falls within the 0 to 24
					// span of the limit lines below.
					tempTime = tempCal.get(Calendar.HOUR_OF_DAY) + (float)(tempCal.get(Calendar.MINUTE)/60.0);
					TempSeries.add(tempTime, rs.getDouble("Temperature"));
					OxygenSeries.add(tempTime, rs.getDouble("Oxygen"));
					sqlResult.num++;
				}
				// Because of this point, the temperature and oxygen series are never empty, even
				// for a date with no rows.
				if (sqlResult.num == 0){
	        		TempSeries.add(0,0);// 当天无数据时补一个零点
					OxygenSeries.add(0,0);
	        	}
		        // 每个日期对应一个数据集, 限值曲线为0~24小时的水平线
		        allSeries.add(new XYMultipleSeriesDataset());
				// Series are added in a fixed order: temperature, oxygen, then the five limit
				// lines. This keeps their positions the same in every dataset.
				allSeries.get(j).addSeries(TempSeries);
				allSeries.get(j).addSeries(OxygenSeries);
				// The high limit uses arrLimits[5] unscaled, while indices 0 to 3 are divided by
				// 10.0. A stored 55 draws at 5.5, but a high limit of 8 draws at 8.
				OxygenHighLimitSeries.add(0, arrLimits[5]);
				OxygenHighLimitSeries.add(24, arrLimits[5]);
				allSeries.get(j).addSeries(OxygenHighLimitSeries);
            	OxygenStartSeries.add(0, arrLimits[0]/10.0);
            	OxygenStartSeries.add(24, arrLimits[0]/10.0);
				allSeries.get(j).addSeries(OxygenStartSeries);
            	OxygenStopSeries.add(0, arrLimits[1]/10.0);
            	OxygenStopSeries.add(24, arrLimits[1]/10.0);
				allSeries.get(j).addSeries(OxygenStopSeries);
            	OxygenStop2Series.add(0, arrLimits[2]/10.0);
            	OxygenStop2Series.add(24, arrLimits[2]/10.0);
				allSeries.get(j).addSeries(OxygenStop2Series);
            	OxygenLowLimitSeries.add(0, arrLimits[3]/10.0);
            	OxygenLowLimitSeries.add(24, arrLimits[3]/10.0);
				allSeries.get(j).addSeries(OxygenLowLimitSeries);
	        }	        
            // Success is set only after every date has been processed. If an exception occurs
            // partway, the datasets already appended for earlier dates stay in allSeries while the
            // code is 4.
            sqlResult.resultMsg = "读取分机历史数据成功!"; 
            sqlResult.resultCode = 1;	        
		}catch(Exception ex){
			sqlResult.resultMsg = "异常(GetExtValueArray)：" + ex.getMessage();
			sqlResult.resultCode = 4;
		} finally
        {
			CloseConnEtc(rs,stmt,conn);
        }
		return sqlResult;
	}
	
	/********************************************************************************
	 * 函数功能：	注册用户. 
	 * 入口参数：	strUserCode：用户名；strPassword：密码；strDtuId：DTU ID；strDtuName: DTU 名称.
	 * 返回：		Result类.
	 * 		resultCode = 1：注册新用户成功!；
	 * 		resultCode = 2：用户名称已经存在，请更换后重试!；
	 * 				注意此时： num = -2；
	 * 		resultCode = 2：设备编号不存在或已使用，请核对!
	 * 				注意此时： num = -3；
	 * 		resultCode = 4：产生异常！
	*********************************************************************************/
	public Result SaveRegisterInfo(String strUserCode,String strPassword,String strDtuId,String strDtuName) {
		Result userResult = new Result();
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd", Locale.CHINA);
		Result resultTemp = GetSQLConnect();
		if (conn == null || resultTemp.resultCode != 1) return resultTemp;// 连接数据库失败
		ResultSet rs = null;
		PreparedStatement stmt = null;
		StringBuilder sbSql = new StringBuilder();
		try {
			sbSql.append(" select UserCode FROM UsersInfo");
			sbSql.append(" where UserCode=?");	        
			stmt = conn.prepareStatement(sbSql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
			stmt.setString(1, strUserCode);
			rs = stmt.executeQuery();
			// Step one requires the user name to be unused. A match returns code 2 with num -2 at
			// once, and the finally block still closes the statement and connection.
			if (rs.next()) {// 用户名存在,还需要重命名
				userResult.resultCode = 2;
				userResult.num = -2;
				userResult.resultMsg = "用户名称已经存在，请更换后重试!";
				return userResult;
			}
			stmt.close();
			sbSql.delete(0, sbSql.length());
			// Step two requires the device to exist and be unassigned (IsActive=0). Otherwise the
			// result is code 2 with num -3 and no user row is written.
			sbSql.append(" select ClientDTUId FROM ClientDTU");
			sbSql.append(" where ClientDTUId=?");
			sbSql.append(" and IsActive=0");
			stmt = conn.prepareStatement(sbSql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
			stmt.setString(1, strDtuId);
			rs = stmt.executeQuery();// DTU未注册
			if (rs.next()) {// 设备存在
				// 先保存用户信息
				stmt.close();
				sbSql.delete(0, sbSql.length());
				// Only UserCode and Password are supplied; other UsersInfo columns take whatever
				// the table gives them on insert.
				sbSql.append(" insert into UsersInfo");
				sbSql.append(" (UserCode,Password)");
				sbSql.append(" values (?,?)");
				stmt = conn.prepareStatement(sbSql.toString());
				stmt.setString(1, strUserCode);
				stmt.setString(2, strPassword);
				// The insert and the device update are separate statements with no transaction in
				// this method. If the update then changes no row, the new user row stays, and the
				// result reports only the DTU failure.
				if (stmt.executeUpdate() == 1) {
					stmt.close();
					sbSql.delete(0, sbSql.length());
					sbSql.append(" update ClientDTU set");	
					sbSql.append(" DeviceAmount=1,");
					// Assignment resets DeviceAmount to 1, sets owner and name, writes today as
					// yyyy-MM-dd into the SQL text, and sets IsActive=1. That takes the device out
					// of the pool checked in step two and makes it appear in GetDtuInfoArray.
					sbSql.append(" UserCode=?,ClientDTUName=?,RegisterDate='" + formatter.format(new Date()) + "',IsActive=1");				
					sbSql.append(" where ClientDTUId=?");
					stmt = conn.prepareStatement(sbSql.toString());
					stmt.setString(1, strUserCode);
					stmt.setString(2, strDtuName);
					stmt.setString(3, strDtuId);
					if (stmt.executeUpdate() == 1) {
						userResult.resultCode = 1;
						userResult.resultMsg = "注册新用户成功!";
					} else {
						userResult.resultCode = 2;
						userResult.resultMsg = "更新DTU信息失败!";
					}
				} else {
					userResult.resultCode = 2;
					userResult.resultMsg = "添加新用户失败!";
				}
			} else {
				userResult.resultCode = 2;
				userResult.num = -3;
				userResult.resultMsg = "设备编号不存在或已使用，请核对!";
			}
		} catch (Exception ex) {
			userResult.resultMsg = "异常(SaveRegisterInfo)：" + ex.getMessage();
			userResult.resultCode = 4;
		} finally {
			CloseConnEtc(rs, stmt, conn);
		}
		return userResult;
	}
	
	/********************************************************************************
	 * 函数功能：	给已有用户添加新DTU. 
	 * 入口参数：	strUserCode：用户名；strDtuId：DTU ID；strDtuName: DTU 名称.	 
	 * 返回：		Result类.
	 * 		resultCode = 1：添加DTU成功;
	 * 		resultCode = 2：设备编号不存在或已使用，请核对!
	 * 		resultCode = 4：产生异常！
	*********************************************************************************/
	public Result AddDtuInfo(String strUserCode,String strDtuId,String strDtuName) {
		Result userResult = new Result();
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd", Locale.CHINA);
		Result resultTemp = GetSQLConnect();
		if (conn == null || resultTemp.resultCode != 1) return resultTemp;// 连接数据库失败
		ResultSet rs = null;
		PreparedStatement stmt = null;
		StringBuilder sbSql = new StringBuilder();
		try {
			sbSql.delete(0, sbSql.length());
			// Uses the same unassigned-device check and assignment as the second half of
			// SaveRegisterInfo. The user code is not checked against UsersInfo here, and num is
			// not set on any path.
			sbSql.append(" select ClientDTUId FROM ClientDTU");
			sbSql.append(" where ClientDTUId=?");
			sbSql.append(" and IsActive=0");
			stmt = conn.prepareStatement(sbSql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
			stmt.setString(1, strDtuId);
			rs = stmt.executeQuery();// DTU未注册
			if (rs.next()) {// 设备存在				
				stmt.close();
				sbSql.delete(0, sbSql.length());
				sbSql.append(" update ClientDTU set");
				sbSql.append(" DeviceAmount=1,");
				// The placeholders stay in the order UserCode, ClientDTUName, ClientDTUId even
				// though the date literal now sits between the first two.
				sbSql.append(" UserCode=?,RegisterDate='" + formatter.format(new Date()) + "',ClientDTUName=?,IsActive=1");
				sbSql.append(" where ClientDTUId=?");
				stmt = conn.prepareStatement(sbSql.toString());
				stmt.setString(1, strUserCode);
				stmt.setString(2, strDtuName);
				stmt.setString(3, strDtuId);
				if (stmt.executeUpdate() == 1) {
					userResult.resultCode = 1;
					userResult.resultMsg = "添加DTU成功!";
				} else {
					userResult.resultCode = 2;
					userResult.resultMsg = "更新DTU信息失败!";
				}
			} else {
				userResult.resultCode = 2;
				userResult.resultMsg = "设备编号不存在或已使用，请核对!";
			}
		} catch (Exception ex) {
			userResult.resultMsg = "异常(AddDtuInfo)：" + ex.getMessage();
			userResult.resultCode = 4;
		} finally {
			CloseConnEtc(rs, stmt, conn);
		}
		return userResult;
	}
	
	/********************************************************************************
	 * 函数功能：	删除已有DTU. 
	 * 入口参数：	strDtuId：DTU ID;	 
	 * 返回：		Result类.
	 * 		resultCode = 1：删除DTU成功;
	 * 		resultCode = 2：要删除的DTU不存在或删除失败;
	 * 		resultCode = 4：产生异常！
	*********************************************************************************/
	public Result DeleteDtuInfo(String strDtuId) {
		Result userResult = new Result();
		Result resultTemp = GetSQLConnect();
		if (conn == null || resultTemp.resultCode != 1) return resultTemp;// 连接数据库失败
		ResultSet rs = null;
		PreparedStatement stmt = null;
		StringBuilder sbSql = new StringBuilder();
		try {
			sbSql.delete(0, sbSql.length());
			sbSql.append(" select ClientDTUId FROM ClientDTU");
			sbSql.append(" where ClientDTUId=?");
			// Only an active device can be released; an unknown or already inactive id gives code
			// 2.
			sbSql.append(" and IsActive=1");
			stmt = conn.prepareStatement(sbSql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
			stmt.setString(1, strDtuId);
			rs = stmt.executeQuery();// DTU已注册
			if (rs.next()) {// 设备存在				
				stmt.close();
				sbSql.delete(0, sbSql.length());
				sbSql.append(" update ClientDTU set");
				// Releasing clears owner and name to empty strings and sets IsActive=0, which
				// returns the device to the pool that SaveRegisterInfo and AddDtuInfo claim from.
				// DeviceAmount and RegisterDate keep their old values until the next assignment
				// overwrites them.
				sbSql.append(" UserCode='',ClientDTUName='',IsActive=0");
				sbSql.append(" where ClientDTUId=?");
				stmt = conn.prepareStatement(sbSql.toString());
				stmt.setString(1, strDtuId);
				if (stmt.executeUpdate() == 1) {
					userResult.resultCode = 1;
					userResult.resultMsg = "删除DTU成功!";
				} else {
					userResult.resultCode = 2;
					userResult.resultMsg = "删除DTU失败!";
				}
			} else {
				userResult.resultCode = 2;
				userResult.resultMsg = "要删除的DTU不存在!";
			}
		} catch (Exception ex) {
			userResult.resultMsg = "异常(DeleteDtuInfo)：" + ex.getMessage();
			userResult.resultCode = 4;
		} finally {
			CloseConnEtc(rs, stmt, conn);
		}
		return userResult;
	}
	
	/*******************************************************************************************
	 * 函数名称：CloseConnEtc
	 * 入口参数：ResultSet rs，Statement stmt，Connection conn
	 * 返回值：Result类
	 * 批注：关闭数据库连接等资源
	*******************************************************************************************/
	private Result CloseConnEtc(ResultSet rs,java.sql.Statement stmt,Connection conn)
	{
		// Closes in dependency order: result set, then statement, then connection. Nulls are
		// skipped so it can run from finally blocks where no query started. An SQLException stops
		// the sequence at that point and is reported as code 4.
		Result result = new Result();
		try {
			if(rs != null) rs.close();
			if(stmt != null) stmt.close();
			if(conn != null) conn.close();
			result.resultCode = 1;
		} catch (SQLException e) {
			result.resultMsg = "异常(CloseConnEtc)：" + e.getMessage();
			result.resultCode = 4;
		}
		return result;
	}
	
	/********************************************************************************
	 * 方法名称：	GetUserInfo
	 * 入口参数：	UserInfoClass类，其中的UserCode为用户编号。
	 * 返回值：		Result类。
 	********************************************************************************/
	public Result GetUserInfo(UserInfoClass uic)
	{
		Result userResult = new Result();
		Result resultTemp = GetSQLConnect();
		if (conn == null || resultTemp.resultCode != 1) return resultTemp;// 连接数据库失败
		ResultSet rs = null;
		PreparedStatement stmt = null;	
		try{
		    String strSql = " where UserCode=?";    	
		    // Columns are read by name from select *, so only MobilePhone and AlertOxLimitIndex
		    // need to exist beyond the UserCode filter.
		    stmt = conn.prepareStatement(" select * FROM UsersInfo" + strSql, ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
		    stmt.setString(1, uic.UserCode);
		    rs = stmt.executeQuery();		    
            // Results are written into the passed uic object rather than returned. On code 2 or 4,
            // its MobilePhone and AlertOxLimitIndex keep whatever the caller had set.
            if (rs.next()) {
            	uic.MobilePhone = rs.getString("MobilePhone");
            	uic.AlertOxLimitIndex = rs.getInt("AlertOxLimitIndex");
            	userResult.resultCode = 1;
            	userResult.resultMsg = "读取用户信息成功!";
            }else{
            	userResult.resultCode = 2;
            	userResult.resultMsg = "读取用户信息失败，用户帐号不存在!";
            }
		}catch(Exception ex){
			userResult.resultMsg = "异常(GetUserInfo)：" + ex.getMessage();
			userResult.resultCode = 4;
		}finally{			
			CloseConnEtc(rs,stmt,conn);
		}
		return userResult;
	}
	
	/********************************************************************************
	 * 方法名称：	SaveUserInfo
	 * 入口参数：	UserInfoClass 类。
	 * 返回值：		Result类。
 	********************************************************************************/
	public Result SaveUserInfo(UserInfoClass uic)
	{
		Result userResult = new Result();
		Result resultTemp = GetSQLConnect();
		if (conn == null || resultTemp.resultCode != 1) return resultTemp;// 连接数据库失败
		ResultSet rs = null;
		PreparedStatement stmt = null;		
		StringBuilder sbSql = new StringBuilder();
		try{
		    sbSql.append(" select UserCode FROM UsersInfo");
		    sbSql.append(" where UserCode=?");
		    stmt = conn.prepareStatement(sbSql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
		    stmt.setString(1, uic.UserCode);
		    rs = stmt.executeQuery();
            // The existence check comes first so that a missing account gets its own message
            // instead of an update count of 0.
            if (rs.next()) {
            	stmt.close();
            	sbSql.delete(0, sbSql.length());
    			sbSql.append(" update UsersInfo set");
    			sbSql.append(" MobilePhone=?,");
    			sbSql.append(" AlertOxLimitIndex=?");
    			sbSql.append(" where UserCode=?");    			
    			stmt = conn.prepareStatement(sbSql.toString());
    			// Both fields are written as given, with no range check on AlertOxLimitIndex, and
    			// rows are keyed by UserCode.
    			stmt.setString(1, uic.MobilePhone);
    			stmt.setInt(2, uic.AlertOxLimitIndex);
    			stmt.setString(3, uic.UserCode);
    			if (stmt.executeUpdate() == 1) {
    				userResult.resultCode = 1;
    				userResult.resultMsg = "保存用户信息成功!";
    			} else {
    				userResult.resultCode = 2;
    				userResult.resultMsg = "保存用户信息失败(SqlException)!";
    			}
            }else{
            	userResult.resultCode = 2;
            	userResult.resultMsg = "保存用户信息失败，用户帐号不存在!";
            }
		}catch(Exception ex){
			userResult.resultMsg = "异常(SaveUserInfo)：" + ex.getMessage();
			userResult.resultCode = 4;
		}finally{			
			CloseConnEtc(rs,stmt,conn);
		}
		return userResult;
	}
	
	/********************************************************************************************************************
	 * 方法名称：	UpdateClientDtuName.
	 * 入口参数：	dtuId: DTU 设备编号；newName: 新名称.
	 * 返回值：		Result类。
 	*********************************************************************************************************************/
	public Result UpdateClientDtuName(String dtuId, String newName)
	{
		Result userResult = new Result();
		Result resultTemp = GetSQLConnect();
		if (conn == null || resultTemp.resultCode != 1) return resultTemp;// 连接数据库失败
		ResultSet rs = null;
		PreparedStatement stmt = null;		
		StringBuilder sbSql = new StringBuilder();
		try{
		    sbSql.append(" select ClientDTUId FROM ClientDTU");
		    // The lookup ignores IsActive, so a released device can also be renamed.
		    sbSql.append(" where ClientDTUId=?");
		    stmt = conn.prepareStatement(sbSql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
		    stmt.setString(1, dtuId);
		    rs = stmt.executeQuery();
            if (rs.next()) {
            	stmt.close();
            	sbSql.delete(0, sbSql.length());
            	sbSql.append(" update ClientDTU set");
    			sbSql.append(" ClientDTUName=?");
    			sbSql.append(" where ClientDTUId=?");
    			stmt = conn.prepareStatement(sbSql.toString());
    			stmt.setString(1, newName);
    			stmt.setString(2, dtuId);

    			if (stmt.executeUpdate() == 1) {
    				userResult.resultCode = 1;
    				userResult.resultMsg = "修改DTU名称成功!";
    			} else {
    				userResult.resultCode = 2;
    				userResult.resultMsg = "修改DTU名称失败(SqlException)!";
    			}
            }else{
            	userResult.resultCode = 2;
            	userResult.resultMsg = "DTU设备编号不存在!";
            }
		}catch(Exception ex){
			userResult.resultMsg = "异常(UpdateClientDtuName)：" + ex.getMessage();
			userResult.resultCode = 4;
		}finally{			
			CloseConnEtc(rs,stmt,conn);
		}
		return userResult;
	}
	
	/********************************************************************************
	 * 方法名称：	ChangePassword
	 * 入口参数：	Userid, OldPassword; newPassword.
	 * 返回值：		Result类。
 	********************************************************************************/
	public Result ChangePassword(String userCode, String oldPassword, String newPassword)
	{
		Result userResult = new Result();
		Result resultTemp = GetSQLConnect();
		if (conn == null || resultTemp.resultCode != 1) return resultTemp;// 连接数据库失败
		ResultSet rs = null;
		PreparedStatement stmt = null;		
		StringBuilder sbSql = new StringBuilder();
		try{
		    sbSql.append(" select UserCode FROM UsersInfo");
		    sbSql.append(" where UserCode=?");
		    // The old password is verified in the same query as the user code, so a wrong password
		    // and an unknown user both give code 2 with the wrong-password message.
		    sbSql.append(" and Password=?");
		    stmt = conn.prepareStatement(sbSql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
		    stmt.setString(1, userCode);
		    stmt.setString(2, oldPassword);
		    rs = stmt.executeQuery();
            if (rs.next()) {
            	stmt.close();
            	sbSql.delete(0, sbSql.length());
            	sbSql.append(" update UsersInfo set");
    			sbSql.append(" Password=?");
    			// The update is keyed by UserCode alone, since the old password was already
    			// matched in the query above.
    			sbSql.append(" where UserCode=?");
    			stmt = conn.prepareStatement(sbSql.toString());
    			stmt.setString(1, newPassword);
    			stmt.setString(2, userCode);
    			if (stmt.executeUpdate() == 1) {
    				userResult.resultCode = 1;
    				userResult.resultMsg = "修改密码成功!";
    			} else {
    				userResult.resultCode = 2;
    				userResult.resultMsg = "修改密码失败!";
    			}
            }else{
            	userResult.resultCode = 2;
            	userResult.resultMsg = "原密码不正确，请核对!";
            }
		}catch(Exception ex){
			userResult.resultMsg = "异常(ChangePassword)：" + ex.getMessage();
			userResult.resultCode = 4;
		}finally{			
			CloseConnEtc(rs,stmt,conn);
		}
		return userResult;
	}
}

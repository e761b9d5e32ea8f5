/*
 * Holds one record's state as plain mutable fields with matching getters and setters: on/off
 * flags, an alert code, display strings for oxygen and temperature, bar ints, refresh text and
 * colour, and identity, date and permission details. Accessors only read or assign, with no
 * validation or formatting. The one exception is the pair of byte getters, which split DtuIndex
 * into two byte-wide parts. Fields are package-private, so code in the same package can read or
 * write them without going through the accessors.
 */
package com.landevel.main;

import java.util.Date;

public class ExtInfoElement {
    /**
     * Every flag starts false, so a new element reports all states off and no alert until a setter
     * runs.
     */
    boolean ExtState  = false;
    boolean ExtAutoManual = false;
    boolean ExtAutoManual2 = false;
    boolean ExtStartStop = false;
    boolean ExtStartStop2 = false;
    boolean ExtCJ3StartStop = false;
    boolean ExtCJ2StartStop = false;
    boolean ExtAlert  = false;
    /**
     * Stays zero until setExtAlertCode runs; nothing in this class ties it to ExtAlert.
     */
    int ExtAlertCode = 0;
    /**
     * Display strings start as zero readings with units, so a fresh element never returns null for
     * these two.
     */
    String OxygenValue = "0.0mg";
    String TemperatureValue = "0.0℃";
    /**
     * Bar values start at zero, and their setters enforce no range.
     */
    int OxygenBarValue = 0;
    int TemperatureBarValue = 0;
    /**
     * Empty rather than null, so callers can show it before the first refresh.
     */
    String RefreshDateTime = "";
    /**
     * Not initialised, so it is 0 until setRefreshDateTimeColor runs.
     */
    int RefreshDateTimeColor;

    boolean IsEverOnline = false;
    /**
     * Only the low 16 bits reach the byte getters below; any higher bits are kept here but dropped
     * there.
     */
    int DtuIndex;
    int ExtIndex;
    /**
     * The identity strings and the three Date fields start null, and their getters return null
     * until set.
     */
    String ClientDTUId;
    String ClientDTUName;
    String SimCardPhoneNo;
    Date RegisterDate;
    Date SimCardExpireDate;
    Date ServiceExpireDate;
    int DeviceAmount;
    boolean IsCanCalibration;
    boolean IsCanModifyPara ;
    int VersionNo ;
    boolean isOxLimitAlert = false;
    String AlertLowOxValue = "0.0mg";

    public boolean getExtState()
    {
        return this.ExtState;
    }
    public boolean getExtAutoManual(){return this.ExtAutoManual;}
    public boolean getExtAutoManual2(){return  this.ExtAutoManual2;}
    public boolean getExtStartStop(){ return this.ExtStartStop;}
    public boolean getExtStartStop2(){ return this.ExtStartStop2;}
    public boolean getExtCJ3StartStop(){return this.ExtCJ3StartStop;}
    public boolean getExtCJ2StartStop(){return this.ExtCJ2StartStop;}
    public boolean getExtAlert(){ return this.ExtAlert;}
    public int getExtAlertCode(){ return this.ExtAlertCode;}
    public String getOxygenValue() {
        return this.OxygenValue;
    }

    public String getTemperatureValue() {
        return TemperatureValue;
    }

    public int getOxygenBarValue() {
        return OxygenBarValue;
    }

    public int getTemperatureBarValue() {
        return TemperatureBarValue;
    }

    public String getRefreshDateTime() {
        return this.RefreshDateTime;
    }

    public int getRefreshDateTimeColor() {
        return this.RefreshDateTimeColor;
    }

    public boolean getIsEverOnline(){return IsEverOnline;}

    public int getDtuIndex(){return this.DtuIndex;}
    /**
     * Keeps bits 8–15 of DtuIndex and shifts them down, e.g. 300 (0x012C) gives 1; the byte cast
     * is signed, so 0xC800 gives -56.
     */
    public byte getDtuIndexHighByte(){
        return (byte)((this.DtuIndex & 0xFF00) >> 8);
    }
    /**
     * Keeps bits 0–7, e.g. 300 (0x012C) gives 44 (0x2C), while 200 (0xC8) becomes -56 because byte
     * is signed.
     */
    public byte getDtuIndexLowByte(){
        return (byte)(this.DtuIndex & 0x00FF);
    }

    public int getExtIndex(){ return  this.ExtIndex;}

    public String getClientDTUId(){ return this.ClientDTUId;}

    public String getClientDTUName(){return this.ClientDTUName;}

    public String getSimCardPhoneNo(){return this.SimCardPhoneNo;}

    public Date getRegisterDate(){return RegisterDate;}

    public Date getSimCardExpireDate(){return SimCardExpireDate;}

    public Date getServiceExpireDate(){return ServiceExpireDate;}

    public int getDeviceAmount(){return this.DeviceAmount;}

    public boolean getIsCanCalibration(){ return IsCanCalibration;}

    public boolean getIsCanModifyPara(){ return IsCanModifyPara;}

    public int getVersionNo(){ return VersionNo;}

    public String getAlertLowOxValue(){return this.AlertLowOxValue;}

    /**
     * Setters assign directly with no null or range check, so any value passed in reaches readers
     * unchanged.
     */
    public void setExtState(boolean extState) {
        this.ExtState = extState;
    }
    public void setExtAutoManual(boolean extAutoManual){this.ExtAutoManual = extAutoManual;}
    public void setExtAutoManual2(boolean extAutoManual2){this.ExtAutoManual2 = extAutoManual2;}
    public void setExtStartStop(boolean extStartStop){this.ExtStartStop = extStartStop;}
    public void setExtStartStop2(boolean extStartStop2){this.ExtStartStop2 = extStartStop2;}
    public void setExtCJ3StartStop(boolean extCJ3StartStop){this.ExtCJ3StartStop = extCJ3StartStop;}
    public void setExtCJ2StartStop(boolean extCJ2StartStop){this.ExtCJ2StartStop = extCJ2StartStop;}
    public void setExtAlert(boolean extAlert){this.ExtAlert = extAlert;}
    public void setExtAlertCode(int extAlertCode){ this.ExtAlertCode = extAlertCode;}
    public void setOxygenValue(String oxygenValue) {
        this.OxygenValue = oxygenValue;
    }

    public void setTemperatureValue(String temperatureValue) {
        this.TemperatureValue = temperatureValue;
    }

    public void setOxygenBarValue(int oxygenBarValue) {
        this.OxygenBarValue = oxygenBarValue;
    }

    public void setTemperatureBarValue(int temperatureBarValue) {
        this.TemperatureBarValue = temperatureBarValue;
    }

    public void setRefreshDateTime(String refreshDateTime) {
        this.RefreshDateTime = refreshDateTime;
    }

    public void setRefreshDateTimeColor(int refreshDateTimeColor) {
        this.RefreshDateTimeColor = refreshDateTimeColor;
    }

    public void setIsEverOnline(boolean isEverOnline){this.IsEverOnline = isEverOnline;}

    /**
     * Accepts any int; nothing checks that it fits the 16 bits the byte getters read.
     */
    public void setDtuIndex(int dtuIndex) { this.DtuIndex = dtuIndex;}

    public void setExtIndex(int extIndex){this.ExtIndex = extIndex;}

    public void setClientDTUId(String clientDTUId) {
        ClientDTUId = clientDTUId;
    }

    public void setClientDTUName(String clientDTUName) {
        ClientDTUName = clientDTUName;
    }

    public void setSimCardPhoneNo(String simCardPhoneNo) {
        SimCardPhoneNo = simCardPhoneNo;
    }

    /**
     * Stores the caller's Date reference itself, so later changes to that object show through
     * getRegisterDate.
     */
    public void setRegisterDate(Date registerDate) {
        RegisterDate = registerDate;
    }

    public void setSimCardExpireDate(Date simCardExpireDate) {
        SimCardExpireDate = simCardExpireDate;
    }

    public void setServiceExpireDate(Date serviceExpireDate) {
        ServiceExpireDate = serviceExpireDate;
    }

    public void setDeviceAmount(int deviceAmount) {
        DeviceAmount = deviceAmount;
    }

    public void setIsCanCalibration(boolean isCanCalibration) {
        IsCanCalibration = isCanCalibration;
    }

    public void setIsCanModifyPara(boolean isCanModifyPara) {
        IsCanModifyPara = isCanModifyPara;
    }

    public void setVersionNo(int versionNo) {
        VersionNo = versionNo;
    }

    /**
     * Accepts any string, including null, and replaces the zero-reading default.
     */
    public void setAlertLowOxValue(String alertLowOxValue){ this.AlertLowOxValue = alertLowOxValue;}
}

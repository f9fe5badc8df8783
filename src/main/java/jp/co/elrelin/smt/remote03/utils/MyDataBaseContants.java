/*
 * Carries one device's stored settings as twenty-one nullable string fields, each with a getter
 * and a setter, and adds no parsing or checks. Every field starts as null through clear(), so a
 * caller reading a field must handle null for any value that was never set. The first fifteen
 * field names equal the column strings in SqliteRelaxInfo, and the six spotPos and onoff names
 * equal the strings in its two key arrays, so renaming a field means renaming the matching string
 * there too.
 */
package jp.co.elrelin.smt.remote03.utils;

public class MyDataBaseContants {
	private String macid;
	private String UserName;
	private String UserIcon;
	private String LightState;
	private String LightData;
	private String LightColor1;
	private String LightColor2;
	private String LightColor3;
	private String YuanGState;
	private String YuanGData;
	private String PairState;
	private String TimeData;
	private String ElectricChargee;
	private String reserve1;
	private String reserve2;
	/**
	 * spotPos1 to spotPos3 match SqliteRelaxInfo.FileSp_KEY_SpotPos index 0 to 2, and onoff1 to
	 * onoff3 match FileSp_KEY_SpotOnOff in the same order, so slot n here is array index n-1.
	 */
	private String spotPos1;
	private String spotPos2;
	private String spotPos3;
	private String onoff1;
	private String onoff2;
	private String onoff3;
	
	
	/**
	 * A new instance has every field null until its setters are called.
	 */
	public MyDataBaseContants() {
		clear();
	}
	/**
	 * Private and called only from the constructor, so to blank a field on an existing instance
	 * you pass null to its setter.
	 */
	private void clear(){
		macid = null;
		UserName = null;
		UserIcon = null;
		LightState = null;
		LightData = null;
		LightColor1 = null;
		LightColor2 = null;
		LightColor3 = null;
		YuanGState = null;
		YuanGData = null;
		PairState = null;
		TimeData = null;
		ElectricChargee = null;
		reserve1 = null;
		reserve2 = null;
		spotPos1 = null;
		spotPos2 = null;
		spotPos3 = null;
		onoff1 = null;
		onoff2 = null;
		onoff3 = null;
	}
	public String getMacid() {
		return macid;
	}
	public void setMacid(String macid) {
		this.macid = macid;
	}
	public String getUserName() {
		return UserName;
	}
	/**
	 * The field is capitalised and the parameter is not, so the assignment needs no this prefix;
	 * the same pattern holds for every capitalised field below.
	 */
	public void setUserName(String userName) {
		UserName = userName;
	}
	public String getUserIcon() {
		return UserIcon;
	}
	public void setUserIcon(String userIcon) {
		UserIcon = userIcon;
	}
	public String getLightState() {
		return LightState;
	}
	public void setLightState(String lightState) {
		LightState = lightState;
	}
	public String getLightData() {
		return LightData;
	}
	public void setLightData(String lightData) {
		LightData = lightData;
	}
	public String getLightColor1() {
		return LightColor1;
	}
	public void setLightColor1(String lightColor1) {
		LightColor1 = lightColor1;
	}
	public String getLightColor2() {
		return LightColor2;
	}
	public void setLightColor2(String lightColor2) {
		LightColor2 = lightColor2;
	}
	public String getLightColor3() {
		return LightColor3;
	}
	public void setLightColor3(String lightColor3) {
		LightColor3 = lightColor3;
	}
	public String getYuanGState() {
		return YuanGState;
	}
	public void setYuanGState(String yuanGState) {
		YuanGState = yuanGState;
	}
	public String getYuanGData() {
		return YuanGData;
	}
	public void setYuanGData(String yuanGData) {
		YuanGData = yuanGData;
	}
	public String getPairState() {
		return PairState;
	}
	public void setPairState(String pairState) {
		PairState = pairState;
	}
	public String getTimeData() {
		return TimeData;
	}
	public void setTimeData(String timeData) {
		TimeData = timeData;
	}
	public String getElectricChargee() {
		return ElectricChargee;
	}
	public void setElectricChargee(String electricChargee) {
		ElectricChargee = electricChargee;
	}
	public String getReserve1() {
		return reserve1;
	}
	public void setReserve1(String reserve1) {
		this.reserve1 = reserve1;
	}
	public String getReserve2() {
		return reserve2;
	}
	public void setReserve2(String reserve2) {
		this.reserve2 = reserve2;
	}
	public String getSpotPos1() {
		return spotPos1;
	}
	public void setSpotPos1(String spotPos1) {
		this.spotPos1 = spotPos1;
	}
	public String getSpotPos2() {
		return spotPos2;
	}
	public void setSpotPos2(String spotPos2) {
		this.spotPos2 = spotPos2;
	}
	public String getSpotPos3() {
		return spotPos3;
	}
	public void setSpotPos3(String spotPos3) {
		this.spotPos3 = spotPos3;
	}
	public String getOnoff1() {
		return onoff1;
	}
	public void setOnoff1(String onoff1) {
		this.onoff1 = onoff1;
	}
	public String getOnoff2() {
		return onoff2;
	}
	public void setOnoff2(String onoff2) {
		this.onoff2 = onoff2;
	}
	public String getOnoff3() {
		return onoff3;
	}
	public void setOnoff3(String onoff3) {
		this.onoff3 = onoff3;
	}
	/**
	 * Prints every field by name in declaration order, with unset fields shown as the text null;
	 * the MAC id appears in full in the output.
	 */
	@Override
	public String toString() {
		return "MyDataBaseContants [macid=" + macid + ", UserName=" + UserName
				+ ", UserIcon=" + UserIcon + ", LightState=" + LightState
				+ ", LightData=" + LightData + ", LightColor1=" + LightColor1
				+ ", LightColor2=" + LightColor2 + ", LightColor3="
				+ LightColor3 + ", YuanGState=" + YuanGState + ", YuanGData="
				+ YuanGData + ", PairState=" + PairState + ", TimeData="
				+ TimeData + ", ElectricChargee=" + ElectricChargee
				+ ", reserve1=" + reserve1 + ", reserve2=" + reserve2
				+ ", spotPos1=" + spotPos1 + ", spotPos2=" + spotPos2
				+ ", spotPos3=" + spotPos3 + ", onoff1=" + onoff1 + ", onoff2="
				+ onoff2 + ", onoff3=" + onoff3 + "]";
	}
	
}

/*
 * Carries one timer entry as seven nullable strings, with a getter and a setter for each and no
 * checks of its own. The field names equal the TIME_ constants in SqliteRelaxInfo, and the class
 * is Serializable so an entry can be passed whole through Java serialization.
 */
package jp.co.elrelin.smt.remote03.utils;

import java.io.Serializable;

public class MyTimeContants implements Serializable{
	private String timeid;
	private String TimeMacid;
	private String State;
	private String TimeRing;
	private String Data;
	private String Timereserve1;
	private String Timereserve2;
		
	public MyTimeContants() {
		clear();
	}
	/**
	 * Only the constructor calls this, so every field is null until set.
	 */
	private void clear(){
		timeid = null;
		TimeMacid = null;
		State= null;
		TimeRing= null;
		Data= null;
		Timereserve1 =null;
		Timereserve2 =null;
	}
	public String getTimeid() {
		return timeid;
	}
	public void setTimeid(String timeid) {
		this.timeid = timeid;
	}
	/**
	 * Holds the device MAC string this entry belongs to, stored as a separate column from timeid.
	 */
	public String getTimeMacid() {
		return TimeMacid;
	}
	public void setTimeMacid(String timeMacid) {
		TimeMacid = timeMacid;
	}
	public String getState() {
		return State;
	}
	public void setState(String state) {
		State = state;
	}
	public String getTimeRing() {
		return TimeRing;
	}
	public void setTimeRing(String timeRing) {
		TimeRing = timeRing;
	}
	public String getData() {
		return Data;
	}
	public void setData(String data) {
		Data = data;
	}
	public String getTimereserve1() {
		return Timereserve1;
	}
	public void setTimereserve1(String timereserve1) {
		Timereserve1 = timereserve1;
	}
	public String getTimereserve2() {
		return Timereserve2;
	}
	public void setTimereserve2(String timereserve2) {
		Timereserve2 = timereserve2;
	}
	@Override
	public String toString() {
		// Lists all seven fields in declaration order, printing null for any unset one.
		return "MyTimeContants [timeid=" + timeid + ", TimeMacid="
				+ TimeMacid + ", State=" + State + ", TimeRing=" + TimeRing
				+ ", Data=" + Data + ", Timereserve1=" + Timereserve1
				+ ", Timereserve2=" + Timereserve2 + "]";
	}
	
	
}

/*
 * Process-wide boolean flags read and written directly as static fields. All of them start false
 * except isBleSwitchOnOff, and the last two are false by default.
 */
package jp.co.elrelin.smt.remote03.utils;

public class Constant {


	public static boolean isStop = false;
	public static boolean isSync_flag = false;
	public static boolean isLogging = false;
	public static boolean isPAD = false;
	public static boolean isID_Change = false;
	public static boolean isDestroy = false;
	public static boolean isSync_Rgb = false;

	public static boolean isBleSwitchOnOff = true;
	public static boolean SYNC_FLAG = false;
	public static boolean isNeedPingData;
	public static boolean isNeedPingState;


}

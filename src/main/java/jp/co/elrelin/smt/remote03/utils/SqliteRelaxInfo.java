/*
 * Names the SQLite database file, its schema version and two tables, and gives the column names
 * for the device table and the timer table as constants. The device column strings equal the field
 * names in MyDataBaseContants and the TIME_ strings equal those in MyTimeContants, so a rename on
 * one side must be made on the other to keep them matching. Two key arrays and one extra key sit
 * alongside the column names.
 */
package jp.co.elrelin.smt.remote03.utils;

public class SqliteRelaxInfo {
    public static final String DATABASE_NAME    = "tpadsz_bluetooth.db";
    public static final int DB_VERSION          = 9;
    public static final String TABLE_NAME       = "tpad_bluetooch";
    public static final String TIME_TABLE_NAME       = "tpad_bluetooch_time";
    /**
     * Device table columns, from MACID to RESERVE2; each value is the exact field name used in
     * MyDataBaseContants.
     */
    public static final String MACID			="macid";
    public static final String USER_NAME		="UserName";
    public static final String USER_ICON		="UserIcon";
    public static final String LIGHT_STATE		="LightState";
    public static final String LIGHT_DATA		="LightData";
    public static final String LIGHT_COLOR1		="LightColor1";
    public static final String LIGHT_COLOR2		="LightColor2";
    public static final String LIGHT_COLOR3		="LightColor3";
    public static final String YUANG_STATE		="YuanGState";
    public static final String YUANG_DATA		="YuanGData";
    public static final String PAIR_STATE		="PairState";
    public static final String TIME_DATA		="TimeData";
    public static final String ELECTRIC_CHARGEE	="ElectricChargee";
    public static final String RESERVE1			="reserve1";
    public static final String RESERVE2			="reserve2";
    
    
    /**
     * Timer table columns; TIME_MACID holds the device MAC that ties a timer row to a device.
     */
    public static final String TIME_ID			="timeid";
    public static final String TIME_MACID		="TimeMacid";
    public static final String STATE			="State";
    public static final String TIME_RING		="TimeRing";
    public static final String DATA				="Data";
    public static final String TIMERESERVE1		="Timereserve1";
    public static final String TIMERESERVE2		="Timereserve2";        

    
/**
 * Index i in each array pairs spot position i+1 with its on/off flag; the array references are
 * final but their elements can still be reassigned.
 */
public static final String[] FileSp_KEY_SpotPos   = { "spotPos1","spotPos2","spotPos3"};
public static final String[] FileSp_KEY_SpotOnOff   = { "onoff1","onoff2","onoff3"};
    public static final String SP_KWH = "sp_kwh";
    
}

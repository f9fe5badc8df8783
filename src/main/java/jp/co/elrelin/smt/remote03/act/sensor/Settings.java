/*
 * Holds mutable, process-wide settings as public static fields: three durations, x and y values
 * for the interlock idle and work states, and password and home ID strings.
 */
package jp.co.elrelin.smt.remote03.act.sensor;

public class Settings {
    public static int DURATION_INTERLOCK = 10;
    public static int DURATION_SENSOR_ON = 10;
    public static int DURATION_SENSOR_ON_RELEASE = 60;
    public static int MAPX_INTERLOCK_IDLE = 0;
    public static int MAPY_INTERLOCK_IDLE = 0x13;
    public static int MAPX_INTERLOCK_WORK = 0x14;
    public static int MAPY_INTERLOCK_WORK = 0x00;
    public static String PASSWORD = "0000";
    public static String HOMEID = "0000";
}

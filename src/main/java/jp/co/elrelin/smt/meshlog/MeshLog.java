/*
 * Static logging helper for several app variants: appFlag picks a folder name and a log file name
 * prefix, and FileComparator orders log files by name. The level methods v, i, w, d and e take a
 * tag, a format-style message and arguments. init takes the debug flag, an application Context and
 * an app flag. All state is static, so every caller shares one appFlag and one set of writer
 * fields.
 */
package jp.co.elrelin.smt.meshlog;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class MeshLog {

    private static final int WRITER_FLUSH_INTERVAL = 3000; // 3 second
    /**
     * Codes for appFlag. Both name builders switch on them, so a new code needs a case in each, or
     * it falls through to their default handling.
     */
    public static final int FLAG_APP_HOME = 1;
    public static final int FLAG_APP_OFFICE = 2;
    public static final int FLAG_APP_SHOP = 3;
    public static final int FLAG_APP_CONTROLLER = 4;
    public static final int FLAG_APP_HOME_ZERO = 5;
    public static final int FLAG_APP_SENSOR_TEST = 6;

    /**
     * Read by getFolderName and getLogFileName. As a static int it starts at 0, which matches no
     * flag code.
     */
    protected static int appFlag;

    private static boolean isDebug;

    private static File logFile;

    private static Context context;

    private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS", Locale.getDefault());

    private static final String TAG = "MeshLog";

    private static final HandlerThread handlerThread = new HandlerThread("WriteLog");

    private static PrintWriter logWriter;

    private static Handler handler;

    public static void init(Boolean isDebug, Context appContext, int appFlag) {
        // Logging is disabled; the flag is only unboxed.
        isDebug.booleanValue();
    }

    /**
     * Returns the folder for the current appFlag. Any value outside 1 to 6 maps to
     * CONNECTED_UNKNOWN.
     */
    protected static String getFolderName() {
        switch (appFlag) {
            case FLAG_APP_HOME:
                return "CONNECTED_HOME";
            case FLAG_APP_OFFICE:
                return "CONNECTED_OFFICE";
            case FLAG_APP_SHOP:
                return "CONNECTED_SHOP";
            case FLAG_APP_CONTROLLER:
                return "CONNECTED_CONTROLLER";
            case FLAG_APP_HOME_ZERO:
                return "CONNECTED_ZEROENERGY";
            case FLAG_APP_SENSOR_TEST:
                return "SENSOR_TEST";
            default:
                return "CONNECTED_UNKNOWN";
        }
    }

    /**
     * Joins the prefix, a yyyyMMddHHmmss timestamp and .log, so flag 3 gives CONNECTED_SHOP_Log_
     * followed by 14 digits and .log. There is no default case, so an unmatched flag yields only
     * the timestamp and extension. The zero-energy prefix is CONNECTED_ZERO_Log_, which differs
     * from its folder name.
     */
    private static String getLogFileName() {
        StringBuilder name = new StringBuilder();
        switch (appFlag) {
            case FLAG_APP_HOME:
                name.append("CONNECTED_HOME_Log_");
                break;
            case FLAG_APP_OFFICE:
                name.append("CONNECTED_OFFICE_Log_");
                break;
            case FLAG_APP_SHOP:
                name.append("CONNECTED_SHOP_Log_");
                break;
            case FLAG_APP_CONTROLLER:
                name.append("CONNECTED_CONTROLLER_Log_");
                break;
            case FLAG_APP_HOME_ZERO:
                name.append("CONNECTED_ZERO_Log_");
                break;
            case FLAG_APP_SENSOR_TEST:
                name.append("SENSOR_TEST_Log_");
                break;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String riqi = simpleDateFormat.format(new Date());
        name.append(riqi);
        name.append(".log");
        return name.toString();
    }

    public static void v(String logTag, final String logMsg, final Object... args){
    }

    public static void i(String logTag, final String logMsg, final Object... args){

    }

    public static void w(String logTag, final String logMsg, final Object... args){
    }

    public static void d(String logTag, final String logMsg, final Object... args){
    }

    public static void e(String logTag, final String logMsg, final Object... args){
    }

    /**
     * Compares names as plain Strings. Names from getLogFileName put a fixed-width timestamp after
     * the prefix, so one app's files sort oldest first.
     */
    static class FileComparator implements Comparator<File> {
        public int compare(File file, File newFile) {
            return file.getName().compareTo(newFile.getName());
        }
    }
}

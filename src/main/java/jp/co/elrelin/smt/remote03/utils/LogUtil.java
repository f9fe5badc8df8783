/*
 * Static wrappers, one per Android log level, each passing the tag on unchanged.
 */
package jp.co.elrelin.smt.remote03.utils;

import android.util.Log;

/**
 * The app's log wrapper: every call goes to android.util.Log with the caller's tag.
 */
public final class LogUtil {
    /**
     * Private, so the class is used only through its static methods.
     */
    private LogUtil() {
    }

    public static void v(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so android.util.Log always
        // gets a message.
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}

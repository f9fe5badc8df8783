/*
 * Chains itself in front of the previous default handler for uncaught exceptions. init remembers
 * that handler and installs this singleton, and each crash is logged with its thread name, the app
 * flag and the full stack trace before the earlier handler runs.
 */
package jp.co.elrelin.smt.meshlog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The process's handler for uncaught exceptions: it records the crash through MeshLog, then hands
 * it on to the handler that was the default before init (normally the one that ends the
 * process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private int mAppFlag;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * @param appFlag the app's MeshLog flag, e.g. MeshLog.FLAG_APP_CONTROLLER
     */
    public void init(int appFlag) {
        mAppFlag = appFlag;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init only updates the flag; it never records itself as the previous handler,
        // which would make it call itself.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        MeshLog.e(TAG, "crash in thread %s (app flag %d): %s", thread.getName(), mAppFlag, trace);
        // With no earlier handler, the crash is only logged.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}

/*
 * An eagerly created singleton whose only job is to forward activities to LightApp's stack. The
 * private constructor makes getInstance the single way to reach it.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.Activity;

import jp.co.elrelin.smt.remote03.LightApp;

/**
 * The guide screens' activity register. It keeps no list of its own: activities go into the one
 * that LightApp keeps (and finishes) for the whole app.
 */
public class SysApplication {

    private static final SysApplication INSTANCE = new SysApplication();

    private SysApplication() {
    }

    public static SysApplication getInstance() {
        return INSTANCE;
    }

    /**
     * LightApp's lifecycle callback has normally added the activity already, during its
     * super.onCreate(), so it is added only when it is not LightApp's current activity.
     */
    public void addActivity(Activity activity) {
        // Only LightApp's current activity is compared, and by identity. The check stops a second
        // push right after the lifecycle callback has pushed it.
        if (LightApp.currentActivity() != activity) {
            LightApp.getInstance().pushActivity(activity);
        }
    }
}

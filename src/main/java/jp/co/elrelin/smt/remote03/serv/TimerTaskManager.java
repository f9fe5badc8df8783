/*
 * Holds an application context and the AlarmManager. Each runTimerRepeatUpdate call builds an
 * intent to the given service carrying hour and minute, wraps it in a PendingIntent with one fixed
 * request code, and sets an exact wake-up alarm. The started service reads the extras back and
 * calls runTimerRepeatUpdate again. The chain therefore runs day after day on single exact alarms.
 */
package jp.co.elrelin.smt.remote03.serv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.co.elrelin.smt.remote03.func.Utils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

/**
 * Arms one daily alarm that starts the given service at a fixed time of day. LightApp uses it with
 * LightTimerService at 00:00, which re-arms the day's timer tasks (TaskManager only arms a
 * repeating task for the current day).
 */
public class TimerTaskManager {
    public static final String BUNDLE_REPEAT_HOUR = "bundle-repeat-hour";
    public static final String BUNDLE_REPEAT_MINUTE = "bundle-repeat-minute";
    private static final int REQUEST_CODE_REPEAT_UPDATE = 0;

    private Context mContext;
    private Class<? extends Service> mServiceClass;
    private AlarmManager alarmManager;

    public TimerTaskManager(Context context, Class<? extends Service> serviceClass) {
        // Only the application context is kept, so no caller's activity or service is held by the
        // alarm setup.
        mContext = context.getApplicationContext();
        mServiceClass = serviceClass;
        alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Arms the alarm for the next hour:minute (today if still ahead, else tomorrow). The same
     * request code is used every time, so a new call replaces the alarm armed before. The started
     * service gets hour and minute as extras and calls this again to arm the next day.
     */
    public void runTimerRepeatUpdate(int hour, int minute) {
        // Example: hour 0, minute 0, called at 00:00:05. Today's trigger is already past, so the
        // newDay value for the next 00:00 is used. A trigger exactly equal to now also moves on,
        // because the test is <=.
        long triggerMillions = Utils.Time.buildTriggerMillions(hour, minute);
        if (triggerMillions <= System.currentTimeMillis()) {
            triggerMillions = Utils.Time.buildTriggerMillions_newDay(hour, minute);
        }
        LogUtil.d("TimerTaskManager", "runTimerRepeatUpdate: " + Utils.Time.buildAbsTime(triggerMillions));

        Intent intent = new Intent(mContext, mServiceClass);
        intent.putExtra(BUNDLE_REPEAT_HOUR, hour);
        intent.putExtra(BUNDLE_REPEAT_MINUTE, minute);
        PendingIntent pintent;
        // setExactAndAllowWhileIdle and FLAG_IMMUTABLE both exist from API 23, and the while-idle
        // form also fires in Doze. Older systems get setExact without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_UPDATE_CURRENT writes this call's extras into a matching PendingIntent that
            // already exists, so the service reads the latest hour and minute.
            pintent = PendingIntent.getService(mContext, REQUEST_CODE_REPEAT_UPDATE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillions, pintent);
        } else {
            pintent = PendingIntent.getService(mContext, REQUEST_CODE_REPEAT_UPDATE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerMillions, pintent);
        }
    }
}

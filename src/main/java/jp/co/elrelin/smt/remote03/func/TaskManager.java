/*
 * Schedules one exact wake-up alarm per light timer task, aimed at LightService with the task's
 * action, week mask and id as extras. run works out the next trigger from the task's stored time
 * of day, its week mask and today's weekday. update cancels and then reruns a task. cancel finds
 * the alarm through the PendingIntent kept for each task id, or rebuilds a matching one. One
 * shared instance, holding the application context, comes from getInstance.
 */
package jp.co.elrelin.smt.remote03.func;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;
import java.util.HashMap;

import jp.co.elrelin.smt.remote03.entity.TimerActivityConfig;
import jp.co.elrelin.smt.remote03.serv.LightService;
import jp.co.elrelin.smt.remote03.sqlite.LightTask;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

/**
 * Build alarm manager which use to control timer tasks.
 *
 */
public class TaskManager {
    /**
     * Extras keys read by the receiver of the alarm intent; BUNDLE_STRING_INTERVAL carries the
     * week mask, not a time interval, and BUNDLE_STRING_EXCUTOR carries the executor's ordinal.
     */
    public static final String BUNDLE_TIMER_TASK_ID = "bundle-timer-taskId";
    public static final String BUNDLE_STRING_EXCUTOR = "bundle-intent-runnable";
    public static final String BUNDLE_STRING_INTERVAL = "bundle-repeate-week";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final int DAY_MILLIONS_SEC = 24 * 60 * 60 * 1000;
    private static TaskManager mInstance;
    private Context mContext;
    private AlarmManager alarmManager;
    /**
     * Last PendingIntent built by run for each task id, read and removed by cancel; run stores an
     * entry even when it set no alarm.
     */
    private HashMap<Integer, PendingIntent> run_task_pools;

    private TaskManager(Context context) {
        run_task_pools = new HashMap<>();
        // The application context is kept, so the static instance does not hold on to an Activity.
        mContext = context.getApplicationContext();
        LogUtil.d("TaskManager", "alarmManager create");
        alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Creates the instance on the first call; later calls ignore the context argument.
     */
    public static TaskManager getInstance(Context context) {
        LogUtil.d("TaskManager", "getInstance");
        if (mInstance == null) {
            mInstance = new TaskManager(context);
        }
        return mInstance;
    }

    public void run(LightTask task) {
        LogUtil.d("TaskManager", "run");
        if (task == null) {
            return;
        }

        LogUtil.d("TaskManager", "run task");
        // A disabled task returns before any PendingIntent is built, so an alarm set for it
        // earlier stays in place unless cancel is called.
        if (!task.isUsed()) {
            return;
        }

        int taskId = task.getTaskId();
        int repeate = task.getWeekRepeate();
        LightTask.Excutor excutor = task.getExcutor();
        long triggerMillions;

        triggerMillions = task.getTriggerMillions();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(triggerMillions);
        calendar.get(Calendar.DAY_OF_YEAR);
        // Calendar.HOUR is the 12-hour value 0–11, so 12 is added back below for PM. For example,
        // 15:30 gives HOUR 3 and AM_PM 1, which is rebuilt as (15, 30).
        int mHour = calendar.get(Calendar.HOUR);
        int mMinuts = calendar.get(Calendar.MINUTE);
        int m_AM_PM = calendar.get(Calendar.AM_PM);

        LogUtil.e("TaskManager", "mHour : " + mHour + "  ;  mMinuts : " + mMinuts);

        Intent intent = new Intent();
        intent.setClass(mContext, LightService.class);
        Bundle bundle = new Bundle();
        bundle.putInt(TaskManager.BUNDLE_STRING_EXCUTOR, excutor.ordinal());
        bundle.putInt(TaskManager.BUNDLE_STRING_INTERVAL, repeate);
        bundle.putInt(TaskManager.BUNDLE_TIMER_TASK_ID, taskId);
        intent.putExtras(bundle);
        boolean isRun = System.currentTimeMillis() <= triggerMillions;

        // The task id is the request code, so each task has one PendingIntent, and cancel can
        // rebuild it from the id and the LightService class alone.
        PendingIntent pintent = null;
        // Android 12 and later require a mutability flag on every PendingIntent. On every version,
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same request
        // code, so an edited timer fires its new action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pintent = PendingIntent.getService(mContext, taskId, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pintent = PendingIntent.getService(mContext, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Calendar now = Calendar.getInstance();
        now.get(Calendar.YEAR);
        now.get(Calendar.MONTH);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and the chain below maps it to 0–6.
        // For example, Wednesday 4 becomes 2 and Sunday 1 becomes 6.
        int nowDen = now.get(Calendar.DAY_OF_WEEK);
        String day = nowDen + "";
        // index of today in the repeat-week table, monday first
        int eventRepeat = 0;
        if (Integer.valueOf(day).equals(1)) {  //sunday
            eventRepeat = 6;
        } else if (Integer.valueOf(day).equals(2)) {  //monday
            eventRepeat = 0;
        } else if (Integer.valueOf(day).equals(3)) {
            eventRepeat = 1;
        } else if (Integer.valueOf(day).equals(4)) {
            eventRepeat = 2;
        } else if (Integer.valueOf(day).equals(5)) {
            eventRepeat = 3;
        } else if (Integer.valueOf(day).equals(6)) {
            eventRepeat = 4;
        } else if (Integer.valueOf(day).equals(7)) {
            eventRepeat = 5;
        }

        LogUtil.e("TaskManager", "day: " + day + "  repeat: " + repeate + " isToday: " + isRun + " day: " + eventRepeat);
        LogUtil.e("TaskManager", "Repeat week +1 : " + TimerActivityConfig.STATIC_REPEATE_WEEK[eventRepeat + 1] +
                "  Repeat week : " + TimerActivityConfig.STATIC_REPEATE_WEEK[eventRepeat]);

        // A mask of zero or less marks a one-shot task: it is set for today if that time is still
        // ahead, otherwise for the same time tomorrow.
        if (repeate <= 0) {
            if (m_AM_PM == 0) {
                triggerMillions = Utils.Time.buildTriggerMillions(mHour, mMinuts);
            } else triggerMillions = Utils.Time.buildTriggerMillions(mHour + 12, mMinuts);
            // The comparison is strict, so a time equal to the current millisecond counts as
            // passed and goes to tomorrow.
            if (System.currentTimeMillis() < triggerMillions) {
                LogUtil.e("TaskManager", "No Repeat : today run");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // setExactAndAllowWhileIdle lets the alarm fire during Doze on API 23 and
                    // later; older levels use setExact.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillions, pintent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerMillions, pintent);
                }
            } else {
                LogUtil.e("TaskManager", "No Repeat : tomorrow run");
                if (m_AM_PM == 0) {
                    triggerMillions = Utils.Time.buildTriggerMillions_newDay(mHour, mMinuts);
                } else triggerMillions = Utils.Time.buildTriggerMillions_newDay(mHour + 12, mMinuts);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillions, pintent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerMillions, pintent);
                }
            }

        } else {
            // A task set for midnight is scheduled for tomorrow at 00:00, because today's 00:00
            // has already passed. That alarm depends on tomorrow's bit, not today's.
            if (m_AM_PM == 0 && mHour == 0 && mMinuts == 0) {
                // Sunday (6) becomes −1, so the +1 lookup wraps to Monday at index 0.
                if (eventRepeat == 6)
                    eventRepeat = -1;
                // The task repeats on tomorrow if tomorrow's bit is set in its week mask.
                if ((repeate & TimerActivityConfig.STATIC_REPEATE_WEEK[eventRepeat + 1]) != 0) {
                    triggerMillions = Utils.Time.buildTriggerMillions_newDay(mHour, mMinuts);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillions, pintent);
                    } else {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerMillions, pintent);
                    }
                }
            } else if ((repeate & TimerActivityConfig.STATIC_REPEATE_WEEK[eventRepeat]) != 0) {
                // Reached only when today's bit is set in the mask. The alarm is set only if
                // today's time has not passed, so a task whose day or time has gone gets no alarm
                // from this call.
                if (m_AM_PM == 0) {
                    triggerMillions = Utils.Time.buildTriggerMillions(mHour, mMinuts);
                } else triggerMillions = Utils.Time.buildTriggerMillions(mHour + 12, mMinuts);
                LogUtil.e("TaskManager", "triggerMillions2: " + triggerMillions);
                // Uses <=, unlike the one-shot branch, so a time equal to now is still set.
                if (System.currentTimeMillis() <= triggerMillions) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillions, pintent);
                    } else {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerMillions, pintent);
                    }
                }
            }
        }
        // The PendingIntent is stored even when no branch set an alarm, so a later cancel still
        // finds it.
        run_task_pools.put(taskId, pintent);
    }

    /**
     * A pooled entry is removed and cancelled. Without one, a PendingIntent with the same class
     * and request code is rebuilt; Android ignores extras when it compares PendingIntents, so the
     * rebuilt one matches the scheduled alarm.
     */
    public void cancel(int taskId) {
        if (run_task_pools.containsKey(taskId))
            alarmManager.cancel(run_task_pools.remove(taskId));
        else alarmManager.cancel(clone_pintent(taskId));
    }

    public void update(LightTask task) {
        LogUtil.d("TaskManager", "update");
        if (task == null) {
            return;
        }
        // Cancel comes first, so the old alarm is gone and its pool entry removed before run
        // stores the new one.
        cancel(task.getTaskId());
        run(task);
    }

    private PendingIntent clone_pintent(int taskId) {
        LogUtil.d("TaskManager", "clone_pintent");
        Intent intent = new Intent();
        intent.setClass(mContext, LightService.class);
        PendingIntent pintent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pintent = PendingIntent.getService(mContext, taskId, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pintent = PendingIntent.getService(mContext, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pintent;
    }
}

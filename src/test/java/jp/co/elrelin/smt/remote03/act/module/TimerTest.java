/*
 * Exercises the timer screens from the home menu down to the alarm firing, under Robolectric with
 * StubLights on a harness mesh. Each test builds a timer through the editor's dialogs and buttons.
 * It then checks the LightTask row stored through StorageHelper's ORMLite DAO and the AlarmManager
 * alarms whose PendingIntent targets LightService. The first test also fires the alarm by starting
 * LightService with the saved intent, then checks the lights and the task; lightServiceAlarms
 * picks the LightService alarms out of everything armed.
 */
package jp.co.elrelin.smt.remote03.act.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.elrelin.smt.remote03.AppHarness;
import jp.co.elrelin.smt.remote03.func.TaskManager;
import jp.co.elrelin.smt.remote03.serv.LightService;
import jp.co.elrelin.smt.remote03.sqlite.LightTask;
import jp.co.elrelin.smt.remote03.sqlite.StorageHelper;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;

/** Timers from the home screen's menu: kept in ltb_task, armed with AlarmManager, run by LightService. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    @Test
    public void aOneShotAllOnTimerIsArmedRunsItsFramesAndIsSwitchedOffAfterwards() throws Exception {
        AppHarness h = new AppHarness().setUp();
        // Light a is in group 0 and b is in group 1; only a is connected by the test.
        StubLight a = h.registeredLight("F0:AC:D7:00:00:01", 29, 0);
        StubLight b = h.registeredLight("F0:AC:D7:00:00:02", 29, 1);
        Activity home = h.start();
        assertTrue(h.mesh.connect(a, 10000));
        h.pump();

        home.findViewById(R.id.ll_menu_timer).performClick();
        Activity timers = h.follow(home);
        timers.getWindow().getDecorView().findViewById(R.id.actionbar_timer_add).performClick();
        Activity editor = h.follow(timers);
        editor.findViewById(R.id.edit_timer_edit_id).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar at = Calendar.getInstance();
        // Two hours ahead keeps the time in the future. After 22:00 it rolls to the next day,
        // which the hour-and-minute checks below ignore.
        at.add(Calendar.HOUR_OF_DAY, 2);
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.radio_timer_edit_allon).performClick();
        editor.findViewById(R.id.btn_timer_edit_save).performClick();
        h.idle(100);
        // The editor finishes itself once the save has been handled within the 100 ms idle.
        assertTrue(editor.isFinishing());

        List<LightTask> tasks = new StorageHelper(h.app).getDao(LightTask.class).queryForAll();
        assertEquals(1, tasks.size());
        LightTask task = tasks.get(0);
        assertEquals(LightTask.Excutor.INTENT_ALL_ON, task.getExcutor());
        // A week mask of 0 marks the timer as one-shot.
        assertEquals(0, task.getWeekRepeate());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Other alarms may be armed too, so only one whose intent starts LightService is kept; if
        // several match, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm armed : alarms.getScheduledAlarms()) {
            if (LightService.class.getName().equals(shadowOf(armed.operation).getSavedIntent().getComponent().getClassName())) {
                alarm = armed;
            }
        }
        assertNotNull(alarm);
        Calendar fires = Calendar.getInstance();
        fires.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(at.get(Calendar.HOUR_OF_DAY), fires.get(Calendar.HOUR_OF_DAY));
        assertEquals(at.get(Calendar.MINUTE), fires.get(Calendar.MINUTE));
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The intent carries the task's ID, so the started service is tied to this timer.
        assertEquals(task.getTaskId(), fired.getIntExtra(TaskManager.BUNDLE_TIMER_TASK_ID, -1));

        // the alarm goes off: Android starts LightService with the alarm's intent
        a.on = false;
        b.on = false;
        // startCommand hands the saved intent to the service, as Android does when the alarm goes
        // off.
        Robolectric.buildService(LightService.class, fired).create().startCommand(0, 1);
        h.pump();
        assertTrue(a.on);
        assertTrue(b.on);
        LightTask ran = new StorageHelper(h.app).<com.j256.ormlite.dao.Dao<LightTask, Integer>, LightTask>getDao(LightTask.class).queryForId(task.getTaskId());
        // After running, the one-shot timer is left unused.
        assertFalse(ran.isUsed());
    }

    /* the intents of the alarms armed for LightService */
    private static List<Intent> lightServiceAlarms(AppHarness h) {
        // Uses the same filter as the first test, but collects every match rather than keeping the
        // last.
        List<Intent> intents = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm armed : shadowOf((AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (LightService.class.getName().equals(shadowOf(armed.operation).getSavedIntent().getComponent().getClassName())) {
                intents.add(shadowOf(armed.operation).getSavedIntent());
            }
        }
        return intents;
    }

    @Test
    public void aRepeatingTimerIsArmedTodayOnlyWhenTodayIsOneOfItsWeekdays() throws Exception {
        AppHarness h = new AppHarness().setUp();
        StubLight a = h.registeredLight("F0:AC:D7:00:00:01", 29, 0);
        Activity home = h.start();
        assertTrue(h.mesh.connect(a, 10000));
        h.pump();
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7; adding 5 mod 7 maps Monday 2 to 0 and
        // Sunday 1 to 6, the order of the editor's repeat checkboxes.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;    // Monday 0 .. Sunday 6

        home.findViewById(R.id.ll_menu_timer).performClick();
        Activity timers = h.follow(home);
        timers.getWindow().getDecorView().findViewById(R.id.actionbar_timer_add).performClick();
        Activity editor = h.follow(timers);
        editor.findViewById(R.id.edit_timer_edit_id).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 23:59 is the last minute of the day, so a timer for today is still ahead unless the test
        // runs in that minute.
        picker.updateTime(23, 59);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(TimerEditorAct.RES_CCB_REPEATE_IDS[(today + 1) % 7]).performClick();   // tomorrow only
        editor.findViewById(R.id.radio_timer_edit_scene_2).performClick();
        editor.findViewById(R.id.btn_timer_edit_save).performClick();
        LightTask task = new StorageHelper(h.app).<com.j256.ormlite.dao.Dao<LightTask, Integer>, LightTask>getDao(LightTask.class).queryForAll().get(0);
        // Ticking only tomorrow sets a single bit: on a Wednesday today is 2, tomorrow is 3, and
        // the mask is 1 << 3 = 8. No alarm is armed, since today is not among its days.
        assertEquals(1 << ((today + 1) % 7), task.getWeekRepeate());
        assertEquals(0, lightServiceAlarms(h).size());

        // the same timer, long-pressed in the list, edited to repeat today as well and to run scene 3
        home.findViewById(R.id.ll_menu_timer).performClick();
        timers = h.follow(home);
        ListView list = timers.findViewById(R.id.list_timer_schedule_preview);
        // A long press on row 0 reopens the only timer in the editor rather than making a new one.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        editor = h.follow(timers);
        editor.findViewById(TimerEditorAct.RES_CCB_REPEATE_IDS[today]).performClick();
        editor.findViewById(R.id.radio_timer_edit_scene_3).performClick();
        editor.findViewById(R.id.btn_timer_edit_save).performClick();
        List<Intent> armed = lightServiceAlarms(h);
        // Today's 23:59 is armed unless the clock already reads 23:59, when that minute is no
        // longer ahead and nothing is expected.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23 && Calendar.getInstance().get(Calendar.MINUTE) == 59 ? 0 : 1,
                armed.size());
        for (Intent fired : armed) {
            // Every armed intent carries scene 3's ordinal, so the armed alarm runs the edited
            // action.
            assertEquals(LightTask.Excutor.INTENT_SCENE_3.ordinal(), fired.getIntExtra(TaskManager.BUNDLE_STRING_EXCUTOR, -1));
        }
    }
}

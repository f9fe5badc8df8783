/*
 * Each start carries three int extras: the action index, the repeat interval and the task id.
 * onStartCommand first sends the action to the lights through MainController and ControllerAct. It
 * then either has TaskManager arm the task again from its stored LightTask row, or posts the event
 * for a one-shot task. The service stops itself after every start, and START_NOT_STICKY keeps the
 * system from starting it again after a kill.
 */
package jp.co.elrelin.smt.remote03.serv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.j256.ormlite.dao.Dao;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ypy.eventbus.EventBus;

import java.sql.SQLException;

import jp.co.elrelin.smt.remote03.act.module.ControllerAct;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.event.TimerNoneRepeatEvent;
import jp.co.elrelin.smt.remote03.func.TaskManager;
import jp.co.elrelin.smt.remote03.sqlite.LightTask;
import jp.co.elrelin.smt.remote03.sqlite.StorageHelper;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

/**
 * Started by a timer task's alarm (see TaskManager.run, one PendingIntent per task id). Runs the
 * task's action through the home screen's code, re-arms a repeating task and reports a one-shot
 * task with TimerNoneRepeatEvent, whose handlers switch it off.
 */
public class LightService extends Service {
    private static final String TAG = "LightService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The extras are read with default 0. A missing action becomes the first Excutor constant,
        // a missing interval counts as one-shot, and a missing id becomes task 0.
        int excutor = intent.getIntExtra(TaskManager.BUNDLE_STRING_EXCUTOR, 0);
        int repeate = intent.getIntExtra(TaskManager.BUNDLE_STRING_INTERVAL, 0);
        int taskId = intent.getIntExtra(TaskManager.BUNDLE_TIMER_TASK_ID, 0);
        LogUtil.d(TAG, "onStartCommand: taskId " + taskId + " excutor " + excutor + " repeat " + repeate);

        // The action runs before the re-arm or the event. When no mesh is there to send through,
        // the task is still re-armed or reported.
        runExcutor(LightTask.Excutor.values()[excutor]);

        if (repeate > 0) {
            rearm(taskId);
        } else {
            EventBus.getDefault().post(new TimerNoneRepeatEvent(taskId));
        }
        // stopSelf(startId) stops the service only when this is the most recent start. A later
        // start that has already arrived keeps it running.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * The frames go out through the mesh that the home screen joined; without it there is nothing
     * to send through, as on the home screen's all on/off buttons.
     */
    private void runExcutor(LightTask.Excutor excutor) {
        MainController controller = MainController.getInstance();
        // Both are needed by every case below. Returning here sends nothing and also skips
        // refreshView.
        if (MeshService.getInstance() == null || controller == null) {
            LogUtil.e(TAG, "no mesh, " + excutor + " not sent");
            return;
        }
        switch (excutor) {
            case INTENT_NIGHT_LIGHT:
                ControllerAct.setlight_night_unsupport(ControllerAct.broadcastAddr, true);
                ControllerAct.ct_nightLight_LC615();
                break;
            case INTENT_ALL_ON:
            case INTENT_ALL_OFF:
                // One flag drives the button, the frames to every item and each item's stored
                // on/off, so the redraw below shows the state just sent.
                boolean state = excutor == LightTask.Excutor.INTENT_ALL_ON;
                controller.onSwitchBtn(state);
                controller.ct_switch_609_all(MainController.get_mitems(), state);
                for (LightItem item : MainController.get_mitems()) {
                    item.setLight_liner_onoff(state);
                }
                break;
            case INTENT_SCENE_1:
            case INTENT_SCENE_2:
            case INTENT_SCENE_3:
            case INTENT_SCENE_4:
            case INTENT_SCENE_5:
                // INTENT_SCENE_1..5 follow each other, so the scene number is the distance from 1.
                int scene = excutor.ordinal() - LightTask.Excutor.INTENT_SCENE_1.ordinal() + 1;
                // For INTENT_SCENE_3 the distance is 2, so scene is 3. Each item restores its
                // "scene3" memory before scene 3 goes to the broadcast address.
                for (LightItem item : MainController.get_mitems()) {
                    controller.restore_side_memory(item, "scene" + scene);
                }
                ControllerAct.save_restore_scenes_new(false, scene, ControllerAct.broadcastAddr);
                break;
        }
        // Every handled action reaches this call, so the home screen redraws with the items' new
        // state.
        controller.refreshView();
    }

    /**
     * Hands the stored task back to TaskManager, which arms it again for the days it repeats on.
     */
    private void rearm(int taskId) {
        // A fresh helper is made on every call and closed in finally, even when the query throws.
        StorageHelper helper = new StorageHelper(this);
        try {
            Dao<LightTask, Integer> lightTaskDao = helper.getDao(LightTask.class);
            LightTask task = lightTaskDao.queryForId(taskId);
            // A task deleted since its alarm was armed comes back null and is not armed again. An
            // SQLException is only printed, and the task stays unarmed.
            if (task != null) {
                TaskManager.getInstance(getApplicationContext()).update(task);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            helper.close();
        }
    }
}

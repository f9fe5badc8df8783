/*
 * Each run reads every stored LightTask and hands each one to TaskManager.update. It then arms its
 * own next run for the same hour and minute it was started with, and stops by its startId without
 * asking to be restarted.
 */
package jp.co.elrelin.smt.remote03.serv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import jp.co.elrelin.smt.remote03.func.TaskManager;
import jp.co.elrelin.smt.remote03.sqlite.LightTask;
import jp.co.elrelin.smt.remote03.sqlite.StorageHelper;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

/**
 * Started once a day by the alarm of TimerTaskManager (armed in LightApp at 00:00): arms the
 * stored timer tasks of the new day through TaskManager, then arms its own alarm for the next day.
 */
public class LightTimerService extends Service {
    private static final String TAG = "LightTimerService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");
        // The helper is closed in finally, so a failing query does not leave it open.
        StorageHelper helper = new StorageHelper(this);
        try {
            Dao<LightTask, Integer> lightTaskDao = helper.getDao(LightTask.class);
            // queryForAll returns every row, switched off or not. An empty table arms nothing, and
            // the next-day alarm is still set below.
            List<LightTask> tasks = lightTaskDao.queryForAll();
            TaskManager taskManager = TaskManager.getInstance(getApplicationContext());
            // update cancels before it runs, and run skips tasks that are switched off.
            for (LightTask task : tasks) {
                taskManager.update(task);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            helper.close();
        }

        // Hour and minute come back from this start's own extras (0 when absent), so the chain
        // keeps the time it was first armed with. A null intent arms no next run here.
        if (intent != null) {
            new TimerTaskManager(this, LightTimerService.class).runTimerRepeatUpdate(
                    intent.getIntExtra(TimerTaskManager.BUNDLE_REPEAT_HOUR, 0),
                    intent.getIntExtra(TimerTaskManager.BUNDLE_REPEAT_MINUTE, 0));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}

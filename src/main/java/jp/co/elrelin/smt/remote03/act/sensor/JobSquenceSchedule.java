/*
 * Runs a queue of jobs one at a time on the handler's thread. Each job gets an advertising window
 * and, when the job asks for one, a scan window. Messages drive the cycle: ADV_START runs the next
 * job, ADV_STOP ends advertising and picks either a scan or the next job, and SCAN_START and
 * SCAN_STOP bound the scan before returning to ADV_START. The cycle goes on only while each step
 * posts its next message, and an empty queue runs the exit job and ends it. Callers fill the queue
 * and then call start.
 */
package jp.co.elrelin.smt.remote03.act.sensor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ypy.eventbus.EventBus;

import java.util.concurrent.ArrayBlockingQueue;

import jp.co.elrelin.smt.remote03.event.BluetoothEvent;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class JobSquenceSchedule  extends Handler {
    public static final String TAG = JobSquenceSchedule.class.getSimpleName();
    public static final int MSG_ADV_START = 1;
    public static final int MSG_ADV_STOP = 2;
    public static final int MSG_SCAN_START = 3;
    public static final int MSG_SCAN_STOP = 4;

    private static final int DURATION_ADV = 2000;
    private static final int DURATION_SCAN = 2000;
    private static final int DURATION_ACK = 2000;
    private static final int VALUE_DURATION_ANS_ADV = 500;

    private SensorAdvertiser mSensorAdvertiser;
    private SensorReceiver mSensorReceiver;
    private SensorScanner sensorScanner;
    /**
     * Shared with the caller, who fills it; this handler removes exactly one job per ADV_START.
     */
    ArrayBlockingQueue<SeqJob> mJobQueue;
    /**
     * Runs once when ADV_START finds the queue empty; no message is posted after it, so the cycle
     * ends there.
     */
    SeqJob mExitJob;

    public interface SeqJob {
        void doJob();
        boolean needScan();
    }

    public JobSquenceSchedule(Context context, SensorAdvertiser sensorAdvertiser, SensorScanner sensorScanner , ArrayBlockingQueue<SeqJob> jobQueue, SeqJob exitJob) {
        mSensorAdvertiser = sensorAdvertiser;
        mJobQueue = jobQueue;
        mExitJob = exitJob;
        this.sensorScanner = sensorScanner;
    }

    @Override
    public void handleMessage(Message msg) {
        Message msgTemp;
        switch (msg.what) {
            case MSG_ADV_START:
                if ( mSensorAdvertiser != null ) {

                    if(mJobQueue.isEmpty()){
                        mExitJob.doJob();
                    } else {
                        try {
                            // The queue was just found non-empty, so take normally returns at once
                            // rather than blocking the handler thread.
                            JobSquenceSchedule.SeqJob tmpJob = mJobQueue.take();
                            if (tmpJob != null) {

                                tmpJob.doJob();

                                LogUtil.e(TAG, "[SENSOR] job.needScan()" + tmpJob.needScan());

                                msgTemp = new Message();
                                msgTemp.what = MSG_ADV_STOP;
                                // arg1 carries needScan to ADV_STOP: 1 leads into a scan window, 0
                                // goes straight to the next job.
                                msgTemp.arg1 = (tmpJob.needScan()) ? 1 : 0;

                                if (tmpJob.needScan()) {
                                    sensorScanner.startScan();
                                }

                                // Worked timing: a job that needs a scan takes 2000 ms of
                                // advertising, 2000 ms of scanning and a 1000 ms pause, about 5000
                                // ms before the next job; a job without a scan takes about 2000
                                // ms.
                                sendMessageDelayed(msgTemp, DURATION_ADV);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            LogUtil.e(TAG, "[SENSOR] MSG_ADV_START exception:" + e.getMessage());
                        }
                    }
                } else {
                    // No message is posted on this branch, so a missing advertiser halts the
                    // cycle.
                    LogUtil.e(TAG, "[SENSOR] MSG_ADV_STOP mSensorAdvertiser==null");
                }
                break;
            case MSG_ADV_STOP:
                LogUtil.e(TAG, "MSG_ADV_STOP ------ ");
                if (mSensorAdvertiser != null) {
                    int arg1 = msg.arg1;
                    LogUtil.e(TAG, "[SENSOR] MSG_ADV_STOP arg" + arg1);
                    if (arg1 == 1) {
                        mSensorAdvertiser.stopAdvertising();
                            sendEmptyMessage(MSG_SCAN_START);

                    } else {
                        mSensorAdvertiser.stopAdvertising();
                        sendEmptyMessage(MSG_ADV_START);
                    }
                } else {
                    LogUtil.e(TAG, "[SENSOR] MSG_ADV_STOP mSensorAdvertiser==null");
                }
                break;
            case MSG_SCAN_START:
                LogUtil.e(TAG, "MSG_SCAN_START: ------ ");
                // With the Bluetooth switch flag off, an event is posted and nothing is queued, so
                // the cycle stops here until something posts a new message.
                if (Constant.isBleSwitchOnOff == false) {
                    EventBus.getDefault().post(new BluetoothEvent());
                    return;
                }
                if (sensorScanner != null) {
                    sensorScanner.startScan();
                    sendEmptyMessageDelayed(MSG_SCAN_STOP, DURATION_SCAN);
                } else {
                    LogUtil.e(TAG, "[SENSOR] MSG_SCAN_START sensorScanner==null");
                }
                break;
            case MSG_SCAN_STOP:
                if (sensorScanner != null) {

                    sensorScanner.stopScan();
                    sendEmptyMessageDelayed(MSG_ADV_START, 1000);

                } else {
                    LogUtil.e(TAG, "[SENSOR] MSG_SCAN_STOP sensorScanner==null");
                }
                break;
        }
    }

    /**
     * The first ADV_START comes 500 ms later; if the queue is still empty then, the exit job runs
     * at once.
     */
    public void start(){
        sendEmptyMessageDelayed(MSG_ADV_START, 500);
    }

}

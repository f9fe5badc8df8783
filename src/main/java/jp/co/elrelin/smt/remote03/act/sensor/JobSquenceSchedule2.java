/*
 * Steps through a queue of jobs on the handler's thread and gives every job a fixed scan window,
 * whatever its needScan value. ADV_START runs the next job, and 200 ms later SCAN_START starts the
 * scanner this class creates itself, for 3000 ms. ADV_STOP then stops advertising and sends
 * SCAN_STOP at once, which stops the scan and waits 2000 ms before the next ADV_START. An empty
 * queue runs the exit job and ends the cycle, and so does a null advertiser or receiver, because
 * those branches post nothing.
 */
package jp.co.elrelin.smt.remote03.act.sensor;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.ArrayBlockingQueue;

import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class JobSquenceSchedule2  extends Handler {
    public static final String TAG = JobSquenceSchedule.class.getSimpleName();
    public static final int MSG_ADV_START = 1;
    public static final int MSG_ADV_STOP = 2;
    public static final int MSG_SCAN_START = 3;
    public static final int MSG_SCAN_STOP = 4;

    private static final int DURATION_ADV = 5000;
    private static final int DURATION_SCAN = 3000;
    private static final int DURATION_ACK = 2000;

    private SensorAdvertiser mSensorAdvertiser;
    /**
     * Used only in null checks, where it gates both scan steps.
     */
    private SensorReceiver mSensorReceiver;
    private SensorScanner2 sensorScanner;
    ArrayBlockingQueue<SeqJob> mJobQueue;
    SeqJob mExitJob;

    public interface SeqJob {
        void doJob();
        boolean needScan();
    }

    public JobSquenceSchedule2(Context context, SensorAdvertiser sensorAdvertiser, SensorReceiver sensorReceiver , ArrayBlockingQueue<SeqJob> jobQueue, SeqJob exitJob) {
        mSensorAdvertiser = sensorAdvertiser;
        mSensorReceiver = sensorReceiver;
        mJobQueue = jobQueue;
        mExitJob = exitJob;
        // Built here with a listener that ignores found devices, so this class reacts to no scan
        // results.
        sensorScanner = new SensorScanner2(context, mScannerListener);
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
                            SeqJob tmpJob = mJobQueue.take();
                            if (tmpJob != null) {

                                tmpJob.doJob();

                                LogUtil.e(TAG, "[SENSOR] job.needScan()" + tmpJob.needScan());

                                msgTemp = new Message();
                                msgTemp.what = MSG_SCAN_START;
                                msgTemp.arg1 = (tmpJob.needScan()) ? 1 : 0;

                                // Per job: 200 ms, then 3000 ms of scanning, then a 2000 ms pause,
                                // which is about 5200 ms before the next job is taken.
                                sendMessageDelayed(msgTemp, 200);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            LogUtil.e(TAG, "[SENSOR] MSG_ADV_START exception:" + e.getMessage());
                        }
                    }
                } else {
                    LogUtil.e(TAG, "[SENSOR] MSG_ADV_STOP mSensorAdvertiser==null");
                }
                break;
            case MSG_ADV_STOP:
                LogUtil.e(TAG, "MSG_ADV_STOP ------ ");
                if (mSensorAdvertiser != null) {
                    LogUtil.e(TAG, "[SENSOR] MSG_ADV_STOP arg" + msg.arg1);

                    mSensorAdvertiser.stopAdvertising();
                    // Sent without delay, so advertising and scanning both stop before the pause.
                    sendEmptyMessage(MSG_SCAN_STOP);

                } else {
                    LogUtil.e(TAG, "[SENSOR] MSG_ADV_STOP mSensorAdvertiser==null");
                }
                break;
            case MSG_SCAN_START:
                LogUtil.e(TAG, "MSG_SCAN_START: ------ ");

                if ( mSensorReceiver != null ) {
                    sensorScanner.startScan();
                    sendEmptyMessageDelayed(MSG_ADV_STOP, DURATION_SCAN);

                } else {
                    LogUtil.e(TAG, "[SENSOR] MSG_SCAN_START mSensorReceiver==null");
                }

                break;
            case MSG_SCAN_STOP:
                if ( mSensorReceiver != null ) {
                    sensorScanner.stopScan();
                    sendEmptyMessageDelayed(MSG_ADV_START, DURATION_ACK);

                } else {
                    LogUtil.e(TAG, "[SENSOR] MSG_SCAN_STOP mSensorReceiver==null");
                }
                break;
        }
    }

    /**
     * The first ADV_START comes 500 ms later, so fill the queue first; otherwise the exit job runs
     * right away.
     */
    public void start(){

        sendEmptyMessageDelayed(MSG_ADV_START, 500);

    }


    /**
     * onDeviceFound has an empty body, so devices reported during the scan window are dropped.
     */
    private SensorScanner2.Listener mScannerListener = new SensorScanner2.Listener() {
        @Override
        public void onDeviceFound(BluetoothDevice device) {
        }
    };


}

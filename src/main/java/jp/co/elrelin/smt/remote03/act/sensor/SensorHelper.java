/*
 * Runs a repeating BLE scan through one shared SensorReceiver, whose results are only logged as
 * hex. startReceive opens a 1.5 s scan window, stops the scan, waits another 1.5 s and then calls
 * itself again. That gives a 3 s cycle with scanning half of the time.
 */
package jp.co.elrelin.smt.remote03.act.sensor;

import android.content.Context;
import android.os.Handler;

import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class SensorHelper {
    public static final String TAG = "SensorHelper";

    private static final int SCAN_INTERVAL = 1_500;

    private SensorReceiver mSensorReciever;
    private SensorAdvertiser mSensorAdvertiser;
    private Handler mHandler = new Handler();
    /**
     * Guards startReceive: a cycle begins only when this is false, and it stays true for the whole
     * scan window.
     */
    boolean isScanning = true;

    SensorHelper(Context context) {
        mSensorReciever = new SensorReceiver(context, new SensorReceiver.Listener() {
            @Override
            public void onScanResult(byte[] rawData) {
                LogUtil.d(TAG, "[SENSOR] from sensor: " + SensorReceiver.byte2HexStr(rawData));
            }
        });
    }

    private static SensorHelper instance;

    /**
     * Creates one instance on first use; later calls return it and ignore their context argument.
     */
    public static SensorHelper getInstance(Context context) {
        if(instance == null) {
            instance = new SensorHelper(context);
        }
        return instance;
    }

    public void startReceive() {
        // 定期的にパケットを受け取る
        if(isScanning) {
            LogUtil.d(TAG, "startReceive already started.");
        } else {
            isScanning = true;
            mSensorReciever.startScan();
            // Clearing pending callbacks keeps only one chain of stop and restart runnables alive.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSensorReciever.stopScan();
                    isScanning = false;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startReceive();
                        }
                    }, SCAN_INTERVAL);
                }
            }, SCAN_INTERVAL);

        }
    }
}

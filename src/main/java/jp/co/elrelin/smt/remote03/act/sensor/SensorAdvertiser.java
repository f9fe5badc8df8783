/*
 * Wraps the platform BLE advertiser so callers can start and stop one advertisement with fixed
 * settings. The constructor gets the manager, adapter and advertiser from the context. Start and
 * stop both pass the same callback object, which the platform uses to tell which advertisement to
 * stop. The result of a start is only logged by that callback.
 */
package jp.co.elrelin.smt.remote03.act.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import jp.co.elrelin.smt.meshlog.MeshLog;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class SensorAdvertiser {
    private static final String TAG = SensorAdvertiser.class.getSimpleName();

    private Context mContext;
    private BluetoothManager mBleManager;
    private BluetoothAdapter mBleAdapter;
    private BluetoothLeAdvertiser mBleAdvertiser;
    /**
     * Only logs success or failure; callers get no result, so a failed start shows only in the
     * log.
     */
    private AdvertiseCallback mAdvCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            if (settingsInEffect != null) {
                LogUtil.d(TAG, "onStartSuccess: " + settingsInEffect.toString());
                LogUtil.d(TAG,"====> AdvertiseCallback onStartSuccess TxPowerLv="
                        + settingsInEffect.getTxPowerLevel()
                        + " mode="
                        + settingsInEffect.getMode()
                        + " timeout="
                        + settingsInEffect.getTimeout());
            } else {
                LogUtil.d(TAG,"====> AdvertiseCallback onStartSuccess, settingInEffect is null");
            }
        }

        @Override
        public void onStartFailure(int errorCode) {

            LogUtil.d(TAG," ====> AdvertiseCallback onStartFailure errorCode=" + errorCode);
        }
    };

    public SensorAdvertiser(Context context) {
        mContext = context;
        mBleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBleAdapter = mBleManager.getAdapter();
        // Looked up once at construction, so it reflects the adapter's state at that moment.
        mBleAdvertiser = mBleAdapter.getBluetoothLeAdvertiser();
    }

    public void startAdvertising(AdvertiseData advData) {
        // advData must not be null, since it is dereferenced for this log before advertising
        // starts.
        MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] startAdvertising AdvertiseData=[" + advData.toString() + "]");
        AdvertiseSettings advSettings = getAdvertiseSettings();
        mBleAdvertiser.startAdvertising(advSettings, advData, mAdvCallback);
    }

    public void stopAdvertising() {
        MeshLog.d(TAG, "TRACE_IO:BLE:[SENSOR] stopAdvertising");
        // Stops only the advertisement started with mAdvCallback, the same instance
        // startAdvertising passed.
        mBleAdvertiser.stopAdvertising(mAdvCallback);
    }

    /**
     * Connectable, low-latency, high-power settings favour fast discovery over battery use.
     */
    static AdvertiseSettings getAdvertiseSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setConnectable(true);
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setTimeout(0); // no time limit
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        return settingsBuilder.build();
    }

}

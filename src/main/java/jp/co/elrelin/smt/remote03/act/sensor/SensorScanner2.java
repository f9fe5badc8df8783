/*
 * Runs an unfiltered Bluetooth LE scan and updates shared sensor state from advertisements that
 * carry a fixed header at bytes 1 to 6. Byte 7 selects the matching entries of the
 * application-wide SensorBean list, and byte 8 selects which of their fields are rewritten in
 * place. Each result is also checked by isMouseletDevice, and matching devices are passed to
 * onDeviceFound. startScan and stopScan toggle isScanning, so duplicate calls only log a warning.
 */
package jp.co.elrelin.smt.remote03.act.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.guide.SensorBean;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class SensorScanner2 {
    /**
     * This is the same tag string as SensorScanner, so log output from both classes appears under
     * one tag.
     */
    private static final String TAG = "SensorScanner";

    private boolean isScanning = false;

    private Context mContext;
    private BluetoothManager mBleManager;
    private BluetoothAdapter mBleAdapter;
    private BluetoothLeScanner mBleScanner;
    private Listener mListener;

    public interface Listener {
        void onDeviceFound(BluetoothDevice device);
    }

    private static final byte DISCOVERABLE_DEVICE = 9;

    public SensorScanner2(Context context, Listener listener) {
        this.mContext = context;
        this.mBleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBleAdapter = mBleManager.getAdapter();
        this.mBleScanner = mBleAdapter.getBluetoothLeScanner();
        this.mListener = listener;
    }

    public void startScan() {
        if (isScanning) {
            LogUtil.w(TAG, "startScan already scanning.");
            return;
        }
        isScanning = true;
        // The scanner is fetched again on every start, so one obtained in the constructor while
        // Bluetooth was unavailable is replaced.
        mBleScanner = mBleAdapter.getBluetoothLeScanner();
        mBleScanner.startScan(scanCallback);

        LogUtil.d(TAG, "startScan");
    }

    public void stopScan() {
        if (!isScanning) {
            LogUtil.w(TAG, "stopScan not started.");
            return;
        }
        isScanning = false;
        mBleScanner.stopScan(scanCallback);

        LogUtil.d(TAG, "stopScan");
    }

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            byte[] scanRecord = result.getScanRecord().getBytes();

            // At least 9 bytes are required so that index 8 can be read. -1 and -64 are the signed
            // forms of 0xFF and 0xC0.
            if(scanRecord.length > 8
                    && scanRecord[1] == -1 && scanRecord[2] == -1 && scanRecord[3] == -1 && scanRecord[4] == -64
                    && scanRecord[5] == -1 && scanRecord[6] == 17) {

                // Masked to 0 to 255 so the positive case labels can match. Unmasked, a byte 0x8c
                // would be -116 and hit no case.
                int action = scanRecord[8] & 0xff;
                switch (action) {
                    case 0x8c: // light_sensor_setting
                        // Index 9 is read below, so the record must be at least 10 bytes long.
                        if (scanRecord.length <= 9) {
                            break;
                        }
                        for (SensorBean bean : LightApp.getInstance().getSensorBeanList()) {
                            // Every bean whose request value equals byte 7 is updated. Both fields
                            // are set to 1 only when byte 9 is nonzero; a zero byte leaves them as
                            // they were.
                            if(bean.getRequest() == (scanRecord[7] & 0xff) && scanRecord[9] != 0){
                                bean.setpLight_onoff(1);
                                bean.setpSensor_onoff(1);
                            }
                        }
                        break;
                    case 0x8a:
                        // Bytes 9 through 12 are read, so at least 13 bytes are required; shorter
                        // records change nothing.
                        if (scanRecord.length <= 12) {
                            break;
                        }
                        for (SensorBean bean : LightApp.getInstance().getSensorBeanList()) {
                            // For each matching bean, byte 9 sets the sensor state, byte 12 the
                            // alert state, and bytes 10 and 11 the time. Example: 0x01 and 0x2C
                            // give 44 + 1 * 256 = 300.
                            if(bean.getRequest() == (scanRecord[7] & 0xff)){
                                bean.setpSensor_onoff(scanRecord[9]);
                                bean.setpSensor_alert_onoff(scanRecord[12]);
                                // Bytes 10 and 11 form a big-endian time.
                                bean.setpSensor_time((scanRecord[11] & 0xff) + (scanRecord[10] & 0xff) * 256);
                            }
                        }
                        break;
                }
            }

            //此处过滤所有的设备
            boolean isMouseletDevice = isMouseletDevice(result.getDevice().getAddress(), scanRecord);
            // Logged at error level for every scan result, whether it matches or not.
            LogUtil.e(TAG, "isMouseletDevice : " + isMouseletDevice);
            if (isMouseletDevice) {
                if (mListener != null) {
                    mListener.onDeviceFound(result.getDevice());
                }
            }
        }

    };

    /**
     * Returns true only when bytes 3 to 5 of the array filled by BleUtil.getBtAddr match a listed
     * triple and the byte right after an FF FF C0 FF run equals DISCOVERABLE_DEVICE.
     */
    private boolean isMouseletDevice(String addr, byte[] broadcastData) {
        boolean cc = false;
        int[] mac = new int[3];
        byte[] bmac = new byte[7];
        BleUtil.getBtAddr(addr, bmac);
        // Masking makes each value 0 to 255, so a byte 0xAC compares as 172 rather than -84
        // against the literals below.
        mac[0] = bmac[3] & 0xff;
        mac[1] = bmac[4] & 0xff;
        mac[2] = bmac[5] & 0xff;
        // only devices whose address matches one of the known prefixes
        if ((mac[0] == 0x69 && mac[1] == 0x95 && mac[2] == 0x00)
                || (mac[0] == 0xD7 && mac[1] == 0xAC && mac[2] == 0xF0)
                || (mac[0] == 0x7F && mac[1] == 0xC5 && mac[2] == 0xEC)) {
            // search the advertising data for the FF FF C0 FF marker
            int offset = 4;
            boolean containsC0FF = false;
            // Starting at 4 keeps offset - 2 in range. The offset + 2 bound ensures the byte read
            // after a match exists.
            while (offset < broadcastData.length) {
                if (offset + 2 < broadcastData.length
                        && broadcastData[offset] == (byte) 0xC0 && broadcastData[offset + 1] == (byte) 0xFF
                        && broadcastData[offset - 1] == (byte) 0xFF && broadcastData[offset - 2] == (byte) 0xFF) {
                    containsC0FF = true;
                    break;
                }
                offset++;
            }
            if (containsC0FF) {
                // 在C0FF后面的字节
                int nextByte = broadcastData[offset + 2];
                if (nextByte == DISCOVERABLE_DEVICE) {
                    cc = true;
                }
            }

            // This is reached only when the search ran off the end without finding the marker.
            // Records shorter than 4 bytes skip the loop and are not logged.
            if (broadcastData.length == offset) {
                LogUtil.d(TAG, "!!!! Device is not mesh device.");
            }
        }
        return cc;
    }

}

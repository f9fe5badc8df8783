/*
 * Wraps the platform BLE scanner. The isScanning flag keeps startScan and stopScan from acting
 * twice, and each advertisement reported to mBleScanCallback goes as raw scan-record bytes to the
 * Listener given at construction. Scans use no filters and default ScanSettings, so results are
 * not filtered here.
 */
package jp.co.elrelin.smt.remote03.act.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.nio.ByteBuffer;
import java.util.List;

import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class SensorReceiver {
    private static final String TAG = SensorReceiver.class.getSimpleName();

    private Context mContext;
    private BluetoothManager mBleManager;
    private BluetoothAdapter mBleAdapter;
    private BluetoothLeScanner mBleScanner;
    private Listener mListener;
    /**
     * Records only whether this object started a scan and has not stopped it.
     */
    private boolean isScanning = false;

    /**
     * Throws when the device has no Bluetooth service; getBluetoothLeScanner returns null while
     * Bluetooth is off, so startScan fetches the scanner again and does nothing while it is off.
     */
    public SensorReceiver(Context context, Listener listener) {
        this.mContext = context;
        mBleManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBleAdapter = mBleManager.getAdapter();
        mBleScanner = mBleAdapter.getBluetoothLeScanner();
        this.mListener = listener;
    }

    public void startScan() {
        if (isScanning) {
            LogUtil.w(TAG, "startScan already scanning.");
        } else {
            // The flag is set only after startScan returns, so a failed start leaves it false.
            if (mBleScanner == null) {
                mBleScanner = mBleAdapter.getBluetoothLeScanner();
            }
            if (mBleScanner == null) {
                LogUtil.w(TAG, "startScan scanner unavailable.");
                return;
            }
            ScanSettings settings = new ScanSettings.Builder().build();
            mBleScanner.startScan(null, settings, mBleScanCallback);
            isScanning = true;
            LogUtil.d(TAG, "startScan");
        }
    }

    public void stopScan() {
        if (!isScanning) {
            LogUtil.w(TAG, "stopScan not started.");
        } else {
            // mBleScanner is non-null here because the flag is set only after startScan has
            // obtained a scanner.
            isScanning = false;
            mBleScanner.stopScan(mBleScanCallback);
            LogUtil.d(TAG, "stopScan");
        }
    }

    /**
     * Gets mesh data.
     *
     * @param data scan data
     * @return mesh data
     */
    private byte[] getMeshData(byte[] data) {
        byte[] meshdata = null;
        if (data == null || data.length == 0) {
            LogUtil.d(TAG, "getMeshData invalid param.");
            return meshdata;
        }
        LogUtil.e(TAG, "[SENSOR] getMeshData scan result:" + BleUtil.bytesToHexString(data));
        // Starting at 4 keeps i - 4 from going negative, and stopping two short of the end keeps i
        // + 1 in range. The loop goes on after a match, so the last accepted structure wins.
        for (int i = 4; i < data.length - 2; i++) {
            if ((data[i] == (byte) 0xC0) && (data[i + 1] == (byte) 0xFF)) {
                LogUtil.d(TAG, "[SENSOR] getMeshData .");

                // In an advertising record, a manufacturer-data structure is a length byte, type
                // 0xFF and a two-byte company id before its payload. For frames from
                // SensorProfile.createAdvertiseData (company id 0), that length byte lies four
                // bytes before the C0 FF header.
                int length = data[i - 4];
                // check 0xff.
                if (length != 0xff) {
                    LogUtil.w(TAG, "[SENSOR] getMeshData err 0xff.");
                } else if (length + 1 > data.length - i) {
                    // check total length.
                    LogUtil.w(TAG, "[SENSOR] getMeshData err length.");
                } else {
                    // The length byte counts the bytes after itself, so 1 + length copies the
                    // whole structure: a 24-byte frame has length 27 and gives a 28-byte copy.
                    ByteBuffer temp = ByteBuffer.allocate(1 + data[i - 4]);
                    // index.
                    temp.put(data, i - 4, 1 + data[i - 4]);
                    meshdata = temp.array();
                }
            }
        }
        return meshdata;
    }

    private ScanCallback mBleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord scanRecord = result.getScanRecord();
            // The whole raw advertising record, unparsed, is what reaches the listener.
            byte[] data = scanRecord.getBytes();
            LogUtil.e(TAG, "Scanner result : " + BleUtil.bytesToHexString(data));
            if (mListener == null || data == null) {
                LogUtil.e(TAG, "mListener is null ");
                return;
            }
            mListener.onScanResult(data);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            LogUtil.d(TAG, "[Sensor] onBatchScanResultst:" + results.toString());
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logs; the listener is not told and isScanning stays true, so startScan keeps
            // warning until stopScan is called.
            LogUtil.d(TAG, "[Sensor] onScanFailed:" + errorCode);
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Same spaced uppercase hex as SensorProfile.byte2HexStr, e.g. {0x0A, 0xC0} gives "0A C0".
     */
    public static String byte2HexStr(byte[] b) {
        StringBuilder ret = new StringBuilder("");
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret.append(hex).append(" ");
        }
        return ret.toString().toUpperCase().trim();
    }

    /**
     * Called with each scan record's raw bytes, and never with null data.
     */
    public interface Listener {
        void onScanResult(byte[] result);
    }
}

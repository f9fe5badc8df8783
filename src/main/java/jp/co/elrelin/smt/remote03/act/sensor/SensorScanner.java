/*
 * Runs an unfiltered Bluetooth LE scan and sends each advertisement through two independent byte
 * checks, reporting matches to a Listener. startScan and stopScan share the isScanning flag, so
 * repeated calls to either are logged and ignored. The same scanCallback instance is passed to
 * both calls, which lets the system match the stop to the running scan. Each result is first
 * tested for a fixed header at bytes 1 to 6, which hands the raw record to onSensorANS. It is then
 * tested by isMouseletDevice, which hands the device to onDeviceFound, so one result can trigger
 * both callbacks.
 */
package jp.co.elrelin.smt.remote03.act.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import jp.co.elrelin.smt.meshlog.MeshLog;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class SensorScanner {
    private static final String TAG = "SensorScanner";

    /**
     * Set before the scan starts and cleared before it stops. It blocks a second start and a stop
     * for a scan that was never started.
     */
    private boolean isScanning = false;

    private Context mContext;
    private BluetoothManager mBleManager;
    private BluetoothAdapter mBleAdapter;
    private BluetoothLeScanner mBleScanner;
    private Listener mListener;

    public interface Listener {
        void onSensorANS(byte[] data);

        void onDeviceFound(BluetoothDevice device);
    }

    private static final byte DISCOVERABLE_DEVICE = 9;

    /**
     * Adapter and scanner are fetched here; startScan fetches the scanner again, so one obtained
     * while Bluetooth is off is replaced.
     */
    public SensorScanner(Context context, Listener listener) {
        this.mContext = context;
        this.mBleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBleAdapter = mBleManager.getAdapter();
        this.mBleScanner = mBleAdapter.getBluetoothLeScanner();
        this.mListener = listener;
    }

    public void startScan() {
        MeshLog.d(TAG, "TRACE_IO:BLE startScan");
        if (isScanning) {
            LogUtil.w(TAG, "startScan already scanning.");
            return;
        }
        isScanning = true;
        mBleScanner = mBleAdapter.getBluetoothLeScanner();
        mBleScanner.startScan(scanCallback);
    }

    public void stopScan() {
        if (!isScanning) {
            LogUtil.w(TAG, "stopScan not started.");
            return;
        }
        isScanning = false;
        MeshLog.d(TAG, "TRACE_IO:BLE stopScan");
        mBleScanner.stopScan(scanCallback);

        LogUtil.d(TAG, "stopScan");
    }

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Raw advertisement bytes; every offset checked below indexes into this array.
            byte[] scanRecord = result.getScanRecord().getBytes();

            MeshLog.d(TAG, "TRACE_IO:BLE [Sensor] onScanResult(A) result.getDevice()=["  + result.getDevice() + "] getName()=[" + result.getDevice().getName() + "]");

            // The literals are signed bytes: -1 is 0xFF and -64 is 0xC0, so bytes 1 to 6 must read
            // FF FF FF C0 FF 11. The length test keeps index 6 in range.
            if (scanRecord.length > 6
                    && scanRecord[1] == -1 && scanRecord[2] == -1 && scanRecord[3] == -1 && scanRecord[4] == -64
                    && scanRecord[5] == -1 && scanRecord[6] == 17) {
                if (mListener != null) {
                    mListener.onSensorANS(scanRecord);
                }
            }

            //此处过滤所有的设备
            if (isMouseletDevice(result.getDevice().getAddress(), scanRecord)) {
                if (mListener != null) {
                    mListener.onDeviceFound(result.getDevice());
                }
            }
        }

    };

    /**
     * Returns true only when bytes 3 to 5 of the array filled by BleUtil.getBtAddr match one
     * listed triple and the byte right after an FF FF C0 FF run equals DISCOVERABLE_DEVICE.
     * Otherwise it returns false.
     */
    private boolean isMouseletDevice(String addr, byte[] broadcastData) {
        boolean cc = false;
        int[] mac = new int[3];
        byte[] bmac = new byte[7];
        BleUtil.getBtAddr(addr, bmac);
        // Masking with 0xff turns each signed byte into 0 to 255. Without it, a byte 0xD7 would
        // compare as -41 and never equal the literal 215 below.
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
            // The search starts at 4 so that offset - 2 stays in range, and each position is tried
            // as the C0 of the marker. The offset + 2 bound skips a marker whose following byte
            // would lie past the end.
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

            // This holds only when the loop ran to the end without a match. Records shorter than 4
            // bytes leave offset at 4, so they are not logged.
            if (broadcastData.length == offset) {
                LogUtil.d(TAG, "!!!! Device is not mesh device.");
            }
        }
        return cc;
    }

}

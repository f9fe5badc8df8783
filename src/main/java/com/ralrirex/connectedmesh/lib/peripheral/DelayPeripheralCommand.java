/*
 * Sends one payload to a connected device as a GATT server notification, packaged as a command
 * object for a queue. executeCommand first waits for the configured delay, then reads a global BLE
 * on/off flag and posts a BluetoothEvent instead of sending when it is off. If the characteristic,
 * the server or the device liveness check fails, it logs and asks PlMeshPeripheral to dequeue the
 * command; otherwise it loads the bytes into the characteristic and notifies.
 */
package com.ralrirex.connectedmesh.lib.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import com.ralrirex.connectedmesh.lib.util.BleUtil;
import com.ralrirex.connectedmesh.lib.util.BluetoothCommand;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ypy.eventbus.EventBus;

import jp.co.elrelin.smt.meshlog.MeshLog;
import jp.co.elrelin.smt.remote03.event.BluetoothEvent;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

class DelayPeripheralCommand extends BluetoothCommand {

    private static final String TAG = DelayPeripheralCommand.class.getSimpleName();
    private BluetoothGattServer mGattServer;
    private BluetoothGattCharacteristic mNotifyChar;
    public byte[] data;
    private BluetoothDevice device;
    int delay;

    public DelayPeripheralCommand(byte[] _data, BluetoothDevice _device, BluetoothGattServer _gattServer, BluetoothGattCharacteristic notifyChar, int _delay) {
        data = _data;
        mGattServer = _gattServer;
        mNotifyChar = notifyChar;
        device = _device;
        delay = _delay;
    }

    public byte[] getdata() {
        return data;
    }

    public void executeCommand(BluetoothGatt _gatt) {
        // A zero or negative delay sends at once; a positive value waits through Util.sleep, so
        // the flag and liveness checks below are read after the wait.
        if (delay > 0) {
            Util.sleep(delay);
        }
        if (Constant.isBleSwitchOnOff == false) {
            EventBus.getDefault().post(new BluetoothEvent());
            return;
        }
        if (device == null || data == null) {
            return;
        }
        LogUtil.d(TAG, "parm:" + device.getAddress() + ", data:" + Util.byte2HexStr_haspace(data));
        if (mNotifyChar == null)
            LogUtil.e(TAG, "send: mNotifyChar null");
        if (mGattServer == null)
            LogUtil.e(TAG, "send: mGattServer null");
        // This first liveness check only logs, and an exception from it is caught; the check below
        // decides whether to send.
        try {
            if (PlMeshPeripheral.getInstance().isDeviceAlive(device) == false)
                LogUtil.e(TAG, "send: isDeviceAlive false");
        } catch (Exception e) {
            LogUtil.e(TAG, "send: isDeviceAlive false");
        }
        if (mNotifyChar == null || mGattServer == null || PlMeshPeripheral.getInstance().isDeviceAlive(device) == false) {
            LogUtil.w(TAG, "send fail!");
            // Failed sends are handed back to PlMeshPeripheral here; the null device or data case
            // above returns without this call.
            PlMeshPeripheral.getInstance().dequeueCommand();
            return;
        }

        // The value must be set before notifying, because notifyCharacteristicChanged sends the
        // characteristic's current value.
        mNotifyChar.setValue(data);
        try {
            MeshLog.d(TAG, "TRACE_IO:BLE:executeCommand:notifyCharacteristicChanged device=[" + device.getAddress() + "] data=[" + BleUtil.bytesToHexString(data) + "]");
            // Passing false for confirm sends a notification, not an indication, so no
            // acknowledgement is awaited.
            mGattServer.notifyCharacteristicChanged(device, mNotifyChar, false);
        } catch (Exception e) {
            MeshLog.e(TAG, "TRACE_IO:BLE:ERROR:executeCommand:notifyCharacteristicChanged Exception=" + e.toString());
        }
    }
}

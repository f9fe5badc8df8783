/*
 * Carries one GATT characteristic write for the central command queue, holding the payload, target
 * device, service and characteristic UUIDs, a pre-write delay and a write-type flag.
 * executeCommand sleeps for the delay, resolves the service and characteristic on the given
 * BluetoothGatt, sets value and write type, and starts the write through the API form matching the
 * running Android version. Whenever the write cannot start, it calls dequeueCommand on the
 * PlBleService held by PlMeshCentral so the queue moves on; a started write leaves the queue
 * untouched here.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import com.ralrirex.connectedmesh.lib.util.BluetoothCommand;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.UUID;

import jp.co.elrelin.smt.remote03.utils.LogUtil;

class DelayCentralCommand extends BluetoothCommand {

    private static final String TAG = "DelayCentralCommand";

    BluetoothDevice remoteDevice;
    UUID service;
    UUID characteristic;
    public byte[] data;
    /**
     * When true the write uses WRITE_TYPE_NO_RESPONSE, otherwise WRITE_TYPE_DEFAULT, on both API
     * paths.
     */
    boolean no_resp = false;
    /**
     * Passed to Util.sleep before the write; zero or a negative value skips the pause.
     */
    int delay = 0;

    public DelayCentralCommand(byte[] data, BluetoothDevice remoteDevice,
                               int delay, boolean no_resp,
                               UUID service, UUID characteristic) {
        this.data = data;
        this.remoteDevice = remoteDevice;
        this.characteristic = characteristic;
        this.service = service;
        this.no_resp = no_resp;
        this.delay = delay;
    }

    @Override
    public byte[] getdata() {
        return data;
    }

    @Override
    public void executeCommand(BluetoothGatt bluetoothGatt) {
        // The pause blocks whatever thread calls executeCommand for the whole delay.
        if (delay > 0) {
            Util.sleep(delay);
        }

        LogUtil.d(TAG, "send " + data.length + ", " + Util.byte2HexStr_haspace(data));

        if (bluetoothGatt == null) {
            LogUtil.e(TAG, "lost connection");
            if (PlMeshCentral.getInstance().mPlBleService != null) {
                PlMeshCentral.getInstance().mPlBleService.dequeueCommand();
            }
            return;
        }
        BluetoothGattService gattService = bluetoothGatt.getService(service);
        if (gattService == null) {
            LogUtil.e(TAG, "service not found!");
            if (PlMeshCentral.getInstance().mPlBleService != null) {
                PlMeshCentral.getInstance().mPlBleService.dequeueCommand();
            }
            return;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            LogUtil.e(TAG, "char not found!");
            if (PlMeshCentral.getInstance().mPlBleService != null) {
                PlMeshCentral.getInstance().mPlBleService.dequeueCommand();
            }
            return;
        }
        gattCharacteristic.setValue(data);

        if (no_resp) {
            gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        boolean started;
        // Android 13 (TIRAMISU) and later take the value and write type in the call and return a
        // status code, so only BluetoothStatusCodes.SUCCESS counts as started; older versions
        // write the value set on the characteristic and return a boolean.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            started = bluetoothGatt.writeCharacteristic(gattCharacteristic);
        } else {
            started = bluetoothGatt.writeCharacteristic(gattCharacteristic, data,
                    no_resp ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    == BluetoothStatusCodes.SUCCESS;
        }
        // A write that never started produces no write callback, so the command is dequeued here
        // to keep later commands from stalling.
        if (!started) {
            LogUtil.e(TAG, "write not started");
            if (PlMeshCentral.getInstance().mPlBleService != null) {
                PlMeshCentral.getInstance().mPlBleService.dequeueCommand();
            }
        }
    }
}

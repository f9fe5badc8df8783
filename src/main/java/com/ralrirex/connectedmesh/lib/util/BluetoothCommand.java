/*
 * Base for queued Bluetooth commands; its defaults return no data and do nothing.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.bluetooth.BluetoothGatt;

abstract public class BluetoothCommand {
    public byte[] getdata() {
        return null;
    }
    public void executeCommand(BluetoothGatt _gatt) {

    }
}

/*
 * Receives each scan result: device, raw advertising record and RSSI.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;

public interface PlBleScanCallback {
    void onDeviceFound(BluetoothDevice device, byte[] scan_record, int rssi);
}

/*
 * Receives connection results from PlBleService: status per address, characteristic reads, sent
 * and received data with their UUID, and MTU changes.
 */
package com.ralrirex.connectedmesh.lib.central;

import java.util.UUID;

/**
 * Defining. bluetooth data return callback.
 */
public interface PlBleCallback {
    void onDeviceStatusChanged(String address, int status);

    void onCharRead(int status, byte[] value, UUID charUuid);

    void onDataSent(byte[] value,UUID charUuid);

    void onDataReceived(byte[] value,UUID charUuid);

    void onMtuChanged(int mtu);
}

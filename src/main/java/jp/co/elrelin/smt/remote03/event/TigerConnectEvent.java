/*
 * Event object that carries the BluetoothDevice of a connection; it can be built with the device
 * or empty and filled later through setDevice.
 */
package jp.co.elrelin.smt.remote03.event;

import android.bluetooth.BluetoothDevice;

/**
 * Event that be posted when ble device is connected.
 *
 */
public class TigerConnectEvent {
    private BluetoothDevice device;

    public TigerConnectEvent(BluetoothDevice device) {
        this.device = device;
    }

    public TigerConnectEvent() {

    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }
}

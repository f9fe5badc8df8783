/*
 * Forwards the link's connection, discovery, descriptor-write and MTU events unchanged to the
 * app's own callback, so a subclass only overrides the events it answers itself, such as
 * characteristic writes. Any other event reaches the app only if a subclass forwards it, because
 * BluetoothGattCallback's own methods do nothing.
 */
package jp.co.elrelin.smt.remote03;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Test glue for a stand-in device behind Robolectric's GATT client: the app's own callback gets
 * the link's events as a real link delivers them; a subclass answers the app's writes.
 */
public abstract class StandInGattCallback extends BluetoothGattCallback {
    /**
     * The callback the app registered; set once by the constructor, and every forwarded event and
     * every subclass reply goes to it.
     */
    protected final BluetoothGattCallback app;

    protected StandInGattCallback(BluetoothGattCallback app) {
        this.app = app;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        app.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        app.onMtuChanged(g, mtu, status);
    }
}

package jp.co.elrelin.smt.remote03.event;

/**
 * Event that be posted when Bluetooth is enabled.
 *
 */
public class BluetoothEnableEvent {
}

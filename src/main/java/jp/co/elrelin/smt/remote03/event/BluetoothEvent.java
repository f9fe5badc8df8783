package jp.co.elrelin.smt.remote03.event;

/**
 * General event for constructing other specific events of Bluetooth.
 *
 */
public class BluetoothEvent {

    /**
     * Empty base event; carries no data of its own, so subscribers only learn that it fired.
     */
    public BluetoothEvent() {

    }
}

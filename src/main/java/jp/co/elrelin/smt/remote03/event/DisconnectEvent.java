package jp.co.elrelin.smt.remote03.event;

/**
 * Event that be posted to BLE service when disconnect from device.
 *
 */
public class DisconnectEvent {
}

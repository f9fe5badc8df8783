package jp.co.elrelin.smt.remote03.event;

/**
 * Event that be posted to BLE service when connect to device.
 *
 */
public class ConnectEvent {
}

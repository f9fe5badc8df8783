package jp.co.elrelin.smt.remote03.event;

/**
 * Event that be posted to BLE service when reconnect to device.
 *
 */
public class ReconnectEvent {
}

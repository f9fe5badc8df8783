package jp.co.elrelin.smt.remote03.event;

/**
 * Event that be posted to BLE service to ping the current connected node.
 *
 */
public class SyncPingEvent {
}

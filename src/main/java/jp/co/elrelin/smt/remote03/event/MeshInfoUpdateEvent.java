package jp.co.elrelin.smt.remote03.event;

/**
 * Event that be posted to BLE service when mesh network information is updated.
 *
 */
public class MeshInfoUpdateEvent {
}

package jp.co.elrelin.smt.remote03.event;

/**
 * Event that be posted to BLE service when group(or all) is selected.
 *
 */
public class GroupSelectEvent {
}

package jp.co.elrelin.smt.remote03.event;

/**
 * Event that be posted to refresh device list of current group.
 *
 */

public class UpadteDeviceListEvent {
}

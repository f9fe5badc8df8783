package jp.co.elrelin.smt.remote03.event;

/**
 * Event that be posted when ping to the node correctly.
 *
 */
public class SyncResponseEvent {
}

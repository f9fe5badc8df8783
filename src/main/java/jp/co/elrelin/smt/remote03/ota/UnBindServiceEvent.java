package jp.co.elrelin.smt.remote03.ota;

/**
 * EventBus message posted when the mesh service is unbound.
 */
public class UnBindServiceEvent {
}

package jp.co.elrelin.smt.remote03.guide;

/**
 * EventBus message posted after a sensor's linked groups have been saved.
 */
public class LinkEvent {
}

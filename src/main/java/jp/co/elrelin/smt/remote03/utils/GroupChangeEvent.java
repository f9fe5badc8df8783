package jp.co.elrelin.smt.remote03.utils;

/**
 * EventBus message posted when the group list has been edited.
 */
public class GroupChangeEvent {
}

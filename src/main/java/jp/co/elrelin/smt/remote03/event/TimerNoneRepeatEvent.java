/*
 * An immutable message that holds only the finished task's id. No check is made on the id's range.
 */
package jp.co.elrelin.smt.remote03.event;

/**
 * Posted when a timer task that does not repeat has run, so the screens can mark that task as no
 * longer in use.
 */
public class TimerNoneRepeatEvent {
    private final int taskId;

    public TimerNoneRepeatEvent(int taskId) {
        this.taskId = taskId;
    }

    public int getTaskId() {
        return taskId;
    }
}

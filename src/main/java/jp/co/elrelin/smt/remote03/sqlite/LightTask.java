/*
 * A persisted scheduled light action, mapped by ORMLite to table ltb_task, holding a trigger time,
 * a bitmask of repeat weekdays, the action to run and an in-use flag. The action is stored as the
 * ordinal of Excutor and is turned back into the enum on read. The empty constructor is the one
 * ORMLite uses when it loads rows.
 */
package jp.co.elrelin.smt.remote03.sqlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ltb_task")
public class LightTask implements Serializable {
	
	/**
	 * Weekday bits are ORed together into weekRepeate; for example, MONDAY|FRIDAY is 0x01|0x10 =
	 * 0x11 = 17.
	 */
	public static final int REPEATE_WEEK_MONDAY 	     = 0x1<<0;
	public static final int REPEATE_WEEK_TUESDAY 	     = 0x1<<1;
	public static final int REPEATE_WEEK_WEDNESDAY      = 0x1<<2;
	public static final int REPEATE_WEEK_THURSDAY 	 = 0x1<<3;
	public static final int REPEATE_WEEK_FRIDAY 	     = 0x1<<4;
	public static final int REPEATE_WEEK_SATURDAY       = 0x1<<5;
	public static final int REPEATE_WEEK_SUNDAY 	     = 0x1<<6;
	
	/**
	 * Only the ordinal is saved, so reordering or inserting constants changes the action of every
	 * stored task.
	 */
	public static enum Excutor {
		INTENT_NIGHT_LIGHT,
		INTENT_ALL_ON,
		INTENT_ALL_OFF,
		INTENT_SCENE_1,
		INTENT_SCENE_2,
		INTENT_SCENE_3,
		INTENT_SCENE_4,
		INTENT_SCENE_5
		;
	}
	
	/**
	 * The database assigns this on insert, so it stays 0 on a task that has not been created yet.
	 */
	@DatabaseField(generatedId = true)
	private int taskId;
	
	@DatabaseField
	private long triggerMillions;
	
	@DatabaseField
	private int weekRepeate;
	
	@DatabaseField
	private int excutorIntent;		//ordinal of enum: Excutor

	@DatabaseField
	private boolean inUsed;

	public LightTask() {
	}

	/**
	 * dayOfWeek is stored as given, so pass a combination of the REPEATE_WEEK_* bits. New tasks
	 * start in use.
	 */
	public LightTask(long triggerMillions, int dayOfWeek, Excutor intent) {
		this.triggerMillions = triggerMillions;
		this.weekRepeate = dayOfWeek;
		this.excutorIntent = intent.ordinal();
		this.inUsed = true;
	}

	public void setUsed(boolean isUsed) {
		this.inUsed = isUsed;
	}

	public boolean isUsed() {
		return inUsed;
	}

	public int getTaskId() {
		return taskId;
	}
	
	public long getTriggerMillions() {
		return triggerMillions;
	}

	public void setTriggerMillions(long triggerMillions) {
		this.triggerMillions = triggerMillions;
	}
	
	public int getWeekRepeate() {
		return weekRepeate;
	}

	public void setWeekRepeate(int weekRepeate) {
		this.weekRepeate = weekRepeate;
	}

	public Excutor getExcutor() {
		// A stored value outside 0..7 makes this throw ArrayIndexOutOfBoundsException, and
		// toString fails the same way.
		return Excutor.values()[excutorIntent];
	}

	public void setExcutor(Excutor excutor) {
		this.excutorIntent = excutor.ordinal();
	}

	@Override
	public String toString() {
		return String.format(
			"LightTask - { taskId : %d , triggerMillions : %s , weekRepeate : %d , excutorIntent : %s , is_used : %s }", 
			taskId, triggerMillions, weekRepeate, Excutor.values()[excutorIntent], inUsed);
	}
}

/*
 * Abstract runnable carrying a mutable integer priority that starts at the normal value 50; the
 * constants span 0 (high) to 100 (low).
 */
package com.ixvatro.common.http;

public abstract class PriorityRunnable implements Runnable {

	public static final int PRIORITY_HIGH = 0;
	public static final int PRIORITY_NORMAL = 50;
	public static final int PRIORITY_LOW = 100;

	protected Integer priority = PriorityRunnable.PRIORITY_NORMAL;

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}

/*
 * Callbacks reporting when a task starts, its progress counts, and whether it finished
 * successfully, with a message.
 */
package com.ixvatro.common.util;

public interface IGenericProgressListener {
	
	public void onFinished(boolean wasSuccesful, String msg);
	
	public void onProgress(long current, long total);
	
	public void onStarted();
	
}

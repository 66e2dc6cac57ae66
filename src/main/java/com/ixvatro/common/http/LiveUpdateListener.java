/*
 * Callback that receives a source object and its updated data.
 */
package com.ixvatro.common.http;

public interface LiveUpdateListener {
	public void onContentUpdate(final Object source, final Object data);
}

package com.ixvatro.common.http;

/**
 * the methods of this listener are all called always in a new thread -
 * never on the UI-thread.
 */
public interface IHttpListener {
	public void onAborted(HttpRequest request);
	public void onContentUpdate(HttpRequest returnElement);
	public void onResponseReceived(HttpRequest request);
}

package com.ixvatro.common.http;

/**
 * Helper class with empty implementations of all IHttpListener methods.
 */
public abstract class HttpListenerHelper implements IHttpListener {
	public void onAborted(HttpRequest request){};
	public void onContentUpdate(HttpRequest returnElement){};
	public void onResponseReceived(HttpRequest request){};	
}

/*
 * Adds onRetry, giving a request's attempt number and maximum attempts.
 */
package com.ixvatro.common.http;

public interface IHttpStateListener extends IHttpListener {
	public void onRetry(final HttpRequest request, final int i, final int max);
}

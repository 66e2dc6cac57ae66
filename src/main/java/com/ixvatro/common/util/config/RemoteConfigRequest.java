/*
 * Fetches the remote app configuration over HTTP and parses its XML body into a fresh
 * RemoteAppConfig. The request is its own HTTP callback: start marks it active and sends it with
 * itself as listener, and onResponseReceived parses the body through a
 * RemoteConfigResponseHandler. Only a successful parse is handed on to the listener given to the
 * constructor; a parse failure is logged as an abort.
 */
package com.ixvatro.common.util.config;

import android.util.Xml;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;

public class RemoteConfigRequest extends HttpGetRequest implements IHttpListener {
	
	private AppConfig remoteConfig = null;
	
	public RemoteConfigRequest(String url, IHttpListener listener) {
		super(url, listener);
	}
	
	public AppConfig getRemoteConfig() {
		return remoteConfig;
	}

	@Override
	public void onAborted(HttpRequest request) {
		MDVLogger.e("RemoteConfig", "Remote config could not be loaded! Code: " + request.getReturnCode());
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// A response that arrives while the request is inactive is dropped and leaves remoteConfig
		// unchanged.
		if (!isActive()) {
			return;
		}
		// construct new config, since it might just have been updated
		remoteConfig = new RemoteAppConfig();
		final RemoteConfigResponseHandler handler = new RemoteConfigResponseHandler(remoteConfig);
		byte[] buffer = readStreamToArray(request.getInputStream());
		// A broken config is not merged; it takes the same path as a config that could not be
		// loaded.
		if (!parseXmlResponse(buffer, Xml.Encoding.UTF_8, handler)) {
			setReturnCode(ERROR_PARSING);
			onAborted(this);
			return;
		}
		if (getHttpListener() != null) {
			getHttpListener().onResponseReceived(this);
		}
	}
	
	public void start() {
		String url = getUrl();
		setActive(true);
		HttpRequest.request(url, this);
	}
	
	public class RemoteAppConfig extends AppConfig {
	}
	
}

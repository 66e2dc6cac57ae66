/*
 * Performs an HTTP GET with HttpURLConnection, retrying up to maxRetries times, and hands the body
 * stream to the listener. Basic authentication credentials come from GlobalDataManager at
 * construction. run builds the URL when none is set, records response headers for
 * getConnectionHeader and updates lastServerContact around each network step. Success ends in
 * onResponseReceived with return code 0, failure ends in abort with the last error code, and the
 * stream is closed when run returns.
 */
package com.ixvatro.common.http;

import android.util.Base64;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class HttpGetRequest extends HttpRequest{
	
    /**
     * Updated before the request, after the response code and after opening the body stream.
     */
    private long lastServerContact = System.currentTimeMillis();
	/**
	 * Counts attempts in total: 3 allows three connections, while 0 skips the loop and aborts with
	 * the initial return code of -1.
	 */
	private int maxRetries = 3;
	
	private InputStream in;
	
	/**
	 * Created on the first attempt and filled from the connection's header fields; entries from
	 * earlier attempts are kept.
	 */
	Map<String, String> connectionHeaders = null;	
	
	private String permanentAdditionalParameterString = null;
	private String basicAuthUser = null;
	private String basicAuthPassword = null;
	

	
	public HttpGetRequest() {
		super();
		initBasicAuthentication();
	}
	
	public HttpGetRequest(String url, IHttpListener listener){
		super();
		setUrl(url);
		setHttpListener(listener);
		initBasicAuthentication();
	}
	
	public HttpGetRequest(HashMap<String, String> parameters) {
		super();
		setAdditionalParameters(parameters);
		initBasicAuthentication();
	}
	
	/**
	 * Credentials are set only when both global values exist; otherwise the fields stay null and
	 * no Authorization header is sent.
	 */
	protected void initBasicAuthentication() {
		if(GlobalDataManager.getInstance().hasGlobalValue("BasicHTTPAuthenticationUsername") &&
		   GlobalDataManager.getInstance().hasGlobalValue("BasicHTTPAuthenticationPassword")){
			setBasicAuthUser((String) GlobalDataManager.getInstance().getGlobalValue("BasicHTTPAuthenticationUsername"));			
			setBasicAuthPassword((String) GlobalDataManager.getInstance().getGlobalValue("BasicHTTPAuthenticationPassword"));			
		}
	}

	public String getBasicAuthPassword() {
		return basicAuthPassword;
	}

	public String getBasicAuthUser() {
		return basicAuthUser;
	}

	@Override
	public String getConnectionHeader(String header) {
		if(connectionHeaders != null && connectionHeaders.containsKey(header)){
			return connectionHeaders.get(header);
		}
		return super.getConnectionHeader(header);
	}
	
	@Override
	public InputStream getInputStream(){
		return in;
	}
	
	public long getLastServerContact() {
		return lastServerContact;
	}
	
	public int getMaxRetries() {
		return maxRetries;
	}
	
	public String getPermanentAdditionalParameterString() {
		return permanentAdditionalParameterString;
	}
	
	@Override
	public void run() {
		boolean done = false;
		int retries = 0;
		setActive(true);
		while(!done && retries < maxRetries){
			try {
				// A URL set beforehand wins; if generateUrl throws for a missing base URL, each
				// attempt ends as an internal client error.
				if(getUrl() == null){
					setUrl(generateUrl());
				}
				
				MDVLogger.d("HTTP GET", getUrl());

				URL url = new URL(getUrl());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				conn.setReadTimeout(CONNECTION_TIMEOUT);

				if (basicAuthUser != null && basicAuthPassword != null) {
				    String userpassword = basicAuthUser + ":" + basicAuthPassword;
				    // Example: user a and password b give a:b, sent as Basic YTpi; NO_WRAP keeps
				    // the value on one line.
				    String encodedAuthorization = Base64.encodeToString(userpassword.getBytes("UTF-8"), Base64.NO_WRAP);
				    conn.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
				}
				
				lastServerContact = System.currentTimeMillis();
				
				if (connectionHeaders == null)
					connectionHeaders = new HashMap<String, String>();
				
				if (conn.getHeaderFields() != null) {
					for (String header : conn.getHeaderFields().keySet()) 
						connectionHeaders.put(header, conn.getHeaderField(header));
				}
					
				setReturnCode(conn.getResponseCode());
				lastServerContact = System.currentTimeMillis();
				
				MDVLogger.d("HTTP GET", "Response code: " + getReturnCode());
				
				// Any code other than 200, including other 2xx codes, leaves done false and
				// triggers another attempt.
				if(getReturnCode() == HttpURLConnection.HTTP_OK) {

					in = conn.getInputStream();
					lastServerContact = System.currentTimeMillis();

					done = true;
				}

			} catch (MalformedURLException e) {
				// Internal error - URL wrong!
				setReturnCode(HttpRequest.ERROR_INTERNAL_CLIENT_ERROR);
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				setReturnCode(ERROR_TIMEOUT);				
			}  catch (SocketException e) {
				// This will be thrown, if e.g. the network connection is down!!! 
				setReturnCode(ERROR_NO_NETWORK_AVAILABLE);
				e.printStackTrace();
			} catch (UnknownHostException e) {
				// An unknown host is reported as 400, which getError maps to the 4xx message.
				setReturnCode(400);
				e.printStackTrace();
			} catch (IOException e) {
				// Internal error!
				setReturnCode(HttpRequest.ERROR_INTERNAL_CLIENT_ERROR);
				e.printStackTrace();
			}  catch (Exception ex){
				// Internal error!
				setReturnCode(HttpRequest.ERROR_INTERNAL_CLIENT_ERROR);
				ex.printStackTrace();
			} 
			retries++;
			// Waits 100 ms between failed attempts; an interrupt only cuts the pause short.
			if (!done) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
		}
		
		if(done) {
			// Success replaces the HTTP status with 0, so listeners never see 200 here.
			setReturnCode(0);
			if(getHttpListener() != null) {
				try {
					getHttpListener().onResponseReceived(this);
				} catch (Throwable ex) {
					ex.printStackTrace();
					// A throwing listener turns success into an abort with ERROR_PARSING, so
					// onAborted follows onResponseReceived.
					setReturnCode(ERROR_PARSING);
					abort();
				}
			}
		} else {
			abort();
		}
		setActive(false);
		try {
			// Closed after the listener returns, so the stream can only be read inside
			// onResponseReceived.
			if (in != null) 
				in.close();
		} catch (Exception ex) {}
	}
	
	public void setBasicAuthPassword(String basicAuthPassword) {
		this.basicAuthPassword = basicAuthPassword;
	}
	
	public void setBasicAuthUser(String basicAuthUser) {
		this.basicAuthUser = basicAuthUser;
	}
	
	public void setLastServerContact(long lastServerContact) {
		this.lastServerContact = lastServerContact;
	}
	
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
	
	public void setPermanentAdditionalParameterString(
			String additionalParameterString) {
		this.permanentAdditionalParameterString = additionalParameterString;
	}
	
}

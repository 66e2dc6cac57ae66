/*
 * Sends a byte array as an HTTP POST body with the Apache DefaultHttpClient on its own thread and
 * passes the reply body to the listener. Any status that comes with a body goes to
 * onResponseReceived. A reply without a body, or any exception, goes to abort. The stream is
 * closed once run ends.
 */
package com.ixvatro.common.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpPostRequest extends HttpRequest{
    
    private InputStream in;
    
    private byte[] request = null;
	/**
	 * fire a HTTP-POST request.
	 * @param url
	 * @param post request body, e.g. in xml format
	 */
	public static void request(String url, byte[] post, IHttpListener httpListener) {
		// Fire-and-forget: the request object is not returned, so callers only see it through
		// listener callbacks.
		HttpPostRequest hpr = new HttpPostRequest();
		hpr.setUrl(url);
		hpr.request = post;
		hpr.setHttpListener(httpListener);
		Thread t = new Thread(hpr);
		t.start();
	}
		
	
	public HttpPostRequest() {
		super();
	}
	
	public HttpPostRequest(String url, String post, IHttpListener httpListener) {
		super();
		setUrl(url);
		// String bodies are encoded with the platform default charset.
		request = post.getBytes();
		setHttpListener(httpListener);
	}
	
	@Override
	public InputStream getInputStream(){
		return in;
	}

	@Override
	public void run() {
		try{
			Log.d("HTTP POST", getUrl());
			HttpPost httppost = new HttpPost(getUrl());
			httppost.setEntity(new ByteArrayEntity(request));
			
			// Headers come from HttpRequest.addHeader and must be added before run starts.
			if (additionalHeaderFields != null)
				for (Map.Entry<String, String> field : additionalHeaderFields.entrySet()) 
					httppost.addHeader(field.getKey(), field.getValue());
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			// The status code is stored as is; there is no retry and no check for 200 before the
			// listener is called.
			setReturnCode(response.getStatusLine().getStatusCode());
			// Read the body through the HttpEntity interface; a reply without a body leaves the stream null
			in = resEntity != null ? resEntity.getContent() : null;
			if(in==null){
				abort();
			}else{
				if(getHttpListener() != null) {
					getHttpListener().onResponseReceived(this);
				}			
			}
		}catch(MalformedURLException e){
			e.printStackTrace();
			abort();
		}catch(ConnectTimeoutException e){
			// Only timeouts and socket errors change the return code; other failures abort with
			// the status already stored or the initial -1.
			setReturnCode(HttpRequest.ERROR_TIMEOUT);				
			abort();
		}catch(SocketException e){
			// This will be thrown, if e.g. the network connection is down!!! 
			setReturnCode(HttpRequest.ERROR_NO_NETWORK_AVAILABLE);				
			e.printStackTrace();
			abort();
		}catch(IOException e){
			e.printStackTrace();
			abort();
		}catch(Exception ex){
			ex.printStackTrace();
			abort();
		}finally{
			try{
				if(in!=null)
					in.close();
			}catch(IOException e){}	
		}
    }
    
    public void start(){
    	Thread t = new Thread(this);
		t.start();

    }

}

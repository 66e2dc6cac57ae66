/*
 * Base class for GET and POST requests. It holds either a URL or the base URL and parameters used
 * to build one, plus the listener, headers, return code and an active flag. It offers static
 * helpers that start a GET on a new thread, parse XML or read a response stream. Subclasses
 * implement run and getInputStream and report through setReturnCode, abort and the listener. Each
 * instance takes a unique id from a shared atomic counter, which HttpRequestManager uses to track
 * and cancel queued requests.
 */
package com.ixvatro.common.http;

import android.util.Log;
import android.util.Xml;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.MDVHttpRequestError;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public abstract class HttpRequest extends PriorityRunnable {
	private Object tag;
	
	/**
	 * Assigned in the constructor from globalRequestID; the first request gets 1.
	 */
	protected long requestID = 0;
	
	HashMap<String, String> additionalHeaderFields = null;

	private HashMap<String, String> additionalParameters = new HashMap<String, String>();

	protected static final int MAX_RUNNING_REQUESTS = 3;

	/**
	 * getBaseUrl and generateUrl fall back to this value when the per-instance baseUrl is unset.
	 */
	public static String BASE_URL = null;
	
	private String baseUrl = null;
	
	private IHttpListener httpListener = null;

	private boolean isActive = false;

	private LiveUpdateListener liveListener = null;

	protected boolean requiresEFASession = false;			
	
	/**
	 * -1 means no result yet; subclasses store HTTP statuses or the negative error codes below.
	 */
	private int returnCode = -1;

	private String url = null;
	
	/**
	 * Milliseconds; the GET request uses it for both connect and read timeouts.
	 */
	static public int CONNECTION_TIMEOUT = 30000; // thirty seconds
	
	/**
	 * Negative so they never collide with HTTP status codes.
	 */
	public static final int ERROR_INTERNAL_CLIENT_ERROR = -99;
	public static final int ERROR_NO_NETWORK_AVAILABLE = -2;
	public static final int ERROR_PARSING = -4;
	public static final int ERROR_TIMEOUT = -3;
	public static AtomicLong globalRequestID = new AtomicLong();
	
	public static String URL_CHARSET_NAME = "ISO_8859_1";
	/**
	 * Default charset for the parseXmlResponse overloads that take no encoding.
	 */
	public static Xml.Encoding XML_ENCODING = Xml.Encoding.ISO_8859_1;
	
	/**
	 * Returns false when the document could not be read whole, so the caller can tell a handler
	 * that saw only part of it from one that read it all.
	 */
	public static boolean parseXmlResponse(byte[] response, ContentHandler handler) {
		try {
			Xml.parse(new ByteArrayInputStream(response), XML_ENCODING, handler);
			return true;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean parseXmlResponse(byte[] response, Xml.Encoding encoding, ContentHandler handler) {
		try {
			Xml.parse(new ByteArrayInputStream(response), encoding, handler);
			return true;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Does not close the stream; the caller still owns it.
	 */
	public static boolean parseXmlResponse(InputStream in, ContentHandler handler) {
		try {
			Xml.parse(in, XML_ENCODING, handler);
			return true;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reads 512-byte chunks until read returns -1, into a buffer that starts at 40960 bytes and
	 * grows. Example: 1300 bytes arrive as 512, 512 and 276. Any IOException discards what was
	 * read and returns null, and the stream is left open.
	 */
	public static byte[] readStreamToArray(InputStream in){
		int numBytes = 0;
		byte b[] = new byte[512]; // Reads data pack by pack into byte-array.
		ByteArrayBuffer baf = new ByteArrayBuffer(5 * 8192);
		try {
			while (numBytes >= 0) {
				numBytes = in.read(b);
				if (numBytes > 0) {
					baf.append(b, 0, numBytes);
				}
			}
			Log.v("HTTP", "Successfully read " + baf.length() + " bytes.");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return baf.toByteArray();
	}

	/**
	 * Executes a new http request.
	 * @param parameters
	 */
	public static void request(HashMap<String, String> parameters, IHttpListener listener){
		// The request has no URL, so run builds one from the base URL and these parameters.
		HttpRequest hg = new HttpGetRequest(parameters);
		hg.httpListener = listener;
		Thread  t = new Thread(hg);
		
		t.start();
	}	
	
	/**
	 * Executes a new http request.
	 * 
	 * @param url
	 *            String, the url to request.
	 * @param listener
	 *            HttpListener, the callback methods.
	 * @return the started request
	 */
	public static HttpRequest request(String url, IHttpListener listener){
		// The null parameter map is never used because the URL is already set; the returned
		// request lets the caller check its state or tag.
		HttpRequest hg = new HttpGetRequest(null);
		hg.url = url;
		hg.httpListener = listener;
		Thread  t = new Thread(hg);
		t.start();
		return hg;
	}

	public HttpRequest(){
		super();
		requestID = globalRequestID.addAndGet(1);
	}
	
	/**
	 * Subclasses call this when a request fails; it clears the active flag, and the listener reads
	 * getReturnCode to tell why.
	 */
	public void abort() {
		isActive = false;
		Log.d("HTTP", "Aborted with code " + getReturnCode() + ": " + getUrl());
		if(httpListener != null){
			httpListener.onAborted(this);
		}
	}
	
	public void addHeader(String fieldName, String fieldValue) {
		if (additionalHeaderFields == null)
			additionalHeaderFields = new HashMap<String, String>();
		additionalHeaderFields.put(fieldName, fieldValue);
	}
		
	/**
	 * Joins key=value pairs with &, in the HashMap's unspecified order and without escaping.
	 * Example: {a=1, b=2} gives a=1&b=2 or b=2&a=1, and an empty or null map gives an empty
	 * string.
	 */
	protected String generateAdditionalParameterString() {
		String s = "";
		if(additionalParameters != null) {
			Iterator<String> iter = additionalParameters.keySet().iterator();
			while(iter.hasNext()) {
				String key = iter.next();
				s += key + "=" + additionalParameters.get(key);
				if(iter.hasNext()) {
					s += "&";
				}
			}
			return s;
		}
		return s;
	}
	
	/**
	 * Throws when neither baseUrl nor BASE_URL is set; parameters are appended
	 * straight after a trailing slash, without "?".
	 */
	public String generateUrl(){
		String url = null;
		if(getBaseUrl() != null) {
			url = getBaseUrl();
		}else{
			throw new IllegalArgumentException("No base url set for HTTP request!");
		}
		if(!url.endsWith("/")) {
			url += "/";
		}
		// Example: base api/v1 and {a=1} give api/v1/a=1.
		url += generateAdditionalParameterString();
		return url;
	}
	
	/**
	 * Returns the live map, so callers can add parameters before run builds the URL.
	 */
	public HashMap<String, String> getAdditionalParameters() {
		return additionalParameters;
	}
	
	public String getAdditionalParametersAsString() {
		return generateAdditionalParameterString();
	}

	public String getBaseUrl() {
		// A per-instance base URL overrides the shared BASE_URL.
		return baseUrl != null? baseUrl : BASE_URL;
	}
	
	/**
	 * Base requests keep no headers; the GET request overrides this with the headers it recorded.
	 */
	public String getConnectionHeader(String header) {
		return null;
	}
	
	/**
	 * Maps a return code to a localized error.
	 * @param returnCode
	 * @return the error to show
	 */
	public MDVHttpRequestError getError(int returnCode) {
		MDVHttpRequestError error;
		// Example: -2 gives the no-connection text; -3 and 400 to 499 give the 4xx text; 500 and
		// above give the 5xx text. Anything else, such as 0, 200, -4 or -99, gives the generic
		// text.
		if (returnCode == ERROR_NO_NETWORK_AVAILABLE) {
			error = new MDVHttpRequestError(I18n.get("Error_NoConnectionToServer.Header"), I18n.get("Error_NoConnectionToServer.Description"));
		} else if (returnCode == ERROR_TIMEOUT || (returnCode >= 400 && returnCode < 500)) {
			error = new MDVHttpRequestError(I18n.get("Error_Http4xx.Header"), I18n.get("Error_Http4xx.Description"));
		} else if (returnCode >= 500) {
			error = new MDVHttpRequestError(I18n.get("Error_Http5xx.Header"), I18n.get("Error_Http5xx.Description"));
		} else {
			error = new MDVHttpRequestError(I18n.get("Error_Http0.Header"), I18n.get("Error_Http0.Description"));
		}
		return error;
	}

	public IHttpListener getHttpListener() {
		return httpListener;
	}
	
	public abstract InputStream getInputStream();
	
	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}
	
	public long getRequestID(){
		return requestID;
	}
	
	public String getResponseAsString() throws IOException {
		return getResponseAsString("UTF-8");
	}
	
	/**
	 * Reads the whole stream in 1024-char blocks and always closes it; a null stream gives an
	 * empty string. The no-argument overload decodes as UTF-8, unlike the ISO-8859-1 XML default.
	 */
	public String getResponseAsString(String encoding) throws IOException {
		InputStream is = getInputStream();
		String s = "";
		if(is != null) {
			final Writer writer = new StringWriter();
			final char[] buffer = new char[1024];
			try {
				final Reader reader = new BufferedReader(new InputStreamReader(is, encoding));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			}finally{
				is.close();
			}
			s = writer.toString();
		}
		return s;
	}
	
	public int getReturnCode() {
		return returnCode;
	}
	
	/**
	 * Optional field for the HttpListener.
	 * 
	 * @return the tag
	 */
	public Object getTag() {
		return tag;
	}
	
	protected String getUrl() {
		return url;
	}
	
	public boolean isActive() {
		return isActive;
	}
	
	public boolean isRequiresEFASession() {
		return requiresEFASession;
	}	

	public abstract void run();
	
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	
	/**
	 * Replaces the map; null is allowed because the parameter string then comes out empty.
	 */
	public void setAdditionalParameters(HashMap<String, String> parameters) {
		this.additionalParameters = parameters;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	public void setHttpListener(IHttpListener httpListener) {
		this.httpListener = httpListener;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	public void setRequiresEFASession(boolean requiresEFASession) {
		this.requiresEFASession = requiresEFASession;
	}

	protected void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
	
	/**
	 * Optional field for the HttpListener.
	 * 
	 * @param tag the tag to set
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}

	protected void setUrl(String url) {
		this.url = url;
	}
	
}

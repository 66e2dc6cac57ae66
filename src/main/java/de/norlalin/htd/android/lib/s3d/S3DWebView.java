package de.norlalin.htd.android.lib.s3d;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.JsHtmlBridge;
import unnamed.S3DChromeClient;
import unnamed.S3DWebListener;
import unnamed.S3DWebViewClient;

/**
 * Web view for the 3-D Secure check of a credit card: it loads the bank's page and, when the page
 * leads to the redirect URL, takes the HTML of the page (through the JavaScript bridge), reads the
 * form fields MD and PaRes and the form's target from it and hands them to the listener.
 */
public class S3DWebView extends WebView {

	private static final String JS_INTERFACE_NAME = "S3DHtmlBridge";

	private boolean htmlProcessed = false;
	private String redirectUrl = "";
	private S3DWebListener listener = null;

	public S3DWebView(Context context) {
		super(context);
		init();
	}

	public S3DWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void init() {
		// JavaScript must run for the bridge to send the page's HTML back.
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new JsHtmlBridge(this), JS_INTERFACE_NAME);
		setWebViewClient(new S3DWebViewClient(this));
		setWebChromeClient(new S3DChromeClient(this));
	}

	/**
	 * Posts the card data to the bank's page (acsUrl); the result comes to the listener once the
	 * page leads to redirectUrl.
	 */
	public void startAuthorization(String acsUrl, String postData, String redirectUrl, S3DWebListener listener) {
		this.redirectUrl = redirectUrl;
		this.listener = listener;
		// Cleared for each new check so the page that leads to the redirect URL is processed
		// again.
		this.htmlProcessed = false;
		// The post data is sent as the request body, encoded in the platform's default charset.
		postUrl(acsUrl, postData.getBytes());
	}

	public static String getJsInterfaceName() {
		return JS_INTERFACE_NAME;
	}

	public static boolean isHtmlProcessed(S3DWebView view) {
		return view.htmlProcessed;
	}

	public static void setHtmlProcessed(S3DWebView view, boolean processed) {
		view.htmlProcessed = processed;
	}

	public static String getRedirectUrl(S3DWebView view) {
		return view.redirectUrl;
	}

	public static S3DWebListener getListener(S3DWebView view) {
		return view.listener;
	}

	private static String findAttribute(String html, String pattern) {
		Matcher m = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
		// Without a match the empty string comes back, never null; group 1 is the quoted value.
		return m.find() ? m.group(1) : "";
	}

	/**
	 * Called from the JavaScript bridge with the HTML of the page that leads to the redirect URL:
	 * hands MD, PaRes and the form's target to the listener on the main thread.
	 */
	public static void processHtml(final S3DWebView view, String html) {
		// Matches only tags where name comes before value, in single or double quotes: name="MD"
		// value="x1" gives x1.
		final String md = findAttribute(html, "name=[\"']MD[\"'][^>]*value=[\"']([^\"']*)[\"']");
		final String paRes = findAttribute(html, "name=[\"']PaRes[\"'][^>]*value=[\"']([^\"']*)[\"']");
		String action = findAttribute(html, "<form[^>]*action=[\"']([^\"']*)[\"']");
		// A form without an action sends the data to redirectUrl.
		final String target = action.length() > 0 ? action : view.redirectUrl;

		// The bridge is called off the main thread, so the listener is reached through the main
		// looper. A listener cleared before that gets nothing.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (view.listener != null) {
					view.listener.onPageLoaded(md, paRes, target);
				}
			}
		});
	}
}

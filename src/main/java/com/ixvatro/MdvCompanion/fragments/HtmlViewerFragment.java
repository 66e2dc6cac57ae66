/*
 * Shows either an HTML string or a web address in a WebView, with both set through setters before
 * the view is built. onCreateView inflates the layout, turns on JavaScript and optional zoom, and
 * installs a WebViewClient; refreshView then loads the HTML string in preference to the address.
 * The client clears failed ".html" loads and shows a dialog, cancels pages with any of six listed
 * certificate errors, and sends some links to outside apps. Back navigation walks the WebView
 * history before deferring to the superclass.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.MenuItem;
import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlViewerFragment extends MdvFragment
{
	/**
	 * Chooses what the action-bar home button does in onOptionsItemSelected: GOBACK fires the
	 * activity's back press, while SHOWSIDEBAR does nothing here but still consumes the event.
	 */
	public enum BackAction { SHOWSIDEBAR, GOBACK };

	/**
	 * The components
	 */
	protected boolean openUrlsInExternalBrowser = false;
	protected WebView webView;

	/**
	 * The data
	 */
	private String url = null;
	private String title = null;
	/**
	 * When both html and url are set, refreshView shows html and ignores url.
	 */
	private String html = null;

	/**
	 * Reaction on back key
	 */
	private BackAction backAction = BackAction.SHOWSIDEBAR;

	/**
	 * The layout
	 */
	private LinearLayout rootView;
	/**
	 * Only read in onCreateView, so setSupportZoom must be called before the view is created to
	 * have any effect.
	 */
	private boolean isZoomEnabled;

	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	public HtmlViewerFragment()	{
		super();
		sectionTag = "htmlViewer";
	}

	/**
	 * Constructor.
	 *
	 * @param value the app fragment controller
	 */
	public HtmlViewerFragment(AppFragmentController value) {
		super(value);
		sectionTag = "htmlViewer";
	}

	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

	@SuppressLint("NewApi")
	protected void displayHtml(String html, String title) {
		if(webView != null) {
			// The base URL is null, so relative links inside the string have no base to resolve
			// against.
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

			if(AppConfig.getInstance().Actionbar_ShowAdditionalScreenTitle) {
				setActionBarTitle(title);
			}
		}
	}

	@SuppressLint("NewApi")
	protected void displayPage(String url, String title)
	{
		if(webView != null) {
			webView.loadUrl(url);

			if(AppConfig.getInstance().Actionbar_ShowAdditionalScreenTitle) {
				setActionBarTitle(title);
			}
		}
	}

	/**
	 * @return the html
	 */
	public String getHtml() {
		return html;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	@Override
	public boolean goToPreviousState() {
		boolean handled = false;

		// Page history is used first: after following two links, two back presses return to the
		// first page, and only the third reaches the superclass.
		if(webView != null && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else {
			handled = super.goToPreviousState();
		}

		return handled;
	}

	public boolean isOpenUrlsInExternalBrowser() {
		return openUrlsInExternalBrowser;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// reconstruct reference to app
		if(getAppFragmentController() == null) {
			setAppFragmentController(Companion3SidebarActivity.appFragmentController);
		}

		rootView = (LinearLayout) inflater.inflate(R.layout.fragment_html_viewer, null);
		rootView.setPadding(5, 5, 5, 5);

		webView = (WebView) rootView.findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);

		if(isZoomEnabled)
		{
			webView.getSettings().setBuiltInZoomControls(true);
		}
		webView.setWebViewClient(new WebViewClient()
		{
			// WebView callbacks reference the webView field, so they act on this fragment's
			// current view.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// special case: we try to load an url that belongs to a file, so we clear the page and show a hint
				if(failingUrl.endsWith(".html"))
				{
					webView.loadUrl("about:blank");
					showHint(I18n.get("Error_NoConnectionToServer.Header"), I18n.get("Error_NoConnectionToServer.Description"));
				} else {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			}

			@Override
			public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error)
			{
				// Any one of these six flags cancels the load; the handler proceeds only when the
				// error carries none of them.
				if (error.hasError(SslError.SSL_EXPIRED) ||  error.hasError(SslError.SSL_IDMISMATCH) ||  error.hasError(SslError.SSL_INVALID) ||  error.hasError(SslError.SSL_NOTYETVALID)
						|| error.hasError(SslError.SSL_UNTRUSTED) || error.hasError(SslError.SSL_DATE_INVALID))
				{
					handler.cancel();
				}
				else
				{
					handler.proceed();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning true tells the WebView the address was handled, so it does not load it
				// itself. Phone and mail links always leave the app, and every link leaves when
				// openUrlsInExternalBrowser is set.
				if(openUrlsInExternalBrowser || url.startsWith("tel:") || url.startsWith("mailto:"))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
				else
				{
					return super.shouldOverrideUrlLoading(view, url);
				}
				return true;

			}
		});

		refreshView();
		return rootView;
	}

	/**
	 * Called only from onCreateView, so setHtml or setUrl after that shows nothing new until the
	 * view is rebuilt.
	 */
	private void refreshView()
	{
		if(html != null)
		{
			displayHtml(html, title);
		}
		else if(url != null)
		{
			displayPage(url, title);
		}

	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void setSupportZoom(boolean value) {
		isZoomEnabled = value;
	}

	public void setBackAction(BackAction value) {
		backAction = value;
	}

	public void setOpenUrlsInExternalBrowser(boolean openUrlsInExternalBrowser) {
		this.openUrlsInExternalBrowser = openUrlsInExternalBrowser;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	protected void showHint(final String title, final String description) {
			// Dialog creation is run on the UI thread, and getActivity() must be non-null, so the
			// fragment has to be attached.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(description)
					.setPositiveButton(I18n.get("Ok"), null)
					.create();
					dialog.show();
				}
			});
	}

	// ------------------------------------------------------------------------
	// Options Handler
	// ------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch(item.getItemId()) {
		case android.R.id.home:
			if(backAction == BackAction.GOBACK) {
				getActivity().onBackPressed();
			}
			// The home item counts as handled for both back actions.
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
}

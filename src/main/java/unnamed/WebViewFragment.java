/*
 * Shows a web page in a WebView with a progress bar. onCreateView inflates the layout and finds
 * both views. onActivityCreated runs after it, attaches the clients, enables JavaScript and loads
 * initialUrl when that is not empty. onResume then passes url to showPage on every resume. Load
 * progress arrives from WebViewProgressChromeClient into updateProgress.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.R;

public class WebViewFragment extends BaseFragment {
	@Override
	protected String getLogTag() {
		return "WebView";
	}

	/**
	 * Hides the bar once progress reaches the maximum of 100 set in onCreateView; for example, 60
	 * only moves the bar, while 100 hides it. Nothing here makes the bar visible again.
	 */
	public void updateProgress(int newProgress) {
		progressBar.setProgress(newProgress);
		if (newProgress >= progressBar.getMax()) {
			progressBar.setVisibility(View.GONE);
		}
	}

	private String url = "";
	private String initialUrl = "";
	private ProgressBar progressBar = null;
	private WebView webView = null;
	private HtdWebViewClient webClient = null;

	/**
	 * Only stored here; the value is used at the next onResume.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public void setInitialUrl(String url) {
		initialUrl = url;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.i("WebView", "onActivityCreated");
		webClient = new HtdWebViewClient();

		// Uses the views found in onCreateView, so this must run after that method.
		webView.setWebChromeClient(new WebViewProgressChromeClient(this));
		webView.setWebViewClient(webClient);
		webView.getSettings().setJavaScriptEnabled(true);

		progressBar.setProgress(0);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_webview));

		if (StringUtils.isNotEmpty(initialUrl)) {
			webView.loadUrl(initialUrl);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("WebView", "onAttach()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.frag_webview, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.setMax(100);
		progressBar.setVisibility(View.VISIBLE);
		webView = (WebView) view.findViewById(R.id.webView1);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("WebView", "onResume");
		// Runs on every resume, so url is shown again each time the fragment returns.
		showPage(url);
	}

}

/*
 * Shows one web page in a WebView, loaded from url when that is non-empty and otherwise from
 * htmlData as inline HTML, with a progress bar that fills while the page loads. onCreateView finds
 * the progress bar and the WebView, and onActivityCreated then configures them and starts loading,
 * so the views must already exist at that point. ProgressChromeClient reports progress back
 * through updateProgress. onResume passes defaultTitle to showPage, so a title given through
 * setTitle takes effect from the next resume.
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

public class StoerungsMeldungWebFragment extends BaseFragment {

    private String defaultTitle = "Störungsmeldung";
    private String url = null;
    private String htmlData = null;
    private ProgressBar progressBar = null;
    private WebView webView = null;
    private HtdWebViewClient webClient = null;

    public StoerungsMeldungWebFragment() {
        super();
    }

    /**
     * @deprecated
     * @param serviceMessage service message to display
     */
    @Deprecated
    public StoerungsMeldungWebFragment(ServiceMessage serviceMessage) {
        super();

        // Fills url from the message's operator and htmlData from its destination; the no-argument
        // constructor leaves both null.
        url = serviceMessage.getOperator();
        htmlData = serviceMessage.getDestination();
    }

    @Override
    protected String getLogTag() {
        return "StoerungsMeldungenWebView";
    }

    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // With the maximum of 100 set in onCreateView, a report of 100 hides the bar; only
        // onCreateView makes it visible again.
        if (progress >= progressBar.getMax()) {
            progressBar.setVisibility(View.GONE);
        }
    }
    
    public void setTitle(String title) {
    	defaultTitle = title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.i(getLogTag(), "onActivityCreated");

        webClient = new HtdWebViewClient();

        webView.setWebChromeClient(new ProgressChromeClient(this));
        webView.setWebViewClient(webClient);
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar.setProgress(0);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_webview));

        // A null or empty url falls back to htmlData, which is loaded as UTF-8 HTML with no base
        // URL.
        if (StringUtils.isNotEmpty(url)) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(getLogTag(), "onAttach()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.frag_webview, container, false);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);

        webView = (WebView) v.findViewById(R.id.webView1);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(getLogTag(), "onResume");
        showPage(defaultTitle);
    }
}

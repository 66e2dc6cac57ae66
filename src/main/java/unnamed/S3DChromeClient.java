/*
 * Forwards the web view's load progress to the listener registered on the S3DWebView; progress is
 * dropped while no listener is set.
 */
package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.norlalin.htd.android.lib.s3d.S3DWebView;

public class S3DChromeClient extends WebChromeClient {

    final S3DWebView webView;

    public S3DChromeClient(S3DWebView webView) {
        super();
        this.webView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (S3DWebView.getListener(webView) != null) {
            S3DWebView.getListener(webView).onProgressChanged(newProgress);
        }
    }

}

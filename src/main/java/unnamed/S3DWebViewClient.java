/*
 * Watches page loads of an S3DWebView. Once a URL starting with its redirect URL begins loading,
 * it reads the page HTML through the JavaScript interface and replaces the page with a wait
 * message. A processed flag on the view makes this happen once, and later page starts are ignored.
 * Load errors reach the listener except for URLs starting with the redirect URL.
 */
package unnamed;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.norlalin.htd.android.lib.s3d.S3DWebView;

public class S3DWebViewClient extends WebViewClient {

	final S3DWebView webView;

	public S3DWebViewClient(S3DWebView webView) {
		super();
		this.webView = webView;
	}

	@Override
	public void onPageStarted(android.webkit.WebView view, String url,
			Bitmap favicon) {

		// Abbruch, wenn verarbeitung bereits beendet
		if (S3DWebView.isHtmlProcessed(webView)) {
			return;
		}

		if (url.startsWith(S3DWebView.getRedirectUrl(webView))) {

			// Wenn der Redirect erkannt wurde, das HTML auslesen und
			// die Seite nicht weiter laden.
			view.loadUrl(String.format(
					"javascript:window.%s.processHTML(document.getElementsByTagName('html')[0].innerHTML);", S3DWebView.getJsInterfaceName()));

			// Status setzen, um spaetere Aufrufe zu ignorieren
			S3DWebView.setHtmlProcessed(webView, true);

			// Loading stops so that the redirect target is not shown, and a placeholder page takes
			// its place.
			view.stopLoading();

			view.loadData("<html><head></head><body>Bitte warten...</body></html>",
					"text/html", "UTF-8");

		} else {
			super.onPageStarted(view, url, favicon);
		}
	};
	
	@Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (!failingUrl.startsWith(S3DWebView.getRedirectUrl(webView))) {
            if (S3DWebView.getListener(webView) != null) {
                S3DWebView.getListener(webView).onReceivedError(errorCode, description, failingUrl);
            }
        }
    }

	@Override
	public void onReceivedSslError(android.webkit.WebView view,
			android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
		super.onReceivedSslError(view, handler, error);
	}

}

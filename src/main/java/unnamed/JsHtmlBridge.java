package unnamed;

import android.webkit.JavascriptInterface;

import de.norlalin.htd.android.lib.s3d.S3DWebView;

public class JsHtmlBridge {
    final S3DWebView webView;

    public JsHtmlBridge(S3DWebView webView) {
        this.webView = webView;
    }

    /** Gibt das HTML der Seite an die WebView weiter */
    @JavascriptInterface
    public void processHTML(String html) {
        S3DWebView.processHtml(webView, html);
    }
}

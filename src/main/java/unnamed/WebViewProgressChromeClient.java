/*
 * Passes each page-load progress value, from 0 to 100, to the owning fragment's updateProgress,
 * then to the default handling.
 */
package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class WebViewProgressChromeClient extends WebChromeClient {
	final WebViewFragment owner;
	
	WebViewProgressChromeClient(WebViewFragment owner) {
		this.owner = owner;
	}
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		owner.updateProgress(newProgress);
		super.onProgressChanged(view, newProgress);
	}
}

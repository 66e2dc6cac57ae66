/*
 * Forwards each WebView loading-progress report to the fragment's updateProgress, then lets the
 * base WebChromeClient handling run as well.
 */
package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {

    final StoerungsMeldungWebFragment fragment;

    ProgressChromeClient(StoerungsMeldungWebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        fragment.updateProgress(newProgress);

        super.onProgressChanged(view, newProgress);
    }
}

package com.ixvatro.template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ActionBarController;

/**
 * Display a html page or a snippet given in the intent extras: a field "pageToDisplay"
 * with the URL of the page, otherwise a field "htmlToDisplay" with the snippet.
 * An optional field "label" sets the action bar title.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlViewer extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.html_viewer);

		webView = (WebView) findViewById(R.id.web_view);
		// JavaScript is enabled for loaded URLs and inline snippets alike.
		webView.getSettings().setJavaScriptEnabled(true);

		// getExtras() must be non-null, so this activity needs an intent with extras.
		// pageToDisplay takes precedence over htmlToDisplay, and with neither the view stays
		// blank.
		String pageToDis = getIntent().getExtras().getString("pageToDisplay");
		if(pageToDis != null){
			webView.loadUrl(pageToDis);
		}else{

			String htmlToDis = getIntent().getExtras().getString("htmlToDisplay");
			if(htmlToDis != null){
				// With a null base URL, relative links in the snippet have no base to resolve
				// against.
				webView.loadDataWithBaseURL(null, htmlToDis, "text/html", "utf-8", null);
			}
		}
		
		//set action bar controller and label
		String label = getIntent().getExtras().getString("label");

		LinearLayout layout = (LinearLayout) this.findViewById(R.id.html_screen_root);
		ActionBarController actionBar = new ActionBarController(layout, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);
		actionBar.clear();
		if(label != null){
			actionBar.setText(label);
		}
	}

}

/*
 * Builds a help screen from the shared app configuration: an info page in a web view, an optional
 * button that opens the online help URL in an external viewer, and an optional button that
 * composes a support email through a chooser. Each optional element is hidden when its
 * configuration value is null. Analytics tracking is started in onCreate when a tracking ID is set
 * and stopped in onDestroy. onResume reports this screen's state to the shared state manager.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.StateManager;

/**
 * Display information about the application, provide a contact button for support and provide a link to an
 * online help, if specified in the application configuration.
 */
public class HelpForm extends Activity {
	private WebView webView;
	private Button onlineHelpButton, submitButton;
	/**
	 * State name passed to the state manager each time the screen resumes.
	 */
	private static final String STATE_HELP_FORM = "Help.Form";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info_screen);

		// Read once and held as final so the click listener below uses this same value; a later
		// configuration change is not picked up.
		final String url = AppConfig.getInstance().HelpForm_OnlineHelpURL;

		/*
		 * If an URL to an online help is specified, then display an additional button and the intro texts.
		 * Otherwise the elements are invisible.
		 */
		onlineHelpButton = (Button) findViewById(R.id.help_form_online_help);
		onlineHelpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		// The listener is attached before this check, but with no URL the button is gone and
		// cannot be clicked.
		if (url == null) {
			onlineHelpButton.setVisibility(View.GONE);
			TextView intro1 = (TextView) findViewById(R.id.help_form_intro1);
			intro1.setVisibility(View.GONE);
			TextView intro2 = (TextView) findViewById(R.id.help_form_intro2);
			intro2.setVisibility(View.GONE);
		}

		/*
		 * Opens e-mail programm and creates a new e-mail.
		 */
		submitButton = (Button) findViewById(R.id.help_form_submit_question);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				String[] emailReceiver = new String[] { AppConfig.getInstance().HelpForm_SupportEmail };
				emailIntent.putExtra(Intent.EXTRA_EMAIL, emailReceiver);
				// A configured header wins; otherwise, with an app name of "Foo", the subject
				// becomes "[Support] Foo (Android)".
				String subject = AppConfig.getInstance().HelpForm_SupportEmail_Header;
				if (subject == null) {
					String application = getResources().getString(R.string.app_name);
					subject = "[Support] " + application + " (Android)";
				}
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}
		});
		if (AppConfig.getInstance().HelpForm_SupportEmail == null) {
			submitButton.setVisibility(View.GONE);
		}

		webView = (WebView) findViewById(R.id.web_view);
		// A configured info URL is preferred; otherwise the page bundled in the app assets is
		// shown.
		if (AppConfig.getInstance().HelpForm_Info_URL != null) {
			webView.loadUrl(AppConfig.getInstance().HelpForm_Info_URL);
		} else {
			webView.loadUrl("file:///android_asset/info.html");
		}

		String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
		// An empty ID counts as unset, so tracking starts only for a non-empty value.
		if (analyticsUA != null && analyticsUA.length() > 0) {
			StateManager.getInstance().startGoogleAnalytics(analyticsUA, getApplication());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs whether or not tracking was started in onCreate.
		StateManager.getInstance().stopGoogleAnalytics();
	}

	@Override
	public void onResume() {
		super.onResume();
		StateManager.getInstance().changeToState(STATE_HELP_FORM);

		// Runs after every resume, so focus returns to the info page whenever the screen comes
		// back.
		webView.requestFocus();
	}
}

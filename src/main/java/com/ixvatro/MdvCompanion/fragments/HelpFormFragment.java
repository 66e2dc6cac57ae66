/*
 * Builds the info and help screen from a scrolling layout. An online-help button opens the
 * configured help URL; it is hidden, together with two intro texts, when no URL is set. A support
 * button composes a send intent whose subject has its "<version>" placeholder filled in; it is
 * hidden when no support address is configured. A WebView loads the configured info URL, or a
 * bundled asset page when none is set. Google Analytics is started when a tracking id is
 * configured, the WebView takes focus on resume, and pause records "info" as the last major tab.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.profile.ProfileManager;

/**
 *
 * This Fragment holds and displays all info views inside a ScrollView, for better visual result
 * on smaller-screen devices etc.
 *
 */
public class HelpFormFragment extends MdvFragment {
    private ScrollView rootView;
    private WebView webView;
    private Button submitButton;
    private Button onlineHelpButton;

    public HelpFormFragment() {
        super();
        sectionTag = "info";
    }

    public HelpFormFragment(AppFragmentController controller) {
        super(controller);
        sectionTag = "info";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // check if AppFragmentController has been initialized already.
        // AppFragmentController is used to get e.g. the standard ActionBar properties (e.g. icons) of the app
        if (super.getAppFragmentController() == null)
            super.setAppFragmentController(Companion3SidebarActivity.appFragmentController);

        rootView = (ScrollView) inflater.inflate(R.layout.fragment_help_form, null);
        rootView.setPadding(5, 5, 5, 5);

        // get HelpForm_OnlineHelpURL from the app config:
        final String url = AppConfig.getInstance().HelpForm_OnlineHelpURL;

        // setup button to access online help from the server:
        onlineHelpButton = (Button) rootView.findViewById(R.id.help_form_online_help);
        onlineHelpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The action string is the standard VIEW action, so the URL is handed to whichever
                // app handles it.
                Intent viewIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse(url));
                startActivity(viewIntent);
            }
        });


        if (url == null) {
            // hide access button for online help, if URL not defined:
            onlineHelpButton.setVisibility(View.GONE);

            // also hide the 2 text views that make reference to the online help option:
            TextView intro1 = (TextView) rootView.findViewById(R.id.help_form_intro1);
            intro1.setVisibility(View.GONE);

            TextView intro2 = (TextView) rootView.findViewById(R.id.help_form_intro2);
            intro2.setVisibility(View.GONE);
        }

        submitButton = (Button) rootView.findViewById(R.id.help_form_submit_question);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{AppConfig.getInstance().HelpForm_SupportEmail});
                // The configured subject is used when present; otherwise the subject becomes
                // "[Support] " plus the app name plus " (Android)".
                String subject = AppConfig.getInstance().HelpForm_SupportEmail_Header;
                if (subject == null) {
                    String appName = getResources().getString(R.string.app_name);
                    subject = "[Support] " +
                            appName + " (Android)";
                }
                // If the package lookup fails, version stays empty and the placeholder is simply
                // removed.
                String version = "";
                try {
                    PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(
                            getActivity().getPackageName(), 0);
                    version = "(" + pinfo.versionName + ")";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // For example, "Help <version>" with versionName "x" becomes "Help (x)". The
                // pattern has no regex metacharacters, so replaceAll matches it literally.
                subject = subject.replaceAll("<version>", version);

                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        subject);
                // The chooser lets the user pick which app sends the message.
                startActivity(Intent.createChooser(emailIntent,
                        "Send mail..."));
            }
        });
        // hide this button, if no support email address was configured:
        if (AppConfig.getInstance().HelpForm_SupportEmail == null) {
            submitButton.setVisibility(View.GONE);
        }

        webView = ((WebView) rootView.findViewById(R.id.web_view));
        // If the layout has no web_view, the info page step is skipped.
        if (webView != null) {
            // The encoding is applied before loadUrl, so it takes effect for the page loaded next.
            if (AppConfig.getInstance().HelpForm_Info_URL_Encoding != null) {
                WebSettings webSettings = webView.getSettings();
                webSettings.setDefaultTextEncodingName(AppConfig.getInstance().HelpForm_Info_URL_Encoding);

            }

            if (AppConfig.getInstance().HelpForm_Info_URL != null) {
                webView.loadUrl(AppConfig.getInstance().HelpForm_Info_URL);
            } else {
                webView.loadUrl("file:///android_asset/info.html");
            }
        }

        String gaUa;
        // Analytics starts only for a non-null, non-empty tracking id, assigned inside the
        // condition.
        if ((gaUa = AppConfig.getInstance().GoogleAnalytics_UA) != null && gaUa.length() > 0) {
            StateManager.getInstance().startGoogleAnalytics(gaUa, getActivity());
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves this screen as the last major tab in the app preferences each time the fragment is
        // paused.
        ProfileManager.getInstance().setAppPreference("LastMajorTab", "info");
    }
}

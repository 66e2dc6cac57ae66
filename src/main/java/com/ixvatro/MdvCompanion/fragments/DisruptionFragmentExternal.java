/*
 * Shows an external disruptions web page inside a WebView that comes from the fragment's own
 * layout. onCreateView only inflates the layout. Each onResume configures the WebView again and
 * reloads the configured URL, so the page is fetched afresh whenever the fragment returns. The
 * action bar shows a report-creation icon only when a community base URL is configured, and
 * tapping it starts CreateDisruptionReport. onPause clears the global "SelectedProvider" value
 * that DisruptionProviderFragment stores when a provider is clicked.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.template.CreateDisruptionReport;

/**
 * This fragment displays the page content of the provided Disruptions page URL.
 *
 */
public class DisruptionFragmentExternal extends MdvFragment {
    private static final int MENU_REFRESH = 0;
    /**
     * This id is used both to add the report icon and to match it when it is selected. It falls
     * inside the 0–100 range that onPrepareOptionsMenu clears, so the icon is removed before it is
     * added again.
     */
    private static final int MENU_CREATE_DISRUPTION_REPORT = 1;
    protected String filterText = "";
    private LinearLayout rootView;
    protected ProgressDialog progressDialog;

    public DisruptionFragmentExternal() {
        super();
        sectionTag = "disruptions";
    }

    public DisruptionFragmentExternal(AppFragmentController controller) {
        super(controller);
        sectionTag = "disruptions";
    }

    @Override
    public void closeSoftKeyboard() {
        // The window token comes from rootView, so this method only works after onCreateView has
        // inflated the layout.
        InputMethodManager imm =
                (InputMethodManager) getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    protected void onCreateDisruptionMessageClicked() {
        Intent intent = new Intent(getActivity().getApplicationContext(), CreateDisruptionReport.class);
        getActivity().startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // check if AppFragmentController has been initialized already.
        // AppFragmentController is used to get e.g. the standard ActionBar properties (e.g. icons) of the app
        if (super.getAppFragmentController() == null)
            super.setAppFragmentController(Companion3SidebarActivity.appFragmentController);

        // The layout is inflated with no parent, so its root layout params are not resolved
        // against a container; the host attaches the returned view itself.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_disruptions_external,
                null);
        rootView.setPadding(5, 5, 5, 5);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids this fragment does not own return false, so the activity or other fragments can
        // still handle them.
        boolean handled = true;

        if (item.getItemId() == MENU_CREATE_DISRUPTION_REPORT)
            onCreateDisruptionMessageClicked();
        else
            handled = false;
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalDataManager.getInstance().removeGlobalValue("SelectedProvider");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes ids 100 down to 0 so items added by an earlier preparation do not stack up on
        // each call; items with ids outside this range stay.
        for (int i = 100; i >= 0; i--)
            menu.removeItem(i);
        // When no community base URL is configured, the menu offers no report option.
        if (AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl != null) {
            menu.add(1, MENU_CREATE_DISRUPTION_REPORT, 1, "").setIcon(R.drawable.edit)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // enable new icon
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The WebView is set up and reloaded on every resume, not only once when the view is
        // created.
        WebView wv = (WebView) rootView.findViewById(
                R.id.disruption_content_external);
        // JavaScript is turned on, and the wide viewport lets the page's own viewport width
        // control its layout.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        wv.loadUrl(AppConfig.getInstance().Disruptions_ExternalURL);
    }

}

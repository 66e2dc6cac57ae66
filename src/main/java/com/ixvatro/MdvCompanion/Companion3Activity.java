/*
 * Hosts the app's main screen: a tabbed action bar kept in step with a ViewPager of section
 * fragments, plus an information bar that shows banners such as the welcome page. onCreate
 * installs the app config, sets up shared singletons and the community user ID, and builds the
 * tabs. It then queues the welcome page, the message of the day and the analytics prompt. Screens
 * share state through string keys in GlobalDataManager and ProfileManager, such as "DateTime",
 * "Origin" and "SelectedOdv"; dialogs write these keys and reloadCurrentFragment makes the visible
 * fragment read them again. Back presses go first to the current fragment, then walk back through
 * the recorded tab history, and finally ask before finishing.
 */
package com.ixvatro.MdvCompanion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.social.SocialUtils;
import com.ixvatro.common.ui.controllers.InformationBarController;
import com.ixvatro.common.ui.views.TimePickerDialog;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.RegisterUserIdResponse;
import com.ixvatro.efa.social.disruptions.messages.RegisterUserIdMessage;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.template.HelpForm;
import com.ixvatro.template.HtmlViewer;
import com.ixvatro.template.Settings;
import com.ixvatro.template.TicketListActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the TabListener for its own tabs: selecting a tab moves the pager, and the pager's page
 * listener moves the tab selection back.
 */
public class Companion3Activity extends SherlockFragmentActivity implements ActionBar.TabListener {

    /**
     * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog branch on them.
     */
    public static final int TIME_PICKER_DIALOG_ID = 1;
    public static final int USE_ODV_AS_DIALOG_ID = 4;
    public static final int OFFLINE_DEPARTURES_DISCLAIMER_DIALOG_ID = 7;


    /**
     * Base id for configured extra screens. Entry i gets menu id 104 + i, and
     * onOptionsItemSelected subtracts this base to find the entry again.
     */
    private static final int MENU_ITEM_ADDITIONAL_SCREEN = 104;

    private static final int MENU_ITEM_HELP = 101;
    private static final int MENU_ITEM_INFO = 102;
    private static final int MENU_ITEM_SETTINGS = 103;
    private static final int MENU_ITEM_TICKETS = 200;
    MdvPagerAdapter sectionsPagerAdapter;
    protected ViewPager viewPager;
    protected InformationBarController informationBarController;
    /**
     * Index of the page on screen. Only the pager listener sets it, it starts at 0, and Back
     * handling and reloadCurrentFragment act on it.
     */
    protected int currentPage;
    /**
     * Tags of selected tabs, oldest first. onTabSelected appends to it and Back trims it to return
     * to earlier sections.
     */
    private final ArrayList<String> tabHistory = new ArrayList<String>();

    /**
     * Returns true only when the package's ApplicationInfo has FLAG_DEBUGGABLE set. If the package
     * lookup throws, pi stays null and the result is false.
     */
    public static boolean isDebugMode(Activity context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getApplication().getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pi != null) {
            int flags = pi.applicationInfo.flags;
            return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return false;
    }

    public InformationBarController getInformationBarController() {
        return informationBarController;
    }

    /**
     * Sets up process-wide helpers in an order that later steps rely on: language and remote
     * config first, then the global store's context, the profile and storage managers, and last
     * the community ID, which reads the profile. Finally it stores the package versionName as the
     * global "Version", which onCreate, the welcome screen and the analytics prompt read.
     */
    protected void initCompanion() {
        ImageHelper.PACKAGE = getApplication().getPackageName();
        String language = getResources().getString(R.string.client_language);
        I18n.setLanguage(language);

        // Remote settings are merged only when the config defines a RemoteConfig source.
        if (AppConfig.getInstance().RemoteConfig != null) {
            AppConfig.getInstance().loadRemoteConfig(AppConfig.getInstance().RemoteConfig);
        }

        DateTimeHelper.language = language;

        GlobalDataManager.getInstance().setContext(getApplicationContext());
        // The first getInstance call in this class passes the application context. The no-argument
        // calls here and in initMobileCommunity all come after it.
        ProfileManager.getInstance(getApplicationContext());
        ProfileManager.getInstance().init();
        ExternalStorageManager.getInstance().init(getApplicationContext());


        initMobileCommunity();

        PackageManager pckMgr = this.getPackageManager();
        try {
            PackageInfo info = pckMgr.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;

            GlobalDataManager.getInstance().saveGlobalValue("Version", version);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a new community user ID only when a disruptions base URL is configured and the
     * profile has no ID yet.
     */
    protected void initMobileCommunity() {
        String mobileCommunityDisruptionsBaseUrl =
                AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl;

        if (mobileCommunityDisruptionsBaseUrl != null) {
            String communityUserId = ProfileManager.getInstance().getMobileCommunityID();
            if (communityUserId == null) {
                communityUserId = SocialUtils.generateUserId();
                // The new ID is parked as a tentative global value and copied into the profile
                // only after the server reports success. A failed or aborted registration
                // therefore leaves the profile empty, and the next start generates and registers a
                // fresh ID.
                GlobalDataManager.getInstance().saveGlobalValue("TentativeMobileCommunityID", communityUserId);

                JSONObject json;

                try {
                    json = RegisterUserIdMessage.createJson(communityUserId);

                    // Posts the JSON from createJson to the base URL plus "/registerUserId". An
                    // abort only logs the return code.
                    HttpPostRequest.request(mobileCommunityDisruptionsBaseUrl + "/registerUserId",
                            json.toString().getBytes(),
                            new IHttpListener() {
                                @Override
                                public void onContentUpdate(HttpRequest request) {

                                }

                                @Override
                                public void onAborted(HttpRequest request) {
                                    Log.e("MobileCommunity", "Registering aborted: " + request.getReturnCode());
                                }

                                @Override
                                public void onResponseReceived(HttpRequest request) {
                                    try {
                                        RegisterUserIdResponse response =
                                                RegisterUserIdMessage.parseResponse(request.getInputStream());
                                        // Error code 0 means success; any other code leaves the ID
                                        // unconfirmed.
                                        if (response.getErrorCode() == 0) {
                                            // Reads the ID back from the global store rather than
                                            // from the local variable, so the ID saved is
                                            // whichever value was stored last under the tentative
                                            // key.
                                            String id = (String) GlobalDataManager.getInstance().getGlobalValue("TentativeMobileCommunityID");
                                            ProfileManager.getInstance().setMobileCommunityID(id);
                                        }

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } catch (Exception e) {
                    // If building or sending the request throws, the error is printed and the
                    // profile stays without an ID.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The app's config is installed before super.onCreate and before every call below that
        // reads AppConfig.getInstance().
        AppConfig.init(new MdvAppConfig());
        super.onCreate(savedInstanceState);

        // Debuggable builds set the logger level to 0.
        if (isDebugMode(this)) {
            MDVLogger.LOG_LEVEL = 0;
        }

        // Must run before the reads of the global "Version" further down, because initCompanion is
        // what stores it.
        initCompanion();

        setContentView(R.layout.activity_main);
        // The controller must exist before the welcome screen, the message of the day and the
        // analytics prompt, since each of them adds views to it.
        informationBarController = new InformationBarController(this);
        informationBarController.setView(findViewById(R.id.information_bar));

        // Create the adapter that will return a fragment for each of the primary sections
        // of the app.
        sectionsPagerAdapter = new MdvPagerAdapter(getSupportFragmentManager(), this);

        // Set up the action bar.
        final ActionBarSherlock actionBar = getSherlock();
        actionBar.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        // Keeps the selected tab and currentPage in step when the user swipes. Positions outside
        // the tab range are ignored.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position >= 0 && position < actionBar.getActionBar().getTabCount()) {
                    // Selecting the tab calls onTabSelected, which records the tag in the tab
                    // history.
                    actionBar.getActionBar().setSelectedNavigationItem(position);
                    currentPage = position;
                }
            }
        });

        // Tabs are only added while the action bar has none, so they are never duplicated. A
        // recreated activity gets a fresh action bar and therefore adds them again.
        if (actionBar.getActionBar().getTabCount() == 0) {
            // For each of the sections in the app, add a tab to the action bar.
            for (int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
                // Create a tab with text corresponding to the page title defined by
                // the adapter. Also specify this Activity object, which implements the TabListener
                // interface, as the callback (listener) for when this tab is selected.
                actionBar.getActionBar().addTab(
                        actionBar.getActionBar().newTab()
                                .setText(sectionsPagerAdapter.getPageTitle(i))
                                .setTabListener(this));
            }
        }

        // May be null if initCompanion could not read the package version. showWelcomeScreen then
        // throws inside its own try block and shows nothing.
        String version = (String) GlobalDataManager.getInstance().getGlobalValue("Version");

        showWelcomeScreen(version);

        showMessageOfTheDay();

        initUsageStatistics();
    }

    protected void initUsageStatistics() {
        final String version = (String) GlobalDataManager.getInstance().getGlobalValue("Version");

        // Holds "true" once the user accepted, "false" after declining, or null if the user never
        // answered.
        String gaEnabled = ProfileManager.getInstance().getAppPreference("GoogleAnalytics.Enabled");

        // if GA was already enabled, we start it now, no matter if it's enabled by default config
        // or was explicitly enabled by user
        if (gaEnabled != null && gaEnabled.equals("true")) {
            String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
            if (analyticsUA != null && analyticsUA.length() > 0) {
                StateManager.getInstance().startGoogleAnalytics(analyticsUA, getApplication());
            }
        }

        // but if GA was not configured for automatic start, we ask for it to be enabled
        String ga = AppConfig.getInstance().GoogleAnalytics_UA;
        // Covers both a missing preference and an earlier "false", so a user who declined is asked
        // again after a version change. Example: version "3.2.1" uses the key
        // "EnableGA_3.2.1_Shown".
        if (ga != null && (gaEnabled == null || !gaEnabled.equals("true"))) {
            String enableGAKey = "EnableGA_" + version + "_Shown";
            String gaEnableShown = ProfileManager.getInstance().getAppPreference(enableGAKey);
            if (gaEnableShown == null) {
                getInformationBarController().addMessage(createGAView());
                // The key is written as soon as the banner is queued, so the banner does not
                // appear again for this version even if the user never answers it.
                ProfileManager.getInstance().setAppPreference(enableGAKey, "true");
            }
        }
    }

    /**
     * Builds the opt-in banner: prompt text above a row of Yes and No buttons. Both buttons remove
     * the returned layout from the information bar, which is why the layout is held in a final
     * variable.
     */
    private LinearLayout createGAView() {
        final LinearLayout ll = new LinearLayout(getApplicationContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(getApplicationContext());
        textView.setText(I18n.get("PleaseEnableGoogleAnalytics"));
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        textView.setPadding(20, 20, 20, 20);
        ll.addView(textView);

        LinearLayout buttonBar = new LinearLayout(getApplicationContext());
        buttonBar.setGravity(Gravity.CENTER);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);

        Button positiveButton = new Button(getApplicationContext());
        // A width weight of 0.5 on each button splits the row evenly between them.
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
        positiveButton.setLayoutParams(par);
        positiveButton.setText(I18n.get("Yes"));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores consent first. It then starts tracking only if tracking is not already
                // running and a non-empty ID is configured, so the Accepted event goes to a
                // running session.
                ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "true");
                String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;

                if (!StateManager.getInstance().isGoogleAnalyticsRunning() &&
                    analyticsUA != null && analyticsUA.length() > 0) {
                    StateManager.getInstance().startGoogleAnalytics(analyticsUA, getApplication());
                }

                StateManager.getInstance().trackEvent("GoogleAnalytics", "Accepted",
                        null, 1);

                getInformationBarController().removeMessage(ll);
            }
        });
        buttonBar.addView(positiveButton);

        Button negativeButton = new Button(getApplicationContext());
        par = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
        negativeButton.setLayoutParams(par);
        negativeButton.setText(I18n.get("No"));
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
                // The decline is itself recorded: tracking is started, the Declined event is sent,
                // tracking is stopped, and then "false" is stored.
                StateManager.getInstance().startGoogleAnalytics(analyticsUA, getApplication());

                StateManager.getInstance().trackEvent("GoogleAnalytics", "Declined",
                        null, 1);

                StateManager.getInstance().stopGoogleAnalytics();

                ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "false");

                getInformationBarController().removeMessage(ll);
            }
        });
        buttonBar.addView(negativeButton);

        ll.addView(buttonBar);

        return ll;
    }

    /**
     * Builds each managed dialog once per id; onPrepareDialog applies the values for each showing.
     * Returns null for the ODV dialog when no Odv is selected, for the disclaimer when its text
     * lookup fails, and for unknown ids.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == TIME_PICKER_DIALOG_ID) {
            StateManager.getInstance().changeToState("TimePicker");
            Calendar cal = Calendar.getInstance();

            // The stored selection time in milliseconds. It may be null and is passed to the
            // dialog as it is.
            Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");

            if (dt != null) {
                cal.setTimeInMillis(dt.longValue());
            }

            boolean suppressDepArr = false;
            // The flag is read only when it is present; when it is absent, the departure/arrival
            // choice is offered.
            if (GlobalDataManager.getInstance().hasGlobalValue("DateTimeSupressDepArr")) {
                suppressDepArr = (Boolean) GlobalDataManager.getInstance().getGlobalValue("DateTimeSupressDepArr");
            }

            // With the flag set, the dialog is built without the departure/arrival argument.
            // Otherwise it starts in arrival mode only when the stored mode is exactly "arr".
            if (suppressDepArr) {
                dialog = new TimePickerDialog(this, dt);
            } else {
                String depArr =
                        (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
                boolean isArrival = depArr != null && depArr.equals("arr");

                dialog = new TimePickerDialog(this, dt, isArrival);
            }

            ((TimePickerDialog) dialog).setListener(new TimePickerDialog.TimePickerDialogListener() {
                @Override
                public void onTimePickerDialogTimeSelected(Long date, boolean isArrival) {
                    if (isArrival) {
                        GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "arr");
                    } else {
                        GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");
                    }
                    GlobalDataManager.getInstance().saveGlobalValue("DateTime", date);
                    reloadCurrentFragment();
                }
            });
        } else if (id == USE_ODV_AS_DIALOG_ID) {
            Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
            if (odv != null) {
                // The click index follows this order: 0 departure point, 1 origin, 2 destination,
                // 3 close.
                final CharSequence[] items = {I18n.get("UseAsDeparturePoint"), I18n.get("UseAsOrigin"), I18n.get("UseAsDestination"), I18n.get("Close")};

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(odv.getName());

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The stop is read again at click time instead of being captured when the
                        // dialog was built.
                        Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");

                        // Departure point stores the stop as the origin and jumps to the
                        // departures page.
                        if (item == 0) {
                            GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
                            ProfileManager.getInstance().updateLastOdv(odv);
                            showPage("departures");
                        } else if (item == 1) {
                            GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
                            ProfileManager.getInstance().updateLastOdv(odv);
                            if (GlobalDataManager.getInstance().getGlobalValue("Destination") != null) {
                                showPage("trips");
                            } else {
                                reloadCurrentFragment();
                            }
                        } else if (item == 2) {
                            GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
                            ProfileManager.getInstance().updateLastOdv(odv);
                            // As destination: opens trips when an origin is set, or when the
                            // current location has coordinates other than -1.0 on both axes.
                            if (GlobalDataManager.getInstance().getGlobalValue("Origin") != null
                                    || (GlobalDataManager.getInstance().getCurrentOdv().getCoordX() != -1.0
                                    && GlobalDataManager.getInstance().getCurrentOdv().getCoordY() != -1.0)) {
                                showPage("trips");
                            } else {
                                reloadCurrentFragment();
                            }
                        } else if (item == 3) {
                            // Close only dismisses the dialog, and any exception from dismissing
                            // is ignored.
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    }
                });

                // Cancelling removes the dialog, so the next showDialog call builds it again for
                // the stop selected at that time.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(USE_ODV_AS_DIALOG_ID);
                    }
                });

                AlertDialog alert = builder.create();
                dialog = alert;
            }
        } else if(id == OFFLINE_DEPARTURES_DISCLAIMER_DIALOG_ID) {
            // The dialog is built only when this lookup returns non-null; otherwise null is
            // returned and no dialog appears.
            String text = I18n.get("Offline.Departues.Disclaimer");
            if(text != null) {
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.disclaimer_dialog);

                dialog.setTitle(I18n.get("Disclaimer"));

                TextView tv = (TextView)dialog.findViewById(R.id.disclaimer_text);
                tv.setText(I18n.get("Offline.Departures.Disclaimer"));

                Button accept = (Button)dialog.findViewById(R.id.disclaimer_accept_button);
                accept.setText(I18n.get("Accept"));
                // A final copy of the dialog, so the button listeners can dismiss it.
                final Dialog currentDialog = dialog;
                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Accepting enables offline departures and also sets the analytics
                        // preference to "true". Tracking is started if it is not running and an ID
                        // is configured, and then the Accepted event is sent.
                        ProfileManager.getInstance().setAppPreference("Offline.Departures.Enabled", "true");
                        ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "true");

                        if(!StateManager.getInstance().isGoogleAnalyticsRunning()) {
                            String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
                            if (analyticsUA != null && analyticsUA.length() > 0) {
                                StateManager.getInstance().startGoogleAnalytics(analyticsUA, getApplication());
                            }
                        }
                        StateManager.getInstance().trackEvent("Offline", "Accepted", null, 0);

                        reloadCurrentFragment();

                        try {
                            currentDialog.dismiss();
                        } catch(Exception ex) {
                        }
                    }
                });
                Button decline = (Button)dialog.findViewById(R.id.disclaimer_decline_button);
                decline.setText(I18n.get("Decline"));
                decline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Declining stores "false" for offline departures and leaves the analytics
                        // preference unchanged.
                        ProfileManager.getInstance().setAppPreference("Offline.Departures.Enabled", "false");
                        StateManager.getInstance().trackEvent("Offline", "Declined", null, 0);
                        reloadCurrentFragment();
                        try {
                            currentDialog.dismiss();
                        } catch(Exception ex) {
                        }
                    }
                });

                // Cancelling removes the dialog, so it is rebuilt on the next request.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(OFFLINE_DEPARTURES_DISCLAIMER_DIALOG_ID);
                    }
                });
            }
        }
        return dialog;
    }

    /**
     * Adds one item per configured extra screen for the client language, then Help, Settings and,
     * when ticketing is enabled, Tickets. Order values 101 + i keep the extra screens ahead of
     * Help (199), Settings (200) and Tickets (201).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String language = getResources().getString(R.string.client_language);

        HashMap<String, String[]> additionalScreens = AppConfig.getInstance().AdditionalScreens;

        if (additionalScreens != null && additionalScreens.containsKey(language)) {
            String[] screens = additionalScreens.get(language);

            for (int i = 0; i < screens.length; i++) {
                String screen = screens[i];

                Drawable icon = null;

                // each entry is "label;url[;iconKey[;openInBrowser]]"
                String[] cols = screen.split(";");
                // Example: "Map;page.html;map_icon" gives the label "Map" and looks up the
                // drawable "map_icon". An entry with no third field, or with a drawable name that
                // getIdentifier cannot find (result 0), gets no icon.
                String label = cols[0];
                if (cols.length > 2) {
                    String iconKey = cols[2];
                    int picResID = getResources().getIdentifier(iconKey, "drawable", getApplication().getPackageName());
                    if (picResID != 0) {
                        icon = getResources().getDrawable(picResID);
                    }
                }

                // The menu id is 104 + i, which onOptionsItemSelected reverses to find the entry.
                menu.add(Menu.NONE, MENU_ITEM_ADDITIONAL_SCREEN + i, 101 + i, label)
                        .setIcon(icon);
            }
        }

        menu.add(Menu.NONE, MENU_ITEM_HELP, 199, I18n.get("Help")).setIcon(R.drawable.help);
        menu.add(Menu.NONE, MENU_ITEM_SETTINGS, 200, I18n.get("Settings")).setIcon(R.drawable.settings_tab);

        if(TicketingManager.getInstance().isTicketingEnabled()) {
            menu.add(Menu.NONE, MENU_ITEM_TICKETS, 201, R.string.tickets).
                    setIcon(R.drawable.menu_icon_tickets);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles Back in three steps. The current fragment may consume it by stepping back its own
     * state. If it does not, the tab history goes back one section. With no history left, an exit
     * confirmation is shown. Each of these steps returns true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back steps back; other keys (volume, menu) keep their usual meaning.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Casts whatever fragment the adapter returns for currentPage to MdvFragment, so every
        // page must be one.
        MdvFragment currentFragment = (MdvFragment) sectionsPagerAdapter.getItem(currentPage);

        boolean isHandled = false;
        // we first give the current fragment the chance to consume the Back event
        boolean shouldExitApp = !currentFragment.goToPreviousState();

        if (!shouldExitApp) {
            // fragment consumed the event, we don't need to handle back key        
            isHandled = true;
        } else {
            // fragment did not consume the back event, we handle back key by switching between 
            // subapps (fragments handled in tabs) and finally ask the user if he wants to exit
            // if he cancels, then we do nothing and consider the event consumed
            // if he wants to exit, we call finish and consider the event consumed
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Needs at least two entries: the current tab and one to return to.
                if (tabHistory.size() > 1) {
                    // move back through the tab history
                    String tag = tabHistory.get(tabHistory.size() - 2);
                    tabHistory.remove(tabHistory.size() - 1);
                    tabHistory.remove(tabHistory.size() - 1);
                    showPage(tag);

                    isHandled = true;
                } else {
                    // this is the end, ask for exit
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(I18n.get("AreYouSureYouWantToExit?"))
                            .setCancelable(false)
                            .setPositiveButton(I18n.get("Yes"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    })
                            .setNegativeButton(I18n.get("No"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                    isHandled = true;
                }
            }

            if (!isHandled) {
                isHandled = super.onKeyDown(keyCode, event);
            }
        }

        return isHandled;
    }

    /**
     * Fixed items are checked first. Any other id is treated as an extra-screen index (id minus
     * 104). Ids outside the configured range, and errors while reading the entry, fall through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == MENU_ITEM_HELP) {
            Intent intent = new Intent(getApplicationContext(), HelpForm.class);
            startActivity(intent);
            handled = true;
        } else if (item.getItemId() == MENU_ITEM_INFO) {
            // Switches the app state to "Info" before opening the bundled info.html asset in
            // HtmlViewer.
            StateManager.getInstance().changeToState("Info");
            Intent intent = new Intent(getApplicationContext(), HtmlViewer.class);
            intent.putExtra("pageToDisplay", "file:///android_asset/info.html");
            startActivity(intent);
            handled = true;
        } else if (item.getItemId() == MENU_ITEM_SETTINGS) {
            showSettings();
            handled = true;
        } else if (item.getItemId() == MENU_ITEM_TICKETS) {
            showTickets();
            handled = true;
        } else {
            try {
                int i = item.getItemId() - MENU_ITEM_ADDITIONAL_SCREEN;

                String language = getResources().getString(R.string.client_language);

                HashMap<String, String[]> additionalScreens = AppConfig.getInstance().AdditionalScreens;

                if (additionalScreens != null && additionalScreens.containsKey(language)) {
                    String[] screens = additionalScreens.get(language);
                    if (i >= 0 && i < screens.length) {
                        String[] cols = screens[i].split(";");
                        String label = cols[0];
                        String url = cols[1];
                        boolean openInBrowser = false;
                        // A fourth field equal to "true", ignoring case, sends the URL to another
                        // app through ACTION_VIEW. Otherwise HtmlViewer opens it, with the label
                        // passed as an extra.
                        if (cols.length > 3) {
                            openInBrowser = (cols[3] != null && cols[3].equalsIgnoreCase("true") ? true
                                    : false);
                        }
                        if (openInBrowser) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                        Intent intent = new Intent(getApplicationContext(), HtmlViewer.class);
                        intent.putExtra("pageToDisplay", url);
                        intent.putExtra("label", label);
                        startActivity(intent);
                        return true;
                    }
                }
            } catch (Exception ex) {

            }

            // Reached for unmatched ids, and also when reading the entry throws, for example for
            // an entry with no url field.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Runs before every showing of a managed dialog. It applies values that may have changed since
     * onCreateDialog: time, date, the mode checkboxes and the ODV title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TIME_PICKER_DIALOG_ID) {
            // With no stored time, the pickers show the current time.
            Calendar cal = Calendar.getInstance();

            Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
            if (dt != null) {
                cal.setTimeInMillis(dt.longValue());
            }

            CheckBox depCheck = (CheckBox) dialog.findViewById(R.id.departure_checkbox);
            CheckBox arrCheck = (CheckBox) dialog.findViewById(R.id.arrival_checkbox);

            String depOrArr =
                    (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");

            // Departure is checked unless the stored mode is exactly "arr".
            if (depOrArr != null && depOrArr.equals("arr")) {
                arrCheck.setChecked(true);
            } else {
                depCheck.setChecked(true);
            }

            // Visibility changes only when the flag is stored; otherwise the dialog keeps its
            // previous setting.
            if (GlobalDataManager.getInstance().hasGlobalValue("DateTimeSupressDepArr")) {
                boolean suppressDepArr = (Boolean) GlobalDataManager.getInstance().getGlobalValue("DateTimeSupressDepArr");
                if (suppressDepArr) {
                    ((TimePickerDialog) dialog).setDepArrVisible(false);
                } else {
                    ((TimePickerDialog) dialog).setDepArrVisible(true);
                }
            }

            TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.time_picker);
            timePicker.setCurrentHour(Integer.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
            timePicker.setCurrentMinute(Integer.valueOf(cal.get(Calendar.MINUTE)));

            DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
            // Calendar months start at 0, which is the same base that DatePicker.updateDate
            // expects.
            datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
        } else if (id == USE_ODV_AS_DIALOG_ID) {
            Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
            // A reused dialog gets the name of the stop selected at this moment.
            if (odv != null) {
                dialog.setTitle(odv.getName());
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes notes every time the activity comes to the front.
        GlobalDataManager.getInstance().refreshNotes();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the whole config, including any merged remote settings, so a recreated activity
        // can install it again.
        outState.putSerializable("AppConfig", AppConfig.getInstance());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);

        // Replaces the fresh config that onCreate installed with the saved one, when a saved one
        // is present.
        AppConfig config = (AppConfig) outState.getSerializable("AppConfig");
        if (config != null) {
            AppConfig.init(config);
        }
    }

    /**
     * Reselecting the active tab does nothing, so it adds nothing to the tab history.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Moves the pager to the tab and appends the tab's tag to the history, logging the whole trail
     * in the form "a > b > ". Tabs without a tag are not recorded.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        int ix = tab.getPosition();
        viewPager.setCurrentItem(ix);

        String tag = sectionsPagerAdapter.getItemTag(ix);
        if (tag != null) {
            tabHistory.add(tag);
            String historyText = "";
            for (String tabTag : tabHistory) {
                historyText = historyText + tabTag + " > ";
            }
            MDVLogger.d("TabHistory", historyText);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Makes the visible page read the global values again by calling onResume directly on the
     * fragment the adapter returns for currentPage.
     */
    protected void reloadCurrentFragment() {
        Fragment fragment = sectionsPagerAdapter.getItem(currentPage);
        fragment.onResume();
    }

    protected void setInformationBarController(InformationBarController informationBarController) {
        this.informationBarController = informationBarController;
    }

    /**
     * Shows a remote message in the information bar only when the config has a URL for the client
     * language and the server reports the page as changed since the last showing.
     */
    protected void showMessageOfTheDay() {
        try {
            String language = getResources().getString(R.string.client_language);
            HashMap<String, String> messageOfTheDayUrl = AppConfig.getInstance().MessageOfTheDayUrl;
            if (messageOfTheDayUrl != null && messageOfTheDayUrl.containsKey(language)) {
                final WebView wv = new WebView(getApplicationContext());
                // Clears the WebView cache so the page is fetched fresh.
                wv.clearCache(true);
                wv.setBackgroundColor(0xFF333333);
                // A load error or any link tap removes the banner; returning true keeps the
                // WebView from navigating.
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        getInformationBarController().removeMessage(wv);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        getInformationBarController().removeMessage(wv);
                        return true;
                    }
                });
                final String url = messageOfTheDayUrl.get(language);

                // The probe is network I/O, so it runs off the UI thread; the message is shown on it.
                new Thread(new Runnable() { public void run() {
                boolean isAvailable = false;
                long lastTimestamp = 0;
                try {
                    String s = ProfileManager.getInstance().getAppPreference("MessageOfTheDateTimestamp");
                    if (s != null) {
                        lastTimestamp = Long.parseLong(s);
                    }
                    // This is a static setting: it turns off redirect following for
                    // HttpURLConnection across the whole process. Here it means a redirect
                    // response is not 200, so the message is skipped.
                    HttpURLConnection.setFollowRedirects(false);
                    URL testURL = new URL(url);
                    HttpURLConnection con = (HttpURLConnection) testURL.openConnection();
                    con.setUseCaches(false);
                    // Makes the request conditional: the stored timestamp, 0 the first time, goes
                    // into If-Modified-Since, and a 304 Not Modified reply leaves isAvailable
                    // false. Any exception, including a stored value that fails to parse, also
                    // means nothing is shown.
                    con.setIfModifiedSince(lastTimestamp);
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        isAvailable = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The WebView and the information bar are touched only on the UI thread, and the
                // timestamp is saved only when the message is actually added.
                if (isAvailable) { runOnUiThread(new Runnable() { public void run() {
                    wv.loadUrl(url);
                    getInformationBarController().addMessage(wv);

                    ProfileManager.getInstance().setAppPreference("MessageOfTheDateTimestamp", "" + DateTimeHelper.now());
                }}); }
                }}).start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Switches the pager to the page with this tag and ignores tags the adapter does not know
     * (position -1). The pager listener then selects the matching tab.
     */
    public void showPage(String tag) {
        int ix = sectionsPagerAdapter.getItemPosition(tag);
        if (ix != -1) {
            viewPager.setCurrentItem(ix);
        }
    }

    protected void showSettings() {
        Intent i = new Intent(this, Settings.class);
        startActivity(i);
    }

    protected void showTickets() {
        Intent i = new Intent(this, TicketListActivity.class);
        startActivity(i);
    }

    /**
     * Shows the bundled welcome page once per app version and counts launches under
     * "Welcome_<version>_Shown".
     */
    protected void showWelcomeScreen(String version) {
        try {

            String currentVersionWelcomeKey = "Welcome_" + version + "_Shown";

            String count =
                    ProfileManager.getInstance().getAppPreference(currentVersionWelcomeKey);

            // The page is shown while the stored count is missing or below 1, which in effect
            // means the first launch of a version.
            if (count == null || Integer.parseInt(count) < 1) {
                String language = getResources().getString(R.string.client_language);
                // Example: version "3.2.1" and language "de" give majorVersion "3.2" and resource
                // key "welcome_de_3_2". A version with no dot throws here; the exception is caught
                // below and nothing is stored.
                String majorVersion = version.substring(0, version.lastIndexOf('.'));
                String key = "welcome_" + language + "_" + majorVersion.replace('.', '_');
                int resID = getResources().getIdentifier(
                        getPackageName() + ":raw/" + key, null, null);
                // Without a matching raw resource, the method returns before writing the count, so
                // the check runs again on every launch.
                if (resID <= 0) {
                    return;
                }

                final WebView wv = new WebView(getApplicationContext());
                wv.setBackgroundColor(0xFF333333);
                wv.loadUrl("file:///android_res/raw/" + key + ".html");

                // A link tap closes the banner instead of navigating.
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        getInformationBarController().removeMessage(wv);
                        return true;
                    }
                });

                getInformationBarController().addMessage(wv);
            }

            int welcomeCount = 0;
            if (count != null) {
                welcomeCount = Integer.parseInt(count);
            }

            // Example: a stored "1" becomes "2". The count keeps growing on each launch after the
            // first showing.
            ProfileManager.getInstance().setAppPreference(currentVersionWelcomeKey,
                    "" + (welcomeCount + 1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}

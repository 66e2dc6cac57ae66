/*
 * Runs the app's main tabbed screen. setupUI registers each tab through addTab, which inflates the
 * tab's content view, wires its button to showTab by position, and appends to the parallel tag,
 * button and controller collections so that list positions match TabHost positions. Lifecycle,
 * key, touch and menu events go to whichever controller getCurrentTab finds for the TabHost's
 * current index. Screens share state through keyed GlobalDataManager values such as "Origin",
 * "Destination", "DateTime" and "SelectedOdv", and through ProfileManager preferences;
 * onSaveInstanceState copies part of that state into the Bundle, and onCreate and
 * onRestoreInstanceState put it back. onCreate must prepare language, configuration, profile and
 * storage before super.onCreate and setContentView, and setupUI must run before any showTab call.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tiles.TileManager;
import com.ixvatro.common.social.SocialUtils;
import com.ixvatro.common.ui.controllers.InformationBarController;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.ui.views.NotificationButton;
import com.ixvatro.common.ui.views.TimePickerDialog;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.NavigationIntentManager;
import com.ixvatro.efa.nfc.AbstractNfcManager;
import com.ixvatro.efa.nfc.NfcManagerFactory;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.RegisterUserIdResponse;
import com.ixvatro.efa.social.disruptions.messages.RegisterUserIdMessage;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.template.tabs.DepartureBoard;
import com.ixvatro.template.tabs.DisruptionScreen2;
import com.ixvatro.template.tabs.Map;
import com.ixvatro.template.tabs.TripScreen;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Serves as the TabContentFactory for its own TabHost: every tab spec built in addTab calls
 * setContent(this), so the TabHost asks createTabContent for the view stored under that tag.
 */
public class MainActivity extends MdvTabActivity implements
		TabHost.TabContentFactory {
	/**
	 * Dialog Ids
	 */
	static public final int TIME_PICKER_DIALOG_ID = 1;
	static public final int DATE_PICKER_DIALOG_ID = 2;
	static public final int USE_ODV_AS_DIALOG_ID = 4;
	static public final int OFFLINE_DEPARTURES_DISCLAIMER_DIALOG_ID = 7;

	/**
	 * Menu item ids
	 */
	protected static final int MENU_ITEM_HELP = Menu.FIRST + 100;
	protected static final int MENU_ITEM_INFO = Menu.FIRST + 101;
	protected static final int MENU_ITEM_SETTINGS = Menu.FIRST + 102;

	/**
	 * Base id for configured extra screens. Screen i of the language's list gets id
	 * MENU_ITEM_ADDITIONAL_SCREEN + i, and onOptionsItemSelected subtracts this base to recover i.
	 * For example, id MENU_ITEM_ADDITIONAL_SCREEN + 2 opens the third entry.
	 */
	protected static final int MENU_ITEM_ADDITIONAL_SCREEN = Menu.FIRST + 103;

	/**
	 * Id for the tickets entry that onCreateOptionsMenu adds only under the ticketing conditions
	 * checked there.
	 */
	protected static final int MENU_ITEM_TICKETS = Menu.FIRST + 199;

	/**
	 * Created in setupUI. It is also added as a MainLoop listener in onResume and removed in
	 * onPause.
	 */
	protected DisruptionScreen2 disruptions;
	protected InformationBarController informationBarController;
	private AbstractNfcManager nfcManager;
	private NavigationIntentManager navigationIntentManager;

	/**
	 * The tab_button_5 view, which setupUI looks up and hands to the disruption screen as its
	 * number display.
	 */
	protected NotificationButton disruptionCounter;
	/**
	 * onPause stops the shared MainLoop only while this flag is false.
	 */
	protected boolean isServiceRunning = false;

	/**
	 * Created lazily in onResume, and only in exact positioning mode. onPause removes it from the
	 * location listeners, so one instance is reused across resumes.
	 */
	private GlobalDataManager.CurrentOdvListener currentOdvListener;

	/**
	 * Layout passed to setContentView in onCreate. It must contain main_root, the action bar ids,
	 * the tab buttons and the information bar that onCreate and setupUI look up. The field is
	 * protected and not final, so a subclass can assign another layout before onCreate runs.
	 */
	protected int mainLayoutID = R.layout.companion2_main;

	/**
	 * Wrapper views keyed by tab tag. createTabContent and showTab read them back.
	 */
	private final HashMap<String, ViewGroup> contentViews = new HashMap<>();
	/**
	 * Indexed by tab position. addTab appends here at the same time it adds the TabHost tab, so
	 * button i belongs to TabHost tab i.
	 */
	private final ArrayList<Button> tabButtons = new ArrayList<>();
	/**
	 * Holds only tabs that were added with a non-null controller. Lookups for other tags return
	 * null.
	 */
	private final HashMap<String, TabableActivity> tabController = new HashMap<>();
	/**
	 * Receives the tag of every controller tab that showTab displays. Entries are never removed.
	 */
	private final ArrayList<String> tabHistory = new ArrayList<>();
	/**
	 * Maps a TabHost index to a tag. getCurrentTab, onTouchEvent and showTab depend on this list
	 * staying in the same order as the TabHost tabs.
	 */
	private final ArrayList<String> tags = new ArrayList<>();

	/**
	 * Copies the media mount state into ExternalStorageManager. A mount counts as usable storage
	 * only when it is not flagged read-only, and an unmount clears it. Any exception, such as one
	 * from a broadcast with no extras bundle, is swallowed.
	 */
	private final BroadcastReceiver sdInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			try {
				if (i.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
					// getBoolean returns false when the extra is absent, so a mount broadcast
					// without it is treated as writable.
					boolean readOnly = i.getExtras().getBoolean("read-only");
					ExternalStorageManager.getInstance().setExternalStoragePresent(!readOnly);
				} else if (i.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					ExternalStorageManager.getInstance().setExternalStoragePresent(false);
				}
			} catch (Exception ex) {

			}
		}
	};
	/**
	 * How many launches per app version show the welcome page. showWelcomeScreen compares it with
	 * a per-version counter kept in preferences.
	 */
	private int showWelcomeScreenXTimes = 1;

	/**
	 * Backgrounds for the active and inactive tab buttons. onCreate loads them before setupUI, and
	 * showTab applies them.
	 */
	private Drawable selected;

	private Drawable unselected;

	/**
	 * Reads the debuggable flag from the package's application info. If the lookup throws, pi
	 * stays null and the result is false.
	 */
	public static boolean isDebugMode(Activity context) {
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getApplication().getPackageName(), PackageManager.GET_CONFIGURATIONS);
		  }
		  catch (Exception e) {
		    e.printStackTrace();
		  }
	    if( ( pi!=null) &&
	    	(	(pi.applicationInfo.flags &
	             ApplicationInfo.FLAG_DEBUGGABLE) != 0x0	) ){
	      return true;
	    }
		return false;
	}

	/**
	 * Hook for subclasses. The default adds nothing and returns false.
	 */
	protected boolean addSpecialMenuItems(Menu menu) {
		return false;
	}

	/**
	 * Adds one tab. The click listener captures the position the tab will have, which is the
	 * current button count: the first call gets 0 and the fourth gets 3. A null controller leaves
	 * the tab without one; in that case createAlready must be false, because the last step calls
	 * the controller without a null check.
	 */
	protected void addTab(final int buttonResourceID, final String tag, int viewResourceID, TabableActivity controller, boolean createAlready)
	{
		PackageManager pckMgr = this.getPackageManager();

	    try {
	    	// Stores the app version name as the global "Version", which onCreate later uses to
	    	// build the welcome and consent keys. Every addTab call repeats this with the same
	    	// value, and a failed lookup only logs.
	    	PackageInfo pckInfo = pckMgr.getPackageInfo(this.getPackageName(), 0);
	    	String version = pckInfo.versionName;
	    	GlobalDataManager.getInstance().saveGlobalValue("Version", version);
	    }
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    }

		// Each tab's layout is inflated into its own LinearLayout wrapper. The same wrapper goes
		// to the TabHost through createTabContent and later to the controller's onCreateAsTab.
		ViewGroup vg = new LinearLayout(this.getApplicationContext());

		getLayoutInflater().inflate(viewResourceID, vg);

		// Must be stored before the TabHost tab is added below, because adding the spec can call
		// createTabContent for this tag right away.
		contentViews.put(tag, vg);

		final int index = this.tabButtons.size();

		// The button must exist in the layout set by setContentView, so addTab only works after
		// onCreate has inflated mainLayoutID.
		Button btn = (Button)this.findViewById(buttonResourceID);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showTab(index);
			}
		});

		this.tabButtons.add(btn);

		if (controller != null){
			this.tabController.put(tag, controller);
		}

		this.tags.add(tag);

		getTabHost().addTab(getTabHost().newTabSpec(tag).setIndicator(tag).setContent(this));

		// Creates this tab's content at once instead of waiting for showTab to create it lazily.
		if (createAlready){
			controller.onCreateAsTab(this, vg, null);
		}
	}

	/**
	 * Builds the information-bar message that asks for analytics consent: a padded text followed
	 * by two buttons of equal weight. Both buttons store the choice under
	 * "GoogleAnalytics.Enabled" and then remove this view from the bar.
	 */
	private LinearLayout createGAView() {
		final LinearLayout ll = new LinearLayout(this.getApplicationContext());
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView textView = new TextView(this.getApplicationContext());
		textView.setText(I18n.get("PleaseEnableGoogleAnalytics"));
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(16);
		textView.setPadding(20, 20, 20, 20);
		ll.addView(textView);

		// create button bar
		LinearLayout buttonBar = new LinearLayout(getApplicationContext());
		buttonBar.setGravity(Gravity.CENTER);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);

		Button positiveButton = new Button(getApplicationContext());
		positiveButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.5f));
		positiveButton.setText(I18n.get("Yes"));
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "true");
				String uid = AppConfig.getInstance().GoogleAnalytics_UA;
				// Tracking starts only if it is not already running and a non-empty id is
				// configured. The acceptance event is recorded after that.
				if (!StateManager.getInstance().isGoogleAnalyticsRunning() &&
					(uid != null) && (uid.length() > 0) ) {
					StateManager.getInstance().startGoogleAnalytics(uid, getApplication());
				}
				StateManager.getInstance().trackEvent("GoogleAnalytics", "Accepted", null, 1);
				informationBarController.removeMessage(ll);
			}
		});

		buttonBar.addView(positiveButton);

		Button negativeButton = new Button(getApplicationContext());
		negativeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.5f));
		negativeButton.setText(I18n.get("No"));
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String uid = AppConfig.getInstance().GoogleAnalytics_UA;
				// Decline starts tracking just long enough to record the "Declined" event, stops
				// it again, and then stores "false".
				StateManager.getInstance().startGoogleAnalytics( uid, getApplication());
				StateManager.getInstance().trackEvent("GoogleAnalytics", "Declined", null, 1);
				StateManager.getInstance().stopGoogleAnalytics();
				ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "false");
				informationBarController.removeMessage(ll);
			}
		});

		buttonBar.addView(negativeButton);

		ll.addView(buttonBar);

		return ll;
	}

    /**
     * Returns the wrapper that addTab built for the tag, or null for a tag that addTab never saw.
     */
    @Override
    public View createTabContent(final String tag) {
    	ViewGroup vg = contentViews.get(tag);

        return vg;
    }


	/**
	 * Turns the TabHost's current index into a tag through tags, then into a controller. The
	 * result is null for a tab added without a controller. An index with no entry in tags throws,
	 * so this needs setupUI to have added the tabs first.
	 */
	protected TabableActivity getCurrentTab()
	{
		int index = getTabHost().getCurrentTab();
		String tag = this.tags.get(index);

		TabableActivity controller = this.tabController.get(tag);

		return controller;
	}

	public NotificationButton getDisruptionCounter() {
		return disruptionCounter;
	}

	public InformationBarController getInformationBarController() {
		return informationBarController;
	}

	public AbstractNfcManager getNfcManager() {
		return this.nfcManager;
	}

	public int getShowWelcomeScreenXTimes(){
		return this.showWelcomeScreenXTimes;
	}

	/**
	 * Registers a new community user id with the disruptions web service. It is skipped when no
	 * base URL is configured or when the profile already holds an id. The generated id waits in
	 * the global "TentativeMobileCommunityID" and is copied into the profile only when the
	 * response's error code is 0. An aborted or failed request therefore leaves the profile empty,
	 * and the next onCreate generates and posts a fresh id.
	 */
	protected void initMobileCommunity()
	{
		String userId = null;

		String webServiceUrl = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl;

		if (webServiceUrl == null)
			return;

		userId = ProfileManager.getInstance().getMobileCommunityID();
		if (userId == null) {
			userId = SocialUtils.generateUserId();
			GlobalDataManager.getInstance().saveGlobalValue("TentativeMobileCommunityID", userId);

			try {
				String url = webServiceUrl + "/registerUserId";
				JSONObject postData = RegisterUserIdMessage.createJson(userId);
				HttpPostRequest.request(url, postData.toString().getBytes(), new IHttpListener() {
					@Override
					public void onAborted(HttpRequest request) {
						Log.e("MobileCommunity", "Registering aborted: " + request.getReturnCode());
					}

					@Override
					public void onContentUpdate(HttpRequest request) {

					}

					@Override
					public void onResponseReceived(HttpRequest request) {
						try {
							RegisterUserIdResponse response = RegisterUserIdMessage.parseResponse(request.getInputStream());
							if (response.getErrorCode() == 0) {
								// Reads the id from the global store rather than from the local
								// variable. The profile gets whatever value that key holds when
								// the response arrives.
								String tmpId = (String)GlobalDataManager.getInstance().getGlobalValue("TentativeMobileCommunityID");
								ProfileManager.getInstance().setMobileCommunityID(tmpId);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}


	public boolean isServiceRunning() {
		return isServiceRunning;
	}

	/**
	 * Step order matters here. Language, the RTL flag, remote configuration, the global context,
	 * the profile, storage, NFC and navigation are set up before super.onCreate. The no-title
	 * feature is requested before setContentView. setupUI needs the inflated layout and the
	 * selected/unselected drawables, and the showTab calls that follow need the tabs setupUI adds.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {

		// Debuggable builds lower MDVLogger's level to 0.
		if (isDebugMode(this)){
			MDVLogger.LOG_LEVEL = 0;
		}

		// RTL layout is used only when the configuration allows it and the locale language is
		// "ar". In every other case the flag is reset to false on each create.
		if (AppConfig.getInstance().Layout_Allow_RTL &&
				this.getResources().getConfiguration().locale.getLanguage().equals("ar")){
			AppConfig.getInstance().Layout_RTL = true;
		} else {
			AppConfig.getInstance().Layout_RTL = false;
		}

		// ImageHelper gets the application's package name.
		ImageHelper.PACKAGE = this.getApplication().getPackageName();

		// set Language
		String language = getResources().getString(R.string.client_language);

		// Interface language comes from the client_language string resource. It is reused below
		// for date formatting and for the per-language menu, welcome and message lookups.
		I18n.setLanguage(language);

		// override standard actionbar
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

    	if (AppConfig.getInstance().RemoteConfig != null)
    	{
    		AppConfig.getInstance().loadRemoteConfig(AppConfig.getInstance().RemoteConfig);
    	}

		DateTimeHelper.language = language;
		GlobalDataManager.getInstance().setContext(getApplicationContext());


		// The context-taking getInstance call comes before the no-argument getInstance calls used
		// everywhere else in this class, and init follows it.
		ProfileManager.getInstance(getApplicationContext());
		ProfileManager.getInstance().init();

		ExternalStorageManager.getInstance().init(getApplicationContext());

		initMobileCommunity();

        nfcManager = NfcManagerFactory.getNfcManager(this);

        navigationIntentManager = new NavigationIntentManager();

        super.onCreate(savedInstanceState);

        setContentView(mainLayoutID);

        selected = getApplicationContext().getResources().getDrawable(R.drawable.selected);
        unselected = getApplicationContext().getResources().getDrawable(R.drawable.unselected);

        View parent = this.findViewById(R.id.main_root);
		ActionBarController ab = new ActionBarController(parent, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);
		this.setActionBar(ab);

		// reload old state
        StateManager.getInstance().load(this.getApplicationContext());

		// Each create resets the time mode to departure, so the time picker starts in departure
		// mode until the user picks arrival.
		GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");

        setupUI();

        // Tracking starts at launch only when the stored preference is exactly "true" and an id is
        // configured. doGA is reused further down to decide whether to ask for consent.
        String doGA = ProfileManager.getInstance().getAppPreference("GoogleAnalytics.Enabled");
		if ( (doGA != null) && (doGA.equals("true"))){
			String uid = AppConfig.getInstance().GoogleAnalytics_UA;
			if ( (uid != null) && (uid.length() > 0) ) {
				StateManager.getInstance().startGoogleAnalytics( uid, getApplication());
			}
		}

		// On a fresh start, the tab whose tag is stored as "LastMajorTab" opens, or tab 0 when
		// nothing is stored. showTab(String) does nothing for an unknown tag, which leaves the
		// TabHost on its current tab.
		if (savedInstanceState == null) {
			String lastMajorTab = ProfileManager.getInstance().getAppPreference("LastMajorTab");
			if (lastMajorTab == null) {
				showDefaultTab();
			}
			else {
				showTab(lastMajorTab);
			}
		}
		else {
			// After recreation, the trip and departure lists saved by onSaveInstanceState go back
			// into the global store. Keys that were not saved come back as null. The saved tab tag
			// is reopened, with a fallback to the default tab.
			@SuppressWarnings("unchecked")
			ArrayList<Trip> lastTrips = (ArrayList<Trip>) savedInstanceState.getSerializable("Trips");
			GlobalDataManager.getInstance().saveGlobalValue("Trips", lastTrips);
			@SuppressWarnings("unchecked")
			ArrayList<Departure> lastDepartures = (ArrayList<Departure>) savedInstanceState.getSerializable("Departures");
			GlobalDataManager.getInstance().saveGlobalValue("Departures", lastDepartures);

			String tag = savedInstanceState.getString("currentTab");
			if (tag != null) {
				showTab(tag);
			}
			else {
				showDefaultTab();
			}
		}

        {
            // Cached tiles are cleared when the map layer config file differs from the one stored
            // on the last run. On the first run nothing is stored, so the cache is kept. The
            // current name is then stored, and the configuration starts loading and is published
            // as "Map.Layer1.Config". configFile must not be null when a name was stored before,
            // because equals is called on it.
            String configFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
            String lastConfigFile = ProfileManager.getInstance(getApplicationContext()).getAppPreference("Map.Tiles.LastConfigFile");
            if (lastConfigFile != null){
            	if (!configFile.equals(lastConfigFile)){
            		TileManager.clearMapTileCache();
            	}
            }

            ProfileManager.getInstance().setAppPreference("Map.Tiles.LastConfigFile", configFile);

        	MapConfiguration configuration = new MapConfiguration(configFile, null);
    		configuration.startLoading(getApplicationContext());
    		GlobalDataManager.getInstance().saveGlobalValue("Map.Layer1.Config", configuration);
        }
        {
            String configFile = null;
            if (configFile != null) {
            	MapConfiguration configuration = new MapConfiguration(configFile, null);
        		configuration.startLoading(getApplicationContext());
        		GlobalDataManager.getInstance().saveGlobalValue("Navigation.Map.ConfigFile", configuration);
            }
        }


		// The version that addTab stored, or null if the package lookup failed there.
		String version = (String)GlobalDataManager.getInstance().getGlobalValue("Version");
        showWelcomeScreen(version);
        showMessageOfTheDay();

    	// check if we have to show the GA enable/disable information
        if (AppConfig.getInstance().GoogleAnalytics_UA != null &&
        	(doGA == null || !doGA.equals("true")) ) {
        	String lastCheckedVersion = "EnableGA_" + version + "_Shown";
        	String lastShown = ProfileManager.getInstance().getAppPreference(lastCheckedVersion);
			if (lastShown == null)  {
				this.getInformationBarController().addMessage(createGAView());
				ProfileManager.getInstance().setAppPreference(lastCheckedVersion, "true");
			}
		}

		// Listens for mount and unmount broadcasts on file-scheme data. A registration failure is
		// swallowed, and onDestroy's unregister is wrapped in its own try to match.
		try {
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		    iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		    iFilter.addDataScheme("file");
		    registerReceiver(sdInfoReceiver, iFilter);
		}
		catch (Exception ex){
		}
	}

	/**
	 * Builds a dialog for showDialog ids 1, 4 and 7. Any other id returns null, as do the point
	 * dialog when no "SelectedOdv" is set and the disclaimer when its text key is missing.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == TIME_PICKER_DIALOG_ID)
    	{
        	StateManager.getInstance().changeToState("TimePicker");

        	Calendar cal = Calendar.getInstance();
        	// Null when no time has been chosen yet. The null is passed to TimePickerDialog as is.
        	Long date = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
        	if (date != null)
        	{
        		cal.setTimeInMillis(date);
        	}

        	// When the global "DateTimeSupressDepArr" flag is true, the dialog is built without
        	// the departure/arrival choice. Otherwise it starts in arrival mode only if the stored
        	// mode is "arr".
        	boolean supressDepArr = false;
        	if (GlobalDataManager.getInstance().hasGlobalValue("DateTimeSupressDepArr"))
        	{
        		supressDepArr = (Boolean)GlobalDataManager.getInstance().getGlobalValue("DateTimeSupressDepArr");
        	}

        	if (supressDepArr)
        	{
        		dialog = new TimePickerDialog(this, date);
        	}
        	else
        	{
        		String dtName = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
            	boolean arrivalTimeInitial = false;
            	if (dtName != null)
            	{
            		arrivalTimeInitial = dtName.equals("arr");
            	}

            	dialog = new TimePickerDialog(this, date, arrivalTimeInitial);
        	}


        	// register callback
        	((TimePickerDialog)dialog).setListener(new TimePickerDialog.TimePickerDialogListener() {
				@Override
				public void onTimePickerDialogTimeSelected(Long date,
						boolean arrivalTime) {

					// The chosen mode and time are written back to the global store. The current
					// tab's onResume then runs so it can read them again.
					if (arrivalTime)
					{
						GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "arr");
					}
					else
					{
						GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");
					}

					GlobalDataManager.getInstance().saveGlobalValue("DateTime", date);

					TabableActivity controller = getCurrentTab();
					controller.onResume();
				}
			});
    	}
        else if (id == USE_ODV_AS_DIALOG_ID)
    	{
	    	// A null SelectedOdv leaves dialog as null, so nothing is shown.
	    	Odv odv = (Odv)GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
			    if (odv != null){

					CharSequence[] items = {I18n.get("UseAsDeparturePoint"), I18n.get("UseAsOrigin"), I18n.get("UseAsDestination"), I18n.get("Close")};

					// create title text
					String title = I18n.get("UnknownPoint");
					// The title prefers the point's name, then a non-empty place name, and falls
					// back to the localized unknown-point text. For example, a name equal to that
					// text with place "Central" gives "Central".
					if (!odv.getName().equals(I18n.get("UnknownPoint"))){
						title = odv.getName();
					} else if ((odv.getPlaceName() != null) && (odv.getPlaceName().length() > 0) && !odv.getPlaceName().equals(I18n.get("UnknownPoint"))){
						title = odv.getPlaceName();
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(title);
					builder.setItems(items, new DialogInterface.OnClickListener(){
					    @Override
					    public void onClick(DialogInterface dialog, int item) {
						    	// Reads SelectedOdv at click time instead of capturing odv, so the
						    	// action applies to the point selected when the item is tapped.
						    	Odv selectedOdv = (Odv)GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");

						    	// Item positions follow the items array: 0 is departure point, 1
						    	// is origin, 2 is destination, 3 is close.
						    	if (item == 0){
						    		GlobalDataManager.getInstance().saveGlobalValue("Origin", selectedOdv);
						    		ProfileManager.getInstance().updateLastOdv(selectedOdv);
						    		showTab("departures");
						    	}
						    	else if (item == 1) {
						    		GlobalDataManager.getInstance().saveGlobalValue("Origin", selectedOdv);
						    		ProfileManager.getInstance().updateLastOdv(selectedOdv);
						    		// After an origin is set, trips opens only if a destination
						    		// exists. Otherwise showTab runs on the current index, which
						    		// pauses and resumes that tab so it picks up the new origin.
						    		if (GlobalDataManager.getInstance().getGlobalValue("Destination") != null){
						    			showTab("trips");
						    		}
						    		else {
						    			showTab(getTabHost().getCurrentTab());
						    		}
						    	}
						    	else if (item == 2) {
						    		GlobalDataManager.getInstance().saveGlobalValue("Destination", selectedOdv);
						    		ProfileManager.getInstance().updateLastOdv(selectedOdv);
						    		// After a destination is set, trips opens when there is an
						    		// origin or when the current position has both coordinates
						    		// other than -1.
						    		if ( (GlobalDataManager.getInstance().getGlobalValue("Origin") != null) ||
						    			 ( (GlobalDataManager.getInstance().getCurrentOdv().getCoordX() != -1) &&
						    			   (GlobalDataManager.getInstance().getCurrentOdv().getCoordY() != -1) ) ) {
						    			showTab("trips");
						    		}
						    		else {
						    			showTab(getTabHost().getCurrentTab());
						    		}
						    	}
						    	else if (item == 3) {
						    		try {
						    			dialog.dismiss();
						    		}
						    		catch (Exception ex)
						    		{

						    		}
						    	}
					    }
					});
					// Cancelling removes the managed dialog, so the next showDialog builds it
					// again with fresh items and title.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(USE_ODV_AS_DIALOG_ID);
						}
					});


		        	AlertDialog alert = builder.create();
		        	dialog = alert;
		    	}
		    }
        else if (id == OFFLINE_DEPARTURES_DISCLAIMER_DIALOG_ID)
        {
        	if (I18n.get("Offline.Departues.Disclaimer") == null)
        		return null;

        	// A plain Dialog using the disclaimer_dialog layout, whose text and button ids are
        	// looked up below.
        	final Dialog finalDialog = new Dialog(this);
			finalDialog.setContentView(R.layout.disclaimer_dialog);
			finalDialog.setTitle(I18n.get("Disclaimer"));
			TextView tv = (TextView)finalDialog.findViewById(R.id.disclaimer_text);
			tv.setText(I18n.get("Offline.Departures.Disclaimer"));

			Button accept = (Button) finalDialog.findViewById(R.id.disclaimer_accept_button);
			accept.setText(I18n.get("Accept"));
			accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Accepting enables offline departures and also stores analytics consent as
					// "true". It starts the tracker if that is needed and an id is configured,
					// records the event, and resumes the current tab so it reads the new
					// preference.
					ProfileManager.getInstance().setAppPreference("Offline.Departures.Enabled", "true");

					ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "true");
					if (!StateManager.getInstance().isGoogleAnalyticsRunning()) {
						String uid = AppConfig.getInstance().GoogleAnalytics_UA;
						if ( (uid != null) && (uid.length() > 0) ) {
							StateManager.getInstance().startGoogleAnalytics( uid, getApplication());
						}
					}
					StateManager.getInstance().trackEvent("Offline", "Accepted", null, 0);

					TabableActivity controller = getCurrentTab();
					controller.onResume();

					try {
		    			finalDialog.dismiss();
		    		}
		    		catch (Exception ex)
		    		{

		    		}
				}
			});

			Button decline = (Button) finalDialog.findViewById(R.id.disclaimer_decline_button);
			decline.setText(I18n.get("Decline"));
			decline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Declining only disables offline departures. The analytics preference is left
					// as it was.
					ProfileManager.getInstance().setAppPreference("Offline.Departures.Enabled", "false");
					StateManager.getInstance().trackEvent("Offline", "Declined", null, 0);

					TabableActivity controller = getCurrentTab();
					controller.onResume();

					try {
		    			finalDialog.dismiss();
		    		}
		    		catch (Exception ex)
		    		{

		    		}
				}
			});

			// Cancelling removes the dialog so it is created again on the next request.
			finalDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(OFFLINE_DEPARTURES_DISCLAIMER_DIALOG_ID);
				}
			});

			dialog = finalDialog;
        }

        return dialog;
    }

    /**
     * Extra screens come from AppConfig.AdditionalScreens for the client language. Each entry is a
     * ';'-separated string: label, URL, an optional drawable name and an optional open-externally
     * flag. The icon is found by drawable name and stays null when there is no match. The current
     * tab's controller decides the return value whenever one exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


    	String language = getResources().getString(R.string.client_language);
    	HashMap<String, String[]> map = AppConfig.getInstance().AdditionalScreens;
    	if (map != null) {
	    	if (map.containsKey(language))
	    	{
	    		String[] screens = map.get(language);

	    		for(int i = 0; i < screens.length; i++)
	    		{
	    			String screen = screens[i];

	    			Drawable d = null;
	    			String[] cols = screen.split(";");
	    			String label = cols[0];
	    			if (cols.length > 2) {
	    				String picture = cols[2];
	    				// try to load picture
	    				int picResID = getResources().getIdentifier(picture, "drawable", getApplication().getPackageName());
	    				if (picResID != 0) {
	    					d = getResources().getDrawable(picResID);
	    				}
	    			}

	    			// Order values start at MENU_ITEM_HELP + 0, so the extra screens sort before
	    			// Help (199), Settings (200) and Tickets (201).
	    			MenuItem item = menu.add(0, MENU_ITEM_ADDITIONAL_SCREEN + i, MENU_ITEM_HELP + i, label);

	    			item.setIcon(d);
	    		}
	    	}
    	}

    	MenuItem item = menu.add(0, MENU_ITEM_HELP, 199, I18n.get("Help"));
        item.setIcon(R.drawable.help);

        item = menu.add(0, MENU_ITEM_SETTINGS, 200, I18n.get("Settings"));
        item.setIcon(R.drawable.settings_tab);

        // Tickets appear in the menu only when ticketing is enabled, generic tickets are
        // available, and ticketing is not configured to live in a tab.
        if (TicketingManager.getInstance().isTicketingEnabled() &&
        	TicketingManager.getInstance().genericAvailableTicketsPresent() &&
        	!AppConfig.getInstance().TicketingStuffLivesInATab) {

        	item = menu.add(0, MENU_ITEM_TICKETS, 201, R.string.tickets);
        	item.setIcon(R.drawable.menu_icon_tickets);
        }


        TabableActivity controller = this.getCurrentTab();
    	if (controller != null) {
    		return controller.onCreateOptionsMenu(menu);
    	}

        return super.onCreateOptionsMenu(menu);
    }

	/** Cleanup of all resources */
	@Override
	public void onDestroy() {
		// State is saved before analytics stops and the receiver is removed. A save failure is
		// only logged, so the rest of the cleanup still runs.
		try {
			StateManager.getInstance().save(this.getApplicationContext());		// save state
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		StateManager.getInstance().stopGoogleAnalytics();

		// Registered in onCreate; missing only if that registration failed.
		try {
			unregisterReceiver(sdInfoReceiver);
		}
		catch (Exception ex){
		}

		super.onDestroy();
	}

    /**
     * The key goes to the current tab first. If unhandled and ConfirmExitDialog is on, Back opens
     * a Yes/No dialog that consumes the key, and Yes finishes the activity. Anything still
     * unhandled goes to the base class. An exception in either of the first two stages is logged
     * and the key counts as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;

	     if (!handled) {
		    try {

		    	TabableActivity controller = this.getCurrentTab();
		    	if (controller != null) {
		    		handled = controller.onKeyDown(keyCode, event);
		    	}
		    }
		    catch (Exception ex)
		    {
		    	ex.printStackTrace();
		    }
	    }

	    try {
	    	if (handled == false && AppConfig.getInstance().ConfirmExitDialog) {
	    		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    			builder.setMessage(I18n.get("AreYouSureYouWantToExit?"))
	    				   .setCancelable(false)
	    				   .setPositiveButton(I18n.get("Yes"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									MainActivity.this.finish();
								}
	    				   })
						   .setNegativeButton(I18n.get("No"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
						});

	    			AlertDialog alert = builder.create();
	    			alert.show();
	    			handled = true;
	    		}
	    	}
	    }
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    }

	    if (!handled) {
	    	handled = super.onKeyDown(keyCode, event);
	    }

	    return handled;
    }

    /**
     * The current tab gets the repeated key first. An exception from it is logged and counts as
     * unhandled, and then the base class fallback below runs.
     */
    @Override
    public boolean onKeyMultiple(int keyCode,
    							 int repeatCount,
    							 KeyEvent event) {
	    boolean handled = false;

	    if (!handled) {
		    try {
		    	TabableActivity controller = this.getCurrentTab();
		    	if (controller != null) {
		    		handled = controller.onKeyMultiple(keyCode, repeatCount, event);
		    	}
		    }
		    catch (Exception ex)
		    {
		    	ex.printStackTrace();
		    }
	    }

	    if (!handled){
	    	handled = super.onKeyDown(keyCode, event);
	    }

	    return handled;
    }

    /**
     * The current tab gets the key release first. An exception from it is logged and counts as
     * unhandled before the base class is asked.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
	    boolean handled = false;

	    if (!handled) {
		    try {
		    	TabableActivity controller = this.getCurrentTab();
		    	if (controller != null) {
		    		handled = controller.onKeyUp(keyCode, event);
		    	}
		    }
		    catch (Exception ex)
		    {
		    	ex.printStackTrace();
		    }
	    }

	    if (!handled){
	    	handled = super.onKeyUp(keyCode, event);
	    }

	    return handled;
    }

    /**
     * Help, Info, Settings and Tickets start their screens directly. Any other id is treated as
     * extra screen number id − MENU_ITEM_ADDITIONAL_SCREEN. When that index is out of range or no
     * config exists, the exception is swallowed. In every case that reaches the else branch, the
     * item is then offered to the current tab's controller, even after an extra screen was
     * started.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == MENU_ITEM_HELP) {
    		Intent intent = new Intent(getApplicationContext(), HelpForm.class);
    		startActivity(intent);
    		return true;
    	}
    	else if (item.getItemId() == MENU_ITEM_INFO) {
    		StateManager.getInstance().changeToState("Info");
    		Intent intent = new Intent(getApplicationContext(), HtmlViewer.class);
    		intent.putExtra("pageToDisplay", "file:///android_asset/info.html");
    		startActivity(intent);
    		return true;
    	}
    	else if (item.getItemId() == MENU_ITEM_SETTINGS) {
    		showSettings();
    		return true;
    	}
    	else if (item.getItemId() == MENU_ITEM_TICKETS) {
    		showTickets();
    		return true;
    	}
    	else {
    		try {
    			int index = item.getItemId() - MENU_ITEM_ADDITIONAL_SCREEN;
    			String language = getResources().getString(R.string.client_language);
    	    	HashMap<String, String[]> map = AppConfig.getInstance().AdditionalScreens;
		    	if (map != null && map.containsKey(language))
		    	{
		    		String[] screens = map.get(language);
		    		String[] cols = screens[index].split(";");
		   			String label =  cols[0];
		   			String url =  cols[1];

		   			boolean openInExternalBrowser = false;
		   			// The URL opens in an external viewer through ACTION_VIEW only when a fourth
		   			// field equals "true", ignoring case. Entries with fewer fields open in
		   			// HtmlViewer with their label.
		   			if (cols.length > 3) {
		   				if (cols[3] != null && cols[3].equalsIgnoreCase("true")) {
		   					openInExternalBrowser = true;
		   				}
		   				else {
			   				openInExternalBrowser = false;
		   				}
		   			}

		   			if (openInExternalBrowser) {
		   				Intent i = new Intent(Intent.ACTION_VIEW);
			   		    i.setData(Uri.parse(url));
			   		    startActivity(i);
		   			} else {
		   				Intent intent = new Intent(getApplicationContext(), HtmlViewer.class);
			    		intent.putExtra("pageToDisplay", url);
			    		intent.putExtra("label", label);
			    		startActivity(intent);
		   			}
		    	}
    		}
    		catch (Exception ex)
    		{
    			// nothing do to.
    		}

    		TabableActivity controller = this.getCurrentTab();
        	if (controller != null) {
        		return controller.onOptionsItemSelected(item);
        	}

    		return super.onOptionsItemSelected(item);
    	}
    }

	/**
	 * Undoes what onResume set up: pauses the current tab, stops disruption updates, stops
	 * MainLoop unless isServiceRunning is set, detaches the location listener, and removes the
	 * disruption screen from MainLoop. A failing tab pause is only logged, so the other steps
	 * still run.
	 */
	@Override
	protected void onPause() {
		/*
		 * Clean up
		 */
		try {
			TabableActivity controller = this.getCurrentTab();
	    	if (controller != null) {
	    		controller.onPause();
	    	}
		}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}

		GlobalDataManager.getInstance().stopDisruptionUpdates();

		if (!isServiceRunning) {
			MainLoop.getInstance().stopLoop();
		}

		GlobalDataManager.getInstance().removeLocationListener(currentOdvListener);

		MainLoop.getInstance().removeListener(disruptions);
		super.onPause();
	}

	/**
	 * Runs before every showing of a managed dialog, not just on creation, so the time dialog is
	 * reset each time from the stored "DateTime" and mode. With no stored time,
	 * Calendar.getInstance gives the current time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// TIME Picker, set time to global selected time
	    if (id == TIME_PICKER_DIALOG_ID) {
	    	Calendar cal = Calendar.getInstance();
	    	Long date = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
	    	if (date != null)
	    	{
	    		cal.setTimeInMillis(date);
	    	}

	    	CheckBox departureCB = (CheckBox)dialog.findViewById(R.id.departure_checkbox);
	    	CheckBox arrivalCB = (CheckBox)dialog.findViewById(R.id.arrival_checkbox);
	    	String dtName = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");

			// Only the checkbox matching the stored mode is set here; the other one is not
			// cleared. A missing or unknown mode counts as departure.
			if (dtName != null && dtName.equals("arr"))
			{
				arrivalCB.setChecked(true);
			}
			else
			{
				departureCB.setChecked(true);
			}

			// The departure/arrival choice is shown or hidden only when the flag exists. Without
			// the flag, the dialog keeps its current visibility.
			if (GlobalDataManager.getInstance().hasGlobalValue("DateTimeSupressDepArr"))
	    	{
	    		boolean supressDepArr = (Boolean)GlobalDataManager.getInstance().getGlobalValue("DateTimeSupressDepArr");

	    		if (supressDepArr)
	    		{
	    			((TimePickerDialog)dialog).setDepArrVisible(false);
	    		}
	    		else
	    		{
	    			((TimePickerDialog)dialog).setDepArrVisible(true);
	    		}
	    	}

	    	// Hour and minute come from the stored time; a stored 14:05 sets 14 and 5. DatePicker
	    	// months are zero-based like Calendar.MONTH, so the value passes through unchanged.
	    	TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.time_picker);
	        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
	        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

	        DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
			datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	    }
	    // USE as dialog
        else if (id == USE_ODV_AS_DIALOG_ID) {
        	// Resets the title to the point's plain name, without the place-name fallback that
        	// onCreateDialog applies.
        	Odv odv = (Odv)GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
        	if (null != odv) {
        		dialog.setTitle(odv.getName());
            }
        }
	}

	/**
	 * Either the current tab or the base class prepares the menu. Every path returns true, so the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		TabableActivity controller = this.getCurrentTab();
    	if (controller != null) {
    		controller.onPrepareOptionsMenu(menu);
    	}
    	else {
    		super.onPrepareOptionsMenu(menu);
    	}

		return true;
	}

	/**
	 * Runs after onCreate. It puts back the AppConfig snapshot and the selected point and trip
	 * written by onSaveInstanceState. Trips, departures and the current tab were already restored
	 * in onCreate. Failures for the point or trip are logged separately, so one bad entry does not
	 * block the other.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		AppConfig config = (AppConfig) state.getSerializable("AppConfig");
		if (config != null) {
			AppConfig.init(config);
		}

		try {
			if (state.containsKey("SelectedOdv")) {
				Odv odv = (Odv) state.getSerializable("SelectedOdv");
				if (odv != null){
					GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", odv);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try {
			if (state.containsKey("SelectedTrip")) {
				Trip trip = (Trip) state.getSerializable("SelectedTrip");
				if (trip != null){
					GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


    @Override
    protected void onResume() {

		// Rebinds the global store to this context and resumes its location listeners before any
		// tab is shown.
		GlobalDataManager.getInstance().setContext(this.getApplicationContext());
		GlobalDataManager.getInstance().resumeLocationListeners();
		GlobalDataManager.getInstance().refreshNotes();
		// Defaults to low-power mode. Continuous location listening starts only for
		// "POSITIONING_EXACT".
		String positioningMode = ProfileManager.getInstance().getAppPreferences().getString("positioningMode", "POSITIONING_LOW_POWER");
		if (positioningMode.equals("POSITIONING_EXACT"))
		{
			if (currentOdvListener == null) {
				currentOdvListener = new GlobalDataManager.CurrentOdvListener() {
					@Override public void onNewCurrentOdv(Odv current) { } // ignore
					@Override public void onUpdatesStopped() { }           // ignore
				};
			}
			GlobalDataManager.getInstance().startLocationListeners(currentOdvListener, Long.MAX_VALUE);
		}

		MainLoop.getInstance().addListener(disruptions);

        // The launch intent decides the tab. An intent the NFC manager processes opens trips. A
        // URI accepted by handleURIParameters opens trips or departures by host. One accepted by
        // handleGoogleNavigationParameters opens trips. Otherwise the current tab is resumed if it
        // has been created. nfcManager is null when the factory returns none, and then this check
        // is false.
        boolean nfcIntent = nfcManager != null && getIntent() != null && nfcManager.processIncoming(getIntent());
		if (nfcIntent) {
			this.showTab("trips");

			super.onResume();
		} else if ((navigationIntentManager != null) && (navigationIntentManager.handleURIParameters(getIntent().getData()))) {
			Uri uri = getIntent().getData();
			// A URI host other than "trips" or "departures" leaves the current tab as it is.
			if (uri.getHost().equals("trips")){
				this.showTab("trips");
			}
			if (uri.getHost().equals("departures")){
				this.showTab("departures");
			}
			super.onResume();
		} else if ((navigationIntentManager != null) && (navigationIntentManager.handleGoogleNavigationParameters(getIntent().getData()))) {
			this.showTab("trips");
			super.onResume();
		} else {
			 TabableActivity controller = this.getCurrentTab();
		     if (controller != null && controller.isCreated()) {
		    		controller.onResume();
		     }

			super.onResume();
		}
    }

	/**
	 * Writes only values that are not null, so the restore code has to handle absent keys. The
	 * whole AppConfig instance is saved so that onRestoreInstanceState can reinstall it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Odv o = (Odv)GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
		if (o != null) {
			outState.putSerializable("SelectedOdv", o);
		}

		Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		if (trip != null) {
			outState.putSerializable("SelectedTrip", trip);
		}

		// The tag read back in onCreate to reopen the same tab.
		outState.putString("currentTab", getTabHost().getCurrentTabTag());

		@SuppressWarnings("unchecked")
		ArrayList<Trip> lastTrips = (ArrayList<Trip>) GlobalDataManager.getInstance().getGlobalValue("Trips");
		if (lastTrips != null) {
			outState.putSerializable("Trips", lastTrips);
		}

		@SuppressWarnings("unchecked")
		ArrayList<Departure> lastDepartures = (ArrayList<Departure>) GlobalDataManager.getInstance().getGlobalValue("Departures");
		if (lastDepartures != null) {
			outState.putSerializable("Departures", lastDepartures);
		}

		outState.putSerializable("AppConfig", AppConfig.getInstance());

		super.onSaveInstanceState(outState);
	}

	/**
	 * Only touches the base class did not consume reach the current tab. Once the tab lookup
	 * succeeds, the event is reported as handled, even if the tab has no controller. An exception
	 * leaves it unhandled.
	 */
	@Override
  	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);

		if (!handled) {
			TabableActivity controller;
			try {
				int index = getTabHost().getCurrentTab();
				String tag = this.tags.get(index);
				controller = this.tabController.get(tag);

				if (controller != null) {
					controller.onTouchEvent(event);
				}

				handled = true;
			}
	        catch (Exception ex)
	        {
	        	ex.printStackTrace();
	        }
   		}

		return handled;
	}

	public void setDisruptionCounter(NotificationButton disruptionCounter) {
		this.disruptionCounter = disruptionCounter;
	}

	public void setDisruptions(DisruptionScreen2 disruptions) {
		this.disruptions = disruptions;
	}

	protected void setInformationBarController(
			InformationBarController informationBarController) {
		this.informationBarController = informationBarController;
	}

	/**
	 * Has to be set before onCreate calls showWelcomeScreen to affect the current launch.
	 */
	public void setShowWelcomeScreenXTimes(int times){
		this.showWelcomeScreenXTimes = times;
	}

	/**
	 * The order of the addTab calls fixes the indices: departures 0, trips 1, map 2, disruptions
	 * 3. Only the disruptions screen is created immediately; it is the one given the counter
	 * button and registered with MainLoop in onResume. The information bar controller is created
	 * last, and onCreate's welcome, message and consent steps need it, which is why they run after
	 * setupUI.
	 */
	protected void setupUI() {
		disruptionCounter = (NotificationButton) this.findViewById(R.id.tab_button_5);
		disruptions = new DisruptionScreen2();
		disruptions.setNumberOfDisruptions(disruptionCounter);

		this.addTab(R.id.tab_button_1, "departures", R.layout.tab_departures, new DepartureBoard(), false);
		this.addTab(R.id.tab_button_2, "trips", R.layout.tab_trips, new TripScreen(), false);
		this.addTab(R.id.tab_button_4, "map", R.layout.tab_map, new Map(), false);
		this.addTab(R.id.tab_button_5, "disruptions", R.layout.tab_disruptions2, disruptions, true);

		informationBarController = new InformationBarController(this);
		informationBarController.setView(findViewById(R.id.information_bar));

	}

    /**
     * Index 0 is the departures tab, given the order in setupUI.
     */
    protected void showDefaultTab() {
    	this.showTab(0);
    }

    /**
     * Shows the per-language message-of-the-day page only if the server reports it changed. A
     * background thread sends a GET with If-Modified-Since set to the time it was last shown, or 0
     * if it never was. Only a 200 response adds the page; a 304, a redirect or an error keeps it
     * hidden.
     */
    protected void showMessageOfTheDay() {
		try {
			String language = getResources().getString(R.string.client_language);
			HashMap<String, String> map = AppConfig.getInstance().MessageOfTheDayUrl;
			if ( (map != null) && (map.containsKey(language)) ) {
				final WebView wv = new WebView(this.getApplicationContext());
				wv.clearCache(true);
				wv.setBackgroundColor(0xFF333333);
				wv.setWebViewClient(new WebViewClient() {
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);

						/* remove Message of the day */
						getInformationBarController().removeMessage(wv);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url){
						// http: links open in an external viewer, and mdv: links close the
						// message. Returning true stops the WebView from loading any tapped link
						// itself.
						if (url.startsWith("http:")) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);
						} else if (url.startsWith("mdv:")) {
							getInformationBarController().removeMessage(wv);
						}

						return true;
					}
				});

				final String url = map.get(language);

				// edge case, url is not accessible, in offline scenarios
				// edge case, to long to load
				// The probe is network I/O, so it runs off the UI thread; the message is shown on it.
				new Thread(new Runnable() { public void run() {
					boolean available = false;
					long lastModifiedInMillis = 0;

					try {
						String value = ProfileManager.getInstance().getAppPreference("MessageOfTheDateTimestamp");
						if (value != null) {
							// The stored timestamp is text. A non-numeric value makes parseLong
							// throw, and the catch below leaves the page hidden.
							lastModifiedInMillis = Long.parseLong(value);
						}


						// setFollowRedirects is a static setting, so every HttpURLConnection
						// created afterwards in the process also stops following redirects. A
						// redirect here counts as not available.
						HttpURLConnection.setFollowRedirects(false);
						URL testURL = new URL(url);
						HttpURLConnection con = (HttpURLConnection) testURL.openConnection();
						con.setUseCaches(false);
						con.setIfModifiedSince(lastModifiedInMillis);
						if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
							available = true;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// The view is added and the new threshold stored on the UI thread. The next
					// launch's probe then asks only for changes made after this moment.
					if (available) { runOnUiThread(new Runnable() { public void run() {
						wv.loadUrl(url);
						getInformationBarController().addMessage(wv);
						ProfileManager.getInstance().setAppPreference("MessageOfTheDateTimestamp", DateTimeHelper.now() + "");
					}}); }
				}}).start();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
    }

	protected void showSettings() {
		Intent intent = new Intent(this, Settings.class);

		startActivity(intent);
	}

	/**
	 * Switches tabs in a fixed order. It pauses the outgoing controller, then restyles every
	 * button (selected drawable and white text for the target, unselected drawable and light gray
	 * for the others). It then switches the TabHost and finally creates the incoming controller if
	 * needed and resumes it. Showing the index that is already current pauses and resumes the same
	 * controller. Tabs without a controller are switched to but not added to the history.
	 */
	protected void showTab(int index){

		TabableActivity controller = this.getCurrentTab();
		if (controller != null) {
			try {
				controller.onPause();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// set correct image for tab
		for (int i = 0; i < this.tabButtons.size(); i++)
		{
			Button btn = this.tabButtons.get(i);
			if (i == index)
			{
				btn.setBackgroundDrawable(selected);
				btn.setTextColor(Color.WHITE);
			}
			else
			{
				btn.setBackgroundDrawable(unselected);
				btn.setTextColor(Color.LTGRAY);
			}
		}

		getTabHost().setCurrentTab(index);

		String tag  = this.tags.get(index);

		if (this.tabController.containsKey(tag))
		{
			ViewGroup vg = contentViews.get(tag);

			TabableActivity newController = this.tabController.get(tag);

			// auto create tab if it is not already created
			if (!newController.isCreated()) {
				newController.onCreateAsTab(this, vg, null);
			}

			newController.onResume();

			// DEBUGGING TAB HISTORY
			this.tabHistory.add(tag);
			// Rebuilds and logs the whole path on every switch, for example "departures > trips >
			// ".
			String s = "";
			for (String item: this.tabHistory) {
				s += (item + " > ");
			}
			Log.d("TabHistory", s);

		}
	}



	/**
	 * Searches tags in order and shows the first tab with an equal tag. An unknown tag does
	 * nothing.
	 */
	@Override
	public void showTab(String tag) {
		for (int i = 0; i < this.tags.size(); i++)
		{
			if (this.tags.get(i).equals(tag))
			{
				showTab(i);
				break;
			}
		}
    }

	protected void showTickets() {
		Intent intent = new Intent(this, TicketListActivity.class);
		startActivity(intent);
	}

	/**
	 * The per-version counter is stored under "Welcome_<version>_Shown". The page is shown while
	 * the counter is below showWelcomeScreenXTimes. The counter goes up on every call that gets
	 * past the resource check, whether or not the page was due. When the page is due but its raw
	 * resource is missing, the early return skips the increment.
	 */
	protected void showWelcomeScreen(String version) {

        try {
        	String currentVersionWelcomeKey = "Welcome_" + version + "_Shown";
        	String timesShown = ProfileManager.getInstance().getAppPreference(currentVersionWelcomeKey);

        	if ( (timesShown == null) || (Integer.parseInt(timesShown) < this.showWelcomeScreenXTimes) )
        	{
		        String language = getResources().getString(R.string.client_language);
		        // Drops the last version component and turns the remaining dots into underscores,
		        // so language "de" and version 4.1.2 give "welcome_de_4_1". A version without a
		        // dot, or a null version, throws here. The catch ends the method without updating
		        // the counter.
		        String majorVersion = version.substring(0, version.lastIndexOf('.'));
		        String key = "welcome_" + language + "_" + majorVersion.replace('.', '_');

		        int resID = getResources().getIdentifier(this.getPackageName() + ":raw/" + key, null, null);
		        if (resID <= 0)
		        {
		        	return;
		        }

	        	final WebView wv = new WebView(this.getApplicationContext());
	        	wv.setBackgroundColor(0xFF333333);
	        	// The raw resource found by name is loaded through its android_res path with an
	        	// ".html" suffix.
	        	wv.loadUrl("file:///android_res/raw/" + key + ".html");
	        	wv.setWebViewClient(new WebViewClient() {
	        		       @Override
	        		       public boolean shouldOverrideUrlLoading(WebView view, String url){
	        			        // Tapping any link in the welcome page closes the message instead
	        			        // of following the link.
	        			        getInformationBarController().removeMessage(wv);
	        			        return true; // then it is not handled by default action
	        		       }
        		   });
        		getInformationBarController().addMessage(wv);
        	}

        	int showTimes = timesShown != null ? Integer.parseInt(timesShown) : 0;
		    ProfileManager.getInstance().setAppPreference(currentVersionWelcomeKey, (showTimes + 1) + "");
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();

        	// tryCatch -> don't do anything with welcome screen
        }
	}
}

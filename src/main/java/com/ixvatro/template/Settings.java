/*
 * Shows the app's settings as an Android preference screen and copies each value between its
 * widget and two stores from ProfileManager: the current EFA preferences, and the app-wide
 * preferences. onCreate inflates the layout and looks up every widget by key, so onResume and
 * onPause can use the fields. Each onResume runs the load methods, which read stored values into
 * the widgets and install change listeners; most listeners update the widget themselves and return
 * false. Each onPause clears the current EFA preferences and lets the save methods write the
 * widgets' state back. Every widget field stays null when the layout lacks its key, and nearly
 * every use checks for that.
 */
package com.ixvatro.template;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Window;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.SecretLockPreference;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.MapTilesCache;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ui.dialog.EfaSignInDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Activity behind the settings screen; a widget field is only useful after onCreate has run
 * findPreference for its key.
 */
public class Settings extends PreferenceActivity {

	/**
	 * onCreate calls this before any findPreference lookup, so every lookup depends on the keys
	 * declared in R.xml.settings.
	 */
	protected void initUI() {
		addPreferencesFromResource(R.xml.settings); 
	};
	
	/**
	 * Options that only apply to a user-defined cycle route; they are enabled only while
	 * cyclePathType's value is CUSTOM_ROUTE. onCreate fills the list and nothing clears it.
	 */
	private final List<Preference> customCyclePathOptions = new ArrayList<Preference>();
	/**
	 * Skips nulls so the enable loops in loadCycleOptions can call setEnabled on every entry
	 * without a null check.
	 */
	private final void addCusomCyclePathPreference(Preference preference) {
		if(preference != null) {
			customCyclePathOptions.add(preference);
		}
	}

	//-------------------
	// Debugging
	//-------------------
	protected void enableDebugMenu() {
		
	}
	
	//-------------------
	// Walking
	//-------------------
	private ListPreference walkSpeed;
	/**
	 * Stored as an int under the same key, "trITMOTvalue100", while the list itself holds strings,
	 * so the save method parses the value.
	 */
	private ListPreference walkDuration;
	/**
	 * Stored as a boolean in the EFA preferences; its default comes from AppConfig.
	 */
	private CheckBoxPreference useProxFootSearch;
	
	//-------------------
	// Map Stuff
	//-------------------
	private ListPreference positioningMode;
	
	//-------------------
	// Behaviour
	//-------------------
	private ListPreference openingScreen;
	
	//-------------------
	// Search
	//-------------------
	private ListPreference routeType;
	
	//-------------------
	// Cycling
	//-------------------
	private ListPreference cycleType;
	/**
	 * Like walkDuration, but under "trITMOTvalue101": an int in the store and a string in the
	 * widget.
	 */
	private ListPreference cycleDuration;
	private CheckBoxPreference bikeTakeAlong;
	/**
	 * Stored among the app preferences rather than the EFA preferences, so the clear in onPause
	 * does not touch it.
	 */
	private ListPreference cyclePathType;
	private CheckBoxPreference preferThemedCyclePath;
	private CheckBoxPreference preferMainCyclePath;
	private CheckBoxPreference preferLeastTrafficCyclePath;
	private CheckBoxPreference preferPavedCyclePath;
	private CheckBoxPreference preferSenicCyclePath;
	/**
	 * Stored as the string "0" when checked and "100" when unchecked, not as a boolean.
	 */
	private CheckBoxPreference preferFlatCyclePath;
	/**
	 * Free text stored as a string; the summary adds " km/h" to it and falls back to "15" when
	 * nothing is stored.
	 */
	private EditTextPreference averageCyclingSpeed;
	
	//-------------------
	// Misc
	//-------------------
	private CheckBoxPreference googleAnalytics;
	private CheckBoxPreference useContacts;
	/**
	 * Opens a confirmation dialog; confirming it clears the history, and its text is never read by
	 * this class.
	 */
	private EditTextPreference clearHistory;
	private ListPreference unitOfLength;
	/**
	 * Its summary shows the cache size, which CacheSizeTask works out in the background.
	 */
	private CheckBoxPreference mapTileCache;
	/**
	 * Given order 60 when ticketing categories exist, so it follows them.
	 */
	private PreferenceCategory miscGroup;
	
	//-------------------
	// Screen Category
	//-------------------
	private PreferenceCategory versionGroup;
	
	//-------------------
	// Journey Search
	//-------------------
	private ListPreference lineRestriction;
	/**
	 * Stored as the int 1 or 0 rather than as a boolean.
	 */
	private CheckBoxPreference useRealtime;
	
	//-------------------
	// Mobility Restrictions
	//-------------------
	private final ArrayList<CheckBoxPreference> mobilityRestrictions = new ArrayList<CheckBoxPreference>();
	/**
	 * Every exclMOT_<n> checkbox found by loadMOTOptions; a checked box means that mode is
	 * allowed. The list is refilled on each resume.
	 */
	private final ArrayList<CheckBoxPreference> motOptions = new ArrayList<CheckBoxPreference>();
	/**
	 * Checkboxes with keys trITDepMOT_100 to trITDepMOT_109, filled by loadMOTOptions;
	 * saveMOTOptions stores the checked one as a single value.
	 */
	private final ArrayList<CheckBoxPreference> feederOptions = new ArrayList<CheckBoxPreference>();
	
	//-------------------
	// MOT Stuff
	//-------------------
	private CheckBoxPreference motTrainAll;
	/**
	 * These four train checkboxes work as one choice: checking one unchecks the other three, and
	 * saveMOTOptions maps the checked one to a lineRestriction code.
	 */
	private CheckBoxPreference motTrainNoICE;
	private CheckBoxPreference motTrainOnlyRegional;
	private CheckBoxPreference motTrainNoSurcharge;
	/**
	 * Kept outside the train group and stored as the string "true" or "false" under
	 * dubaiEnableTaxiTrip.
	 */
	private CheckBoxPreference motDubaiTaxi;
	
	//-------------------
	// Efa
	//-------------------
	private ListPreference efaSystems;
	
	//-------------------
	// Debugger
	//-------------------
	private SecretLockPreference debugSwitch;
	
	//-------------------
	// Ticketing systems
	//-------------------
	private List<PreferenceCategory> ticketingSystems;

	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// A window feature has to be requested before any content is set, so this comes before
		// super.onCreate and before initUI inflates the preferences.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        // Every findPreference below depends on this inflation; called earlier, each lookup would
        // return null.
        initUI();

    	// findPreference returns null for a key missing from the layout, and a widget of another
    	// type would make the cast throw ClassCastException.
    	positioningMode = (ListPreference)findPreference("positioningMode");
    	walkSpeed = (ListPreference)findPreference("changeSpeed");
    	walkDuration = (ListPreference)findPreference("trITMOTvalue100");
    	useProxFootSearch = (CheckBoxPreference)findPreference("useProxFootSearch");
    	openingScreen = (ListPreference)findPreference("openingScreen");
    	routeType = (ListPreference)findPreference("routeType");
    	lineRestriction = (ListPreference)findPreference("lineRestriction");
    	useRealtime = (CheckBoxPreference)findPreference("useRealtime");
    	bikeTakeAlong = (CheckBoxPreference)findPreference("bikeTakeAlong");
    	
    	// Each cycle option below is looked up and then added to customCyclePathOptions, so the
    	// path-type listener can enable or disable them together.
    	cyclePathType = (ListPreference)findPreference("cyclePathType");
    	preferThemedCyclePath = (CheckBoxPreference)findPreference("prefHikePath");
    	addCusomCyclePathPreference(preferThemedCyclePath);
    	preferMainCyclePath = (CheckBoxPreference)findPreference("useSignedRoute");
    	addCusomCyclePathPreference(preferMainCyclePath);
    	preferLeastTrafficCyclePath = (CheckBoxPreference)findPreference("usePseudoRouting");
    	addCusomCyclePathPreference(preferLeastTrafficCyclePath);
    	preferPavedCyclePath = (CheckBoxPreference)findPreference("preferAsphaltTracks");
    	addCusomCyclePathPreference(preferPavedCyclePath);
    	preferSenicCyclePath = (CheckBoxPreference)findPreference("preferGreenTracks");
    	addCusomCyclePathPreference(preferSenicCyclePath);
    	averageCyclingSpeed = (EditTextPreference)findPreference("cycleSpeed");
    	addCusomCyclePathPreference(averageCyclingSpeed);
    	preferFlatCyclePath = (CheckBoxPreference)findPreference("elevFac");
    	addCusomCyclePathPreference(preferFlatCyclePath);
    	
    	cycleType = (ListPreference)findPreference("cycleType");
    	cycleDuration = (ListPreference)findPreference("trITMOTvalue101");
    	// Holds the version title and the debug switch, and ends the screen with order 100.
    	versionGroup = (PreferenceCategory)findPreference("versionGroup");
    	
    	googleAnalytics = (CheckBoxPreference)findPreference("googleAnalytics");
    	useContacts = (CheckBoxPreference)findPreference("useContacts");
    	clearHistory = (EditTextPreference)findPreference("clearHistory");
    	unitOfLength = (ListPreference)findPreference("unitOfLength");
    	mapTileCache = (CheckBoxPreference)findPreference("appCache");
    	miscGroup = (PreferenceCategory)findPreference("miscGroup");
    	efaSystems = (ListPreference)findPreference("efaKey");
    	
    	// Hidden by default; loadVersion adds it to versionGroup, and unlocking it shows the EFA
    	// picker.
    	debugSwitch = (SecretLockPreference)findPreference("debugSwitch");
    	
    	// Create Ticketing systems
    	if(TicketingManager.getInstance().isTicketingEnabled()) {
	    	// TicketingManager builds one category per ticketing system and attaches them to this
	    	// screen; the same list is later handed back for loading and saving.
	    	ticketingSystems = TicketingManager.getInstance().createPreferenceCategories(this, this.getPreferenceScreen());
	    	
	    	if(ticketingSystems != null) {
		    	for(int i=0;i<ticketingSystems.size();i++) {
		    		PreferenceCategory ticketingSystem = ticketingSystems.get(i);
		    		// The orders run 50, 51, 52 and so on, so up to ten categories fit before
		    		// miscGroup at 60 and versionGroup at 100.
		    		ticketingSystem.setOrder(50+i);
		    	}
		    	
		    	if(miscGroup != null)
		    		miscGroup.setOrder(60);
		    	versionGroup.setOrder(100);
	    	}
    	}
    	
    	// Analytics starts only when a non-empty id is configured; onDestroy stops it.
    	String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
		if(analyticsUA != null && analyticsUA.length() > 0) {
			StateManager.getInstance().startGoogleAnalytics(analyticsUA, getApplication());
		}
    	
		// Set Selector for PreferenceScreen Items if available
		int resID = getResources().getIdentifier("settings_listview_selector", "drawable",getPackageName());
		// getIdentifier returns 0 when the package has no drawable with that name, so the default
		// list selector is kept.
		if(resID > 0) {
			getListView().setSelector(resID);
		}
		
		// Set divider between PreferenceScreen Categories if available
		resID = getResources().getIdentifier("settings_listview_divider", "drawable",getPackageName());
		if(resID > 0) {
			getListView().setDivider(getResources().getDrawable(resID));
			// setDividerHeight takes pixels, so the divider is 3 px tall on every screen density.
			getListView().setDividerHeight(3);
		}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the start in onCreate, so analytics stops when this activity is destroyed.
		StateManager.getInstance().stopGoogleAnalytics();
	}
    
    @Override
	protected void onPause() {
    	
    	// All EFA-scoped save methods below write into this same current-profile store.
    	SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
    	// Clear old stuff
    	prefs.edit().clear().commit();
    	
    	// The order matters: saveMOTOptions writes lineRestriction and saveJourneySearchOptions
    	// writes it again later, so a non-null lineRestriction list wins. For example, with
    	// motTrainNoICE checked ("401") and the list on "400", the stored value ends up "400".
    	savePositioningOptions();
    	saveAppBehaviourOptions();
    	saveMOTOptions();
    	saveWalkOptions();
    	saveMobilityRestrictions();
    	saveJourneySearchOptions();
    	saveCycleOptions();
    	saveEFAOptions();
    	saveMiscPreferences();
    	saveTicketingOptions();
    	
    	// Runs only after every save method has written its keys into the cleared store.
    	ProfileManager.getInstance().commitCurrentPreferences();
    	
		super.onPause();
	}

    @Override
    protected void onResume() {
    	super.onResume();

    	// Load the Settings
    	loadPositioningOptions();
    	loadAppBehaviourOptions();
    	loadMOTOptions();
    	loadWalkOptions();
    	loadMobilityRestrictions();
    	loadJourneySearchOptions();
    	loadCycleOptions();
    	loadMiscPreferences();
    	loadEFAOptions();
    	loadTicketingOptions();
    	loadVersion();
    	
    	// Tells StateManager that the settings screen is now in front.
    	StateManager.getInstance().changeToState("Settings");
    }
    
    protected void loadCycleOptions() {
    	
    	SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
    	
    	if(bikeTakeAlong != null) {
    		// An absent key means unchecked; saveCycleOptions always writes this key when the
    		// checkbox exists.
    		boolean takeBike = prefs.getBoolean("bikeTakeAlong", false);
    		bikeTakeAlong.setChecked(takeBike);
    	}
    	
    	if(cycleType != null) {
	    	// When nothing is stored, the AppConfig default is converted to the string form the
	    	// list's entry values use.
	    	String type = prefs.getString("cycleType",
	    			String.valueOf(AppConfig.getInstance().Settings_DefaultCycleType));
	    	
	    	cycleType.setValue(type);
	    	// getEntry returns the label whose entry value matches the current value, and null
	    	// when no entry value matches.
	    	cycleType.setSummary(cycleType.getEntry());
	    	cycleType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	cycleType.setValue((String) newValue);
	            	cycleType.setSummary(cycleType.getEntry());
	                // Returning false stops the framework from storing the value itself; the
	                // widget was updated by hand above, and the value reaches the store only in
	                // onPause.
	                return false;
	            }
	        });
    	}
    	
    	if(cycleDuration != null) {
    		// Read as an int because saveCycleOptions writes it with putInt.
    		int duration = prefs.getInt("trITMOTvalue101", AppConfig.getInstance().Settings_DefaultMaxCycleTime);
    		// The int becomes the list's string value, e.g. 45 becomes "45", and the summary
    		// becomes "45" plus the localised word for minutes.
    		cycleDuration.setValue(duration + "");
    		cycleDuration.setSummary(duration + " " + I18n.get("Minutes"));
	    	cycleDuration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	cycleDuration.setValue((String) newValue);
	            	cycleDuration.setSummary(newValue + " " + I18n.get("Minutes"));
	                return false;
	            }
	        });
    	}
    	
    	if(cyclePathType != null) {
	    	// Read from the app preferences, with EPIC_ROUTE used when nothing is stored.
	    	String type = ProfileManager.getInstance().getAppPreference("cyclePathType");
	    	if(type == null)
	    		type = "EPIC_ROUTE";
	    	
	    	cyclePathType.setValue(type);
	    	cyclePathType.setSummary(cyclePathType.getEntry());
	    	cyclePathType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	String value = (String)newValue;
	            	cyclePathType.setValue(value);
	            	cyclePathType.setSummary(cyclePathType.getEntry());
	            	
	            	// Enable partly custom cycle path options
	            	for(Preference pref : customCyclePathOptions) {
	            		// Compares ignoring case, so the custom options are enabled only for
	            		// CUSTOM_ROUTE in any casing and disabled for every other route type.
	            		pref.setEnabled(value.equalsIgnoreCase("CUSTOM_ROUTE"));
	            	}
	            	
	                return false;
	            }
	        });
	    	
	    	// Enable partly custom cycle path options
	    	for(Preference pref : customCyclePathOptions) {
	    		// Sets the starting enabled state for the stored path type; without this the
	    		// options would follow the layout's defaults until the type is changed.
	    		pref.setEnabled(cyclePathType.getValue().equalsIgnoreCase("CUSTOM_ROUTE"));
        	}
    	}

    	if(preferThemedCyclePath != null) {
	    	// Reads the literal key "prefHikePath", the same key onCreate uses to find this
	    	// checkbox; the checkboxes below read their widget's own key instead.
	    	boolean takeBike = prefs.getBoolean("prefHikePath", false);
	    	preferThemedCyclePath.setChecked(takeBike);
    	}
    	
    	if(preferMainCyclePath  != null) {
	    	boolean takeBike = prefs.getBoolean(preferMainCyclePath.getKey(), false);
	    	preferMainCyclePath.setChecked(takeBike);
    	}
    	
    	if(preferLeastTrafficCyclePath != null) {
	    	boolean takeBike = prefs.getBoolean(preferLeastTrafficCyclePath.getKey(), false);
	    	preferLeastTrafficCyclePath.setChecked(takeBike);
    	}
    	
    	if(preferPavedCyclePath != null) {
	    	boolean takeBike = prefs.getBoolean(preferPavedCyclePath.getKey(), false);
	    	preferPavedCyclePath.setChecked(takeBike);
    	}
    	
    	if(preferSenicCyclePath != null) {
	    	boolean takeBike = prefs.getBoolean(preferSenicCyclePath.getKey(), false);
	    	preferSenicCyclePath.setChecked(takeBike);
    	}
    	
    	if(averageCyclingSpeed != null) {
	    	// Nothing stored gives "15", shown as "15 km/h".
	    	String speed = prefs.getString(averageCyclingSpeed.getKey(), "15");
	    	averageCyclingSpeed.setText(speed);
	    	averageCyclingSpeed.setSummary(speed + " km/h");
	    	
	    	averageCyclingSpeed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	String s = (String) newValue;
	            	averageCyclingSpeed.setText(s);
	            	averageCyclingSpeed.setSummary(s + " km/h");
	                return false;
	            }
	        });
    	}
    	
    	if(preferFlatCyclePath != null) {
	    	// Checked only when the stored text is exactly "0"; nothing stored gives "100", so the
	    	// box starts unchecked.
	    	String factor = prefs.getString(preferFlatCyclePath.getKey(), "100");
	    	preferFlatCyclePath.setChecked(factor.equals("0"));
    	}

    }
    
    protected void loadEFAOptions() {
    	
    	// The returned preferences are not used here.
    	ProfileManager.getInstance().getCurrentEfaPrefs();

    	if(efaSystems != null) {
	    	// Selects the EFA that ProfileManager currently marks as active; saveEFAOptions writes
	    	// the list's value back on pause.
	    	String value = ProfileManager.getInstance().getActiveEfaKey();

	    	efaSystems.setValue(value);
	    	efaSystems.setSummary(efaSystems.getEntry());
	    	efaSystems.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	efaSystems.setValue((String) newValue);
	            	efaSystems.setSummary(efaSystems.getEntry());
	           
	            	// Set the Efa
	            	ProfileManager.getInstance().setActiveEfaKey((String)newValue);
	        		if(ProfileManager.getInstance().getActiveEfa().requiresBasicHTTPAuthentication) {
	        			EfaSignInDialog signIn = new EfaSignInDialog(Settings.this, (String)newValue);
	        			signIn.show();
	        		}
	        		
	                return false;
	            }
	        });
    	}
    }
    
    /**
     * Works out the map-tile cache size off the UI thread. Without an argument it returns
     * ExternalStorageManager's size(true) as is; with a cache it divides that cache's size by
     * 1,000,000, truncating, so 2,500,000 gives 2.
     */
    private class CacheSizeTask extends AsyncTask<ICache, Void, Long>{

		@Override
		protected Long doInBackground(ICache... params) {
			if(params == null || params.length == 0) {
				return ExternalStorageManager.getInstance().size(true);
			}else {
				return params[0].size()/(1000*1000);
			}
		}

		@Override
		protected void onPostExecute(Long result) {
			
			// onPostExecute runs on the UI thread, so it can set the summary directly, e.g. the
			// cache summary text followed by " (2 MB)".
			String summary = getResources().getString(R.string.app_cache_summary) + " (" + result + " MB)";
			mapTileCache.setSummary(summary);
		}
    }
    
    protected void loadMiscPreferences() {
    	
    	if(unitOfLength != null) {
	    	// The unit comes from the app preferences, with "m" used when nothing is stored.
	    	String unitOfLengthValue = ProfileManager.getInstance().getAppPreferences().getString("UnitOfLength", "m");
	    	unitOfLength.setValue(unitOfLengthValue);
	    	unitOfLength.setSummary(unitOfLength.getEntry());
	    	unitOfLength.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	unitOfLength.setValue((String) newValue);
	            	unitOfLength.setSummary(unitOfLength.getEntry());
	                return false;
	            }
	        });
    	}
    	
    	if(googleAnalytics != null) {
    		// Stored as text; only the exact string "true" checks the box, and a missing value
    		// leaves it unchecked.
    		String gaEnabled = ProfileManager.getInstance().getAppPreference("GoogleAnalytics.Enabled");
    		if(gaEnabled == null) {
    			googleAnalytics.setChecked(false);
    		}else {
    			googleAnalytics.setChecked((gaEnabled.equals("true"))?true:false);
    		}
    	}
    	
    	if(clearHistory != null) {
    		// Replaces the text-entry dialog with a custom layout, so the preference works as a
    		// confirm-to-delete action.
    		clearHistory.setDialogLayoutResource(R.layout.delet_history_dialog);
    		clearHistory.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	// Any confirm clears the history, whatever text comes back. Returning true,
	            	// unlike the other listeners here, lets the framework accept the change.
	            	ProfileManager.getInstance().clearHistory();
	            	runOnUiThread(
            			    new Runnable() {
            			      public void run() {
            			    	Toast.makeText(getApplicationContext(), I18n.get("HistoryCleared"), Toast.LENGTH_LONG).show();
            			      }
            			    }
            			  );
	                return true;
	            }
	        });
    		
    	}
    	
    	if(mapTileCache != null) {
    		
    		// Read under the name gaEnabled, but this is the app-cache flag. Only "true" turns the
    		// cache on and starts a size lookup.
    		String gaEnabled = ProfileManager.getInstance().getAppPreference("AppCache.Enabled");
    		if(gaEnabled == null) {
    			mapTileCache.setChecked(false);
    		}else {
    			boolean enabled = (gaEnabled.equals("true"))?true:false;
    			if(enabled) {
    				// A registered cache is sized through ExternalStorageManager; otherwise a new
    				// MapTilesCache is registered first and sized directly.
    				if(ExternalStorageManager.getInstance().isCacheRegistered(MapTilesCache.class)) {
    					new CacheSizeTask().execute();
    				}else{
    					MapTilesCache mtc = new MapTilesCache();
    					ExternalStorageManager.getInstance().initCache(mtc);
    					new CacheSizeTask().execute(mtc);
    				}
    			}
    			mapTileCache.setChecked(enabled);
    		}
    		mapTileCache.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	// A fresh cache object is built on every toggle but is only registered or used
	            	// when no MapTilesCache is registered yet.
	            	final MapTilesCache mtc = new MapTilesCache();
	            	final boolean mapCacheRegistered = ExternalStorageManager.getInstance().isCacheRegistered(MapTilesCache.class);
	            	if(!mapCacheRegistered) {
	            		ExternalStorageManager.getInstance().initCache(mtc);
	            	}
	            	boolean value = (Boolean)newValue;
	            	// Turning the cache off empties it. A registered cache is cleared through
	            	// ExternalStorageManager, which marks external storage absent when done. An
	            	// unregistered one is cleaned on a background thread and then sized again, so
	            	// the summary shows the emptied cache.
	            	if(!value) {
	            		
	            			if(mapCacheRegistered){
	            				ExternalStorageManager.getInstance().clear(new IGenericProgressListener() {
									
									@Override
									public void onStarted() {}
									
									@Override
									public void onProgress(long current, long max) {}
									
									@Override
									public void onFinished(boolean success, String message) {
										ExternalStorageManager.getInstance().setExternalStoragePresent(false);
									}
								});
	            			}else {
		            			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

									@Override
									protected Void doInBackground(Void... params) {
										mtc.forceCleanCache();
										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										ExternalStorageManager.getInstance().setExternalStoragePresent(false);
										new CacheSizeTask().execute(mtc);
									}
		            				
		            			};
		            			task.execute();
	            			}
	            	}else {
	            		// Turning the cache on marks external storage present before the size task
	            		// runs.
	            		ExternalStorageManager.getInstance().setExternalStoragePresent(true);
	            		if(mapCacheRegistered) {
	            			new CacheSizeTask().execute();
	            		}else {
	            			new CacheSizeTask().execute(mtc);
	            		}
	            	}
	            	// Checked by hand because the listener returns false; saveMiscPreferences
	            	// writes AppCache.Enabled from this state on pause.
	            	mapTileCache.setChecked(value);
	                return false;
	            }
	        });
    	}
    	
    	if(useContacts != null) {
    		// Same string test as the analytics flag: only "true" checks the box.
    		String gaEnabled = ProfileManager.getInstance().getAppPreference("UseContacts.Enabled");
    		if(gaEnabled == null) {
    			useContacts.setChecked(false);
    		}else {
    			useContacts.setChecked((gaEnabled.equals("true"))?true:false);
    		}
    	}
    }
    
    protected void loadMobilityRestrictions() {
    	
    	// This method runs on every resume, so clearing the list first keeps each restriction from
    	// being added again.
    	mobilityRestrictions.clear();
    	SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
    	
    	// No stairs
    	final CheckBoxPreference noStairs = (CheckBoxPreference)findPreference("noSolidStairs");
    	if(noStairs != null) {
    		mobilityRestrictions.add(noStairs);
    		noStairs.setChecked(prefs.getBoolean(noStairs.getKey(), false));
    		if(noStairs.isChecked()) {
	        	noStairs.setSummary(R.string.restriction_no_solid_stairs_summary_checked);
	        }else {
	        	noStairs.setSummary(R.string.restriction_no_solid_stairs_summary);
	        }
    		noStairs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	noStairs.setChecked((Boolean)newValue);
	            	if(noStairs.isChecked()) {
	                	noStairs.setSummary(R.string.restriction_no_solid_stairs_summary_checked);
	                }else {
	                	noStairs.setSummary(R.string.restriction_no_solid_stairs_summary);
	                }
	                return false;
	            }
	        });
    	}
    	
    	// No escalators
    	final CheckBoxPreference noEscalators = (CheckBoxPreference)findPreference("noEscalators");
    	if(noEscalators != null) {
    		mobilityRestrictions.add(noEscalators);
    		noEscalators.setChecked(prefs.getBoolean(noEscalators.getKey(), false));
    		if(noEscalators.isChecked()) {
    			noEscalators.setSummary(R.string.restriction_no_escalators_summary_checked);
	        }else {
	        	noEscalators.setSummary(R.string.restriction_no_escalators_summary);
	        }
    		noEscalators.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	noEscalators.setChecked((Boolean)newValue);
	            	if(noEscalators.isChecked()) {
	            		noEscalators.setSummary(R.string.restriction_no_escalators_summary_checked);
	                }else {
	                	noEscalators.setSummary(R.string.restriction_no_escalators_summary);
	                }
	                return false;
	            }
	        });
    	}
    	
    	// No elevators
    	final CheckBoxPreference noElevators = (CheckBoxPreference)findPreference("noElevators");
    	if(noElevators != null) {
    		mobilityRestrictions.add(noElevators);
    		noElevators.setChecked(prefs.getBoolean(noElevators.getKey(), false));
    		if(noElevators.isChecked()) {
    			noElevators.setSummary(R.string.restriction_no_elevators_summary_checked);
	        }else {
	        	noElevators.setSummary(R.string.restriction_no_elevators_summary);
	        }
    		noElevators.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	noElevators.setChecked((Boolean)newValue);
	            	if(noElevators.isChecked()) {
	            		noElevators.setSummary(R.string.restriction_no_elevators_summary_checked);
	                }else {
	                	noElevators.setSummary(R.string.restriction_no_elevators_summary);
	                }
	                return false;
	            }
	        });
    	}
    	
    	// Wheelchair access
    	final CheckBoxPreference wheelchair = (CheckBoxPreference)findPreference("wheelchair");
    	if(wheelchair != null) {
    		mobilityRestrictions.add(wheelchair);
    		wheelchair.setChecked(prefs.getBoolean(wheelchair.getKey(), false));
    		if(wheelchair.isChecked()) {
    			wheelchair.setSummary(R.string.restriction_need_wheelchair_access_summary_checked);
	        }else {
	        	wheelchair.setSummary(R.string.restriction_need_wheelchair_access_summary);
	        }
    		wheelchair.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	wheelchair.setChecked((Boolean)newValue);
	            	if(wheelchair.isChecked()) {
	            		wheelchair.setSummary(R.string.restriction_need_wheelchair_access_summary_checked);
	                }else {
	                	wheelchair.setSummary(R.string.restriction_need_wheelchair_access_summary);
	                }
	                return false;
	            }
	        });
    	}
    }
    
    protected void loadMOTOptions() {
    	
    	// Emptied on every resume so each pass refills it without adding duplicates.
    	motOptions.clear();
    	SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
    	
    	// lineRestriction holds a code, with 400 used when the text is not a number, e.g. "abc"
    	// gives 400. Only 400, 401, 402 and 403 check one of the train boxes.
    	String s = prefs.getString("lineRestriction", String.valueOf(AppConfig.getInstance().Settings_DefaultLineRestriction));
    	int lineRestriction = 400;
    	try{lineRestriction = Integer.parseInt(s);}
    	catch(Exception e) {}
    	
    	String key = "exclMOT_0_all";
    	this.motTrainAll = (CheckBoxPreference)findPreference(key);
    	if(motTrainAll != null) {
    		motTrainAll.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	boolean isChecked = (Boolean)newValue;
	            	Settings.this.motTrainAll.setChecked(isChecked);
	            	
	            	// Checking this box clears the other three train boxes. Unchecking it changes
	            	// nothing else, so all four can end up unchecked.
	            	if(isChecked) {
	            		if(motTrainNoICE != null)
	            			motTrainNoICE.setChecked(false);
	            		if(motTrainOnlyRegional != null)
	            			motTrainOnlyRegional.setChecked(false);
	            		if(motTrainNoSurcharge != null)
	            			motTrainNoSurcharge.setChecked(false);
	            	}
	            	
	                return false;
	            }
	        });
    		try {
	    		// Checked only when exclMOT_0 is not 1 and the code is 400. For example, with
	    		// exclMOT_0 missing and lineRestriction "401", this box is unchecked and
	    		// motTrainNoICE is checked.
	    		boolean isExcluded = (prefs.getInt("exclMOT_0", 0) == 1 || lineRestriction != 400)?true:false;
	    		motTrainAll.setChecked(!isExcluded);
	    	} catch(Exception e) {
	    		motTrainAll.setChecked(true);
	    	}
    	}
    	
    	key = "exclMOT_0_noICE";
    	this.motTrainNoICE = (CheckBoxPreference)findPreference(key);
    	if(motTrainNoICE != null) {
    		motTrainNoICE.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	boolean isChecked = (Boolean)newValue;
	            	motTrainNoICE.setChecked(isChecked);
	            	
	            	if(isChecked) {
	            		if(motTrainOnlyRegional != null)
	            			motTrainOnlyRegional.setChecked(false);
	            		if(motTrainNoSurcharge != null)
	            			motTrainNoSurcharge.setChecked(false);
	            		if(motTrainAll != null)
	            			motTrainAll.setChecked(false);
	            	}
	            	
	                return false;
	            }
	        });
    		try {
	    		// The same test as motTrainAll, but this box matches code 401.
	    		boolean isExcluded = (prefs.getInt("exclMOT_0", 0) == 1 || lineRestriction != 401)?true:false;
	    		motTrainNoICE.setChecked(!isExcluded);
	    	} catch(Exception e) {
	    		motTrainNoICE.setChecked(true);
	    	}
    	}
    	
    	key = "exclMOT_0_onlyRegional";
    	this.motTrainOnlyRegional = (CheckBoxPreference)findPreference(key);
    	if(motTrainOnlyRegional != null) {
    		motTrainOnlyRegional.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	boolean isChecked = (Boolean)newValue;
	            	motTrainOnlyRegional.setChecked(isChecked);
	            	
	            	if(isChecked) {
	            		if(motTrainNoSurcharge != null)
	            			motTrainNoSurcharge.setChecked(false);
	            		if(motTrainNoICE != null)
	            			motTrainNoICE.setChecked(false);
	            		if(motTrainAll != null)
	            			motTrainAll.setChecked(false);
	            	}
	            	
	                return false;
	            }
	        });
    		try {
	    		// This box matches code 403.
	    		boolean isExcluded = (prefs.getInt("exclMOT_0", 0) == 1 || lineRestriction != 403)?true:false;
	    		motTrainOnlyRegional.setChecked(!isExcluded);
	    	} catch(Exception e) {
	    		motTrainOnlyRegional.setChecked(true);
	    	}
    	}
    	
    	key = "exclMOT_0_noSurcharge";
    	this.motTrainNoSurcharge = (CheckBoxPreference)findPreference(key);
    	if(motTrainNoSurcharge != null) {
    		motTrainNoSurcharge.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	boolean isChecked = (Boolean)newValue;
	            	motTrainNoSurcharge.setChecked(isChecked);
	            	
	            	if(isChecked) {
	            		if(motTrainNoICE != null)
	            			motTrainNoICE.setChecked(false);
	            		if(motTrainAll != null)
	            			motTrainAll.setChecked(false);
	            		if(motTrainOnlyRegional != null)
	            			motTrainOnlyRegional.setChecked(false);
	            	}
	            	
	                return false;
	            }
	        });
    		try {
	    		// This box matches code 402, so the codes do not follow the order in which the
	    		// boxes are declared.
	    		boolean isExcluded = (prefs.getInt("exclMOT_0", 0) == 1 || lineRestriction != 402)?true:false;
	    		motTrainNoSurcharge.setChecked(!isExcluded);
	    	} catch(Exception e) {
	    		motTrainNoSurcharge.setChecked(true);
	    	}
    	}
    	
    	key = "exclMOT_dubai_taxi";
    	this.motDubaiTaxi = (CheckBoxPreference)findPreference(key);
    	if(motDubaiTaxi != null) {
    		motDubaiTaxi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	boolean isChecked = (Boolean)newValue;
	            	motDubaiTaxi.setChecked(isChecked);
	            	
	                return false;
	            }
	        });
    		try {
	    		// Named isExcluded, but true here means checked; a missing value counts as "true".
	    		boolean isExcluded = prefs.getString("dubaiEnableTaxiTrip","true").equals("true");
	    		motDubaiTaxi.setChecked(isExcluded);
	    	} catch(Exception e) {
	    		motDubaiTaxi.setChecked(true);
	    	}
    	}
    	
    	// Tries every key from exclMOT_0 to exclMOT_109 and ignores the ones the layout lacks. A
    	// box is checked unless its key stores the int 1.
    	for(int i=0;i<110;i++) {
    		key = "exclMOT_" + i;
    		
    		final CheckBoxPreference cb = (CheckBoxPreference)findPreference(key);
    		if(cb != null) {
    			motOptions.add(cb);
    			try {
		    		boolean isExcluded = (prefs.getInt(key, 0) == 1)?true:false;
		    		cb.setChecked(!isExcluded);
		    	} catch(Exception e) {
		    		cb.setChecked(true);
		    	}
    		}
    	}
    	
    	// Special MOT ones
    	for(int i=100;i<110;i++) {
    		key = "trITDepMOT_" + i;
    		
    		final CheckBoxPreference cb = (CheckBoxPreference)findPreference(key);
    		if(cb != null) {
    			cb.setChecked(false);
    			feederOptions.add(cb);
    			
    			try {
	    			String val = prefs.getString("trITDepMOT", "100");
	    			if(val != null && val.equals(i+""))
	    				cb.setChecked(true);
		    	} catch(Exception e) {
		    		cb.setChecked(false);
		    	}
    		}
    	}
    }
    
    protected void loadPositioningOptions() {

    	// Positioning is stored among the app preferences, so the EFA clear in onPause does not
    	// affect it.
    	SharedPreferences prefs = ProfileManager.getInstance(getApplicationContext()).getAppPreferences();
    	
    	if(positioningMode != null) {
	    	String speed = prefs.getString("positioningMode", 
	    			AppConfig.getInstance().PositioningSetting_Default);
	    	
	    	positioningMode.setValue(speed);
	    	
	    	positioningMode.setSummary(positioningMode.getEntry());
	    	positioningMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	positioningMode.setValue((String) newValue);
	            	positioningMode.setSummary(positioningMode.getEntry());
	                return false;
	            }
	        });
    	}
    }
    
    protected void loadAppBehaviourOptions() {

    	SharedPreferences prefs = ProfileManager.getInstance(getApplicationContext()).getAppPreferences();
    	
    	if(openingScreen != null) {
	    	// When nothing is stored the opening screen is "Last_Used".
	    	String speed = prefs.getString("openingScreen", "Last_Used");
	    	
	    	openingScreen.setValue(speed);
	    	
	    	openingScreen.setSummary(openingScreen.getEntry());
	    	openingScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	openingScreen.setValue((String) newValue);
	            	openingScreen.setSummary(openingScreen.getEntry());
	                return false;
	            }
	        });
    	}
    }
    
    private void loadTicketingOptions() {
    	
    	if(ticketingSystems != null) {
    		// TicketingManager reads the values into the categories it created in onCreate.
    		TicketingManager.getInstance().loadSettings(ticketingSystems);
    	}
    }
    
    protected void loadVersion() {
    	
    	if(versionGroup != null) {
    		// Emptied first because this runs on every resume; debugSwitch and, once unlocked,
    		// efaSystems are added again below.
    		versionGroup.removeAll();
    		String v = (String)GlobalDataManager.getInstance().getGlobalValue("Version");
    		if(v != null) {
    			// The title is the global "Version" value with "v" in front, or "unknown" when
    			// there is none.
    			versionGroup.setTitle("v" + v);
    		}else {
    			versionGroup.setTitle("unknown");
    		}
    	}
    	
    	if(debugSwitch != null) {
    		versionGroup.addPreference(debugSwitch);
    		
    		debugSwitch.setListener(new SecretLockPreference.UnlockListener() {
				@Override
				public void onUnlocked() {
					// Unlocking fills the EFA picker from AppConfig.EfaConfigs: labels as entries
					// and config keys as values, in key-set iteration order. It then adds the
					// picker to the screen, loads its selection and stores CLIENT_DEBUG_MODE as
					// "true" globally.
					efaSystems.setEnabled(true);
					
					String[] entries = new String[AppConfig.getInstance().EfaConfigs.size()];
					String[] entryValues = new String[AppConfig.getInstance().EfaConfigs.size()];
					
			    	Set<String> ks = AppConfig.getInstance().EfaConfigs.keySet();
			    	Iterator<String> it = ks.iterator();
			    	// A single index fills both arrays, so each label stays paired with its key.
			    	int i=0;
			    	
			    	while(it.hasNext()) {
			    		String key = it.next();
			    		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(key);
			    		entries[i] = efa.Label;
			    		entryValues[i] = key;
			    		i++;
			    	}
			    	
			    	efaSystems.setEntries(entries);
			    	efaSystems.setEntryValues(entryValues);
					versionGroup.addPreference(efaSystems);
					
					// Sets the picker to the active key and installs its change listener now that
					// the entries exist.
					loadEFAOptions();
					
					GlobalDataManager.getInstance().saveGlobalValue("CLIENT_DEBUG_MODE", "true");
				}
				
				@Override
				public void onError() {}
			});
    	}
    }

    protected void loadWalkOptions() {

    	SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
    	
    	if(walkSpeed != null) {
	    	// When nothing is stored the walking speed is "normal".
	    	String speed = prefs.getString("changeSpeed", "normal");
	    	
	    	walkSpeed.setValue(speed);
	    	
	    	walkSpeed.setSummary(walkSpeed.getEntry());
	    	walkSpeed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	walkSpeed.setValue((String) newValue);
	            	walkSpeed.setSummary(walkSpeed.getEntry());
	                return false;
	            }
	        });
    	}
    	
    	if(walkDuration != null) {
    		// When nothing is stored the walk duration is 10, shown as "10" plus the localised
    		// word for minutes.
    		int duration = prefs.getInt("trITMOTvalue100", 10);
    		walkDuration.setValue(duration + "");
    		walkDuration.setSummary(duration + " " + I18n.get("Minutes"));
	    	walkDuration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	walkDuration.setValue((String) newValue);
	            	walkDuration.setSummary(newValue + " " + I18n.get("Minutes"));
	                return false;
	            }
	        });
    	}
    	
    	if(useProxFootSearch != null) {
    		boolean useProxFootSearch = prefs.getBoolean("useProxFootSearch",
    				AppConfig.getInstance().Settings_DefaultUseProxFootSearch);
    		this.useProxFootSearch.setChecked(useProxFootSearch);
    	}
    }
    
    protected void loadJourneySearchOptions() {

    	SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
    	
    	if(routeType != null) {
	    	String type = prefs.getString("routeType", 
	    			AppConfig.getInstance().Settings_DefaultRouteType);
	    	
	    	routeType.setValue(type);
	    	routeType.setSummary(routeType.getEntry());
	    	routeType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	routeType.setValue((String) newValue);
	            	routeType.setSummary(routeType.getEntry());
	                return false;
	            }
	        });
    	}
    	
    	if(lineRestriction != null) {
	    	String type = prefs.getString("lineRestriction", 
	    			String.valueOf(AppConfig.getInstance().Settings_DefaultLineRestriction));
	    	
	    	lineRestriction.setValue(type);
	    	lineRestriction.setSummary(lineRestriction.getEntry());
	    	
	    	lineRestriction.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	lineRestriction.setValue((String) newValue);
	            	lineRestriction.setSummary(lineRestriction.getEntry());
	                return false;
	            }
	        });
    	}
    	
    	if(useRealtime != null) {
    		boolean r = false;
    		// The loop stops after its first pass, so only the first EfaConfig in values() order
    		// supplies the default. The box is checked when the stored or default int is 1; with
    		// no configs it is left unchanged.
    		for(AppConfig.EfaConfig c : AppConfig.getInstance().EfaConfigs.values()) {
    			r = (prefs.getInt("useRealtime", (c.UseRealtime)?1:0) == 1)?true:false;
    			useRealtime.setChecked(r);
    			break;
    		}
    	}
    }
    
    protected void saveCycleOptions() {
    	
    	SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();

    	if(bikeTakeAlong != null) {
    		// Each option in this method is committed on its own, right after it is written.
    		prefs.edit().putBoolean("bikeTakeAlong", bikeTakeAlong.isChecked()).commit();
    	}
    	
    	if(cycleType != null) {
	    	prefs.edit().putString("cycleType", 
	    			cycleType.getValue()).commit();
    	}
    	
    	if(cycleDuration != null) {
	    	// parseInt requires the list's value to be an integer string; otherwise it throws
	    	// NumberFormatException during onPause.
	    	int value = Integer.parseInt(cycleDuration.getValue());
	    	prefs.edit().putInt("trITMOTvalue101", value).commit();
    	}
    	
    	if(cyclePathType != null) {
    		// Goes to the app preferences, matching where loadCycleOptions reads it.
    		ProfileManager.getInstance().setAppPreference("cyclePathType", 
    				cyclePathType.getValue());
    	}
    	
    	// Only a checked box stores a key; an unchecked one has no key after the clear in onPause,
    	// which the load method reads as false.
    	if(preferThemedCyclePath != null) {
	    	if(preferThemedCyclePath.isChecked()) {
	    		prefs.edit().putBoolean(preferThemedCyclePath.getKey(), true).commit();
	    	}else {
	    		prefs.edit().remove(preferThemedCyclePath.getKey());
	    	}
    	}
    	
    	if(preferMainCyclePath != null) {
	    	if(preferMainCyclePath.isChecked()) {
	    		prefs.edit().putBoolean(preferMainCyclePath.getKey(), true).commit();
	    	}else {
	    		prefs.edit().remove(preferMainCyclePath.getKey());
	    	}
    	}
    	
    	if(preferLeastTrafficCyclePath != null) {
	    	if(preferLeastTrafficCyclePath.isChecked()) {
	    		prefs.edit().putBoolean(preferLeastTrafficCyclePath.getKey(), true).commit();
	    	}else {
	    		prefs.edit().remove(preferLeastTrafficCyclePath.getKey());
	    	}
    	}
    	
    	if(preferPavedCyclePath != null) {
	    	if(preferPavedCyclePath.isChecked()) {
	    		prefs.edit().putBoolean(preferPavedCyclePath.getKey(), true).commit();
	    	}else {
	    		prefs.edit().remove(preferPavedCyclePath.getKey());
	    	}
    	}
    	
    	if(preferSenicCyclePath != null) {
	    	if(preferSenicCyclePath.isChecked()) {
	    		prefs.edit().putBoolean(preferSenicCyclePath.getKey(), true).commit();
	    	}else {
	    		prefs.edit().remove(preferSenicCyclePath.getKey());
	    	}
    	}
    	
    	if(averageCyclingSpeed != null) {
    		prefs.edit().putString(averageCyclingSpeed.getKey(), averageCyclingSpeed.getText()).commit();
    	}
    	
    	if(preferFlatCyclePath != null) {
	    	if(preferFlatCyclePath.isChecked()) {
	    		// The reverse of the load method: checked stores "0" and unchecked stores "100".
	    		prefs.edit().putString(preferFlatCyclePath.getKey(), "0").commit();
	    	}else {
	    		prefs.edit().putString(preferFlatCyclePath.getKey(), "100").commit();
	    	}
    	}
    }
    
    protected void saveEFAOptions() {
    	
    	ProfileManager.getInstance().getCurrentEfaPrefs();

    	if(efaSystems != null) {
    		// Saves the picker's value again, even though its listener already switched the EFA
    		// when it changed.
    		ProfileManager.getInstance().setActiveEfaKey(efaSystems.getValue());
    	}
    }
    
    protected void saveJourneySearchOptions() {
    	
    	SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
    	
    	if(routeType != null) {
    		prefs.edit().putString("routeType", routeType.getValue()).commit();
    	}
    	
    	if(lineRestriction != null) {
    		// This runs after saveMOTOptions, so it replaces the lineRestriction value written
    		// there.
    		prefs.edit().putString("lineRestriction", lineRestriction.getValue()).commit();
    	}
    	
    	if(useRealtime != null) {
    		if(useRealtime.isChecked()) {
    			// Written as 1 or 0, the ints that loadJourneySearchOptions compares against.
    			prefs.edit().putInt("useRealtime", 1).commit();
    		}else {
    			prefs.edit().putInt("useRealtime", 0).commit();
    		}
    	}
    }
    
    protected void saveMiscPreferences() {
    	
    	SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	if(unitOfLength != null) {
    		SharedPreferences prefsUnit = ProfileManager.getInstance().getAppPreferences();
	    	// The unit is stored in the app preferences and also passed straight to
	    	// ProfileManager, so it takes effect without a reload.
	    	prefsUnit.edit().putString("UnitOfLength", unitOfLength.getValue()).commit();
	    	
	    	ProfileManager.getInstance().setUnitOfLength(unitOfLength.getValue());
    	}
    	
    	if(googleAnalytics != null) {
    		if(googleAnalytics.isChecked()) {
    			// One checkbox sets two flags, so Offline.Departures.Enabled always gets the same
    			// "true" or "false" as the analytics flag.
    			ProfileManager.getInstance().setAppPreference("Offline.Departures.Enabled", "true");
    			ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "true");
    		}else {
    			ProfileManager.getInstance().setAppPreference("Offline.Departures.Enabled", "false");
    			ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "false");
    		}
    	}
    	
    	if(mapTileCache != null) {
    		if(mapTileCache.isChecked()) {
    			ProfileManager.getInstance().setAppPreference("AppCache.Enabled", "true");
    		}else {
    			ProfileManager.getInstance().setAppPreference("AppCache.Enabled", "false");
    		}
    	}
    	
    	if(useContacts != null) {
    		if(useContacts.isChecked()) {
    			ProfileManager.getInstance().setAppPreference("UseContacts.Enabled", "true");
    		}else {
    			ProfileManager.getInstance().setAppPreference("UseContacts.Enabled", "false");
    		}
    	}
    	
    	editor.commit();
    }
    
    protected void saveMobilityRestrictions() {
    	
    	SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	// A checked restriction stores true and an unchecked one removes its key;
    	// loadMobilityRestrictions reads a missing key as false.
    	for(CheckBoxPreference cb : mobilityRestrictions) {
    		if(cb.isChecked())
    			editor.putBoolean(cb.getKey(), cb.isChecked());
    		else
    			editor.remove(cb.getKey());
    	}
    	editor.commit();
    }
    
    protected void saveMOTOptions() {
    	
    	SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	// Runs when any train box exists. The first checked box, in the order All, NoICE,
    	// OnlyRegional, NoSurcharge, decides the lineRestriction code. If none is checked,
    	// exclMOT_0 is set to 1, which the load reads back as all four unchecked.
    	if(motTrainAll != null || motTrainNoICE != null || motTrainOnlyRegional != null || motTrainNoSurcharge != null) {
    		if(motTrainAll != null && motTrainAll.isChecked()) {
    			editor.remove("exclMOT_0");
	   			editor.putString("lineRestriction","400");
    		}else if(motTrainNoICE != null && motTrainNoICE.isChecked()) {
    			editor.remove("exclMOT_0");
	   			editor.putString("lineRestriction","401");
    		}else if(motTrainOnlyRegional != null && motTrainOnlyRegional.isChecked()) {
    			editor.remove("exclMOT_0");
	   			editor.putString("lineRestriction","403");
    		}else if(motTrainNoSurcharge != null && motTrainNoSurcharge.isChecked()) {
    			editor.remove("exclMOT_0");
	   			editor.putString("lineRestriction","402");
    		}else {
    			editor.putInt("exclMOT_0", 1);
    		}
    	}
    	
    	// Written only when the taxi box exists, as "true" or "false" to match what the load
    	// reads.
    	if(motDubaiTaxi != null && motDubaiTaxi.isChecked()) {
    		editor.putString("dubaiEnableTaxiTrip","true");
    	}else if(motDubaiTaxi != null && !motDubaiTaxi.isChecked()) {
    		editor.putString("dubaiEnableTaxiTrip","false");
    	}
    	
    	for(CheckBoxPreference cb : motOptions) {
    		// The localised text for the box's key is used as a semicolon-separated list of
    		// preference keys. For "a;b", an unchecked box writes 1 to both a and b, and a checked
    		// one removes both. The load reads the box's own key, so the two only agree when the
    		// list holds that key.
    		String[] mots = I18n.get(cb.getKey()).split(";");
    		for(int i=0;i<mots.length;i++)
	    		if(!cb.isChecked())
	    			editor.putInt(mots[i], 1);
	    		else
	    			editor.remove(mots[i]);
    	}
    	
    	// Feeder keys have the form "<prefKey>_<value>", e.g. "trITDepMOT_101", which stores
    	// "trITDepMOT" = "101". Keys that split into more or fewer than two parts are skipped.
    	// The first checked box stores its value and ends the loop, so later boxes cannot remove
    	// it again.
    	for(CheckBoxPreference cb : feederOptions) {
    		String[] cols = cb.getKey().split("_");
    		if(cols.length == 2) {
    			editor.remove(cols[0]);
    			if(cb.isChecked()) {
    				editor.putString(cols[0], cols[1]);
    				break;
    			}
    		}
    	}
    	
    	// A single commit covers every MOT, taxi and feeder change made through this editor.
    	editor.commit();
    }
    
    protected void savePositioningOptions() {
    	
    	if(this.positioningMode != null) {
    		// Written to the app preferences, matching loadPositioningOptions.
    		ProfileManager.getInstance().getAppPreferences().edit()
    			.putString("positioningMode",positioningMode.getValue()).commit();
    	}
    }
    
    protected void saveAppBehaviourOptions() {
    	
    	if(this.openingScreen != null) {
    		ProfileManager.getInstance().getAppPreferences().edit()
    			.putString("openingScreen",openingScreen.getValue()).commit();
    	}
    }

    protected void saveTicketingOptions() {
    	
    	if(ticketingSystems != null) {
    		SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
    		// TicketingManager writes each category's values into the current EFA preferences,
    		// which were already cleared in onPause.
    		TicketingManager.getInstance().saveSettings(ticketingSystems, prefs);
    	}
    }
    
    protected void saveWalkOptions() {
    	
    	SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();

    	if(walkSpeed != null) {
    		prefs.edit().putString("changeSpeed", walkSpeed.getValue()).commit();
    	}
    	
    	if(walkDuration != null) {
	    	// Relies on the list values being integers, as in saveCycleOptions; a non-numeric
	    	// value throws during onPause.
	    	int value = Integer.parseInt(walkDuration.getValue());
	    	prefs.edit().putInt("trITMOTvalue100", value).commit();
    	}
    	
    	if(useProxFootSearch != null) {
    		prefs.edit().putBoolean("useProxFootSearch", useProxFootSearch.isChecked()).commit();
    	}
    }
}

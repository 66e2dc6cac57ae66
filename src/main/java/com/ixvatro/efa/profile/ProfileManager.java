/*
 * ProfileManager keeps a journey-planner user profile: favorite and recent stops, trips and lines
 * go through profileHelper, and settings live in four SharedPreferences files. One shared instance
 * is built through the Context overloads of getInstance. Building it with initialize true prepares
 * profileHelper, then imports a leftover profile database into it and deletes the database. Trip
 * options exist twice: efaPrefs holds the saved settings and currentEfaPrefs a working copy; init
 * seeds defaults into efaPrefs and copies them over, and commitCurrentPreferences copies back. The
 * working copy feeds the request parameter maps and strings and the changed-settings summary,
 * while notification line flags are saved as Gson JSON in the app preferences.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the profile storage helpers and open preference handles; most methods only delegate to
 * profileHelper or to one of the preference objects, so those must be set up by the constructor
 * before use.
 */
public class ProfileManager {

	/**
	 * Names of the preference files opened in the constructor: MY_PREFERENCES_NAME backs efaPrefs
	 * (saved trip options), CURRENT_PREFERENCES_NAME backs currentEfaPrefs (working copy),
	 * CLIENT_STATE_PREFERENCES_NAME backs appPrefs and HISTORY_LIST_VIA_PREFERENCES_NAME backs
	 * historyViaPrefs.
	 */
	public static final String CLIENT_STATE_PREFERENCES_NAME = "CompanionStatePreferences";
	public static final String HISTORY_LIST_VIA_PREFERENCES_NAME = "HistoryViaPreferences";
	public static final String MY_PREFERENCES_NAME = "MyJPSettings";
	public static final String CURRENT_PREFERENCES_NAME = "CurrentJPSettings";
	
	public static final String FAVORITE_LIST_PREFERENCE_KEY = "FavoriteListPreference";
	public static final String DISRUPTION_FILTER_PREFERENCE_KEY = "DisruptionFilterPreference";
	/**
	 * Key in the app preferences under which updateNotificationLines stores, and
	 * getNotificationLines reads, the JSON map of line flags.
	 */
	public static final String NOTIFICATION_LINE_LIST_PREFERENCE_KEY = "NOTIFICATION_LINE_LIST_PREFERENCE_KEY";

	/**
	 * Assigned only by the getInstance overloads that take a Context; the no-argument overload
	 * never stores what it builds.
	 */
	private static ProfileManager instance = null;
	/**
	 * Caps passed to the removeExcessive calls right after each insert, so the recent ODV, line
	 * and trip lists are trimmed back to 25 entries whenever a 26th is added.
	 */
	private static int MAX_LAST_ODVS = 25;
	private static int MAX_LAST_LINES = 25;
	private static int MAX_LAST_TRIPS = 25;
	private static int MAX_FAVORITE_ODVS = 10;
	private static int MAX_FAVORITE_TRIPS = 10;

	private ProfileFileHelper profileHelper = null;
	private ProfileDBHelper dbHelper = null;
	private SharedPreferences efaPrefs = null;
	private SharedPreferences historyViaPrefs = null;
	private SharedPreferences appPrefs = null;
	private SharedPreferences currentEfaPrefs = null;
	
	private Context context = null;
	private GoogleCloudMessagingManager gcmManager;
	/**
	 * Set to true once updateNotificationLines has written the map; nothing in this class sets it
	 * back to false.
	 */
	public boolean monitoredLinesSynchIsCompleted = false;

	/*
	 * Singleton management
	 */

	public static ProfileManager getInstance() {
		// Without a stored singleton this builds a new manager with no context and initialize
		// false, so its profileHelper and all preference fields stay null, and it is not kept for
		// later calls.
		if (instance != null) {
			return instance;
		}
		return new ProfileManager(null, false);
	}

	/**
	 * Same as the three-argument form with createDatabase true.
	 */
	public static ProfileManager getInstance(Context context) {
		return getInstance(context, true);
	}

	/**
	 * createDatabase matters only on the first call; later calls return the existing instance and
	 * at most fill in a context that was missing.
	 */
	public static ProfileManager getInstance(Context context, boolean createDatabase) {
		if (instance == null) {
			instance = new ProfileManager(context, createDatabase);
		}
		if (instance.context == null) {
			instance.context = context;
		}
		return instance;
	}

	/**
	 * The injected helpers are used only when no instance exists yet; once the singleton is built
	 * they are ignored.
	 */
	public static ProfileManager getInstance(Context context, ProfileFileHelper profileHelper,
			ProfileDBHelper dbHelper) {
		if (instance == null) {
			instance = new ProfileManager(context, true, profileHelper, dbHelper);
		}
		if (instance.context == null) {
			instance.context = context;
		}
		return instance;
	}

	public ProfileManager(Context context, boolean initialize) {
		this(context, initialize, null, null);
	}

	/**
	 * Order matters here: context is stored first because convertDBToFileStorage reads
	 * this.context, and appPrefs is opened before the migration step that calls setAppPreference.
	 */
	public ProfileManager(Context context, boolean initialize, ProfileFileHelper profileHelper, ProfileDBHelper dbHelper) {
		this.context = context;
		if (initialize) {
			if (this.profileHelper == null) {
				if (profileHelper != null)
					this.profileHelper = profileHelper;
				else
					this.profileHelper = new ProfileFileHelper(context, "profile");
				// prepare runs before the database import so the helper can accept the imported
				// entries.
				this.profileHelper.prepare();
			}
			if (dbHelper != null)
				this.dbHelper = dbHelper;
			else
				this.dbHelper = new ProfileDBHelper(context, "profile", 3);
			// Runs on every initialized construction but acts only when the database file is
			// listed; after it is deleted later constructions find nothing to import.
			convertDBToFileStorage(context, this.dbHelper.getDatabaseName());
		}
		// With a null context all four preference handles stay null and the hidden-category
		// migration below is skipped.
		if (context != null) {
			this.efaPrefs = context.getSharedPreferences(MY_PREFERENCES_NAME, Context.MODE_PRIVATE);
			this.currentEfaPrefs = context.getSharedPreferences(CURRENT_PREFERENCES_NAME, Context.MODE_PRIVATE);
			this.appPrefs = context.getSharedPreferences(CLIENT_STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
			this.historyViaPrefs = context.getSharedPreferences(HISTORY_LIST_VIA_PREFERENCES_NAME, Context.MODE_PRIVATE);
		}
		if (this.efaPrefs != null) {
			
			// Moves the hidden POI category list from efaPrefs into the app preferences; removing
			// the old key afterwards makes this happen at most once.
			if (this.efaPrefs.contains("Map.POICategoriesSelection.HiddenCategories"))
			{
				String catList =this.efaPrefs.getString("Map.POICategoriesSelection.HiddenCategories", "");
				this.setAppPreference("Map.POICategoriesSelection.HiddenCategories", catList);
				this.efaPrefs.edit().remove("Map.POICategoriesSelection.HiddenCategories").commit();
			}
			
			
		}
	}

	/**
	 * Import an existing profile database into the file storage and delete the database
	 * 
	 * @param context
	 * @param dbName
	 */
	protected void convertDBToFileStorage(Context context, String dbName) {
		// Scans the app's database list for the exact name dbName plus ".db"; the import finishes
		// before deletion so entries are copied before the file goes away, and a failed delete is
		// only logged, leaving the file to be imported again next time.
		String[] databaseList = this.context.databaseList();
		for (int i = 0; i < databaseList.length; i++) {
			if (databaseList[i].equals(dbName + ".db")) {
				this.dbHelper.prepare();
				this.profileHelper.importFromDataBase(dbHelper);
				if (!this.context.deleteDatabase(dbName + ".db")) {
					MDVLogger.e("ProfileManager", "Could not delete database!");
				} else {
					MDVLogger.d("ProfileManager", "Database deleted!");
				}
			}
		}
	}

	/**
	 * Add departure parameters to a map
	 * 
	 * @param map
	 */
	public void addDepartureParameter(HashMap<String, String> map) {
		// The four fixed flags go in first, then every working-copy setting overwrites or adds its
		// key with its toString form, for example Integer 1 becomes "1" and Boolean true becomes
		// "true".
		map.put("itOptionsActive", "1");
		map.put("ptOptionsActive", "1");
		map.put("imparedOptionsActive", "1");
		map.put("excludedMeans", "checkbox");

		Map<String, Object> prefMap = (Map<String, Object>) currentEfaPrefs.getAll();

		Iterator<String> keys = prefMap.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String nextValue = prefMap.get(key).toString();

			// useProxFootSearch is the only stored setting left out of departure requests.
			if (!key.equals("useProxFootSearch")) {
				map.put(key, nextValue);
			}
		}
	}

	/**
	 * Add trip parameters to a map
	 * 
	 * @param map
	 * @param removeKeys (may be null)
	 */
	public void addTripParameter(HashMap<String, String> map, String[] removeKeys) {
		map.put("itOptionsActive", "1");
		map.put("ptOptionsActive", "1");
		map.put("imparedOptionsActive", "1");
		// Settings_UseIncludedMeans picks whether the checkbox flag is sent as includedMeans or
		// excludedMeans.
		if (AppConfig.getInstance().Settings_UseIncludedMeans)
			map.put("includedMeans", "checkbox");
		else
			map.put("excludedMeans", "checkbox");

		Map<String, Object> prefMap = (Map<String, Object>) currentEfaPrefs.getAll();

		Iterator<String> it = prefMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String nextValue = prefMap.get(key).toString();
			// Unlike addDepartureParameter, every working-copy key is copied here,
			// useProxFootSearch included.
			map.put(key, nextValue);
		}

		// Removal runs after all puts, so removeKeys can also strip the fixed flags and the means
		// flag set at the top.
		if (removeKeys != null) {
			//Remove keys which should be removed explicitly
			for (String key : removeKeys) {
				map.remove(key);
			}
		}
	}

	public void clearFavorites() {
		profileHelper.clearFavoriteOdvs();
		profileHelper.clearFavoriteTrips();
	}

	public void clearTripHistory() {
		profileHelper.clearLastTrips();
	}

	public void clearOdvHistory() {
		profileHelper.clearLastOdvs();
	}

	/**
	 * Clears recent ODVs and trips only; favorites and recent lines stay.
	 */
	public void clearHistory() {
		profileHelper.clearLastOdvs();
		profileHelper.clearLastTrips();
	}

	/**
	 * Because copyPreferences is called with append false, keys missing from the working copy are
	 * also dropped from the saved settings.
	 */
	public void commitCurrentPreferences() {
		this.copyPreferences(currentEfaPrefs, efaPrefs, false);
	}

	/**
	 * Only Boolean, Integer and String values are copied; Long, Float and string-set values are
	 * skipped, and each put commits separately, so a copy is a series of writes rather than one.
	 */
	protected void copyPreferences(SharedPreferences from, SharedPreferences to, boolean append) {
		if (!append) {
			// Delete existing preferences first
			to.edit().clear().commit();
		}
		Map<String, Object> prefMap = (Map<String, Object>) from.getAll();

		Iterator<String> keys = prefMap.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Object nextValue = prefMap.get(key);

			if (nextValue instanceof Boolean) {
				to.edit().putBoolean(key, (Boolean) nextValue).commit();
			} else if (nextValue instanceof Integer) {
				to.edit().putInt(key, (Integer) nextValue).commit();
			} else if (nextValue instanceof String) {
				to.edit().putString(key, nextValue.toString()).commit();
			}
		}
	}

	/**
	 * Falls back to "Efa1" when the stored key is missing, is not a String (the cast throws and is
	 * swallowed), or names no entry in EfaConfigs; for example a stored "Efa3" with only Efa1 and
	 * Efa2 configured gives "Efa1".
	 */
	public String getActiveEfaKey() {
		String key = null;
		
		//Try to get key from last session:
		try {
		   key = (String)GlobalDataManager.getInstance().getGlobalValue("Efa.ActiveSystem.Key");
		} catch (Exception ex)
		{}
		
		if (key == null)
		{
			key = "Efa1";
		}
		else {
			if (!AppConfig.getInstance().EfaConfigs.containsKey(key))
				key = "Efa1";
		}

		return key;
	}

	public AppConfig.EfaConfig getActiveEfa() {
		String key = getActiveEfaKey();
		// Map.get returns null here if even "Efa1" has no entry in EfaConfigs.
		return AppConfig.getInstance().EfaConfigs.get(key);
	}

	/**
	 * Compares each working-copy value's string form with its default and keeps only the differing
	 * ones; keys not named below are never reported, for example exclMOT_5 stored as 1 gives "1",
	 * which differs from "0", so it is kept.
	 */
	public HashMap<String, String> getChangedParameters() {
		HashMap<String, String> changedSettings = new HashMap<String, String>();
		Map<String, Object> prefMap = (Map<String, Object>) this.currentEfaPrefs.getAll();

		Iterator<String> keys = prefMap.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String nextValue = prefMap.get(key).toString();

			//check out parameters and put them into a new map if different from app settings
			if (key.startsWith("exclMOT_")) {
				// Default: all included
				if (!nextValue.equals("0"))
					changedSettings.put(key, nextValue);
			} else if (key.equals("changeSpeed")) {
				// Default: normal
				if (!nextValue.equals("normal"))
					changedSettings.put(key, nextValue);
			} else if (key.equals("trITMOTvalue100")) {
				// Default: Walk time
				if (!nextValue.equals(AppConfig.getInstance().Settings_DefaultMaxWalkTime + "")) {
					changedSettings.put(key, nextValue);
				}
			} else if (key.equals("trITMOTvalue101")) {
				// Default: Cycle time
				if (!nextValue.equals(AppConfig.getInstance().Settings_DefaultMaxCycleTime + "")) {
					changedSettings.put(key, nextValue);
				}
			} else if (key.equals("routeType")) {
				if (!nextValue.equals(AppConfig.getInstance().Settings_DefaultRouteType)) {
					changedSettings.put(key, nextValue);
				}
			} else if (key.equals("lineRestriction")) {
				if (!nextValue.equals(AppConfig.getInstance().Settings_DefaultLineRestriction + "")) {
					changedSettings.put(key, nextValue);
				}
			} else if (key.equals("bikeTakeAlong")) {
				// Default: No, I don't want to take my bike
				if (!nextValue.equals("0") && !nextValue.equals("false")) {
					changedSettings.put(key, nextValue);
				}
			} else if (key.equals("cycleType")) {
				if (!nextValue.equals(AppConfig.getInstance().Settings_DefaultCycleType + "")) {
					changedSettings.put(key, nextValue);
				}
			} else if (key.equals("noSolidStairs")) {
				// Default: All modes are allowed
				if (!nextValue.equals("0") && !nextValue.equals("false")) {
					changedSettings.put(key, nextValue);
				}
			} else if (key.equals("noEscalators")) {
				// Default: All modes are allowed
				if (!nextValue.equals("0") && !nextValue.equals("false")) {
					changedSettings.put(key, nextValue);
				}
			} else if (key.equals("noElevators")) {
				// Default: All modes are allowed
				if (!nextValue.equals("0") && !nextValue.equals("false")) {
					changedSettings.put(key, nextValue);
				}
			} else if (key.equals("wheelchair")) {
				// Default: All modes are allowed
				if (!nextValue.equals("0") && !nextValue.equals("false")) {
					changedSettings.put(key, nextValue);
				}
			} else if (key.equals("useRealtime")) {
				// The boolean default is turned into "1" or "0" before the compare, so a stored
				// "1" matches a true default and is left out.
				if (!nextValue.equals(AppConfig.getInstance().Settings_DefaultUseRealtime ? "1" : "0")) {
					changedSettings.put(key, nextValue);
				}
			}
		}

		return changedSettings;
	}

	/**
	 * Get changed settings text from current trip options
	 */
	public String getChangedSettingsText() {
		//This text will be filled with the changed settings
		String changedSettingsText = "";

		// Reads the changed settings through the shared singleton, not through this object.
		HashMap<String, String> changedSettings = ProfileManager.getInstance().getChangedParameters();
		if (changedSettings.size() > 0) {
			// The result is the label, a space, then items joined by ", "; an empty string is
			// returned when no setting differs from its default.
			changedSettingsText = context.getString(R.string.changed_settings_label) + " ";

			//MOTs
			ArrayList<String> alreadyExcludedMots = new ArrayList<String>();
			// Checks MOT numbers 0 to 198; translations already added or empty are skipped, so two
			// MOT numbers that share a name appear once.
			for (int mot = 0; mot < 199; mot++) {
				String motName = I18n.get("Settings_exclMOT_" + mot);
				if (changedSettings.containsKey("exclMOT_" + mot) && !alreadyExcludedMots.contains(motName) && !"".equals(motName)) {
					changedSettingsText += motName + ", ";
					alreadyExcludedMots.add(motName);
				}
			}


			//Wheelchair & others
			if (changedSettings.containsKey("wheelchair")) {
				changedSettingsText += context.getString(R.string.restriction_need_wheelchair_access) + ", ";
			}
			if (changedSettings.containsKey("noSolidStairs")) {
				changedSettingsText += context.getString(R.string.restriction_no_solid_stairs) + ", ";
			}
			if (changedSettings.containsKey("noEscalators")) {
				changedSettingsText += context.getString(R.string.restriction_no_escalators) + ", ";
			}
			if (changedSettings.containsKey("noElevators")) {
				changedSettingsText += context.getString(R.string.restriction_no_elevators) + ", ";
			}

			//Bicycle Type
			if (changedSettings.containsKey("cycleType")) {
				String cycleType = changedSettings.get("cycleType");
				// Only the values 100, 101 and 102 add text; any other cycle type adds nothing.
				if (cycleType.equals("100")) {
					changedSettingsText += context.getString(R.string.cycle_type_100) + ", ";
				} else if (cycleType.equals("101")) {
					changedSettingsText += context.getString(R.string.cycle_type_101) + ", ";
				} else if (cycleType.equals("102")) {
					changedSettingsText += context.getString(R.string.cycle_type_102) + ", ";
				}
			}
			if (changedSettings.containsKey("bikeTakeAlong")) {
				changedSettingsText += context.getString(R.string.bike_take_along) + ", ";
			}

			//Lines
			if (changedSettings.containsKey("lineRestriction")) {
				String lineRestriction = changedSettings.get("lineRestriction");
				if (lineRestriction.equals("400")) {
					changedSettingsText += context.getString(R.string.all_lines) + ", ";
				} else if (lineRestriction.equals("401")) {
					changedSettingsText += context.getString(R.string.all_lines_without_ice) + ", ";
				} else if (lineRestriction.equals("402")) {
					changedSettingsText += context.getString(R.string.traffic_without_extra_fares) + ", ";
				} else if (lineRestriction.equals("403")) {
					changedSettingsText += context.getString(R.string.local_traffic_only) + ", ";
				}
			}

			//Criteria
			if (changedSettings.containsKey("routeType")) {
				String routeType = changedSettings.get("routeType");
				if (routeType.equals("LEASTTIME")) {
					changedSettingsText += context.getString(R.string.least_time) + ", ";
				} else if (routeType.equals("LEASTINTERCHANGE")) {
					changedSettingsText += context.getString(R.string.least_interchange) + ", ";
				} else if (routeType.equals("LEASTWALKING")) {
					changedSettingsText += context.getString(R.string.least_walking) + ", ";
				} else if (routeType.equals("LEASTCOST")) {
					changedSettingsText += context.getString(R.string.least_cost) + ", ";
				}
			}

			//Cycle time
			if (changedSettings.containsKey("trITMOTvalue101")) {
				String cycleTime = changedSettings.get("trITMOTvalue101");
				changedSettingsText += context.getString(R.string.cycle_time_title) + " " + cycleTime + ", ";
			}
			//Walk time
			if (changedSettings.containsKey("trITMOTvalue100")) {
				String walkTime = changedSettings.get("trITMOTvalue100");
				changedSettingsText += context.getString(R.string.walk_time_title) + " " + walkTime + ", ";
			}
			//Walk speed
			if (changedSettings.containsKey("changeSpeed")) {
				// The walk speed title is added even when the value is none of slow, normal or
				// fast, in which case no value text follows it.
				changedSettingsText += context.getString(R.string.walk_speed_title) + " ";
				String changeSpeed = changedSettings.get("changeSpeed");
				if (changeSpeed.equals("slow")) {
					changedSettingsText += context.getString(R.string.slow) + ", ";
				} else if (changeSpeed.equals("normal")) {
					changedSettingsText += context.getString(R.string.normal) + ", ";
				} else if (changeSpeed.equals("fast")) {
					changedSettingsText += context.getString(R.string.fast) + ", ";
				}
			}

			//UseRealtime
			if (changedSettings.containsKey("useRealtime")) {
				
				String useRealTime = changedSettings.get("useRealtime");
				// Any value other than "1" is described as without realtime.
				if (useRealTime.equals("1")) {
					changedSettingsText += I18n.get("ChangedSettings.WithRealtime") + ", ";
				} else {
					changedSettingsText += I18n.get("ChangedSettings.WithoutRealtime") + ", ";
				}
			}


			//Remove last ", " if exist
			if (changedSettingsText.length() > 0 && changedSettingsText.endsWith(", ")) {
				changedSettingsText = changedSettingsText.substring(0, changedSettingsText.length() - 2);
			}
		}
		return changedSettingsText;
	}

	/**
	 * Builds a query-string form of the fixed flags plus every working-copy setting,
	 * useProxFootSearch included; each pair ends with "&", so the result has a trailing "&", and
	 * keys and values are not URL-encoded.
	 */
	public String getDepartureParameterString() {
		String returnedString = "";
		returnedString += "itOptionsActive=1&";
		returnedString += "ptOptionsActive=1&";
		returnedString += "imparedOptionsActive=1&";
		returnedString += "excludedMeans=checkbox&";

		Map<String, Object> prefMap = (Map<String, Object>) currentEfaPrefs.getAll();

		Iterator<String> keys = prefMap.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String nextValue = prefMap.get(key).toString();
			returnedString += key + "=" + nextValue + "&";
		}
		return returnedString;
	}

	public ArrayList<FavoriteOdv> getFavoriteOdvs() {
		return profileHelper.getFavoriteOdvs();
	}

	public ArrayList<FavoriteConnection> getFavoriteTrips() {
		return profileHelper.getFavoriteTrips();
	}

	public SharedPreferences getAppPreferences() {
		return appPrefs;
	}

	public ArrayList<Line> getLastLines() {
		return profileHelper.getLastLines();
	}

	public ArrayList<Odv> getLastOdvs() {
		return profileHelper.getLastOdvs();
	}

	public ArrayList<Connection> getLastTrips() {
		return profileHelper.getLastTrips();
	}

	public String getMobileCommunityID() {
		String userID = appPrefs.getString("MobileCommunityUserID", null);
		return userID;
	}

	/**
	 * Returns -1 when the preference is missing or not a number, since Integer.parseInt throws
	 * NumberFormatException for null as well as for bad text.
	 */
	public int getMobileCommunityPermits(){
		String mobileCommunityPermits = getAppPreference("MobileCommunityPermits");
		int permits = -1;
		try{
			permits = Integer.parseInt(mobileCommunityPermits);
		}
		catch(NumberFormatException ex){
			//ignore
		}
		return permits;
	}
	public SharedPreferences getEfaPreferences() {
		return efaPrefs;
	}

	public SharedPreferences getHistoryPreferences() {
		return historyViaPrefs;
	}

	public SharedPreferences getCurrentEfaPrefs() {
		return currentEfaPrefs;
	}

	public String getAppPreference(String key) {
		return appPrefs.getString(key, null);
	}

	public String getAppPreference(String key, String defaultValue) {
		return appPrefs.getString(key, defaultValue);
	}

	/**
	 * Produces the same text as getDepartureParameterString and always sends excludedMeans,
	 * whatever Settings_UseIncludedMeans says.
	 */
	public String getTripParameterString() {
		String returnedString = "";
		returnedString += "itOptionsActive=1&";
		returnedString += "ptOptionsActive=1&";
		returnedString += "imparedOptionsActive=1&";
		returnedString += "excludedMeans=checkbox&";

		Map<String, Object> prefMap = (Map<String, Object>) currentEfaPrefs.getAll();

		Iterator<String> keys = prefMap.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String nextValue = prefMap.get(key).toString();
			returnedString += key + "=" + nextValue + "&";
		}
		return returnedString;
	}

	public boolean hasAppPreference(String key) {
		return appPrefs.contains(key);
	}

	/**
	 * Seeds defaults into the saved efaPrefs only where a key is absent, so choices already saved
	 * survive, then finishes by copying the saved settings into the working copy.
	 */
	public void init() {
		//Preselect disabled MOTs in the current preferences
		String disabledMots = AppConfig.getInstance().Mot_DefaultExcluded;
		if (disabledMots != null) {
			// The configured list is split on commas with no trimming, so "5,7" writes exclMOT_5
			// and exclMOT_7 as 1.
			String[] motArray = disabledMots.split(",");
			for (int i = 0; i < motArray.length; i++) {
				if (!this.efaPrefs.contains("exclMOT_" + motArray[i])) {
					this.efaPrefs.edit().putInt("exclMOT_" + motArray[i], 1).commit();
				}
			}
		}

		//Preselect maximum walk time in the current preferences
		if (!this.efaPrefs.contains("trITMOTvalue100") && AppConfig.getInstance().Settings_DefaultMaxWalkTime >= 0) {
			this.efaPrefs.edit().putInt("trITMOTvalue100", AppConfig.getInstance().Settings_DefaultMaxWalkTime).commit();
		}

		//Preselect the default line restriction in the current preferences
		if (!this.efaPrefs.contains("lineRestriction") && AppConfig.getInstance().Settings_DefaultLineRestriction >= 0) {
			this.efaPrefs.edit().putString("lineRestriction", AppConfig.getInstance().Settings_DefaultLineRestriction + "").commit();
		}

		//Pre select walking speed in current preferences
		if (!efaPrefs.contains("changeSpeed")) {
			efaPrefs.edit().putString("changeSpeed", "normal").commit();
		}

		//Preselect routeType in the current preferences
		if (!this.efaPrefs.contains("routeType") && AppConfig.getInstance().Settings_DefaultRouteType != null
				&& AppConfig.getInstance().Settings_DefaultRouteType.length() > 0) {
			this.efaPrefs.edit().putString("routeType", AppConfig.getInstance().Settings_DefaultRouteType).commit();
		}

		//Initialize cache flag if not already present
		if (!appPrefs.contains("AppCache.Enabled")) {
			this.appPrefs.edit().putString("AppCache.Enabled", "true").commit();
		}

		//Init useProxFootSearch if not present
		if (!efaPrefs.contains("useProxFootSearch")) {
			efaPrefs.edit().putBoolean("useProxFootSearch", AppConfig.getInstance().Settings_DefaultUseProxFootSearch).commit();
		}

		//Initialize push messaging
		if (AppConfig.getInstance().GCM_SenderId != null) {
			this.gcmManager = GoogleCloudMessagingManager.getInstance(context);
		}

		// Copies the stored unit into the global config, with "m" when none is stored.
		AppConfig.getInstance().App_UnitOfLength = appPrefs.getString("UnitOfLength", "m");

		//set default of contact usage:
		if (!getInstance().hasAppPreference("UseContacts.Enabled")) {
			if (AppConfig.getInstance().Settings_DefaultUseContacts) {
				getInstance().setAppPreference("UseContacts.Enabled", "true");
			} else {
				getInstance().setAppPreference("UseContacts.Enabled", "false");
			}
		}

		// Must run last so the working copy picks up all the defaults written above.
		this.resetCurrentPreferences();
	}

	public boolean isFavoriteOdv(Odv odv) {
		return profileHelper.containsFavoriteOdv(odv);
	}

	public boolean isFavoriteTrip(Connection conn) {
		return profileHelper.containsFavoriteTrip(conn);
	}

	public boolean isLastTrip(Connection connection) {
		return profileHelper.isLastTrip(connection);
	}

	/**
	 * A MOT counts as excluded only when its working-copy int is exactly 1; a missing key reads as
	 * 0, so the MOT is allowed.
	 */
	public boolean isMOTAllowed(int mot) {
		boolean allowed = false;
		String prefString = "exclMOT_" + mot;
		boolean excluded = (currentEfaPrefs.getInt(prefString, 0) == 1) ? true : false;
		allowed = !excluded;
		return allowed;
	}

	public void removeFavoriteOdv(Odv odv) {
		profileHelper.removeFavoriteOdv(odv);
	}

	public void removeFavoriteOdv(FavoriteOdv fav) {
		profileHelper.removeFavoriteOdv(fav);
	}

	public void removeFavoriteTrips(FavoriteConnection conn) {
		profileHelper.removeFavoriteTrip(conn);
	}

	public void removeLastLine(Line line) {
		profileHelper.removeLastLine(line);
	}

	public void removeLastOdv(Odv fav) {
		profileHelper.removeLastOdv(fav);
	}

	public void removeLastTrips(Connection conn) {
		profileHelper.removeLastTrip(conn);
	}

	public void removeMobileCommunityID() {
		appPrefs.edit().remove("MobileCommunityUserID").commit();
	}

	public void removeEfaPreference(String key) {
		efaPrefs.edit().remove(key).commit();
	}

	public void removeAppPreference(String key) {
		appPrefs.edit().remove(key).commit();
	}

	public void resetCurrentPreferences() {
		this.copyPreferences(efaPrefs, currentEfaPrefs, false);
	}

	public void setActiveEfaKey(String key) {
		GlobalDataManager.getInstance().saveGlobalValue( "Efa.ActiveSystem.Key", key);
	}

	public void setMobileCommunityID(String userID) {
		appPrefs.edit().putString("MobileCommunityUserID", userID).commit();
	}

	/**
	 * Writes only when the new value's string differs from the stored one, for example a stored
	 * "3" and a call with 3 cause no write.
	 */
	public void setMobileCommunityPermits(int mobileCommunityPermits){

		String strValue = String.valueOf(mobileCommunityPermits);
		String mobileCommunityUserPermissions = getAppPreference("MobileCommunityPermits");

		if (mobileCommunityUserPermissions != null) {
			if(mobileCommunityUserPermissions.equals(strValue)){
				strValue = null; // don't overwrite same value
			}
		}
		if(strValue!=null){
			setAppPreference("MobileCommunityPermits",strValue);
		}
	}
	/**
	 * Returns the commit result; a value of any other type, null included, writes nothing and
	 * returns false.
	 */
	public boolean setEfaPreference(String key, Object value) {
		boolean commit = false;
		if (value instanceof Boolean) {
			commit = efaPrefs.edit().putBoolean(key, (Boolean) value).commit();
		} else if (value instanceof String) {
			commit = efaPrefs.edit().putString(key, (String) value).commit();
		} else if (value instanceof Integer) {
			commit = efaPrefs.edit().putInt(key, (Integer) value).commit();
		} else if (value instanceof Long) {
			commit = efaPrefs.edit().putLong(key, (Long) value).commit();
		} else if (value instanceof Float) {
			commit = efaPrefs.edit().putFloat(key, (Float) value).commit();
		}
		return commit;
	}

	public void setAppPreference(String key, String value) {
		// A null key is refused with an exception before anything is written.
		if(key==null){
			throw new IllegalStateException("A null key will corrupt the preference file!");
		}
		appPrefs.edit().putString(key, value).commit();
	}

	public void setUnitOfLength(String value) {
		AppConfig.getInstance().App_UnitOfLength = value;
	}

	public void updateFavoriteOdv(Odv odv, String label) {
		// ODVs tagged DONT_SAVE_IN_PROFILE are never stored as favorites.
		if (!odv.getTags().contains("DONT_SAVE_IN_PROFILE")) {
			FavoriteOdv favOdv = new FavoriteOdv(odv);
			favOdv.setLabel(label);
			profileHelper.insertOrUpdateFavoriteOdv(favOdv);
		}
	}

	public void updateFavoriteOdvs(ArrayList<FavoriteOdv> favList) {
		profileHelper.replaceFavoriteOdvs(favList);
	}

	public void updateFavoriteTrip(Odv from, Odv to, List<ViaPoint> vias, String label) {
		Odv fromOdv = from;
		// A current-position start is stored from a copy with coordinates 0.0, 0.0, so no fixed
		// point is saved and the caller's ODV is not changed; this method does not check the
		// DONT_SAVE_IN_PROFILE tag.
		if (from.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			fromOdv = from.copy();
			fromOdv.setCoords(0.0, 0.0);
		}
		FavoriteConnection favConn = new FavoriteConnection(fromOdv, to, vias, label);
		profileHelper.insertOrUpdateFavoriteTrip(favConn);
	}

	public void updateFavoriteTrips(ArrayList<FavoriteConnection> trips) {
		profileHelper.replaceFavoriteTrips(trips);
	}

	public void updateLastLine(Line line) {
		// Insert first, then trim, so the new line stays within the 25 entries kept.
		profileHelper.insertOrUpdateLastLine(line);
		profileHelper.removeExcessiveLastLines(MAX_LAST_LINES);
	}

	/**
	 * Tagged ODVs are skipped entirely, so they neither enter the list nor trigger trimming.
	 */
	public void updateLastOdv(Odv odv) {
		if (!odv.getTags().contains("DONT_SAVE_IN_PROFILE")) {
			profileHelper.insertOrUpdateLastOdv(odv);
			profileHelper.removeExcessiveLastOdvs(MAX_LAST_ODVS);
		}
	}

	public void updateLastTrip(Odv from, Odv to, List<ViaPoint> vias) {
		// A null or empty via list takes the plain path; otherwise the via-aware path stores the
		// vias with the trip.
		if (vias != null && vias.size() > 0)
			this.updateLastTripWithVias(from, to, vias);
		else
			this.updateLastTrip(from, to);
	}
	
	/**
	 * A null start falls back to a copy of the global current ODV; the trip is saved only when
	 * neither end is tagged DONT_SAVE_IN_PROFILE.
	 */
	public void updateLastTrip(Odv from, Odv to) {
		Odv fromOdv = from;
		if (fromOdv == null)
			fromOdv = GlobalDataManager.getInstance().getCurrentOdv().copy();
		if (!fromOdv.getTags().contains("DONT_SAVE_IN_PROFILE") && !to.getTags().contains("DONT_SAVE_IN_PROFILE")) {
			// A current-position start is saved from a copy with its coordinates set to 0.0, 0.0,
			// so the stored trip carries no fixed point.
			if (fromOdv.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
				fromOdv = fromOdv.copy();
				fromOdv.setCoords(0.0, 0.0);
			}
			Connection conn = new Connection(fromOdv, to);
			profileHelper.insertOrUpdateLastTrip(conn);
			profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
		}
	}

	public void updateLastTripWithVias(Odv from, Odv to, List<ViaPoint> vias) {
		Odv fromOdv = from;
		if (fromOdv == null)
			fromOdv = GlobalDataManager.getInstance().getCurrentOdv().copy();
		// Like updateLastTrip, the trip is skipped when either end is tagged DONT_SAVE_IN_PROFILE.
		if (fromOdv.getTags().contains("DONT_SAVE_IN_PROFILE") || to.getTags().contains("DONT_SAVE_IN_PROFILE"))
			return;
		// Same coordinate reset as updateLastTrip, done on a copy so the given ODV is not changed.
		if (fromOdv.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			fromOdv = fromOdv.copy();
			fromOdv.setCoords(0.0, 0.0);
		}
		Connection conn = new Connection(fromOdv, to);
		// The vias are appended to the new connection's own via list before it is saved, then the
		// trip list is trimmed to 25.
		if (vias != null) {
			conn.getVias().addAll(vias);
		}
		profileHelper.insertOrUpdateLastTrip(conn);
		profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
	}

	/**
	 * Synchronized so concurrent saves do not interleave; Line keys are turned into strings
	 * because Gson stores map keys as text.
	 */
	public synchronized void updateNotificationLines(HashMap<Line,Boolean> notificationLines) {
		SharedPreferences sharedPref = getAppPreferences();

		//Create a serializable key mapping
		HashMap<String,Boolean> mapToSave = new HashMap<>();
		for(Line line : notificationLines.keySet()){
			//Define serviceId = NET:BRANCH+LINEID
			String serviceId = line.getNet() + ":" + line.getBranch() + line.getId();
			mapToSave.put(serviceId,notificationLines.get(line));
		}

		Type genericType = new TypeToken<HashMap<String, Boolean>>() {}.getType();
		Gson gson = new Gson();
		String serializedHashMap = gson.toJson(mapToSave, genericType);

		// The whole map is replaced on every call; lines missing from the argument lose their
		// stored flag.
		sharedPref.edit().putString(NOTIFICATION_LINE_LIST_PREFERENCE_KEY, serializedHashMap).commit();
		monitoredLinesSynchIsCompleted = true;
	}

	/**
	 * Returns null when nothing is stored or the global line list is null; otherwise every known
	 * line is mapped to its stored flag, with null for lines not in the saved map, and saved ids
	 * matching no known line are dropped.
	 */
	public HashMap<Line,Boolean> getNotificationLines() {

		HashMap<Line,Boolean> notificationLinesList = null;
		Gson gson = new Gson();
		Type genericType = new TypeToken<HashMap<String, Boolean>>() {}.getType();

		final SharedPreferences preferences = getAppPreferences();
		String hashMapString = preferences.getString(NOTIFICATION_LINE_LIST_PREFERENCE_KEY, "");
		if("".equals(hashMapString)){
			Log.e("KA","Notification Lines are NULL!!!");
		}
		else{
			// The TypeToken keeps Gson from reading the JSON back as a raw map, so the values come
			// back as Boolean.
			HashMap<String,Boolean> mapToRestore = gson.fromJson(hashMapString, genericType);

			ArrayList<Line> lines = GlobalDataManager.getInstance().getLines();
			if(lines!=null){
				notificationLinesList = new HashMap<>();
				for(Line line : lines){
					//Create serviceId: NET:BRANCH+LINEID
					String serviceId = line.getNet() + ":" + line.getBranch() + line.getId();
					notificationLinesList.put(line, mapToRestore.get(serviceId));
				}
			}
		}

		return notificationLinesList;
	}

}

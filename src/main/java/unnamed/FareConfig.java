/*
 * Holds one fare configuration for the whole process, parsed from a JSON document kept in the
 * local tariff database. getInstance creates the single instance, remembers the first context, and
 * on request loads the tariff whose id is stored under ACTIVE_KVP in the "HTD" preferences.
 * loadFromJson resets the parsed state and fills six parameter categories, indexes 0 to 5 (ts,
 * area, time, user, comf, qual), into itemsByType and itemCounts. It then parses illegal
 * combinations, screen-2 items, word lists, top sellers, the addConfig block and AGB entries, in
 * that order. Selections travel as long bit masks where bit n stands for item n of a category;
 * getSelectedNames, getSelectionLabel and completeCombination decode them.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached only through getInstance, because the constructor is private.
 */
public class FareConfig {
	/**
	 * Created on the first getInstance call and then kept for the rest of the process.
	 */
	private static FareConfig instance = null;

	/**
	 * Set only when the instance is first created, so contexts passed to later getInstance calls
	 * are not stored here; parseWordlists and storeDefaultLocation use it.
	 */
	private static Context context = null;
	private static final String logTag = FareConfig.class.getName();
	/**
	 * Becomes true only when loadFromJson reaches its end without a JSONException, and getInstance
	 * keeps trying to load while it is false.
	 */
	private boolean loaded = false;
	/**
	 * Boxed Integers, so isValidCode can use contains with an autoboxed int and equals compares
	 * the values.
	 */
	private static final Collection validCodes = Arrays.asList(
			new Integer[] {38,39,40,41,42,43, 44,46,47,48,49,50,51,54,55,57,58,59,60,61,155,156,6015,6222});

	/**
	 * Screen2Item objects in JSON order, appended by parseScreen2; reset replaces the vector
	 * before each parse.
	 */
	private Vector screen2Items = new Vector();
	/**
	 * Maps category index 0 to 5 to a Vector of TicketProperties, where an item's position in the
	 * vector equals its index and its bit number.
	 */
	private HashMap<Integer, Vector> itemsByType = new HashMap();
	/**
	 * Number of JSON items per category, read first because every per-category array and loop is
	 * sized from it.
	 */
	private int[] itemCounts = new int[6];
	private int[] itemLimits = new int[6];
	
	private int illegalCount = 0;
	/**
	 * One row per "illegal.combi" entry, with columns 0 to 5 in category order and -1 for any
	 * missing key.
	 */
	private long[][] illegalCombos = null;
	/**
	 * Indexed [ts item][slot], with slot 0 from "ort", 1 from "id" and 2 from "hst"; the two
	 * arrays below use the same layout.
	 */
	private String[][] fromLabels = null;
	private String[][] fromWordlists = null;
	private int[][] fromBehaviours = null;
	/**
	 * One entry per ts item, taken from that item's optional "ident" parameter.
	 */
	private String[] identWordlists = null;
	private int[] identBehaviours = null;
	/**
	 * Row per ts item with 12 slots: ts, area, time, user, comf, qual, vfd, from, to, zone, ident,
	 * route.
	 */
	private String[][] paramTitles = null;
	private InfoEntry infoEntry = null;
	private String textBeforeBuy = null;
	private PsaParams[] psaItems = null;
	private VbaConfig[] vbaItems = null;
	private HsmConfig[] hstmonItems = null;
	private DirectPaymentList directPayment = null;
	/**
	 * Cleared and refilled by parseTopSellers; getTopSellers hands out this same list, so callers
	 * see later reloads.
	 */
	private List topSellers = new ArrayList();
	/**
	 * MessageEntry objects keyed by their getId value, replaced as a whole by parseMessages.
	 */
	private HashMap messages = new HashMap();
	/**
	 * Read before the screen-2 items are parsed, because it is the fallback for any item without
	 * an "agb" key.
	 */
	private int defaultAgb = 1;
	/**
	 * AgbInfo objects keyed by getType; a later entry with the same type replaces an earlier one.
	 */
	private HashMap agbs = new HashMap();
	
	private int configId = 0;
	private String configName = "";
	private String configVersion = "";
	private String configUrl = "";
	private int functions = 0;


	private FareConfig() {
	}
	
	public static FareConfig getInstance(Context context) {
		return getInstance(context, true);
	}

	/**
	 * The instance is built once and the load is attempted only while nothing has loaded yet and
	 * the database holds at least one tariff. With loadConfig false the instance may come back
	 * empty, with no items.
	 */
	public static FareConfig getInstance(Context context, boolean loadConfig) {
		if (instance == null) {
			instance = new FareConfig();
			FareConfig.context = context;
		}
		if (loadConfig) {
			// Once loaded is true no reload happens here; a new tariff has to go through
			// loadFromJson directly.
			if (!instance.loaded && HandyTicketDatabase.getInstance(context).countTarife()>0 )
				instance.loaded = instance.loadActiveConfig(context);
		}
		return instance;
	}

	public static boolean isValidCode(int serviceCode) {
		return validCodes.contains(serviceCode);
	}
	
	/**
	 * Parses the value with GlobalUtils.parseInt and asks the directPayment entry of the given
	 * type whether that number is within its limit, so directPayment must have been set by
	 * parseAddConfig first.
	 */
	private boolean checkDirectPayment(String type, String value) {
		return directPayment.getPayment(type).isWithinLimit(GlobalUtils.parseInt(value));
	}

	/**
	 * Returns false when no ACTIVE_KVP id is stored (-1), when the database has no record for it,
	 * or when loading throws. Any exception is swallowed, so the caller only sees the false
	 * result.
	 */
	private boolean loadActiveConfig(Context context) {
		boolean retval = false;
		Log.i(logTag, "init");
		SharedPreferences settings = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
		int kvpId = settings.getInt("ACTIVE_KVP", -1);
		if (kvpId != -1) {
			// DownloadSettings gets the active id before the record is fetched, even if loading
			// then fails.
			DownloadSettings.kvpId = kvpId;
			KvpRecord kvp = HandyTicketDatabase.getInstance(context).getTarif(kvpId);
			if (kvp != null) {
				try {
					// loadFromJson handles JSONException itself, so success is read from the
					// loaded flag and not from an exception.
					instance.loadFromJson(kvp.getXmlData());
					if (instance.loaded) {
						// The instance is registered with FragmentRouter only after a complete,
						// successful parse.
						FragmentRouter.setDataManager(instance);
						retval = true;
					}
				} catch (Exception e) {	 }
			}
		}
		return retval;
	}

	/**
	 * Clears the per-load state before a new parse. topSellers, messages and infoEntry are cleared
	 * or replaced by their own parse methods instead of here.
	 */
	private void reset() {
		screen2Items = new Vector();
		itemsByType = new HashMap();
		itemCounts = new int[6];
		itemLimits = new int[6];
		configId = 0;
		configName = "";
		configVersion = "";
		illegalCount = 0;
		illegalCombos = null;
		fromLabels = null;
		fromWordlists = null;
		identWordlists = null;
		fromBehaviours = null;
		identBehaviours = null;
		functions = 0;
		textBeforeBuy = null;
		psaItems = null;
		vbaItems = null;
		hstmonItems = null;
		paramTitles = null;
	}

	/**
	 * Types 0 to 5 return the parsed item count, types 6 and 11 return 0, types 7 to 10 keep the
	 * starting value 10, and any other value returns -1; for example getItemCount(8) gives 10.
	 */
	public int getItemCount(int paramType) {
		int retval = 10;
		switch (paramType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				retval = itemCounts[paramType];
				break;
			case 6:
				retval = 0;
				break;
			case 7:
			case 8:
			case 9:
			case 10:
				break;
			case 11:
				retval = 0;
				break;
			default:
				retval = -1;
		}
		return retval;
	}

	/**
	 * The first argument selects the ts item's row and the second the slot 0 to 11, so
	 * getParamTitle(2, 3) gives the user title of ts item 2.
	 */
	public String getParamTitle(int paramType, int parameter) {
		return paramTitles[paramType][parameter];
	}

	/**
	 * Returns null for any key that parsing did not fill, that is anything outside 0 to 5 or any
	 * key before a load.
	 */
	public Vector getItems(int paramType) {
		return itemsByType.get(paramType);
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException when the index is outside the
	 * category's items.
	 */
	public TicketProperties getItem(int paramType, int parameter) {
		return (TicketProperties) getItems(paramType).elementAt(parameter);
	}

	public static Collection getValidCodes() {
		return validCodes;
	}

	/**
	 * Parses the code as an int, so a non-numeric string throws NumberFormatException. It then
	 * returns the position of the first ts item whose count field equals that code, or -1 when
	 * none does.
	 */
	public int indexOfCode(String serviceCode) {
		int retval = -1;
		int code = Integer.parseInt(serviceCode);
		for (int i = 0; i < getItems(0).size(); i++) {
			if (getItem(0, i) != null) {
				int itemId = getItem(0, i).count;
				if (itemId == code) {
					retval = i;
					break;
				}
			}
		}
		return retval;
	}

	/**
	 * instanceData must be at least 50 characters long, because the log line takes its first 50. A
	 * shorter string throws StringIndexOutOfBoundsException, which the JSONException handler does
	 * not catch.
	 */
	public void loadFromJson(String instanceData) {
		Log.i(logTag, "initFromString: " + instanceData.substring(0,50)+"...");
		try {
			JSONObject root = new JSONObject(instanceData);
			// reset runs only after the text has parsed as JSON, so malformed text leaves the
			// previous configuration in place. A failure further down leaves the state partly
			// filled and loaded unchanged.
			reset();
		
			// Each category object and its "item" array are required, so a missing one raises
			// JSONException and aborts the whole load.
			itemCounts[0] = root.getJSONObject("ts").getJSONArray("item").length();
			itemCounts[1] = root.getJSONObject("area").getJSONArray("item").length();
			itemCounts[2] = root.getJSONObject("time").getJSONArray("item").length();
			itemCounts[3] = root.getJSONObject("user").getJSONArray("item").length();
			itemCounts[4] = root.getJSONObject("comf").getJSONArray("item").length();
			itemCounts[5] = root.getJSONObject("qual").getJSONArray("item").length();
		
			configId = root.getInt("id");
			configName = root.getString("name");
			configVersion = root.getString("version");
			// Must be set before parseScreen2 runs, and configId must be set before
			// parseWordlists, because both read these fields.
			defaultAgb = JsonHelper.optInt(root, "defaultAGB", 1);
		
			// Sized by the ts count, so these arrays line up index for index with itemsByType
			// entry 0.
			fromLabels = new String[itemCounts[0]][3];
			fromBehaviours = new int[itemCounts[0]][3];
			fromWordlists = new String[itemCounts[0]][3];
			paramTitles = new String[itemCounts[0]][];
			identWordlists = new String[itemCounts[0]];
			identBehaviours = new int[itemCounts[0]];

			JSONObject tsObj = root.getJSONObject("ts");
			Vector tsItems = new Vector(itemCounts[0]);
			JSONArray tsArray = tsObj.getJSONArray("item");
			for (int ts = 0; ts < itemCounts[0]; ts++) {
				JSONObject currentItem = tsArray.getJSONObject(ts);
				String label = currentItem.getString("name");
				String tv = currentItem.getString("tv");
				int pv = currentItem.getInt("pv");
				// Missing bit-mask keys become -1L, a value with every bit set.
				long area = JsonHelper.optLong(currentItem, "area", -1L);
				long time = JsonHelper.optLong(currentItem, "time", -1L);
				long user = JsonHelper.optLong(currentItem, "user", -1L);
				long comf = JsonHelper.optLong(currentItem, "comf", -1L);
				long qual = JsonHelper.optLong(currentItem, "qual", -1L);
				String tbURL = "";
				// check if there's a ts-specific fare conditions link
				if (currentItem.has("tarifbestimmungen")) {
					try {
						tbURL = currentItem.getJSONObject("tarifbestimmungen").getString("url");
					} catch (JSONException je) {}
				}
				TicketProperties ti = new TicketProperties(ts, label, tv, pv, 
						area, time, user, comf, qual, tbURL);
			
				JSONObject paramObj = currentItem.getJSONObject("params");
			
				// Each slot takes the params entry's "title", or the fallback text when that entry
				// or its title is absent.
				paramTitles[ts] = new String[12];
				paramTitles[ts][0] = JsonHelper.optNestedString(paramObj, "ts", "title", "missing default");
				paramTitles[ts][1] = JsonHelper.optNestedString(paramObj, "area", "title", "missing default");
				paramTitles[ts][2] = JsonHelper.optNestedString(paramObj, "time", "title", "missing default");
				paramTitles[ts][3] = JsonHelper.optNestedString(paramObj, "user", "title", "Nutzer");
				paramTitles[ts][4] = JsonHelper.optNestedString(paramObj, "comf", "title", "Komfort");
				paramTitles[ts][5] = JsonHelper.optNestedString(paramObj, "qual", "title", "Qualität");
				paramTitles[ts][6] = JsonHelper.optNestedString(paramObj, "vfd", "title", "Gültig ab");
				paramTitles[ts][7] = JsonHelper.optNestedString(paramObj, "from", "title", "missing default");
				paramTitles[ts][8] = JsonHelper.optNestedString(paramObj, "to", "title", "missing default");
				paramTitles[ts][9] = JsonHelper.optNestedString(paramObj, "zone", "title", "missing default");
				paramTitles[ts][10] = JsonHelper.optNestedString(paramObj, "ident", "title", "Identifikator");
				paramTitles[ts][11] = JsonHelper.optNestedString(paramObj, "route", "title", "Route über");
			
				// "from" and its "ort", "id" and "hst" objects, each with label, behaviour and
				// wordlist, are required; any missing key aborts the load.
				JSONObject fromObj = paramObj.getJSONObject("from");
				fromLabels[ts][0] = fromObj.getJSONObject("ort").getString("label");
				fromBehaviours[ts][0] = fromObj.getJSONObject("ort").getInt("behaviour");
				fromWordlists[ts][0] = fromObj.getJSONObject("ort").getString("wordlist");
				fromLabels[ts][1] = fromObj.getJSONObject("id").getString("label");
				fromBehaviours[ts][1] = fromObj.getJSONObject("id").getInt("behaviour");
				fromWordlists[ts][1] = fromObj.getJSONObject("id").getString("wordlist");
				fromLabels[ts][2] = fromObj.getJSONObject("hst").getString("label");
				fromBehaviours[ts][2] = fromObj.getJSONObject("hst").getInt("behaviour");
				fromWordlists[ts][2] = fromObj.getJSONObject("hst").getString("wordlist");
			
				// "ident" is optional: when it is absent, behaviour becomes 0 and the wordlist an
				// empty string.
				identBehaviours[ts] = JsonHelper.optNestedInt(paramObj, "ident", "behaviour", 0);
				identWordlists[ts] = JsonHelper.optNestedString(paramObj, "ident", "wordlist", "");
			
				tsItems.add(ti);
			}
			itemsByType.put(0, tsItems);
		
			Vector areaItems = new Vector(itemCounts[1]);
			JSONObject areaObj = root.getJSONObject("area");
			JSONArray areaArray = areaObj.getJSONArray("item");
			for (int area = 0; area < itemCounts[1]; area++) {
				JSONObject ta = areaArray.getJSONObject(area);
				String label = ta.getString("name");
				long ts = JsonHelper.optLong(ta, "ts", -1L);
				long time = JsonHelper.optLong(ta, "time", -1L);
				long user = JsonHelper.optLong(ta, "user", -1L);
				long comf = JsonHelper.optLong(ta, "comf", -1L);
				long qual = JsonHelper.optLong(ta, "qual", -1L);
				// fromto, zone, route and use default to 0, and ortlist and zonelist to an empty
				// string, when absent.
				int fromto = JsonHelper.optInt(ta, "fromto", 0);
				int colZone = JsonHelper.optInt(ta, "zone", 0);
				int colRoute = JsonHelper.optInt(ta, "route", 0);
				int use = JsonHelper.optInt(ta, "use", 0);
				String station = JsonHelper.optString(ta, "ortlist", "");
				String routeStation = JsonHelper.optString(ta, "zonelist", "");
				TicketProperties ti = new TicketProperties(
						area, label, ts, time, user, comf, qual, fromto, colZone, colRoute, use, station, routeStation);
				areaItems.add(ti);
			}
			itemsByType.put(1, areaItems);
		
			Vector timItems = new Vector(itemCounts[2]);
			JSONObject timObj = root.getJSONObject("time");
			JSONArray timArray = timObj.getJSONArray("item");
			for (int tim = 0; tim < itemCounts[2]; tim++) {
				JSONObject tt = timArray.getJSONObject(tim);
				String label = tt.getString("name");
				long ts = JsonHelper.optLong(tt, "ts", -1L);
				long area = JsonHelper.optLong(tt, "area", -1L);
				long user = JsonHelper.optLong(tt, "user", -1L);
				long comf = JsonHelper.optLong(tt, "comf", -1L);
				long qual = JsonHelper.optLong(tt, "qual", -1L);
				// "multiple" is required and aborts the load when missing, while "needvfd"
				// defaults to 0.
				boolean multiple = tt.getBoolean("multiple");
				int needVfd = JsonHelper.optInt(tt, "needvfd", 0);
				TicketProperties ti = new TicketProperties(
						tim, label, ts, area, user, comf, qual, multiple, needVfd, null);
				timItems.add(ti);
			}
			itemsByType.put(2, timItems);
		
			Vector usrItems = new Vector(itemCounts[3]);
			JSONObject usrObj = root.getJSONObject("user");
			JSONArray usrArray = usrObj.getJSONArray("item");
			for (int usr = 0; usr < itemCounts[3]; usr++) {
				JSONObject tu = usrArray.getJSONObject(usr);
				String label = tu.getString("name");
				// A user item without "ifmulti" reuses its own name for that text.
				String ifMulti = JsonHelper.optString(tu, "ifmulti", label);
				long ts = JsonHelper.optLong(tu, "ts", -1L);
				long area = JsonHelper.optLong(tu, "area", -1L);
				long time = JsonHelper.optLong(tu, "time", -1L);
				long comf = JsonHelper.optLong(tu, "comf", -1L);
				long qual = JsonHelper.optLong(tu, "qual", -1L);
				TicketProperties ti = new TicketProperties(
						usr, label, ifMulti, ts, area, time, comf, qual);
				usrItems.add(ti);
			}
			itemsByType.put(3, usrItems);
		
			Vector cmfItems = new Vector(itemCounts[4]);
			JSONObject cmfObj = root.getJSONObject("comf");
			JSONArray cmfArray = cmfObj.getJSONArray("item");
			for (int cmf = 0; cmf < itemCounts[4]; cmf++) {
				JSONObject tc = cmfArray.getJSONObject(cmf);
				String label = tc.getString("name");
				long ts = JsonHelper.optLong(tc, "ts", -1L);
				long area = JsonHelper.optLong(tc, "area", -1L);
				long time = JsonHelper.optLong(tc, "time", -1L);
				long user = JsonHelper.optLong(tc, "user", -1L);
				long qual = JsonHelper.optLong(tc, "qual", -1L);
				// "default" is required for every comf item.
				boolean defFlag = tc.getBoolean("default");
				TicketProperties ti = new TicketProperties(
						cmf, label, defFlag, ts, area, time, user, qual);
			
				cmfItems.add(ti);
			}
			itemsByType.put(4, cmfItems);
		
			Vector quaItems = new Vector(itemCounts[5]);
			JSONObject quaObj = root.getJSONObject("qual");
			JSONArray quaArray = quaObj.getJSONArray("item");
			for (int qua = 0; qua < itemCounts[5]; qua++) {
				JSONObject tq = quaArray.getJSONObject(qua);
				String label = tq.getString("name");
				long ts = JsonHelper.optLong(tq, "ts", -1L);
				long area = JsonHelper.optLong(tq, "area", -1L);
				long time = JsonHelper.optLong(tq, "time", -1L);
				long user = JsonHelper.optLong(tq, "user", -1L);
				long cmf = JsonHelper.optLong(tq, "comf", -1L);
				TicketProperties ti = new TicketProperties(
						qua, label, ts, area, time, user, cmf);
			
				quaItems.add(ti);
			}
			itemsByType.put(5, quaItems);
			
			// "illegal.combi" is required even when it is empty; each column falls back to -1 when
			// its key is absent.
			JSONArray illegalArr = root.getJSONObject("illegal").getJSONArray("combi");
			illegalCount = illegalArr.length();
			illegalCombos = new long[illegalCount][6];
			for (int ill = 0; ill < illegalCount; ill++) {
				JSONObject il = illegalArr.getJSONObject(ill);
				illegalCombos[ill][0] = JsonHelper.optLong(il, "ts", -1L);
				illegalCombos[ill][1] = JsonHelper.optLong(il, "area", -1L);
				illegalCombos[ill][2] = JsonHelper.optLong(il, "time", -1L);
				illegalCombos[ill][3] = JsonHelper.optLong(il, "user", -1L);
				illegalCombos[ill][4] = JsonHelper.optLong(il, "comf", -1L);
				illegalCombos[ill][5] = JsonHelper.optLong(il, "qual", -1L);
			}
			// These run only after all six categories are in place, and loaded is set only if none
			// of them throws JSONException.
			parseScreen2(root);
		
			parseWordlists(root);
	
			parseTopSellers(root);
			
			parseAddConfig(root.getJSONObject("addConfig"));
	
			parseAgbs(root);
		
			loaded = true;
		} catch (JSONException je) {
			Log.e(logTag, je.getMessage());
			je.printStackTrace();
		}
	}

	/**
	 * countSet counts the parameters 0 to 3 whose paramSet flag is false, so the search runs only
	 * when exactly one of them is unset. The first illegal row whose columns 0 to 2, except the
	 * unset one, equal paramBits is used, and paramBits of the unset parameter is XORed with that
	 * row's column. For example, with param 2 unset, paramBits {1, 4} and a row {1, 4, 6},
	 * paramBits[2] becomes paramBits[2] ^ 6. Column 3 is never compared.
	 */
	public void completeCombination(TicketParams tp) {
		// check if all parameters are set but one
		int countSet = 0;
		int paramNotSet = -1;
		for (int i = 0; i <= 3; i++) {
			if (!tp.paramSet[i]) {
				countSet++;
				paramNotSet = i;
			}
		}
		if( (paramNotSet != -1) && (countSet <= 1)) {
			// check if there's an illegal combination with the other params
			for (int ill = 0; ill < illegalCount; ill++) {
				boolean found = true;
				// found starts true for each row and the loop stops at the first column that
				// differs.
				for (int param = 0; param < 3 && found; param++) {
					if (paramNotSet == param)
						continue;
					if (tp.paramBits[param] == illegalCombos[ill][param]) {
						found = true;
						continue;
					} else {
						found = false;
					}
				}
				if (found) {
					tp.paramBits[paramNotSet] ^= illegalCombos[ill][paramNotSet];
					break;
				}
			}
		}
	}

	/**
	 * Vector.clone makes a shallow copy, so callers can change the returned list without touching
	 * screen2Items, but the Screen2Item objects themselves are shared.
	 */
	public List getScreen2Items() {
		return (List)screen2Items.clone();
	}

	/**
	 * Each item needs "title" and "nextparam.param". Filter columns default to -1, "message" to 0
	 * and "agb" to defaultAgb. Each nextparam value goes through GlobalUtils.parseInt, and x, the
	 * JSON position, becomes the item's index.
	 */
	private void parseScreen2(JSONObject root) throws JSONException {
		Log.i(logTag, "parseScreen2 - start");
		
		JSONArray items = root.getJSONObject("screen2").getJSONArray("item");
		int itemCount = items.length();
		long[][] filterValues = new long[itemCount][6];
		int[][] nextParams = new int[itemCount][];
		String[] itemTexts = new String[itemCount];
		int[] tickelRessourceIds = new int[itemCount];
		int[] agbInfos = new int[itemCount];
		for (int x = 0; x < itemCount; x++) {
			JSONObject currentChild = items.getJSONObject(x);
			filterValues[x][0] = JsonHelper.optNestedLong(currentChild, "filter", "ts", -1L);
			filterValues[x][1] = JsonHelper.optNestedLong(currentChild, "filter", "area", -1L);
			filterValues[x][2] = JsonHelper.optNestedLong(currentChild, "filter", "time", -1L);
			filterValues[x][3] = JsonHelper.optNestedLong(currentChild, "filter", "user", -1L);
			filterValues[x][4] = JsonHelper.optNestedLong(currentChild, "filter", "comf", -1L);
			filterValues[x][5] = JsonHelper.optNestedLong(currentChild, "filter", "qual", -1L);
			
			JSONArray childXX = currentChild.getJSONObject("nextparam").getJSONArray("param");
			nextParams[x] = new int[childXX.length()];
			for (int y = 0; y < childXX.length(); y++) {
				JSONObject currentChildXX = childXX.getJSONObject(y);
				String value = currentChildXX.getString("value");
				nextParams[x][y] = GlobalUtils.parseInt(value);
			}
			itemTexts[x] = currentChild.getString("title");
			tickelRessourceIds[x] = JsonHelper.optInt(currentChild, "message", 0);
			agbInfos[x] = JsonHelper.optInt(currentChild, "agb", defaultAgb);

			Screen2Item item = new Screen2Item(x,itemTexts[x],filterValues[x],nextParams[x],
					tickelRessourceIds[x], agbInfos[x]);
			screen2Items.add(item);
		}
		Log.i(logTag, "parseScreen2 - done");
	}

	/**
	 * A word list is stored only when the database has none for this configId and name, so an
	 * existing list is kept even if the new JSON differs. The table name joins configId and name
	 * as text, so id 12 with "ort" gives "12ort"; entries keep their JSON order.
	 */
	private void parseWordlists(JSONObject root) throws JSONException {
		JSONArray wordlists = root.getJSONObject("wordlists").getJSONArray("wordlist");
		for (int x = 0; x < wordlists.length(); x++) {
			JSONObject currentChild = wordlists.getJSONObject(x);
			String wName = currentChild.getString("name");
			if (HandyTicketDatabase.getInstance(context).getWortlist(configId, wName) == null) {
				HandyTicketDatabase.getInstance(context).createWortlistTable(configId + wName);
				
				Vector wortliste = new Vector();
				JSONArray item = currentChild.getJSONArray("item");
				for (int y = 0; y < item.length(); y ++) {
					wortliste.add(item.getString(y));
				}
				HandyTicketDatabase.getInstance(context).storeWortlistEntries(
						configId + wName, wortliste);
			}
		}
	}
	
	public List getTopSellers() {
		return topSellers;
	}
	
	/**
	 * A JSON null under "topseller" reads back from getString as the text "null" and leaves the
	 * list empty. Entries with an empty title are skipped, but each kept entry still gets its JSON
	 * position x, so the indexes can have gaps.
	 */
	private void parseTopSellers(JSONObject root) throws JSONException {
		topSellers.clear();
		if (root.getString("topseller").compareTo("null") == 0)
			return;
		JSONObject topObj = root.getJSONObject("topseller");
		JSONArray jItems = topObj.getJSONArray("item");
		for (int x=0; x < jItems.length(); x++) {
			JSONObject jItem = jItems.getJSONObject(x);
			TopSellerEntry entry = TopSellerEntry.fromJson(x, jItem);
			if (entry.getTitle().length() > 0) {
				topSellers.add(entry);
			}
		}
	}
	
	/**
	 * Index 0 holds the "ausk" entry and 1 the "kauf" entry. null comes back when psa was "null"
	 * or idx is 2 or more, and a negative idx throws.
	 */
	public PsaParams getPsaItem(int idx) {
		PsaParams retval = null;
		if ((psaItems != null) && (idx < psaItems.length))
			retval = psaItems[idx];
		return retval;
	}

	public VbaConfig[] getVbaItems() {
		return vbaItems;
	}
	
	public HsmConfig[] getHstmonItems() {
		return hstmonItems;
	}

	public int getFunctions() {
		return functions;
	}

	/**
	 * "functions" and "textBeforeBuyFromInfo" are required; the sub-parsers then run in this
	 * order, and any JSONException they throw aborts the whole load.
	 */
	private void parseAddConfig(JSONObject addConfig) throws JSONException {
		functions = addConfig.getInt("functions");
		textBeforeBuy = addConfig.getString("textBeforeBuyFromInfo");
		parsePsa(addConfig);
		parseVba(addConfig);
		parseHstmon(addConfig);
		parseInfoEntry(addConfig);
		storeDefaultLocation(addConfig);
		directPayment = DirectPaymentList.fromJsonArray(addConfig, "directPayment");
		messages = parseMessages(addConfig);
	}

	/**
	 * The default location is written only the first time for a config id, so a later download
	 * never overwrites a stored choice. The key is the id formatted with
	 * GlobalUtils.padNumber(configId, 5) plus "_DEFAULT_LOC".
	 */
	private void storeDefaultLocation(JSONObject addConfig) {
		// context is the static field set by the first getInstance call; when it is null no
		// default location is written.
		if (context != null) {
			String loc = JsonHelper.optString(addConfig, "standardOrt", "");
			SharedPreferences settings = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
			String existingDefaultLoc = settings.getString(GlobalUtils.padNumber(configId, 5) + "_DEFAULT_LOC", null);
			if (existingDefaultLoc == null) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(GlobalUtils.padNumber(configId, 5) + "_DEFAULT_LOC", loc);
				editor.commit();
			}
		}
	}

	/**
	 * A JSON null under "infoEintrag" leaves infoEntry null, and getInfoEntry later substitutes an
	 * empty entry.
	 */
	private void parseInfoEntry(JSONObject addConfig) throws JSONException {
		infoEntry = null;
		if (addConfig.getString("infoEintrag").compareTo("null") == 0)
			return;
		JSONObject infoObj = addConfig.getJSONObject("infoEintrag");
		infoEntry = new InfoEntry(
				infoObj.getBoolean("insert"),
				infoObj.getString("name"),
				infoObj.getString("link")
		);
	}

	/**
	 * When psa is present, both "ausk" and "kauf" with all seven keys are required, and both slots
	 * are filled.
	 */
	private void parsePsa(JSONObject addConfig) throws JSONException {
		if (addConfig.getString("psa").compareTo("null") == 0)
			return;
		JSONObject psa = addConfig.getJSONObject("psa");
		psaItems = new PsaParams[2];
		JSONObject psaA = psa.getJSONObject("ausk");
		String psaATitleFrom = psaA.getString("titlefrom");
		String psaATitleTo = psaA.getString("titleto");
		String psaALabel = psaA.getString("label");
		String psaAWordlist = psaA.getString("wordlist");
		int psaAFromTo = psaA.getInt("fromto");
		String psaATitleResult = psaA.getString("titleresult");
		int psaABehaviour = psaA.getInt("behaviour");
		psaItems[0] = new PsaParams(psaATitleFrom,psaATitleTo,
				psaALabel,psaABehaviour,psaAWordlist,psaAFromTo,psaATitleResult);
		JSONObject psaK = psa.getJSONObject("kauf");
		String psaKTitleFrom = psaK.getString("titlefrom");
		String psaKTitleTo = psaK.getString("titleto");
		String psaKLabel = psaK.getString("label");
		String psaKWordlist = psaK.getString("wordlist");
		int psaKFromTo = psaK.getInt("fromto");
		String psaKTitleResult = psaK.getString("titleresult");
		int psaKBehaviour = psaK.getInt("behaviour");
		psaItems[1] = new PsaParams(psaKTitleFrom,psaKTitleTo,
				psaKLabel,psaKBehaviour,psaKWordlist,psaKFromTo,psaKTitleResult);
	}

	/**
	 * The "vba" array is required; an empty array leaves vbaItems as reset left it, null rather
	 * than an empty array.
	 */
	private void parseVba(JSONObject addConfig) throws JSONException {
		JSONArray vba = addConfig.getJSONArray("vba");
		if (vba.length() > 0) {
			vbaItems = new VbaConfig[vba.length()];
			for (int i = 0; i < vba.length(); i ++) {
				JSONObject vbaItem = vba.getJSONObject(i);
				vbaItems[i] = new VbaConfig(vbaItem.getInt("pv"),vbaItem.getInt("type"),
						vbaItem.getString("labelEF1"),vbaItem.getString("labelEF2"),
						vbaItem.getString("labelRbHst"),vbaItem.getString("labelRbAdr"),
						vbaItem.getString("labelRbPoi"));
			}
		}
	}

	/**
	 * Same pattern as parseVba: the "hstmon" array is required, and an empty one leaves
	 * hstmonItems null.
	 */
	private void parseHstmon(JSONObject addConfig) throws JSONException {
		JSONArray hstmon = addConfig.getJSONArray("hstmon");
		if (hstmon.length() > 0) {
			hstmonItems = new HsmConfig[hstmon.length()];
			for (int i = 0; i < hstmon.length(); i ++) {
				JSONObject hstmonItem = hstmon.getJSONObject(i);
				hstmonItems[i] = new HsmConfig(hstmonItem.getInt("pv"),hstmonItem.getInt("type"),
						hstmonItem.getString("labelEF1"),hstmonItem.getString("labelEF2"));
			}
		}
	}
	
	/**
	 * Builds a fresh map. A JSON null under "messages" gives an empty map, and any JSONException
	 * stops the parse and returns whatever entries were collected up to that point. A repeated id
	 * keeps the later entry.
	 */
	private HashMap parseMessages(JSONObject addConfig) {
		HashMap messages = new HashMap();
		try {
			if (addConfig.getString("messages").compareTo("null") == 0) {
				return messages;
			} else {
				JSONArray messageList = addConfig.getJSONObject("messages").getJSONArray("message");
				for (int i = 0; i < messageList.length(); i++) {
					MessageEntry entry = MessageEntry.fromJson(messageList.getJSONObject(i));
					messages.put(entry.getId(), entry);
				}
			}
		} catch (JSONException je) {
			// nothing to do here
		}
		return messages;
	}

	/**
	 * Errors are swallowed, so a missing or broken "agbs" block never stops the load; entries that
	 * AgbInfo.fromJson returns as null are skipped.
	 */
	private void parseAgbs(JSONObject root) {
		Log.i(logTag, "parseAgbs - start");
		try {
			JSONArray agbList = root.getJSONObject("agbs").getJSONArray("agb");
			for (int i = 0; i < agbList.length(); i++) {
				AgbInfo info = AgbInfo.fromJson(agbList.getJSONObject(i));
				if( info != null) {
					agbs.put(info.getType(), info);
				}
			}
		} catch (JSONException je) {
			// nothing to do here
		}
		Log.i(logTag, "parseAgbs - done");
	}

	/**
	 * Walks the bits from the lowest upward for itemCounts[paramType] positions, and bits beyond
	 * that count are ignored. For example, selectedItems 5 (binary 101) picks items 0 and 2. Each
	 * name or subject is appended length-prefixed and read back in order with TokenReader. Types
	 * outside 0 to 5 return null.
	 */
	public String[] getSelectedNames(long selectedItems, int paramType, boolean getCodes) {
		String[] retval = null;
		switch(paramType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				StringBuffer sb = new StringBuffer();
				int nameCount = 0;
				long tmpActive = 1L;
				for (int item=0; item < itemCounts[paramType]; item++) {
					if ((tmpActive & selectedItems) == tmpActive) {
						if (getCodes) {
							sb.append(GlobalUtils.lengthPrefixed(getItem(paramType,item).subject));
						} else {
							sb.append(GlobalUtils.lengthPrefixed(getItem(paramType,item).getName()));
						}
						nameCount++;
					}
					tmpActive = tmpActive << 1;
				}
				retval = new String[nameCount];
				TokenReader tr = new TokenReader(sb.toString());
				for (int counter = 0; counter < nameCount; counter++) {
					retval[counter] = tr.nextToken();
				}
				break;
		}
		return retval;
	}

	/**
	 * The item index is GlobalUtils.log2(selectedValue); values of 0 or below, and types outside 0
	 * to 5, return an empty string without any lookup.
	 */
	public String getSelectionLabel(int paramType, long selectedValue) {
		String retval = "";
		if (selectedValue > 0) {
			switch(paramType) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					retval = getItem(paramType,GlobalUtils.log2(selectedValue)).getName();
					break;
				default:
					retval = "";
					break;
			}
		}
		return retval;
	}

	/**
	 * Returns the internal array itself, indexed [ts item][0 ort, 1 id, 2 hst]; the two getters
	 * below do the same.
	 */
	public String getFromLabels()[][] {
		return fromLabels;
	}

	public String getFromWordlists()[][] {
		return fromWordlists;
	}

	public int getFromBehaviours()[][] {
		return fromBehaviours;
	}

	public String getTextBeforeBuy() {
		return textBeforeBuy;
	}

	/**
	 * A missing entry is replaced once by an empty entry with insert false, so this method never
	 * returns null.
	 */
	public InfoEntry getInfoEntry() {
		if (infoEntry == null) infoEntry = new InfoEntry(false, "", "");
		return infoEntry;
	}

	/**
	 * clientVersion is parsed as an int and checked against the limit of the "mno" payment entry;
	 * the next method does the same for "ccdp".
	 */
	public boolean isMnoFlagSet(String clientVersion) {
		return checkDirectPayment("mno", clientVersion);
	}

	public boolean isCcdpFlagSet(String clientVersion) {
		return checkDirectPayment("ccdp", clientVersion);
	}

	/**
	 * The web address of the selected region (its urlregister), kept beside its tariff.
	 */
	public void setConfigUrl(String configUrl) {
		this.configUrl = configUrl;
	}

	public String getConfigName() {
		return configName;
	}

	public String getConfigVersion() {
		return configVersion;
	}

	/**
	 * Returns an empty string when no message is stored under that id.
	 */
	public String getMessageText(int messageName) {
		String retval = "";
		MessageEntry e = (MessageEntry)messages.get(messageName);
		if (e != null)
			retval = e.getText();
		return retval;
	}

	/**
	 * Returns null when no AgbInfo of that type was parsed.
	 */
	public AgbInfo getAgb(int agbType) {
		return (AgbInfo)agbs.get(agbType);
	}
	
	public int getDefaultAgb() {
		return defaultAgb;
	}
}

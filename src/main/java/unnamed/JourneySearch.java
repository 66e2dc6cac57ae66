package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Process-wide search state shared by every screen: all fields are static, so one search at a
 * time; reset() restores the initial values, and the static block sets the same starting state
 * once when the class loads.
 */
public class JourneySearch {

    // ===== static state =====
    
    private static Vector startResults;
    private static Vector destResults;
    private static Place startPoint;
    private static Place destPoint;
    
    private static boolean hasStart;
    private static boolean hasDest;
    private static boolean isArrival;
    private static Calendar dateTime;
    
    private static Vector departures;
    private static String pendingText;
    
    private static int pvId;
    private static int kvpId;
    private static Vector connections;
    private static Vector routes;
    private static int selectedIndex;
    
    private static boolean routeSearch;
    private static int requestType;
    
    // handler instances
    private static TripScreen tripHandler = new TripScreen();
    private static StationScreen stationHandler = new StationScreen();
    private static DepartureScreen departureHandler = new DepartureScreen();
    private static VbaScreen vbaFragment = null;
    private static SettingsScreen settingsHandler = new SettingsScreen();
    private static MapScreen mapHandler = new MapScreen();
    private static ConnectionScreen connectionHandler = new ConnectionScreen();
    private static FavoriteScreen favoriteHandler = new FavoriteScreen();
    private static int responseKind = 1;
    private static boolean dummyDestination = true;
    private static boolean reuseSearch = false;
    private static boolean liveData = false;
    
    static {
        startResults = new Vector();
        destResults = new Vector();
        startPoint = new Place();
        destPoint = new Place();
        hasStart = false;
        hasDest = false;
        isArrival = false;
        dateTime = Calendar.getInstance();
        departures = new Vector();
        pendingText = "";
        pvId = 0;
        kvpId = 0;
        connections = new Vector();
        routes = new Vector();
        selectedIndex = -1;
        routeSearch = false;
        requestType = 0;
    }
    
    // ===== getters =====
    
    public static int getKvpId() { return kvpId; }
    public static boolean hasStart() { return hasStart; }
    public static boolean hasDest() { return hasDest; }
    public static boolean isArrival() { return isArrival; }
    public static Calendar getDateTime() { return dateTime; }
    public static Place getStartPoint() { return startPoint; }
    public static Place getDestPoint() { return destPoint; }
    public static int getPvId() { return pvId; }
    public static Vector getStartResults() { return startResults; }
    public static Vector getDestResults() { return destResults; }
    public static Vector getDepartures() { return departures; }
    public static Vector getConnections() { return connections; }
    public static Vector getRoutes() { return routes; }
    public static int getSelectedIndex() { return selectedIndex; }
    /**
     * Reading the pending text clears it, so a second call returns "" until setPendingText or a
     * parser sets it again.
     */
    public static String consumePendingText() { String t = pendingText; pendingText = ""; return t; }
    public static boolean isLiveData() { return liveData; }
    public static void setLiveData(boolean v) { liveData = v; }
    public static int getRequestType() { return requestType; }

    // ===== setters =====
    
    public static void setPvId(int id) { pvId = id; }
    /**
     * hasStart is true only when the place has a non-empty stop. The place keeps its own pvId if
     * it has one, else takes the current pvId, or the first VBA config's pvId when the current one
     * is 0. Only a valid start replaces startResults, with a one-element list; an empty stop
     * leaves the previous results in place.
     */
    public static void setStart(Place c) {
        startPoint = c;
        hasStart = !startPoint.getStop().equals("");
        // getFirstPvId reads index 0 of the VBA configs, so this needs at least one VBA config
        // whenever both the place's and the current pvId are 0.
        if (startPoint.getPvId() == 0) startPoint.setPvId(pvId == 0 ? getFirstPvId() : pvId);
        if (hasStart) {
            if (!startPoint.isCoordinate()) startPoint.normalize();
            startResults = new Vector();
            startResults.add(startPoint);
        }
    }
    /**
     * Same rules as setStart, for the destination and destResults.
     */
    public static void setDestination(Place c) {
        destPoint = c;
        hasDest = !destPoint.getStop().equals("");
        if (destPoint.getPvId() == 0) destPoint.setPvId(pvId == 0 ? getFirstPvId() : pvId);
        if (hasDest) {
            if (!destPoint.isCoordinate()) destPoint.normalize();
            destResults = new Vector();
            destResults.add(destPoint);
        }
    }
    public static void setArrival(boolean v) { isArrival = v; }
    public static void setDateTime(Calendar c) { dateTime = c; }
    public static void setDummyDestination(boolean v) { dummyDestination = v; }
    public static void setReuseSearch(boolean v) { reuseSearch = v; }
    public static void setRouteSearch(boolean v) { routeSearch = v; }
    public static void setRequestType(int v) { requestType = v; }
    public static void setPendingText(String t) { pendingText = t; }
    public static void setSelectedIndex(int i) { selectedIndex = i; }
    public static void setRoutes(Vector v) { routes = v; }

    // ===== handler access =====

    // Creates the VBA screen lazily with the first VBA configuration as argument
    private static void ensureVbaFragment() {
        // Built once and kept until reset() sets it back to null. The arguments carry only the
        // first VBA configuration, so an empty config array fails here on first access.
        if (vbaFragment == null) {
            VbaConfig vriResult = ConfigManager.getInstance(App.getContext()).getVbaConfigs()[0];
            vbaFragment = new VbaScreen();
            Bundle args = new Bundle();
            args.putSerializable("keyVbaConfig", vriResult);
            vbaFragment.setArguments(args);
        }
    }

    /**
     * Maps a screen id to its shared instance; ids not listed return null, so callers must handle
     * null. Id 15 builds the VBA screen on first use.
     */
    public static Screen getHandler(int screenId) {
        switch (screenId) {
            case 10: return departureHandler;
            case 11: return tripHandler;    
            case 12: return stationHandler;
            case 14: return settingsHandler;
            case 15:
                ensureVbaFragment();
                return vbaFragment;
            case 20: return connectionHandler;
            case 21: return mapHandler;
            case 22: return favoriteHandler;
            default: return null;
        }
    }
    
    // ===== XML building helpers =====
    
    public static String buildRequestWithSuffix(String dkvpId, Place fromCA, Place toCA,
            boolean arvMode, Calendar cal, int requestTypeParam, boolean useDirectDest,
            boolean retry, String extraXml) {

        // Every request starts with rqp, orgPv and orgId built from the current static pvId and
        // kvpId, not from the places passed in.
        String xml = HtdUtils.xmlTag("rqp", dkvpId, null, null);
        xml += HtdUtils.xmlTag("orgPv", "" + pvId, null, null);
        xml += HtdUtils.xmlTag("orgId", "" + kvpId, null, null);

        // The optional manifest meta-data value is added only when the key exists. Any failure,
        // including a null metaData bundle, is swallowed, so the request is then built without
        // that tag.
        try {
            Context ctx = App.getContext();
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = appInfo.metaData;
            if (meta.containsKey("AuskunftssystemVerantwortlicher")) {
                int avValue = meta.getInt("AuskunftssystemVerantwortlicher");
                xml += HtdUtils.xmlTag("auskunftsSystemVerantwortlicher", "" + avValue, null, null);
            }
        } catch (Exception ex) {
            // ignored
        }

        // The kind of the last request built is kept in the static responseKind; parseResponse
        // uses it to decide whether a "start" list fills the start or the destination results.
        responseKind = requestTypeParam;
        String dateTimeXml;
        String locXml;
        String distXml;

        switch (responseKind) {
            case 1:
            // Kinds 1 and 2 send only the origin, plus a placeholder destination unless the dummy
            // is turned off for this one call.
            case 2: {
                locXml = xml;
                if (useDirectDest) {
                    // Coordinates go as "longitude#latitude#altitude" in ortVon, with an empty
                    // hstVon. In this branch getPosition() must not be null.
                    if (fromCA.isCoordinate()) {
                        String coords = fromCA.getPosition().getLongitude() + "#"
                                + fromCA.getPosition().getLatitude() + "#"
                                + fromCA.getPosition().getAltitude();
                        locXml += HtdUtils.xmlTag("ortVon", coords, null, null);
                        locXml += HtdUtils.xmlTag("hstVon", "", null, null);
                    } else {
                        locXml += HtdUtils.xmlTag("ortHstVon", fromCA.getName(), null, null);
                        if (fromCA.getId() != null && fromCA.getId().length() > 0)
                            locXml += HtdUtils.xmlTag("idVon", fromCA.getId(), null, null);
                    }
                } else {
                    if (fromCA.isCoordinate()) {
                        // Only this branch falls back to "0#0#0" when a coordinate place has no
                        // position.
                        String coords = "0#0#0";
                        if (fromCA.getPosition() != null)
                            coords = fromCA.getPosition().getLongitude() + "#"
                                    + fromCA.getPosition().getLatitude() + "#"
                                    + fromCA.getPosition().getAltitude();
                        locXml += HtdUtils.xmlTag("ortVon", coords, null, null);
                        locXml += HtdUtils.xmlTag("hstVon", "", null, null);
                    } else {
                        locXml += HtdUtils.xmlTag("ortVon", fromCA.getCity(), null, null);
                        locXml += HtdUtils.xmlTag("hstVon", fromCA.getStop(), null, null);
                        if (fromCA.getId() != null && fromCA.getId().length() > 0)
                            locXml += HtdUtils.xmlTag("idVon", fromCA.getId(), null, null);
                    }
                }
                locXml += HtdUtils.xmlTag("vonTyp", "" + fromCA.getType(), null, null);
                if (dummyDestination) {
                    if (useDirectDest) {
                        locXml += HtdUtils.xmlTag("ortHstNach", "dummy", null, null);
                    } else {
                        locXml += HtdUtils.xmlTag("ortNach", "dummy", null, null);
                        locXml += HtdUtils.xmlTag("hstNach", "dummy", null, null);
                    }
                }
                // The dummy flag applies to one request only: setDummyDestination(false) must be
                // called again before each request that should omit the placeholder.
                dummyDestination = true;
                
                // Ticket selections of -1 are skipped. Other values are sent as toIndex(...) + 1,
                // so an index of 0 goes out as 1.
                if (App.getTicket() != null) {
                    Ticket currTicket = App.getTicket();
                    if (currTicket.selection[1] != -1) {
                        long zone = HtdUtils.toIndex(currTicket.selection[1]) + 1;
                        locXml += HtdUtils.xmlTag("area", Long.toString(zone), null, null);
                    }
                    if (currTicket.selection[5] != -1) {
                        long classVal = HtdUtils.toIndex(currTicket.selection[5]) + 1;
                        locXml += HtdUtils.xmlTag("qual", Long.toString(classVal), null, null);
                    }
                    if (currTicket.selection[4] != -1) {
                        long compVal = HtdUtils.toIndex(currTicket.selection[4]) + 1;
                        locXml += HtdUtils.xmlTag("comf", Long.toString(compVal), null, null);
                    }
                }
                dateTimeXml = locXml;
                break;
            }
            // Kind 3 sends origin, destination and their types, then extraXml right after the
            // destination. The date and time come later, below.
            case 3: {
                distXml = xml;
                if (useDirectDest) {
                    String fromEntry;
                    if (fromCA.isCoordinate()) {
                        String coords = fromCA.getPosition().getLongitude() + "#"
                                + fromCA.getPosition().getLatitude() + "#"
                                + fromCA.getPosition().getAltitude();
                        fromEntry = new StringBuilder(String.valueOf(distXml))
                                .append(HtdUtils.xmlTag("ortVon", coords, null, null)).toString();
                        fromEntry += HtdUtils.xmlTag("hstVon", "", null, null);
                    } else {
                        fromEntry = new StringBuilder(String.valueOf(distXml))
                                .append(HtdUtils.xmlTag("ortHstVon", fromCA.getName(), null, null)).toString();
                        if (fromCA.getId() != null && fromCA.getId().length() > 0)
                            fromEntry += HtdUtils.xmlTag("idVon", fromCA.getId(), null, null);
                    }
                    fromEntry += HtdUtils.xmlTag("vonTyp", "" + fromCA.getType(), null, null);
                    
                    String toEntry;
                    if (toCA.isCoordinate()) {
                        String coords = toCA.getPosition().getLongitude() + "#"
                                + toCA.getPosition().getLatitude() + "#"
                                + toCA.getPosition().getAltitude();
                        toEntry = new StringBuilder(String.valueOf(fromEntry))
                                .append(HtdUtils.xmlTag("ortNach", coords, null, null)).toString();
                        toEntry += HtdUtils.xmlTag("hstNach", "", null, null);
                    } else {
                        toEntry = new StringBuilder(String.valueOf(fromEntry))
                                .append(HtdUtils.xmlTag("ortHstNach", toCA.getName(), null, null)).toString();
                    }
                    // In the direct branch idNach is added for coordinate destinations as well,
                    // unlike idVon, which is added only for named origins.
                    if (toCA.getId() != null && toCA.getId().length() > 0)
                        toEntry += HtdUtils.xmlTag("idNach", toCA.getId(), null, null);
                    toEntry += HtdUtils.xmlTag("nachTyp", "" + toCA.getType(), null, null);
                    distXml = toEntry;
                } else {
                    String fromEntry;
                    if (fromCA.isCoordinate()) {
                        String coords = fromCA.getPosition().getLongitude() + "#"
                                + fromCA.getPosition().getLatitude() + "#"
                                + fromCA.getPosition().getAltitude();
                        fromEntry = new StringBuilder(String.valueOf(distXml))
                                .append(HtdUtils.xmlTag("ortVon", coords, null, null)).toString();
                        fromEntry += HtdUtils.xmlTag("hstVon", "", null, null);
                    } else {
                        fromEntry = new StringBuilder(String.valueOf(distXml))
                                .append(HtdUtils.xmlTag("ortVon", fromCA.getCity(), null, null)).toString();
                        fromEntry += HtdUtils.xmlTag("hstVon", fromCA.getStop(), null, null);
                        if (fromCA.getId() != null && fromCA.getId().length() > 0)
                            fromEntry += HtdUtils.xmlTag("idVon", fromCA.getId(), null, null);
                    }
                    fromEntry += HtdUtils.xmlTag("vonTyp", "" + fromCA.getType(), null, null);
                    
                    String toEntry;
                    if (toCA.isCoordinate()) {
                        String coords = toCA.getPosition().getLongitude() + "#"
                                + toCA.getPosition().getLatitude() + "#"
                                + toCA.getPosition().getAltitude();
                        toEntry = new StringBuilder(String.valueOf(fromEntry))
                                .append(HtdUtils.xmlTag("ortNach", coords, null, null)).toString();
                        toEntry += HtdUtils.xmlTag("hstNach", "", null, null);
                    } else {
                        toEntry = new StringBuilder(String.valueOf(fromEntry))
                                .append(HtdUtils.xmlTag("ortNach", toCA.getCity(), null, null)).toString();
                        toEntry += HtdUtils.xmlTag("hstNach", toCA.getStop(), null, null);
                        if (toCA.getId() != null && toCA.getId().length() > 0)
                            toEntry += HtdUtils.xmlTag("idNach", toCA.getId(), null, null);
                    }
                    distXml = new StringBuilder(String.valueOf(toEntry))
                            .append(HtdUtils.xmlTag("nachTyp", "" + toCA.getType(), null, null)).toString();
                }
                dateTimeXml = new StringBuilder(String.valueOf(distXml))
                        .append(extraXml).toString();
                break;
            }
            // Any other kind sends only the common header tags built above.
            default:
                dateTimeXml = xml;
                break;
        }

        // A null calendar means the current time.
        if (cal == null) cal = Calendar.getInstance();
        String result;
        // A retry sends no datum, zeit or isArrival, and records requestType 1; a normal request
        // records 2. Place objects built later by the parsers take this value.
        if (retry) {
            requestType = 1;
            result = dateTimeXml;
        } else {
            requestType = 2;
            dateTimeXml += HtdUtils.xmlTag("datum", DateUtil.formatDate(cal), null, null);
            dateTimeXml += HtdUtils.xmlTag("zeit", DateUtil.formatTime(cal), null, null);
            result = dateTimeXml + HtdUtils.xmlTag("isArrival", "" + arvMode, null, null);
        }
        // liveData is appended in both modes, and always after the time tags.
        if (liveData) {
            result += HtdUtils.xmlTag("liveData", "true", null, null);
        }
        return result;
    }

    /**
     * Same as buildRequestWithSuffix with no extra XML after the destination.
     */
    public static String buildRequest(String dkvpId, Place fromCA, Place toCA,
            boolean arvMode, Calendar cal, int requestTypeParam, boolean useDirectDest, boolean retry) {
        return buildRequestWithSuffix(dkvpId, fromCA, toCA, arvMode, cal,
                requestTypeParam, useDirectDest, retry, "");
    }
    
    /**
     * Kind-3 request from the current static search state. The dkvpId is fixed to "vba",
     * routeSearch picks the direct-destination form, and it is never a retry.
     */
    public static String buildRequest(String extraXml) {
        return buildRequestWithSuffix("vba", startPoint, destPoint, isArrival, dateTime, 3, routeSearch, false, extraXml);
    }

    /**
     * Builds request tags from a ticket request instead of the static places. It sets requestType
     * to 2 as a side effect.
     */
    public static String buildLocationParams(TicketRequest ticket) {
        StringBuffer sb = new StringBuffer();
        requestType = 2;
        
        // Combined stops send one tag per side; otherwise city and stop go in separate tags.
        // needFromTo is an attribute on the city tags only.
        if (ticket.isCombinedStops()) {
            String[] tags = { "ortHstVon", "ortHstNach" };
            String[][] attrs = { {"needFromTo"}, {"needFromTo"} };
            String[][] vals = { {""+ticket.getNeedFromTo()}, {""+ticket.getNeedFromTo()} };
            sb.append(HtdUtils.xmlTag(tags[0], ticket.getFromCity(), attrs[0], vals[0]));
            sb.append(HtdUtils.xmlTag(tags[1], ticket.getToCity(), attrs[1], vals[1]));
        } else {
            String[] tags = { "ortVon", "hstVon", "ortNach", "hstNach" };
            String[][] attrs = { {"needFromTo"}, null, {"needFromTo"}, null };
            String[][] vals = { {""+ticket.getNeedFromTo()}, null, {""+ticket.getNeedFromTo()}, null };
            sb.append(HtdUtils.xmlTag(tags[0], ticket.getFromCity(), attrs[0], vals[0]));
            sb.append(HtdUtils.xmlTag(tags[1], ticket.getFromStop(), attrs[1], vals[1]));
            sb.append(HtdUtils.xmlTag(tags[2], ticket.getToCity(), attrs[2], vals[2]));
            sb.append(HtdUtils.xmlTag(tags[3], ticket.getToStop(), attrs[3], vals[3]));
        }
        
        sb.append(HtdUtils.xmlTag("orgPv", "" + ticket.getOrgPv(), null, null));
        sb.append(HtdUtils.xmlTag("orgId", "" + ticket.getOrgId(), null, null));
        
        if (ticket.getEarlierTime().length() > 0)
            sb.append(HtdUtils.xmlTag("datumZeitFrueher", ticket.getEarlierTime(), null, null));
        if (ticket.getLaterTime().length() > 0)
            sb.append(HtdUtils.xmlTag("datumZeitSpaeter", ticket.getLaterTime(), null, null));
        if (ticket.isFirstTrip())
            sb.append(HtdUtils.xmlTag("ersteFahrt", "", null, null));
        if (ticket.isLastTrip())
            sb.append(HtdUtils.xmlTag("letzteFahrt", "", null, null));
        // This reads App.getTicket(), not the passed request, so a current ticket must exist here.
        if (App.getTicket().features[1]) {
            sb.append(HtdUtils.xmlTag("preisstufe", "" + ticket.getPriceLevel(), null, null));
        }
        
        return sb.toString();
    }
    
    /**
     * Reads the stored routing preferences into an <optionen> block. The defaults apply when
     * nothing is stored: route type 1, at most 5 changes, walking speed 2, every vehicle type on
     * except index 9, and no mobility restrictions.
     */
    public static String buildPreferencesQuery(Context ctx) {
        SharedPreferences pref = HtdUtils.getPreferences(ctx);
        int routeType = pref.getInt("VBA_SELECTED_ROUTE_TYPE", 1);
        int maxChanges = pref.getInt("VBA_MAX_UMSTIEGE", 5);
        int walkSpeed = pref.getInt("VBA_GEH_GESCHWINDIGKEIT", 2);
        // Index 9 is the bike flag; indexes 0 to 8 are vehicle types passed to
        // buildTransportParams. The string needs at least 10 entries.
        boolean[] modes = HtdUtils.getBooleanArray(ctx, "VBA_SELECTED_VEHICLE_TYPE",
                "true,true,true,true,true,true,true,true,true,false");
        boolean[] mobReduced = HtdUtils.getBooleanArray(ctx, "VBA_MOBILITAETSEINSCHR",
                "false,false,false,false,false");

        String query = "";
        query += HtdUtils.xmlTag("maxAnzUmstiege", "" + maxChanges, null, null);

        if (modes[9])
            query += HtdUtils.xmlTag("fahrradmitnahme", "", null, null);

        // Route type 3 and 2 have their own tags; any other value, including the default 1, sends
        // schnelleVerbindungen.
        String technique;
        switch (routeType) {
            case 3: technique = HtdUtils.xmlTag("wenigUmstiege", "", null, null); break;
            case 2: technique = HtdUtils.xmlTag("kurzeVerbindungen", "", null, null); break;
            default: technique = HtdUtils.xmlTag("schnelleVerbindungen", "", null, null);
        }
        query += HtdUtils.xmlTag("praeferenzen", technique, null, null);

        String vehicleXml = buildTransportParams(modes);
        query += vehicleXml;

        String waytypeXml = "";
        if (mobReduced[2]) waytypeXml += HtdUtils.xmlTag("keineTreppe", "", null, null);
        if (mobReduced[3]) waytypeXml += HtdUtils.xmlTag("keineRolltreppe", "", null, null);
        if (mobReduced[4]) waytypeXml += HtdUtils.xmlTag("niederflurfahrzeug", "", null, null);

        // Speed 2, the default, adds no tag, and so does any value outside 0 to 3.
        switch (walkSpeed) {
            case 0: waytypeXml += HtdUtils.xmlTag("sehrLangsamGehen", "", null, null); break;
            case 1: waytypeXml += HtdUtils.xmlTag("langsamGehen", "", null, null); break;
            case 2: break;
            case 3: waytypeXml += HtdUtils.xmlTag("schnellGehen", "", null, null); break;
        }
        // einstiegMitKleinerStufe takes precedence; einstiegOhneStufe is sent only when index 1 is
        // off.
        if (mobReduced[1]) {
            waytypeXml += HtdUtils.xmlTag("einstiegMitKleinerStufe", "", null, null);
        } else if (mobReduced[0]) {
            waytypeXml += HtdUtils.xmlTag("einstiegOhneStufe", "", null, null);
        }

        // The wrapper tag is left out entirely when no restriction applies.
        if (waytypeXml.length() != 0)
            query += HtdUtils.xmlTag("mobilitaetseinschraenkungen", waytypeXml, null, null);

        return HtdUtils.xmlTag("optionen", query, null, null);
    }
    
    /**
     * Wraps each code as <item><code>n</code></item>, in array order; an empty array gives "".
     */
    private static String buildItemCodes(int[] codes) {
        String result = "";
        for (int i = 0; i < codes.length; i++) {
            String codeXml = HtdUtils.xmlTag("code", "" + codes[i], null, null);
            result += HtdUtils.xmlTag("item", codeXml, null, null);
        }
        return result;
    }

    /**
     * Lists the codes of the vehicle types that are turned off. The wrapper is added only if at
     * least one type is off, so with all types on the result is "".
     */
    private static String buildTransportParams(boolean[] transportModes) {
        String result = "";
        if (!transportModes[0]) result += buildItemCodes(new int[]{1, 30, 31});
        if (!transportModes[1]) result += buildItemCodes(new int[]{2});
        if (!transportModes[2]) result += buildItemCodes(new int[]{3});
        if (!transportModes[3]) result += buildItemCodes(new int[]{4});
        if (!transportModes[4]) result += buildItemCodes(new int[]{10, 20});
        if (!transportModes[5]) result += buildItemCodes(new int[]{11});
        if (!transportModes[6]) result += buildItemCodes(new int[]{19, 29});
        if (!transportModes[7]) result += buildItemCodes(new int[]{32});
        if (!transportModes[8]) result += buildItemCodes(new int[]{33});

        if (TextUtil.isNotEmpty(result)) {
            result = HtdUtils.xmlTag("transportmittel", result, null, null);
        }
        return result;
    }

    // ===== response parsing =====
    
    public static void parseResponse(Node node) {
        // With route search on, the response goes to parseLocationResponse instead.
        if (!routeSearch) {
            pendingText = "";
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeName().compareTo("kvpid") == 0) {
                    // kvpid must have a text child holding an integer, or this throws.
                    kvpId = Integer.parseInt(children.item(i).getFirstChild().getNodeValue());
                } else if (children.item(i).getNodeName().compareTo("start") == 0) {
                    // The start list goes to the start or the destination depending on the last
                    // request's kind; any other kind ignores it. A single match is taken over at
                    // once through setStart or setDestination.
                    if (responseKind == 1) {
                        startResults = parseStartItems(children.item(i));
                        if (startResults.size() == 1)
                            setStart((Place) startResults.elementAt(0));
                    }
                    if (responseKind == 2) {
                        destResults = parseStartItems(children.item(i));
                        if (destResults.size() == 1)
                            setDestination((Place) destResults.elementAt(0));
                    }
                } else if (children.item(i).getNodeName().compareTo("verbindungen") == 0) {
                    parseConnections(children.item(i));
                }
            }
            int s = connections.size();
            return;
        }
        parseLocationResponse(node);
    }

    /**
     * Like parseResponse, but for route-search responses: the start list comes from
     * parseStartNode. The names and types read into fromCA and toCA are kept only inside this
     * method.
     */
    public static void parseLocationResponse(Node node) {
        pendingText = "";
        NodeList children = node.getChildNodes();
        Place fromCA = new Place();
        Place toCA = new Place();
        
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().compareTo("kvpid") == 0) {
                kvpId = Integer.parseInt(children.item(i).getFirstChild().getNodeValue());
            } else if (children.item(i).getNodeName().compareTo("start") == 0) {
                if (responseKind == 1) {
                    startResults = parseStartNode(children.item(i));
                    if (startResults.size() == 1)
                        setStart((Place) startResults.elementAt(0));
                } else if (responseKind == 2) {
                    destResults = parseStartNode(children.item(i));
                    if (destResults.size() == 1)
                        setDestination((Place) destResults.elementAt(0));
                }
            } else if (children.item(i).getNodeName().compareTo("ortHstVon") == 0) {
                fromCA.setName(children.item(i).getFirstChild().getNodeValue());
                fromCA.setType(4);
            } else if (children.item(i).getNodeName().compareTo("ortPoiVon") == 0) {
                fromCA.setName(children.item(i).getFirstChild().getNodeValue());
                fromCA.setType(2);
            } else if (children.item(i).getNodeName().compareTo("ortAdresseVon") == 0) {
                fromCA.setName(children.item(i).getFirstChild().getNodeValue());
                fromCA.setType(1);
            } else if (children.item(i).getNodeName().compareTo("ortHstNach") == 0) {
                toCA.setName(children.item(i).getFirstChild().getNodeValue());
                toCA.setType(4);
            } else if (children.item(i).getNodeName().compareTo("ortPoiNach") == 0) {
                toCA.setName(children.item(i).getFirstChild().getNodeValue());
                toCA.setType(2);
            } else if (children.item(i).getNodeName().compareTo("ortAdresseNach") == 0) {
                toCA.setName(children.item(i).getFirstChild().getNodeValue());
                toCA.setType(1);
            } else if (children.item(i).getNodeName().compareTo("verbindungen") == 0) {
                parseConnections(children.item(i));
            }
        }
        int s = connections.size();
    }

    /**
     * Builds one suggestion per child group, seeded with the first monitor config's pvId and the
     * current requestType. The one suggestion object is reused: each item is copied out when it is
     * read, and its fields carry on to later items in the same group.
     */
    private static Vector parseStartItems(Node parentNode) {
        Vector results = new Vector();
        NodeList children = parentNode.getChildNodes();

        for (int i = 0; i < children.getLength(); ++i) {
            boolean handled = false;
            Place suggestion = new Place(ConfigManager.getInstance(App.getContext()).getMonitorConfigs()[0].getPvId(),
                    "", "", -1L, 0, "", "", requestType);
            
            NodeList groupChildren = children.item(i).getChildNodes();
            for (int j = 0; j < groupChildren.getLength(); j++) {
                Node child = groupChildren.item(j);
                if (child.getNodeName().compareTo("ortText") == 0) {
                    suggestion.setCityText(child.getChildNodes().item(0).getNodeValue());
                    suggestion.setType(5);
                    // The handled flag holds only the last child's outcome. A group that does not
                    // end with an item adds one more copy after the loop, so a group with no items
                    // still gives one entry, from ortText and nr alone.
                    handled = false;
                } else if (child.getNodeName().compareTo("nr") == 0) {
                    // nr reads the text of its first child's first child; an empty nr gives "".
                    String str = child.getChildNodes().getLength() == 0
                            ? ""
                            : child.getChildNodes().item(0).getFirstChild().getNodeValue();
                    suggestion.setNumber(str);
                    handled = false;
                } else if (child.getNodeName().compareTo("item") == 0) {
                    suggestion.readItem(child);
                    results.add(new Place(suggestion));
                    handled = true;
                } else {
                    handled = false;
                }
            }
            if (!handled) results.add(new Place(suggestion));
        }

        return results;
    }

    /**
     * itemMitOrt entries are tried first. Only if there are none does this fall back to the items
     * inside ort groups, each copied together with the most recent ortText.
     */
    private static Vector parseStartNode(Node startNode) {
        NodeList startChildren = startNode.getChildNodes();
        
        Vector results = parseItemsWithLocation(startChildren);
        if (results.isEmpty()) {
            for (int i = 0; i < startChildren.getLength(); ++i) {
                Place suggestion = new Place(ConfigManager.getInstance(App.getContext()).getMonitorConfigs()[0].getPvId(),
                        "", "", -1L, 0, "", "", requestType);
                
                Node child = startChildren.item(i);
                if (child.getNodeName().compareTo("ort") == 0) {
                    NodeList grandchildren = child.getChildNodes();
                    for (int j = 0; j < grandchildren.getLength(); j++) {
                        Node gChild = grandchildren.item(j);
                        if (gChild.getNodeName().compareTo("ortText") == 0) {
                            suggestion.setCityText(gChild.getChildNodes().item(0).getNodeValue());
                        } else if (gChild.getNodeName().compareTo("item") == 0) {
                            suggestion.readItem(gChild);
                            results.add(new Place(suggestion));
                        }
                    }
                }
            }
        }
        return results;
    }
    
    /**
     * The name match ignores case here, unlike the other parsers.
     */
    private static Vector parseItemsWithLocation(NodeList nodes) {
        Vector results = new Vector();
        for (int i = 0; i < nodes.getLength(); i++) {
            Place suggestion = new Place(ConfigManager.getInstance(App.getContext()).getMonitorConfigs()[0].getPvId(),
                    "", "", -1L, 0, "", "", requestType);
            Node child = nodes.item(i);
            if (child.getNodeName().equalsIgnoreCase("itemMitOrt")) {
                suggestion.readItem(child);
                results.add(new Place(suggestion));
            }
        }
        return results;
    }

    /**
     * Replaces the list with one Connection per child node, every node type included, with no name
     * check.
     */
    public static void parseConnections(Node connectionsNode) {
        connections = new Vector();
        for (int i = 0; i < connectionsNode.getChildNodes().getLength(); i++) {
            Connection conn = new Connection(connectionsNode.getChildNodes().item(i));
            connections.add(conn);
        }
    }
    
    public static void parseRoutes(Node node) {
        pendingText = "";
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().compareTo("routen") == 0) {
                parseRouteList(children.item(i));
            }
        }
    }
    
    /**
     * Replaces the route list with one TripOption per child node, with no name check.
     */
    public static void parseRouteList(Node node) {
        routes = new Vector();
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            TripOption route = new TripOption(node.getChildNodes().item(i));
            routes.add(route);
        }
    }
    
    /**
     * Clears the departures and start suggestions before reading, so a response without a monitor
     * block leaves both empty.
     */
    public static void parseDepartureMonitor(Node node) {
        pendingText = "";
        NodeList children = node.getChildNodes();
        departures = new Vector();
        startResults = new Vector();
        
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().compareTo("abfahrtsmonitor") == 0) {
                for (int j = 0; j < children.item(i).getChildNodes().getLength(); j++) {
                    Node current = children.item(i).getChildNodes().item(j);
                    if (current.getNodeName().compareTo("abfahrt") == 0) {
                        Departure departure = new Departure(current);
                        departures.add(departure);
                    } else if (current.getNodeName().compareTo("start") == 0) {
                        startResults = parseStartNode(current);
                        // This fallback runs only when parseStartNode found nothing, and
                        // parseStartNode already reads ort items. The places here start from new
                        // Place() and have type 5 once an ortText has been seen.
                        if (startResults.isEmpty()) {
                            for (int k = 0; k < current.getChildNodes().getLength(); k++) {
                                Node inner = current.getChildNodes().item(k);
                                if (inner.getNodeName().compareTo("ort") == 0) {
                                    Place suggestion = new Place();
                                    for (int n = 0; n < inner.getChildNodes().getLength(); n++) {
                                        Node leaf = inner.getChildNodes().item(n);
                                        if (leaf.getNodeName().compareTo("ortText") == 0) {
                                            suggestion.setCityText(leaf.getChildNodes().item(0).getNodeValue());
                                            suggestion.setType(5);
                                        } else if (leaf.getNodeName().compareTo("item") == 0) {
                                            suggestion.readItem(leaf);
                                            startResults.add(new Place(suggestion));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ===== navigation & building =====
    
    public static Screen createResultFragment(boolean multiSelect) {
        Ticket ticket;
        if (reuseSearch) {
            ticket = App.getTicket();
        } else {
            ticket = new Ticket();
            App.setTicket(ticket);
        }
        
        // With no selection, the first connection is used, so connections must not be empty.
        int idx = selectedIndex == -1 ? 0 : selectedIndex;
        Vector conns = getConnections();
        
        // The multi-select path is used only when there is more than one connection.
        if (conns.size() > 1 && multiSelect) {
            applyMultiSelection(ticket, idx, conns);
        } else {
            applySingleSelection(ticket, idx, conns);
        }
        
        Bundle args = new Bundle();
        args.putIntArray("nextParams", App.getTicket().getNextParams());
        args.putString("currTicket", App.getTicket().getName());
        return TicketScreen.createFragment(args, null);
    }
    
    /**
     * Searches the chosen connection's fare info. Exactly one match is selected directly; zero or
     * several matches fall back to a fixed page order.
     */
    private static void applySingleSelection(Ticket ticket, int idx, Vector conns) {
        ticket.search(((Connection) conns.get(idx)).getFareInfo(), "", "", 1);
        List matches = ticket.getMatches();
        if (matches.size() == 1) {
            ticket.selectMatch(((TicketMatch) matches.get(0)).getValue());
            Log.e("AuskunftResponseHandler", "genau 1 Treffer -> wurde gewählt");
        } else {
            Log.e("AuskunftResponseHandler", "kein Treffer -> Standard");
            int[] pages;
            // For kind 0 two text fields are cleared and page 9 is included; other kinds leave out
            // page 9.
            if (ticket.kind == 0) {
                ticket.texts[7] = "";
                ticket.texts[8] = "";
                pages = new int[]{1, 7, 8, 9, 2, 11, 3, 4, 5, 6};
            } else {
                pages = new int[]{1, 7, 8, 2, 11, 3, 4, 5, 6};
            }
            ticket.setNextParams(pages);
        }
    }
    
    /**
     * Adds every connection's fare info, not only the one at idx. Selections at 0 are then set to
     * -1, which the request builder skips.
     */
    private static void applyMultiSelection(Ticket ticket, int idx, Vector conns) {
        Iterator itr = conns.iterator();
        
        while (itr.hasNext()) {
            Connection conn = (Connection) itr.next();
            ticket.addFareInfo(conn.getFareInfo());
        }
        
        if (ticket.selection[1] == 0) ticket.selection[1] = -1;
        if (ticket.selection[2] == 0) ticket.selection[2] = -1;
        if (ticket.selection[5] == 0) ticket.selection[5] = -1;
        App.getTicket().setNextParams(new int[]{2, 1, 7, 8, 9, 11, 3, 4, 5, 6});
    }
    
    /**
     * Rebuilds the whole search from favorite XML: start, destination, time, mode and saved
     * connections. hasStart and hasDest are set to true whatever the XML holds.
     */
    public static void restoreFavorite(Favorite fav) {
        startResults = new Vector();
        destResults = new Vector();
        startPoint = new Place();
        destPoint = new Place();
        hasStart = true;
        hasDest = true;
        connections = new Vector();
        
        Node favNode = XmlParser.parseDocument(fav.getXml());
        for (int i = 0; i < favNode.getChildNodes().getLength(); i++) {
            Node wrapper = favNode.getChildNodes().item(i);
            if (wrapper.getNodeName().compareTo("params") == 0) {
                for (int j = 0; j < wrapper.getChildNodes().getLength(); j++) {
                    Node param = wrapper.getChildNodes().item(j);
                    if (param.getNodeName().compareTo("start") == 0) {
                        startPoint.readFavoriteXml(param);
                    } else if (param.getNodeName().compareTo("ziel") == 0) {
                        destPoint.readFavoriteXml(param);
                    } else if (param.getNodeName().compareTo("abfahrt") == 0) {
                        // The time is written into the existing dateTime object, and the stored
                        // value is epoch milliseconds. When both abfahrt and ankunft appear, the
                        // later one wins.
                        dateTime.setTimeInMillis(Long.parseLong(param.getChildNodes().item(0).getNodeValue()));
                        isArrival = false;
                    } else if (param.getNodeName().compareTo("ankunft") == 0) {
                        dateTime.setTimeInMillis(Long.parseLong(param.getChildNodes().item(0).getNodeValue()));
                        isArrival = true;
                    }
                }
            } else if (wrapper.getNodeName().compareTo("verbindungen") == 0) {
                for (int j = 0; j < wrapper.getChildNodes().getLength(); j++) {
                    Node conn = wrapper.getChildNodes().item(j);
                    if (conn.getNodeName().compareTo("verbindung") == 0) {
                        Connection parsed = new Connection();
                        parsed.readXml(conn);
                        connections.add(parsed);
                    }
                }
            }
        }
        
        departures = new Vector();
        pendingText = "";
        kvpId = App.getContext().getSharedPreferences("HTD", 0).getInt("ACTIVE_KVP", -1);
        // The start's pvId is used unless it is 0, then the destination's.
        pvId = startPoint.getPvId() != 0 ? startPoint.getPvId() : destPoint.getPvId();
        ConfigManager configs = ConfigManager.getInstance(App.getContext());
        routeSearch = configs.getVbaConfigs()[0].isRouteSearch();
        selectedIndex = 0;
    }
    
    /**
     * Restores a station favorite: start and time only. The route-search flag comes from the
     * monitor config instead of the VBA config.
     */
    public static void restoreFavoriteSimple(Favorite fav) {
        startResults = new Vector();
        destResults = new Vector();
        startPoint = new Place();
        destPoint = new Place();
        hasStart = true;
        hasDest = true;
        connections = new Vector();
        departures = new Vector();
        pendingText = "";
        
        Node favNode = XmlParser.parseDocument(fav.getXml());
        for (int i = 0; i < favNode.getChildNodes().getLength(); i++) {
            Node wrapper = favNode.getChildNodes().item(i);
            if (wrapper.getNodeName().compareTo("params") == 0) {
                for (int j = 0; j < wrapper.getChildNodes().getLength(); j++) {
                    Node param = wrapper.getChildNodes().item(j);
                    if (param.getNodeName().compareTo("start") == 0) {
                        startPoint.readFavoriteXml(param);
                    } else if (param.getNodeName().compareTo("abfahrt") == 0) {
                        dateTime.setTimeInMillis(Long.parseLong(param.getChildNodes().item(0).getNodeValue()));
                        isArrival = false;
                    } else if (param.getNodeName().compareTo("ankunft") == 0) {
                        dateTime.setTimeInMillis(Long.parseLong(param.getChildNodes().item(0).getNodeValue()));
                        isArrival = true;
                    }
                }
            }
        }
        
        kvpId = App.getContext().getSharedPreferences("HTD", 0).getInt("ACTIVE_KVP", -1);
        pvId = startPoint.getPvId();
        ConfigManager configs = ConfigManager.getInstance(App.getContext());
        routeSearch = configs.getMonitorConfigs()[0].isRouteSearch();
        selectedIndex = 0;
    }

    public static void showResults(HTDActivity activity, boolean multiSelect) {
        activity.showFragment((Fragment) createResultFragment(multiSelect));
    }
    
    /**
     * Returns everything to its initial state and makes new screen instances. kvpId is reloaded
     * from preferences, where -1 means none is stored.
     */
    public static void reset() {
        startResults = new Vector();
        destResults = new Vector();
        startPoint = new Place();
        destPoint = new Place();
        hasStart = false;
        hasDest = false;
        isArrival = false;
        dateTime = Calendar.getInstance();
        departures = new Vector();
        pendingText = "";
        loadActiveKvp();
        
        ConfigManager configs = ConfigManager.getInstance(App.getContext());
        try {
            // The module bits choose the pvId source: bit 1 takes the VBA config, otherwise bit 4
            // takes the monitor config. A missing config is logged and pvId keeps its old value.
            if ((configs.getModules() & 1) == 1) {
                setPvId(configs.getVbaConfigs()[0].getPvId());
            } else if ((configs.getModules() & 4) == 4) {
                setPvId(configs.getMonitorConfigs()[0].getPvId());
            }
        } catch (Exception ex) {
            Log.e("AuskunftResponseHandler", "Konnte PV nicht ermitteln");
        }
        
        connections = new Vector();
        routes = new Vector();
        
        tripHandler = new TripScreen();
        stationHandler = new StationScreen();
        departureHandler = new DepartureScreen();
        vbaFragment = null;
        settingsHandler = new SettingsScreen();
        mapHandler = new MapScreen();
        connectionHandler = new ConnectionScreen();
        favoriteHandler = new FavoriteScreen();
        responseKind = 1;
        dummyDestination = true;
        reuseSearch = false;
        liveData = false;
        routeSearch = false;
    }
    
    private static int getFirstPvId() {
        ConfigManager configs = ConfigManager.getInstance(App.getContext());
        return configs.getVbaConfigs()[0].getPvId();
    }
    
    public static void loadActiveKvp() {
        SharedPreferences prefs = App.getContext().getSharedPreferences("HTD", 0);
        kvpId = prefs.getInt("ACTIVE_KVP", -1);
    }
    
    /**
     * The new start is a copy of the old destination, but the new destination is the old start
     * object itself, not a copy.
     */
    public static void swapStartDest() {
        Place tempCA = startPoint;
        boolean tempHasStart = hasStart;
        startPoint = new Place(destPoint);
        hasStart = hasDest;
        destPoint = tempCA;
        hasDest = tempHasStart;
    }

    // ===== favorites & routes send =====
    
    public static Favorite buildFavorite() {
        String location = startPoint.getName() + "#" + destPoint.getName();
        String timeStr = DateUtil.formatDisplayDate(dateTime) + " " + DateUtil.formatDisplayTime(dateTime);
        String title = isArrival
                ? App.getContext().getString(R.string.title_Ankunft) + ": " + timeStr
                : App.getContext().getString(R.string.title_Abfahrt) + ": " + timeStr;

        // A kvpId of 0 is replaced by the stored active one, and this changes the static field
        // too.
        if (kvpId == 0) kvpId = App.getContext().getSharedPreferences("HTD", 0).getInt("ACTIVE_KVP", -1);
        ConfigManager configs = ConfigManager.getInstance(App.getContext());
        Favorite fav = new Favorite(kvpId, 2, location, title, configs.getProfileId());

        String xmlParams = "<favorit><params><start>" + startPoint.toXml(true) + "</start>\n";
        xmlParams += new StringBuilder("<ziel>").append(destPoint.toXml(true)).append("</ziel>").append("\n").toString();
        // The tag name carries the mode, and restoreFavorite sets isArrival from it. The value is
        // epoch milliseconds.
        String tag = isArrival ? "ankunft" : "abfahrt";
        xmlParams += new StringBuilder("<").append(tag).append(">")
                .append(dateTime.getTimeInMillis()).append("</").append(tag).append(">").toString();
        xmlParams += "</params><verbindungen>";

        Iterator itr = connections.iterator();
        while (itr.hasNext()) {
            Connection conn = (Connection) itr.next();
            xmlParams += conn.toXml(true);
        }
        xmlParams += "</verbindungen></favorit>";
        fav.setXml(xmlParams);
        return fav;
    }
    
    /**
     * Station favorite, type 4: start and time only, read back by restoreFavoriteSimple.
     */
    public static Favorite buildStationFavorite() {
        String name = startPoint.getName();
        String timeStr = DateUtil.formatDisplayDate(dateTime) + " " + DateUtil.formatDisplayTime(dateTime);
        String title = isArrival
                ? App.getContext().getString(R.string.title_Ankunft) + ": " + timeStr
                : App.getContext().getString(R.string.title_Abfahrt) + ": " + timeStr;

        if (kvpId == 0) kvpId = App.getContext().getSharedPreferences("HTD", 0).getInt("ACTIVE_KVP", -1);
        ConfigManager configs = ConfigManager.getInstance(App.getContext());
        Favorite fav = new Favorite(kvpId, 4, name, title, configs.getProfileId());

        String xmlParams = "<favorit><params><start>" + startPoint.toXml(true) + "</start>\n";
        String tag = isArrival ? "ankunft" : "abfahrt";
        xmlParams += new StringBuilder("<").append(tag).append(">")
                .append(dateTime.getTimeInMillis()).append("</").append(tag).append(">").toString();
        xmlParams += "</params></favorit>";
        fav.setXml(xmlParams);
        return fav;
    }
    
    /**
     * Adds a start/destination history entry, type 2, using the current kvpId as it stands.
     */
    public static void sendRoutePlan() {
        String xml = "<aa><start>" + startPoint.toHistoryPlace().toXml(true) + "</start>\n";
        xml += new StringBuilder("<ziel>").append(destPoint.toHistoryPlace().toXml(true)).append("</ziel></aa>").toString();
        HistoryEntry route = new HistoryEntry(kvpId, 2, xml);
        HistoryStore.getInstance(App.getContext()).add(route);
    }
    
    /**
     * Station history entry, type 4: start plus the arrival flag.
     */
    public static void sendArrivalQuery() {
        String xml = "<aa><start>" + startPoint.toHistoryPlace().toXml(true) + "</start>\n";
        xml += new StringBuilder("<ankunft>").append(isArrival).append("</ankunft></aa>").toString();
        HistoryEntry route = new HistoryEntry(kvpId, 4, xml);
        HistoryStore.getInstance(App.getContext()).add(route);
    }
    
    public static void clearConnections() { connections = new Vector(); }
    public static void clearRoutes() { routes = new Vector(); }
}

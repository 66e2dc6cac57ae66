/*
 * Keeps one app-wide journey-search session in static fields. It turns that session into XML
 * request text, reads the server's DOM responses back into it, and saves or restores it as
 * favorites. Requests come from buildRequestWithSuffix, either directly or through buildRequest,
 * which records responseKind and requestType. parseResponse, parseLocationResponse and
 * parseDepartureMonitor then read those two values: responseKind decides whether a start element
 * fills the start or the destination candidates, and requestType is stamped on the new Waypoints.
 * Parsed connections feed createResultFragment, which fills the shared TicketParams held by
 * FragmentRouter. buildFavorite and buildStationFavorite write XML that restoreFavorite and
 * restoreFavoriteSimple read back, and reset returns everything to its defaults.
 */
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
 * Every member is static, so there is a single search session per process. Any screen that reads
 * or writes these fields sees the same values until reset() or a restore method replaces them.
 */
public class JourneySearch {

    // ===== static state =====
    
    private static Vector startResults;
    /**
     * startResults and destResults hold the candidate Waypoints from the last lookup. setStart and
     * setDestination replace them with a one-element Vector only when the chosen point has a
     * non-empty name.
     */
    private static Vector destResults;
    /**
     * The chosen endpoints. They feed buildRequest(String), both favorite builders, sendRoutePlan
     * and sendArrivalQuery.
     */
    private static Waypoint startPoint;
    private static Waypoint destPoint;
    
    /**
     * hasStart and hasDest are derived in the setters from a non-empty getPoint(). restoreFavorite
     * and restoreFavoriteSimple set both to true without checking the parsed points.
     */
    private static boolean hasStart;
    private static boolean hasDest;
    private static boolean isArrival;
    /**
     * A shared Calendar. The restore methods change it in place through setTimeInMillis, so a
     * Calendar fetched earlier with getDateTime sees the change. setDateTime and reset replace the
     * object instead.
     */
    private static Calendar dateTime;
    
    private static Vector departures;
    /**
     * Cleared by every parser and handed out once by consumePendingText.
     */
    private static String pendingText;
    
    /**
     * pvId 0 means no value is set: setStart and setDestination then fall back to the first VBA
     * config item's pv. pvId is sent as orgPv.
     */
    private static int pvId;
    /**
     * Sent as orgId. It is overwritten by a kvpid element in a response and otherwise loaded from
     * the "ACTIVE_KVP" preference, which yields -1 when nothing is stored.
     */
    private static int kvpId;
    private static Vector connections;
    private static Vector routes;
    /**
     * -1 means nothing is selected; createResultFragment then uses index 0.
     */
    private static int selectedIndex;
    
    /**
     * When true, parseResponse hands the whole node to parseLocationResponse, and
     * buildRequest(String) passes true as useDirectDest, which selects the single ortHst...
     * elements.
     */
    private static boolean routeSearch;
    /**
     * Set to 1 or 2 by the request builders and passed to the Waypoint constructor by every parser
     * that builds candidates.
     */
    private static int requestType;
    
    // handler instances
    private static VbaStartFragment tripHandler = new VbaStartFragment();
    /**
     * The shared screen instances returned by getHandler; reset() replaces each of them.
     */
    private static ConnectionTargetFragment stationHandler = new ConnectionTargetFragment();
    private static VbaParamsFragment vbaParamsFragment = new VbaParamsFragment();
    /**
     * Stays null until the first request for screen 15 triggers ensureVbaFragment.
     */
    private static VbaVerbindungFragment vbaFragment = null;
    private static VbaOverviewFragment vbaOverviewFragment = new VbaOverviewFragment();
    private static LocalizeInputFragment mapHandler = new LocalizeInputFragment();
    private static HsmParamsFragment hsmParamsFragment = new HsmParamsFragment();
    private static HsmResultFragment hsmResultFragment = new HsmResultFragment();
    /**
     * The last requestTypeParam given to buildRequestWithSuffix. The parsers file a start element
     * as start candidates for 1 and as destination candidates for 2.
     */
    private static int responseKind = 1;
    /**
     * One-shot flag: the kind 1 and 2 request branch sets it back to true after each use.
     */
    private static boolean dummyDestination = true;
    /**
     * When true, createResultFragment fills the ticket that FragmentRouter already holds instead
     * of registering a new TicketParams.
     */
    private static boolean reuseSearch = false;
    private static boolean liveData = false;
    
    static {
        // Sets the same starting values as reset(), but reads no preferences or FareConfig and
        // does not rebuild the handler fields.
        startResults = new Vector();
        destResults = new Vector();
        startPoint = new Waypoint();
        destPoint = new Waypoint();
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
    /**
     * The getters return the live fields, not copies. Adding to a Vector from getStartResults
     * changes the shared list until the next parse or setter replaces it.
     */
    public static boolean hasStart() { return hasStart; }
    public static boolean hasDest() { return hasDest; }
    public static boolean isArrival() { return isArrival; }
    public static Calendar getDateTime() { return dateTime; }
    public static Waypoint getStartPoint() { return startPoint; }
    public static Waypoint getDestPoint() { return destPoint; }
    public static int getPvId() { return pvId; }
    public static Vector getStartResults() { return startResults; }
    public static Vector getDestResults() { return destResults; }
    public static Vector getDepartures() { return departures; }
    public static Vector getConnections() { return connections; }
    public static Vector getRoutes() { return routes; }
    public static int getSelectedIndex() { return selectedIndex; }
    /**
     * Reads and clears in one step, so a second call returns "" until a new text is set.
     */
    public static String consumePendingText() { String t = pendingText; pendingText = ""; return t; }
    public static boolean isLiveData() { return liveData; }
    public static void setLiveData(boolean v) { liveData = v; }
    public static int getRequestType() { return requestType; }

    // ===== setters =====
    
    public static void setPvId(int id) { pvId = id; }
    /**
     * Stores the given object itself, so setPv and setLocation(null) also change the caller's
     * Waypoint. An empty name makes hasStart false and leaves startResults as it was. A pv of 0 is
     * filled from pvId, or from the first VBA item when pvId is also 0: with pvId 0 and a first
     * VBA pv of 7, the point gets 7.
     */
    public static void setStart(Waypoint c) {
        startPoint = c;
        hasStart = !startPoint.getPoint().equals("");
        if (startPoint.getPv() == 0) startPoint.setPv(pvId == 0 ? getFirstPvId() : pvId);
        if (hasStart) {
            // Only points whose isOrtenType is true keep a location here.
            if (!startPoint.isOrtenType()) startPoint.setLocation(null);
            startResults = new Vector();
            startResults.add(startPoint);
        }
    }
    /**
     * Does for the destination fields what setStart does for the start.
     */
    public static void setDestination(Waypoint c) {
        destPoint = c;
        hasDest = !destPoint.getPoint().equals("");
        if (destPoint.getPv() == 0) destPoint.setPv(pvId == 0 ? getFirstPvId() : pvId);
        if (hasDest) {
            if (!destPoint.isOrtenType()) destPoint.setLocation(null);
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
        if (vbaFragment == null) {
            // Reads index 0 of getVbaItems, so at least one VBA config item must exist when screen
            // 15 is first requested.
            VbaConfig vriResult = FareConfig.getInstance(FragmentRouter.getContext()).getVbaItems()[0];
            vbaFragment = new VbaVerbindungFragment();
            Bundle args = new Bundle();
            args.putSerializable("keyVbaConfig", vriResult);
            vbaFragment.setArguments(args);
        }
    }

    /**
     * Maps screen ids to the shared fragment instances. Screen 15 is the only one built on demand.
     * Id 13 and every unlisted id return null, so callers must handle null. Repeated calls return
     * the same instance until reset() swaps it out.
     */
    public static BaseFragment getHandler(int screenId) {
        switch (screenId) {
            case 10: return vbaParamsFragment;
            case 11: return tripHandler;    
            case 12: return stationHandler;
            case 14: return vbaOverviewFragment;
            case 15:
                ensureVbaFragment();
                return vbaFragment;
            case 20: return hsmParamsFragment;
            case 21: return mapHandler;
            case 22: return hsmResultFragment;
            default: return null;
        }
    }
    
    // ===== XML building helpers =====
    
    public static String buildRequestWithSuffix(String dkvpId, Waypoint fromCA, Waypoint toCA,
            boolean arvMode, Calendar cal, int requestTypeParam, boolean useDirectDest,
            boolean retry, String extraXml) {

        // Returns a flat run of XML elements with no enclosing root. The base elements rqp, orgPv
        // and orgId come first, then an optional metadata element, then the endpoint part chosen
        // by requestTypeParam, then the time part. Building also stores responseKind and
        // requestType and may reset dummyDestination. Building another request before the previous
        // response is parsed therefore changes how that response's start element is filed.
        String xml = GlobalUtils.buildXmlElement("rqp", dkvpId, null, null);
        xml += GlobalUtils.buildXmlElement("orgPv", "" + pvId, null, null);
        xml += GlobalUtils.buildXmlElement("orgId", "" + kvpId, null, null);

        // Any exception in the metadata lookup is caught, including a missing package entry or a
        // null metaData bundle. The auskunftsSystemVerantwortlicher element is then left out and
        // the rest of the request is still built.
        try {
            Context ctx = FragmentRouter.getContext();
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = appInfo.metaData;
            if (meta.containsKey("AuskunftssystemVerantwortlicher")) {
                int avValue = meta.getInt("AuskunftssystemVerantwortlicher");
                xml += GlobalUtils.buildXmlElement("auskunftsSystemVerantwortlicher", "" + avValue, null, null);
            }
        } catch (Exception ex) {
            // ignored
        }

        // Stored so the response parsers know which candidate list a returned start element
        // belongs to.
        responseKind = requestTypeParam;
        String dateTimeXml;
        String locXml;
        String distXml;

        // Kinds 1 and 2 send the origin plus an optional dummy destination and ticket filters.
        // Kind 3 sends both ends plus extraXml. Any other value keeps only the base elements
        // before the time part.
        switch (responseKind) {
            case 1:
            case 2: {
                locXml = xml;
                // useDirectDest chooses the combined ortHstVon form for named points. Otherwise
                // the separate ortVon and hstVon elements are used.
                if (useDirectDest) {
                    // Coordinates go as "longitude#latitude#altitude" in ortVon, with an empty
                    // hstVon. In this branch getLocation() must not be null.
                    if (fromCA.isOrtenType()) {
                        String coords = fromCA.getLocation().getLongitude() + "#"
                                + fromCA.getLocation().getLatitude() + "#"
                                + fromCA.getLocation().getAltitude();
                        locXml += GlobalUtils.buildXmlElement("ortVon", coords, null, null);
                        locXml += GlobalUtils.buildXmlElement("hstVon", "", null, null);
                    } else {
                        // idVon is added only when the ext id is non-null and non-empty; the same
                        // rule applies in every branch below.
                        locXml += GlobalUtils.buildXmlElement("ortHstVon", fromCA.getDisplayName(), null, null);
                        if (fromCA.getExtId() != null && fromCA.getExtId().length() > 0)
                            locXml += GlobalUtils.buildXmlElement("idVon", fromCA.getExtId(), null, null);
                    }
                } else {
                    if (fromCA.isOrtenType()) {
                        // A coordinate-type origin without a location still sends ortVon, with
                        // "0#0#0", in this branch only.
                        String coords = "0#0#0";
                        if (fromCA.getLocation() != null)
                            coords = fromCA.getLocation().getLongitude() + "#"
                                    + fromCA.getLocation().getLatitude() + "#"
                                    + fromCA.getLocation().getAltitude();
                        locXml += GlobalUtils.buildXmlElement("ortVon", coords, null, null);
                        locXml += GlobalUtils.buildXmlElement("hstVon", "", null, null);
                    } else {
                        locXml += GlobalUtils.buildXmlElement("ortVon", fromCA.getOrt(), null, null);
                        locXml += GlobalUtils.buildXmlElement("hstVon", fromCA.getPoint(), null, null);
                        if (fromCA.getExtId() != null && fromCA.getExtId().length() > 0)
                            locXml += GlobalUtils.buildXmlElement("idVon", fromCA.getExtId(), null, null);
                    }
                }
                locXml += GlobalUtils.buildXmlElement("vonTyp", "" + fromCA.getTyp(), null, null);
                // With useDirectDest there is one ortHstNach placeholder; otherwise there are two
                // placeholders, ortNach and hstNach. Each carries the value "dummy".
                if (dummyDestination) {
                    if (useDirectDest) {
                        locXml += GlobalUtils.buildXmlElement("ortHstNach", "dummy", null, null);
                    } else {
                        locXml += GlobalUtils.buildXmlElement("ortNach", "dummy", null, null);
                        locXml += GlobalUtils.buildXmlElement("hstNach", "dummy", null, null);
                    }
                }
                // After every kind 1 or 2 request the flag is back to true.
                // setDummyDestination(false) therefore drops the placeholders for the next such
                // request only; kind 3 requests leave the flag untouched.
                dummyDestination = true;
                
                // paramBits 1, 5 and 4 become area, qual and comf, each skipped when it is -1. The
                // value is GlobalUtils.log2 of the bits plus one: if log2 yields 2, the element
                // carries 3. applyMultiSelection turns zero bits into -1, so those slots are
                // omitted here.
                if (FragmentRouter.getTicketSelection() != null) {
                    TicketParams currTicket = FragmentRouter.getTicketSelection();
                    if (currTicket.paramBits[1] != -1) {
                        long zone = GlobalUtils.log2(currTicket.paramBits[1]) + 1;
                        locXml += GlobalUtils.buildXmlElement("area", Long.toString(zone), null, null);
                    }
                    if (currTicket.paramBits[5] != -1) {
                        long classVal = GlobalUtils.log2(currTicket.paramBits[5]) + 1;
                        locXml += GlobalUtils.buildXmlElement("qual", Long.toString(classVal), null, null);
                    }
                    if (currTicket.paramBits[4] != -1) {
                        long compVal = GlobalUtils.log2(currTicket.paramBits[4]) + 1;
                        locXml += GlobalUtils.buildXmlElement("comf", Long.toString(compVal), null, null);
                    }
                }
                // The endpoint part becomes the start of the time part that follows the switch.
                dateTimeXml = locXml;
                break;
            }
            case 3: {
                // Both ends are required. Coordinate-type points have no "0#0#0" fallback here, so
                // getLocation must be non-null for either end that isOrtenType.
                distXml = xml;
                // In this form the idNach check runs after either kind of destination, so a
                // coordinate destination can also carry idNach. In the split form below, only
                // named destinations get it.
                if (useDirectDest) {
                    String fromEntry;
                    if (fromCA.isOrtenType()) {
                        String coords = fromCA.getLocation().getLongitude() + "#"
                                + fromCA.getLocation().getLatitude() + "#"
                                + fromCA.getLocation().getAltitude();
                        fromEntry = new StringBuilder(String.valueOf(distXml))
                                .append(GlobalUtils.buildXmlElement("ortVon", coords, null, null)).toString();
                        fromEntry += GlobalUtils.buildXmlElement("hstVon", "", null, null);
                    } else {
                        fromEntry = new StringBuilder(String.valueOf(distXml))
                                .append(GlobalUtils.buildXmlElement("ortHstVon", fromCA.getDisplayName(), null, null)).toString();
                        if (fromCA.getExtId() != null && fromCA.getExtId().length() > 0)
                            fromEntry += GlobalUtils.buildXmlElement("idVon", fromCA.getExtId(), null, null);
                    }
                    fromEntry += GlobalUtils.buildXmlElement("vonTyp", "" + fromCA.getTyp(), null, null);
                    
                    String toEntry;
                    if (toCA.isOrtenType()) {
                        String coords = toCA.getLocation().getLongitude() + "#"
                                + toCA.getLocation().getLatitude() + "#"
                                + toCA.getLocation().getAltitude();
                        toEntry = new StringBuilder(String.valueOf(fromEntry))
                                .append(GlobalUtils.buildXmlElement("ortNach", coords, null, null)).toString();
                        toEntry += GlobalUtils.buildXmlElement("hstNach", "", null, null);
                    } else {
                        toEntry = new StringBuilder(String.valueOf(fromEntry))
                                .append(GlobalUtils.buildXmlElement("ortHstNach", toCA.getDisplayName(), null, null)).toString();
                    }
                    if (toCA.getExtId() != null && toCA.getExtId().length() > 0)
                        toEntry += GlobalUtils.buildXmlElement("idNach", toCA.getExtId(), null, null);
                    toEntry += GlobalUtils.buildXmlElement("nachTyp", "" + toCA.getTyp(), null, null);
                    distXml = toEntry;
                } else {
                    String fromEntry;
                    if (fromCA.isOrtenType()) {
                        String coords = fromCA.getLocation().getLongitude() + "#"
                                + fromCA.getLocation().getLatitude() + "#"
                                + fromCA.getLocation().getAltitude();
                        fromEntry = new StringBuilder(String.valueOf(distXml))
                                .append(GlobalUtils.buildXmlElement("ortVon", coords, null, null)).toString();
                        fromEntry += GlobalUtils.buildXmlElement("hstVon", "", null, null);
                    } else {
                        fromEntry = new StringBuilder(String.valueOf(distXml))
                                .append(GlobalUtils.buildXmlElement("ortVon", fromCA.getOrt(), null, null)).toString();
                        fromEntry += GlobalUtils.buildXmlElement("hstVon", fromCA.getPoint(), null, null);
                        if (fromCA.getExtId() != null && fromCA.getExtId().length() > 0)
                            fromEntry += GlobalUtils.buildXmlElement("idVon", fromCA.getExtId(), null, null);
                    }
                    fromEntry += GlobalUtils.buildXmlElement("vonTyp", "" + fromCA.getTyp(), null, null);
                    
                    String toEntry;
                    if (toCA.isOrtenType()) {
                        String coords = toCA.getLocation().getLongitude() + "#"
                                + toCA.getLocation().getLatitude() + "#"
                                + toCA.getLocation().getAltitude();
                        toEntry = new StringBuilder(String.valueOf(fromEntry))
                                .append(GlobalUtils.buildXmlElement("ortNach", coords, null, null)).toString();
                        toEntry += GlobalUtils.buildXmlElement("hstNach", "", null, null);
                    } else {
                        toEntry = new StringBuilder(String.valueOf(fromEntry))
                                .append(GlobalUtils.buildXmlElement("ortNach", toCA.getOrt(), null, null)).toString();
                        toEntry += GlobalUtils.buildXmlElement("hstNach", toCA.getPoint(), null, null);
                        if (toCA.getExtId() != null && toCA.getExtId().length() > 0)
                            toEntry += GlobalUtils.buildXmlElement("idNach", toCA.getExtId(), null, null);
                    }
                    distXml = new StringBuilder(String.valueOf(toEntry))
                            .append(GlobalUtils.buildXmlElement("nachTyp", "" + toCA.getTyp(), null, null)).toString();
                }
                // extraXml sits after the endpoints and before datum and zeit. The eight-argument
                // overload passes "". A null value would append the text "null", because
                // StringBuilder.append writes that for a null String.
                dateTimeXml = new StringBuilder(String.valueOf(distXml))
                        .append(extraXml).toString();
                break;
            }
            default:
                dateTimeXml = xml;
                break;
        }

        // A null cal means the current time. Passing null never changes the shared dateTime.
        if (cal == null) cal = Calendar.getInstance();
        String result;
        // A retry sends no datum, zeit or isArrival, and records requestType 1; a normal request
        // records 2. Waypoint objects built later by the parsers take this value.
        if (retry) {
            requestType = 1;
            result = dateTimeXml;
        } else {
            requestType = 2;
            dateTimeXml += GlobalUtils.buildXmlElement("datum", DateUtil.formatGermanDate(cal), null, null);
            dateTimeXml += GlobalUtils.buildXmlElement("zeit", DateUtil.formatTime(cal), null, null);
            result = dateTimeXml + GlobalUtils.buildXmlElement("isArrival", "" + arvMode, null, null);
        }
        // liveData comes last: after isArrival on a normal request, or straight after the endpoint
        // part on a retry.
        if (liveData) {
            result += GlobalUtils.buildXmlElement("liveData", "true", null, null);
        }
        return result;
    }

    public static String buildRequest(String dkvpId, Waypoint fromCA, Waypoint toCA,
            boolean arvMode, Calendar cal, int requestTypeParam, boolean useDirectDest, boolean retry) {
        // With an empty suffix, a kind 3 request ends its endpoint part at nachTyp.
        return buildRequestWithSuffix(dkvpId, fromCA, toCA, arvMode, cal,
                requestTypeParam, useDirectDest, retry, "");
    }
    
    public static String buildRequest(String extraXml) {
        // Builds from the shared session with rqp "vba" and kind 3, and passes routeSearch as
        // useDirectDest. It never asks for a retry, so it always sends datum, zeit and isArrival
        // and sets requestType to 2.
        return buildRequestWithSuffix("vba", startPoint, destPoint, isArrival, dateTime, 3, routeSearch, false, extraXml);
    }

    public static String buildLocationParams(JourneyQuery ticket) {
        // Works from the passed JourneyQuery rather than the shared endpoints and sets requestType
        // to 2 unconditionally. It sends no rqp, and it fills orgPv and orgId from getTicketCount
        // and getPassengerCount rather than from pvId and kvpId.
        StringBuffer sb = new StringBuffer();
        requestType = 2;
        
        // The complete form sends getFromName and getDateText as two elements. The other form
        // sends from name, to name, date text and time text in that order. In both forms the
        // needFromTo attribute, set to the search type, goes only on the elements paired with a
        // one-entry attribute array.
        if (ticket.isComplete()) {
            String[] tags = { "ortHstVon", "ortHstNach" };
            String[][] attrs = { {"needFromTo"}, {"needFromTo"} };
            String[][] vals = { {""+ticket.getSearchType()}, {""+ticket.getSearchType()} };
            sb.append(GlobalUtils.buildXmlElement(tags[0], ticket.getFromName(), attrs[0], vals[0]));
            sb.append(GlobalUtils.buildXmlElement(tags[1], ticket.getDateText(), attrs[1], vals[1]));
        } else {
            String[] tags = { "ortVon", "hstVon", "ortNach", "hstNach" };
            String[][] attrs = { {"needFromTo"}, null, {"needFromTo"}, null };
            String[][] vals = { {""+ticket.getSearchType()}, null, {""+ticket.getSearchType()}, null };
            sb.append(GlobalUtils.buildXmlElement(tags[0], ticket.getFromName(), attrs[0], vals[0]));
            sb.append(GlobalUtils.buildXmlElement(tags[1], ticket.getToName(), attrs[1], vals[1]));
            sb.append(GlobalUtils.buildXmlElement(tags[2], ticket.getDateText(), attrs[2], vals[2]));
            sb.append(GlobalUtils.buildXmlElement(tags[3], ticket.getTimeText(), attrs[3], vals[3]));
        }
        
        sb.append(GlobalUtils.buildXmlElement("orgPv", "" + ticket.getTicketCount(), null, null));
        sb.append(GlobalUtils.buildXmlElement("orgId", "" + ticket.getPassengerCount(), null, null));
        
        // length() is called on both codes, so getRequestCode and getResponseCode must not return
        // null. An empty code leaves its element out.
        if (ticket.getRequestCode().length() > 0)
            sb.append(GlobalUtils.buildXmlElement("datumZeitFrueher", ticket.getRequestCode(), null, null));
        if (ticket.getResponseCode().length() > 0)
            sb.append(GlobalUtils.buildXmlElement("datumZeitSpaeter", ticket.getResponseCode(), null, null));
        // ersteFahrt and letzteFahrt are empty marker elements; only their presence carries the
        // flag.
        if (ticket.isRoundTrip())
            sb.append(GlobalUtils.buildXmlElement("ersteFahrt", "", null, null));
        if (ticket.isExpress())
            sb.append(GlobalUtils.buildXmlElement("letzteFahrt", "", null, null));
        // This reads FragmentRouter.getTicketSelection(), not the passed request, so a current ticket must exist here.
        if (FragmentRouter.getTicketSelection().paramSet[1]) {
            // preisstufe carries getResultLimit of the passed query, but the check above reads the
            // router's current ticket.
            sb.append(GlobalUtils.buildXmlElement("preisstufe", "" + ticket.getResultLimit(), null, null));
        }
        
        return sb.toString();
    }
    
    public static String buildPreferencesQuery(Context ctx) {
        // Reads saved preferences, with defaults of route type 1, at most 5 changes and walk speed
        // 2. By default vehicle flags 0 to 8 are true and flag 9 is false, and all five mobility
        // flags are false. The output is wrapped in optionen in a fixed order: maxAnzUmstiege,
        // fahrradmitnahme, praeferenzen, transportmittel, mobilitaetseinschraenkungen.
        SharedPreferences pref = GlobalUtils.getPrefs(ctx);
        int routeType = pref.getInt("VBA_SELECTED_ROUTE_TYPE", 1);
        int maxChanges = pref.getInt("VBA_MAX_UMSTIEGE", 5);
        int walkSpeed = pref.getInt("VBA_GEH_GESCHWINDIGKEIT", 2);
        // The code below reads indexes up to 9 and up to 4, so the loaded arrays need at least 10
        // and 5 entries.
        boolean[] modes = GlobalUtils.loadBooleanArray(ctx, "VBA_SELECTED_VEHICLE_TYPE",
                "true,true,true,true,true,true,true,true,true,false");
        boolean[] mobReduced = GlobalUtils.loadBooleanArray(ctx, "VBA_MOBILITAETSEINSCHR",
                "false,false,false,false,false");

        String query = "";
        query += GlobalUtils.buildXmlElement("maxAnzUmstiege", "" + maxChanges, null, null);

        // Flag 9 only controls this element; buildTransportParams reads flags 0 to 8.
        if (modes[9])
            query += GlobalUtils.buildXmlElement("fahrradmitnahme", "", null, null);

        String technique;
        // Route type 3 gives wenigUmstiege and 2 gives kurzeVerbindungen; any other value,
        // including the default 1, gives schnelleVerbindungen. praeferenzen is therefore always
        // present.
        switch (routeType) {
            case 3: technique = GlobalUtils.buildXmlElement("wenigUmstiege", "", null, null); break;
            case 2: technique = GlobalUtils.buildXmlElement("kurzeVerbindungen", "", null, null); break;
            default: technique = GlobalUtils.buildXmlElement("schnelleVerbindungen", "", null, null);
        }
        query += "<praeferenzen>" + technique + "</praeferenzen>";

        String vehicleXml = buildTransportParams(modes);
        query += vehicleXml;

        String waytypeXml = "";
        // Mobility flags 2, 3 and 4 each add their own element independently.
        if (mobReduced[2]) waytypeXml += GlobalUtils.buildXmlElement("keineTreppe", "", null, null);
        if (mobReduced[3]) waytypeXml += GlobalUtils.buildXmlElement("keineRolltreppe", "", null, null);
        if (mobReduced[4]) waytypeXml += GlobalUtils.buildXmlElement("niederflurfahrzeug", "", null, null);

        // Speeds 0, 1 and 3 add an element. The default 2 and any value outside 0 to 3 add none.
        switch (walkSpeed) {
            case 0: waytypeXml += GlobalUtils.buildXmlElement("sehrLangsamGehen", "", null, null); break;
            case 1: waytypeXml += GlobalUtils.buildXmlElement("langsamGehen", "", null, null); break;
            case 2: break;
            case 3: waytypeXml += GlobalUtils.buildXmlElement("schnellGehen", "", null, null); break;
        }
        // Flag 1 takes precedence: when flags 0 and 1 are both true, only einstiegMitKleinerStufe
        // is sent.
        if (mobReduced[1]) {
            waytypeXml += GlobalUtils.buildXmlElement("einstiegMitKleinerStufe", "", null, null);
        } else if (mobReduced[0]) {
            waytypeXml += GlobalUtils.buildXmlElement("einstiegOhneStufe", "", null, null);
        }

        // The wrapper appears only when at least one restriction was added; with the default
        // preferences it is left out.
        if (waytypeXml.length() != 0)
            query += "<mobilitaetseinschraenkungen>" + waytypeXml + "</mobilitaetseinschraenkungen>";

        return "<optionen>" + query + "</optionen>";
    }
    
    /**
     * Wraps each code in its own item element. {10, 20} yields two item elements in that order,
     * and an empty array yields "".
     */
    private static String buildItemCodes(int[] codes) {
        String result = "";
        for (int i = 0; i < codes.length; i++) {
            String codeXml = GlobalUtils.buildXmlElement("code", "" + codes[i], null, null);
            result += "<item>" + codeXml + "</item>";
        }
        return result;
    }

    /**
     * Each flag among 0 to 8 that is false adds its group of codes; flag 0 maps to three codes,
     * and flags 4 and 6 map to two each. With all nine flags true the result is "" and no wrapper
     * is added. If only flag 4 is false, the result is one transportmittel element holding items
     * for 10 and 20.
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

        if (StringUtils.isNotEmpty(result)) {
            result = "<transportmittel>" + result + "</transportmittel>";
        }
        return result;
    }

    // ===== response parsing =====
    
    public static void parseResponse(Node node) {
        // Children other than kvpid, start and verbindungen are ignored. A start element goes to
        // the start candidates for kind 1 and to the destination candidates for kind 2; under kind
        // 3 it is dropped. A single candidate is chosen through setStart or setDestination.
        if (!routeSearch) {
            pendingText = "";
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeName().compareTo("kvpid") == 0) {
                    // The kvpid element needs a numeric text child. An empty element makes
                    // getFirstChild null and throws a NullPointerException; non-numeric text
                    // throws NumberFormatException. Either one stops the loop and leaves the
                    // fields changed so far as they are.
                    kvpId = Integer.parseInt(children.item(i).getFirstChild().getNodeValue());
                } else if (children.item(i).getNodeName().compareTo("start") == 0) {
                    if (responseKind == 1) {
                        startResults = parseStartItems(children.item(i));
                        if (startResults.size() == 1)
                            setStart((Waypoint) startResults.elementAt(0));
                    }
                    if (responseKind == 2) {
                        destResults = parseStartItems(children.item(i));
                        if (destResults.size() == 1)
                            setDestination((Waypoint) destResults.elementAt(0));
                    }
                } else if (children.item(i).getNodeName().compareTo("verbindungen") == 0) {
                    parseConnections(children.item(i));
                }
            }
            int s = connections.size();
            return;
        }
        // Route-search sessions take the other parser, which reads start elements through
        // parseStartNode.
        parseLocationResponse(node);
    }

    public static void parseLocationResponse(Node node) {
        // Treats kvpid, start and verbindungen the way parseResponse does. It also reads the
        // ortHst, ortPoi and ortAdresse from/to elements, each of which must have a text child.
        pendingText = "";
        NodeList children = node.getChildNodes();
        Waypoint fromCA = new Waypoint();
        Waypoint toCA = new Waypoint();
        
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().compareTo("kvpid") == 0) {
                kvpId = Integer.parseInt(children.item(i).getFirstChild().getNodeValue());
            } else if (children.item(i).getNodeName().compareTo("start") == 0) {
                if (responseKind == 1) {
                    // Unlike parseResponse, candidates come from itemMitOrt children first, with
                    // the ort/item form used only as a fallback.
                    startResults = parseStartNode(children.item(i));
                    if (startResults.size() == 1)
                        setStart((Waypoint) startResults.elementAt(0));
                } else if (responseKind == 2) {
                    destResults = parseStartNode(children.item(i));
                    if (destResults.size() == 1)
                        setDestination((Waypoint) destResults.elementAt(0));
                }
            } else if (children.item(i).getNodeName().compareTo("ortHstVon") == 0) {
                fromCA.setPoint(children.item(i).getFirstChild().getNodeValue());
                fromCA.setTyp(4);
            } else if (children.item(i).getNodeName().compareTo("ortPoiVon") == 0) {
                fromCA.setPoint(children.item(i).getFirstChild().getNodeValue());
                fromCA.setTyp(2);
            } else if (children.item(i).getNodeName().compareTo("ortAdresseVon") == 0) {
                fromCA.setPoint(children.item(i).getFirstChild().getNodeValue());
                fromCA.setTyp(1);
            } else if (children.item(i).getNodeName().compareTo("ortHstNach") == 0) {
                toCA.setPoint(children.item(i).getFirstChild().getNodeValue());
                toCA.setTyp(4);
            } else if (children.item(i).getNodeName().compareTo("ortPoiNach") == 0) {
                toCA.setPoint(children.item(i).getFirstChild().getNodeValue());
                toCA.setTyp(2);
            } else if (children.item(i).getNodeName().compareTo("ortAdresseNach") == 0) {
                toCA.setPoint(children.item(i).getFirstChild().getNodeValue());
                toCA.setTyp(1);
            } else if (children.item(i).getNodeName().compareTo("verbindungen") == 0) {
                parseConnections(children.item(i));
            }
        }
        int s = connections.size();
    }

    /**
     * Makes one pass per child of the start node, of any node type, with a fresh suggestion each
     * time. ortText and nr values set within a group carry into every later item copy. handled
     * reflects only the group's last sub-node: a group that ends with a non-item, or has no
     * sub-nodes, adds one more copy. [ortText, item, item] gives two entries, [ortText, item, nr]
     * gives two with nr on the second, and an empty group gives one default entry.
     */
    private static Vector parseStartItems(Node parentNode) {
        Vector results = new Vector();
        NodeList children = parentNode.getChildNodes();

        for (int i = 0; i < children.getLength(); ++i) {
            boolean handled = false;
            // Needs at least one Hstmon config item. The pv comes from its first entry and
            // requestType from the last request built.
            Waypoint suggestion = new Waypoint(FareConfig.getInstance(FragmentRouter.getContext()).getHstmonItems()[0].getPv(),
                    "", "", -1L, 0, "", "", requestType);
            
            NodeList groupChildren = children.item(i).getChildNodes();
            for (int j = 0; j < groupChildren.getLength(); j++) {
                Node child = groupChildren.item(j);
                if (child.getNodeName().compareTo("ortText") == 0) {
                    suggestion.setOrt(child.getChildNodes().item(0).getNodeValue());
                    suggestion.setTyp(5);
                    handled = false;
                } else if (child.getNodeName().compareTo("nr") == 0) {
                    // nr's value is read from its first child's own first child. An nr element
                    // with no children gives "".
                    String str = child.getChildNodes().getLength() == 0
                            ? ""
                            : child.getChildNodes().item(0).getFirstChild().getNodeValue();
                    suggestion.setNr(str);
                    handled = false;
                } else if (child.getNodeName().compareTo("item") == 0) {
                    suggestion.parseSoapNode(child);
                    results.add(new Waypoint(suggestion));
                    handled = true;
                } else {
                    handled = false;
                }
            }
            if (!handled) results.add(new Waypoint(suggestion));
        }

        return results;
    }

    /**
     * Tries itemMitOrt children first. Only when none are found does it read ort groups, adding
     * one entry per item inside them with the group's ortText carried over. An ort without items
     * adds nothing.
     */
    private static Vector parseStartNode(Node startNode) {
        NodeList startChildren = startNode.getChildNodes();
        
        Vector results = parseItemsWithLocation(startChildren);
        if (results.isEmpty()) {
            for (int i = 0; i < startChildren.getLength(); ++i) {
                // A fresh suggestion per child of the start node keeps one ort group's ortText
                // from reaching the next group.
                Waypoint suggestion = new Waypoint(FareConfig.getInstance(FragmentRouter.getContext()).getHstmonItems()[0].getPv(),
                        "", "", -1L, 0, "", "", requestType);
                
                Node child = startChildren.item(i);
                if (child.getNodeName().compareTo("ort") == 0) {
                    NodeList grandchildren = child.getChildNodes();
                    for (int j = 0; j < grandchildren.getLength(); j++) {
                        Node gChild = grandchildren.item(j);
                        if (gChild.getNodeName().compareTo("ortText") == 0) {
                            suggestion.setOrt(gChild.getChildNodes().item(0).getNodeValue());
                        } else if (gChild.getNodeName().compareTo("item") == 0) {
                            suggestion.parseSoapNode(gChild);
                            results.add(new Waypoint(suggestion));
                        }
                    }
                }
            }
        }
        return results;
    }
    
    /**
     * Matches itemMitOrt case-insensitively; each match gets a fresh suggestion filled by
     * parseSoapNode.
     */
    private static Vector parseItemsWithLocation(NodeList nodes) {
        Vector results = new Vector();
        for (int i = 0; i < nodes.getLength(); i++) {
            Waypoint suggestion = new Waypoint(FareConfig.getInstance(FragmentRouter.getContext()).getHstmonItems()[0].getPv(),
                    "", "", -1L, 0, "", "", requestType);
            Node child = nodes.item(i);
            if (child.getNodeName().equalsIgnoreCase("itemMitOrt")) {
                suggestion.parseSoapNode(child);
                results.add(new Waypoint(suggestion));
            }
        }
        return results;
    }

    /**
     * Replaces the list with one Connection per child element, with no name check; text nodes
     * between elements are skipped.
     */
    public static void parseConnections(Node connectionsNode) {
        // A verbindungen element with no child elements leaves connections empty, and
        // createResultFragment then has no connection to read.
        connections = new Vector();
        for (int i = 0; i < connectionsNode.getChildNodes().getLength(); i++) {
            if (connectionsNode.getChildNodes().item(i).getNodeType() != Node.ELEMENT_NODE)
                continue;
            Connection conn = new Connection(connectionsNode.getChildNodes().item(i));
            connections.add(conn);
        }
    }
    
    /**
     * Only routen children are read. Because parseRouteList replaces the list, with several routen
     * elements only the last one's routes remain.
     */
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
     * Replaces the route list with one TripOption per child element, with no name check.
     */
    public static void parseRouteList(Node node) {
        // A Vector fetched with getRoutes before this call keeps its old entries; later calls
        // return the new Vector.
        routes = new Vector();
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            if (node.getChildNodes().item(i).getNodeType() != Node.ELEMENT_NODE)
                continue;
            TripOption route = new TripOption(node.getChildNodes().item(i));
            routes.add(route);
        }
    }
    
    public static void parseDepartureMonitor(Node node) {
        // Empties departures and startResults first, so a response without abfahrtsmonitor leaves
        // both empty. Departures from several monitor elements accumulate. Each start element
        // replaces startResults without looking at responseKind and without choosing a single
        // candidate.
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
                        if (startResults.isEmpty()) {
                            for (int k = 0; k < current.getChildNodes().getLength(); k++) {
                                Node inner = current.getChildNodes().item(k);
                                if (inner.getNodeName().compareTo("ort") == 0) {
                                    // Fallback entries here use the no-argument Waypoint
                                    // constructor, so they lack the Hstmon pv and requestType that
                                    // parseStartNode stamps.
                                    Waypoint suggestion = new Waypoint();
                                    for (int n = 0; n < inner.getChildNodes().getLength(); n++) {
                                        Node leaf = inner.getChildNodes().item(n);
                                        if (leaf.getNodeName().compareTo("ortText") == 0) {
                                            suggestion.setOrt(leaf.getChildNodes().item(0).getNodeValue());
                                            suggestion.setTyp(5);
                                        } else if (leaf.getNodeName().compareTo("item") == 0) {
                                            suggestion.parseSoapNode(leaf);
                                            startResults.add(new Waypoint(suggestion));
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
    
    public static BaseFragment createResultFragment(boolean multiSelect) {
        // At least one connection must exist, and the selected index must be below the count in
        // the single path; Vector.get throws ArrayIndexOutOfBoundsException otherwise. With
        // reuseSearch, FragmentRouter must already hold a ticket. In both branches the router's
        // selection is the ticket being filled, so the arguments below read the ticket just built.
        TicketParams ticket;
        if (reuseSearch) {
            ticket = FragmentRouter.getTicketSelection();
        } else {
            ticket = new TicketParams();
            FragmentRouter.setTicketSelection(ticket);
        }
        
        // With three connections and nothing selected, the first connection is used in single
        // mode.
        int idx = selectedIndex == -1 ? 0 : selectedIndex;
        Vector conns = getConnections();
        
        // A lone connection always takes the single path, even when multiSelect is true.
        if (conns.size() > 1 && multiSelect) {
            applyMultiSelection(ticket, idx, conns);
        } else {
            applySingleSelection(ticket, idx, conns);
        }
        
        Bundle args = new Bundle();
        args.putIntArray("nextParams", FragmentRouter.getTicketSelection().getParamIds());
        args.putString("currTicket", FragmentRouter.getTicketSelection().buildFullQuery());
        return FragmentFactory.resolveFragment(args, null);
    }
    
    private static void applySingleSelection(TicketParams ticket, int idx, Vector conns) {
        // Applies the chosen connection's product parameters, then asks the ticket for the items
        // that still match.
        ticket.applyRoute(((Connection) conns.get(idx)).getProductParams(), "", "", 1);
        List matches = ticket.getFilteredItems();
        // Only exactly one match takes that item's next params. Zero matches and several matches
        // both fall through to the default screen order.
        if (matches.size() == 1) {
            ticket.setParamIds(((Screen2Item) matches.get(0)).getNextParams());
            Log.e("AuskunftResponseHandler", "genau 1 Treffer -> wurde gewählt");
        } else {
            Log.e("AuskunftResponseHandler", "kein Treffer -> Standard");
            int[] pages;
            // With fromToFlag 0 the texts at 7 and 8 are cleared and page 9 is included (ten
            // pages). Any other flag gives nine pages without 9.
            if (ticket.fromToFlag == 0) {
                ticket.paramTexts[7] = "";
                ticket.paramTexts[8] = "";
                pages = new int[]{1, 7, 8, 9, 2, 11, 3, 4, 5, 6};
            } else {
                pages = new int[]{1, 7, 8, 2, 11, 3, 4, 5, 6};
            }
            ticket.setParamIds(pages);
        }
    }
    
    private static void applyMultiSelection(TicketParams ticket, int idx, Vector conns) {
        // Merges the product parameters of every connection into the one ticket, in list order.
        Iterator itr = conns.iterator();
        
        while (itr.hasNext()) {
            Connection conn = (Connection) itr.next();
            ticket.addProduct(conn.getProductParams());
        }
        
        // Zero bits become -1, so buildRequestWithSuffix leaves out area, comf and qual for those
        // slots.
        if (ticket.paramBits[1] == 0) ticket.paramBits[1] = -1;
        if (ticket.paramBits[4] == 0) ticket.paramBits[4] = -1;
        if (ticket.paramBits[5] == 0) ticket.paramBits[5] = -1;
        // This is the same object as ticket, since createResultFragment registers or reuses it
        // before calling here.
        FragmentRouter.getTicketSelection().setParamIds(new int[]{2, 1, 7, 8, 9, 11, 3, 4, 5, 6});
    }
    
    public static void restoreFavorite(ProfileRecord fav) {
        // Reads XML written by buildFavorite: params with start, ziel and abfahrt or ankunft, then
        // verbindungen with verbindung elements. All lists are reset first.
        startResults = new Vector();
        destResults = new Vector();
        startPoint = new Waypoint();
        destPoint = new Waypoint();
        hasStart = true;
        hasDest = true;
        connections = new Vector();
        
        Node favNode = XmlParser.parseDocument(fav.getXmlData());
        for (int i = 0; i < favNode.getChildNodes().getLength(); i++) {
            Node wrapper = favNode.getChildNodes().item(i);
            if (wrapper.getNodeName().compareTo("params") == 0) {
                for (int j = 0; j < wrapper.getChildNodes().getLength(); j++) {
                    Node param = wrapper.getChildNodes().item(j);
                    if (param.getNodeName().compareTo("start") == 0) {
                        startPoint.parseXml(param);
                    } else if (param.getNodeName().compareTo("ziel") == 0) {
                        destPoint.parseXml(param);
                    } else if (param.getNodeName().compareTo("abfahrt") == 0) {
                        // The time is epoch milliseconds parsed into the shared Calendar in place.
                        // If both abfahrt and ankunft appear, the later one wins, including its
                        // isArrival value. Non-numeric text throws NumberFormatException.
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
                        parsed.parseXml(conn);
                        connections.add(parsed);
                    }
                }
            }
        }
        
        departures = new Vector();
        pendingText = "";
        kvpId = FragmentRouter.getContext().getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
        // The start pv is used unless it is 0, in which case the destination pv is used.
        pvId = startPoint.getPv() != 0 ? startPoint.getPv() : destPoint.getPv();
        FareConfig configs = FareConfig.getInstance(FragmentRouter.getContext());
        // This decides which parser handles the next response and whether buildRequest(String)
        // uses the combined ortHst... elements.
        routeSearch = configs.getVbaItems()[0].isSingleInput();
        // Selects the first restored connection for createResultFragment.
        selectedIndex = 0;
    }
    
    public static void restoreFavoriteSimple(ProfileRecord fav) {
        // Reads what buildStationFavorite writes: only start and the time. ziel and verbindungen
        // are ignored, so destPoint stays an empty Waypoint even though hasDest is true.
        startResults = new Vector();
        destResults = new Vector();
        startPoint = new Waypoint();
        destPoint = new Waypoint();
        hasStart = true;
        hasDest = true;
        connections = new Vector();
        departures = new Vector();
        pendingText = "";
        
        Node favNode = XmlParser.parseDocument(fav.getXmlData());
        for (int i = 0; i < favNode.getChildNodes().getLength(); i++) {
            Node wrapper = favNode.getChildNodes().item(i);
            if (wrapper.getNodeName().compareTo("params") == 0) {
                for (int j = 0; j < wrapper.getChildNodes().getLength(); j++) {
                    Node param = wrapper.getChildNodes().item(j);
                    if (param.getNodeName().compareTo("start") == 0) {
                        startPoint.parseXml(param);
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
        
        kvpId = FragmentRouter.getContext().getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
        // pvId comes from the start point alone and stays 0 when that point has none.
        pvId = startPoint.getPv();
        FareConfig configs = FareConfig.getInstance(FragmentRouter.getContext());
        // Here the flag comes from the first Hstmon item rather than from a VBA item.
        routeSearch = configs.getHstmonItems()[0].hasFlag1();
        selectedIndex = 0;
    }

    public static void showResults(HTDActivity activity, boolean multiSelect) {
        // createResultFragment changes the router's ticket selection before the fragment is shown.
        activity.showFragment((Fragment) createResultFragment(multiSelect));
    }
    
    public static void reset() {
        // Unlike the static block, this loads kvpId from preferences and looks up pvId from
        // FareConfig. selectedIndex and requestType keep their earlier values.
        startResults = new Vector();
        destResults = new Vector();
        startPoint = new Waypoint();
        destPoint = new Waypoint();
        hasStart = false;
        hasDest = false;
        isArrival = false;
        dateTime = Calendar.getInstance();
        departures = new Vector();
        pendingText = "";
        loadActiveKvp();
        
        FareConfig configs = FareConfig.getInstance(FragmentRouter.getContext());
        try {
            // Bit 1 is checked before bit 4, so functions 5 takes the VBA pv, 4 takes the Hstmon
            // pv, and 2 leaves pvId unchanged. A failed lookup is logged and pvId keeps its old
            // value.
            if ((configs.getFunctions() & 1) == 1) {
                setPvId(configs.getVbaItems()[0].getPv());
            } else if ((configs.getFunctions() & 4) == 4) {
                setPvId(configs.getHstmonItems()[0].getPv());
            }
        } catch (Exception ex) {
            Log.e("AuskunftResponseHandler", "Konnte PV nicht ermitteln");
        }
        
        connections = new Vector();
        routes = new Vector();
        
        // Fresh instances mean getHandler stops returning fragments from the previous session.
        // vbaFragment is rebuilt from config on the next request for screen 15.
        tripHandler = new VbaStartFragment();
        stationHandler = new ConnectionTargetFragment();
        vbaParamsFragment = new VbaParamsFragment();
        vbaFragment = null;
        vbaOverviewFragment = new VbaOverviewFragment();
        mapHandler = new LocalizeInputFragment();
        hsmParamsFragment = new HsmParamsFragment();
        hsmResultFragment = new HsmResultFragment();
        responseKind = 1;
        dummyDestination = true;
        reuseSearch = false;
        liveData = false;
        routeSearch = false;
    }
    
    /**
     * Needs at least one VBA item. The setters call it only when both the point's pv and pvId are
     * 0.
     */
    private static int getFirstPvId() {
        FareConfig configs = FareConfig.getInstance(FragmentRouter.getContext());
        return configs.getVbaItems()[0].getPv();
    }
    
    public static void loadActiveKvp() {
        SharedPreferences prefs = FragmentRouter.getContext().getSharedPreferences("HTD", Context.MODE_PRIVATE);
        // -1 when no "ACTIVE_KVP" is stored in the "HTD" preferences.
        kvpId = prefs.getInt("ACTIVE_KVP", -1);
    }
    
    public static void swapStartDest() {
        // The new start is a copy of the old destination, while the destination takes the old
        // start object itself. The flags swap too: a start A with hasStart true and a destination
        // B with hasDest false become start B with hasStart false and destination A with hasDest
        // true. The candidate lists and pvId are not touched.
        Waypoint tempCA = startPoint;
        boolean tempHasStart = hasStart;
        startPoint = new Waypoint(destPoint);
        hasStart = hasDest;
        destPoint = tempCA;
        hasDest = tempHasStart;
    }

    // ===== favorites & routes send =====
    
    public static ProfileRecord buildFavorite() {
        // location is "start#destination" display names. The title is the localized arrival or
        // departure label followed by ": " and the date and time. The time is stored as epoch
        // milliseconds under ankunft or abfahrt, and each connection as toXml(true), which is the
        // layout restoreFavorite parses back.
        String location = startPoint.getDisplayName() + "#" + destPoint.getDisplayName();
        String timeStr = DateUtil.formatGermanDate(dateTime) + " " + DateUtil.formatTime(dateTime);
        String title = isArrival
                ? FragmentRouter.getContext().getString(R.string.title_Ankunft) + ": " + timeStr
                : FragmentRouter.getContext().getString(R.string.title_Abfahrt) + ": " + timeStr;

        // A kvpId of 0 is replaced from preferences in the shared field itself, so later requests
        // send that value as orgId.
        if (kvpId == 0) kvpId = FragmentRouter.getContext().getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
        FareConfig configs = FareConfig.getInstance(FragmentRouter.getContext());
        ProfileRecord fav = new ProfileRecord(kvpId, 2, location, title, configs.getConfigVersion());

        String xmlParams = "<favorit><params><start>" + startPoint.buildQuery(true) + "</start>\n";
        xmlParams += new StringBuilder("<ziel>").append(destPoint.buildQuery(true)).append("</ziel>").append("\n").toString();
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
        fav.setXmlData(xmlParams);
        return fav;
    }
    
    public static ProfileRecord buildStationFavorite() {
        String name = startPoint.getDisplayName();
        String timeStr = DateUtil.formatGermanDate(dateTime) + " " + DateUtil.formatTime(dateTime);
        String title = isArrival
                ? FragmentRouter.getContext().getString(R.string.title_Ankunft) + ": " + timeStr
                : FragmentRouter.getContext().getString(R.string.title_Abfahrt) + ": " + timeStr;

        if (kvpId == 0) kvpId = FragmentRouter.getContext().getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
        FareConfig configs = FareConfig.getInstance(FragmentRouter.getContext());
        // The record type is 4 here against 2 for route favorites. Only the start and the time are
        // stored, which is what restoreFavoriteSimple reads.
        ProfileRecord fav = new ProfileRecord(kvpId, 4, name, title, configs.getConfigVersion());

        String xmlParams = "<favorit><params><start>" + startPoint.buildQuery(true) + "</start>\n";
        String tag = isArrival ? "ankunft" : "abfahrt";
        xmlParams += new StringBuilder("<").append(tag).append(">")
                .append(dateTime.getTimeInMillis()).append("</").append(tag).append(">").toString();
        xmlParams += "</params></favorit>";
        fav.setXmlData(xmlParams);
        return fav;
    }
    
    public static void sendRoutePlan() {
        // Stores a record of type 2 holding start and ziel built from location-free copies, so
        // startPoint and destPoint keep their locations. kvpId is used as it stands, including 0
        // or -1.
        String xml = "<aa><start>" + startPoint.copyWithoutLocation().buildQuery(true) + "</start>\n";
        xml += new StringBuilder("<ziel>").append(destPoint.copyWithoutLocation().buildQuery(true)).append("</ziel></aa>").toString();
        RouteRecord route = new RouteRecord(kvpId, 2, xml);
        HandyTicketDatabase.getInstance(FragmentRouter.getContext()).storeAuskunftanfrage(route);
    }
    
    public static void sendArrivalQuery() {
        // Stores a record of type 4 holding the start without location and isArrival written as
        // "true" or "false".
        String xml = "<aa><start>" + startPoint.copyWithoutLocation().buildQuery(true) + "</start>\n";
        xml += new StringBuilder("<ankunft>").append(isArrival).append("</ankunft></aa>").toString();
        RouteRecord route = new RouteRecord(kvpId, 4, xml);
        HandyTicketDatabase.getInstance(FragmentRouter.getContext()).storeAuskunftanfrage(route);
    }
    
    /**
     * Each call installs a fresh empty Vector; Vectors fetched earlier keep their contents.
     */
    public static void clearConnections() { connections = new Vector(); }
    public static void clearRoutes() { routes = new Vector(); }
}

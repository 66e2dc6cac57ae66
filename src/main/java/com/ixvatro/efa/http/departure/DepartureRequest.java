/*
 * Builds a departure-monitor query (XML_DM_REQUEST) for one Odv location, sends it, parses the XML
 * answer into Departure objects and passes the result on to a listener. start() builds the URL and
 * sends the request with this object as its own HTTP listener. onResponseReceived runs a
 * DepartureResponseHandler that fills the shared departures list, and onAborted re-sends the
 * request up to three times. Before a stop ID goes into the URL, it is mapped through a table that
 * initStopIDConversion stores globally and then offset by a subnet. The setters must be called
 * before start(), because generateUrl reads their fields.
 */
package com.ixvatro.efa.http.departure;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as both the request and its own HTTP listener, so every callback passes through here before
 * reaching the outer listener.
 */
public class DepartureRequest extends HttpGetRequest implements IHttpListener {

    /**
     * Sent as coordOutputFormat in the URL and later set as the map name of every parsed departure
     * point.
     */
    private String coordOutputFormat = "WGS84[DD.ddddd]";
    /**
     * The handler writes into this same list, and getDepartures returns this list rather than a
     * new one.
     */
    private final ArrayList<Departure> departures = new ArrayList<Departure>();
    /**
     * Zero leaves itdTime and itdDate out of the URL, so the server picks the time.
     */
    private long departureTime = 0;
    private IHttpListener listener = null;
    protected Odv odv = null;
    private int retries = 0;
    private boolean useRealtime = true;
    private boolean useAllStops = true;
    private boolean useStopPoints = true;
    private boolean isArrivalTime;

    public String tag = "";
    private DepartureResponseHandler handler;

    /**
     * Shared by every instance; only the "useStopPts" key is read here.
     */
    public static HashMap<String, String> defaultParameterValues = new HashMap<String, String>();

    /**
     * Returns id unchanged when no conversion table has been saved for the active profile. With a
     * default subnet of 1000000, id "2012345" becomes 12345 through the modulo. The table may then
     * replace it, and adding the subnet gives "1012345". Any ID that reaches parseInt must be
     * numeric, or a NumberFormatException is thrown.
     */
    private static String getConvertedStopID(String id) {
        String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();
        int defaultSubnet = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).DepartureRequest_DefaultSubnet;
        @SuppressWarnings("unchecked")
        HashMap<String, String> stopIDConversion = (HashMap<String, String>) GlobalDataManager.getInstance().getGlobalValue(activeEfaKey + ".DepartureRequest.StopIDConversion");
        String result = id;
        if (stopIDConversion != null) {
            // IDs starting with "800" and IDs of five characters or fewer skip the modulo step. A
            // remainder of 100000 or more keeps the original ID.
            if (result.length() > 5 && defaultSubnet != 0 && !result.startsWith("800")) {
                int temp = Integer.parseInt(result);
                temp %= defaultSubnet;
                if (temp < 100000) {
                    result = temp + "";
                }
            }
            String netId = null;
            if (stopIDConversion != null && stopIDConversion.containsKey(result)) {
                String[] temp = stopIDConversion.get(result).split(";");
                // Table values have the form "newId;netId". A value that does not split into
                // exactly two parts leaves the ID unchanged and sets no net.
                if (temp.length == 2) {
                    result = temp[0];
                    netId = temp[1];
                }
            }
            // A subnet configured for the stop's net takes precedence over the default subnet
            int subnet = -1;
            if (netId != null) {
                int temp = -1;
                if (AppConfig.getInstance().EfaConfigs.get(activeEfaKey).DepartureRequest_Subnets.containsKey(netId)) {
                    temp = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).DepartureRequest_Subnets.get(netId);
                }
                // Only a positive subnet configured for the net counts; otherwise the default
                // subnet is used if it is positive.
                if (temp > 0) {
                    subnet = temp;
                }
            }
            if (subnet == -1 && defaultSubnet > 0) {
                subnet = defaultSubnet;
            }
            // The offset applies only to IDs of one to six characters, so longer IDs keep their
            // value.
            if (subnet > 0 && result.length() > 0 && result.length() < 7) {
                int temp = Integer.parseInt(result);
                result = (temp + subnet) + "";
            }
        }
        return result;
    }

    /**
     * Each line is split on tab, comma or semicolon, and only lines with exactly four columns are
     * used. Column 0 is the net and must match the NetFilter when one is set. For the line
     * "N,123,A,456", key "123" maps to "456;A". The columns are swapped so that getConvertedStopID
     * reads the new ID first and the net second. A later duplicate key replaces an earlier one.
     */
    public static void initStopIDConversion(String activeEfaKey, InputStream inputStream) {
        HashMap<String, String> stopIDConversion = new HashMap<String, String>();
        ArrayList<String> inputLines = TextHelper.readByLine(inputStream);
        for (String inputLine : inputLines) {
            String[] cols = inputLine.split("\t|,|;");
            if (cols.length == 4) {
                if (AppConfig.getInstance().EfaConfigs.get(activeEfaKey).DepartureRequest_StopIDConversion_NetFilter == null || AppConfig.getInstance().EfaConfigs.get(activeEfaKey).DepartureRequest_StopIDConversion_NetFilter.equals(cols[0].trim())) {
                    stopIDConversion.put(cols[1].trim(), cols[3].trim() + ";" + cols[2].trim());
                }
            }
        }
        GlobalDataManager.getInstance().saveGlobalValue(activeEfaKey + ".DepartureRequest.StopIDConversion", stopIDConversion);
    }

    public DepartureRequest(Odv _odv, IHttpListener _listener) {
        super();
        odv = _odv;
        listener = _listener;
    }

    /**
     * Also stops a parse in progress through the stored handler.
     */
    public void abort() {
        super.abort();
        if (handler != null)
            handler.abort();
    }

    public String generateUrl() {

        String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();
        String url = null;
        String departureBaseUrl = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).DepartureRequest_BaseUrl;
        // A request-specific base URL overrides the profile's general BaseUrl.
        if (departureBaseUrl != null) {
            url = departureBaseUrl;
        } else {
            String baseUrl = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).BaseUrl;
            url = baseUrl;
        }
        if (!url.endsWith("/")) {
            url += "/";
        }
        url += "XML_DM_REQUEST?";
        url += "language=";
        url += I18n.usedLanguage;
        url += "&";
        url += "mode=direct";
        url += "&";
        url += "coordOutputFormat=" + this.coordOutputFormat;
        url += "&";
        url += "mergeDep=1";
        url += "&";
        url += "maxTimeLoop=1";
        url += "&";
        url += "canChangeMOT=0";
        url += "&";
        if (useAllStops) {
            url += "useAllStops=1";
            url += "&";
        }
        if(useStopPoints && defaultParameterValues.containsKey("useStopPts")) {
        	url += "useStopPts=" + defaultParameterValues.get("useStopPts");
        	url += "&";
        }
        url += "locationServerActive=1";
        url += "&";
        url += "depType=stopEvents";
        url += "&";
        url += "includeCompleteStopSeq=1";
        url += "&";
        // The date and time are taken from departureTime only when it is positive.
        if (departureTime > 0) {
            int time = DateTimeHelper.getTimeAsInt(departureTime);
            String timeS = time + "";
            // Pads to four digits (HHMM), so 905 becomes "0905" and 45 becomes "0045".
            while (timeS.length() < 4) {
                timeS = "0" + timeS;
            }
            url += "itdTime=" + timeS;
            url += "&";
            int date = DateTimeHelper.getDateAsInt(departureTime);
            url += "itdDate=" + date;
            url += "&";
        }
        // When set, the time is read as an arrival time instead of a departure time.
        if (isArrivalTime) {
            url += "itdDateTimeDepArr=arr&";
        }

        // The converted ID is set on the object returned by copy(), not on the stored odv.
        Odv _odv = odv.copy();
        _odv.setID(getConvertedStopID(_odv.getID()));
        url += _odv.getParameterString("dm", URL_CHARSET_NAME);

        url += "&";

        // useRealtime=1 is added only when extra parameters exist and do not already contain
        // useRealtime. With no extra parameters, realtime is not requested here.
        String additional = generateAdditionalParameterString();
        if (additional != null && additional.length() > 0 && !additional.contains("useRealtime")) {
            if (useRealtime) {
                url += "useRealtime=1";
                url += "&";
            }
            url += "&";
            url += additional;
        } else {
            url += "&";
            url += additional;
        }

        // Profile-specific parameters come last in the URL.
        String profileUrl = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).DepartureRequest_AdditionalParameters;
        if (profileUrl != null) {
            url += "&";
            url += profileUrl;
        }

        return url;
    }

    public String getCoordOutputFormat() {
        return coordOutputFormat;
    }

    public ArrayList<Departure> getDepartures() {
        return departures;
    }

    public long getDepartureTime() {
        return departureTime;
    }

    public Odv getOdv() {
        return odv;
    }

    public boolean isUseRealtime() {
        return useRealtime;
    }

    public void onAborted(HttpRequest sender) {
        // While the request is still active, it is re-sent with a freshly built URL, up to three
        // retries in total. After that the sender's return code is copied and the abort goes to
        // the listener.
        if (this.isActive() && retries < 3) {
            this.retries++;
            String url = generateUrl();
            this.setActive(true);
            HttpRequest.request(url, this);
        } else {
            setReturnCode(sender.getReturnCode());
            if (listener != null) {
                listener.onAborted(this);
            }
        }
    }

    /**
     * Passes the update on with this request as the sender, so the listener sees the
     * DepartureRequest rather than the inner request.
     */
    public void onContentUpdate(HttpRequest sender) {
        if (listener != null) {
            listener.onContentUpdate(this);
        }
    }

    @Override
    public void onResponseReceived(HttpRequest sender) {
        if (isActive()) {
            // The handler fills the departures field directly.
            handler = new DepartureResponseHandler(departures);
            handler.setLiveListener(getLiveListener());
            long start = System.currentTimeMillis();
            // A broken answer stops the handler and is reported to the listener as a parse error.
            if (!HttpRequest.parseXmlResponse(sender.getInputStream(), handler)) {
                handler.abort();
                setReturnCode(ERROR_PARSING);
                if (listener != null) {
                    listener.onAborted(this);
                }
            }
            // The listener is notified only if the handler was not aborted during or after parsing.
            // The handler is kept in a field so that abort() can stop a parse in progress.
            if (handler.isActive()) {
                long diff = System.currentTimeMillis() - start;
                Log.v("DepartureRequest", "Parsing took " + diff + "ms.");

                // Each departure point is tagged with the coordinate format that the URL
                // requested.
                for (Departure dep : departures) {
                    dep.getDeparturePoint().setMapName(coordOutputFormat);
                }
                // Copies the HTTP return code before notifying, so the listener can read it from
                // this request.
                setReturnCode(sender.getReturnCode());
                if (listener != null) {
                    listener.onResponseReceived(this);
                }
            }
        }
    }

    public void setCoordOutputFormat(String coordOutputF) {
        coordOutputFormat = coordOutputF;
    }

    public void setDepartureTime(long time) {
        departureTime = time;
    }

    /**
     * Unlike the one-argument overload, this also sets whether the time is an arrival or a
     * departure time.
     */
    public void setDepartureTime(long waitingTime, boolean isArrivalTime) {
        departureTime = waitingTime;
        this.isArrivalTime = isArrivalTime;
    }

    public void setUseRealtime(boolean useRealtime) {
        this.useRealtime = useRealtime;
    }

    public void setUseAllStops(boolean useAllStops) {
        this.useAllStops = useAllStops;
    }

    public void setUseStopPoints(boolean useStopPoints) {
        this.useStopPoints = useStopPoints;
    }

    public void start() {
        String url = generateUrl();

        // Tracking events are sent only when a ProfileManager instance exists; the URL is built
        // before that in any case.
        if (ProfileManager.getInstance() != null) {
            StateManager.getInstance().trackEvent("DepartureRequest", "OriginType", odv.getType(), 1);
            String originFullName = odv.getFullName() + " [" + odv.getType() + ";" + odv.getID() + "]";
            StateManager.getInstance().trackEvent("DepartureRequest", "Origin", originFullName, 1);
            String settings = ProfileManager.getInstance().getDepartureParameterString();
            StateManager.getInstance().trackEvent("DepartureRequest", "Settings", settings, 1);
        }

        // Must be set before sending, because onResponseReceived and onAborted do nothing, or give
        // up, while the request is inactive.
        this.setActive(true);
        HttpRequest.request(url, this);
    }
}

/*
 * Queries the line finder service of the active EFA profile and parses the reply into Line
 * objects. start() builds the URL and hands this object to HttpRequest as its listener. The
 * callbacks retry aborted requests and append parsed lines to linesArray. Each event is then
 * forwarded to the listener given in the constructor, with this request as the source.
 */
package com.ixvatro.efa.http.linefinder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class LineFinderRequest extends HttpGetRequest implements IHttpListener,
        LiveUpdateListener {

    private final IHttpListener listener;
    private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();
    private ArrayList<Line> linesArray = new ArrayList<Line>();

    private Line line;
    /**
     * Counts retries over the object's lifetime, and start() does not reset it.
     */
    private int retries = 0;

    private boolean requestAllLines;

    public LineFinderRequest(IHttpListener listener) {
        super(null);
        this.listener = listener;

    }


    @Override
    public String generateUrl() {
        // Creates the request url based on the current configuration

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        String url;

        // The line finder base URL takes priority, and the profile's general BaseUrl is the
        // fallback.
        url = AppConfig.getInstance().EfaConfigs.get(efaKey).LineFinderRequest_BaseUrl;
        if (url == null) {
            url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
        }
        if (!url.endsWith("/")) {
            // BaseUrl doesn't end with /, add that char, so that we can
            // construct the real query - url
            url += '/';
        }

        url += "XSLT_LINEFINDER_REQUEST?";

        url += "mergeSup=1";
        url += "&";
        url += "mergeDir=1";

        url += "&";
        url += "mergeProj=1";

        url += "&";
        url += "hideBannerInfo=1";

        url += "&";
        url += "hideGeneralInfo=1";

        // The trailing & stays even when no additional parameters are configured, so such a URL
        // ends with &.
        url += "&";

        String permanentParameters = AppConfig.getInstance().EfaConfigs
                .get(efaKey).LineFinderRequest_AdditionalParameters;
        if (permanentParameters != null) {
            url += permanentParameters;
        }
        return url;
    }

    public ArrayList<Line> getLines() {
        // The lock only guards reading the reference, so callers get the live list that
        // onResponseReceived keeps appending to.
        synchronized (linesArray) {
            return linesArray;
        }
    }

    public ArrayList<Odv> getPossibleMatches() {
        return possibleMatches;
    }

    // ++++ Implemented IHttpListener ++++

    @Override
    public void onAborted(HttpRequest request) {
        // Retries while the request is active and fewer than three retries have run, giving at
        // most four attempts. After that, the listener sees the abort with the failing request's
        // return code.
        if (isActive() && retries < 3) {
            retries++;
            // retry the request
            String url = generateUrl();
            setActive(true);
            HttpRequest.request(url, this);
        } else {
            setReturnCode(request.getReturnCode());
            if (listener != null) {
                listener.onAborted(this);
            }
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
        // not relevant for this request
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        byte[] html = HttpRequest.readStreamToArray(request.getInputStream());
        // Decoded with the platform default charset.
        String line = new String(html);
        JsonElement jElement = new JsonParser().parse(line);
        JsonArray jModes = jElement.getAsJsonObject().getAsJsonArray("ms");

        // Each element of ms becomes a Line. The list is never cleared, so a second response
        // appends to the first.
        for (JsonElement SingleMode : jModes) {
            JsonObject obj = SingleMode.getAsJsonObject();

            Line l = new Line();
            l.setName(obj.get("n").getAsString());
            l.setNumber(obj.get("nu").getAsString());
            l.setDestination(obj.get("des").getAsString());

            if (obj.get("de") != null)
                l.setDescription(obj.get("de").getAsString());

            // The configuration flag decides whether the MOT type comes from co or ty.
            if (AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT) {
                l.setMotType(obj.get("co").getAsInt());
            } else {
                l.setMotType(obj.get("ty").getAsInt());
            }
            obj= obj.get("dv").getAsJsonObject();
            if (obj!=null){
                l.setNet(obj.get("ne").getAsString());
                // li is split after two characters, so ab1234 gives branch ab and id 1234.
                l.setBranch(obj.get("li").getAsString().substring(0, 2));
                l.setId(obj.get("li").getAsString().substring(2, obj.get("li").getAsString().length()));
                // The extension is only set when su is not JSON null.
                if (!obj.get("su").isJsonNull()) {
                    JsonElement elm = obj.get("su");
                    l.setExtension(elm.getAsString());
                }
            }
            linesArray.add(l);
        }

        if (listener != null) {
            listener.onResponseReceived(this);
        }
    }

    public void start() {
        String url = generateUrl();
        HttpRequest.request(url, this);
    }

    @Override
    public void onContentUpdate(Object source, Object newContent) {
        // Live updates are passed on as a content update with this request as the source.
        if (listener != null) {
            listener.onContentUpdate(this);
        }
    }

}

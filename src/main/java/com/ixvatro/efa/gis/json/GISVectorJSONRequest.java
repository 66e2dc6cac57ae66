/*
 * Builds a GET URL for the coordinate request service, either around one point with a radius or
 * inside a two-corner bounding box, and appends numbered type filters. start sends the URL.
 * onResponseReceived parses the JSON stream through a GisVectorJSONHandler into foundMatches, then
 * informs the listener. Each object the handler reports on the way is forwarded to the live
 * listener, tagged with this request's key. The constructors must set radius before they call
 * addFilter, because every filter copies the radius at the moment it is added.
 */
package com.ixvatro.efa.gis.json;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.GISObject;

import java.util.ArrayList;
import java.util.HashMap;

public class GISVectorJSONRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
    /**
     * Passed to each handler, which appends every parsed object.
     */
    private final ArrayList<GISObject> foundMatches = new ArrayList<GISObject>();
    private final IHttpListener listener;
    private GisVectorJSONHandler handler;
    /**
     * Counter that numbers the filter parameters type_N and radius_N in the order addFilter is
     * called.
     */
    private int numberOfFilters = 0;
    private Odv odv = null;
    /**
     * Copied into every radius_N. The bounding-box constructors leave it at 0.
     */
    private int radius = 0;
    private String key;
    private byte[] response;
    /**
     * generateUrl uses a bounding box only if both corners are non-null; otherwise it uses odv.
     */
    private Odv leftUpper =null;
    private Odv rightLower =null;


    /**
     * Read from the app configuration once, when the class is initialised.
     */
    public static final String URL_BASE = AppConfig.getInstance().Map_GIS_BaseUrl;
    /**
     * Sent as the max parameter.
     */
    private final int maxObjectNum=Integer.MAX_VALUE;


    public GISVectorJSONRequest (Odv position, int maxRange, IHttpListener listener) {
        super(null);
        this.odv = position;
        // Must be set before the addFilter calls below, since each filter copies this value into
        // its radius_N.
        this.radius = maxRange;
        this.listener = listener;

        HashMap<String, String> params = new HashMap<String, String>();

        // addFilter writes through getAdditionalParameters, so the map has to be installed first.
        this.setAdditionalParameters(params);
        this.addFilter("STREETNAME");
        this.addFilter("POI_AREA");
        this.addFilter("GIS_AREA");
    }

    public GISVectorJSONRequest(Odv position, int maxRange,  String drawClassesLines, String drawClassesAreas, IHttpListener listener) {
           super(null);
           this.odv = position;
           this.radius = maxRange;
           this.listener = listener;

           HashMap<String, String> params = new HashMap<String, String>();

           this.setAdditionalParameters(params);
           this.addFilter("STREETNAME", drawClassesLines);
           this.addFilter("POI_AREA", drawClassesAreas);
           this.addFilter("GIS_AREA", drawClassesAreas);

    }

    public GISVectorJSONRequest (String key, Odv positionLeftUpper, Odv positionRightLower, IHttpListener listener) {
        super(null);
        // No odv or radius here: generateUrl takes the bounding-box branch and each radius_N is
        // sent as 0.
        this.setKey(key);
        this.leftUpper =positionLeftUpper;
        this.rightLower=positionRightLower;
        this.listener = listener;

        HashMap<String, String> params = new HashMap<String, String>();

        this.setAdditionalParameters(params);
        this.addFilter("STREETNAME");
        this.addFilter("POI_AREA");
        this.addFilter("GIS_AREA");

    }

    public GISVectorJSONRequest(String key, Odv positionLeftUpper, Odv positionRightLower, String drawClassesLines, String drawClassesAreas, IHttpListener listener) {
        super(null);
        this.setKey(key);
        this.leftUpper =positionLeftUpper;
        this.rightLower=positionRightLower;
        this.listener = listener;

        HashMap<String, String> params = new HashMap<String, String>();

        this.setAdditionalParameters(params);
        this.addFilter("STREETNAME", drawClassesLines);
        this.addFilter("POI_AREA", drawClassesAreas);
        this.addFilter("GIS_AREA", drawClassesAreas);

    }
    public GISVectorJSONRequest(String key, double leftUpperX, double leftUpperY, double rightLowerX, double rightLowerY, IHttpListener listener)
    {
        // Wraps the four numbers into two corner Odvs and delegates.
        this(key, new Odv(leftUpperX,leftUpperY), new Odv(rightLowerX,rightLowerY),listener );
    }
    public GISVectorJSONRequest(String key, double leftUpperX, double leftUpperY, double rightLowerX, double rightLowerY, String drawClassesLines, String drawClassesAreas,  IHttpListener listener)
    {
        this(key, new Odv(leftUpperX,leftUpperY), new Odv(rightLowerX,rightLowerY),drawClassesLines,drawClassesAreas, listener );
    }

    @Override
    public void abort() {
        // The handler is aborted too, so onResponseReceived's isActive check skips reporting.
        super.abort();
        if (this.handler != null)
            this.handler.abort();
    }

    /**
     * Example: a request with radius 500 and three calls gets type_1=STREETNAME, radius_1=500,
     * type_2=POI_AREA, radius_2=500, type_3=GIS_AREA, radius_3=500.
     */
    public void addFilter(String type) {
        this.numberOfFilters++;
        this.getAdditionalParameters().put("type_"+this.numberOfFilters, type);
        this.getAdditionalParameters().put("radius_"+this.numberOfFilters, ""+this.radius);
    }

    public void addFilter(String type, String drawClasses) {
        this.numberOfFilters++;
        this.getAdditionalParameters().put("type_"+this.numberOfFilters, type);
        this.getAdditionalParameters().put("radius_"+this.numberOfFilters, ""+this.radius);
        // Only this overload adds inclDrawClasses_N, using the same N as its type.
        this.getAdditionalParameters().put("inclDrawClasses_"+this.numberOfFilters, drawClasses);
    }

    @Override
    public String generateUrl() {
        String url = URL_BASE;
        // Adds a slash when the configured base lacks one.
        if (!url.endsWith("/"))
            url = url + "/";
        url += "XSLT_COORD_REQUEST?";
        // Each point is sent as x:y:mapName, with the colon URL-encoded as %3A. The single-point
        // form ends with one more separator.
        if (this.leftUpper!=null && this.rightLower!=null) {
            url += "boundingBox=1";
            url += "&boundingBoxLU="+this.leftUpper.getCoordX()+"%3A"+this.leftUpper.getCoordY()+"%3A"+this.leftUpper.getMapName();
            url += "&boundingBoxRL="+this.rightLower.getCoordX()+"%3A"+this.rightLower.getCoordY()+"%3A"+this.rightLower.getMapName();
        } else
            url += "coord="+this.odv.getCoordX() + "%3A" + this.odv.getCoordY() + "%3A" +  this.odv.getMapName() + "%3A";
        url += "&coordListOutputFormat=STRING&max="+this.maxObjectNum+"&"
                + "inclFilter=1";
        // Appends the numbered filter entries collected in the additional parameter map.
        url += "&" + this.generateAdditionalParameterString();

        return url;
    }

    public String getKey() {
        return this.key;
    }

    public Odv getOdv() {
        return this.odv;
    }

    public byte[] getResponse() {
        return this.response;
    }

    @Override
    public void onAborted(HttpRequest request) {
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    @Override
    public void onContentUpdate(Object sender, Object content) {
        // Only objects from the JSON handler are forwarded, with the request key in place of the
        // handler as sender.
        if (sender instanceof GisVectorJSONHandler)
        {
            if (this.getLiveListener() != null) {
                this.getLiveListener().onContentUpdate(this.getKey(), content);
            }
        }
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // start sets the request active; an inactive request ignores the response.
        if (this.isActive()) {
            // A new handler for each response, because an aborted handler stays inactive.
            this.handler = new GisVectorJSONHandler();
            this.handler.setLiveListener(this);

            long start = System.currentTimeMillis();
            // Parse failures do not throw here: the handler catches them and aborts itself, which
            // the check below detects.
            this.handler.parseResponse(request.getInputStream(),this.foundMatches);
            Log.v ("GIS Vector JSON", "Parsing took "+(System.currentTimeMillis()-start)+"ms.");
            // Reported only if parsing ended without abort and a listener exists; a failed parse
            // sends the listener nothing, not even onAborted.
            if (this.handler.isActive() && this.listener != null)
                this.listener.onResponseReceived(this);
        }
    }


    public void setKey(String key) {
        this.key = key;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    /**
     * The request is made active before it is sent, so onResponseReceived does not drop the
     * answer.
     */
    public void start() {
        String url=this.generateUrl();
        setActive(true);
        HttpRequest.request(url, this);
    }
}

/*
 * Fetches street names and point or GIS areas for a coordinate request and parses the XML answer
 * into GISObject instances. Each constructor passes the position and range to the coordinate
 * request base and registers the same three type filters, optionally narrowed by draw classes.
 * onResponseReceived hands the stream to a GISVectorResponseHandler that fills foundObjects and
 * reports back to this request. The outer listener then learns of either success or abort.
 */
package com.ixvatro.efa.gis.http;

import android.content.Context;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;

public class GISVectorRequest extends CoordRequest implements IHttpListener, LiveUpdateListener {

    /**
     * Shared with each handler made in onResponseReceived; the handler's startDocument clears it,
     * so it holds only the latest parse.
     */
    private final ArrayList<GISObject> foundObjects = new ArrayList<GISObject>();
    private GISVectorResponseHandler handler;

    public GISVectorRequest (Odv position, int maxRange, IHttpListener listener, Context context) {
        super (position, maxRange, listener, context);
        this.addFilter("STREETNAME");
        this.addFilter("POI_AREA");
        this.addFilter("GIS_AREA");

        // Integer.MAX_VALUE makes the object count cap as high as an int allows.
        this.setMaxObjectNum(Integer.MAX_VALUE);
    }

    public GISVectorRequest(Odv startPoint, int maxRange,  String drawClassesLines, String drawClassesAreas, IHttpListener listener, Context context) {
        super (startPoint, maxRange, listener, context);
        // The street filter takes the line draw classes, while both area types share the area draw
        // classes.
        this.addFilter("STREETNAME", drawClassesLines);
        this.addFilter("POI_AREA", drawClassesAreas);
        this.addFilter("GIS_AREA", drawClassesAreas);

        this.setMaxObjectNum(Integer.MAX_VALUE);
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // An inactive request neither parses nor forwards a late response.
        if (this.isActive()) {
            this.handler = new GISVectorResponseHandler (foundObjects, this);
            // Passed on so each street or area reaches the live listener as soon as its pi element
            // closes, not only at the end.
            this.handler.setLiveListener(this.getLiveListener());

            long start = System.currentTimeMillis();
            try {
                // On a parse error the listener gets onAborted, so a partly filled list is never
                // reported as a success.
                if (!HttpRequest.parseXmlResponse(request.getInputStream(), this.handler))
                    throw new Exception("The answer could not be read whole.");

            } catch (Exception ex) {
                Log.w("GISVector HTTP", "Parsing failed.", ex);
                if (this.getHttpListener() != null)
                    this.getHttpListener().onAborted(this);
                return;
            }
            Log.v("GISVector HTTP", "Parsing took "+(System.currentTimeMillis()-start)+"ms.");

            // A handler aborted during the parse is inactive, so a partial result is not reported
            // as received.
            if (handler.isActive() && this.getHttpListener() != null)
                this.getHttpListener().onResponseReceived(this);
        }
    }
}

/*
 * Shows additional-info notes as map points that are refreshed from the heartbeat. onHeartbeat
 * starts an AddInfoRequest with this layer as its listener at most once every 60 seconds.
 * onResponseReceived then clears the layer, and updateDisruptions turns each located note into an
 * Odv point with a name, description and icon. The filter and the time of the last request are the
 * only state kept between calls.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;

import java.util.ArrayList;

/**
 * Layer that displays additional infos reffering to messages and poi's.
 */
public class AddInfoLayer extends PointLayer implements IHttpListener {

    private String                      filter                  = null;
    /**
     * Starts at -1 so the first heartbeat always passes the 60-second check and fires a request at
     * once.
     */
    private long                        lastDisruptionUpdate    = -1;
 
	/**
	 * Constructor.
	 */
	public AddInfoLayer(Context context, MapConfiguration config, int tooltipStyle) {
		super(context, config, tooltipStyle, false);
	}

	/**
     * Returns the filter for additional infos.
     * @return The filter.
     */
    public String getFilter() {
        return filter;
    }

	/**
     * Sets the filter for additional infos.
     * @param newFilter The filter.
     */
    public void setFilter(String newFilter) {
        filter = newFilter;
    }
	
	/**
     * Update disruptions on map.
     * @param notes The notes.
     */
    protected void updateDisruptions(ArrayList<Note> notes) {
        // Notes without a location are skipped, and each call adds a new point for every located
        // note.
        for(Note note : notes) {
            if(note.getLocation() != null) {
                Odv point = new Odv();
                point.setCoords(note.getLocation().getCoordX(), note.getLocation().getCoordY());
                if(note.getHeader() != null) {
                    point.setName(note.getHeader());
                }
                
                String desc = note.getText();
                
                // The validity period is appended only when both bounds are positive, as a second
                // line of the form "start - end". A note with an unset bound shows only its text.
                if(note.getValidFrom() > 0 && note.getValidUntil() > 0) {
                    desc += "\n" + DateTimeHelper.getDateString(note.getValidFrom(), null, false) + " - " + DateTimeHelper.getDateString(note.getValidUntil(), null, false);
                }
                
                point.setDescription(desc);
                // The icon name is built from the lower-cased map symbol type. If no bitmap exists
                // under that name, the generic information icon is used instead.
                Bitmap icon = ImageHelper.getBitmap(getContext(), "map_disruption_" + note.getMapSymbolType().toLowerCase());
                if(icon == null) {
                    icon = ImageHelper.getBitmap(getContext(), "map_disruption_information");
                }
                point.setIcon(icon);
                addPoint(point);
            }
        }
    }
    
	@Override
    public void onHeartbeat(long timeSinceLastHeartbeat) {
        super.onHeartbeat(timeSinceLastHeartbeat);
        
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastDisruptionUpdate > 60000) {
            AddInfoRequest ai = new AddInfoRequest(this);
            // The filter is sent as the name of an extra request parameter whose value is "true".
            ai.getAdditionalParameters().put(filter, "true");
            ai.start();
            // The timestamp is taken when the request starts, so the next request waits a full
            // minute however the current one ends.
            lastDisruptionUpdate = currentTime;
        }
    }
	
	@Override
	public void onAborted(HttpRequest request) {
	    
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	    
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
	    if(request instanceof AddInfoRequest) {
            // Clearing first makes each response replace the previous set of points instead of
            // adding to it.
            removeAll();
            final AddInfoRequest ai = (AddInfoRequest)request;
            ArrayList<Note> disruptions = ai.getNotes();
            updateDisruptions(disruptions);
        }
	}
}

/*
 * Shows entrance locations, taken from a shared global set of trip events, as icon points on the
 * surrounding-points layer. Each draw first removes the points this layer added before, then adds
 * a copy of every event location carrying the entrance icon, and lets the parent draw them.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SurroundingEntrancesLayer extends SurroundingPointsLayer {
	private static final String LOG_TAG = "SurroundingEntancesLayer";
	Bitmap icon = null;
	/**
	 * Copies added by this layer, kept so they can be removed again on the next draw.
	 */
	List<Odv> odvs = new ArrayList<Odv>();
	
	public SurroundingEntrancesLayer(Context context, MapConfiguration mapConfig, String poiDrawClasses,
			String gisFilter, int tooltipStyle) {
		super(context, mapConfig, poiDrawClasses, gisFilter, tooltipStyle, false);
		icon = ImageHelper.getBitmap(getContext(), "entrance");
		if(icon == null) {
			Log.d("SurroundingEntancesLayer","Warning: Icon is null.");
		}
	}

	@Override
	public void drawLayer(Canvas canvas) {
		for (Odv odv : odvs) {
			removePoint(odv);
		}
		// Global store key under which the trip events are read; a missing value leaves only the
		// parent's own points.
		Set<TripEvent> tripEvents = (Set<TripEvent>) GlobalDataManager.getInstance().getGlobalValue("SurroundingEntrancesLayer.TripEvents");
		if (tripEvents != null) {
			Log.d("SurroundingEntancesLayer","#TripEvents: "+tripEvents.size());
			Iterator<TripEvent> iter = tripEvents.iterator();
			while (iter.hasNext()) {
				TripEvent e = iter.next();
				// Events without a location are skipped.
				if (e.getLocation() != null) {
					Odv odv = e.getLocation().copy();
					if (icon != null)
						odv.setIcon(icon);
					odvs.add(odv);
					addPoint(odv);
				}
			}
		}
		super.drawLayer(canvas);
	}

	@Override
	public void drawTooltips(Canvas c) {
	}

}

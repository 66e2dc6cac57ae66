package com.ixvatro.common.map.layer;

import android.content.Context;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;

/**
 * Layer that shows disruption reports on the map.
 */
public class DisruptionReportLayer extends PointLayer {


	/**
	 * Constructor.
	 */
	public DisruptionReportLayer(Context context, MapConfiguration config, int tooltipStyle) {
		super(context, config, tooltipStyle, false);
	}
	
	@Override
	public void setMoving(boolean isMoving) {
		boolean wasMoving = isMoving();
		super.setMoving(isMoving);
		if(wasMoving && !isMoving) {
			updateReports();
		}
	}
	
	/**
	 * Get a interactable point of an odv.
	 * @param pois The set of interactable points.
	 * @param odv the object for which a report exists.
	 * @return the interactable point with data from the report or null.
	 */
	private InteractablePoint getPointFromOdv(ArrayList<InteractablePoint> pois, Odv odv) {
		for(InteractablePoint poi : pois) {
			if(poi.odv.equalsIgnoreName(odv)) {
				return poi;
			}
		}
		
		return null;
	}
	
	/**
	 * Update POI's which do exist in the global data.
	 */
	@SuppressWarnings("unchecked")
	protected void updateReports() {
		// A copy is made first because removeAll empties the live list, and the old points are
		// still needed for reuse.
		ArrayList<InteractablePoint> existingPointsCopy = new ArrayList<InteractablePoint>();
		existingPointsCopy.addAll(getPoints());
		
		//remove all elements.
		removeAll();
		
		ArrayList<Report> disruptions = (ArrayList<Report>)GlobalDataManager.getInstance().getGlobalValue("Reports");
		if(disruptions != null) {
			for(Report disruption : disruptions) {
				if(disruption.getReferencedLines().size() > 0) {
					// Only the first referenced line is used to build the description text.
					final Line line = disruption.getReferencedLines().get(0);
					final ArrayList<Odv> stops = disruption.getReferencedStops();
					for(Odv stop : stops) {
						// check if we already have an object of the same id in the layer
						// if yes re-use it otherwise create new one.
						final InteractablePoint existingPoint = getPointFromOdv(existingPointsCopy, stop);
						if(existingPoint != null) {
							// Reused points go straight into the list, bypassing addPoint.
							getPoints().add(existingPoint);
						} else {
							stop.setIcon(ImageHelper.getBitmap(getContext(), "delay_on_map"));
							String text = line.getName() + " " + line.getDirection() + ": ";
							text += disruption.getViewDescription();
							stop.setDescription(text);
							addPoint(stop);
						}
					}
				}
			}
		}
		
		setNeedsRepaint();
	}
}

/*
 * A collapsible trip card for a walking leg which, once expanded, shows a rotating map of the
 * leg's route with turn-instruction markers, a current-position layer, a vertical progress bar and
 * a warning banner over the map. setExpanded(true) builds every map layer from the route,
 * entering-vehicle event and turn instructions, so setDisplayedPartialTrip must run first for them
 * to appear. Orientation sensor events go both to onSensorChanged, which smooths the heading into
 * the map rotation, and to the position layer. Registration happens on attach while expanded or on
 * expansion, and onDetachedFromWindow undoes it. newCurrentPosition recentres the map and advances
 * the progress bar, and showWarning keeps the last warning so a later expansion can show it again.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesListener.MessageHeaders;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.LocationHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.List;

public class HermesWalkITView extends HermesBasicView implements SensorEventListener{	

    /**
     * remainingDistanceView sits at the right edge of the header row; oneLineActionView takes the
     * space to its left.
     */
    TextView remainingDistanceView, oneLineActionView;
    
    private MapSurfaceView mapView;
    private CurrentPositionLayer positionLayer;
    private MapConfiguration mapConfig;
    
    /**
     * Only its location is used, as an extra point on the map next to the turn markers.
     */
    private HermesTripEvent enterVehicleEvent;
    private Route route;
    /**
     * setDisplayedPartialTrip replaces this with the card event's child list; approachingTripEvent
     * changes the icon on the Odv of a matching entry.
     */
    private List<HermesTripEvent> turnInstructions=new ArrayList<HermesTripEvent>();

    private ProgressView progressView;
    
    /**
     * -1 means no reference distance yet; the first expanded position update stores the current
     * distance here as the 0 % mark of the progress bar.
     */
    private double initialDistanceOfProgressView = -1.0;
    /**
     * Smoothed heading in degrees, kept in the range -180..180 by onSensorChanged and reset
     * whenever the sign of the reading flips.
     */
    private final RunningAverage rotation=new RunningAverage(10);
    
    private TextView warningView;
    private HermesListener.MessageHeaders warningType=HermesListener.MessageHeaders.BLANK;//identifier saved in order to initialize this view dynamically 
    private Object[] warningData=new Object[0];//data saved in order to initialize this view dynamically
    
    
	public HermesWalkITView(Context context, HermesTripEvent event) {
		super(context, event);		
	}
	
    /**
     * Finds the first turn instruction whose identifier matches the approaching event and switches
     * its map marker to the selected icon, then requests a redraw; unknown identifiers change
     * nothing.
     */
    @Override
	public void approachingTripEvent(HermesTripEvent event) {
		super.approachingTripEvent(event);
        if (turnInstructions != null) {
            for (HermesTripEvent turnInstruction : turnInstructions) {
            	if(event.getIdentifier().equals(turnInstruction.getIdentifier())){
                    Odv location = turnInstruction.getTripEvent().getLocation();
                    Bitmap iconBitmap = ImageHelper.getBitmap(getContext(), "turn_instruction_selected");
                    if (iconBitmap != null) {
                        location.setIcon(iconBitmap);
             			postInvalidate(); //UI-Update notwendig (?)
                    }
                    // only the first matching turn instruction is highlighted
                    break;
            	}
           }
        }
	}
	
	@Override
	public void hideWarning(MessageHeaders identifier, Object... data) {
		super.hideWarning(identifier, data);
		if(warningType==identifier) { //delete the warning only if it is the current one. might be another warning which wasn't update
			warningType=MessageHeaders.BLANK;
			// warningView stays null until setExpanded(true) creates it, so a collapsed card only
			// clears the stored type.
			if(warningView!=null)
				warningView.setVisibility(View.GONE);
		}
	}
	
	protected void finalize() throws Throwable {
		//Surface View needs explicit termination. otherwise memory is leaking
		if (mapView != null) {
			mapView.pauseDrawing();
		}
		super.finalize();
	}
	
	/**
	 * Builds the collapsed header row: a distance label anchored to the right and an action label
	 * that fills the rest of the row.
	 */
	protected void init(){
		super.init();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        remainingDistanceView = new TextView(getContext());
        // The ids are needed because the LEFT_OF and BELOW rules here and in setExpanded refer to
        // these views by id.
        remainingDistanceView.setId(UIHelper.findUnusedId(containerLayout));
        // Placeholder until the first newCurrentPosition call writes a real distance.
        remainingDistanceView.setText("(n/a)");
        remainingDistanceView.setTextColor(locationColor);
        remainingDistanceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);
        remainingDistanceView.setGravity(Gravity.CENTER_VERTICAL);
        remainingDistanceView.setLayoutParams(layoutParams);
        containerLayout.addView(remainingDistanceView);
        remainingDistanceView.setLayoutParams(layoutParams);
        
        
        RelativeLayout.LayoutParams actionLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        actionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// LEFT_OF stops long action text from running under the distance label; with single-line
		// mode and END ellipsizing, long text is cut off with an ellipsis.
		actionLayoutParams.addRule(RelativeLayout.LEFT_OF, remainingDistanceView.getId());
        oneLineActionView = new TextView(getContext());
        oneLineActionView.setId(UIHelper.findUnusedId(containerLayout));
        oneLineActionView.setTextColor(textColor);
        oneLineActionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);
        oneLineActionView.setGravity(Gravity.CENTER_VERTICAL);
        oneLineActionView.setLayoutParams(actionLayoutParams);
        oneLineActionView.setSingleLine(true);
        oneLineActionView.setEllipsize(TextUtils.TruncateAt.END);
        containerLayout.addView(oneLineActionView);

        // Debug colours make the bounds of both labels visible.
        if(HERMES_DEBUGGING_ENABLED){
        	oneLineActionView.setBackgroundColor(Color.BLUE);
        	remainingDistanceView.setBackgroundColor(Color.MAGENTA);
        }
	}
	
	
	/**
	 * Map and progress bar change only when the card is expanded and the position has valid
	 * coordinates; the distance label is updated on every call.
	 */
	public void newCurrentPosition(Odv location) {
		if(isExpanded() && location.hasValidCoordinates()) {
			Odv newLocation = location.copy();
			mapView.setViewport(newLocation);

			if (progressView != null) {
				// Example: a first distance of 400 becomes the reference; a later 100 gives
				// progress 1 - 100/400 = 0.75, and a distance at or above 400 leaves the bar as it
				// is.
				double distance = hermesTripEvent.getDistanceFromCurrentPosition();
				if (initialDistanceOfProgressView == -1) {
					initialDistanceOfProgressView = distance;
				}
				if (distance < initialDistanceOfProgressView) {
					float progress = (1 - (float) (distance / initialDistanceOfProgressView));
					progressView.setProgress(progress);
				}
			}
		}

        // The leading space separates the distance from the action text to its left.
        String distanceStr = LocationHelper.distance2String(hermesTripEvent.getDistanceFromCurrentPosition());
        remainingDistanceView.setText(" " + distanceStr);
	}
	
	

    /**
     * Required by SensorEventListener; accuracy changes are not used.
     */
    public void onAccuracyChanged(Sensor sensor, int acc) { };

	/**
	 * Registers the orientation sensor listeners when attached in expanded state
	 */
	@Override
	protected void onAttachedToWindow() {
		// if expanded view is activated, startListening in onAttachedToWindow()
		super.onAttachedToWindow();

		// Only an expanded card has a map, so only then are this view and the position layer
		// registered for orientation updates and the position layer added to the main loop.
		if (isExpanded()) {
			// listen to rotation changes
			SensorManager sensorManager =(SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
			//also save position updates for rotation and updating position-layer picture
			
			sensorManager.registerListener(positionLayer, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),SensorManager.SENSOR_DELAY_GAME);
			MainLoop.getInstance().addListener(positionLayer);
		}
	}	
	@Override
	protected void onDetachedFromWindow() {
		// stop listening in onDetachedFromWindow()
		super.onDetachedFromWindow();
		
		// Unregistering runs whether or not registration happened, so a card detached while
		// collapsed is also covered.
		SensorManager sensorManager =(SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(this);
		sensorManager.unregisterListener(positionLayer);
		MainLoop.getInstance().removeListener(positionLayer);
	}	

    /**
     * OnSensorChanged from HermesWalkITView Rotate Map
     */
    @Override
	public void onSensorChanged(SensorEvent event){
    	// For TYPE_ORIENTATION, values[0] is the azimuth in degrees from 0 to 360.
    	if(event.sensor.getType() == Sensor.TYPE_ORIENTATION){
    		float value = event.values[0];
    		//gps->math
    		if(value > 180){value-=360;}
    		// set rotation = 0 as actual rotation for next sensor value
    		if((value < 0 && rotation.get() > 0) || (value > 0 && rotation.get() < 0)){
    			rotation.reset();
    		}
    		
    		rotation.addValue(value);

            // apply the averaged rotation to the map
			if(mapView!=null){
    			mapView.setMapRotation((float)rotation.get());
    		}
    	}
    }

	/**
	 * The turn instructions come from this card's own event children, not from the parameters; the
	 * parameters only set the marker event and the route line.
	 */
	public void setDisplayedPartialTrip(HermesTripEvent enterBicycleVehicleEvent, Route partialRoute) {
		if (hermesTripEvent.getChilds() == null) {
			turnInstructions.clear();
		} else {
			turnInstructions = hermesTripEvent.getChilds();
		}
		this.enterVehicleEvent = enterBicycleVehicleEvent;
		this.route = partialRoute;

		// The header text is the WALK action text followed by this card's target location text.
		TripEvent te = new TripEvent(TripEvent.Action.WALK);
		String actionAndTarget = te.getActionText() + " " + hermesTripEvent.getTripEvent().getLocationText();
		oneLineActionView.setText(actionAndTarget);
	}

	
	@Override
	public void setExpanded(boolean expanded) {
		// Each expansion rebuilds the map and its overlay views from the current route, turn
		// instructions and enter-vehicle event.
		super.setExpanded(expanded);
		
		// initialize expanded view if it is expanded (if it wasn't expanded at time of creation)
		if(expanded){		



	        // get parameters for new map layer
	        String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
	        String configFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
	        String extension = AppConfig.getInstance().Map_Layer1_Extension;
	        
			// The configuration loads asynchronously; once loaded, the callback applies it to the
			// map and centres it on the first route point at the maximum zoom level again.
			mapConfig = new MapConfiguration(configFile, new Runnable() {
				@Override
				public void run() {
					mapView.setMapConfiguration(mapConfig);

					if (route != null && route.getNumRoutePoints() > 0) {
						RoutePoint rp = route.getPoint(0);
						int cx = (int) rp.getX();
						int cy = (int) rp.getY();
						int zoomlevel = mapConfig.getMaxZoomlevel();
						mapView.setViewport(cx, cy, zoomlevel);
					}
				}
			});
			mapConfig.startLoading(getContext());
			
			// modify sizes of text-views to have a padding below them

			RelativeLayout.LayoutParams actionLayoutParams = (RelativeLayout.LayoutParams) oneLineActionView.getLayoutParams();
			// Labels switch from MATCH_PARENT to WRAP_CONTENT height so the map can sit below the
			// action row.
			actionLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			RelativeLayout.LayoutParams distanceLayoutParams = (RelativeLayout.LayoutParams) remainingDistanceView.getLayoutParams();
			distanceLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			
					
			// The map fills the area from below the action row to the bottom, with viewPadding as
			// gap.
			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT); 
			relParams.addRule(RelativeLayout.BELOW, oneLineActionView.getId()); 
			relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);			
			relParams.topMargin = viewPadding;
			
			// On a second expansion the old map, its position-layer listeners and the overlay
			// views are removed first, so only the new map draws and the old position layer gets
			// no more sensor or loop events.
			if (mapView != null) {
				SensorManager oldSensorManager =(SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
				oldSensorManager.unregisterListener(positionLayer);
				MainLoop.getInstance().removeListener(positionLayer);
				mapView.pauseDrawing();
				containerLayout.removeView(mapView);
				containerLayout.removeView(progressView);
				containerLayout.removeView(warningView);
			}
			mapView = new MapSurfaceView(getContext(),mapConfig, false);
			mapView.setMapRotationEnabled(true);
            mapView.setId(UIHelper.findUnusedId(containerLayout));
            mapView.setLayoutParams(relParams);
			// Pairs with pauseDrawing in the teardown above and in finalize.
			mapView.resumeDrawing();
	        TiledLayer tilesLayer = new TiledLayer(getContext(), containerLayout, mapConfig, baseUrl, extension, false, "map", true);
	        mapView.addLayer(tilesLayer);

			// Without a route or with an empty route, the map keeps its default viewport until
			// positions arrive.
			if (route != null && route.getNumRoutePoints() > 0) {
				RoutePoint rp = route.getPoint(0);
				int cx = (int) rp.getX();
				int cy = (int) rp.getY();
				int zoomlevel = mapConfig.getMaxZoomlevel();
				mapView.setViewport(cx, cy, zoomlevel);
			}

			if (route != null) {
				LineLayer lineLayer = new LineLayer(getContext(), mapConfig);
				int color = getResources().getColor(R.color.mot100);
				lineLayer.addPath(route, color, false);
				mapView.addLayer(lineLayer);
			}
			
			PointLayer pointLayer = new PointLayer(getContext(), mapConfig, R.style.TooltipView, false, false);
			
			// Every turn instruction starts with the normal icon; approachingTripEvent later
			// switches the matching one to the selected icon.
			for (HermesTripEvent turnInstruction : turnInstructions) {
				Odv location = turnInstruction.getTripEvent().getLocation();
				Bitmap iconBitmap = ImageHelper.getBitmap(getContext(), "turn_instruction");
				if (iconBitmap != null) {
					location.setIcon(iconBitmap);
				}
				pointLayer.addPoint(location, false);
			}
			
			// The enter-vehicle marker is added with whatever icon its location already has.
			if(enterVehicleEvent != null) {
				pointLayer.addPoint(enterVehicleEvent.getTripEvent().getLocation(), false);
			}
					
			mapView.addLayer(pointLayer);
	
			// Position marker in red with a very transparent red (alpha 0x11) as second colour.
			positionLayer=new CurrentPositionLayer(getContext(), mapConfig, Color.argb(0x11, 0xff, 0, 0), Color.RED, true);
			mapView.addLayer(positionLayer);
			
			containerLayout.addView(mapView);


			int h0=mapView.getMeasuredHeight();			
			int h1=mapView.getHeight();

			//Initialize Progress View next to the Map with 10 dp
			int width = UIHelper.convertDpToPixelAsInt(10, getContext());
			// A 10 dp bar aligned to the map's top, bottom and right edges, so it lies over the
			// map's right side; it is added after the map, so RelativeLayout draws it on top.
			progressView = new ProgressView(getContext());
			RelativeLayout.LayoutParams layoutParams =new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
 			layoutParams.addRule(RelativeLayout.ALIGN_TOP,  mapView.getId());
 			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,  mapView.getId());
 			layoutParams.addRule(RelativeLayout.ALIGN_RIGHT,  mapView.getId());
			progressView.setLayoutParams(layoutParams);
 			containerLayout.addView(progressView);
            
            // Banner spanning the map's width at its bottom edge, hidden until showWarning finds a
            // warning to display.
            warningView = new TextView(getContext());
			layoutParams =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mapView.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_LEFT, mapView.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, mapView.getId());
			warningView.setLayoutParams(layoutParams);
			int padding = viewPadding/2;
			warningView.setPadding(padding, padding, padding, padding);
			warningView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			warningView.setTextColor(Color.WHITE);
			// Alpha 0xCC keeps the dark background slightly see-through over the map.
			warningView.setBackgroundColor(0xCC1A1A1A);
			warningView.setGravity(Gravity.CENTER);
			warningView.setVisibility(View.GONE);
            containerLayout.addView(warningView);

			setHeader(R.string.now);

			// Shows a warning that arrived while the card was collapsed or before the banner
			// existed.
			if(MessageHeaders.BLANK!=warningType)
				showWarning(warningType,warningData); // initiate the text view if it is requested a long time before
			
			//set listener for surface view 
			SensorManager sensorManager =(SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
			// Same registrations as in onAttachedToWindow, needed here when expansion happens
			// after the view was already attached.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
			//also save position updates for rotation and updating position-layer picture
			
			sensorManager.registerListener(positionLayer, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),SensorManager.SENSOR_DELAY_GAME);
			MainLoop.getInstance().addListener(positionLayer);
		}
	}

	
	@Override
	public void showWarning(MessageHeaders identifier, Object... data) {
		super.showWarning(identifier, data);
		// Type and data are stored even without a banner, so setExpanded can show them later.
		warningType=identifier;//save the warning type
		warningData=data;//save the data
		if(null!=warningView){
			// Only off-track, and delayed with data[0] false, show text; any other identifier
			// hides the banner.
			if(MessageHeaders.STATUS_OFF_TRACK==warningType){
				warningView.setVisibility(View.VISIBLE);
				warningView.setText(R.string.hermes_off_track);
			}else if(MessageHeaders.STATUS_DELAYED==warningType && !(Boolean)data[0]){
				warningView.setVisibility(View.VISIBLE);
				warningView.setText(R.string.hermes_speed_up);
			}else{
				warningView.setVisibility(View.GONE);
			}
		}
	}

	
	@Override
	public void timerUpdate(long currentTime) {
		// Before the event time an expanded card shows the "now" header; otherwise, or when
		// collapsed, the header shows the long duration string between currentTime and the event
		// time.
		if(currentTime < hermesTripEvent.getTripEvent().getTime() && isExpanded())
			setHeader(R.string.now);
		else {
			String durationStr = DateTimeHelper.getDurationStringLong(currentTime, hermesTripEvent.getTripEvent().getTime(), true);
			setHeader(durationStr);
		}
	}
}

package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.CompassButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a view showing a list of departures. It is able to display
 * a header and optional trip events for each departure.
 *
 */
public class DepartureList extends LinearLayout {
	
	private ArrayList<Departure> departures;
	private ArrayList<DepartureView> departureViews;
	
	private Odv departurePoint;
	private DepartureHeaderView header = null;
	private boolean isMinimized = false;
	
	private LinearLayout spacer;
	
	private Bitmap maximizedIcon;
	private Bitmap minimizedIcon;
	
	private Animation growAnimation;
	
	private View.OnClickListener listener = null;
	
	private DepartureListSpec spec = null;
	
	public DepartureList(Context context, DepartureListSpec spec, View.OnClickListener listener) {
		super(context);
		this.spec = spec;
		this.listener = listener;
        initDefault(context);
	}
	
	public DepartureList(Context context, AttributeSet attributes, DepartureListSpec spec, View.OnClickListener listener) {
		super(context, attributes);
		
		this.spec = spec;
		this.listener = listener;
		
		initDefault(context);
	}
	
	public DepartureList(Context context, AttributeSet attributes, String headerText, ArrayList<Departure> departures, DepartureListSpec spec, View.OnClickListener listener) {
		super(context, attributes);
		
		this.spec = spec;
		this.listener = listener;
		
		initDefault(context);
		setHeader(headerText);
		setDepartures(departures);
	}
	
	public synchronized void addDeparture(Departure departure) {
		
		if(departures == null) {
			departures = new ArrayList<Departure>();
			departureViews = new ArrayList<DepartureView>();
		}
		
		int paddingTop = 5;
		
		if(departureViews.size() == 0) {
			// The first entry gets extra top padding because it sits directly under the spacer;
			// later entries get 5.
			paddingTop = 10;
		}
		
		long dtNew; // new departure time
		long dtOld;
		boolean added = false;
		boolean dtImportant = true;
		
		// Only a configured display type starting with "DelayOnly" switches ordering to planned
		// times; a null setting keeps realtime ordering.
		if(AppConfig.getInstance().Departures_DisplayType != null && (AppConfig.getInstance().Departures_DisplayType == null || AppConfig.getInstance().Departures_DisplayType.startsWith("DelayOnly"))) {
			dtImportant = false;
		}
		
		
		// Create a departure view for the new departure.
		if(dtImportant) {
			dtNew = departure.getRealtimeDepartureTime();
		} else {
			dtNew = departure.getPlannedDepartureTime();
		}
		
		DepartureView dv = new DepartureView(this.getContext());
		dv.setDeparture(departure);
		dv.setPadding(5,  paddingTop, 5,  10); // Some padding around the departure view.
		dv.setOnClickListener(listener);
		
		// Find the insert position, ordered by departure time.
		int index = 0;
		for(int i = 0; i < departures.size(); i++) {
			Departure dep = departures.get(i);
			
			if(dtImportant) {
				dtOld = dep.getRealtimeDepartureTime();
			} else {
				dtOld = dep.getPlannedDepartureTime();
			}
			
			// Strict comparison keeps an entry with an equal time after the existing ones, so
			// equal times stay in arrival order.
			if(dtNew < dtOld) {
				departures.add(i, departure);
				departureViews.add(i, dv);
				index = i;
				added = true;
				break;
			}
		}
		
		// Add it to the end of the list.
		if(!added) {
			// Appending puts the view after all existing departure views, so its index is the list
			// size before the add.
			index = departures.size();
			departures.add(departure);
			departureViews.add(dv);
		}
		
		
		
		// While minimized the view is only stored; updateDeparturesInternally adds it when the
		// list is expanded again.
		if(!this.isMinimized) {
			// Add it on position <index + 2> because of the header and spacer views at positions 0 and 1.
			this.addView(dv, index + 2);
			this.postInvalidate();
		}			
	}
	
	public synchronized void checkForInvalidDepartures() {
		int minutesLeft = 0;
		List<Departure> todeleteList = new ArrayList<Departure>();
		
		if(departureViews == null) {
			return;
		}
		
		for(DepartureView dv : departureViews) {
			// Whole minutes toward zero, so a departure up to 59 seconds in the past still gives 0
			// and is kept.
			minutesLeft = (int)((dv.getDeparture().getRealtimeDepartureTime() - DateTimeHelper.now()) / 60000);
			if(AppConfig.getInstance().Departures_RemoveDeparturesWithNegativeTimes && minutesLeft < 0) {
				todeleteList.add(dv.getDeparture());
			}
		}
		
		// Removal runs after the loop because removeDeparture changes departureViews, which the
		// loop above is iterating.
		for(Departure dep : todeleteList) {
			removeDeparture(dep);
		}
		
		todeleteList.clear();
	}
	
	/**
	 * Throws if no departure list has been set.
	 */
	public synchronized int getDepartureCount() {
		return departures.size();
	}
	
	public Odv getDeparturePoint() {
		return departurePoint;
	}
	
	public DepartureHeaderView getHeader() {
		return header;
	}
	
	public void hideNextStopsForDeparture(Departure departure) {
		int parentIndex = -1;
		
		// Search for the departure.
		for(int i = 0; i < departures.size(); i++) {
			// Matches by identity, so the first slot holding this exact object is the parent;
			// child slots that follow also hold it.
			if(departures.get(i) == departure) {
				parentIndex = i;
				break;
			}
		}
		
		if(parentIndex > -1) {
			DepartureView dv = departureViews.get(parentIndex);
			
			// The parent view's shown flag keeps collapsing from running twice and removing
			// unrelated rows.
			if(dv.areChildEventsShown()) {
				
				// Update parent departure icon.
				dv.setShowSeparator(true);
				
				// Remove each child view.
				for(int i = 0; i < departure.getNextStops().size(); i++) {
					// Each pass removes the row straight after the parent, so the same index is
					// used every time; the row's view is removed by reference.
					removeView(departureViews.get(parentIndex + 1));
					departures.remove(parentIndex + 1);
					departureViews.remove(parentIndex + 1);
				}				
				
				dv.setChildEventsShown(false);
			}
		}
		
		postInvalidate();
	}
	
	/**
	 * spec must be set before this runs, since icons, header and layout IDs all come from it.
	 */
	protected void initDefault(Context context) {
		removeAllViews();
		
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 0, 0, 10);
		
		maximizedIcon = BitmapFactory.decodeResource(getResources(), spec.maximizedIconID);
    	minimizedIcon = BitmapFactory.decodeResource(getResources(), spec.minimizedIconID);
    	
    	// The header is a linear layout containing several views.
    	header = new DepartureHeaderView(context, spec.statusIconID, spec.headerLabelID, spec.headerButtonID, spec.departureHeaderStyle);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header layout is inflated into the header itself, then onFinishInflate is called by
		// hand so its child views are looked up.
		inflater.inflate(spec.headerViewID, header);
		header.onFinishInflate();
		header.setListener(this.listener);
		addView(header);
		
		// Add a spacer.
		spacer = new LinearLayout(this.getContext());
		spacer.setMinimumHeight(20);
		addView(spacer);
		
		// Create the departure list.
		setDepartures(null);
		
		// Scales only the Y axis from 0 to 1 over 300 ms, so child rows appear to unfold downward.
		growAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f); // From no height to full height
		growAnimation.setDuration(300);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
	}
	
	public synchronized void removeDeparture(Departure departure) {
		// Uses equals, unlike the show/hide methods, which compare by identity.
		int index = departures.indexOf(departure); // Search for the specified departures
		
		if(index != -1) {
			// Child rows must go before the parent, since they follow it in the lists and would
			// otherwise shift the indexes.
			hideNextStopsForDeparture(departure);
			
			departures.remove(index);
			DepartureView dv = departureViews.get(index);
			departureViews.remove(index);
			
			removeView(dv);
		}
	}
	
	/**
	 * Sets the departure point and optional set the header text according to the departure point's location.
	 * 
	 * @param point
	 * @param updateHeaderText
	 */
	public void setDeparturePoint(Odv point, boolean updateHeaderText) {
		this.departurePoint = point;
		
		if(updateHeaderText) {
			String headerText = point.getName();
			
			this.header.setTarget(point);
			
			// Update the distance between the origin and the departure point.
			
    		Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
    		
    		// If we don't know From (where the origin is), we can display the distance->to-point relative to the current location.
    		if(origin == null) {
    			origin = GlobalDataManager.getInstance().getCurrentOdv();
    		}  		
    		
    		// Coordinates of -1 mean unknown position; distance is only shown for a located origin
    		// outside the "NETWORK" map.
    		if(origin != null && origin.getCoordX() != -1.0D && origin.getCoordY() != -1.0D && !origin.getMapName().equals("NETWORK")) {
    			int distance = origin.distanceTo(point);
    			
    			// The origin is the stop itself.
    			if((origin.getType().equals(Odv.TYPE_ODV_STOP)) && (point.getID().equals(origin.getID()))) {
    				distance = 0;
    			}
    			
    			this.header.setDistance(distance);
    		}
    		else {
    			// A negative distance clears the map button text.
    			this.header.setDistance(-1);
    		}
			
			this.header.setHeader(headerText);
		}		
	}
	
	/**
	 * Sets the departures for this view to display.
	 * 
	 * @param departures
	 */
	public void setDepartures(ArrayList<Departure> departures) {
		// The given list is kept as is, not copied; a view is created for each of its departures.
		this.departures = departures;
		
		if(departures != null) {
			departureViews = new ArrayList<DepartureView>();
			for(Departure departure : departures) {
				DepartureView dv = new DepartureView(this.getContext());
				dv.setDeparture(departure);
				dv.setPadding(5, (departureViews.size() == 0 ? 10 : 5), 5, 10);
				dv.setOnClickListener(listener);
				departureViews.add(dv);
			}
		}
		
		updateDeparturesInternally();
	}
	
	/**
	 * Replaces the header of this view.
	 * 
	 * @param headerView
	 */
	public void setHeader(DepartureHeaderView headerView) {
		this.header = headerView;
	}
	
	/**
	 * Sets the header's text.
	 * 
	 * @param headerText
	 */
	public void setHeader(String headerText) {
		this.header.setHeader(headerText);
	}
	
	/**
	 * Shows all trip events for a departure.
	 * 
	 * @param departure
	 */
	public void showNextStopsForDeparture(Departure departure) {
		int parentIndex = -1;
		
		// Search for the departure.
		for(int i = 0; i < departures.size(); i++) {
			if(departures.get(i) == departure) {
				parentIndex = i;
				break;
			}
		}
		
		if(parentIndex > -1) {
			DepartureView dv = departureViews.get(parentIndex);
			
			// Update parent departure icon.
			dv.setShowSeparator(false);
			
			DepartureView childDv = null;
			Departure comingDep = null;
			Odv stop = null;
			
			// Delay in milliseconds; for example realtime 10:05 and planned 10:00 gives 300000.
			long parentDelay = departure.getRealtimeDepartureTime() - departure.getPlannedDepartureTime();
			boolean isRealtime = false;
			
			// Create departures for each child event.
			for(int i = 0; i < departure.getNextStops().size(); i++) {
				stop = departure.getNextStops().get(i);
				
				// A stop without its own realtime gets the parent's delay added to its planned
				// time, unless trip events are configured as "DelayOnly".
				if(stop.getRealTime() == -1 && parentDelay > 0 && !AppConfig.getInstance().TripEvents_DisplayType.startsWith("DelayOnly")) {
					stop.setRealTime(stop.getPlannedTime() + parentDelay);
				}
				
				isRealtime = (stop.getRealTime() != -1);
				
				comingDep = new Departure();
				comingDep.setParentDeparture(departure);
				comingDep.setRealtimeMonitored(isRealtime);
				comingDep.setLine(departure.getLine()); // Line is used for the icon to the left.
				comingDep.getDeparturePoint().setCoords(stop.getCoordX(), stop.getCoordY());
				comingDep.getDeparturePoint().setName(stop.getName());
				comingDep.getDeparturePoint().setPlannedTime(stop.getPlannedTime());
				comingDep.getDeparturePoint().setRealTime((isRealtime ? stop.getRealTime() : stop.getPlannedTime()));

				childDv = new DepartureView(this.getContext(), R.layout.departure_view_plain);
				childDv.setFirstTripEvent((i == 0));
				childDv.setLastTripEvent((i == departure.getNextStops().size() - 1));
				childDv.setShowSeparator((i == departure.getNextStops().size() - 1));
				childDv.setOnClickListener(listener);						
				childDv.setDeparture(comingDep);
				childDv.setChildEventsShown(true);
				
				if(!isMinimized) {
					childDv.startAnimation(growAnimation);
					// Rows go after the parent: view index parentIndex + i + 3 (header and spacer
					// offset), list index parentIndex + i + 1.
					this.addView(childDv, parentIndex + i + 3);
				}
				// The departure slots hold the parent departure and the view slots the child row
				// so indexes stay aligned with the rows; while minimized the row is shown on expand.
				departures.add(parentIndex + i + 1, departure);
				departureViews.add(parentIndex + i + 1, childDv);
			}
			
			dv.setChildEventsShown(true);
		}
		
		postInvalidate();
	}
	
	/**
	 * Toggles the minimized state of the departure table and updates the view.
	 * 
	 * @return
	 */
	public boolean toggleMinimized() {
		this.isMinimized = !this.isMinimized;
		updateDeparturesInternally();
		return this.isMinimized;
	}

	/**
	 * Updates the departure list internally and differs between minimized and expanded mode.
	 */
	protected void updateDeparturesInternally() {
		// Rebuilds the child list from scratch: header, then spacer and departure views only when
		// expanded.
		removeAllViews();
		
		// Set the header.
		if(header != null) {
			addView(header);
		}
		
		if(!isMinimized) {
			// Set the correct icon for maximized mode.
			header.statusIcon.setImageBitmap(maximizedIcon);
			addView(spacer);			
			
			// Set the departure entries.
	    	if(departureViews != null) {
	    		DepartureView dv = null;
	    		for(int i = 0; i < departureViews.size(); i++) {
	    			dv = departureViews.get(i);
	    			addView(dv);
	    		}
	    	}
		}
		else {
			// Set the correct icon for minimized mode.
			header.statusIcon.setImageBitmap(minimizedIcon);
		}
		
		postInvalidate();
	}
	
	public void updateDepartureProgress() {
		DepartureView dv = null;
		long now = System.currentTimeMillis();
		
		for(int i = 0; i < getChildCount(); i++) {
			if(getChildAt(i) instanceof DepartureView) {
				dv = (DepartureView)getChildAt(i);
				dv.setProgressOfTripEvent(-1);
				
				// A realtime time of 0 or less counts as unknown and leaves progress at -1.
				if(dv.getDeparture().getRealtimeDepartureTime() > 0) {
							
					if(now > dv.getDeparture().getRealtimeDepartureTime()) {
						dv.setProgressOfTripEvent(100);
					}
				}
			}
		}
		
		postInvalidate();
	}
	
	/**
     * Header of a departure list. Contains views for the status icon, the departure point name and the map button.
     * 
     */
    public class DepartureHeaderView extends LinearLayout {
    	
    	private final int statusIconID;
    	private final int labelViewID;
    	private final int buttonViewID;
    	
    	private ImageView statusIcon;
    	private TextView label = null;
    	private CompassButton mapButton = null;
    	
    	protected boolean isMinimized;
    	
    	// Properties for the departure point name.
    	private int colorBold;
    	private int colorDiscreet;
    	private float fontSizeBold;
    	private float fontSizeDiscreet;
    	
    	private String stopName;
    	private int distance;
    	
        /**
         * Creates a new header view object using the default visual styles defined for the application.
         * 
         * @param context
         * @param statusIconID ID of the status icon.
         * @param labelViewID ID of the departure point name label.
         * @param buttonViewID ID of the map button.
         */
    	public DepartureHeaderView(Context context, int statusIconID, int labelViewID, int buttonViewID) {
			super(context);
			
			this.statusIconID = statusIconID;
			this.labelViewID = labelViewID;
			this.buttonViewID = buttonViewID;
		}
    	
    	/**
    	 * Creates a new header view object using the visual style defined in the style paramater.
    	 * 
    	 * @param context
    	 * @param statusIconID ID of the status icon.
         * @param labelViewID ID of the departure point name label.
         * @param buttonViewID ID of the map button.
         * @param style ID of the style to be used.
    	 */
    	public DepartureHeaderView(Context context, int statusIconID, int labelViewID, int buttonViewID, int style) {
			super(context);
			
			this.statusIconID = statusIconID;
			this.labelViewID = labelViewID;
			this.buttonViewID = buttonViewID;
			
			// Extract values from the style resource.
			TypedArray a = context.getResources().obtainTypedArray(style);
			
			// Set visual properties.
			colorBold = a.getColor(0, Color.RED);
			colorDiscreet = a.getColor(1, Color.RED);
			
			fontSizeBold = a.getDimension(2, 20);
			fontSizeDiscreet = a.getDimension(3, 16);
		}

		public int getDistance() {
			return this.distance;
		}
    	
    	public CompassButton getMapButton() {
			return this.mapButton;
		}
		
		@Override
		public void onFinishInflate() {			
			statusIcon = (ImageView)findViewById(statusIconID);
			
			label = (TextView)findViewById(labelViewID);
			mapButton = (CompassButton)findViewById(buttonViewID);
			
			statusIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					long dt = System.currentTimeMillis();
					// Both the icon and the label toggle the enclosing list and keep this copy of
					// the state in step with it.
					isMinimized = toggleMinimized();
					Log.d("DepartureList", "Toggle minimized took " + (System.currentTimeMillis() - dt) + "ms.");
				}
			});
			
			// Sizes from the style are already in pixels, so pixel units avoid scaling them twice.
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeBold);
			label.setTextColor(colorBold);
			label.setTypeface(Typeface.DEFAULT_BOLD);
			label.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					long dt = System.currentTimeMillis();
					isMinimized = toggleMinimized();
					Log.d("DepartureList", "Toggle minimized took " + (System.currentTimeMillis() - dt) + "ms.");
				}
			});
			
			mapButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDiscreet);
			mapButton.setTextColor(colorDiscreet);
		}
		
		public void setDistance(int meters) {
			this.distance = meters;
			
			if(meters < 0) {
				this.mapButton.setText("");
			}
			else {
				String unit = AppConfig.getInstance().I18n_LengthUnit;
				
				if((unit != null) && (unit.equals("ft"))) {
					// From here on the value is in feet.
					meters *= 3.2808399;
					
					if(meters < 5280) {
						mapButton.setText(String.valueOf(meters) + "ft");
					}
					else {
						// Whole miles only, truncated: 7000 ft shows "1mi".
						mapButton.setText(String.valueOf(meters / 5280) + "mi");
					}
				}
				else {
					if(meters < 1000) {
						mapButton.setText(String.valueOf(meters) + "m");
					}
					else {
						int kilometers = meters / 1000;
						// Single hundreds digit; for example 2345 m gives 2 km and 3, shown as
						// "2,3km"; from 10 km on only whole kilometers are shown.
						int meters100 = (meters - kilometers * 1000) / 100;
						
						String text = String.valueOf(kilometers);
						
						if(kilometers < 10) {
							text += "," + meters100;
						}
						
						text += "km";
						
						mapButton.setText(text);
					}
				}
			}
		}
		
		public void setHeader(String text) {
			this.stopName = text;
			this.label.setText(text);
			postInvalidate();
		}
		
    	/**
    	 * Sets the OnClickListener for the map button.
    	 * 
    	 * @param listener
    	 */
    	public void setListener(OnClickListener listener) {
    		if(this.mapButton != null) {
    			this.mapButton.setOnClickListener(listener);
    		}
    	}
    	
    	/**
    	 * Sets the map button.
    	 * 
    	 * @param mapButton
    	 */
    	public void setMapButton(CompassButton mapButton) {
			this.mapButton = mapButton;
		}
		
    	/**
    	 * Sets the target of the map button for the specified location.
    	 * 
    	 * @param loc
    	 */
		public void setTarget(Odv loc) {
			if(this.mapButton != null) {
				this.mapButton.setTarget(loc);
			}
		}
    }
}

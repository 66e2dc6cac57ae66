/*
 * Card for leaving a vehicle, extending the public transport card with a stop counter and, when
 * expanded, a list of the stops passed on the way. The stops come from the event's children.
 * currentTripEvent drops those before the current one and refreshes the counter, setExpanded
 * rebuilds the list view from the remaining stops, and timerUpdate refreshes its minutes. By the
 * time the constructor body runs, the superclass's init has already created the action line, and
 * the location line if there is one, that the counter is laid out against.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.util.ui.UIHelper;

import java.util.Iterator;
import java.util.List;

public class HermesExitVehicleView extends HermesPublicTransportView {
	
	PassingTroughStopsView passingTroughStopsView;
	TextView numberOfStopsView;
	/**
	 * When true, the exit stop itself is counted and listed after the passing stops, so three
	 * children give "4 stops".
	 */
	boolean displayExitStopInPassingThroughView = true;
	private final List<HermesTripEvent> passingThroughStops;

	public HermesExitVehicleView(Context context, HermesTripEvent hermesTripEvent) {
		super(context, hermesTripEvent);
		
		passingThroughStops = hermesTripEvent.getChilds();
		
		// The counter exists only when there is at least one passing stop, which is why later code
		// checks it for null.
		if(passingThroughStops.size()>0){
			
			numberOfStopsView = new TextView(getContext());
			numberOfStopsView.setId(UIHelper.findUnusedId(containerLayout));
			
			int stops = (displayExitStopInPassingThroughView?passingThroughStops.size()+1:passingThroughStops.size());
			numberOfStopsView.setText(" "+String.valueOf(stops)+" "+getContext().getString(R.string.stops));
			numberOfStopsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, locationFontSize);
			numberOfStopsView.setTextColor(locationColor);
			numberOfStopsView.setSingleLine(true);
			numberOfStopsView.setEllipsize(TextUtils.TruncateAt.END);
			numberOfStopsView.setGravity(Gravity.CENTER_VERTICAL);
			containerLayout.addView(numberOfStopsView);
			
		}
		
		LayoutParams params = new LayoutParams(
LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// The counter sits on the right, spanning from the top of the action line to the bottom of
		// the location line when present. Both lines are then kept left of it, so long text
		// ellipsizes instead of running under the counter.
		params.addRule(ALIGN_PARENT_RIGHT);
		params.addRule(ALIGN_TOP,oneLineActionView.getId());
		if(locationView!=null)
			params.addRule(ALIGN_BOTTOM,locationView.getId());
		if(numberOfStopsView!=null)
			numberOfStopsView.setLayoutParams(params);
		
		params = (LayoutParams) oneLineActionView.getLayoutParams();
		params.addRule(ALIGN_PARENT_LEFT);
		if(numberOfStopsView!=null)
			params.addRule(LEFT_OF,numberOfStopsView.getId());
		oneLineActionView.setLayoutParams(params);
		
		if(locationView!=null&&numberOfStopsView!=null){
			params = (LayoutParams) locationView.getLayoutParams();
			params.addRule(LEFT_OF,numberOfStopsView.getId());
			locationView.setLayoutParams(params);		
		}
		
		
		if(HERMES_DEBUGGING_ENABLED&&numberOfStopsView!=null)
			numberOfStopsView.setBackgroundColor(Color.RED);
	}
	
	@Override
	public void currentTripEvent(HermesTripEvent s){
		super.currentTripEvent(s);
		Iterator<HermesTripEvent> iter = passingThroughStops.iterator();
		// Entries before the current stop are removed through the list's iterator, and also from
		// the expanded list if it is shown. For example, [A, B, C] with s = C gives index 2,
		// removes A and B, and the counter then reads 2. If s is not in the list, indexOf returns
		// -1 and nothing is removed.
		int index = passingThroughStops.indexOf(s);
		Log.d("ExitVehicleView", "currentTripEvent: "+s+" index: "+index);
		for(int i =0;i<index;i++){
			HermesTripEvent tripEvent = iter.next();
			Log.d("ExitVehicleView", "removing tripevent from view: "+tripEvent);
			iter.remove();
			if(passingTroughStopsView!=null)
				passingTroughStopsView.removeStop(tripEvent);
		}
		final int stops = (displayExitStopInPassingThroughView?passingThroughStops.size()+1:passingThroughStops.size());
		// without passing stops no counter view was created
		if(numberOfStopsView==null)
			return;
		// The text change is posted to the counter's message queue, so it runs on the UI thread.
		numberOfStopsView.post(new Runnable() {
			
			@Override
			public void run() {
				numberOfStopsView.setText(" "+String.valueOf(stops)+" "+getContext().getString(R.string.stops)+" ");
			}
		});
		
	}
	
	/**
	 * Each call removes any earlier stop list; a new one is built and added only when bigMode is
	 * set.
	 */
	@Override
	public void setExpanded(boolean bigMode){
		super.setExpanded(bigMode);
		if(passingTroughStopsView!=null){
			containerLayout.removeView(passingTroughStopsView);
			passingTroughStopsView = null;
		}
		if(!bigMode)
			return;
		passingTroughStopsView = new PassingTroughStopsView(getContext());
		LayoutParams params= new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		if(locationView!=null)
			params.addRule(BELOW,locationView.getId());
		passingTroughStopsView.setLayoutParams(params);
		containerLayout.addView(passingTroughStopsView);
		// Passing stops come first, then the exit stop in the location colour; minutes are filled
		// in immediately rather than at the next timer tick.
		for(HermesTripEvent stop:passingThroughStops){
			passingTroughStopsView.addStop(stop);
		}
		if(displayExitStopInPassingThroughView){
			passingTroughStopsView.setExitStopTextColor(locationColor);
			passingTroughStopsView.addStop(hermesTripEvent);
		}
		passingTroughStopsView.updateMinutes(System.currentTimeMillis());
		if(HERMES_DEBUGGING_ENABLED)
			passingTroughStopsView.setBackgroundColor(Color.GREEN);
	}
	
	@Override
	public void timerUpdate(long now) {
		super.timerUpdate(now);
		// The stop list is null until the card is expanded, and also during construction, because
		// the superclass init calls timerUpdate before this class's constructor body runs.
		if(passingTroughStopsView!=null)
			passingTroughStopsView.updateMinutes(now);
	}

}

/*
 * Card for a public transport step: a one-line action text and an optional location line in the
 * container, with a header showing the time left until the event and any deviation from the plan.
 * init builds both lines and calls timerUpdate once, so the header is filled at construction.
 * Later timerUpdate calls only rewrite the header.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.TripEvent;

public class HermesPublicTransportView extends HermesBasicView {

	/**
	 * Both are set inside init(), which runs from the superclass constructor; they have no
	 * initializers, so those values survive. locationView stays null when the event has no
	 * location text.
	 */
	TextView locationView;
	TextView oneLineActionView;

	public HermesPublicTransportView(Context context, HermesTripEvent tripEvent) {
		super(context,tripEvent);
	}

	@Override
	protected void init() {
		super.init();
		String action = hermesTripEvent.getActionText();
		// The action text is followed by the line name, and the direction is added only when
		// entering a vehicle.
		action +=" "+hermesTripEvent.getTripEvent().getLongLineName();
		if(hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)){
			action +=" "+hermesTripEvent.getTripEvent().getTowardsText();
		}
		
		oneLineActionView = new TextView(getContext());
		
		oneLineActionView.setId(UIHelper.findUnusedId(containerLayout));
		oneLineActionView.setText(action);
		oneLineActionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);
		oneLineActionView.setTextColor(this.textColor);
		oneLineActionView.setSingleLine(true);
		oneLineActionView.setEllipsize(TextUtils.TruncateAt.END);
		containerLayout.addView(oneLineActionView);
		
		String location = hermesTripEvent.getTripEvent().getLocationText();
		// The location line is created only for non-empty text, prefixed with the localized
		// "atLocation" word and placed below the action line.
		if(location!= null&&location.length()>0){
			location = I18n.get("atLocation") + " "+location;
			locationView = new TextView(getContext());
			locationView.setId(UIHelper.findUnusedId(containerLayout));
			locationView.setText(location);
			locationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, locationFontSize);
			locationView.setTextColor(this.locationColor);
			locationView.setSingleLine(true);
			locationView.setEllipsize(TextUtils.TruncateAt.END);
			containerLayout.addView(locationView);
			RelativeLayout.LayoutParams params
		      = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(BELOW,oneLineActionView.getId());
			locationView.setLayoutParams(params);
		}
		
		
		containerLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		if(HERMES_DEBUGGING_ENABLED){
		oneLineActionView.setBackgroundColor(Color.BLUE);
		if(locationView!=null)
			locationView.setBackgroundColor(Color.CYAN);
		}
		timerUpdate(System.currentTimeMillis());
	}

	

	@Override
	public void timerUpdate(long now) {
		String duration = DateTimeHelper.getDurationStringLong(now,hermesTripEvent.getTripEvent().getTime(), true);
		long plannedTime = hermesTripEvent.getTripEvent().getPlannedTime();
		// Planned time minus event time in ms. Planned 10:00 and event time 10:03 give -180000, so
		// the header gets "(3" plus the too-late text. The division truncates toward zero, so 90 s
		// late shows 1.
		long offset = plannedTime-hermesTripEvent.getTripEvent().getTime();
		// if offset < 0: too late
		// if offset > 0 : too early
		
		
		if(offset<0){
			duration+= " ("+Math.abs(offset/DateUtils.MINUTE_IN_MILLIS)+getContext().getString(R.string.minutes_too_late)+")";
		}else if(offset>0){
			duration+= " ("+Math.abs(offset/DateUtils.MINUTE_IN_MILLIS)+getContext().getString(R.string.minutes_too_early)+")";
		}
		setHeader(duration);
	}
	
}

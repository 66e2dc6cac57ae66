/*
 * Card for the trip's destination: it shows the arrival text vertically centred in the container
 * under a fixed destination header.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;

public class HermesDestinationView extends HermesBasicView {

	public HermesDestinationView(Context context, HermesTripEvent hermesTripEvent) {
		super(context, hermesTripEvent);

	}

	@Override
	protected void init() {
		// Runs from the superclass constructor; super.init() has already built the container that
		// receives the arrival line.
		super.init();

		TextView tv = new TextView(getContext());
		RelativeLayout.LayoutParams params
	      = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(params);
		tv.setText(R.string.trip_arrival);
		tv.setTextColor(textColor);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		if(HERMES_DEBUGGING_ENABLED)
			tv.setBackgroundColor(Color.CYAN);
		
		containerLayout.setGravity(Gravity.CENTER_VERTICAL);
		containerLayout.addView(tv);
		
		setHeader(getContext().getString(R.string.destination));
	}
	
	/**
	 * Nothing here depends on time, so the header set in init stays unchanged.
	 */
	@Override
	public void timerUpdate(long now) {
	}
	
	

}

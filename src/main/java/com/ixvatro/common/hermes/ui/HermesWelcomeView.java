/*
 * A trip card that shows only a fixed welcome text under a welcome header; timer ticks are
 * ignored, so nothing changes after init.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;

public class HermesWelcomeView extends HermesBasicView {

	public HermesWelcomeView(Context context, HermesTripEvent event) {
		super(context, event);
	}

	@Override
	protected void init() {
		super.init();
		
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The card spans the full width and takes the height of its welcome text.
		setLayoutParams(layoutParams);
		
		
        TextView welcomeView = new TextView(getContext());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		welcomeView.setLayoutParams(params);
		
		welcomeView.setText(R.string.hermes_welcome);
		welcomeView.setTextColor(textColor);
        welcomeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);
		containerLayout.addView(welcomeView);
		
		setHeader(getContext().getString(R.string.welcome));
	}
	
	
	/**
	 * Left empty because the welcome header never changes.
	 */
	@Override
	public void timerUpdate(long currentTime) {

	}

}

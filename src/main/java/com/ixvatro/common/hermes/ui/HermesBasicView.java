/*
 * Abstract card for one trip event: a header line above a padded container that subclasses fill
 * with their own views. Each constructor stores the event before calling init(), so subclass
 * overrides of init() can read it while the superclass constructor is still running. Subclass
 * fields set inside init() must therefore have no initializers, or those would overwrite them
 * afterwards. Subclasses such as the public transport card refresh the header through setHeader
 * from timerUpdate. showWarning and hideWarning switch the container between its warning and
 * normal backgrounds.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.util.ui.UIHelper;

public abstract class HermesBasicView extends RelativeLayout {

	/**
	 * Card height in dp; init converts it to pixels for this view's own layout height.
	 */
	public static final float PREFERRED_HEIGHT_DP = 111;
	/**
	 * Global switch read in init and by subclasses: when true, parts get coloured backgrounds that
	 * show their bounds, and a tap on the container triggers showWarning.
	 */
	public static boolean HERMES_DEBUGGING_ENABLED = false;
	
	protected int textColor = Color.BLACK;
	protected int locationColor = Color.LTGRAY;
	protected float normalFontSize = 15;
	protected float locationFontSize = 14;
	protected int viewPadding;
	Animation fadeIn = new AlphaAnimation(0,1);
	Animation fadeOut = new AlphaAnimation(1,0);
	
	private boolean expanded;

	protected HermesTripEvent hermesTripEvent;
	TextView headerView;
	protected RelativeLayout containerLayout;

	public HermesBasicView(Context context, AttributeSet attrs, int defStyle,HermesTripEvent hermesTripEvent) {
		super(context, attrs, defStyle);
		this.hermesTripEvent = hermesTripEvent;
		init();
	}

	public HermesBasicView(Context context, AttributeSet attrs,HermesTripEvent hermesTripEvent) {
		super(context, attrs);
		this.hermesTripEvent = hermesTripEvent;
		init();
	}

	public HermesBasicView(Context context,HermesTripEvent hermesTripEvent) {
		super(context);
		this.hermesTripEvent = hermesTripEvent;
		init();
	}

	/**
	 * Empty hook for subclasses; none of the shown subclasses override it.
	 */
	public void approachingTripEvent(HermesTripEvent stop){
		
	}
	
	/**
	 * Empty hook here; HermesExitVehicleView overrides it to drop the stops already passed.
	 */
	public void currentTripEvent(HermesTripEvent stop){
		
	}
	
	public HermesTripEvent getHermesTripEvent() {
		return this.hermesTripEvent;
	}
	
	/**
	 * Both arguments are ignored; it only restores the normal background. Padding is set again
	 * because setting a background resource can replace a view's padding with the drawable's own.
	 */
	public void hideWarning(HermesListener.MessageHeaders statusOffTrack, Object... objects) {
		containerLayout.setBackgroundResource(R.drawable.hermes_basic_view_background);
		containerLayout.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
	}
	
	protected void init() {
		containerLayout = new RelativeLayout(getContext());
		
		// 10 dp in pixels, used as the container's padding on all sides and, halved, as the
		// header's bottom padding.
		viewPadding = UIHelper.convertDpToPixelAsInt(10, getContext());
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, UIHelper.convertDpToPixelAsInt(PREFERRED_HEIGHT_DP, getContext()));
		setLayoutParams(params);

		headerView = new TextView(getContext());
		headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		headerView.setId(UIHelper.findUnusedId(containerLayout));
		int headerTextColor = Color.parseColor("#ffffff");
		headerView.setTextColor(headerTextColor);
	      headerView.setShadowLayer(0.5f, 0.5f, 0.5f, Color.LTGRAY);//TODO perhaps it looks better without shadow
	      headerView.setPadding(20, 0, 0, viewPadding/2);
	      headerView.setSingleLine(true);
	      headerView.setEllipsize(TextUtils.TruncateAt.END);
	      // The header is a direct child of this layout, not of the container.
	      addView(headerView);
	      
	      
	      RelativeLayout.LayoutParams containerLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	      // The container is laid out below the header, so the header must get its id before this
	      // rule is built.
	      containerLayoutParams.addRule(RelativeLayout.BELOW,headerView.getId());

			containerLayout.setBackgroundResource(R.drawable.hermes_basic_view_background);
			containerLayout.setLayoutParams(containerLayoutParams);
			containerLayout.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
			if(HERMES_DEBUGGING_ENABLED){
			this.setBackgroundColor(Color.LTGRAY);
			headerView.setBackgroundColor(Color.YELLOW);
			containerLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
	                                // Debug only: tapping the container plays the warning pulse
	                                // with no message code.
	                                showWarning(null);
				}
			});
			}
			addView(containerLayout);
	}

	/**
	 * Called with the current time in milliseconds to refresh time-dependent text.
	 */
	public abstract void timerUpdate(long now);

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Only records the flag here; subclasses override it to rebuild parts of their layout.
	 */
	public void setExpanded(boolean bigMode) {
		this.expanded = bigMode;
		
	}

	public void setHeader(int resourceID) {
		setHeader(getContext().getString(resourceID));
	}

	public void setHeader(final String s) {
		final String header = s;
		AlphaAnimation fadeOut = new AlphaAnimation(1,0);
		fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
		fadeOut.setDuration(150);

		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				headerView.setText(header);
				AlphaAnimation fadeIn = new AlphaAnimation(0,1);
				fadeIn.setDuration(150);
				fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
				headerView.startAnimation(fadeIn);
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationStart(Animation animation) {
			}
		});
		
		// An empty header, or text equal to the new one ignoring case, is set at once without
		// animation. Otherwise the 150 ms fade-out swaps the text when it ends and a 150 ms
		// fade-in follows, so going from "5 min" to "4 min" takes about 300 ms.
		if(headerView.getText().length() == 0 || headerView.getText().toString().equalsIgnoreCase(header))
			headerView.setText(header);
		else
			headerView.startAnimation(fadeOut);	
	}

	public void showWarning(HermesListener.MessageHeaders msgCode, Object... objects) {
		// Padding is reapplied after the background change, as in hideWarning.
		containerLayout.setBackgroundResource(R.drawable.hermes_basic_view_background_warning);
		containerLayout.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
		// First of three chained 40 ms pulses around the container's centre: shrink to 90%, grow
		// to 110%, settle at 100%. Each pulse is started from the previous one's onAnimationEnd,
		// about 120 ms in total.
		ScaleAnimation scaleAnimation = new ScaleAnimation( 1, 0.90f, 1, 0.90f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		scaleAnimation.setDuration(40);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
			public void onAnimationStart(Animation animation) {
			}
                        
			@Override
                        public void onAnimationRepeat(Animation animation) {
			}

                        @Override
			public void onAnimationEnd(Animation animation) {
				ScaleAnimation scaleAnimation = new ScaleAnimation( 0.9f, 1.1f, 0.9f, 1.1f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setDuration(40);
				scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
					public void onAnimationStart(Animation animation) {
					}
                                        @Override
					public void onAnimationRepeat(Animation animation) {
					}
                                        @Override
					public void onAnimationEnd(Animation animation) {
						ScaleAnimation scaleAnimation = new ScaleAnimation( 1.1f, 1.0f, 1.1f, 1.0f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						scaleAnimation.setDuration(40);
						containerLayout.startAnimation(scaleAnimation);
					}
				});
				containerLayout.startAnimation(scaleAnimation);

			}
		});

				containerLayout.startAnimation(scaleAnimation);
				}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		 // Class name, followed by the event's identifier in brackets when an event is set.
		 sb.append(this.getClass().toString());
		 if(hermesTripEvent!=null)
		 sb.append("[").append(hermesTripEvent.getIdentifier()).append("]");
		 return sb.toString();
	}
	
}

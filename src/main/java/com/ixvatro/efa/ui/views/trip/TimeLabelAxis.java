/*
 * Base for views that draw time labels and grid lines along an axis, mapping minutes to pixels.
 * setPixelsPerMinute picks a label interval from a fixed list; setRefTime then finds the first
 * whole-interval time at or after the reference time and its pixel offset, which subclasses read
 * in onDraw. prepareLeading uses intervalMins and intervalPixel, so setPixelsPerMinute must come
 * before setRefTime, and subclasses must call init to create the paints.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.common.util.DateTimeHelper;

public abstract class TimeLabelAxis extends View 
{
	/**
	 * Example: AT_MOST with size 300 and preferred 500 gives 300, UNSPECIFIED gives 500, and an
	 * unknown mode gives 0.
	 */
	public static int getMeasurement(int measureSpec, int preferred) 
	{
	    int specSize = MeasureSpec.getSize(measureSpec);
	    int measurement = 0;

	    switch(MeasureSpec.getMode(measureSpec)) 
	    {
	    	case MeasureSpec.EXACTLY:
	    		// This means the width of this view has been given.
	    		measurement = specSize;
	    		break;
	    	case MeasureSpec.AT_MOST:
	    		// Take the minimum of the preferred size and what we were told to be.
	    		measurement = Math.min(preferred, specSize);
	    		break;
	    	case MeasureSpec.UNSPECIFIED:
	    		measurement = preferred;
	    		break;
	    	default:
	    		break;
	    }
		return measurement;
	}
	
	public TimeLabelAxis(Context context) 
	{
		super(context);
	}

	public TimeLabelAxis(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	public TimeLabelAxis(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	protected Paint textPaint;
	protected Paint nowTextPaint;
	
	protected long timeFrom;
  	protected float pixelsPerMinute;
  	
  	protected int leadingPixel;
  	protected long firstTime;
  	
  	protected int intervalMins;
  	protected int intervalPixel;
  	
  	protected boolean showTimeLabels = true;
  	protected boolean showLines = true;
  	
  	/**
  	 * Both start at 0, so until they are set the view measures zero under AT_MOST or UNSPECIFIED
  	 * specs.
  	 */
  	private int desiredHeight;
  	private int desiredWidth;

	private int getDesiredHeight() {
		return desiredHeight;
	}
	
	private int getDesiredWidth() {
		return desiredWidth;
	}
  	
	public long getFirstVisibleTime()
	{
		return firstTime;
	}
	
	public int getIntervalMins() {
		return intervalMins;
	}

	public int getIntervalPixel() {
		return intervalPixel;
	}

	public float getPixelsPerMinute() {
		return pixelsPerMinute;
	}
	
	protected void init()
	{
		textPaint = new Paint();
		textPaint.setColor(Color.GRAY);
		textPaint.setTextSize(32.0f);
		
		nowTextPaint = new Paint();
		nowTextPaint.setColor(Color.RED);
		nowTextPaint.setTextSize(32.0f);
	}
	
	public boolean isShowLines() {
		return showLines;
	}

	public boolean isShowTimeLabels() {
		return showTimeLabels;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    // Either get the width we were told to be, or get our preferred size.
	    int width =  getMeasurement(widthMeasureSpec, getDesiredWidth());
	    // The same for height.
	    int height = getMeasurement(heightMeasureSpec, getDesiredHeight());
	    // Finally, call this to actually set the size that the parent wants.
	    setMeasuredDimension(width, height);
	}
	
	/**
	 * Needs a nonzero intervalMins, as a zero makes the modulo throw. firstTime only moves
	 * forward, a minute at a time, until DateTimeHelper's time value is divisible by the interval,
	 * so offsetMins is never negative. Example: 7 minutes forward at 3.5 pixels per minute gives
	 * 24.5, stored as leadingPixel 24.
	 */
	protected void prepareLeading()	
	{
		firstTime = timeFrom;
		
		
		int timeInt = DateTimeHelper.getTimeAsInt(this.firstTime);
		
		while ((timeInt % intervalMins) != 0)
		{
			this.firstTime += 1*60*1000;
			timeInt = DateTimeHelper.getTimeAsInt(this.firstTime);
		}
 
		int offsetMins = (int)((firstTime - timeFrom)/(60*1000));
		leadingPixel = (int)(offsetMins * pixelsPerMinute);
	
		if(leadingPixel < 0)
		{
			leadingPixel += intervalPixel;
			firstTime += intervalMins * 1 * 60 * 1000;
		}
	}
	
	public void setDesiredHeight(int desiredHeight) {
		this.desiredHeight = desiredHeight;
	}

	public void setDesiredWidth(int desiredWidth) {
		this.desiredWidth = desiredWidth;
	}

	public void setPixelsPerMinute(float pixelsPerMinute)
	{
		this.pixelsPerMinute = pixelsPerMinute;		
		updateDrawingIntervals();
	}
	
	public void setRefTime(long from)
	{
		timeFrom = from;
		prepareLeading();
	}
	
	public void setShowLines(boolean showLines) {
		this.showLines = showLines;
	}
	
	public void setShowTimeLabels(boolean showTimeLabels) {
		this.showTimeLabels = showTimeLabels;
	}
	
	/**
	 * Picks the first interval spanning at least 110 pixels. Example: at 12 pixels per minute, 1,
	 * 2 and 5 minutes give 12, 24 and 60 px, and 10 minutes gives 120, so intervalMins is 10 and
	 * intervalPixel 120. If even 180 minutes stays under 110 px, the last entry is kept.
	 */
	public void updateDrawingIntervals()
	{
		// index 0 is never used: the loop increments before the first read
		int   intervals[] = { 0,1,2,5,10,15,20,30,60,120,180 };
		
		intervalMins = 0;
		intervalPixel = 0;
		
		int idx = 0;
		do
		{
			idx++;
			intervalMins = intervals[idx];
			intervalPixel = (int)( intervalMins * pixelsPerMinute );
		}
		while( (intervalPixel < 110) && (idx < intervals.length-1));
		
	}

}

/*
 * Abstract frame holding a timeline's scale: a reference time and pixels per minute, defaulting to
 * 0 and 100, plus two orientation codes for subclasses.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class TimescaleView extends FrameLayout 
{	
	protected long refTime = 0;
	protected float pixelsPerMinute = 100;
	protected int timeAxisOrientation = 1;
	protected int tripListAxisOrientation = 0;
	
	public TimescaleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TimescaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimescaleView(Context context)
	{
		super(context);
	}

	public float getPixelsPerMinute() {
		return pixelsPerMinute;
	}

	/**
	 * Like setReferenceTime, this only stores the value and requests no layout or redraw.
	 */
	public void setPixelsPerMinute(float pixelsPerMinute) {
		this.pixelsPerMinute = pixelsPerMinute;
	}

	public void setReferenceTime(long time)
	{
		refTime = time;
	}
		
}

/*
 * Draws the time axis vertically, with labels at the left edge, grid lines running to the right
 * edge and a red marker at the current time.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvatro.common.util.DateTimeHelper;

/**
 * Vertical axis; both constructors initialise the paints.
 */
public class TimeLabelYAxis extends TimeLabelAxis 
{
	public TimeLabelYAxis(Context context) 
	{
		super(context);
		init();
	}

	public TimeLabelYAxis(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
	    canvas.drawColor(0xFFFFFFFF);

	    // Example: 600 px high, a 10-minute interval and 12 px per minute give 600 / 120 = 5
	    // labels.
	    int count = (int) (this.getHeight() / (intervalMins*pixelsPerMinute));

	    for(int i=0; i<count; i++)
	    {
	    	int y = leadingPixel + i * intervalPixel;
	    	long time = firstTime + i * intervalMins * 1 * 60 * 1000;
	    	int offset = 0;

	    	if(showTimeLabels)
	    	{
		    	String timeStr = DateTimeHelper.getTimeString( time, null);    	
		    	
		    	// The baseline sits 8 px below the grid line; the line starts 10 px past the
		    	// label's measured width, or at x = 10 when labels are hidden.
		    	canvas.drawText( timeStr, 0, y+8, textPaint);
		    	offset = (int)(textPaint.measureText(timeStr));
	    	}
	    	
	    	if(showLines)
	    		canvas.drawLine(offset+10, y, this.getWidth(), y, textPaint);
	    }
	   
    	long now = DateTimeHelper.now();    	
    	int diffFromBegin = (int)((now - timeFrom) / (60*1000));
    	    	    	
    	// The marker appears only after more than half an interval (integer-halved: 15 gives 7)
    	// has passed since timeFrom, and its y is measured from timeFrom rather than leadingPixel.
    	if( diffFromBegin > intervalMins/2 )
    	{    	
        	int y = (int) (diffFromBegin*pixelsPerMinute);

        	int offset = 0;
        	
        	if(showTimeLabels)
        	{
            	String timeStr = DateTimeHelper.getTimeString( now, null);    	
            	canvas.drawText( timeStr, 0, y+8, nowTextPaint);
            	offset = (int)(textPaint.measureText(timeStr));
        	}
    	    	
        	if(showLines)
        		canvas.drawLine(offset+10, y, this.getWidth(), y, nowTextPaint);
    	}

	}
}

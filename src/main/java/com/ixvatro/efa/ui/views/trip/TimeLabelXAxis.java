package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvatro.common.util.DateTimeHelper;

/**
 * Horizontal axis; every constructor runs init, so the paints are set before onDraw.
 */
public class TimeLabelXAxis extends TimeLabelAxis 
{
	public TimeLabelXAxis(Context context) 
	{
		super(context);
		init();
	}

	public TimeLabelXAxis(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
	    canvas.drawColor(0xFFFFFFFF);

	    // Label count comes from the view width, as labels run along x; a zero
	    // intervalMins or pixelsPerMinute divides float by zero.
	    int count = (int) (this.getWidth() / (intervalMins*pixelsPerMinute));

	    for(int i=0; i<count; i++)
	    {
	    	int x = leadingPixel + i * intervalPixel;
	    	long time = firstTime + i * intervalMins * 1 * 60 * 1000;
	    	
	    	if(showTimeLabels)
	    	{
		    	String timeStr = DateTimeHelper.getTimeString( time, null);    	
		    	int offset = (int)(textPaint.measureText(timeStr)/2);    	
		    	canvas.drawText( timeStr, x - offset, 32, textPaint);
	    	}
	    	
	    	if(showLines)
	    		canvas.drawLine(x, 20, x, this.getHeight(), textPaint);
	    }
	   
    	long now = DateTimeHelper.now();
    	
    	// The now marker is placed from timeFrom, not firstTime, and is drawn even when it lies
    	// outside the view.
    	int diffFromBegin = (int)((now - timeFrom) / (60*1000));
    	int x = (int) (diffFromBegin*pixelsPerMinute);

    	if(showTimeLabels)
    	{
        	String timeStr = DateTimeHelper.getTimeString( now, null);    	
        	// A full text width offset right-aligns the now label to its marker, while grid labels
        	// are centred.
        	int offset = (int)(textPaint.measureText(timeStr));
        	canvas.drawText( timeStr, x - offset, 32, nowTextPaint);
    	}

	    	
    	if(showLines)
    		canvas.drawLine(x, 36, x, this.getHeight(), nowTextPaint);
	}
}

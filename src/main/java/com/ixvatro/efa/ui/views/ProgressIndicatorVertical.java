/*
 * Draws one stop of a vertical timeline. It draws a grey dot, with optional grey line segments
 * above it (lead-in) and below it (lead-out). When percentageFilled is 0 or more, it then draws
 * the same shapes again in the "passed" colour, with the lead-out coloured for only that share of
 * its length. When the stop is near the user, a rotated current_position bitmap is centred on the
 * dot. The setters only store flags; setPercentageFilled is the only one that asks for a redraw.
 */
package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;

public class ProgressIndicatorVertical extends View {
	
	private Paint indicatorBackPaint;
	private Paint indicatorPaint;	
	/**
	 * -1 means no progress, so draw skips the whole passed-colour layer.
	 */
	private int percentageFilled = -1;
	
	private boolean isMajorEvent= true;
	private boolean isNearUser =  false;
	private boolean drawLeadIn = false;
	private boolean drawLeadOut = false;
	
	public ProgressIndicatorVertical(Context context) {
		super(context);
		init();
	}
	
	public ProgressIndicatorVertical(Context context, AttributeSet attr) {
		super(context,attr);
		init();
	}

	@Override
	public void draw(Canvas canvas) {
		// The dot centre sits 13 px right of and 32 px below the padding corner; 13 equals the
		// major dot radius, so a major dot touches the left padding edge.
		int px = getPaddingLeft() + 13;
		int py = getPaddingTop() + 32;
		int height = getHeight();
		
		int color = 0xFFCCCCCC;
		indicatorBackPaint.setColor(color);				
		
		if(drawLeadIn){
			canvas.drawLine(px, 0, px, py, indicatorBackPaint);
		}
		
		if(drawLeadOut){
				canvas.drawLine(px, py, px, height, indicatorBackPaint);
		}
		
		
		// A major event gets a 13 px radius and a minor one 9 px; the passed layer below uses the
		// same radii, so it fully covers the grey dot.
		if (isMajorEvent)
			canvas.drawCircle(px, py, 13, indicatorBackPaint);
		else
			canvas.drawCircle(px, py, 9, indicatorBackPaint);
		
		if (percentageFilled >= 0) {
			color = getResources().getColor(R.color.progress_indicator_passed_color);
			indicatorPaint.setColor(color);
			
			if(drawLeadIn){
				canvas.drawLine(px, 0, px, py, indicatorPaint);
			}
			
			if(drawLeadOut){				
				// Example: height 132 and no top padding give py 32 and a lead-out of 100 px; at
				// 40 percent h is 40, so the coloured line runs from y 32 to 72, with the fraction
				// truncated by the int cast.
				int h = (int) (((height - py) / 100.0) * percentageFilled);
				canvas.drawLine(px, py , px, py + h, indicatorPaint);
			}
			
			if (isMajorEvent)
				canvas.drawCircle(px, py, 13, indicatorPaint);
			else
				canvas.drawCircle(px, py, 9, indicatorPaint);			
		}
		
		if (isNearUser) {
			Bitmap bitmap = ImageHelper.getBitmap(getContext(), "current_position");
			Matrix matrix = new Matrix();
			// The bitmap is turned 180 degrees about its own centre, then shifted so that centre
			// lands on (px, py).
			matrix.setRotate(180, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			matrix.postTranslate(px - bitmap.getWidth() / 2, py - bitmap.getHeight() / 2);
			canvas.drawBitmap(bitmap, matrix, null);
		}
	}
	
	public int getPercentageFilled() {
		return percentageFilled;
	}
	
	protected void init() {
		indicatorBackPaint = new Paint();
		indicatorBackPaint.setAntiAlias(true);
		indicatorBackPaint.setColor(0xFFCCCCCC);			
		indicatorBackPaint.setStrokeWidth(10);
		
		indicatorPaint = new Paint();
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setColor(getResources().getColor(R.color.progress_indicator_passed_color));
		indicatorPaint.setStrokeWidth(10);
	}
	
	public boolean isDrawLeadIn() {
		return drawLeadIn;
	}
	public boolean isDrawLeadOut() {
		return drawLeadOut;
	}

	public boolean isMajorEvent() {
		return isMajorEvent;
	}

	public boolean isNearUser() {
		return isNearUser;
	}

	public void setDrawLeadIn(boolean drawLeadIn) {
		this.drawLeadIn = drawLeadIn;
	}

	
	public void setDrawLeadOut(boolean drawLeadOut) {
		this.drawLeadOut = drawLeadOut;
	}

	public void setMajorEvent(boolean isMajorEvent) {
		this.isMajorEvent = isMajorEvent;
	}

	public void setNearUser(boolean isNearUser) {
		this.isNearUser = isNearUser;
	}

	public void setPercentageFilled(int percentageFilled) {
		this.percentageFilled = percentageFilled;		
		// postInvalidate can be called off the UI thread; the other setters do not redraw, so
		// their changes show on the next draw.
		postInvalidate();
	}
}

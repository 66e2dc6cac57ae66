/*
 * A button that draws a short badge text over a grey filled oval near its top-right corner.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

public class NotificationButton extends Button {

	private String notificationText = "";
	
	private Paint paint;
	private Paint backgroundPaint;
	
	public NotificationButton(Context context) {
		super(context);
		initPaint();
	}
	
	public NotificationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public NotificationButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	
	public String getNotificationText() {
		return notificationText;
	}

	protected void initPaint() {
		paint = new Paint();
		paint.setColor(Color.WHITE);
		// The text size is read once at construction, so later text size changes on the button do
		// not reach the badge.
		paint.setTextSize(getTextSize());
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.GRAY);
		backgroundPaint.setAntiAlias(true);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (notificationText != null && notificationText.length() > 0) {
		
			int width = (int) paint.measureText(notificationText);
			int height = (int) -paint.ascent();
			
			// x is the badge centre. For 30-pixel-wide text on a 200-wide button, x = 200-15-10 =
			// 175, so the oval spans 155 to 195 and the text starts at 160.
			int x = getWidth() - (width/2) - 10;
			int y = height;
			
			RectF oval = new RectF(x-(width/2)-5, y-(height/2)-2, x + (width/2)+5, y + (height/2)+2);
			canvas.drawArc(oval, 0, 360, true, backgroundPaint);
			canvas.drawText(notificationText, x-(width/2), y +(height/2), paint); 
		}
	}
	
	/**
	 * No redraw is requested, so a new badge appears only on the next draw. Null or empty text
	 * hides the badge.
	 */
	public void setNotificationText(String notificationText) {
		this.notificationText = notificationText;
	}
}

package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Android custom view is sometimes more convient way to 
 * implement a view than using existing predefined Android view.
 * This class contains some common and useful methods
 * 
 *
 */

public abstract class MdvCustomView extends View {
	
	/**
	 * This background color is used background color when view is being touched
	 * (Color is semi-transparent gray)
	 */
	private final int backgroundColorWhileBeingTouched = 0x44888888;
	
	/**
	 * During touch event is this view colored with background color 
	 * indicating view is being touched.
	 * @see backgroundColorWhileBeingTouched
	 */
	private boolean isTouched;
	
	/**
	 * By default custom view does not handle touch events.
	 * If this is set to true then default android handling of touch
	 * events are triggered.
	 */
	private boolean defaultAndroidTouchBehaviour = false;
	
	public MdvCustomView(Context context) {
		super(context);
	}
	
	public MdvCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MdvCustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Draw line on canvas. Is width of the text longer than canvas width then 
	 * this method does nothing (nothing will be drawn on canvas).
	 * 
	 * @param canvas on which this text is drawn
	 * @param text this text to be drawn
	 * @param paint paint (color, size, etc) used when writing text on canvas
	 * @param x where this line should begin
	 * @param y where this line should begin
	 * @param canvasWidth maximum width of the canvas
	 * @return if true then text was drawn
	 */
	protected boolean drawLine(Canvas canvas, String text, Paint paint, int x, int y, int canvasWidth) {
		return drawLine(canvas,text,paint,x,y,canvasWidth,false);
	}
	
	/**
	 * Draw line on canvas. Is width of the text longer than canvas width then 
	 * this method does nothing (nothing will be drawn on canvas).
	 * 
	 * Unless forceDrawing parameter is set to true. Then text is force to canvas.
	 * 
	 * @param canvas. If null then nothing is drawn on the canvas, but this method
	 * calculates if text can or can not be fit to line.
	 * @param text this text to be drawn
	 * @param paint paint (color, size, etc) used when writing text on canvas
	 * @param x where this line should begin
	 * @param y where this line should begin
	 * @param canvasWidth maximum width of the canvas
	 * @param forceDrawing if true then text is drawn on canvas even is text is longer
	 *        than width of the canvas.
	 * @return if true then text was drawn
	 */
	protected boolean drawLine(Canvas canvas, String text, Paint paint, int x, int y, int canvasWidth, boolean forceDrawing) {
		
		boolean returnVal = false;
		int textWidth = (int) paint.measureText(text);
		
		// Text counts as fitting when x plus its measured width does not exceed canvasWidth;
		// forceDrawing skips that check.
		if (forceDrawing == false && x+textWidth > canvasWidth) {
			returnVal = false;
		} else {
			// With a null canvas this only measures, so callers can test a fit first.
			if (canvas != null) {
				canvas.drawText(text, x , y, paint);
			}
			returnVal = true;
		}
		return returnVal;
	}

	public boolean isDefaultAndroidTouchBehaviour() {
		return defaultAndroidTouchBehaviour;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isTouched) {
			
			// Drawn after the content, so the tint lies over it.
			canvas.drawColor(backgroundColorWhileBeingTouched);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		/* Coloured background while onTouch
		 * 
		 *  If view fails to response onTouch events or prevents other
		 *  views from responding touch events then eihter make clickListener
		 *  to this view or rewrite this method.
		 */
		boolean ret = true;
		
		// Default handling returns whatever the framework reports; the custom path always reports
		// the event consumed.
		if (defaultAndroidTouchBehaviour) {
			ret = super.onTouchEvent(event);
		} else {
			
			// The tint stays on for down and move and goes off for up, cancel and anything else.
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				isTouched = true;
			} else {
				isTouched = false;
			}
			postInvalidate();
			// The framework still sees the event so click listeners fire, but its result is
			// ignored.
			super.onTouchEvent(event);
		}
		return ret;
	}

	public void setDefaultAndroidTouchBehaviour(
			boolean defaultAndroidTouchBehaviour) {
		this.defaultAndroidTouchBehaviour = defaultAndroidTouchBehaviour;
	}
}

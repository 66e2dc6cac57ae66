/*
 * Button that keeps its own on/off state, flipping it on each click, and draws an optional on or
 * off bitmap at its left padding, centred vertically.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class ToggleButton extends Button {

	private boolean isChecked = false;
	private Bitmap indicatorOn;
	private Bitmap indicatorOff;
	private Paint paint;

	public ToggleButton(Context context) {
		super(context);
		initPaint();
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	protected void initPaint()
	{
		paint = new Paint();
	}

	public boolean isChecked() {
		return isChecked;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isChecked && indicatorOn != null) {

			// The bitmap's top is half the spare height, so a 24 px bitmap in a 48 px button
			// starts at 12. When the button is checked but has no on bitmap, the off bitmap is
			// drawn instead.
			canvas.drawBitmap(indicatorOn, this.getPaddingLeft(), (getHeight() - indicatorOn.getHeight()) / 2, paint);

		} else if (indicatorOff != null) {

			canvas.drawBitmap(indicatorOff, this.getPaddingLeft(), (getHeight() - indicatorOff.getHeight()) / 2, paint);
		}
	}

	@Override
	public boolean performClick() {

		// The state flips before super.performClick, so click listeners already see the new value.
		isChecked = !isChecked;
		return super.performClick();
	}

	public void setChecked(boolean isChecked) {
		// Calls invalidate so the indicator is redrawn for the new state.
		this.isChecked = isChecked;
		invalidate();
	}

	/**
	 * Does not invalidate, so new bitmaps show on the next redraw.
	 */
	public void setStateIndicator(Bitmap on, Bitmap off) {
		this.indicatorOn = on;
		this.indicatorOff = off;
	}
}

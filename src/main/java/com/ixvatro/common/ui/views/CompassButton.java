/*
 * A button that draws a rotated compass image in its left padding, pointing from a current
 * position toward a target. onHeartbeat copies the coordinates of the global current position into
 * the current field. onDraw calls calculateCurrentRotation, which sets drawCompass as a side
 * effect and returns the angle, then draws only when current is of the current-position type.
 * setBearing triggers a redraw, while setCurrent and setTarget do not. Nothing is drawn until
 * initImages supplies the bitmap.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.util.MathHelper;

public class CompassButton extends Button implements MainLoop.HeartbeatListener {

	private Bitmap compass = null;
	private Odv current = null;
	private float bearing = 0.0f;
	private Odv target = null;
	private Matrix matrix;
	private boolean drawCompass;
	private float degrees;
	
	public CompassButton(Context context, AttributeSet attrs) {  
        super(context, attrs);
        matrix = new Matrix();
    }
	
	/**
	 * Returns 0 and clears drawCompass when there is no current position with valid coordinates,
	 * or when there is no target. Otherwise it sets drawCompass and takes the angle from
	 * MathHelper.
	 */
	protected float calculateCurrentRotation() {
		float rotation = 0.0f;
		if ((current != null) && (current.hasValidCoordinates())) {
			if (target == null) {
				rotation = 0.0f;
				drawCompass = false;
			} else {
				drawCompass = true;
				rotation = MathHelper.getRotation(bearing, current, target);
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// In landscape the angle is turned back 90 degrees and wrapped, so -120
					// becomes -210 and then 150.
					rotation = rotation - 90.0f;
					if (rotation < -180.0f) {
						rotation = rotation + 360.0f;
					}
				}
			}
		} else {
			drawCompass = false;
		}
		return rotation;
	}

	public float getBearing() {
		return bearing;
	}
	
	public Odv getCurrent() {
		return current;
	}
	
	public Odv getTarget() {
		return target;
	}

	public void initImages(Bitmap compassIcon, Drawable myLocation) {	
		try {
			compass = compassIcon;
			
			// Left padding is the diagonal of a square on the image's longer side, so the image
			// fits at any rotation: a 40x30 bitmap gives 40*1.414, truncated to 56. A null icon
			// throws here, the exception is printed, and the location drawable is still applied.
			int d = (int)(Math.max(compass.getWidth(), compass.getHeight()) * Math.sqrt(2));
			
			setPadding(d, getPaddingTop(), getPaddingRight(), getPaddingBottom());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (myLocation != null) {
			myLocation.setBounds(new Rect(0, 0, myLocation.getIntrinsicWidth(), myLocation.getIntrinsicHeight()));
			this.setCompoundDrawables(myLocation, null, null, null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		try {
			degrees = calculateCurrentRotation();

			if (drawCompass && compass != null) {
				if (compass.getHeight() > 0 && compass.getWidth() > 0) {
					if (current != null && current.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
						matrix.reset();
						matrix.postRotate(degrees);
						// A new rotated copy is made on every draw. It can be larger than the
						// source, and it is centred vertically within the height minus the top
						// padding.
						Bitmap b = Bitmap.createBitmap(compass, 0, 0, compass.getWidth(), compass.getHeight(), matrix, true);
						canvas.drawBitmap(b, 0, (getHeight()-this.getPaddingTop()-b.getHeight())/2, null);
						
					}
				}
			}
			
		} catch (Exception e) {
			
		}
	}

	/**
	 * While a global Origin value is set, the compass is hidden and current stays as it is.
	 * Otherwise current is created on first use, and only its coordinates are updated, and only
	 * when they differ. No redraw is requested here.
	 */
	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		// check if alternative position is set
		Odv altPos = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		Odv newCurrent = null;
		if (altPos == null) {
			newCurrent = GlobalDataManager.getInstance().getCurrentOdv();
			if (current == null) {
				current = new Odv();
			}
			if ((current.getCoordX() != newCurrent.getCoordX()) || (current.getCoordY() != newCurrent.getCoordY())) {
				current.setCoords(newCurrent.getCoordX(), newCurrent.getCoordY());
			}
		} else {
			drawCompass = false;
		}
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
		postInvalidate();
	}
	
	public void setCurrent(Odv current) {
		this.current = current;
	}
	
	public void setTarget(Odv target) {
		this.target = target;
	}

	protected void update() {
		// update the image view
		postInvalidate();
	}

	

}

/*
 * Defines a target shown on the HUD: subclasses supply the target Odv, five drawings for where the
 * target lies relative to the view, and touch handling. Each marker holds the viewer position and
 * a clickable rectangle that subclasses fill while drawing. Direction bitmaps are static and
 * shared by all markers. Two markers are equal when their target Odvs match, ignoring names.
 */
package com.ixvatro.common.ui.hud.hud2d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ixvatro.efa.basic.Odv;

public abstract class HUDMarker 
{
	/**
	 * Null until setMarker is called, and the same for every marker.
	 */
	protected static Bitmap markerUp;
	protected static Bitmap markerLeft;
	protected static Bitmap markerDown;
	protected static Bitmap markerRight;
	/**
	 * A single Rect is reused across draws; callers change the returned object in place.
	 */
	private final Rect clickableArea = new Rect();
	private Odv currentOdv;
	
	public static void setMarker(Bitmap marker_up, Bitmap marker_left,
			Bitmap marker_down, Bitmap marker_right) 
	{
		markerUp = marker_up;
		markerLeft = marker_left;
		markerDown = marker_down;
		markerRight = marker_right;
		
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof HUDMarker)
		{
			HUDMarker m = (HUDMarker)o;
			// Both markers must return a non-null getOdv, since it is called on the other marker's
			// target.
			if (m.getOdv().equalsIgnoreName(this.getOdv()))
			{
				return true;
			}
		}
		return false;
	}
	
	public Rect getClickableArea()
	{
		return clickableArea;
	}
	
	public Odv getCurrentOdv()
	{
		return this.currentOdv;
	}

	
	public abstract void drawDownMarker(Canvas aCanvas, int offsetX);

	public abstract void drawLeftMarker(Canvas aCanvas, double angleInDegrees);

	public abstract void drawOnscreenMarker(Canvas aCanvas, int offsetX);

	public abstract void drawRightMarker(Canvas aCanvas, double angleInDegrees);

	public abstract void drawUpMarker(Canvas aCanvas, int offsetX);

	/**
	 * Get the destination as Odv.
	 */
	public abstract Odv getOdv();

	/**
	 * Handles the touch events. True, if the marker was "clicked" by the user.
	 */
	public abstract boolean handleTouch(int x, int y);
	
	public void setCurrentOdv(Odv currentOdv)
	{
		this.currentOdv = currentOdv;
	}
	
	/**
	 * Writes the same field as setCurrentOdv.
	 */
	public void setView(Odv currentView)
	{
		this.currentOdv = currentView;
	}
	

}

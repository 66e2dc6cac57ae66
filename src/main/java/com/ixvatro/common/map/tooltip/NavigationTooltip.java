/*
 * Extends the tooltip header with optional previous and next arrow bitmaps that step through the
 * points of a PointLayer. determineHeaderDimensions widens the header for the arrows, drawHeader
 * paints them on either side of the header text and records headerHeight, and onClicked hit-tests
 * the arrows against that height and asks the parent layer to show the tooltip at prevIndex or
 * nextIndex. aboutToHide recycles both bitmaps and nulls them, so later drawing and hit tests skip
 * them.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.PointLayer;

public class NavigationTooltip extends Tooltip {
	
	Bitmap previous=null;
	Bitmap next=null;
	private PointLayer parentLayer;
	/**
	 * -1 marks a missing neighbour: its arrow is not loaded and clicks on that side do not
	 * navigate.
	 */
	private int nextIndex=-1;
	private int prevIndex=-1;
	private int headerHeight;
	private final boolean showNavigationIcons;

	public NavigationTooltip(Context context, int maxWidth,boolean showNavigationIcons) {
		super(context, maxWidth);
		this.showNavigationIcons = showNavigationIcons;
		if(showNavigationIcons){
			// This constructor loads both arrows but leaves both indices at -1, so the header size
			// does not include them and clicking them does not navigate.
			previous=BitmapFactory.decodeResource(context.getResources(), R.drawable.previous);
			next=BitmapFactory.decodeResource(context.getResources(), R.drawable.next);
		}
	}

	public NavigationTooltip(Context context, PointLayer parent, int width,boolean showNavigationIcons, int prevIndex, int nextIndex) {
		super(context, width);
		this.showNavigationIcons = showNavigationIcons;
		this.parentLayer = parent;
		this.prevIndex = prevIndex;
		this.nextIndex = nextIndex;
		if(showNavigationIcons){
		    if(prevIndex >=0)
		      previous=BitmapFactory.decodeResource(context.getResources(), R.drawable.previous);
		    if(nextIndex >=0)
		      next=BitmapFactory.decodeResource(context.getResources(), R.drawable.next);
		}
	}
	@Override
	public void aboutToHide() {
		if(previous != null){
			// recycle frees the bitmap's pixel memory, and setting the field to null keeps
			// drawHeader from drawing the recycled bitmap.
			previous.recycle();
			previous = null;
		}
		if(next != null){
			next.recycle();
			next = null;
		}
	}
	
	@Override
	protected void determineHeaderDimensions() {
		super.determineHeaderDimensions();
		if(showNavigationIcons){
			if(prevIndex >=0){
			    // Each arrow adds its width beside the header text, and the header becomes at
			    // least as tall as the arrow.
			    width = width + previous.getWidth();
			    height = Math.max(height, previous.getHeight());
			}
			if(nextIndex >=0){
			    width = width + next.getWidth();
			    height = Math.max(height, next.getHeight());
			}
		}
	}
	
	@Override
	protected int drawHeader(Canvas canvas, int x, int y) {
		int heightAdd = 0;
		if (headerLines != null || showNavigationIcons) {
			if (canvas != null) {
				if (previous != null) {
					// The previous arrow sits at the left, and x is moved past it so the header
					// text starts to its right.
					canvas.drawBitmap(previous, x, y, headerPaint);
					heightAdd = previous.getHeight();
					x += previous.getWidth();
				}
			}
			int headerY = super.drawHeader(canvas, x, y);
			if (canvas != null) {
				if (next != null) {
					// The next arrow ends at posX + width / 2, the tooltip's right edge, since the
					// hit tests treat posX as the horizontal centre.
					canvas.drawBitmap(next, posX + width / 2
							- next.getWidth(), y, headerPaint);
					heightAdd = Math.max(heightAdd, next.getHeight());
				}
			}
			// The header ends at the lower of the arrow bottom and the text bottom returned by the
			// base class.
			headerHeight = Math.max(y + heightAdd, headerY);
		}else{
			headerHeight = super.drawHeader(canvas, x, y);
		}
		return headerHeight;
	}
	
	private boolean isNextClicked(int x, int y) {
		if(next == null)
			return false;
		// The hit box spans the arrow's drawn width horizontally, and vertically the band from
		// posY minus the tooltip height up to headerHeight.
		boolean withinX = x > posX + width / 2
				- next.getWidth() && x < posX + width / 2;
		boolean withinY = y > posY - this.height && y < headerHeight;
		return withinX && withinY;
	}

	private boolean isPreviousClicked(int x, int y) {
		if(previous == null)
			return false;
		boolean withinX = x > posX - width / 2 && x < posX - width / 2
				+ previous.getWidth();
		boolean withinY = y > posY - this.height && y < headerHeight;
		return withinX && withinY;
	}
	
	
	
	@Override
	public boolean onClicked(int x, int y) {
		if(isClicked(x, y))
		{
			if(parentLayer != null && prevIndex >= 0 && previous != null && isPreviousClicked(x, y))
			{
				parentLayer.showTooltipOfPoint(prevIndex);
			} else if(parentLayer != null && nextIndex >= 0 && next != null && isNextClicked(x, y)){
				parentLayer.showTooltipOfPoint(nextIndex);
			}
		}
		// The base click handling runs whether or not an arrow was hit.
		return super.onClicked(x, y);
	}

}

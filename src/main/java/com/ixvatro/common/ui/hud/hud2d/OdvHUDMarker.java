/*
 * Draws the HUD marker of one Odv on a Canvas. On screen it is a labelled box whose height follows
 * the device's roll and pitch from GlobalDataManager. Off screen it is an arrow 30 px inside the
 * edge the place lies beyond. Every draw method rewrites the clickable area it inherits, so
 * handleTouch tests against whatever was drawn last.
 */
package com.ixvatro.common.ui.hud.hud2d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

/**
 * HUD marker of a place (Odv): on screen a box with its name and distance, off screen an arrow at
 * the edge it lies beyond (the static marker bitmaps, or a drawn triangle without them).
 */
public class OdvHUDMarker extends HUDMarker {

	/**
	 * White text with a black shadow, centred on the x it is drawn at.
	 */
	protected final Paint normalPaint;
	protected final Paint smallerPaint;
	protected final Paint backPaint;
	protected final Paint borderPaint;
	/**
	 * Plain white paint used when drawing the marker bitmaps.
	 */
	private final Paint paint;
	private final Odv odv;

	public OdvHUDMarker(Odv odv) {
		this.odv = odv;

		normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		normalPaint.setColor(Color.WHITE);
		normalPaint.setTextAlign(Paint.Align.CENTER);
		normalPaint.setShadowLayer(2, 1, 1, Color.BLACK);
		normalPaint.setTextSize(24);

		smallerPaint = new Paint(normalPaint);
		smallerPaint.setTextSize(18);

		backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backPaint.setStyle(Paint.Style.FILL);
		backPaint.setColor(Color.GRAY);
		backPaint.setAlpha(196);

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.WHITE);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
	}

	@Override
	public Odv getOdv() {
		return odv;
	}

	/** The marker's label: the name and the distance from the current position. */
	protected String getLabel() {
		// Distance is an int; over 1000 it is shown in whole kilometres. Examples: 2500 gives
		// "(2km)", 1000 gives "(1000m)" because the test is strict, and 999 gives "(999m)".
		int distance = getCurrentOdv().distanceTo(odv);
		return odv.getName() + (distance > 1000 ? " (" + (distance / 1000) + "km)" : " (" + distance + "m)");
	}

	@Override
	public void drawOnscreenMarker(Canvas aCanvas, int offsetX) {
		// Returning early also leaves the clickable area at its previous bounds.
		if (getCurrentOdv() == null || odv == null) {
			return;
		}
		String label = getLabel();
		int w = (int) normalPaint.measureText(label);
		// ascent() is negative, so h is the full text height from top to bottom.
		int h = (int) (-normalPaint.ascent() + normalPaint.descent());
		// The box is lifted or lowered with the device's tilt away from upright (roll 90).
		int deltaRoll = (int) (90 - GlobalDataManager.getInstance().getRoll());
		// Canvas height divided by the vertical field of view gives pixels per degree. The roll
		// difference is truncated to whole degrees: for a roll of 80.7, deltaRoll is 9, and the
		// box moves 9 times that many pixels.
		int offY = (int) ((float) aCanvas.getHeight() / HUD2D.FIELD_OF_VIEW_Y * deltaRoll);
		// When |pitch| is at most 90 the offset is negated, so a roll below 90 lifts the box above
		// the centre; otherwise it is lowered.
		if (!(Math.abs(GlobalDataManager.getInstance().getPitch()) > 90.0)) {
			offY = -offY;
		}
		int x = aCanvas.getWidth() / 2 + offsetX;
		int y = aCanvas.getHeight() / 2 + offY;
		// The box is the text plus a 5 px margin. The text is drawn with its bottom at y, so the
		// box runs from 5 px above the text to 5 px below y. The box is also the touch area.
		getClickableArea().set(x - w / 2 - 5, y - h - 5, x + w / 2 + 5, y + 5);
		aCanvas.drawRect(getClickableArea(), backPaint);
		aCanvas.drawRect(getClickableArea(), borderPaint);
		aCanvas.drawText(label, x, y - normalPaint.descent(), normalPaint);
		if (markerDown != null) {
			// The down marker hangs from the box's bottom edge as a pointer.
			aCanvas.drawBitmap(markerDown, x - markerDown.getWidth() / 2, y + 5, paint);
		}
	}

	@Override
	public void drawUpMarker(Canvas aCanvas, int offsetX) {
		int x = aCanvas.getWidth() / 2 + offsetX;
		// The degrees value matters only for the drawn triangle: 0 points up, 90 right, 180 down,
		// 270 left.
		drawArrow(aCanvas, markerUp, x, 30, 0);
	}

	@Override
	public void drawDownMarker(Canvas aCanvas, int offsetX) {
		int x = aCanvas.getWidth() / 2 + offsetX;
		drawArrow(aCanvas, markerDown, x, aCanvas.getHeight() - 30, 180);
	}

	@Override
	public void drawLeftMarker(Canvas aCanvas, double angleInDegrees) {
		drawArrow(aCanvas, markerLeft, 30, aCanvas.getHeight() / 2, 270);
	}

	@Override
	public void drawRightMarker(Canvas aCanvas, double angleInDegrees) {
		drawArrow(aCanvas, markerRight, aCanvas.getWidth() - 30, aCanvas.getHeight() / 2, 90);
	}

	/** Draws the bitmap centred on x, y, or a triangle pointing the given way (0 = up). */
	private void drawArrow(Canvas canvas, Bitmap marker, int x, int y, float degrees) {
		// The touch area is a fixed 40 by 40 px square around the point, whatever the bitmap's
		// size.
		int size = 20;
		getClickableArea().set(x - size, y - size, x + size, y + size);
		if (marker != null) {
			canvas.drawBitmap(marker, x - marker.getWidth() / 2, y - marker.getHeight() / 2, paint);
			return;
		}
		// The triangle is built with its tip at (0, -size), pointing up. Canvas rotation is
		// clockwise on screen, so 90 turns it to point right.
		Path p = new Path();
		p.moveTo(0, -size);
		p.lineTo(size, size);
		p.lineTo(-size, size);
		p.close();
		// save and restore keep the translate and rotate from affecting later drawing on the same
		// canvas.
		canvas.save();
		canvas.translate(x, y);
		canvas.rotate(degrees);
		canvas.drawPath(p, backPaint);
		canvas.drawPath(p, borderPaint);
		canvas.restore();
	}

	@Override
	public boolean handleTouch(int x, int y) {
		// Rect.contains includes the left and top edges and excludes the right and bottom ones.
		return getClickableArea().contains(x, y);
	}
}

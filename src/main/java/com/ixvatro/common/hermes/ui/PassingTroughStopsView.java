/*
 * Draws a horizontal strip of the stops a vehicle passes: a dark bar with an arrow-shaped marker
 * per stop, each stop name rotated 60 degrees upward above it and the minutes until arrival below
 * it. addStop and removeStop change a synchronized list, and onDraw works on a copy of it. Minutes
 * come from the system clock on every draw, so updateMinutes only needs to request a redraw.
 * Exit-vehicle stops get an arrow prefix and their own text colour, and when space runs short the
 * remaining stops collapse into a single "+N" label.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PassingTroughStopsView extends View {
    /**
     * Used directly as pixels for marker height and width, with no dp scaling.
     */
    private static int STRIPE_HEIGHT = 16;
    private static int ROTATION_ANGLE =60;
    
    /**
     * Synchronized because stops may be added or removed off the UI thread; onDraw iterates over a
     * copy.
     */
    private final List<HermesTripEvent> stops = Collections.synchronizedList(new ArrayList<HermesTripEvent>());

    private final int stripeColor = Color.parseColor("#DD333333");
    private final int backgroundColor = Color.WHITE;
    private final int textColor = Color.BLACK;
    private int exitStopTextColor = Color.DKGRAY;
    
    private final Paint paint = new Paint();

    public PassingTroughStopsView(Context context) {
        super(context);
        init();
    }

    public PassingTroughStopsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PassingTroughStopsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void addStop(HermesTripEvent stop) {
        stops.add(stop);
    }

    /**
     * Rotates the canvas by -60 degrees around the anchor so the text rises to the upper right;
     * restore undoes only the rotation, so the paint keeps the new colour.
     */
    protected void drawRotatedText(String text, Canvas canvas, float px, float py, int color) {
        canvas.save();
        canvas.rotate(ROTATION_ANGLE * -1, px, py);
        paint.setColor(color);
        canvas.drawText(text, px, py, paint);
        canvas.restore();
    }

    /**
     * Draws a right-pointing arrow with a notched tail in the background colour, then restores the
     * paint colour. Example: centerX 100, normal mark: x1 92, x2 103, tip 108, notch 97; a
     * transfer mark doubles the width to 32 and the notch depth to 10.
     */
    protected void drawStopMarker(float centerX, float centerY, boolean transferMark, Canvas canvas) {
        int previousColor = paint.getColor();

        float height = STRIPE_HEIGHT;
        float centerLineOffset = 5;
        if (transferMark) {
            height = 2 * STRIPE_HEIGHT;
            centerLineOffset = 2 * centerLineOffset;
        }
        
        float x1 = centerX - height / 2;
        float y1 = centerY - STRIPE_HEIGHT / 2;
        float x2 = centerX + height / 2 - centerLineOffset;
        float y2 = y1;
        float x3 = centerX + height / 2;
        float y3 = centerY;
        float x4 = centerX + height / 2 - centerLineOffset;
        float y4 = centerY + STRIPE_HEIGHT / 2;
        float x5 = centerX - height / 2;
        float y5 = centerY + STRIPE_HEIGHT / 2;
        float x6 = centerX - height / 2 + centerLineOffset;
        float y6 = centerY;

        paint.setColor(backgroundColor);
        
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x4, y4);
        path.lineTo(x5, y5);
        path.lineTo(x6, y6);
        path.lineTo(x1, y1);
        path.close();
        
        canvas.drawPath(path, paint);
        
        paint.setColor(previousColor);
    }

	public int getExitStopTextColor() {
		return exitStopTextColor;
	}

	protected void init() {
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextSize(UIHelper.convertDpToPixel(13, getContext()));
    }
    
    /**
     * Whole minutes from now to minuteTime, truncated toward zero: 150000 ms ahead gives 2, and
     * past times give 0 or negative values.
     */
    protected long minutes(long now, long minuteTime) {
        return (minuteTime-now) / (1000 * 60);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
		long now = System.currentTimeMillis();
        
        Rect bounds = new Rect();
        // The height of "1" is the row height that every vertical position below is built on.
        paint.getTextBounds("1", 0, "1".length(), bounds);
        int labelHeight = bounds.height();
        
        int left = getPaddingLeft();
        // From the bottom up: the minutes row, then the 15 px stripe, then the baseline for the
        // rotated names.
        int bottom = getHeight() - getPaddingBottom() - labelHeight;
        int top = bottom - labelHeight/2 - 15;
        int baseLine = top - labelHeight / 2;
        
        // calculate right size:
        int right = getWidth() - getPaddingLeft() - getPaddingRight();
        
        paint.setColor(stripeColor);
        Rect rect = new Rect(left, top, right, top + 15);
        canvas.drawRect(rect, paint);
        
        // Fixed 70 px step between stops.
        int stopSpacePixels = 70;
        int x = left + labelHeight;
        
        // Copy so concurrent addStop or removeStop calls cannot disturb this loop.
        List<HermesTripEvent> stops = new ArrayList<HermesTripEvent>(this.stops);
        for (int i = 0; i < stops.size(); i++) {
        	
            HermesTripEvent passingTroughStop = stops.get(i);

            String text = passingTroughStop.getTripEvent().getLocationText();
            String stopText = passingTroughStop.getTripEvent().getLocationText();
            if (TripEvent.Action.EXIT_VEHICLE == passingTroughStop.getTripEvent().getAction()) {
            	// text keeps the full name as the reference for the truncation ratio below.
            	text = "➥ " + text;
                stopText = "➥" + stopText;
            }
            
            // Each pass drops four characters and appends "...", a net loss of one character,
            // until the rotated width fits the height above the stripe (sin 60) and the width to
            // the right edge (cos 60); a 20-character name becomes 16 characters plus "...".
            while (stopText.length() >= 4) {
                boolean fitsVertically = Math.sin(Math.toRadians(ROTATION_ANGLE)) * paint.measureText(stopText) < baseLine - getPaddingBottom() - getPaddingTop() - labelHeight;
                boolean fitsHorizontally = Math.cos(Math.toRadians(ROTATION_ANGLE)) * paint.measureText(stopText) < right - x - labelHeight;
                if (fitsVertically && fitsHorizontally) {
                    break;
                } else {
                    stopText = stopText.substring(0, stopText.length() - 4) + "...";                    
                }
            }
            // Names cut below four characters show only "...".
            if (stopText.length() < 4) {
                stopText = "...";
            }
            
            int stopTextColor = textColor;
            if (TripEvent.Action.EXIT_VEHICLE == passingTroughStop.getTripEvent().getAction()) {
            	stopTextColor = this.exitStopTextColor;
            }
            
            // Past 60 % of the width and with the name cut to at most 80 % of its full length, the
            // rest are summed up, e.g. 5 stops at index 3 give "+2" plus the more text, with a
            // transfer-size marker, and drawing stops.
            if (x > 0.6 * right && stopText.length() <= 0.8 * text.length()) {
            	stopText = "+" + (stops.size() - i) + " " + getContext().getString(R.string.more);
                drawRotatedText(stopText, canvas, x, baseLine, stopTextColor);                
                drawStopMarker(x + STRIPE_HEIGHT / 2, top + STRIPE_HEIGHT / 2, true, canvas);
                break;
            }

            drawRotatedText(stopText, canvas, x + labelHeight / 2, baseLine, stopTextColor);
            // Drawn in the paint's current colour, which is this stop's text colour set by
            // drawRotatedText and restored by drawStopMarker.
            canvas.drawText(String.valueOf(minutes(now, passingTroughStop.getTripEvent().getTime())), x, bottom + 14, paint);           
            
            drawStopMarker(x + STRIPE_HEIGHT / 2, top + STRIPE_HEIGHT / 2, false, canvas);
            x += stopSpacePixels;
        }
    }
	
    public void removeStop(HermesTripEvent stop) {
        stops.remove(stop);
    }

    public void setExitStopTextColor(int exitStopTextColor) {
		this.exitStopTextColor = exitStopTextColor;
	}

	/**
	 * The argument is not needed because onDraw reads the clock; this only schedules a redraw,
	 * which is allowed from any thread.
	 */
	public void updateMinutes(long now) {
        postInvalidate();
    }
}

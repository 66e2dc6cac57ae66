/*
 * Renders a 2D augmented-reality overlay as an Android View: one drawing per HUDMarker, a radar in
 * the top-right corner and a navigation instruction bar at the bottom. Each heartbeat copies the
 * device position from GlobalDataManager into currentOdv, hands that same object to every marker
 * and posts a redraw. For each marker, onDraw takes the angle to its target relative to the
 * bearing, smooths it with a per-target RotationRunningAverage, and picks one of five marker
 * drawings from that angle and the roll. The markers list is used by the heartbeat, touch and draw
 * paths, and every access to it locks it.
 */
package com.ixvatro.common.ui.hud.hud2d;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.ui.hud.RotationRunningAverage;
import com.ixvatro.common.util.ARHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.util.MathHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class HUD2D extends View implements MainLoop.HeartbeatListener
{
	
	/**
	 * Values accepted as the direction argument of setInstruction; drawInstructions uses them to
	 * pick the arrow icon.
	 */
	public static final int DIRECTION_LEFT  = 1;
	public static final int DIRECTION_RIGHT = 2;
	public static final int DIRECTION_STRAIGHT  = 0;
	/**
	 * Horizontal and vertical view angles in degrees, used to turn angles into pixel offsets; they
	 * are public mutable statics that markers read too.
	 */
	public static float FIELD_OF_VIEW_X = 50;
	public static float FIELD_OF_VIEW_Y = 35;
	/**
	 * Shared by all instances and null until setNavDirectionIcons is called; drawInstructions
	 * skips an icon that is null.
	 */
	private static Bitmap navLeft = null;
	private static Bitmap navRight = null;
	private static Bitmap navStraight = null;

	public static void setNavDirectionIcons (Bitmap left, Bitmap straight, Bitmap right)
	{
		navLeft = left;
		navRight = right;
		navStraight = straight;		
	}
	
	private Paint radarPaint;
	private Paint normalPaint;
	private Paint backPaint;
	private Paint borderPaint;
	private Paint instructionPaint;
	/**
	 * One smoothing buffer per target, created on first use in updateRotation; no code in this
	 * class removes entries.
	 */
	private final HashMap<Odv,RunningAverage> yRotations = new HashMap<Odv,RunningAverage>();
	private Odv currentOdv;
	private final ArrayList<HUDMarker> markers = new ArrayList<HUDMarker>();

	private String instruction;
	private int instructionDuration;
	private int pointingDirection;
	
	private int remainingDuration;
	private int remainingDistance;
	private TextToSpeechEngine textToSpeechEngine;
	
	public HUD2D(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaints();
	}
	
    public HUD2D(Context context) 
    {
        super(context);
        initPaints();
    }

    public void addMarker (HUDMarker aMarker)
    {
    	synchronized (markers) 
    	{
			// contains relies on HUDMarker.equals, which compares targets while ignoring the name,
			// so a second marker for the same place is dropped.
			if (!markers.contains(aMarker))
			{
				markers.add(aMarker);
			}
		}
    }
    
    /**
     * Draw instructions at the south of the screen.
     */
    protected void drawInstructions(Canvas aCanvas) 
    {
    	int h = (int) (instructionPaint.descent() - instructionPaint.ascent());
    	int w = aCanvas.getWidth();
		// w is the full canvas width, so x1 always works out to 0 and the bar spans the screen.
		int x1 = (aCanvas.getWidth()-w)/2;
		// The bar is a fixed 80 px strip along the bottom edge.
		int y1 = aCanvas.getHeight()-80; 
    	
		if (instruction != null)
		{
			aCanvas.drawRect(x1, y1, x1+w, y1+80, backPaint );
			aCanvas.drawRect(x1, y1, x1+w, y1+80, borderPaint );
			// An unknown direction value or a missing icon leaves the bar without an arrow.
			if (pointingDirection == DIRECTION_LEFT && navLeft != null)
			{
				aCanvas.drawBitmap(navLeft, 2, y1+2, instructionPaint );
			}
			else if (pointingDirection == DIRECTION_RIGHT && navRight != null)
			{
				aCanvas.drawBitmap(navRight, 2, y1+2, instructionPaint );
			}
			else if (pointingDirection == DIRECTION_STRAIGHT && navStraight != null)
			{
				aCanvas.drawBitmap(navStraight, 2, y1+2, instructionPaint );
			}
			aCanvas.drawText(instruction, x1+w/2, y1+h, instructionPaint);
			// normalPaint is right-aligned (set in initPaints), so width-10 is where these texts
			// end, 10 px from the right edge.
			aCanvas.drawText(I18n.get("Distance") + " " + remainingDistance + "m", aCanvas.getWidth()-10, y1+25, normalPaint);
			aCanvas.drawText(I18n.get("Duration") + " " + remainingDuration + "min", aCanvas.getWidth()-10, y1+50, normalPaint);
		}
	}

    
	protected void drawMarker(Canvas aCanvas, HUDMarker aMarker)
	{
		Odv aOdv = aMarker.getOdv();
		
		float rotationToMarker;
		// Angle in degrees from the view direction to the target; the branches below treat 0 as
		// straight ahead and negative values as to the left.
		rotationToMarker = MathHelper.getRotation(GlobalDataManager.getInstance().getBearing(), currentOdv, aOdv);

		updateRotation(aOdv, rotationToMarker);
		// The smoothed value replaces the raw angle, so the marker does not jitter with sensor
		// noise.
		rotationToMarker = (float)yRotations.get(aOdv).get();
		int offX = ARHelper.getPixelOffset(FIELD_OF_VIEW_X, aCanvas.getWidth(), rotationToMarker);

		// The order of checks matters, and behind is tested first. With FOV_X 50: |angle| > 155
		// draws the down marker, < -25 the left one, > 25 the right one; otherwise the onscreen
		// marker is drawn if roll > 72.5, else the up marker.
		if (Math.abs(rotationToMarker) > 180.0f - FIELD_OF_VIEW_X/2.0f)
		{
			aMarker.drawDownMarker(aCanvas, offX);
		}
		else if (rotationToMarker < -(FIELD_OF_VIEW_X/2.0f))
		{
			aMarker.drawLeftMarker(aCanvas, rotationToMarker);
		}
		else if (rotationToMarker > FIELD_OF_VIEW_X/2.0f)
		{
			aMarker.drawRightMarker(aCanvas, rotationToMarker);
		}
		else if (GlobalDataManager.getInstance().getRoll() > 90.0 - FIELD_OF_VIEW_Y/2.0f)
		{
			aMarker.drawOnscreenMarker(aCanvas, offX);
		}
		else
		{
			aMarker.drawUpMarker(aCanvas, offX);
		}
	}
	
	protected void drawRadar(Canvas aCanvas, int x, int y, int radius)
	{
		aCanvas.drawCircle(x, y, radius, radarPaint);
		// Half of the view angle in radians; with 50 degrees the two lines mark a cone of ±25
		// degrees around straight up.
		double rad = Math.PI * FIELD_OF_VIEW_X / 180;
		aCanvas.drawLine(x, y, (int)(x-radius*Math.sin(rad/2)), (int)(y-(radius*Math.cos(rad/2))), normalPaint );
		aCanvas.drawLine(x, y, (int)(x+radius*Math.sin(rad/2)), (int)(y-(radius*Math.cos(rad/2))), normalPaint );
		synchronized (this.markers)
		{
			float lookBearing = GlobalDataManager.getInstance().getBearing();
			for (HUDMarker m : this.markers)
			{
				// Any angle below -180 is wrapped back by 360.
				float a = MathHelper.getRotation(lookBearing, currentOdv, m.getOdv());    //0 = straight ahead, plotted upward via sine for x and cosine for y
				if (a < -180.0f)
				{
					a += 360.0f;
				}
				// 0 degrees plots straight up: sin gives the sideways offset and cos the forward
				// offset.
				a = (float)(a * (Math.PI / 180));    //radians
				int l = currentOdv.distanceTo(m.getOdv());
				int dx = (int)(l*Math.sin(a));
				int dy = (int)(l*Math.cos(a));
				// Scales distance by 10 per pixel, so with radius 50 only targets closer than 500
				// are plotted (l / 10 must stay below 50).
				dx = dx / 10;
				dy = dy / 10;
				if (l / 10 < radius)
				{
					// Subtracting dy makes targets ahead appear above the centre, because screen y
					// grows downward.
					aCanvas.drawCircle(x+dx, y-dy, 2, normalPaint );
				}
			}
		}
		
	}
    
    /**
     * The text alignment set here determines how x is read in each drawText call: CENTER marks the
     * middle of the text and RIGHT marks its end.
     */
    protected void initPaints ()
    {
    	radarPaint = new Paint();
    	radarPaint.setStyle(Paint.Style.FILL);
    	radarPaint.setColor(Color.GRAY);
    	radarPaint.setTextAlign(Paint.Align.CENTER);
    	radarPaint.setAntiAlias(true);
    	radarPaint.setAlpha(128);
    	radarPaint.setTextSize(16);
    	
    	normalPaint = new Paint();
    	normalPaint.setStyle(Paint.Style.FILL);
    	normalPaint.setColor(Color.WHITE);
    	normalPaint.setTextAlign(Paint.Align.RIGHT);
    	normalPaint.setAntiAlias(true);
    	normalPaint.setShadowLayer(2, 1, 1, Color.BLACK);
    	normalPaint.setTextSize(24);
    	
    	backPaint = new Paint();
    	backPaint.setStyle(Paint.Style.FILL);
    	backPaint.setColor(Color.GRAY);
    	backPaint.setAlpha(196);
    	backPaint.setTextAlign(Paint.Align.CENTER);
    	backPaint.setAntiAlias(true);
    	backPaint.setTextSize(16);

    	borderPaint = new Paint();
    	borderPaint.setStyle(Paint.Style.STROKE);
    	borderPaint.setColor(Color.WHITE);
    	borderPaint.setTextAlign(Paint.Align.CENTER);
    	borderPaint.setAntiAlias(true);
    	borderPaint.setTextSize(36);
    	
    	instructionPaint = new Paint();
    	instructionPaint.setStyle(Paint.Style.STROKE);
    	instructionPaint.setColor(Color.WHITE);
    	instructionPaint.setTextAlign(Paint.Align.CENTER);
    	instructionPaint.setAntiAlias(true);
    	instructionPaint.setShadowLayer(2, 1, 1, Color.BLACK);
    	instructionPaint.setTextSize(48);    	    	
    }
    
    @Override
    protected void onDraw(Canvas canvas) 
    {
    	synchronized (markers) 
    	{
	    	// Markers are drawn first, so the radar and instruction bar paint over them.
	    	for (HUDMarker m : markers)
	    	{
	    		drawMarker(canvas, m);
	    	}
    	}
    	
    	//paint radar
    	int radius = 50;
    	// Places the radar centre 55 px from the top and right edges, which with radius 50 leaves
    	// a 5 px margin.
    	int x = canvas.getWidth()-50-5;
    	int y = 55;
    	drawRadar(canvas, x, y, radius);
    	
    	//paint instructions
    	drawInstructions(canvas);
    	super.onDraw(canvas);
    }

    protected void updateRotation(Odv aOdv, float newRotation)
    {
    	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
    		// For example, 100 becomes 10, and -120 becomes -210, which wraps to 150.
    		newRotation -= 90.0f;    //in landscape mode, the bearing is still calculated as in portrait mode
    		if (newRotation < -180.0f)
    		{
    			newRotation += 360.0f;
    		}
		}
    	if (!yRotations.containsKey(aOdv))
    	{
    		// A buffer of 10 values per target.
    		RunningAverage r = new RotationRunningAverage(10);
    		yRotations.put(aOdv, r);
    	}
    	RunningAverage r = yRotations.get(aOdv);
    	r.addValue(newRotation);
    	
    }
    
	@Override
	public void onHeartbeat(long sinceLastHeartbeat) 
	{
		// currentOdv is created lazily here or in updateCurrentOdv, whichever runs first.
		if (currentOdv == null)
		{
			currentOdv = new Odv();
			currentOdv.setType(Odv.TYPE_ODV_COORD);
		}
		currentOdv.setCoordX(GlobalDataManager.getInstance().getCurrentOdv().getCoordX());
		currentOdv.setCoordY(GlobalDataManager.getInstance().getCurrentOdv().getCoordY());
		currentOdv.setMapName(GlobalDataManager.getInstance().getCurrentOdv().getMapName());
		// Sets the same coordinates again and passes this one instance to every marker, so the
		// markers share it rather than hold copies.
		this.updateCurrentOdv(GlobalDataManager.getInstance().getCurrentOdv().getCoordX(), GlobalDataManager.getInstance().getCurrentOdv().getCoordY(), GlobalDataManager.getInstance().getCurrentOdv().getMapName());
		// postInvalidate schedules onDraw and may be called from a thread other than the UI
		// thread.
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		synchronized (markers) 
		{
			for (HUDMarker aMarker : this.markers)
			{
				// Every marker receives the touch even after one has handled it, and the results
				// are ignored.
				aMarker.handleTouch((int)event.getX(), (int)event.getY());
			}
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Read on the next draw; a null instruction hides the bottom bar.
	 */
	public void setInstruction(String instruction, int instructionDuration, int remainingDuration, int remainingDistance, int direction)
	{
		this.instruction = instruction;
		this.instructionDuration = instructionDuration;
		this.remainingDuration = remainingDuration;
		this.remainingDistance = remainingDistance;
		this.pointingDirection = direction;
	}
	
	public void setTextToSpeechEngine (TextToSpeechEngine tts)
	{
		this.textToSpeechEngine = tts;
	}
	
	public void updateCurrentOdv(double coordX, double coordY, String mapName)
	{
		if (currentOdv == null)
		{
			currentOdv = new Odv();
			currentOdv.setType(Odv.TYPE_ODV_COORD);
		}
		currentOdv.setCoords(coordX, coordY);
		currentOdv.setMapName(mapName);
		synchronized (markers) 
		{
			for (HUDMarker marker : markers)
			{
				marker.setCurrentOdv(this.currentOdv);
			}
		}
	}

	public void updateMarkers (ArrayList<HUDMarker> newMarkers)
	{
		synchronized (this.markers) 
		{
			// Replaces the whole list with no duplicate check, unlike addMarker.
			this.markers.clear();
			this.markers.addAll(newMarkers);
		}
	}
}

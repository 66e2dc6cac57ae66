/*
 * A custom Android View that keeps an ordered list of rotatable map layers in step with one shared
 * viewport: a center coordinate, a zoom level and a rotation angle. Panning, flinging, key
 * presses, zooming and new positions in navigation mode all change the viewport through moveView
 * or setViewport, which push the new state to every layer through updateAllLayers. Rotation
 * changes go to the layers through setRotation calls instead. Drawing walks the layers in list
 * order, while touch and key input walk them from last to first, so the last-added layer gets the
 * first chance to consume an event. Fling, smooth-scroll and smooth-rotation animations are
 * runnables posted on a Handler, and they read and change the same fields as the input handlers.
 */
package com.ixvatro.common.map;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.MapConfiguration.ZoomlevelConfiguration;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.touchHandler.MapViewTouchHandler;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MapView is the main map view. It takes a list of layers and shows 
 * all this layers zwithin a screen. It also handles zoom- and rotation events. 
 */
@TargetApi(11)
public class MapView extends View implements IMapView, MainLoop.HeartbeatListener, GlobalDataManager.CurrentOdvListener
{
	/**
	 * Callback used by showContextMenu; when no listener is set, showContextMenu returns false.
	 */
	public interface ContextMenuListener
	{
		boolean onContextMenuShown(MapView sender, Odv coord, double x, double y);
	}

	/**
	 * Receives every touch event while movingRoute is true; acquireExclusiveTouchEventLock sets it
	 * and clears it.
	 */
	private ILayer exclusiveTouchEventsLayer;
	/**
	 * Only changed through setHasMoved; nothing in this class sets it from its own movement.
	 */
	private boolean hasMoved;

	/**
	 * Zoom-level table. The XML-inflation constructor leaves it null. isValidCoordinate and
	 * moveViewByPixels allow for a null value; the zoom and key methods read it directly.
	 */
	private MapConfiguration config;
	private long lastTabEvent;

	// viewport

	private Odv center = new Odv();
	/**
	 * List order is drawing order. A CopyOnWriteArrayList can be iterated by onDraw, the heartbeat
	 * and the animations while layers are added or removed, without a
	 * ConcurrentModificationException.
	 */
	private final List<RotatableLayer> layers = new CopyOnWriteArrayList<RotatableLayer>();

	// rotation support
	private float rotation = 0;
	/**
	 * While null, onSizeChanged gives layers the view center as their rotation center.
	 */
	private Point rotationCenter = null;

	// event handling
	private MapViewTouchHandler touchHandler = null;
	ContextMenuListener contextMenuListener;

	/**
	 * Used as the key for config.getZoomlevel. Each zoom step moves to the neighbouring level only
	 * when config has an entry for it.
	 */
	private int zoomlevel = 0;

	// variables for zoom stuff
	private GestureDetector gestureDetector = null;

	private int[] persistentZoomlevels;
	/**
	 * fling and scrollSmoothlyTo set this to true. Any touch sets it back to false, and their
	 * pending runnables check it on each tick and stop.
	 */
	private boolean inScrollingMode = false;
	/**
	 * While true, onNewCurrentOdv recenters the map on each position it receives.
	 */
	private boolean navigationMode = false;
	/**
	 * Set on every touch and cleared by runnable. While set, navigation recentering and
	 * zoomToPoint are skipped.
	 */
	private boolean userIsInteracting = false;
	/**
	 * Only created when a constructor is asked to register as touch handler.
	 */
	private Handler interactionHandler = null;
	/**
	 * onTouchEvent removes this runnable before posting it again with a 2000 ms delay. Only the
	 * timer from the latest touch survives, so the flag clears 2 s after the last touch.
	 */
	private final Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			userIsInteracting = false;
		}
	};

	// rotate to bearing on/off
	private boolean isMapRotating;

	/**
	 * Mirrors the acquire flag of acquireExclusiveTouchEventLock and switches onTouchEvent to
	 * exclusive delivery.
	 */
	private boolean movingRoute;

	// additional constructor: needed for inflating from xml
	public MapView(Context context, AttributeSet attrs)
	{
		// XML path: config stays null and no interactionHandler is created, although a touch
		// handler is still loaded.
		super(context, attrs);
		isMapRotating = AppConfig.getInstance().Map_RotateToBearing;
		initTouchHandler();
	}

	public MapView(Context context, AttributeSet attrs, MapConfiguration config, boolean registerAsTouchHandler)
	{
		super(context, attrs);
		this.config = config;
		isMapRotating = AppConfig.getInstance().Map_RotateToBearing;
		if (registerAsTouchHandler)
		{
			initTouchHandler();
			interactionHandler = new Handler();
		}
	}

	public MapView(Context context, MapConfiguration config, boolean registerAsTouchHandler)
	{
		super(context);

		this.config = config;
		isMapRotating = AppConfig.getInstance().Map_RotateToBearing;

		if (registerAsTouchHandler)
		{
			initTouchHandler();
			interactionHandler = new Handler();
		}
	}

	/**
	 * While the lock is held, onTouchEvent hands each event to the given layer alone, bypassing
	 * the gesture detector, the other layers and the touch handler. Releasing the lock drops the
	 * layer reference.
	 */
	public void acquireExclusiveTouchEventLock(boolean acquire, ILayer layer)
	{
		movingRoute = acquire;
		if (!acquire)
			exclusiveTouchEventsLayer = null;
		else
			exclusiveTouchEventsLayer = layer;
	}

	/**
	 * The new layer only copies the current rotation, and only when rotation is enabled. It gets
	 * its size and rotation center on the next onSizeChanged, and its viewport on the next
	 * updateAllLayers.
	 */
	public void addLayer(int position, RotatableLayer layer)
	{
		if (isMapRotating)
			layer.setRotation(rotation);
		layers.add(position, layer);

	}

	public void addLayer(RotatableLayer layer)
	{
		if (isMapRotating)
			layer.setRotation(rotation);
		layers.add(layer);
	}

	/**
	 * A Scroller simulates a fling from the origin, clamped to ±500 px on each axis. Its duration
	 * is cut into 30 ms ticks, and runs+1 runnables are posted up front at 0, 30, 60 ms and so on.
	 * For example, 1000 ms gives runs = 33, so 34 ticks up to 990 ms. Each tick samples the
	 * scroller and pans by the difference to the previous sample. The sign is flipped, so the
	 * center moves against the fling velocity.
	 */
	@Override
	public void fling(float velocityX, float velocityY)
	{
		// -1 means "no previous sample", so the first tick that finds the scroller moving only
		// records its position.
		this.prevFlingX = -1;
		this.prevFlingY = -1;
		inScrollingMode = true;
		// Each tick compares this value with the field. A newer fling bumps the field, so all
		// ticks of this older fling then do nothing.
		final int generation = ++flingGeneration;
		final Handler handler = new Handler();

		final Scroller scroller = new Scroller(getContext());

		scroller.fling(0, 0, (int) velocityX, (int) velocityY, -500, 500, -500, 500);
		int dur = scroller.getDuration();
		// Integer division: any partial tick at the end of the duration is dropped.
		final int runs = dur / 30;

		class FlingRunnable implements Runnable
		{
			int index = 0;

			public FlingRunnable(int i)
			{
				this.index = i;
			}

			@Override
			public void run()
			{
				if (generation != flingGeneration)
					return;
				// The first tick marks every layer as moving, and the tick with index == runs
				// clears the flag again.
				if (index == 0)
				{
					for (ILayer l : getLayers())
					{
						l.setMoving(true);
					}
				}

				// A touch cleared inScrollingMode, so this tick and each later one ends the moving
				// state instead of panning.
				if (inScrollingMode == false)
				{
					handler.removeCallbacks(this);
					for (ILayer l : getLayers())
					{
						l.setMoving(false);
					}
				}
				else
				{
					boolean fling = scroller.computeScrollOffset();
					if (fling)
					{
						if (prevFlingX != -1)
						{
							int moveX = prevFlingX - scroller.getCurrX();
							int moveY = prevFlingY - scroller.getCurrY();

							if (Math.abs(moveX) > 0 || Math.abs(moveY) > 0)
							{
								moveViewByPixels(moveX, moveY);
							}
						}
						prevFlingX = scroller.getCurrX();
						prevFlingY = scroller.getCurrY();

					}
					else
					{
						handler.removeCallbacks(this);
						prevFlingX = -1;
						prevFlingY = -1;
					}
					if (index == runs)
					{
						for (ILayer l : getLayers())
						{
							l.setMoving(false);
						}
					}
				}
			}
		};

		// Every tick is queued here at once. Stopping early relies on the checks inside each tick,
		// not on removing the queued runnables.
		for (int i = 0; i <= runs; i++)
		{
			// Start animations
			FlingRunnable fr = new FlingRunnable(i);
			handler.postDelayed(fr, i * 30);
		}
	}

	public void freeMemory()
	{
		for (ILayer layer : layers)
		{
			layer.reset();
		}
	}

	/**
	 * Returns the live object. moveView changes it in place, so callers holding it see pans.
	 * setViewport replaces the object, so they do not see the new center.
	 */
	public final Odv getCenter()
	{
		return center;
	}

	@Override
	public MapConfiguration getConfig()
	{
		return config;
	}

	public GestureDetector getGestureDetector()
	{
		return gestureDetector;
	}

	@Override
	public List<RotatableLayer> getLayers()
	{
		return layers;
	}

	public MapConfiguration getMapConfiguration()
	{
		return config;
	}

	public float getMapRotation()
	{
		return rotation;
	}

	@Override
	public final int getZoomlevel()
	{
		return zoomlevel;
	}

	public boolean hasLayers()
	{
		return !layers.isEmpty();
	}

	@Override
	public boolean hasMoved()
	{
		return hasMoved;
	}

	/**
	 * Loads the touch handler by class name: the multi-touch one from API level 5 up, the
	 * single-touch one below that. A loading exception is printed and not rethrown.
	 */
	protected void initTouchHandler()
	{
		if (Build.VERSION.SDK_INT >= 5)
		{
			try
			{
				touchHandler = (MapViewTouchHandler) Class.forName("com.ixvatro.common.map.touchHandler.MapViewMultiTouchHandler").newInstance();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				touchHandler = (MapViewTouchHandler) Class.forName("com.ixvatro.common.map.touchHandler.MapViewSingleTouchHandler").newInstance();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		touchHandler.setMapView(this);
	}

	@Override
	public boolean isMapRotationEnabled()
	{
		return isMapRotating;
	}

	/**
	 * With no config, any coordinate passes. Otherwise the point must lie inside the current
	 * level's real rectangle, edges included. For example, realOffsetX 1000 and realWidth 500
	 * accept x from 1000 to 1500. A missing entry for the level rejects everything.
	 */
	protected boolean isValidCoordinate(double x, double y)
	{
		if (config != null)
		{
			ZoomlevelConfiguration zoom = config.getZoomlevel(this.zoomlevel);
			if (zoom == null)
				return false;
			else if (x < zoom.realOffsetX || x > zoom.realOffsetX + zoom.realWidth || y < zoom.realOffsetY
					|| y > zoom.realOffsetY + zoom.realHeight)
				return false;
		}
		return true;
	}

	/**
	 * EXACTLY gives the spec size. AT_MOST gives min(Integer.MAX_VALUE, size), which is the spec
	 * size. UNSPECIFIED gives Integer.MAX_VALUE.
	 */
	private int measureHeight(int measureSpec, int width)
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY)
		{
			// we were told how big to be
			result = specSize;
		}
		else
		{
			// measure the height
			result = Integer.MAX_VALUE;
			if (specMode == MeasureSpec.AT_MOST)
			{
				// respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Same rules as measureHeight: EXACTLY or AT_MOST give the spec size, and UNSPECIFIED gives
	 * Integer.MAX_VALUE.
	 */
	private int measureWidth(int measureSpec)
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY)
		{
			// we were told how big to be
			result = specSize;
		}
		else
		{
			// measure the width
			result = Integer.MAX_VALUE;
			if (specMode == MeasureSpec.AT_MOST)
			{
				// respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Shifts the center in map units, changing the same Odv object. Unlike setViewport(double,
	 * double), no bounds check applies, so panning can leave the configured area.
	 */
	@Override
	public void moveView(double deltaX, double deltaY)
	{
		center.setCoordX(center.getCoordX() + deltaX);
		center.setCoordY(center.getCoordY() + deltaY);
		updateAllLayers();
	}

	/**
	 * Converts a pixel delta into map units at the current level and pans by that amount. Nothing
	 * happens without a config or an entry for the level.
	 */
	@Override
	public void moveViewByPixels(double deltaPX, double deltaPY)
	{
		if (this.getConfig() != null)
		{
			ZoomlevelConfiguration config = this.getConfig().getZoomlevel(this.getZoomlevel());
			if (config != null)
			{
				// Map units per pixel, taken from the X axis and used for both axes. For example,
				// realWidth 5120 over 10 tiles of 256 px gives 2 units per pixel.
				double scaleFactor = config.realWidth / (config.numberOfTilesX * config.tilePixelWidth);

				if (this.isMapRotationEnabled())
				{
					// deltaPX, deltaPY is moving of all coordinates, we want moving of the center:
					float deg = (float) (this.getMapRotation() * Math.PI / 180.0d);
					// Rotates the screen delta by the map rotation so it lines up with the map
					// axes.
					double x = Math.cos(deg) * deltaPX - Math.sin(deg) * deltaPY;
					double y = Math.sin(deg) * deltaPX + Math.cos(deg) * deltaPY;
					MDVLogger.v("MapRotation", "rot=" + this.getMapRotation() + "/" + deg + ", dx=" + x + ", dy=" + y);
					this.moveView(x * scaleFactor, y * scaleFactor);
				}
				else
				{
					this.moveView(deltaPX * scaleFactor, deltaPY * scaleFactor);
				}
			}
		}
	}

	/**
	 * Two passes, so every layer's tooltips are drawn above the content of all layers. Hidden
	 * layers are skipped.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		for (ILayer layer : layers)
			if (layer.isVisible() && canvas != null)
				layer.drawLayer(canvas);
		for (ILayer layer : layers)
			if (layer.isVisible() && canvas != null)
				layer.drawTooltips(canvas);
	}

	/**
	 * Every layer gets the tick, even after an earlier one asked for a repaint. postInvalidate
	 * works from a thread other than the UI thread.
	 */
	@Override
	public void onHeartbeat(long timeSinceLastHeartbeat)
	{
		boolean needsInvalidate = false;

		for (ILayer layer : layers)
		{
			layer.onHeartbeat(timeSinceLastHeartbeat);
			if (layer.needsRepaint())
				needsInvalidate = true;
		}

		if (needsInvalidate)
			postInvalidate();
	}

	/**
	 * Only acts when the superclass did not handle the key. The D-pad pans by three pixels' worth
	 * of map units, and other keys go to the layers from last to first until one consumes the key.
	 * This path requires a config with an entry for the current level.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = super.onKeyDown(keyCode, event);

		if (!ret)
		{
			ZoomlevelConfiguration zoom = config.getZoomlevel(this.zoomlevel);
			double movingStep = 3.0d * (zoom.realWidth / (zoom.numberOfTilesX * zoom.tilePixelWidth));

			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
			{
				moveView(movingStep, 0);
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
			{
				moveView(-movingStep, 0);
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
			{
				// Map Y grows downward like screen Y, so up is a negative step. At 1 unit per
				// pixel, the step is 3.
				moveView(0, -movingStep);
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
			{
				moveView(0, movingStep);
			}
			else
			{
				for (int i = layers.size() - 1; i >= 0; --i)
				{
					ILayer layer = layers.get(i);
					if (layer.onKeyDown(keyCode, event))
					{
						return true;
					}
				}
			}
		}

		return ret;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		try
		{
			int width = measureWidth(widthMeasureSpec);
			int height = measureHeight(heightMeasureSpec, width);
			setMeasuredDimension(width, height);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Recenters only in navigation mode and when no touch has happened in the last 2 s. The center
	 * is value.copy(), so later moveView calls change that copy and not the caller's object. No
	 * bounds check applies.
	 */
	@Override
	public void onNewCurrentOdv(Odv value)
	{
		if (navigationMode && !userIsInteracting)
		{
			Odv scrollTo = value.copy();
			setViewport(scrollTo);
		}
	}

	/**
	 * Hidden layers are skipped by onDraw until onResume shows them again.
	 */
	public void onPause()
	{
		for (ILayer layer : layers)
			layer.setVisible(false);
	}

	public void onResume()
	{
		for (ILayer layer : layers)
			layer.setVisible(true);
	}

	/**
	 * A 0x0 size is ignored. Otherwise each layer gets the new size and a rotation center. For
	 * example, 1080x1920 gives a center of 540,960 unless rotationCenter is set.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		if (w == 0 && h == 0)
			return;
		else
			for (ILayer layer : layers)
			{
				layer.setSize(getWidth(), getHeight());
				if (this.rotationCenter == null)
					layer.setRotationCenter(this.getWidth() / 2, this.getHeight() / 2);
				else
					layer.setRotationCenter(this.rotationCenter.x, this.rotationCenter.y);
			}
	}

	/**
	 * Any touch first stops running flings and smooth scrolls and restarts the 2 s interaction
	 * timer. Events go to the gesture detector first, and if it consumes one, nothing else sees
	 * it. Otherwise layers are tried from last to first, and the first that consumes the event
	 * ends that loop. The touch handler still gets every such event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		inScrollingMode = false;
		userIsInteracting = true;
		if (interactionHandler != null)
		{
			interactionHandler.removeCallbacks(runnable);
			interactionHandler.postDelayed(runnable, 2000);
		}

		if (movingRoute)
		{
			exclusiveTouchEventsLayer.onTouchEvent(event);
			updateAllLayers();
			return true;
		}
		else
		{
			boolean needsRepaint = false;

			if (gestureDetector != null && gestureDetector.onTouchEvent(event))
			{
				return true;
			}
			else
			{
				for (int i = layers.size() - 1; i >= 0; --i)
				{
					ILayer layer = layers.get(i);

					if (layer.onTouchEvent(event))
					{
						needsRepaint = true;
						break;
					}
				}

				if (touchHandler != null && touchHandler.onTouchEvent(event))
					needsRepaint = true;

				if (needsRepaint)
					updateAllLayers();

				return (super.onTouchEvent(event) || needsRepaint);
			}
		}
	}

	@Override
	public void onUpdatesStopped()
	{}

	public void removeLayer(ILayer layer)
	{
		layers.remove(layer);
	}

	/**
	 * Rotates toward rot in 6° steps, one every 10 ms, through setMapRotation. Once within 6°, it
	 * snaps straight to the target. For example, 0 to 20 goes 0, 6, 12, 18 and then 20. The snap
	 * writes rotation directly, bypassing setMapRotation's enabled check and 5° threshold.
	 */
	public void rotateSmoothlyTo(final float rot)
	{
		final Handler handler = new Handler();

		final Runnable rotator = new Runnable()
		{
			@Override
			public void run()
			{
				// setMapRotation ignores steps while rotation is off. Without this exit, the
				// runnable would keep posting itself with no progress.
				if (!MapView.this.isMapRotating && Math.abs(MapView.this.rotation - rot) > 6)
					return;
				if (MapView.this.rotation < rot - 6)
				{
					MapView.this.setMapRotation(MapView.this.rotation + 6);
					handler.postDelayed(this, 10);
				}
				else if (MapView.this.rotation > rot + 6)
				{
					MapView.this.setMapRotation(MapView.this.rotation - 6);
					handler.postDelayed(this, 10);
				}
				else
				{
					MapView.this.rotation = rot;

					for (ILayer layer : layers)
					{
						layer.setRotation(MapView.this.rotation);
					}
					MapView.this.postInvalidate();
				}
			}
		};

		handler.post(rotator);
	}

	/**
	 * Pans toward (x, y) in up to 50 steps, each about 10 map units on the longer axis. For
	 * example, from (0,0) to (300,100): 30 steps of 10 and 3.33 units. A target closer than 10
	 * units on both axes gives 0 steps and no movement. Inside this method, Scroller names the
	 * local class.
	 */
	public void scrollSmoothlyTo(final double x, final double y)
	{
		inScrollingMode = true;
		final Handler handler = new Handler();

		class Scroller implements Runnable
		{
			final int MAX_STEPS = 50; // the number of steps the scrolling should have
			double metersPerStepX = 10;
			double metersPerStepY = 10;
			int steps = 0;
			int index = 0; // iteration

			public Scroller()
			{
				double diffX = Math.abs(x - MapView.this.center.getCoordX());
				double diffY = Math.abs(y - MapView.this.center.getCoordY());
				steps = (int) Math.max(diffX / metersPerStepX, diffY / metersPerStepY);
				steps = Math.min(steps, MAX_STEPS);
				metersPerStepX = diffX / steps;
				metersPerStepY = diffY / steps;
			}

			@Override
			public void run()
			{
				if (index < steps)
				{
					double newX;
					double newY;
					if (MapView.this.center.getCoordX() < x)
						newX = MapView.this.center.getCoordX() + this.metersPerStepX;
					else
						newX = MapView.this.center.getCoordX() - this.metersPerStepX;

					if (MapView.this.center.getCoordY() < y)
						newY = MapView.this.center.getCoordY() + this.metersPerStepY;
					else
						newY = MapView.this.center.getCoordY() - this.metersPerStepY;

					index++;
					// setViewport checks bounds against the current level. A step outside them
					// leaves the center where it is, but the step is still counted.
					MapView.this.setViewport(newX, newY);
					int time = 5;
					// make the scrolling slow at beginning and ending
					if (index < 0.3 * steps || index > 0.8 * steps)
					{
						time = 25;
					}
					// A touch clears inScrollingMode, which ends the scroll here.
					if (inScrollingMode)
						handler.postDelayed(this, time);
					else
					{
						handler.removeCallbacks(this);
					}
				}
				else
				{
					handler.removeCallbacks(this);
				}
			}
		}

		handler.post(new Scroller());
	}

	public void setContextMenuListener(ContextMenuListener cb)
	{
		contextMenuListener = cb;
	}

	public void setGestureDetector(GestureDetector gestureDetector)
	{
		this.gestureDetector = gestureDetector;
	}

	@Override
	public void setHasMoved(boolean hasMoved)
	{
		this.hasMoved = hasMoved;
	}

	public void setMapConfiguration(MapConfiguration config)
	{
		this.config = config;
	}

	/**
	 * Turning rotation off here keeps the current angle; turnRotationOff moves it back to 0 first.
	 */
	public void setMapRotating(boolean allowMapRotating)
	{
		this.isMapRotating = allowMapRotating;
	}
	
	/**
	 * Last scroller position sampled by a fling tick; -1 means none yet.
	 */
	int prevFlingX = -1;
	int prevFlingY = -1;
	// incremented on every fling so runnables of an earlier fling can stop
	private int flingGeneration = 0;

	/**
	 * Ignored while rotation is disabled. Changes of 5° or less are also dropped, so an angle
	 * holds until the target differs by more than 5°. For example, at 10, a call with 14 does
	 * nothing and a call with 16 applies.
	 */
	public void setMapRotation(float rot)
	{
		if (this.isMapRotating)
		{
			// note: this may not work if (rotation>360°||rotation<0°) Normalized (MOD 360) direction
			
			float diffRot = Math.abs(this.rotation - rot);
			if(diffRot > 5)
			{
				MDVLogger.v("MapView", "Rotation=" + rot+ ", diff=" + diffRot);
				this.rotation = rot;
				for (ILayer layer : layers)
				{
					layer.setRotation(rot);
				}
				postInvalidate();
			}
		}
	}

	/**
	 * Registers this view with GlobalDataManager so positions arrive in onNewCurrentOdv. Turning
	 * the mode off removes the registration.
	 */
	public void setNavigationMode(boolean navigation)
	{
		navigationMode = navigation;
		if (navigationMode)
			GlobalDataManager.getInstance().startLocationListeners(this, Long.MAX_VALUE);
		else
			GlobalDataManager.getInstance().removeLocationListener(this);
	}

	public void setPersistentZoomlevels(int[] persistentLevels)
	{
		persistentZoomlevels = persistentLevels;
		postInvalidate();
	}

	@Override
	public void setMoving(boolean isMoving)
	{}

	/**
	 * Passes the factor as a float to each layer. A -1 for either center coordinate leaves the
	 * layers' zoom center unchanged. The zoom level and viewport stay as they are.
	 */
	@Override
	public void setScaleFactor(double scaleFactor, double centerX, double centerY)
	{
		for (ILayer layer : layers)
		{
			layer.setScaleFactor((float) scaleFactor);
			if (centerX != -1 && centerY != -1)
				layer.setZoomCenter((int) centerX, (int) centerY);
		}
	}

	/**
	 * Returns false and leaves the viewport unchanged when the point is outside the current
	 * level's bounds. Otherwise it centers on a new coordinate-type Odv.
	 */
	public boolean setViewport(double centerX, double centerY)
	{
		if (!isValidCoordinate(centerX, centerY))
			return false;

		MDVLogger.d("MapView", "Set center " + centerX + "," + centerY);

		Odv newCenter = new Odv();
		newCenter.setCoords(centerX, centerY);
		newCenter.setType(Odv.TYPE_ODV_COORD);

		setViewport(newCenter);

		return true;
	}

	/**
	 * Sets the viewport center at specified coordinates and set the zoomlevel
	 * 
	 * @param centerX
	 *            horizontal center coordinate
	 * @param centerY
	 *            vertical center coordinate
	 * @param zoomlevel
	 *            the zoomlevel at which the map should be displayed.
	 */
	public boolean setViewport(double centerX, double centerY, int zoomlevel)
	{
		// The bounds check uses the current level, not the level being switched to.
		if (!isValidCoordinate(centerX, centerY))
			return false;

		MDVLogger.d("MapView", "Set center " + centerX + "," + centerY);

		Odv newCenter = new Odv();
		newCenter.setCoords(centerX, centerY);
		newCenter.setType(Odv.TYPE_ODV_COORD);

		setViewport(newCenter, zoomlevel);

		return true;
	}

	/**
	 * Stores the given object as the center with no bounds check. Later pans change this same
	 * object.
	 */
	public void setViewport(Odv center)
	{
		this.center = center;
		updateAllLayers();

		MDVLogger.d("MapView", "Viewport updated.");
	}

	public void setViewport(Odv center, int zoomlevel)
	{
		this.center = center;
		this.zoomlevel = zoomlevel;
		updateAllLayers();

		MDVLogger.d("MapView", "Viewport updated.");
	}

	/**
	 * Does nothing when the level is unchanged. It does not check that config has an entry for the
	 * new level.
	 */
	public void setZoomlevel(int zoomlevel)
	{
		if (getZoomlevel() != zoomlevel)
			setViewport(center, zoomlevel);
	}

	public boolean showContextMenu(Odv coord, double x, double y)
	{
		return ((contextMenuListener != null) ? contextMenuListener.onContextMenuShown(this, coord, x, y) : false);
	}

	/**
	 * Steps toward 0° by 6° every 10 ms, then snaps to 0 and disables rotation. For example, 20
	 * goes 14, 8, 2 and then 0. Rotation is disabled only at the end, because setMapRotation
	 * ignores steps while rotation is off.
	 */
	public void turnRotationOff()
	{
		final Handler handler = new Handler();

		final Runnable rotator = new Runnable()
		{
			@Override
			public void run()
			{
				if (MapView.this.rotation < -6)
				{
					MapView.this.setMapRotation(MapView.this.rotation + 6);
					handler.postDelayed(this, 10);
				}
				else if (MapView.this.rotation > 6)
				{
					MapView.this.setMapRotation(MapView.this.rotation - 6);
					handler.postDelayed(this, 10);
				}
				else
				{
					MapView.this.rotation = 0;
					for (ILayer layer : layers)
					{
						layer.setRotation(MapView.this.rotation);
					}
					MapView.this.setMapRotating(false);
					MapView.this.postInvalidate();
				}
			}
		};

		handler.post(rotator);
	}

	public void turnRotationOn()
	{
		this.setMapRotating(true);
	}

	/**
	 * Sends the center and zoom to every layer and marks each for repaint. No invalidate is posted
	 * here; onHeartbeat posts one when a layer reports needsRepaint.
	 */
	public void updateAllLayers()
	{
		for (ILayer layer : layers)
		{
			layer.updateViewport(center, zoomlevel);
			layer.setNeedsRepaint();
		}
	}

	/**
	 * Moves one level up only when config has that level, but always posts an invalidate. This
	 * requires a non-null config.
	 */
	@Override
	public void zoomIn()
	{
		int zoomlevel = this.zoomlevel;

		zoomlevel++;

		ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);

		if (zoom != null)
		{
			MDVLogger.v("MapView", "Zooming in...");
			setViewport(center, zoomlevel);
			MDVLogger.d("MapView", "Zoom level is now: " + zoomlevel);
		}

		postInvalidate();
	}

	/**
	 * Converts the touch point to map coordinates and centers there one level up. Nothing happens
	 * if no higher level exists. If the current level has no entry, it falls back to zoomIn.
	 */
	@Override
	public void zoomInToLocation(float touchedX, float touchedY)
	{
		ZoomlevelConfiguration zoom = config.getZoomlevel(this.zoomlevel);
		if (zoom != null)
		{
			// Pixels per map unit, the inverse of the scale in moveViewByPixels.
			final double scaleX = 1.0d * zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;
			final double scaleY = 1.0d * zoom.numberOfTilesY * zoom.tilePixelHeight / zoom.realHeight;

			touchedX = (int) touchedX;
			touchedY = (int) touchedY - 25;

			int touchedXOfKnot = (int) (touchedX - this.getWidth() / 2);
			int touchedYOfKnot = (int) (touchedY - this.getHeight() / 2);

			// The screen offset from the view center is turned back by the map rotation so it
			// lines up with the map axes before scaling.
			int touchedXOfKnotRotated = (int) RotatableLayer.getRotatedX(touchedXOfKnot, touchedYOfKnot, -this.getMapRotation());
			int touchedYOfKnotRotated = (int) RotatableLayer.getRotatedY(touchedXOfKnot, touchedYOfKnot, -this.getMapRotation());

			// Adding and then subtracting half the view size leaves the rotated offset unchanged
			// apart from integer truncation.
			touchedXOfKnot = this.getWidth() / 2 + touchedXOfKnotRotated;
			touchedYOfKnot = this.getHeight() / 2 + touchedYOfKnotRotated;

			int intSelectionXOfKnotFromCenter = touchedXOfKnot - this.getWidth() / 2;
			int intSelectionYOfKnotFromCenter = touchedYOfKnot - this.getHeight() / 2;

			// For example, a 1000x800 view, a touch at (700,425), no rotation and 0.5 px per unit.
			// Y becomes 400, the offset is (200,0), and the new center lies 400 units east.
			double diffX = 1.0d * intSelectionXOfKnotFromCenter / scaleX;
			double diffY = 1.0d * intSelectionYOfKnotFromCenter / scaleY;

			double x = this.center.getCoordX() + diffX;
			double y = this.center.getCoordY() + diffY;

			if (config.getZoomlevel(this.zoomlevel + 1) != null)
				setViewport(x, y, this.zoomlevel + 1);
		}
		else
			this.zoomIn();
	}

	@Override
	public void zoomOutFromLocation(float touchedX, float touchedY)
	{
		// Same conversion as zoomInToLocation, then centers one level down. If the current level
		// has no entry, it falls back to zoomOut.
		ZoomlevelConfiguration zoom = config.getZoomlevel(this.zoomlevel);
		if (zoom != null)
		{
			final double scaleX = 1.0d * zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;
			final double scaleY = 1.0d * zoom.numberOfTilesY * zoom.tilePixelHeight / zoom.realHeight;

			touchedX = (int) touchedX;
			touchedY = (int) touchedY - 25;

			int touchedXOfKnot = (int) (touchedX - this.getWidth() / 2);
			int touchedYOfKnot = (int) (touchedY - this.getHeight() / 2);

			int touchedXOfKnotRotated = (int) RotatableLayer.getRotatedX(touchedXOfKnot, touchedYOfKnot, -this.getMapRotation());
			int touchedYOfKnotRotated = (int) RotatableLayer.getRotatedY(touchedXOfKnot, touchedYOfKnot, -this.getMapRotation());

			touchedXOfKnot = this.getWidth() / 2 + touchedXOfKnotRotated;
			touchedYOfKnot = this.getHeight() / 2 + touchedYOfKnotRotated;

			int intSelectionXOfKnotFromCenter = touchedXOfKnot - this.getWidth() / 2;
			int intSelectionYOfKnotFromCenter = touchedYOfKnot - this.getHeight() / 2;

			double diffX = 1.0d * intSelectionXOfKnotFromCenter / scaleX;
			double diffY = 1.0d * intSelectionYOfKnotFromCenter / scaleY;

			double x = this.center.getCoordX() + diffX;
			double y = this.center.getCoordY() + diffY;

			if (config.getZoomlevel(this.zoomlevel - 1) != null)
				setViewport(x, y, this.zoomlevel - 1);
		}
		else
			this.zoomOut();
	}

	/**
	 * Moves one level down only when config has that level, and always posts an invalidate.
	 */
	@Override
	public void zoomOut()
	{
		int zoomlevel = this.zoomlevel;

		zoomlevel--;

		ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);

		if (zoom != null)
		{
			MDVLogger.v("MapView", "Zooming out...");
			setViewport(center, zoomlevel);
			MDVLogger.d("MapView", "Zoom level is now: " + zoomlevel);
		}

		postInvalidate();
	}

	/**
	 * Keeps the center and walks from the current level down to level 1, skipping levels missing
	 * from config. It stops at the first level where the point lands strictly inside the view;
	 * level 0 is never tried. If that is the current level, nothing changes. Skipped within 2 s of
	 * a touch.
	 */
	public void zoomToPoint(double x, double y)
	{
		if (userIsInteracting == true)
			return;
		try
		{
			double scaleX;
			double scaleY;
			double zoomX = x - getCenter().getCoordX();
			double zoomY = y - getCenter().getCoordY();

			for (int currentZoomlevel = getZoomlevel(); currentZoomlevel > 0; currentZoomlevel--)
			{
				ZoomlevelConfiguration zoom;
				zoom = config.getZoomlevel(currentZoomlevel);

				if (zoom == null)
					continue;
				else
				{
					scaleX = 1.0d * zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;
					scaleY = 1.0d * zoom.numberOfTilesY * zoom.tilePixelHeight / zoom.realHeight;
				}

				// For example, a point 800 units east in a 1000 px view lands at pixel 900 at 0.5
				// px per unit, which is inside. At 1 px per unit it lands at 1300, which is
				// outside.
				double deltaX = zoomX * scaleX;
				double deltaY = zoomY * scaleY;

				// The forward rotation maps the map offset onto the screen. The zoom-to-location
				// methods use the inverse.
				double pX = RotatableLayer.getRotatedX(deltaX, deltaY, this.getMapRotation());
				double pY = RotatableLayer.getRotatedY(deltaX, deltaY, this.getMapRotation());

				deltaX = pX;
				deltaY = pY;

				final int pixelX = (int) (getWidth() / 2 + deltaX);
				final int pixelY = (int) (getHeight() / 2 + deltaY);

				boolean xInScreen = (pixelX > 0 && pixelX < getWidth());
				boolean yInScreen = (pixelY > 0 && pixelY < getHeight());
				boolean pointInScreen = xInScreen && yInScreen;

				MDVLogger.v("MapView", "Zooming to point: " + (pointInScreen && currentZoomlevel != getZoomlevel()) + " level: " + currentZoomlevel
						+ " pixelX: " + pixelX + " pixelY" + pixelY + " deltaX: " + deltaX + " deltaY: " + deltaY);

				if (pointInScreen && currentZoomlevel == getZoomlevel())
					break;

				if (pointInScreen && currentZoomlevel != getZoomlevel())
				{
					setViewport(getCenter(), currentZoomlevel);
					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MDVLogger.e("MapView", "zoomToRoute failed", e);
		}
	}

}

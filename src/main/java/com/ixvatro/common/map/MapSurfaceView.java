package com.ixvatro.common.map;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;

import com.ixvatro.common.map.layer.GISVectorLayer;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.MapConfiguration.ZoomlevelConfiguration;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.touchHandler.MapViewTouchHandler;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@TargetApi(11)
public class MapSurfaceView extends SurfaceView implements IMapView, MainLoop.HeartbeatListener, GlobalDataManager.CurrentOdvListener, Runnable {	
	public interface MapActionListener {
		void onZoomlevelChanged(MapSurfaceView mapView, int zoomlevel);
		/**This callback will be fired whenever the the available levels for the map changed or have been rediscovered.*/
		void onAvailableLevelsUpdated(MapSurfaceView mapView, ArrayList<Integer> availableZoomLevels);
		boolean onContextMenuShown(MapSurfaceView mapView, Odv currentMapCenter, double x, double y);
	}
	
	public class MapViewPort {
		public Odv center;
		public int zoomLevel;
		public MapViewPort(Odv center, int zoomlevel) {
			this.center = center;
			this.zoomLevel = zoomlevel;
		}
	}
	
	// --- A surfaceholder is necessary to be able to draw ------------
	private Thread updateThread = null;
	private SurfaceHolder surfaceHolder = null;
	// ----------------------------------------------------------------

	// this is a generic coordinate object, containing all the important information
	// for coordinate transformations required by layers
	private Odv center = new Odv();

	// all layers which are drawn when calling updateViewport will be
	// added to this array
	private final List<RotatableLayer> layers = new CopyOnWriteArrayList<RotatableLayer>();
	
	private float rotation = 0; // in degrees
	
	private final Point rotationCenter = null;

	// Touch handler
	private MapViewTouchHandler touchHandler = null;

	// the current zoomLevel of the tiled background layer
	private int zoomlevel = AppConfig.getInstance().Map_InitZoomlevel;

	private GestureDetector gestureDetector = null;

	private boolean inScrollingMode = false;

	private int structuralLevel = 0;
	
	private boolean navigationMode = false;

	private boolean userIsInteracting = false;
	public Handler interactionHandler = null;
	public double mapBorders[] = null;
	private final Runnable runnable = new Runnable() {		
		@Override
		public void run() {
			userIsInteracting = false;
			MDVLogger.d("MapSurfaceView", "user is interacting=false");
		}
	};

	// last scroller position of a running fling, -1 if none
	int prevFlingX = -1;
	int prevFlingY = -1;
	// incremented on every fling so runnables of an earlier fling can stop
	private int flingGeneration = 0;

	private boolean isRunning = false;

	private final RunningAverage fps = new RunningAverage(25);
	
	@Override
	public final int getZoomlevel() {
		return zoomlevel;
	}

	/** Flags if the map was moved since the last update (don't notify layers if false) */
	private boolean hasMoved;
	
	/**The listener for broadcasting events which are map related.*/
	private MapActionListener listener;
	
	/**Indicates that the route is being moved*/
	private boolean movingRoute;
	
	private ILayer exclusiveTouchEventsLayer;

	/**Can be used for external components to inform layers to repaint.*/
	private boolean needsRepaint;

	private MapViewPort currentViewPort;

	private boolean isMapRotationEnabled;

	private MapConfiguration config;

	public MapSurfaceView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.surfaceHolder = getHolder();
		this.isMapRotationEnabled = AppConfig.getInstance().Map_RotateToBearing; 
		this.initTouchHandler();
		this.interactionHandler = new Handler();
	}

	public MapSurfaceView(Context context, AttributeSet attrs, MapConfiguration config, boolean useDefaultTouchHandler) {
		super(context, attrs);
		this.surfaceHolder = getHolder();
		this.config = config;
		this.isMapRotationEnabled = AppConfig.getInstance().Map_RotateToBearing;

		// ----------------- SETUP TOUCH HANDLER -------------------
		if (useDefaultTouchHandler) {
			this.initTouchHandler();
			this.interactionHandler = new Handler();
			// -------------------------------------------------------------
		}
	}

	public MapSurfaceView(Context context, MapConfiguration config, boolean useDefaultTouchHandler) {
		super(context);
		this.surfaceHolder = getHolder();
		this.config = config;
		this.isMapRotationEnabled = AppConfig.getInstance().Map_RotateToBearing;

		// ----------------- SETUP TOUCH HANDLER -------------------
		if (useDefaultTouchHandler) {
			this.initTouchHandler();
			this.interactionHandler = new Handler();
			// -------------------------------------------------------------
		}
	}
	
	/**Blocks touch events for all layer except for the one provided.
	 * The provided layer will receive all touch events.
	 * Please set state to false, if you want to remove the exclusive
	 * touch event access again.*/
	public void acquireExclusiveTouchEventLock(boolean state, ILayer touchingLayer) {
		movingRoute = state;
		
		// reset layer
		if (!state) {
			exclusiveTouchEventsLayer = null;
		}
		else {
			exclusiveTouchEventsLayer = touchingLayer;
		}
	}

	/**Inserts a layer at the given index of the layers-array.
	 * */
	public void addLayer(int index, RotatableLayer layer) {
		if (isMapRotationEnabled) {
			layer.setRotation(rotation);
		}
		 layers.add(index,layer);
	}
	
	public void addLayer(RotatableLayer layer) {
		if (isMapRotationEnabled) {
			layer.setRotation(rotation);
		}
		
		layers.add(layer);
	}
	
	/**
	 * Call this when there is a reason to assume that the available levels in the map have changed.
	 * A reason can be
	 * - structural levels were toggled
	 * - a map layer was toggled
	 * - map has moved
	 * - ...
	 * This method will check available levels for all layers and the zoomLevel configuration and inform the
	 * listener about all available layers.
	 * */
	protected void checkAvailableLevels() {
		ArrayList<Integer> availableLevels = this.getAvailableLevels();
		if (this.listener != null) {
			this.listener.onAvailableLevelsUpdated(this, availableLevels);
		}
	}

	@Override
	public void fling(float velocityX, float velocityY) {
		this.prevFlingX = -1;
		this.prevFlingY = -1;
		this.inScrollingMode = true;
		final int generation = ++this.flingGeneration;
		final Handler handler = new Handler();
		final Scroller scroller = new Scroller(getContext());
		// Each fling starts at scroller position 0,0 and is clamped to plus or minus 500 pixels
		// per axis, so one fling can move the view at most 500 pixels in each direction.
		scroller.fling(0, 0, (int) velocityX, (int) velocityY, -500, 500, -500, 500);
		// One callback is posted for every 30 ms of fling duration, plus one for step zero. For
		// example, a 1500 ms fling posts 51 runnables, with indices 0 to 50.
		final int runnables = scroller.getDuration() / 30;

		// one runnable per 30 ms step of the fling animation
		for (int i = 0; i <= runnables; ++i) {
			class FlingRunnable implements Runnable {
				int index = 0;

				public FlingRunnable(int index) {
					this.index = index;
				}

				@Override
				public void run() {
					if (generation != MapSurfaceView.this.flingGeneration) {
						return;
					}
					if (this.index == 0) {
						MapSurfaceView.this.setMoving(true);
					}
					// A touch event clears inScrollingMode. The remaining posted runnables then
					// stop the move without scrolling further.
					if (!MapSurfaceView.this.inScrollingMode) {
						handler.removeCallbacks(this);
						MapSurfaceView.this.setMoving(false);
					} else {
						if (scroller.computeScrollOffset()) {
							if (MapSurfaceView.this.prevFlingX != -1) {
								// The delta is the previous position minus the current one, so the
								// map moves against the finger direction. The first tick only
								// records a position, because prevFlingX is still -1 then.
								int deltaX = MapSurfaceView.this.prevFlingX - scroller.getCurrX();
								int deltaY = MapSurfaceView.this.prevFlingY - scroller.getCurrY();
								if (Math.abs(deltaX) > 0 || Math.abs(deltaY) > 0) {
									MapSurfaceView.this.moveViewByPixels(deltaX, deltaY);
								}
							}
							MapSurfaceView.this.prevFlingX = scroller.getCurrX();
							MapSurfaceView.this.prevFlingY = scroller.getCurrY();
						} else {
							handler.removeCallbacks(this);
							MapSurfaceView.this.prevFlingX = -1;
							MapSurfaceView.this.prevFlingY = -1;
						}
						// The last posted runnable ends the moving state even when the scroller
						// finished earlier. That way layers always get setMoving(false), and
						// checkAvailableLevels always runs.
						if (this.index == runnables) {
							MapSurfaceView.this.setMoving(false);
						}
					}
				}
			}
			handler.postDelayed(new FlingRunnable(i), i * 30);
		}
	}

	/**Use this method to free all resources known by this view.*/
	public void freeMemory() {
		for (ILayer layer : this.layers) {
			layer.reset();
		}
	}
	
	/**Returns a list of all zoomlevels where tiles are available.
	 * This is the union of all zoomlevels available in all layers.*/
	private ArrayList<Integer> getAvailableLevels() {
		ArrayList<Integer> availableLevels = new ArrayList<Integer>();
		for (ILayer layer : this.layers) {
			ArrayList<Integer> levelsOfLayer = layer.getAvailableLevels();
			for (int i=0; i<levelsOfLayer.size(); ++i) {
				if (!availableLevels.contains(levelsOfLayer.get(i))) {
					availableLevels.add(levelsOfLayer.get(i));
				}
			}
		}
		return availableLevels;
	}
	
	/**
	 * Determines the background color based on the map type.
	 * */
	private int determineBackgroundColor() {
		int colorID = AppConfig.getInstance().Map_TiledLayer_BackgroundColor;
		for (ILayer layer : this.layers) {
			if (layer instanceof TiledLayer) {
				if (((TiledLayer) layer).getMapType().equals("sat")) {
					colorID = AppConfig.getInstance().Map_TiledLayer_Satellite_BackgroundColor;
				}
				else if (((TiledLayer) layer).getMapType().equals("hyb")) {
					colorID = AppConfig.getInstance().Map_TiledLayer_Hybrid_BackgroundColor;
				}
			}
		}

		return colorID;
	}
	
	public final Odv getCenter() {
		return center;
	}
	
	public MapViewPort getCurrentViewPort() {
		return currentViewPort;
	}

	@Override
	public MapConfiguration getConfig() {
		return this.config;
	}

	public GestureDetector getGestureDetector() {
		return this.gestureDetector;
	}

	@Override
	public List<RotatableLayer> getLayers() {
		return this.layers;
	}
	
	public MapConfiguration getMapConfiguration() {
		return this.config;
	}
	
	/**
	 * Returns the map rotation in degrees.
	 * */
	public float getMapRotation() {
		return this.rotation;
	}

	public int getStructuralLevel() {
		return this.structuralLevel;
	}
	
	public MapViewTouchHandler getTouchHandler() {
		return this.touchHandler;
	}
	
	public boolean hasLayers() {
		return !this.layers.isEmpty();
	}

	@Override
	public boolean hasMoved() {
		return this.hasMoved;
	}

	public void initTouchHandler() {
		if (Build.VERSION.SDK_INT >= 5) {
			try {
				this.touchHandler = (MapViewTouchHandler) Class
						.forName("com.ixvatro.common.map.touchHandler.MapViewMultiTouchHandler").newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				this.touchHandler = (MapViewTouchHandler) Class.forName("com.ixvatro.common.map.touchHandler.MapViewSingleTouchHandler").newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.touchHandler.setMapView(this);
	}

	@Override
	public void invalidate() {
		this.needsRepaint = true;
		super.invalidate();
	}

	@Override
	public boolean isMapRotationEnabled() {
		return this.isMapRotationEnabled;
	}

	/**
	 * Returns true while the drawing thread is running.
	 * */
	public boolean isRunning() {
		return this.isRunning;
	}

	protected boolean isValidCoordinate(double coordX, double coordY) {
		return isValidCoordinate(coordX,coordY,this.zoomlevel);
	}
	
	protected boolean isValidCoordinate(double coordX, double coordY, int zoomLevel) {
		boolean isValid = true;
		if (this.config != null) {
			ZoomlevelConfiguration zoom = this.config.getZoomlevel(zoomLevel);
			if (zoom == null) {
				isValid = false;
			}
			else {
				// out of the range of the horizontal coordinates
				if (coordX<zoom.realOffsetX || coordX>zoom.realOffsetX+zoom.realWidth) {
					isValid = false;
				}
				// out of the range of the vertical coordinates
				if (coordY<zoom.realOffsetY || coordY>zoom.realOffsetY+zoom.realHeight) {
					isValid = false;
				}
			}
		}
		return isValid;
	}
	
	public boolean isValidCoordinate(Odv odv) {
		return isValidCoordinate(odv.getCoordX(), odv.getCoordY(), this.zoomlevel);
	}
	
	/** Determines the height of this view */
	private int measureHeight(int measureSpec, int fallBackSize) {
		int result;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = Integer.MAX_VALUE;
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/** determines the width of this view */
	private int measureWidth(int measureSpec) {
		int result;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = Integer.MAX_VALUE;
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	@Override
	public void moveView(double deltaX, double deltaY) {
		// A move is applied only if the new center lies strictly inside mapBorders, or if no
		// borders are set, and only if the delta is non-zero. This keeps updateAllLayers from
		// running when there is no change.
		if (checkBorder(this.center.getCoordX()+deltaX, this.center.getCoordY()+deltaY) && (deltaX != 0 || deltaY != 0)) {
			Log.e("KA", "X:" + this.center.getCoordX() + " Y:" + this.center.getCoordY());
			this.center.setCoordX(this.center.getCoordX() + deltaX);
			this.center.setCoordY(this.center.getCoordY() + deltaY);
			this.updateAllLayers();
			this.needsRepaint = true;
		}
	}

	public boolean checkBorder(double x, double y) {
		// mapBorders is read as left, top, right, bottom, which is indices 0 to 3 in world
		// coordinates. The bounds are exclusive.
		return (this.mapBorders != null && x > this.mapBorders[0] && x < this.mapBorders[2]
				&& y > this.mapBorders[1] && y < this.mapBorders[3]) || (this.mapBorders == null);
	}

	@Override
	public void moveViewByPixels(double deltaX, double deltaY) {
		if (getConfig() != null) {
			ZoomlevelConfiguration zoom = this.getConfig().getZoomlevel(this.getZoomlevel());
			if (zoom != null) {
				// factor is world units per screen pixel at the current zoom. For example, a
				// realWidth of 10000 over 4 tiles of 256 px gives about 9.77 units per pixel.
				double factor = zoom.realWidth / (zoom.numberOfTilesX * zoom.tilePixelWidth);
				if (this.isMapRotationEnabled()) {
					// The screen delta is rotated by the map rotation, so a drag moves along the
					// screen axes even when the map is turned.
					float alpha = (float) (this.getMapRotation() * Math.PI / 180);
					double dx = deltaX * Math.cos(alpha) - deltaY * Math.sin(alpha);
					double dy = deltaX * Math.sin(alpha) + deltaY * Math.cos(alpha);
					MDVLogger.v("MapRotation", "rot="+this.getMapRotation()+"/"+alpha+", dx="+dx+", dy="+dy);
					moveView(dx * factor, dy * factor);
				} else {
					moveView(deltaX * factor, deltaY * factor);
				}
			}
		}
	}
	
	@Override
	public void onHeartbeat(long timeSinceLastUpdate) {
		// notify all layers
		this.needsRepaint = true;
		
		boolean reallyNeedsRepaint = false;

		for (ILayer layer : this.layers) {
			layer.onHeartbeat(timeSinceLastUpdate);
			
			if (layer.needsRepaint()) {
				reallyNeedsRepaint = true;
			}
		}
		
		if (!reallyNeedsRepaint) {
			this.needsRepaint = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = super.onKeyDown(keyCode, event);
		if (!retValue && this.config != null) {
			// This assumes the current zoomlevel is configured. Otherwise it
			// throws a NullPointerException.
			ZoomlevelConfiguration zoom = this.config.getZoomlevel(this.zoomlevel);
			double factor = zoom.realWidth / (zoom.numberOfTilesX * zoom.tilePixelWidth);
			// The D-pad moves the view by 3 pixels' worth of world distance per key press.
			double step = factor * 3;
			
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) moveView(step, 0);
			else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) moveView(-step, 0);
			else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) moveView(0, -step);
			else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) moveView(0, step);	
			else {
				// Other keys go to the layers from topmost (last) to bottom. The first layer that
				// consumes the key ends the search.
				for (int i=this.layers.size()-1; i>=0; --i) {
					ILayer layer = layers.get(i);
					if (layer.onKeyDown(keyCode, event)) {
						return true;
					}
				}
			}	
		}
		return retValue;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		try {
			int width = measureWidth(widthMeasureSpec);
			int height = measureHeight(heightMeasureSpec, width);
	
			setMeasuredDimension(width, height);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onNewCurrentOdv(Odv newOdv) {
		// During navigation, position updates recenter the map unless the user has touched it
		// within the last 2 seconds. A copy of the Odv is used so the map center does not share an
		// object with the global data manager.
		if (this.navigationMode && !this.userIsInteracting) {
			// update the viewport according to the current odv stored in the global data manager
			// this is required to move the map in the desired direction during navigation
			this.setViewport(newOdv.copy());
		}
	}

	public void onPause() {
		for (ILayer layer : this.layers) {
			layer.setVisible(false);
		}
	}

	public void onResume() {
		for (ILayer layer : this.layers) {
			layer.setVisible(true);
		}
	}

	@Override
	protected void onSizeChanged(int viewWidth, int viewHeight, int oldW, int oldH) {
		super.onSizeChanged(viewWidth, viewHeight, oldW, oldH);
		// A 0x0 size comes from a view that is not laid out yet. Passing it to the layers would
		// give them a zero size and a rotation center at the origin.
		if (viewWidth == 0 && viewHeight == 0) {
			return;
		}
		for (ILayer layer : this.layers) {
			layer.setSize(getWidth(), getHeight());
			// rotationCenter is final and null, so layers always rotate around the view's middle.
			if (this.rotationCenter == null) {
				layer.setRotationCenter(getWidth()/2, getHeight()/2);
			} else {
				layer.setRotationCenter(this.rotationCenter.x, this.rotationCenter.y);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		
		// Any touch cancels a running fling or smooth scroll.
		this.inScrollingMode = false;

		this.userIsInteracting = true;

		if(this.interactionHandler != null) {
			this.interactionHandler.removeCallbacks(this.runnable);
			// The interaction flag is reset 2 s after the last touch. Removing the pending
			// callback first restarts that timeout on every event.
			this.interactionHandler.postDelayed(this.runnable, 2000);
		}

		if (this.movingRoute) {
			// movingRoute is true only while an exclusive layer is set through
			// acquireExclusiveTouchEventLock. All touches then go to that layer only, and skip the
			// gesture detector and the touch handler.
			this.exclusiveTouchEventsLayer.onTouchEvent(event);
			this.updateAllLayers();
			result = true;
		}
		else {
			if (this.gestureDetector != null && this.gestureDetector.onTouchEvent(event)) {
				result = true;
			}
			else {
				boolean requiresUpdate = false;
				// children layers
				for (int i=this.layers.size()-1; i>=0; --i) {
					ILayer layer = layers.get(i);
				    result = layer.onTouchEvent(event);
				    if (result) {
				    	requiresUpdate = true;
				    	break;
				    }
				}
				
			    // android internals / touchHandler
				if (this.touchHandler != null) {
						// This overwrites the layer result. requiresUpdate still remembers that a
						// layer consumed the event.
						result = this.touchHandler.onTouchEvent(event);
						if (result) {
							requiresUpdate = true;
						}
				}

				
				// ---- update all layers
				if (requiresUpdate) {
					this.updateAllLayers();
				}

				result = super.onTouchEvent(event) || requiresUpdate;
			}
		}
		return (result);
	}

	@Override
	public void onUpdatesStopped() {
	}
	
	public void pauseDrawing() {
		this.isRunning = false;
		
		if (this.updateThread != null) {
			boolean isRetrying = true;
			// join is retried until it completes, so this call blocks until the draw loop has seen
			// isRunning == false and exited.
			while (isRetrying) {
				try {
					this.updateThread.join();
					isRetrying = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/** removes a layer from the children */
	public void removeLayer(ILayer layer) {
		this.layers.remove(layer);
	}	

	public void resumeDrawing() {
		this.isRunning = true;

		// ---------- startup thread ----------------------
		this.updateThread = new Thread(this);
		this.updateThread.start();
		// ------------------------------------------------

		this.needsRepaint = true;
	}

	public void rotateSmoothlyTo(final float degree) {
		final Handler handler = new Handler();
		final Runnable rotator = new Runnable() {
			
			@Override
			public void run() {
				// This steps 6 degrees every 10 ms until the target is within 6 degrees, then
				// snaps to it. setMapRotation ignores changes of 5 degrees or less, so the step
				// has to be larger than 5.
				if (!MapSurfaceView.this.isMapRotationEnabled && Math.abs(rotation - degree) > 6) {
					return;
				}
				if (rotation < degree-6) {
					MapSurfaceView.this.setMapRotation(rotation + 6);
					handler.postDelayed(this, 10);
				}
				else if (rotation > degree+6) {
					MapSurfaceView.this.setMapRotation(rotation - 6);
					handler.postDelayed(this, 10);
				}
				else {
					// finally set the rotation
					rotation = degree;
					for (ILayer layer : layers) {
						layer.setRotation(rotation);
					}
					MapSurfaceView.this.needsRepaint = true;
				}
			}
		};
		handler.post(rotator);
	}
	
	/**
	 * This is our thread which updates the surface. The function looks a
	 * bit complicated but it is really simple. First I make sure that the
	 * surface is valid. If not don't draw.
	 * 
	 * Then we will get a canvas object and draw on it what we have to draw.
	 * When we are done with drawing we will release the canvas and leave the
	 * function. Surfaceflinger will know by this that it now can display the
	 * canvas contents.
	 * */
	@Override
	public void run() {
		Canvas canvas;
		long timestamp = 0;
		long diff = 0;

		while (this.isRunning) {
			int backgroundColor = this.determineBackgroundColor();

			// The loop draws only on a valid surface when a repaint is pending. Otherwise it polls
			// every 25 ms instead of spinning.
			if (this.surfaceHolder.getSurface().isValid() && this.needsRepaint) {
				diff = System.currentTimeMillis() - timestamp;
				timestamp = System.currentTimeMillis();

				try {
					canvas = this.surfaceHolder.lockCanvas();
					canvas.drawColor(backgroundColor);
					// --- BELONGS TO DEBUGGING ----
					Thread.sleep(10);

					// ---- draw all layers ----
					drawLayers(canvas);

					// quit lock
					this.surfaceHolder.unlockCanvasAndPost(canvas);
				}
				catch (Exception ex) {
					// Any failure while locking or drawing, for example a null canvas once the
					// surface is gone, stops the draw thread for good until resumeDrawing is
					// called.
					this.isRunning = false;
				}
				
				if (diff > 0) {
					// The frame rate in frames per second comes from the gap between frames. For
					// example, 40 ms gives 25.
					this.fps.addValue(1000 / diff);
				}
			} else {
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	protected void drawLayers(Canvas canvas) {
		try {
			// All layers are drawn first and all tooltips after, so tooltips are never hidden by a
			// layer painted later.
			for (ILayer layer : this.layers) {
				if (layer.isVisible() && canvas != null) {
					long timestamp = System.currentTimeMillis();
					layer.drawLayer(canvas);
				}
			}

			for (ILayer layer : this.layers) {
				if (layer.isVisible() && canvas != null) {
					layer.drawTooltips(canvas);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void scrollSmoothlyTo(final double x, final double y) {
		this.inScrollingMode = true;
		final Handler handler = new Handler();
		
		class Scroller implements Runnable {
			final int MAX_STEPS = 50;
			double metersPerStepX = 10;
			double metersPerStepY = 10;
			int steps = 0;
			int index = 0;

			public Scroller() {
				double diffX = Math.abs(x-center.getCoordX());
				double diffY = Math.abs(y-center.getCoordY());
				// The number of steps is based on 10 world units per step on the longer axis,
				// capped at 50. The step size is then spread evenly. If the target is less than 10
				// units away on both axes, steps is 0. The divisions then give NaN or infinity,
				// but run() exits at once.
				this.steps = (int) Math.max(diffX/this.metersPerStepX, diffY/this.metersPerStepY);
				this.steps = Math.min(this.steps, this.MAX_STEPS);
				this.metersPerStepX = diffX/this.steps;
				this.metersPerStepY = diffY/this.steps;
			}
			
			@Override
			public void run() {
				if (this.index < this.steps) {
					double newX = 0;
					if (center.getCoordX() < x) {
						newX = center.getCoordX() + this.metersPerStepX;
					} else {
						newX = center.getCoordX() - this.metersPerStepX;
					}

					double newY = 0;
					if (center.getCoordY() < y) {
						newY = center.getCoordY() + this.metersPerStepY;
					} else {
						newY = center.getCoordY() - this.metersPerStepY;
					}

					this.index++;
					// setViewport(x, y) ignores coordinates outside the current zoom level's
					// extent. A step there does not move the center.
					MapSurfaceView.this.setViewport(newX, newY);
					
					int time = 5;
					// The first 30% and the last 20% of the steps wait 25 ms and the middle waits
					// 5 ms. This makes the scroll ease in and ease out.
					if (this.index < 0.3*this.steps || this.index > 0.8*this.steps) {
						time = 25;
					}
					
					if (MapSurfaceView.this.inScrollingMode) {
						handler.postDelayed(this, time);
					}
					else {
						handler.removeCallbacks(this);
					}
				}
				else {
					handler.removeCallbacks(this);
				}
			}

		};
		handler.post(new Scroller());
	}

	public void setGestureDetector(GestureDetector detector) {
		this.gestureDetector = detector;
	}

	@Override
	public void setHasMoved(boolean moved) {
		this.hasMoved = moved;
	}

	public void setMapActionListener(MapActionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Sets the MapConfiguration for the view and passes it on to all layers.
	 * */
	public void setMapConfiguration(MapConfiguration mapConfig) {
		this.config = mapConfig;
		for (RotatableLayer layer : this.layers) {
			layer.setMapConfig(mapConfig);
		}
	}

	public void setMapRotation(final float degree) {
		if (this.isMapRotationEnabled) {
			final float diffRot = Math.abs(rotation - degree);
			// Rotation changes of 5 degrees or less are ignored, which limits repaints from small
			// bearing jitter.
			if (diffRot > 5) {
				MDVLogger.v("MapView", "Rotation=" + degree + ", diff=" + diffRot);
				this.rotation = degree;
				for (ILayer layer : this.layers) {
					layer.setRotation(degree);
				}
				this.needsRepaint = true;
			}
		}
	}

	public void setMapRotationEnabled(boolean enabled) {
		this.isMapRotationEnabled = enabled;
	}

	@Override
	public void setMoving(boolean moving) {
		for (ILayer layer : this.getLayers()) {
			layer.setMoving(moving);
		}
		if (!moving) {
			this.checkAvailableLevels();
		}
	}

	/**
	 * The MapView behaves as if it gets updates from a positioning engine in
	 * this mode. It will register itself as location listener at the
	 * GlobalDataManager.
	 * */
	public void setNavigationMode(boolean state) {
		this.navigationMode = state;
		
		if (state) {
			// Long.MAX_VALUE is passed to startLocationListeners together with this view.
			GlobalDataManager.getInstance().startLocationListeners(this, Long.MAX_VALUE);
		}
		else {
			GlobalDataManager.getInstance().removeLocationListener(this);
		}
	}
	
	@Override
	public void setScaleFactor(double s, double x, double y) {
		for (ILayer layer : this.layers) {
			layer.setScaleFactor((float) s);
			// The value -1 for both x and y means that no zoom center is given, so only the scale
			// is applied.
			if (x != -1 && y != -1) {
				layer.setZoomCenter((int) x, (int) y);
			}
		}
	}

	public void setStructuralLevel(int level) {
		this.structuralLevel = level;
		for (RotatableLayer layer : this.layers) {
			if (layer instanceof GISVectorLayer) {
				((GISVectorLayer) layer).setLevelFilter(level);
			}
		}
	}

	public boolean setViewport(double x, double y) {
		boolean retValue = false;
		if (getConfig() != null) {
			if (isValidCoordinate(x, y)) {
				MDVLogger.d("MapView", "Set center " + x + "," + y);
				Odv mapCenter = new Odv();
				mapCenter.setCoords(x, y);
				mapCenter.setType(Odv.TYPE_ODV_COORD);
				this.setViewport(mapCenter);
				retValue = true;
			}
		}
		return retValue;
	}

	public boolean setViewport(double x, double y, int zoomLevel) {
		boolean retValue = false;
		if (getConfig() != null) {
			if (isValidCoordinate(x, y, zoomLevel)) {
				MDVLogger.d("MapView", "Set center " + x + "," + y);
				Odv mapCenter = new Odv();
				mapCenter.setCoords(x, y);
				mapCenter.setType(Odv.TYPE_ODV_COORD);
				this.setViewport(mapCenter,zoomLevel);
				retValue = true;
			} else {
				MDVLogger.w("MapView", "Coordinates invalid: " + x + "," + y);
			}						
		}

		return retValue;
	}

	/**
	 * A viewport defines which part of the map is the center of the displaying
	 * area. The zoom level is kept as it is.
	 */
	public void setViewport(Odv center) {
		if (getConfig() != null) {
	
			this.needsRepaint = true;
	
			this.center = center;
	
			// -1 marks a viewport whose zoom level was left as it was.
			this.currentViewPort = new MapViewPort(center, -1);
	
			this.updateAllLayers();
	
			MDVLogger.d("MapView", "Viewport updated.");
		}
	}
	
	/**
	 * A viewport defines which part of the map is the center of the displaying
	 * area and which zoomLevel is used for this. If the zoomLevel is configured,
	 * the onZoomlevelChanged will be notified.
	 */
	public void setViewport(Odv center, int zoomLevel) {
		if (getConfig() != null) {
			this.needsRepaint = true;

			this.center = center;
			ZoomlevelConfiguration zoom = this.config.getZoomlevel(zoomLevel);
			// Unconfigured levels leave the zoom level unchanged, but the center is still applied
			// and the viewport still records the requested level.
			if (zoom != null) {
				this.zoomlevel = zoomLevel;
				if (this.listener != null) {
					this.listener.onZoomlevelChanged(this, this.zoomlevel);
				}
			}
			this.currentViewPort = new MapViewPort(center, zoomLevel);

			this.updateAllLayers();

			MDVLogger.d("MapView", "Viewport updated.");
		}
	}
	
	public void setZoomlevel(int level) {
		if (getConfig() != null && this.getZoomlevel() != level) {
			this.setViewport(this.center, level);
		}
	}

	public boolean showContextMenu(Odv odv, double x, double y) {
		boolean result = false;

		if (this.listener != null) {
			result = this.listener.onContextMenuShown(this, odv, x, y);
		}

		return result;
	}
	
	public void turnRotationOff() {
		final Handler handler = new Handler();
		final Runnable rotator = new Runnable() {
			
			@Override
			public void run() {
				// This turns toward 0 in steps of 6 degrees, then disables rotation. Rotation must
				// still be enabled while the animation runs, or setMapRotation would do nothing.
				if (rotation < -6) {
					MapSurfaceView.this.setMapRotation(rotation + 6);
					handler.postDelayed(this, 10);
				}
				else if (rotation > 6) {
					MapSurfaceView.this.setMapRotation(rotation - 6);
					handler.postDelayed(this, 10);
				}
				else {
					// finally set the rotation
					rotation = 0;
					for (ILayer layer : layers) {
						layer.setRotation(rotation);
					}
					MapSurfaceView.this.isMapRotationEnabled = false;
					MapSurfaceView.this.needsRepaint = true;
				}
			}
		};
		handler.post(rotator);

	}

	public void turnRotationOn() {
		this.isMapRotationEnabled = true;
	}
	
	/** refresh all layers used in the view */
	public void updateAllLayers() {
		for (ILayer layer : this.layers) {
			layer.updateViewport(center, zoomlevel);
			layer.setNeedsRepaint();
		}
		
		// let the world know that we might have new levels
		if (this.listener != null) {
			// Every viewport change notifies the listener with a fresh union of levels from all
			// layers.
			this.listener.onAvailableLevelsUpdated(this, this.getAvailableLevels());
		}
	}
	
	@Override
	public void zoomIn() {
		if (this.config != null) {
			int level = this.zoomlevel + 1;
			ZoomlevelConfiguration zoomConfig = this.config.getZoomlevel(level);
			if (zoomConfig != null) {
				MDVLogger.v("MapView", "Zooming in...");
				this.setViewport(center, level);
				MDVLogger.d("MapView", "Zoom level is now: " + level);
			}
	
			this.needsRepaint = true;
		}
	}
	
	/**
	 * Zooms to the coordinates that correspond to the position of the screen
	 * that has been touched in pixels. The difference in pixels is used
	 * to calculate the offset.
	 * */
	@Override
	public void zoomInToLocation(float touchedX, float touchedY) {
		ZoomlevelConfiguration config = null;
		if (this.config != null) {
			config = this.config.getZoomlevel(this.zoomlevel);
		}
		
		if (config != null) {
			// factorX and factorY are screen pixels per world unit, which is the inverse of the
			// factor used in moveViewByPixels.
			double factorX = ((1.0 * config.numberOfTilesX * config.tilePixelWidth) / config.realWidth);
			double factorY = ((1.0 * config.numberOfTilesY * config.tilePixelHeight) / config.realHeight);
			
			// shift up more than touched position as the screen is blocked by finger
			int shift = 25;

			int x = (int) touchedX;
			int y = (int) touchedY - shift;
			
			int offX = x - getWidth() / 2;
			int offY = y - getHeight() / 2;

			// The touch offset from the view center is rotated back by the map rotation, so the
			// offset is in unrotated map axes before it is scaled to world units.
			int rotatedX = (int) RotatableLayer.getRotatedX(offX, offY, -this.getMapRotation());
			int rotatedY = (int) RotatableLayer.getRotatedY(offX, offY, -this.getMapRotation());
			offX = rotatedX;
			offY = rotatedY;
			
			x = getWidth() / 2 + offX;
			y = getHeight() / 2 + offY;
			
			int tmpX = x - getWidth() / 2;
			int tmpY = y - getHeight() / 2;

			double realDiffX = (tmpX * 1.0) / factorX;
			double realDiffY = (tmpY * 1.0) / factorY;

			double realX = center.getCoordX() + realDiffX;
			double realY = center.getCoordY() + realDiffY;
	
			// If zoomlevel + 1 is not configured, or the point is outside its extent, setViewport
			// only logs a warning and nothing changes.
			this.setViewport(realX, realY, zoomlevel + 1);
		} else {
			this.zoomIn();
		}
	}
	
	
	@Override
	public void zoomOutFromLocation(float touchedX, float touchedY) {
		
		ZoomlevelConfiguration config = null;
		if (this.config != null) {
			config = this.config.getZoomlevel(this.zoomlevel);
		}
		
		if (config != null) {
			double factorX = ((1.0 * config.numberOfTilesX * config.tilePixelWidth) / config.realWidth);
			double factorY = ((1.0 * config.numberOfTilesY * config.tilePixelHeight) / config.realHeight);
			
			// shift up more than touched position as the screen is blocked by finger
			int shift = 25;
			
			int x = (int) touchedX;
			int y = (int) touchedY - shift;
			
			int offX = x - getWidth() / 2;
			int offY = y - getHeight() / 2;
			
			int rotatedX = (int) RotatableLayer.getRotatedX(offX, offY, -getMapRotation());
			int rotatedY = (int) RotatableLayer.getRotatedY(offX, offY, -getMapRotation());
			offX = rotatedX;
			offY = rotatedY;
			
			x = getWidth() / 2 + offX;
			y = getHeight() / 2 + offY;
			
			int tmpX = x - getWidth() / 2;
			int tmpY = y - getHeight() / 2;

			double realDiffX = (tmpX * 1.0) / factorX;
			double realDiffY = (tmpY * 1.0) / factorY;

			double realX = center.getCoordX() + realDiffX;
			double realY = center.getCoordY() + realDiffY;
	
			this.setViewport(realX, realY, zoomlevel - 1);
		} else {
			this.zoomOut();
		}
	}
	
	@Override
	public void zoomOut() {
		boolean canZoomOut = true;
		if (this.config != null) {
			// Map_MaxZoomLevel acts as the lowest level allowed when zooming out. -1 disables the
			// limit.
			if (AppConfig.getInstance().Map_MaxZoomLevel != -1 && AppConfig.getInstance().Map_MaxZoomLevel > this.zoomlevel - 1) {
				canZoomOut = false;
			}
			if (canZoomOut) {
				int level = this.zoomlevel - 1;
				ZoomlevelConfiguration zoomConfig = this.config.getZoomlevel(level);
				if (zoomConfig != null) {
					MDVLogger.v("MapView", "Zooming out...");
					this.setViewport(center, level);
					MDVLogger.d("MapView", "Zoom level is now: " + level);
				}
		
				this.needsRepaint = true;
			}
		}
	}

	/**Changes the zoom level and viewport so that the given line is completely visible in the map.
	 */
	public void zoomToLine(Line line) {
		zoomToLine(line, this.getWidth(), this.getHeight());
	}
	
	/**Changes the zoom level and viewport so that the given line is completely visible in the map.
	 */
	public void zoomToLine(Line line, int mapWidth, int mapHeight) {
		Rect boundingBox = line.getBoundingBox();

		// determine the size of the route bounding box in pixels
		// if the bounding box is small enough to fit into the view, then center the map at the center of the bounding box, otherwise choose the largest possible zoom level
		ArrayList<Integer> zoomlevels = new ArrayList<Integer>(this.getMapConfiguration().getZoomlevels().keySet());
		// This assumes that getZoomlevels().keySet() iterates in ascending order, so it tries from
		// the last (most detailed) level downward and picks the first one where the box fits.
		for (int i=this.getMapConfiguration().getNumberOfZoomlevels()-1; i>=0; --i) {
			ZoomlevelConfiguration zoomLevel = this.getMapConfiguration().getZoomlevel(zoomlevels.get(i));
			
			int widthInPixels = (int) (zoomLevel.getPixelToWorldFactorX()*Math.abs(boundingBox.right-boundingBox.left));
			int heightInPixels = (int) (zoomLevel.getPixelToWorldFactorY()*Math.abs(boundingBox.bottom-boundingBox.top));
			// The box must leave 10 px of horizontal margin and 50 px of vertical margin inside
			// the map.
			boolean isWidthInBounds = widthInPixels<mapWidth-10;
			boolean isHeightInBounds = heightInPixels<mapHeight-50;
			if (isWidthInBounds && isHeightInBounds){
				int x = boundingBox.left+(boundingBox.right-boundingBox.left)/2;
				// top minus bottom allows for a box whose top is larger than its bottom in world
				// coordinates. The vertical center is computed either way.
				int y = boundingBox.bottom+(boundingBox.top-boundingBox.bottom)/2;
				
				this.setViewport(x, y, zoomLevel.zoomlevelIndex);
				
				this.updateAllLayers();
				// leave here
				break;
			}
		}
		
	}

	/**Changes the zoom level so that the whole trip is visible in the map.
	 */
	public void zoomToRoute(Trip trip) {
		zoomToRoute(trip, this.getWidth(), this.getHeight());
	}
	
	/**Changes the zoom level so that the whole trip is visible in the map.
	 * If no zoom level fits, the map is centered at the origin of the trip.
	 */
	public void zoomToRoute(Trip trip, int mapWidth, int mapHeight) {
		if (this.getMapConfiguration() != null) {
			boolean changedZoom = false;

			Rect boundingBox = trip.getBoundingBox();

			// determine the size of the route bounding box in pixels
			// if the bounding box is small enough to fit into the view, then center
			// the map at the center of the bounding box, otherwise choose the largest
			// possible zoom level
			ArrayList<Integer> zoomlevels = new ArrayList<Integer>(
					this.getMapConfiguration().getZoomlevels().keySet());
			for (int i = this.getMapConfiguration().getNumberOfZoomlevels() - 1; i >= 0; --i) {
				ZoomlevelConfiguration zoomLevel = this.getMapConfiguration().getZoomlevel(
						zoomlevels.get(i));
	
				int widthInPixels = (int) (zoomLevel.getPixelToWorldFactorX() * Math
						.abs(boundingBox.right - boundingBox.left));
				int heightInPixels = (int) (zoomLevel.getPixelToWorldFactorY() * Math
						.abs(boundingBox.bottom - boundingBox.top));
				boolean isWidthInBounds = widthInPixels < mapWidth - 10;
				boolean isHeightInBounds = heightInPixels < mapHeight - 50;
				if (isWidthInBounds && isHeightInBounds) {
					changedZoom = true;
	
					int x = boundingBox.left + (boundingBox.right - boundingBox.left) / 2;
					int y = boundingBox.bottom + (boundingBox.top - boundingBox.bottom) / 2;
	
					this.setViewport(x, y, zoomLevel.zoomlevelIndex);
	
					this.updateAllLayers();
					// leave here
					break;
				}
			}
	
			// The fallback to the trip origin keeps the current zoom level.
			if (!changedZoom && trip.getOrigin() != null && trip.getOrigin().hasValidCoordinates()) {
				Odv from = trip.getOrigin();
				this.setViewport(from.getCoordX(), from.getCoordY());
			}
		}
	}
	
	public void zoomToPoint(double x, double y) {
		if (!this.userIsInteracting) {
			try {
				double diffX = x - this.getCenter().getCoordX();
				double diffY = y - this.getCenter().getCoordY();

				// Levels are searched from the current one downward, stopping above 0. Level 0 is
				// never checked.
				for (int l=this.getZoomlevel(); l>0; --l) {
					ZoomlevelConfiguration zoom = this.config.getZoomlevel(l);
					if (zoom != null) {
						double factorX = ((1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth) / zoom.realWidth);
						double factorY = ((1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight) / zoom.realHeight);
	
						double deltaX = diffX * factorX;
						double deltaY = diffY * factorY;

						double px = RotatableLayer.getRotatedX(deltaX, deltaY, this.getMapRotation());
						double py = RotatableLayer.getRotatedY(deltaX, deltaY, this.getMapRotation());
						deltaX = px;
						deltaY = py;
						
						int x1 = (int) (this.getWidth() / 2 + deltaX);
						int y1 = (int) (this.getHeight() / 2 + deltaY);

						// The point counts as visible only when it falls strictly inside the view
						// bounds after being converted to pixels and rotated by the map rotation.
						boolean xIsVisible = x1 > 0 && x1 < this.getWidth();
						boolean yIsVisible = y1 > 0 && y1 < this.getHeight();
		
						boolean isVisible = xIsVisible && yIsVisible;
						
						MDVLogger.v("MapView", "Zooming to point: " + (isVisible && zoom.zoomlevelIndex != this.getZoomlevel()) + " level: "+zoom.zoomlevelIndex+" pixelX: "+x1+" pixelY"+y1+" deltaX: "+deltaX+" deltaY: "+deltaY);
						
						// if the point is visible but not at the current zoom level, then reduce the zoom level
						if (isVisible && zoom.zoomlevelIndex != this.getZoomlevel()) {
							this.setViewport(this.getCenter(), zoom.zoomlevelIndex);
							break;
						} else if (isVisible && zoom.zoomlevelIndex == this.getZoomlevel()) {
							break;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				MDVLogger.e("MapView", "zoomToRoute failed", ex);
			}
		}
	}
}

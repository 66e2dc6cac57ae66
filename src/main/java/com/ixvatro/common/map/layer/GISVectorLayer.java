/*
 * Keeps the loaded streets and areas for the current viewport. updateViewport, setSize and the end
 * of a move call loadObjects, which clears the sets and asks the GISObjectManager for the objects
 * within half the view's diagonal of the center. The manager hands objects back through
 * onNewAreaObjects and onNewLineObjects, which add them to the sets and post an invalidate to the
 * parent view. drawLayer projects each route to screen pixels using the rotation and scale factor,
 * fills the areas, strokes the streets, and then writes the street names on top. The sets are read
 * and written only under the layer's lock.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.map.layer.MapConfiguration.ZoomlevelConfiguration;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISHelper;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.gis.GISObjectManager;
import com.ixvatro.efa.gis.OrientatedPath;
import com.ixvatro.efa.gis.Street;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Draws the streets and areas of the GIS vector data (efa.gis) for the visible part of the map,
 * between a minimum and a maximum zoom level. Objects with a "LEVEL" attribute (an indoor level)
 * are drawn only when it equals the level filter; the levels found are the layer's available
 * levels.
 */
public class GISVectorLayer extends RotatableLayer implements GISObjectManager.GISObjectUpdateListener {

	/** GIS attribute holding the structural (indoor) level of an object. */
	public static final String ATTRIBUTE_LEVEL = "LEVEL";

	private final View parent;
	private final GISObjectManager gisManager;
	/**
	 * These sets keep objects in arrival order, which is the order they are drawn, and hold equal
	 * objects only once.
	 */
	private final Set<Street> streets = new LinkedHashSet<Street>();
	private final Set<Area> areas = new LinkedHashSet<Area>();
	/**
	 * center and zoomlevel are the viewport last set, while loadedCenter and loadedZoomlevel
	 * belong to the last load, so an unchanged viewport loads nothing. -1 means nothing has been
	 * loaded.
	 */
	private final Odv center = new Odv();
	private final Odv loadedCenter = new Odv();
	private int zoomlevel = -1;
	private int loadedZoomlevel = -1;
	/**
	 * Unbounded by default, so every zoom level is shown until the setters narrow the range.
	 */
	private int minVisibleZoomlevel = Integer.MIN_VALUE;
	private int maxVisibleZoomlevel = Integer.MAX_VALUE;
	private int levelFilter = 0;
	/**
	 * Set while the map is moving; loads wait until setMoving(false).
	 */
	private boolean moving = false;

	private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint streetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GISVectorLayer(Context context, View parent, MapConfiguration config, int style) {
		super(config);
		this.parent = parent;
		GISHelper.loadConfig();
		gisManager = new GISObjectManager(AppConfig.getInstance().Map_Name);

		areaPaint.setStyle(Paint.Style.FILL);
		streetPaint.setStyle(Paint.Style.STROKE);
		streetPaint.setStrokeJoin(Paint.Join.ROUND);
		streetPaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.DKGRAY);
		// The default text is 12 dp, converted to pixels with the display density; a style may
		// override it.
		textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
		if (style != 0) {
			// The attributes must be in ascending order of their ids.
			TypedArray a = context.obtainStyledAttributes(style, new int[] { android.R.attr.textSize, android.R.attr.textColor });
			// Values missing from the style keep the defaults set above.
			textPaint.setTextSize(a.getDimension(0, textPaint.getTextSize()));
			textPaint.setColor(a.getColor(1, Color.DKGRAY));
			a.recycle();
		}
	}

	public void setMinVisibleZoomlevel(int zoomlevel) {
		minVisibleZoomlevel = zoomlevel;
	}

	public void setMaxVisibleZoomlevel(int zoomlevel) {
		maxVisibleZoomlevel = zoomlevel;
	}

	/** Draws only objects of this structural level (and those without a level). */
	public void setLevelFilter(int level) {
		levelFilter = level;
		setNeedsRepaint(true);
	}

	private boolean isZoomlevelShown(int zoomlevel) {
		return zoomlevel >= minVisibleZoomlevel && zoomlevel <= maxVisibleZoomlevel;
	}

	/** Whether the object is on the filtered level; objects without a level are on every one. */
	boolean isOnFilteredLevel(GISObject object) {
		String level = object.getAttributes().get(ATTRIBUTE_LEVEL);
		if (level == null) {
			return true;
		}
		try {
			// For example, " 1 " matches filter 1 after trimming. A value that is not a number
			// counts as on every level, just like a missing one.
			return Integer.parseInt(level.trim()) == levelFilter;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	@Override
	public ArrayList<Integer> getAvailableLevels() {
		// The TreeSet sorts the levels and removes duplicates; for example, levels 1, -1, 1 give
		// [-1, 1].
		Set<Integer> levels = new TreeSet<Integer>();
		synchronized (this) {
			collectLevels(streets, levels);
			collectLevels(areas, levels);
		}
		return new ArrayList<Integer>(levels);
	}

	private static void collectLevels(Set<? extends GISObject> objects, Set<Integer> levels) {
		for (GISObject o : objects) {
			String level = o.getAttributes().get(ATTRIBUTE_LEVEL);
			if (level != null) {
				try {
					levels.add(Integer.parseInt(level.trim()));
				} catch (NumberFormatException e) {
					// not a level number
				}
			}
		}
	}

	@Override
	public void onNewAreaObjects(ArrayList<Area> newAreas) {
		// Null deliveries are ignored. New objects are added to those already loaded for the
		// current view.
		if (newAreas != null) {
			synchronized (this) {
				areas.addAll(newAreas);
			}
			repaint();
		}
	}

	@Override
	public void onNewLineObjects(ArrayList<Street> newStreets) {
		if (newStreets != null) {
			synchronized (this) {
				streets.addAll(newStreets);
			}
			repaint();
		}
	}

	private void repaint() {
		setNeedsRepaint(true);
		if (parent != null) {
			// postInvalidate may be called from any thread, so deliveries do not need to run on
			// the UI thread.
			parent.postInvalidate();
		}
	}

	/** Loads the objects around the center, unless they were loaded for this view already. */
	private void loadObjects() {
		double fx = getFactorX();
		double fy = getFactorY();
		// Nothing is loaded while moving, when the zoom level has no factor yet (0), outside the
		// visible zoom range, or when no draw classes are configured.
		if (moving || fx == 0 || fy == 0 || !isZoomlevelShown(zoomlevel)
				|| AppConfig.getInstance().Map_GIS_Line_DrawClasses == null
				|| AppConfig.getInstance().Map_GIS_Area_DrawClasses == null) {
			return;
		}
		// With the same zoom and center as the last load, the current objects are still valid.
		if (loadedZoomlevel == zoomlevel && loadedCenter.getCoordX() == center.getCoordX()
				&& loadedCenter.getCoordY() == center.getCoordY()) {
			return;
		}
		// These are recorded before the request, so a repeat call with the same view does not
		// start a second load.
		loadedZoomlevel = zoomlevel;
		loadedCenter.setCoords(center.getCoordX(), center.getCoordY());
		synchronized (this) {
			streets.clear();
			areas.clear();
		}
		// Half the diagonal covers the view at any rotation.
		double halfSize = Math.sqrt(viewScreenWidth * viewScreenWidth + viewScreenHeight * viewScreenHeight) / 2;
		// halfSize / fx gives world units, because toPath multiplies world offsets by fx to get
		// pixels. For example, a 600×800 view has a diagonal of 1000 and a halfSize of 500, and
		// with fx 2 the x radius is 250.
		gisManager.loadGISObjects(center, halfSize / fx, halfSize / fy, zoomlevel, this);
	}

	/**
	 * Each point's offset from the center is scaled from world units to pixels and rotated about
	 * the view center. When scaleFactor is not -1, it is also scaled about the zoom center. The
	 * first point starts the path, and the rest extend it.
	 */
	private Path toPath(Route route, Path path, double fx, double fy, int w, int h) {
		List<RoutePoint> points = route.getPoints();
		for (int i = 0; i < points.size(); i++) {
			RoutePoint rp = points.get(i);
			double dx = (rp.getX() - center.getCoordX()) * fx;
			double dy = (rp.getY() - center.getCoordY()) * fy;
			float px = (float) (w / 2 + getRotatedX(dx, dy, getRotation()));
			float py = (float) (h / 2 + getRotatedY(dx, dy, getRotation()));
			if (scaleFactor != -1) {
				px = zoomCenterX + (px - zoomCenterX) * scaleFactor;
				py = zoomCenterY + (py - zoomCenterY) * scaleFactor;
			}
			if (i == 0) {
				path.moveTo(px, py);
			} else {
				path.lineTo(px, py);
			}
		}
		return path;
	}

	@Override
	public void drawLayer(Canvas canvas) {
		double fx = getFactorX();
		double fy = getFactorY();
		// The repaint flag is cleared on this early return as well.
		if (canvas == null || fx == 0 || fy == 0 || !isZoomlevelShown(zoomlevel)) {
			setNeedsRepaint(false);
			return;
		}
		// Uses the size from setSize, with the canvas size as the fallback until a size is set.
		int w = viewScreenWidth > 0 ? viewScreenWidth : canvas.getWidth();
		int h = viewScreenHeight > 0 ? viewScreenHeight : canvas.getHeight();
		synchronized (this) {
			for (Area area : areas) {
				if (area.getRoute() == null || !GISHelper.shouldDraw(area) || !isOnFilteredLevel(area)) {
					continue;
				}
				Path path = toPath(area.getRoute(), new Path(), fx, fy, w, h);
				// Areas are closed polygons, so the last point is joined to the first.
				path.close();
				areaPaint.setColor(GISHelper.getColor(area));
				canvas.drawPath(path, areaPaint);
			}
			// Streets are stroked after the areas so that they lie above them.
			for (Street street : streets) {
				if (street.getRoute() == null || !GISHelper.shouldDraw(street) || !isOnFilteredLevel(street)) {
					continue;
				}
				OrientatedPath path = (OrientatedPath) toPath(street.getRoute(), new OrientatedPath(), fx, fy, w, h);
				streetPaint.setColor(GISHelper.getColor(street));
				streetPaint.setStrokeWidth(GISHelper.getWidth(street));
				streetPaint.setPathEffect(GISHelper.getEffect(street));
				canvas.drawPath(path, streetPaint);
			}
			// Names go on top of all streets; a path drawn right to left is reversed so the text
			// stays upright.
			for (Street street : streets) {
				String name = street.getName();
				if (street.getRoute() == null || name == null || name.length() == 0 || !GISHelper.shouldDraw(street)
						|| !isOnFilteredLevel(street)) {
					continue;
				}
				OrientatedPath path = (OrientatedPath) toPath(street.getRoute(), new OrientatedPath(), fx, fy, w, h);
				if (path.isRightToLeft()) {
					// The points are reversed and projected again, giving a path that runs left to
					// right.
					Route reversed = new Route();
					List<RoutePoint> points = street.getRoute().getPoints();
					for (int i = points.size() - 1; i >= 0; i--) {
						reversed.addPoint(points.get(i));
					}
					path = (OrientatedPath) toPath(reversed, new OrientatedPath(), fx, fy, w, h);
				}
				// A vertical offset of a third of the text size shifts the text down toward the
				// middle of the stroke.
				canvas.drawTextOnPath(name, path, 0, textPaint.getTextSize() / 3, textPaint);
			}
		}
		setNeedsRepaint(false);
	}

	@Override
	public void drawTooltips(Canvas c) {
	}

	@Override
	public Odv getCenter() {
		return center;
	}

	@Override
	protected double getFactorX() {
		ZoomlevelConfiguration zoom = config == null ? null : config.getZoomlevel(zoomlevel);
		// Returns 0 when there is no configuration or no entry for the zoom level, and the callers
		// treat 0 as not ready.
		return zoom == null ? 0 : zoom.getPixelToWorldFactorX();
	}

	@Override
	protected double getFactorY() {
		ZoomlevelConfiguration zoom = config == null ? null : config.getZoomlevel(zoomlevel);
		return zoom == null ? 0 : zoom.getPixelToWorldFactorY();
	}

	@Override
	public int getWidth() {
		return viewScreenWidth;
	}

	@Override
	public int getHeight() {
		return viewScreenHeight;
	}

	@Override
	void onNewMapConfig() {
		// Clearing the loaded zoom level makes the next loadObjects fetch again under the new
		// configuration.
		loadedZoomlevel = -1;
		setNeedsRepaint(true);
	}

	@Override
	public void onHeartbeat(long milliseconds) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void reset() {
		synchronized (this) {
			streets.clear();
			areas.clear();
		}
		// Clearing the loaded zoom level makes the next loadObjects fetch again instead of finding
		// the view unchanged.
		loadedZoomlevel = -1;
	}

	@Override
	public void setMoving(boolean flag) {
		moving = flag;
		if (!flag) {
			// Loading waits for the move to end and then covers the final viewport.
			loadObjects();
		}
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		// A load is tried for the new size, but loadObjects still returns early when the center
		// and zoom match the last load.
		loadObjects();
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		// A null center leaves the viewport as it was.
		if (center == null) {
			return;
		}
		// The coordinates are copied into this layer's own Odv, so later changes to the caller's
		// object do not move the layer.
		this.center.setCoords(center.getCoordX(), center.getCoordY());
		this.zoomlevel = zoomlevel;
		loadObjects();
		setNeedsRepaint(true);
	}
}

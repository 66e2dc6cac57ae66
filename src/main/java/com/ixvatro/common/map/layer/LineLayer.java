/*
 * Draws each added route as a stroked polyline over the map. addPath stores the route with its own
 * Paint in a list that is guarded by the list's lock. updateViewport sets the center and zoom
 * level that drawLayer uses to turn each route point into a screen pixel. That pixel is rotated by
 * getRotation() about the view centre and, during a pinch preview, scaled about the zoom centre.
 * Each change flags a repaint.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.ixvatro.common.map.layer.MapConfiguration.ZoomlevelConfiguration;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer that draws routes as coloured lines, e.g. the partial routes of a trip.
 */
public class LineLayer extends RotatableLayer {

	private static class Line {
		final Route route;
		final Paint paint;

		Line(Route route, Paint paint) {
			this.route = route;
			this.paint = paint;
		}
	}

	private final Context context;
	private final List<Line> lines = new ArrayList<Line>();
	private final Odv center = new Odv();
	/**
	 * Stays -1 until updateViewport sets it; while the config has no level for it, the factors are
	 * 0 and nothing is drawn.
	 */
	private int zoomlevel = -1;
	/**
	 * One Path is reused for every route; drawLayer resets it before each one.
	 */
	private final Path path = new Path();

	public LineLayer(Context context, MapConfiguration config) {
		super(config);
		this.context = context;
	}

	/**
	 * Adds a route drawn in the given colour; a dashed route is drawn with gaps (e.g. a walk).
	 */
	public void addPath(Route route, int color, boolean dashed) {
		if (route == null) {
			return;
		}
		float density = context.getResources().getDisplayMetrics().density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		// 5 dp in pixels, e.g. 10 px at density 2.
		paint.setStrokeWidth(5 * density);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(color);
		if (dashed) {
			// 10 dp dash then 8 dp gap, starting at phase 0: 20 px and 16 px at density 2.
			paint.setPathEffect(new DashPathEffect(new float[] { 10 * density, 8 * density }, 0));
		}
		synchronized (lines) {
			lines.add(new Line(route, paint));
		}
		setNeedsRepaint(true);
	}

	public void removeAll() {
		synchronized (lines) {
			lines.clear();
		}
		setNeedsRepaint(true);
	}

	@Override
	public void drawLayer(Canvas canvas) {
		double fx = getFactorX();
		double fy = getFactorY();
		// A zero factor means no zoom level is loaded; projecting with it would collapse every
		// point onto the centre.
		if (canvas == null || fx == 0 || fy == 0) {
			return;
		}
		// Falls back to the canvas size until the view size is known.
		int w = viewScreenWidth > 0 ? viewScreenWidth : canvas.getWidth();
		int h = viewScreenHeight > 0 ? viewScreenHeight : canvas.getHeight();
		synchronized (lines) {
			for (Line line : lines) {
				path.reset();
				List<RoutePoint> points = line.route.getPoints();
				for (int i = 0; i < points.size(); i++) {
					RoutePoint rp = points.get(i);
					// E.g. a point 100 map units east of the center with fx 0.5 gives dx 50;
					// unrotated on a 480 px wide view, px = 240 + 50 = 290.
					double dx = (rp.getX() - center.getCoordX()) * fx;
					double dy = (rp.getY() - center.getCoordY()) * fy;
					float px = (float) (w / 2 + getRotatedX(dx, dy, getRotation()));
					float py = (float) (h / 2 + getRotatedY(dx, dy, getRotation()));
					// -1 means no pinch preview; e.g. zoomCenterX 100, px 290 and scaleFactor 2
					// give 100 + 190 * 2 = 480.
					if (scaleFactor != -1) {
						px = zoomCenterX + (px - zoomCenterX) * scaleFactor;
						py = zoomCenterY + (py - zoomCenterY) * scaleFactor;
					}
					// The first point starts the subpath, so a route with no points draws nothing.
					if (i == 0) {
						path.moveTo(px, py);
					} else {
						path.lineTo(px, py);
					}
				}
				canvas.drawPath(path, line.paint);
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
		// Pixels per map unit, tilePixelWidth * numberOfTilesX / realWidth of the current level.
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
		removeAll();
	}

	@Override
	public void setMoving(boolean flag) {
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		// A null center is ignored and leaves the zoom level unchanged too.
		if (center != null) {
			this.center.setCoords(center.getCoordX(), center.getCoordY());
			this.zoomlevel = zoomlevel;
			setNeedsRepaint(true);
		}
	}
}

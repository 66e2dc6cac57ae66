package com.ixvatro.common.map.layer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.MapConfiguration.ZoomlevelConfiguration;
import com.ixvatro.common.map.tooltip.NavigationTooltip;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Layer of points (Odvs) drawn with their icons. A tap on a point opens its tooltip, a tap on the
 * tooltip reports it to the tooltip listener, and a long press on the map asks the map view for its
 * context menu at that place.
 */
public class PointLayer extends RotatableLayer {

	/**
	 * A point of the layer with its last drawn screen position. The icon is drawn with its
	 * drawingOffset (fractions of its width and height) on that position.
	 */
	public static class InteractablePoint {
		public final Odv odv;
		/**
		 * Pixel position from the last drawLayer, used by taps and tooltips. It stays 0,0 until
		 * the point is first drawn.
		 */
		public int pixelX;
		public int pixelY;
		/**
		 * Default 0.5, 0.5 centers the icon. A 40x60 icon at (200,300) is drawn from (180,270).
		 */
		public final PointF drawingOffset = new PointF(0.5f, 0.5f);
		private Bitmap icon;

		public InteractablePoint(Odv odv) {
			this.odv = odv;
		}

		/** The icon chosen for this point, or null until it is first drawn. */
		public Bitmap getIcon() {
			return icon;
		}
	}

	protected final Context context;
	protected MapSurfaceView myMapView;
	/** Set when points were added or removed, so the drawn set is gathered again. */
	protected boolean needsUpdatedPointsVisibility = true;

	/**
	 * Single calls are synchronized by the list. Loops and index-then-get sequences also lock on
	 * points.
	 */
	private final List<InteractablePoint> points = Collections.synchronizedList(new ArrayList<InteractablePoint>());
	/**
	 * Guarded by its own lock. Odv.isVisible is read only when this list is rebuilt.
	 */
	private final ArrayList<InteractablePoint> shownPoints = new ArrayList<InteractablePoint>();
	private final Odv center = new Odv();
	private int zoomlevel = -1;
	private boolean moving = false;

	private final int tooltipStyle;
	private final boolean showMapLongpressIndicator;
	private final boolean showNavigationIcons;
	private TooltipListener tooltipListener;
	private Tooltip tooltip;
	private InteractablePoint tooltipPoint;
	/**
	 * Set by a long press when the indicator is on. Any tap clears it.
	 */
	private Odv longPressOdv;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private float downX;
	private float downY;
	private long downTime;

	/**
	 * Both taps from an outside gesture detector and taps recognised in onTouchEvent end in
	 * handleTap.
	 */
	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return handleTap((int) e.getX(), (int) e.getY());
		}

		@Override
		public void onLongPress(MotionEvent e) {
			handleLongPress(e.getX(), e.getY());
		}
	};

	public PointLayer(Context context, MapConfiguration config, int tooltipStyle, boolean showMapLongpressIndicator) {
		this(context, config, tooltipStyle, showMapLongpressIndicator, false);
	}

	public PointLayer(Context context, MapConfiguration config, int tooltipStyle, boolean showMapLongpressIndicator,
			boolean showNavigationIcons) {
		super(config);
		this.context = context;
		this.tooltipStyle = tooltipStyle;
		this.showMapLongpressIndicator = showMapLongpressIndicator;
		this.showNavigationIcons = showNavigationIcons;
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addPoint(Odv odv) {
		addPoint(odv, false);
	}

	public void addPoint(Odv odv, boolean showTooltip) {
		if (odv == null) {
			return;
		}
		int index;
		synchronized (points) {
			points.add(new InteractablePoint(odv));
			// The index is read under the same lock as the add, so it is the new point's index
			// even if other threads add points.
			index = points.size() - 1;
		}
		needsUpdatedPointsVisibility = true;
		if (showTooltip) {
			showTooltipOfPoint(index);
		}
		setNeedsRepaint(true);
	}

	public void removePoint(Odv odv) {
		synchronized (points) {
			for (int i = 0; i < points.size(); i++) {
				InteractablePoint ip = points.get(i);
				// The first point that is the same object or equal is removed. ip.odv is never
				// null because addPoint rejects null.
				if (ip.odv == odv || ip.odv.equals(odv)) {
					points.remove(i);
					// A tooltip must not stay open for a point that is gone.
					if (ip == tooltipPoint) {
						closeTooltip();
					}
					break;
				}
			}
		}
		needsUpdatedPointsVisibility = true;
		setNeedsRepaint(true);
	}

	public void removeAll() {
		points.clear();
		closeTooltip();
		needsUpdatedPointsVisibility = true;
		setNeedsRepaint(true);
	}

	public boolean containsPoint(Odv odv) {
		synchronized (points) {
			for (InteractablePoint ip : points) {
				if (ip.odv.equals(odv)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The points of this layer; iterate it while holding its lock. */
	public List<InteractablePoint> getPoints() {
		return points;
	}

	/** Opens the tooltip of the point equal to odv, if the layer holds one. */
	public void openTooltip(Odv odv) {
		int index = -1;
		synchronized (points) {
			for (int i = 0; i < points.size(); i++) {
				if (points.get(i).odv.equals(odv)) {
					index = i;
					break;
				}
			}
		}
		if (index >= 0) {
			showTooltipOfPoint(index);
		}
	}

	/** Opens the tooltip of the point at the given index of getPoints(). */
	public void showTooltipOfPoint(int index) {
		InteractablePoint ip;
		int size;
		synchronized (points) {
			size = points.size();
			// An index out of range is ignored and leaves any open tooltip open.
			if (index < 0 || index >= size) {
				return;
			}
			ip = points.get(index);
		}
		closeTooltip();

		// Three quarters of the view, at most 300 dp. At 1080 px and density 3: min(810, 900) =
		// 810 px.
		int width = viewScreenWidth > 0 ? Math.min(viewScreenWidth * 3 / 4, dpToPx(300)) : dpToPx(300);
		Tooltip t;
		if (showNavigationIcons) {
			// Neighbour indices let the tooltip step between points. Before the first point it is
			// -1, and after the last it is -1 too.
			t = new NavigationTooltip(context, this, width, true, index - 1, index + 1 < size ? index + 1 : -1);
		} else {
			t = AppConfig.getInstance().Map_TooltipFactory.createTooltip(context, width);
		}
		applyTooltipStyle(t);
		t.setOdv(ip.odv);
		t.setHeader(ip.odv.getName());
		t.setDescription(ip.odv.getDescription());
		t.setListener(tooltipListener);
		// The target uses the last drawn position. drawTooltips updates it every frame.
		t.setTarget(ip.pixelX, ip.pixelY);
		t.startMaximize(myMapView);

		tooltip = t;
		tooltipPoint = ip;
		setNeedsRepaint(true);
		if (tooltipListener != null) {
			tooltipListener.onTooltipOpened(t);
		}
	}

	private void applyTooltipStyle(Tooltip t) {
		if (tooltipStyle == 0) {
			return;
		}
		// The attributes must be in ascending order of their ids.
		TypedArray a = context.obtainStyledAttributes(tooltipStyle,
				new int[] { android.R.attr.textSize, android.R.attr.textColor });
		try {
			// The header gets the style's text size and the description two thirds of it (18 px
			// gives 12 px). Without a size the tooltip keeps its own.
			float size = a.getDimension(0, -1);
			if (size > 0) {
				t.setFontSizeHeader(size);
				t.setFontSizeDescription(size * 2 / 3);
			}
			t.setFontColorHeader(a.getColor(1, Color.BLACK));
			t.refresh();
		} finally {
			a.recycle();
		}
	}

	/**
	 * No repaint is requested here, so callers request it themselves.
	 */
	private void closeTooltip() {
		if (tooltip != null) {
			tooltip.aboutToHide();
		}
		tooltip = null;
		tooltipPoint = null;
	}

	/** Clears the chosen icons, so each point's icon is chosen again on the next draw. */
	public void resetPointIcons() {
		synchronized (points) {
			for (InteractablePoint ip : points) {
				ip.icon = null;
			}
		}
		setNeedsRepaint(true);
	}

	public void setTooltipListener(TooltipListener listener) {
		this.tooltipListener = listener;
		if (tooltip != null) {
			tooltip.setListener(listener);
		}
	}

	public void setMyMapView(MapSurfaceView mapView) {
		this.myMapView = mapView;
	}

	public GestureDetector.OnGestureListener getGestureListener() {
		return gestureListener;
	}

	public boolean isMoving() {
		return moving;
	}

	@Override
	public void setMoving(boolean moving) {
		this.moving = moving;
		setNeedsRepaint(true);
	}

	public int getZoomlevel() {
		return zoomlevel;
	}

	public void setZoomlevel(int zoomlevel) {
		this.zoomlevel = zoomlevel;
		setNeedsRepaint(true);
	}

	@Override
	public Odv getCenter() {
		return center;
	}

	public void setCenter(Odv center) {
		if (center != null) {
			this.center.setCoords(center.getCoordX(), center.getCoordY());
			setNeedsRepaint(true);
		}
	}

	public Context getContext() {
		return context;
	}

	public int dpToPx(int dp) {
		// Rounds to the nearest pixel: 6 dp at density 2.75 is 16.5, giving 17.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected double getFactorX() {
		ZoomlevelConfiguration zoom = config == null ? null : config.getZoomlevel(zoomlevel);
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
		needsUpdatedPointsVisibility = true;
		setNeedsRepaint(true);
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		if (center == null) {
			return;
		}
		this.center.setCoords(center.getCoordX(), center.getCoordY());
		this.zoomlevel = zoomlevel;
		setNeedsRepaint(true);
	}

	/**
	 * The icon to draw for a point: the one already chosen, else the Odv's own icon, else the
	 * drawable named like the Odv's type. Subclasses choose their own icons.
	 */
	protected Bitmap getIcon(InteractablePoint ip) {
		Bitmap icon = ip.getIcon();
		if (icon == null) {
			icon = ip.odv.getIcon();
		}
		// The Odv type is used as the drawable name.
		if (icon == null && ip.odv.getType() != null) {
			icon = ImageHelper.getBitmap(context, ip.odv.getType());
		}
		return icon;
	}

	/**
	 * Draws extras of a point after its icon (of the given height and width); nothing here.
	 */
	protected void additionalDrawings(InteractablePoint ip, int height, int width, Canvas canvas) {
	}

	/** Screen position of a map coordinate in the current viewport, or null without one. */
	private int[] toPixel(double x, double y, int viewWidth, int viewHeight) {
		double fx = getFactorX();
		double fy = getFactorY();
		// Without a loaded zoom level there is no mapping to screen pixels.
		if (fx == 0 || fy == 0) {
			return null;
		}
		double dx = (x - center.getCoordX()) * fx;
		double dy = (y - center.getCoordY()) * fy;
		// The layer center maps to the view center.
		double px = viewWidth / 2 + getRotatedX(dx, dy, getRotation());
		double py = viewHeight / 2 + getRotatedY(dx, dy, getRotation());
		// While a pinch is previewed the map is scaled about the zoom center.
		if (scaleFactor != -1) {
			px = zoomCenterX + (px - zoomCenterX) * scaleFactor;
			py = zoomCenterY + (py - zoomCenterY) * scaleFactor;
		}
		return new int[] { (int) px, (int) py };
	}

	@Override
	public void drawLayer(Canvas canvas) {
		if (canvas == null) {
			return;
		}
		int w = viewScreenWidth > 0 ? viewScreenWidth : canvas.getWidth();
		int h = viewScreenHeight > 0 ? viewScreenHeight : canvas.getHeight();

		// The flag is cleared before rebuilding, so a point added meanwhile sets it again and is
		// picked up on the next draw.
		if (needsUpdatedPointsVisibility) {
			needsUpdatedPointsVisibility = false;
			// Locks are taken in the order shownPoints, then points. Anything taking both must
			// keep this order.
			synchronized (shownPoints) {
				shownPoints.clear();
				synchronized (points) {
					for (InteractablePoint ip : points) {
						if (ip.odv.isVisible()) {
							shownPoints.add(ip);
						}
					}
				}
			}
		}

		synchronized (shownPoints) {
			for (InteractablePoint ip : shownPoints) {
				int[] p = toPixel(ip.odv.getCoordX(), ip.odv.getCoordY(), w, h);
				if (p == null) {
					// A null result comes from zero factors, which hold for every point in this
					// pass. No further point could be drawn.
					break;
				}
				ip.pixelX = p[0];
				ip.pixelY = p[1];
				// The icon is chosen once per point and reused until resetPointIcons.
				if (ip.icon == null) {
					ip.icon = getIcon(ip);
				}
				int iconWidth;
				int iconHeight;
				if (ip.icon != null) {
					iconWidth = ip.icon.getWidth();
					iconHeight = ip.icon.getHeight();
					canvas.drawBitmap(ip.icon, ip.pixelX - ip.drawingOffset.x * iconWidth,
							ip.pixelY - ip.drawingOffset.y * iconHeight, paint);
				} else {
					// A point without any icon still shows as a dot.
					iconWidth = dpToPx(12);
					iconHeight = iconWidth;
					paint.setColor(Color.BLUE);
					canvas.drawCircle(ip.pixelX, ip.pixelY, iconWidth / 2f, paint);
				}
				additionalDrawings(ip, iconHeight, iconWidth, canvas);
			}
		}

		if (showMapLongpressIndicator && longPressOdv != null) {
			int[] p = toPixel(longPressOdv.getCoordX(), longPressOdv.getCoordY(), w, h);
			if (p != null) {
				paint.setColor(Color.RED);
				canvas.drawCircle(p[0], p[1], dpToPx(6), paint);
			}
		}
		// The flag is cleared even if no point could be placed.
		setNeedsRepaint(false);
	}

	@Override
	public void drawTooltips(Canvas canvas) {
		// Locals keep a tooltip closed on another thread from being lost in the middle of drawing.
		Tooltip t = tooltip;
		InteractablePoint ip = tooltipPoint;
		if (t == null || ip == null || canvas == null) {
			return;
		}
		// The tooltip points at the top edge of the icon. pixelY 300 with offset 0.5 and height 60
		// gives 270.
		int top = ip.pixelY;
		if (ip.icon != null) {
			top -= (int) (ip.drawingOffset.y * ip.icon.getHeight());
		}
		t.setTarget(ip.pixelX, top);
		t.draw(canvas, ip.pixelX, top);
	}

	/**
	 * A tap on the open tooltip goes to it; a tap on a point opens that point's tooltip. A tap
	 * elsewhere closes the tooltip and is not consumed.
	 */
	protected boolean handleTap(int x, int y) {
		longPressOdv = null;
		// An open tooltip gets the tap first, even where it lies over a point.
		if (tooltip != null && tooltip.onClicked(x, y)) {
			return true;
		}
		int hit = -1;
		synchronized (points) {
			// The topmost (last drawn) point wins.
			for (int i = points.size() - 1; i >= 0; i--) {
				InteractablePoint ip = points.get(i);
				// Visibility is checked live here, unlike the drawn set.
				if (!ip.odv.isVisible()) {
					continue;
				}
				int iw = ip.icon != null ? ip.icon.getWidth() : dpToPx(12);
				int ih = ip.icon != null ? ip.icon.getHeight() : dpToPx(12);
				int left = (int) (ip.pixelX - ip.drawingOffset.x * iw);
				int top = (int) (ip.pixelY - ip.drawingOffset.y * ih);
				// The hit box is enlarged by touchSlop on each side. A 40 px icon with 16 px slop
				// is hit across 72 px.
				if (x >= left - touchSlop && x <= left + iw + touchSlop && y >= top - touchSlop
						&& y <= top + ih + touchSlop) {
					hit = i;
					break;
				}
			}
		}
		// With point tooltips hidden, a tap on a point is treated like a tap on empty map.
		if (hit >= 0 && !AppConfig.getInstance().Map_HidePointToolTip) {
			showTooltipOfPoint(hit);
			return true;
		}
		if (tooltip != null) {
			closeTooltip();
			setNeedsRepaint(true);
		}
		return false;
	}

	protected void handleLongPress(float x, float y) {
		double fx = getFactorX();
		double fy = getFactorY();
		if (fx == 0 || fy == 0) {
			return;
		}
		// This inverts toPixel: offset from the view center, rotated back by the negated rotation,
		// then divided by the factors.
		double dx = x - viewScreenWidth / 2;
		double dy = y - viewScreenHeight / 2;
		Odv odv = new Odv();
		odv.setCoords(center.getCoordX() + getRotatedX(dx, dy, -getRotation()) / fx,
				center.getCoordY() + getRotatedY(dx, dy, -getRotation()) / fy);
		if (showMapLongpressIndicator) {
			longPressOdv = odv;
			setNeedsRepaint(true);
		}
		if (myMapView != null) {
			myMapView.showContextMenu(odv, x, y);
		}
	}

	/** Taps that no gesture detector took are recognised here. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isVisible()) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			downTime = event.getEventTime();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A tap ends within touchSlop of where it began and before the long press timeout.
			// Longer presses are left to onLongPress.
			boolean isTap = Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop
					&& event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout();
			if (isTap) {
				return handleTap((int) event.getX(), (int) event.getY());
			}
		}
		return false;
	}

	@Override
	public void onHeartbeat(long milliseconds) {
	}

	@Override
	public void reset() {
		removeAll();
	}
}

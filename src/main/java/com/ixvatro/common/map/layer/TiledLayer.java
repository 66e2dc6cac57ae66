/*
 * Draws a map as a grid of tiles obtained from a TileManager, with rotation and scaling applied
 * through the canvas matrix. updateViewport turns a center and zoom level into an inclusive
 * rectangle of tile indices and a pixel offset for its top-left tile. drawLayer walks that
 * rectangle, painting each tile's preview and then the tile itself, fading tiles in over
 * successive draws. Both methods are synchronized because they share tileArea, the pixel offsets,
 * the alpha map and the current zoom level, and setSize and setRotation re-run updateViewport so
 * this state matches the new geometry.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.http.RequestManager;
import com.ixvatro.common.map.layer.MapConfiguration.ZoomlevelConfiguration;
import com.ixvatro.common.map.tiles.TileManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;

import java.util.HashMap;

public class TiledLayer extends RotatableLayer {

	/**
	 * Converts the view size to world units, takes the world rectangle centered on aCenter, and
	 * maps its edges to tile columns and rows relative to the zoom's real offset, clamped to the
	 * grid. Indices are inclusive. Example: offset 0, tile width 100, center x 250, world width
	 * 200 gives left 150/100 = 1 and right 350/100 = 3.
	 */
	public static void calculateDisplayedTiles(Rect myTileArea, Odv aCenter, int viewWidth, int viewHeight,
			ZoomlevelConfiguration zoom) {
		double displayRealWidth = viewWidth / zoom.getPixelToWorldFactorX();
		double displayRealHeight = viewHeight / zoom.getPixelToWorldFactorY();

		double realAreaLeft = aCenter.getCoordX() - (displayRealWidth / 2);
		double realAreaRight = aCenter.getCoordX() + (displayRealWidth / 2);

		double realAreaTop = aCenter.getCoordY() - (displayRealHeight / 2);
		double realAreaBottom = aCenter.getCoordY() + (displayRealHeight / 2);

		// The int cast truncates toward zero, so an edge slightly left of the grid already yields
		// 0.
		int left = (int) ((realAreaLeft - zoom.realOffsetX) / zoom.getRealTileWidth());
		left = left < 0 ? 0 : left;

		int right = (int) ((realAreaRight - zoom.realOffsetX) / zoom.getRealTileWidth());
		right = right >= zoom.numberOfTilesX ? zoom.numberOfTilesX - 1 : right;

		int top = (int) ((realAreaTop - zoom.realOffsetY) / zoom.getRealTileHeight());
		top = top < 0 ? 0 : top;

		int bottom = (int) ((realAreaBottom - zoom.realOffsetY) / zoom.getRealTileHeight());
		bottom = bottom >= zoom.numberOfTilesY ? zoom.numberOfTilesY - 1 : bottom;

		myTileArea.left = left;
		myTileArea.right = right;
		myTileArea.top = top;
		myTileArea.bottom = bottom;
	}

	protected int currentZoomlevel;
	private boolean alphaNeedsRepainting;
	private Matrix canvasMatrix;
	protected final Odv center;

	protected boolean fadeInEffectEnabled;

	protected int layerHeight;
	protected int layerWidth;
	private String mapType;
	private final View parentView;
	protected final Paint paint;
	private int pixelOriginOffsetX;
	private int pixelOriginOffsetY;
	/**
	 * Set to the old level by a zoom change in updateViewport and reset to -1 by the next draw.
	 */
	protected int previousZoomlevel;
	private long timeStampLastDraw;
	protected final TileManager tileManager;
	/**
	 * Per-tile fade state from 0 to 255, keyed by the same row_column_zoom string used for tile
	 * lookups.
	 */
	private final HashMap<String, Integer> tileAlphas;
	/**
	 * Inclusive tile indices written by calculateDisplayedTiles and read by drawLayer.
	 */
	private final Rect tileArea;

	private final Rect tileDestRect;
	private final Rect tileSourceRect;

	protected int viewHeight;

	protected int viewWidth;

	public TiledLayer(Context context, View parent, MapConfiguration config, String url, String fileName,
			boolean enableFadeIn) {
		// Delegates with a non-shared file system, map type "map" and fade-in set to false.
		this(context, parent, config, url, fileName, false, "map", false);
	}

	public TiledLayer(Context context, View parent, MapConfiguration config, String url, String fileName,
			boolean sharedFS, String MapType, boolean enableFadeIn) {
		this(context, parent, config, url, fileName, sharedFS, MapType, enableFadeIn, true);
	}

	public TiledLayer(Context context, View parent, MapConfiguration config, String url, String fileName,
			boolean sharedFS, String MapType, boolean enableFadeIn, boolean fileCache) {
		super(config);
		currentZoomlevel = 0;
		fadeInEffectEnabled = true;
		paint = new Paint();
		previousZoomlevel = -1;
		tileAlphas = new HashMap<String, Integer>();
		tileArea = new Rect();
		tileDestRect = new Rect(0, 0, 1, 1);
		tileSourceRect = new Rect(0, 0, 1, 1);

		this.mapType = MapType;
		parentView = parent;

		tileManager = new TileManager(context, url, fileName, this, sharedFS, MapType, fileCache);

		center = new Odv();

		// Overwrites the default of true set above.
		fadeInEffectEnabled = enableFadeIn;
	}

	@Override
	public synchronized void drawLayer(Canvas canvas) {
		if ((canvas == null) || (config == null)) {
			return;
		}

		ZoomlevelConfiguration zoom = config.getZoomlevel(currentZoomlevel);
		if (zoom == null) {
			return;
		}

		// Clears the pending zoom change once a frame at the new level is drawn.
		if (previousZoomlevel >= 0) {
			previousZoomlevel = -1;
		}

		alphaNeedsRepainting = false;
		// The matching restore after the loop keeps the rotation and scale from leaking into other
		// layers.
		canvas.save();
		updateCanvasMatrix(canvas, viewHeight, rotationCenterX, rotationCenterY, getRotation(), zoomCenterX,
				zoomCenterY);
		canvas.setMatrix(canvasMatrix);

		setNeedsRepaint(false);

		// Index bounds are inclusive, so columns 1 to 3 give three tiles.
		int maxHorizontalTiles = tileArea.right - tileArea.left + 1;
		int maxVerticalTiles = tileArea.bottom - tileArea.top + 1;

		tileSourceRect.left = 0;
		tileSourceRect.right = zoom.tilePixelWidth;
		tileSourceRect.top = 0;
		tileSourceRect.bottom = zoom.tilePixelHeight;

		tileDestRect.left = 0;
		tileDestRect.right = zoom.tilePixelWidth;
		tileDestRect.top = 0;
		tileDestRect.bottom = zoom.tilePixelHeight;

		Bitmap tile, preview;

		int viewHalfWidth = viewWidth / 2;
		int viewHalfHeight = viewHeight / 2;
		// Adding the origin offset gives the pixel position of the top-left tile in tileArea,
		// measured from the view center.
		viewHalfWidth += pixelOriginOffsetX;
		viewHalfHeight += pixelOriginOffsetY;

		for (int horizontalTiles = 0; horizontalTiles < maxHorizontalTiles; horizontalTiles++) {
			for (int verticalTiles = 0; verticalTiles < maxVerticalTiles; verticalTiles++) {

				// Example key: row 4, column 7, zoom 2 gives "4_7_2".
				String tileUrl = (tileArea.top + verticalTiles) + "_" + (tileArea.left + horizontalTiles) + "_"
						+ currentZoomlevel;

				tileDestRect.left = (zoom.tilePixelWidth * horizontalTiles) + viewHalfWidth;
				tileDestRect.right = tileDestRect.left + zoom.tilePixelWidth;
				tileDestRect.top = (zoom.tilePixelHeight * verticalTiles) + viewHalfHeight;
				tileDestRect.bottom = tileDestRect.top + zoom.tilePixelHeight;

				// Previews are always drawn fully opaque.
				paint.setAlpha(255);
				preview = tileManager.getTilePreview(tileUrl);
				if (preview != null) {
					// The source rect follows the bitmap's real size, so a preview of another size
					// is scaled into the tile's destination.
					tileSourceRect.right = preview.getWidth();
					tileSourceRect.bottom = preview.getHeight();

					try {
						canvas.drawBitmap(preview, tileSourceRect, tileDestRect, paint);
					} catch (RuntimeException e) {
						MDVLogger.e("TiledLayer", "Oops, drawing of preview failed: " + tileUrl);
					}
				}

				tile = tileManager.getTileAsynchronously(tileUrl, false);

				if (tile != null) {
					tileSourceRect.right = tile.getWidth();
					tileSourceRect.bottom = tile.getHeight();

					int alpha = 255;
					// Tiles fade in only when no preview lies beneath them; a tile over a preview
					// is drawn at full alpha.
					if (fadeInEffectEnabled && (preview == null)) {

						if (tileAlphas.containsKey(tileUrl)) {
							alpha = tileAlphas.get(tileUrl);
						} else {
							alpha = 0;
						}

						// Example: alpha 0 with 40 ms since the last draw becomes 40. Later draws
						// add more until it reaches 255. Because timeStampLastDraw starts at 0,
						// the very first draw jumps straight to 255.
						if (alpha < 255) {
							// fade in by one alpha step per millisecond since the last draw
							long timePassed = System.currentTimeMillis() - timeStampLastDraw;
							alpha += Math.min(timePassed, 255);

							if (alpha > 255) {
								alpha = 255;
							}
							tileAlphas.put(tileUrl, alpha);

							alphaNeedsRepainting = true;
						}
					}

					paint.setAlpha(alpha);

					// Once a tile is opaque, its preview is dropped and its alpha is pinned at 255
					// so it won't fade again.
					if (!fadeInEffectEnabled || (alpha >= 255)) {
						tileManager.clearPreview(tileUrl);
						paint.setAlpha(255);
						tileAlphas.put(tileUrl, 255);
					}

					try {
						canvas.drawBitmap(tile, tileSourceRect, tileDestRect, paint);
					} catch (RuntimeException e) {
						MDVLogger.e("TiledLayer", "Oops, drawing of bitmap failed: " + tileUrl);
					}
				} else {
					// A tile that has not arrived yet restarts at alpha 0, so it fades in when it
					// appears.
					tileAlphas.put(tileUrl, 0);
				}
			}
		}

		canvas.restore();

		// Sets the base for the next fade step. A repaint is requested again while any tile is
		// still fading.
		timeStampLastDraw = System.currentTimeMillis();
		if (alphaNeedsRepainting) {
			setNeedsRepaint(true);
		}
	}

	@Override
	public void drawTooltips(Canvas c) {

	}

	@Override
	public Odv getCenter() {
		return center;
	}

	public MapConfiguration getConfig() {
		return config;
	}

	@Override
	protected double getFactorX() {
		return 0;
	}

	@Override
	protected double getFactorY() {
		return 0;
	}

	@Override
	public int getHeight() {
		return layerHeight;
	}

	public String getMapType() {
		return mapType;
	}

	@Override
	public int getWidth() {
		return layerWidth;
	}

	@Override
	public void onHeartbeat(long milliseconds) {

	}

	@Override
	void onNewMapConfig() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void removeCaches() {
		tileManager.removeCaches();
	}

	@Override
	public void reset() {
		tileManager.reset();
	}

	public void setAppContext(Context appContext) {
		if (tileManager != null) {
			tileManager.setContext(appContext);
		}
	}

	@Override
	public void setMoving(boolean isMoving) {
	}

	@Override
	public void setNeedsRepaint() {
		setNeedsRepaint(true);
	}

	@Override
	public void setRotation(float degrees) {
		super.setRotation(degrees);
		// Rotation decides whether updateViewport uses the screen size or the larger square layer
		// size.
		updateViewport(getCenter(), currentZoomlevel);
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);

		viewWidth = width;
		viewHeight = height;

		layerWidth = viewWidth;
		layerHeight = viewHeight;

		// The layer becomes a square with the view's diagonal, so a rotated view still has its
		// corners covered. Example: 300x400 gives 500x500.
		int maxSize = (int) Math.sqrt((layerWidth * layerWidth) + (layerHeight * layerHeight));

		layerWidth = maxSize;
		layerHeight = maxSize;

		updateViewport(center, currentZoomlevel);

		MDVLogger.v("TiledLayer", "Setting draw area to size " + layerWidth + "x" + layerHeight);
	}

	protected void updateCanvasMatrix(Canvas canvas, int aHeight, int aRotationCenterX, int aRotationCenterY,
			float aRotation, int aZoomCenterX, int aZoomCenterY) {
		// Builds on the canvas's existing matrix, so outer transforms are kept.
		canvasMatrix = canvas.getMatrix();
		int yOffset = 0;

		// compensate a vertical translation already present on the canvas
		float[] myMatrixValues = new float[9];
		canvasMatrix.getValues(myMatrixValues);
		// When the canvas is already shifted vertically, the rotation and zoom centers are moved
		// by the difference between the space above and below the view. Example: canvas height
		// 1000, translation 200, view height 700 gives 100 below and a yOffset of 100.
		if (myMatrixValues[Matrix.MTRANS_Y] != 0) {
			int belowY = (int) (canvas.getHeight() - myMatrixValues[Matrix.MTRANS_Y] - aHeight);
			yOffset = (int) (myMatrixValues[Matrix.MTRANS_Y] - belowY);
		}

		// These three calls rotate by the negated angle about the rotation center, shifted by
		// yOffset.
		canvasMatrix.preTranslate(-aRotationCenterX, -(aRotationCenterY + yOffset));
		canvasMatrix.postRotate(-aRotation);
		canvasMatrix.postTranslate(aRotationCenterX, aRotationCenterY + yOffset);

		// A scale factor of -1.0 means no scaling. Otherwise the canvas is scaled about the zoom
		// center in the same way.
		if (scaleFactor != -1.0) {
			canvasMatrix.preTranslate(-aZoomCenterX, -(aZoomCenterY + yOffset));
			canvasMatrix.postScale(scaleFactor, scaleFactor);
			canvasMatrix.postTranslate(aZoomCenterX, aZoomCenterY + yOffset);

		}
	}

	@Override
	public synchronized void updateViewport(Odv newCenter, int zoomlevel) {

		if (config == null) {
			MDVLogger.d("TiledLayer", "config == null");
			return;
		}
		// A null center or a negative level leaves all state unchanged.
		if ((newCenter == null) || (zoomlevel < 0)) {
			return;
		}

		System.currentTimeMillis();

		boolean zoomlevelChange = currentZoomlevel != zoomlevel;

		ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);
		if (zoom == null) {
			MDVLogger.d("TiledLayer", "zoom == null for zoomlevel " + zoomlevel);
			return;
		}

		// An unrotated view needs only the screen area. A rotated one uses the diagonal square
		// from setSize.
		int displayWidth = getRotation() == 0 ? viewScreenWidth : getWidth();
		int displayHeight = getRotation() == 0 ? viewScreenHeight : getHeight();

		calculateDisplayedTiles(tileArea, newCenter, displayWidth, displayHeight, zoom);

		// On a zoom change: clear the fade state, build previews from the old level's tiles, and
		// empty both request queues so tiles for the old level are not fetched.
		if (zoomlevelChange) {
			tileAlphas.clear();
			ZoomlevelConfiguration oldZoom = config.getZoomlevel(currentZoomlevel);
			tileManager.generateTilePreviews(newCenter, oldZoom, zoom, getRotation(), displayWidth, displayHeight);

			RequestManager.getInstance().clearQueue();
			tileManager.clearQueue();
			previousZoomlevel = currentZoomlevel;
		}
		center.setCoords(newCenter.getCoordX(), newCenter.getCoordY());
		currentZoomlevel = zoomlevel;

		// World coordinates of the top-left tile in tileArea.
		double areaLeft = (tileArea.left * zoom.getRealTileWidth()) + zoom.realOffsetX;
		double areaTop = (tileArea.top * zoom.getRealTileHeight()) + zoom.realOffsetY;

		// Pixels per world unit, derived from the X axis and also used for Y.
		double fx = (zoom.tilePixelWidth * zoom.numberOfTilesX) / zoom.realWidth;

		// Subtracting the current offset and adding it back leaves pixelOriginOffsetX equal to
		// (int)((areaLeft - centerX) * fx). Example: area left 100, center 250, fx 0.5 gives -75,
		// so the first column starts 75 px left of the view center.
		int offsetX = (int) ((areaLeft - center.getCoordX()) * fx) - pixelOriginOffsetX;
		int offsetY = (int) ((areaTop - center.getCoordY()) * fx) - pixelOriginOffsetY;

		pixelOriginOffsetX += offsetX;
		pixelOriginOffsetY += offsetY;

		setNeedsRepaint();
	}
}

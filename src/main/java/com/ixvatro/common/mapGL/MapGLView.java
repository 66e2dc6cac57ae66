/*
 * Shows map tiles in a GLSurfaceView by turning the loaded bitmaps of the visible area into
 * positioned sprites for a TileGLRenderer. The center and zoom level are the view state;
 * setViewport, the drag and D-pad handlers, size changes and renderer assignment all end in
 * updateSprites. updateSprites asks the tile manager for missing tiles, and onTileLoaded stores
 * each arriving bitmap under its "row_column_zoom" key and posts another pass. Changing the zoom
 * drops all stored tiles and resets the manager, and each pass keeps only tiles of the visible
 * area. Sprites are reused per key so the renderer keeps their textures.
 */
package com.ixvatro.common.mapGL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.MapConfiguration.ZoomlevelConfiguration;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A tile map drawn with OpenGL: the tiles of the visible area (in the Mdv layout under
 * AppConfig.Map_Layer1_BaseUrl) are loaded by a mapGL TileManager and handed to the
 * TileGLRenderer as sprites. Dragging moves the map; the D-pad moves it too.
 */
public class MapGLView extends GLSurfaceView implements TileManager.TileListener {

	private final MapConfiguration config;
	private final TileManager tileManager;
	private TileGLRenderer tileRenderer;
	private final Odv center = new Odv();
	private int zoomlevel = AppConfig.getInstance().Map_InitZoomlevel;
	/** Tiles loaded for the current zoom level, by key "row_column_zoom". */
	private final HashMap<String, Bitmap> tiles = new HashMap<String, Bitmap>();
	/**
	 * Sprites of the last pass by key, reused so a tile keeps its sprite and texture while it
	 * stays visible.
	 */
	private final HashMap<String, GLSprite> sprites = new HashMap<String, GLSprite>();
	private float lastTouchX;
	private float lastTouchY;

	public MapGLView(Context context, MapConfiguration config) {
		super(context);
		this.config = config;
		String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
		// Without a base URL no manager exists, tiles are never requested and the map stays empty.
		tileManager = baseUrl == null ? null
				: new TileManager(context, baseUrl, AppConfig.getInstance().Map_Layer1_Extension, this);
		center.setCoords(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		if (renderer instanceof TileGLRenderer) {
			tileRenderer = (TileGLRenderer) renderer;
			// updateSprites does nothing without a renderer, so the first pass happens here.
			updateSprites();
		}
	}

	public void setViewport(double x, double y, int zoom) {
		// A zoom level without configuration is ignored, so zoomIn or zoomOut past the configured
		// levels does nothing.
		if (config == null || config.getZoomlevel(zoom) == null) {
			return;
		}
		// Tiles of the old zoom level are dropped before the new level is stored.
		if (zoom != zoomlevel) {
			synchronized (tiles) {
				tiles.clear();
			}
			if (tileManager != null) {
				tileManager.reset();
			}
		}
		zoomlevel = zoom;
		center.setCoords(x, y);
		updateSprites();
	}

	public void zoomIn() {
		setViewport(center.getCoordX(), center.getCoordY(), zoomlevel + 1);
	}

	public void zoomOut() {
		setViewport(center.getCoordX(), center.getCoordY(), zoomlevel - 1);
	}

	/** Moves the center by a distance in screen pixels. */
	private void moveByPixels(float dx, float dy) {
		ZoomlevelConfiguration zoom = config == null ? null : config.getZoomlevel(zoomlevel);
		if (zoom != null) {
			// World offset is pixels divided by the factor: with a factor of 0.5 pixels per world
			// unit, 20 pixels move the center 40 units.
			setViewport(center.getCoordX() + dx / zoom.getPixelToWorldFactorX(),
					center.getCoordY() + dy / zoom.getPixelToWorldFactorY(), zoomlevel);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Each D-pad press moves the map by 20 screen pixels.
			moveByPixels(-20, 0);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			moveByPixels(20, 0);
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			moveByPixels(0, -20);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			moveByPixels(0, 20);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Dragging right shows what lies left, so the center moves against the finger.
			moveByPixels(lastTouchX - event.getX(), lastTouchY - event.getY());
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			return true;
		// Other actions, including lifting the finger, are consumed without moving the map.
		default:
			return true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateSprites();
	}

	@Override
	public void onTileLoaded(String key, Bitmap bitmap, Odv coordinate) {
		// Tiles requested for another zoom level are dropped; at zoom 3 only keys such as "4_7_3"
		// pass.
		if (!key.endsWith("_" + zoomlevel)) {
			return;
		}
		synchronized (tiles) {
			tiles.put(key, bitmap);
		}
		// Posting runs the rebuild on the view's thread rather than the caller's.
		post(new Runnable() {
			@Override
			public void run() {
				updateSprites();
			}
		});
	}

	/**
	 * Places a sprite for each loaded tile of the visible area and requests the missing ones.
	 */
	private void updateSprites() {
		ZoomlevelConfiguration zoom = config == null ? null : config.getZoomlevel(zoomlevel);
		int width = getWidth();
		int height = getHeight();
		// Before layout, without a renderer or without a configured zoom level there is nothing to
		// place.
		if (zoom == null || width == 0 || height == 0 || tileRenderer == null) {
			return;
		}
		Rect area = new Rect();
		TiledLayer.calculateDisplayedTiles(area, center, width, height, zoom);
		double fx = zoom.getPixelToWorldFactorX();
		double fy = zoom.getPixelToWorldFactorY();

		ArrayList<GLSprite> visible = new ArrayList<GLSprite>();
		HashMap<String, GLSprite> kept = new HashMap<String, GLSprite>();
		HashSet<String> inArea = new HashSet<String>();
		// The loops treat the column and row ranges of area as inclusive.
		for (int column = area.left; column <= area.right; column++) {
			for (int row = area.top; row <= area.bottom; row++) {
				String key = row + "_" + column + "_" + zoomlevel;
				inArea.add(key);
				Bitmap bitmap;
				synchronized (tiles) {
					bitmap = tiles.get(key);
				}
				if (bitmap == null) {
					if (tileManager != null) {
						Odv tileCenter = new Odv();
						// Tile center in world coordinates: with offset 0, tile width 100 and
						// column 2, x is 250.
						tileCenter.setCoords(zoom.realOffsetX + (column + 0.5) * zoom.getRealTileWidth(),
								zoom.realOffsetY + (row + 0.5) * zoom.getRealTileHeight());
						tileManager.getTile(key, tileCenter);
					}
					continue;
				}
				GLSprite sprite = sprites.get(key);
				// A reused sprite keeps its texture name, so its bitmap is not uploaded again.
				if (sprite == null) {
					sprite = new GLSprite(key, bitmap, zoom.tilePixelWidth, zoom.tilePixelHeight);
				}
				// Screen position of the tile's top left corner, then GL's y axis points up.
				double left = width / 2.0 + (zoom.realOffsetX + column * zoom.getRealTileWidth() - center.getCoordX()) * fx;
				double top = height / 2.0 + (zoom.realOffsetY + row * zoom.getRealTileHeight() - center.getCoordY()) * fy;
				sprite.x = (float) left;
				// GL's y is the bottom edge from the bottom: height 800, top 100 and tile height
				// 256 give y 444.
				sprite.y = (float) (height - top - zoom.tilePixelHeight);
				visible.add(sprite);
				kept.put(key, sprite);
			}
		}
		synchronized (tiles) {
			// Tiles of the visible area stay, also those loaded while this pass ran.
			tiles.keySet().retainAll(inArea);
		}
		// Sprites not placed in this pass are dropped here, and the renderer frees textures of
		// sprites missing from the new list.
		sprites.clear();
		sprites.putAll(kept);
		tileRenderer.setSprites(visible);
		requestRender();
	}
}

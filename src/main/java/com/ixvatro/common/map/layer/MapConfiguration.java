package com.ixvatro.common.map.layer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixvatro.common.util.MDVLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The zoom grid of a tiled map. It is loaded on a background thread from the configuration file
 * an AppConfig Map_*_ConfigFile field names (null means the map has none); an http: or https: URL
 * is fetched from the network, any other name is read from the assets. After a load the Runnable
 * given to the constructor runs on the main thread.
 * <p>
 * The file is a small JSON text with one entry per zoom level, for example:
 * <pre>
 * {"zoomlevels": [
 *   {"zoomlevelIndex": 10, "tilePixelWidth": 256, "tilePixelHeight": 256,
 *    "numberOfTilesX": 1024, "numberOfTilesY": 1024,
 *    "realWidth": 40075016.686, "realHeight": 40075016.686,
 *    "realOffsetX": -20037508.343, "realOffsetY": -8037508.343}
 * ]}
 * </pre>
 * The real values are in the coordinates of the map (AppConfig.Map_Name); the offset is the
 * corner of tile column 0, row 0, and rows grow with the y coordinate.
 */
public class MapConfiguration {

	/**
	 * One zoom level: a grid of numberOfTilesX by numberOfTilesY tiles of tilePixelWidth by
	 * tilePixelHeight pixels, covering realWidth by realHeight map units from realOffsetX/Y.
	 */
	public static class ZoomlevelConfiguration {
		public int zoomlevelIndex;
		public int tilePixelWidth;
		public int tilePixelHeight;
		public int numberOfTilesX;
		public int numberOfTilesY;
		public double realWidth;
		public double realHeight;
		public double realOffsetX;
		public double realOffsetY;

		/** Tile sizes as given in the file, before the tile scale factor. */
		private int fileTilePixelWidth;
		private int fileTilePixelHeight;

		/** Screen pixels per map unit along x. */
		public double getPixelToWorldFactorX() {
			// Example: 256 px * 1024 tiles / 40075016.686 units is about 0.00654 px per unit. A
			// tile scale factor of 2 doubles it.
			return (double) tilePixelWidth * numberOfTilesX / realWidth;
		}

		/** Screen pixels per map unit along y. */
		public double getPixelToWorldFactorY() {
			return (double) tilePixelHeight * numberOfTilesY / realHeight;
		}

		/** Map units covered by one tile along x. */
		public double getRealTileWidth() {
			// Example: 40075016.686 / 1024 tiles is about 39135.76 units per tile, whatever the
			// tile scale factor.
			return realWidth / numberOfTilesX;
		}

		/** Map units covered by one tile along y. */
		public double getRealTileHeight() {
			return realHeight / numberOfTilesY;
		}

		/**
		 * Scaling always starts from the file sizes, so repeated calls never compound. 256 at 1.5
		 * gives 384, rounded to the nearest pixel.
		 */
		void applyTileScaleFactor(float factor) {
			tilePixelWidth = Math.round(fileTilePixelWidth * factor);
			tilePixelHeight = Math.round(fileTilePixelHeight * factor);
		}
	}

	/** Failed loads are tried this often before loading gives up until resetRetryCount. */
	private static final int MAX_RETRIES = 3;
	/**
	 * Milliseconds to wait between failed attempts. TIMEOUT applies separately to connecting and
	 * to reading.
	 */
	private static final long RETRY_DELAY = 2000;
	private static final int TIMEOUT = 15000;

	private final String url;
	private final Runnable onLoaded;
	/**
	 * The whole map is replaced by one assignment, so unlocked readers see either the old or the
	 * new levels. It stays empty until the first load succeeds.
	 */
	private volatile SortedMap<Integer, ZoomlevelConfiguration> zoomlevels = new TreeMap<Integer, ZoomlevelConfiguration>();
	/**
	 * This is set even when url is null, so it records that loading was asked for, not that a file
	 * exists.
	 */
	private boolean startedLoading = false;
	private boolean loading = false;
	private int retryCount = 0;
	private float tileScaleFactor = 1;

	public MapConfiguration(String url, Runnable onLoaded) {
		this.url = url;
		this.onLoaded = onLoaded;
	}

	/**
	 * Parses a configuration text into its zoom levels, keyed and sorted by zoomlevelIndex.
	 */
	static SortedMap<Integer, ZoomlevelConfiguration> parse(String text, float tileScaleFactor) throws Exception {
		SortedMap<Integer, ZoomlevelConfiguration> levels = new TreeMap<Integer, ZoomlevelConfiguration>();
		// A missing key or a value of the wrong type throws, and the whole text counts as one
		// failed attempt. A repeated zoomlevelIndex replaces the earlier entry.
		JSONArray array = new JSONObject(text).getJSONArray("zoomlevels");
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			ZoomlevelConfiguration z = new ZoomlevelConfiguration();
			z.zoomlevelIndex = o.getInt("zoomlevelIndex");
			z.fileTilePixelWidth = o.getInt("tilePixelWidth");
			z.fileTilePixelHeight = o.getInt("tilePixelHeight");
			z.numberOfTilesX = o.getInt("numberOfTilesX");
			z.numberOfTilesY = o.getInt("numberOfTilesY");
			z.realWidth = o.getDouble("realWidth");
			z.realHeight = o.getDouble("realHeight");
			z.realOffsetX = o.getDouble("realOffsetX");
			z.realOffsetY = o.getDouble("realOffsetY");
			z.applyTileScaleFactor(tileScaleFactor);
			levels.put(z.zoomlevelIndex, z);
		}
		return levels;
	}

	/**
	 * Starts loading on a background thread, unless there is no file or a load is running.
	 */
	public void startLoading(Context context) {
		// Checking and setting loading under the lock allows at most one load thread at a time.
		// Further calls return until it ends.
		synchronized (this) {
			startedLoading = true;
			if (url == null || loading) {
				return;
			}
			loading = true;
		}
		// The thread holds the application context, so it does not keep an activity alive.
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		new Thread(new Runnable() {
			@Override
			public void run() {
				load(appContext);
			}
		}, "MapConfiguration").start();
	}

	private void load(Context context) {
		SortedMap<Integer, ZoomlevelConfiguration> levels = null;
		// retryCount is never cleared on success, so failures add up across loads. With 3 allowed,
		// a fresh count gives three attempts 2 s apart. Later loads get one attempt each until
		// resetRetryCount.
		while (levels == null) {
			try {
				// tileScaleFactor is read here without the lock. It is applied again under the
				// lock below, so a factor set during the load still takes effect.
				levels = parse(readConfig(context), tileScaleFactor);
			} catch (Exception e) {
				MDVLogger.e("MapConfiguration", "Loading " + url + " failed: " + e);
				synchronized (this) {
					retryCount++;
					if (retryCount >= MAX_RETRIES) {
						loading = false;
						return;
					}
				}
				try {
					Thread.sleep(RETRY_DELAY);
				} catch (InterruptedException ie) {
					// Clearing loading lets a later startLoading begin again after an interrupt.
					synchronized (this) {
						loading = false;
					}
					return;
				}
			}
		}
		synchronized (this) {
			for (ZoomlevelConfiguration z : levels.values()) {
				z.applyTileScaleFactor(tileScaleFactor);
			}
			// The new levels are published before loading is cleared and before onLoaded is
			// posted.
			zoomlevels = levels;
			loading = false;
		}
		MDVLogger.d("MapConfiguration", "Loaded " + levels.size() + " zoom levels from " + url);
		if (onLoaded != null) {
			// onLoaded runs on the main thread and only after a successful load.
			new Handler(Looper.getMainLooper()).post(onLoaded);
		}
	}

	private String readConfig(Context context) throws IOException {
		InputStream in;
		HttpURLConnection conn = null;
		// The scheme check is case-sensitive. Anything else is opened as an asset path.
		if (url.startsWith("http:") || url.startsWith("https:")) {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any status other than 200 becomes an IOException and counts as a failed attempt.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			in = conn.getInputStream();
		} else {
			in = context.getAssets().open(url);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// The stream and any connection are released whether reading succeeds or throws.
			in.close();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public synchronized boolean hasStartedLoading() {
		return startedLoading;
	}

	public synchronized void resetRetryCount() {
		retryCount = 0;
	}

	/** The zoom level with the given index, or null if the map has none. */
	public ZoomlevelConfiguration getZoomlevel(int zoomlevel) {
		return zoomlevels.get(zoomlevel);
	}

	/** All zoom levels, keyed by index in ascending order. */
	public Map<Integer, ZoomlevelConfiguration> getZoomlevels() {
		// The view wraps the current map. A later load swaps in a new map, so an earlier view
		// keeps the old levels.
		return Collections.unmodifiableSortedMap(zoomlevels);
	}

	public int getNumberOfZoomlevels() {
		return zoomlevels.size();
	}

	/** The highest zoom level index, or -1 while none is loaded. */
	public int getMaxZoomlevel() {
		SortedMap<Integer, ZoomlevelConfiguration> levels = zoomlevels;
		// Reading the field once makes the empty check and lastKey use the same map.
		return levels.isEmpty() ? -1 : levels.lastKey();
	}

	/**
	 * Scales the tile pixel sizes of every level, e.g. 2 on high density screens, so tiles are
	 * drawn larger and each covers the same map area.
	 */
	public synchronized void setTileScaleFactor(float tileScaleFactor) {
		// The stored factor is used for later loads. Levels already loaded are rescaled now.
		this.tileScaleFactor = tileScaleFactor;
		for (ZoomlevelConfiguration z : zoomlevels.values()) {
			z.applyTileScaleFactor(tileScaleFactor);
		}
	}
}

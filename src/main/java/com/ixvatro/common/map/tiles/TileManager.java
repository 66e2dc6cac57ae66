package com.ixvatro.common.map.tiles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ZIPFetcher;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.common.util.storage.MapTilesCache;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Resolves tiles through memory, the private file cache, the shared file cache and finally assets
 * or the network. Each hit in a lower level is copied into the memory provider so that the next
 * lookup of the same key is served from memory.
 */
public class TileManager implements IHttpListener
{
	/** ThreadPool and blocking queue for asynchronously getting the tiles */
	ThreadPoolExecutor threadPool = null;
	/**
	 * The pool has 2 core threads and at most 4. Because this queue is bounded to 100 entries, a
	 * burst of more than about 104 pending loads makes submit throw a rejection, which
	 * loadTileAsynchronously catches and logs. The rejected key then stays in
	 * asynchronouslyRequestedTiles until clearQueue runs.
	 */
	final ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(100);
	
	/** Variable determining if the asynchronous map tile download should be stopped
	 * (Used when asynchronous download from the external storage is currently active */
	private boolean abortMapTileDownload = false;
	
	/** Variable determining if the asynchronous map tile deletion should be stopped
	 * (Used when asynchronous download from the external storage is currently active */
	private boolean abortMapTileDeletion = false;
	
	/** Benchmarking */
	Map<String, String> benchmark = null;
	/**
	 * When this is false the benchmark map is never created, so every benchmark access must stay
	 * behind this flag.
	 */
	boolean benchmarkingEnabled = false;
	
	/** context element */
	private Context context = null;
	
	/** A file system provider */
	private TileFileSystemProvider fileTileProvider = null;
	
	/** Flag for indicating that the tiles are stored locally (in the assets) */
	private boolean isStoredLocally = false;
	
	/** Locally requested tiles */
	private final List<String> requestedLocalTiles = Collections.synchronizedList(new ArrayList<String>());
	
	/** A file system provider for shared storage (e.g. SD-Card) */
	private TileFileSystemProvider sharedFileTileProvider = null;
	
	/** The tile downloader object */
	TileDownloader tileDownloader = null;
	
	/** Register timestamps */
	Map<String, Long> registerTimestamps = Collections.synchronizedMap( new HashMap<String, Long>());
	
	/** Asynchronously requested tiles */
	Set<String> asynchronouslyRequestedTiles = Collections.synchronizedSet ( new HashSet<String>());
	
	/** The number of running Async tasks (asynchronious task for loading tiles locally!) */
	AtomicInteger numberOfAsyncTasks = new AtomicInteger(0);
	
	/** All currently active futures (to be used for canceling */
	private final Map<Runnable, Future> futures= Collections.synchronizedMap(new HashMap<Runnable, Future>());

	/** Flag to activate or deactivate the tile manager */
	private boolean isActive = true;
	
	/** The preview tiles */
	private final HashMap<String, Bitmap> previewTiles = new HashMap<String, Bitmap>();
	
	/** The memory provider */
	private final TileMemoryProvider memoryTileProvider;
	
	/** An access to the viewer object */
	private final ILayer myLayer;
	
	/** The storage configuration */
	private ITiletStorageFormatter tileStorageFormatter;
	
	/** A map to register all tiles received a 404 message three or more times. This is to avoid that a elemet from the fast access map is repeatedly fetched without success. */
	private final HashMap<String, Integer>  tilesWith404Error = new HashMap<String, Integer>(); 

	/** 
	 * A static function to clear the map tile element from the external storage.
	 * Will be used only for custom map tiles.
	 * */
	public static void clearMapTileCache()
	{	
		// The cache is registered here if needed, so clearing works even when no TileManager has
		// been built yet.
		MapTilesCache tempCache;
		// check if fileTileProvider is initialized
		boolean mapCacheRegistered = ExternalStorageManager.getInstance().isCacheRegistered(MapTilesCache.class);
		if(!mapCacheRegistered)
		{
			tempCache = new MapTilesCache();
			ExternalStorageManager.getInstance().initCache(tempCache);
		}
		else
			tempCache = (MapTilesCache) ExternalStorageManager.getInstance().getCache(MapTilesCache.class);
		final MapTilesCache mtc = tempCache;
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				// The wipe runs on a background thread, so this method returns before any file has
				// been deleted.
				mtc.forceCleanCache();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
			}
		};
		
		task.execute();
	}
	
	public TileManager(final Context context, final String baseUrl, final String extension, final ILayer listener)
	{
		this(context, baseUrl, extension, listener, false, "map");
	}

	public TileManager(final Context context, final String baseUrl, final String extension, final ILayer listener, final boolean sharedFileSystem, final String type)
	{
		this(context, baseUrl, extension, listener, sharedFileSystem, type, true);
	}

	public TileManager(final Context context, final String baseUrl, final String extension, final ILayer listener, boolean sharedFileSystem, final String type, final boolean isFileCacheActive)
	{
		// Work submitted after the 2 core threads are busy goes into workQueue. Extra threads up
		// to 4 are created only once that queue is full, and they end after 30 seconds idle.
		threadPool = new ThreadPoolExecutor(2,4,30, TimeUnit.SECONDS, workQueue);
		
		// The type string selects the key-to-URL layout. Any unknown type falls back to the Mdv
		// formatter, which is given the extension and the value 100.
		if(type.equalsIgnoreCase("osm"))
			tileStorageFormatter = new OSMTileStorageFormatter(baseUrl);
		else if(type.equalsIgnoreCase("osm_inverse"))
			tileStorageFormatter = new OSMInverseTileStorageFormatter(baseUrl);
		else if(type.equalsIgnoreCase("it_los"))
			tileStorageFormatter = new MapBrokerTileStorageFormatter(baseUrl);
		else
			tileStorageFormatter = new MdvTileStorageFormatter(baseUrl, 100, extension);
		
		// Any base URL that does not start with "http:" or "https:" counts as an asset path.
		this.myLayer = listener;
		this.context = context;
		
		// set the isStoredLocally field
		if(baseUrl.startsWith("http:") || baseUrl.startsWith("https:"))
			this.isStoredLocally = false;
		else 
			this.isStoredLocally = true;
		
		// initialize the memory tile provider
		memoryTileProvider = new TileMemoryProvider();

		// create partitioned list
		if (isFileCacheActive)
			fileTileProvider = new TileFileSystemProvider(context, false, type);
		
		// benchmark
		if(benchmarkingEnabled)
		{
			benchmark = new ConcurrentHashMap<String, String>();
			Timer t = new Timer();
			t.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					MDVLogger.d("BENCHMARK", benchmark.toString());
				}
			}, 0, 10000);
		}
		
		// if we are not accessing local assets, then we will connect to the internet
		tileDownloader = new TileDownloader(this, tileStorageFormatter);
		
		// a shared file tile provider should be instantiated
		if (sharedFileSystem)
			sharedFileTileProvider = new TileFileSystemProvider(context, sharedFileSystem, type);
	}
	
	public void abortMapTileDeletion()
	{
		this.abortMapTileDeletion = true;
	}
	
	public void abortMapTileDownload()
	{
		this.abortMapTileDownload = true;
	}
	
	public long ageOfTile(String key)
	{
		// The age is capped at 255 ms, and keys that were never registered also report 255. A
		// caller can read 255 as "fully settled", for example as a fade-in alpha.
		long retVal = 255;
		if(!registerTimestamps.containsKey(key))
			return retVal;
		
		long now = SystemClock.elapsedRealtime();
		retVal = now - registerTimestamps.get(key);
		
		if(retVal > 255)
		{
			// The timestamp is dropped once the cap is passed. Later calls then return 255
			// straight from the missing-key branch.
			registerTimestamps.remove(key);
			retVal = 255;
		}
		return retVal;
	}
	
	public void clearPreview(String key)
	{
		previewTiles.remove(key);
	}
	
	public void clearQueue()
	{
		MDVLogger.v("TileManager", "CLEARQUEUE: BEGIN: ThreadPool active tasks: " + workQueue.size() + " threads: " + threadPool.getActiveCount() + " completed tasks " + threadPool.getCompletedTaskCount());
		requestedLocalTiles.clear();
		asynchronouslyRequestedTiles.clear();
		tileDownloader.clearQueue();
		// The lock is held while iterating, because a synchronizedMap does not guard iteration on
		// its own. Worker threads remove their entries under the same lock.
		synchronized(futures)
		{
			for(Map.Entry<Runnable, Future> entry : futures.entrySet())
			{
				// Cancelling with interruption stops queued tasks from running. Tasks that are
				// already running may still register their tile afterwards.
				entry.getValue().cancel(true);
			}
			futures.clear();
		}
		MDVLogger.v("TileManager", "CLEARQUEUE END queue size: " + workQueue.size() + " ThreadPool taskcount: " + threadPool.getTaskCount() + " threads: " + threadPool.getActiveCount() + " completed tasks " + threadPool.getCompletedTaskCount() );
	}
	
	/** 
	 * Deletes the map tiles from the external storage according to the provided zoom level list.
	 * If the list contains more than one zoom level, the tiles belonging to each one of them will be deleted sequentially
	 * Every time this method is executed, the offline zoom level will me dropped from the saved_zoomlevel list in shared preferences.
	 */
	public void deleteOfflineMapTiles(List<Integer> zoomLevels)
	{
		if(sharedFileTileProvider != null && sharedFileTileProvider.getTilesCache() instanceof LinkedCache)
		{
			// This abort flag is cleared when a new deletion is started through
			// deleteOfflineMapTilesUntilZoomlevel.
			if(abortMapTileDeletion)
			{
				return;
			}
			if(zoomLevels.size() > 0)
			{
				// Only the head of the list is handled in each call; the rest is handled
				// recursively. Tile files are grouped under the reference id "offline_<zoom>".
				String refID = "offline_" + String.valueOf(zoomLevels.get(0));
				LinkedCache cache = (LinkedCache) sharedFileTileProvider.getTilesCache();
				try
				{
					cache.removeAllFiles(refID);
					// The saved flag is cleared only when the removal succeeded. After an
					// IOException the level stays marked as saved, but the recursion still moves
					// on.
					ProfileManager.getInstance().setAppPreference("saved_zoomlevel" + String.valueOf(zoomLevels.get(0)), "false");
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
				// subList returns a view and does not copy. Each recursion level removes one
				// element, so the depth equals the number of zoom levels.
				deleteOfflineMapTiles(zoomLevels.subList(1, zoomLevels.size()));
			}
		}
	}
	
	/** 
	 * Deletes the whole map tiles from the external storage until the specified zoomlevel.
	 *  
	 */
	public void deleteOfflineMapTilesUntilZoomlevel(final int zoomlevel, final ProgressDialog progressDialog)
	{
		if(sharedFileTileProvider != null)
		{
			abortMapTileDeletion = false;
			// Construct the zoomlevel list
			List<Integer> zoomlevels = new ArrayList<Integer>(zoomlevel + 1);
			// The bound is inclusive: a zoomlevel of 3 examines levels 0, 1, 2 and 3.
			for (int i = 0; i <= zoomlevel; i++) 
			{	
				// verify if the value for the current zoomlevel has been saved in the preferences
				boolean saved = false;
				if(ProfileManager.getInstance().getAppPreference("saved_zoomlevel" + i) != null)
				{
					// A missing preference counts as not saved. Boolean.valueOf accepts only
					// "true", ignoring case.
					saved = Boolean.valueOf(ProfileManager.getInstance().getAppPreference("saved_zoomlevel" + i));
				}
				
				// verify if the current zoomlevel is flagged as saved
				if(saved)
				{
					zoomlevels.add(Integer.valueOf(i));
				}
			}
			
			// Deletion runs synchronously on the calling thread before the dialog is closed.
			deleteOfflineMapTiles(zoomlevels);
			
			// if info dialog is still showing, close it.
			if (progressDialog.isShowing())
				progressDialog.cancel();
		}
	}
	
	/**
	 * Asynchronously downloads and installs zip files from an URL.
	 * If the list contains more than one zoom level, the tiles belonging to each one of them will be downloaded and installed sequentially
	 * Every time this method is executed, the offline zoom level will me added to the saved_zoomlevel list in shared preferences.
	 */
	public void downloadMapTiles(final List<Integer> zoomLevels, final ProgressDialog progressDialog)
	{
		if(sharedFileTileProvider != null)
		{
			// This abort flag is cleared when a new download is started through
			// downloadMapTilesUntilZoomlevel.
			if(abortMapTileDownload)
			{
				return;
			}
			if (zoomLevels.size() > 0)
			{
				try
				{
					// The redirect URL is resolved lazily and only once: after the first success,
					// the base URL is reused. This network read happens on the calling thread.
					if(offlineMapBaseUrl == null)
					{
						getOfflineMapUrlFromRedirectUrl();
					}
					if(offlineMapBaseUrl != null)
					{
						/* while a file is being downloaded, the value displayed in the progress dialog is the
						 * amount of downloaded bytes divided by the filesize currently being downloaded (in %) */
						final double currentDownloadSize = Double.valueOf(context.getResources().getStringArray(R.array.offline_map_zoomlevel_filesizes)[zoomLevels.get(0)]) * 1024;
						String url = offlineMapBaseUrl + context.getResources().getStringArray(R.array.offline_map_zoomlevel_files)[zoomLevels.get(0)];
		
						if (progressDialog != null)
						{
							// The context must be an Activity here. Only the message update is
							// posted to the UI thread; setProgress is called directly on the
							// current thread.
							Activity act = (Activity) context;
							act.runOnUiThread(new Runnable()
							{
								public void run()
								{
									if (progressDialog.isShowing())
									{
										String msg = context.getResources().getString(R.string.downloading_zoomlevel);
										msg = msg.replace("$NAME$", String.valueOf(zoomLevels.get(0)));
										progressDialog.setMessage(msg);
									}
								}
							});
							if (progressDialog.isShowing())
								progressDialog.setProgress(0);
						}
						// Files are tagged "offline_<zoom>", the same reference id that
						// deleteOfflineMapTiles removes.
						final ZIPFetcher zip = new ZIPFetcher(url, sharedFileTileProvider.getTilesCache().getDirectory().getPath(), sharedFileTileProvider, "offline_" + String.valueOf(zoomLevels.get(0)));
						zip.setZIPFetcherListener(new ZIPFetcher.ZIPFetcherListener()
						{
							@Override
							public void downloadFinished()
							{
								Activity act = (Activity) context;
								act.runOnUiThread(new Runnable()
								{
									public void run()
									{
										if (progressDialog != null && progressDialog.isShowing())
										{
											String msg = context.getResources().getString(R.string.installing_zoomlevel);
											msg = msg.replace("$NAME$", String.valueOf(zoomLevels.get(0)));
											progressDialog.setMessage(msg);
										}
									}
								});
								// As in the block above, a null progress dialog is skipped.
								if (progressDialog != null && progressDialog.isShowing())
									progressDialog.setProgress(100);
							}
										
							@Override
							public void downloadProgressUpdate(int downloadByteCount)
							{
								if (progressDialog != null && progressDialog.isShowing())
									progressDialog.setProgress((int)((downloadByteCount / currentDownloadSize) * 100));
								if(abortMapTileDownload)
								{
									if(zip != null)
										zip.abortDownload();
								}
							}
							
							@Override
							public void unzipFinished()
							{
								// The next level is started only after the current one has been
								// unzipped. The list is mutated in place, so the caller's list
								// shrinks as levels complete.
								if (zoomLevels.size() > 0)
								{
									ProfileManager.getInstance().setAppPreference("saved_zoomlevel" + String.valueOf(zoomLevels.get(0)), "true");
									zoomLevels.remove(0);
									downloadMapTiles(zoomLevels, progressDialog);
								}
							}
						});
						zip.startFetching();
					}
				} catch (NullPointerException e)
				{
					if (progressDialog != null)
						progressDialog.dismiss();
					Toast.makeText(context, context.getResources().getString(R.string.sdcard_notmounted), Toast.LENGTH_LONG).show();
				}
			} else
			{
				// Reaching an empty list is the normal end of the chain, so the dialog is
				// dismissed here.
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}
	
	/** 
	 * Asynchronously download the whole map tiles until the specified zoomlevel.
	 *  
	 */
	public void downloadMapTilesUntilZoomlevel(final int zoomlevel, final ProgressDialog progressDialog)
	{
		if(sharedFileTileProvider != null)
		{
			abortMapTileDownload = false;
			// Construct the zoomlevel list
			List<Integer> zoomlevels = new ArrayList<Integer>(zoomlevel + 1);
			for (int i = 0; i <= zoomlevel; i++) 
			{	
				// verify if the value for the current zoomlevel has been saved in the preferences
				boolean saved = false;
				if(ProfileManager.getInstance().getAppPreference("saved_zoomlevel" + i) != null)
				{
					saved = Boolean.valueOf(ProfileManager.getInstance().getAppPreference("saved_zoomlevel" + i));
				}
				
				// verify if the current zoomlevel isn't flagged as saved
				if(!saved)
				{
					// The opposite filter from the deletion path is used here: only levels not yet
					// flagged as saved are fetched.
					zoomlevels.add(Integer.valueOf(i));
				}
			}
			downloadMapTiles(zoomlevels, progressDialog);
		}
	}
	
	/**
	 * Will try to generate previews of the former tiles. Will potentially use actual 
	 * tiles which have been loaded in the memory cache before.
	 * @param center
	 * @param oldZoomConf
	 * @param newZoomConf
	 * @param rotation
	 * @param width
	 * @param height
	 */
	public void generateTilePreviews(final Odv center, final MapConfiguration.ZoomlevelConfiguration oldZoomConf, final MapConfiguration.ZoomlevelConfiguration newZoomConf, final float rotation, final int width, final int height)
	{
		// Previews are built only for a zoom change of one level or less. A larger jump leaves the
		// previous previews in place.
		if(oldZoomConf == null)
			return;
		
		// create bounding box
		if(Math.abs(oldZoomConf.zoomlevelIndex - newZoomConf.zoomlevelIndex) <= 1)	
		{
			previewTiles.clear();
			
			// create actual bounding box extended by the zoomfactor
			double zoomFactor = oldZoomConf.getPixelToWorldFactorX() / newZoomConf.getPixelToWorldFactorX();
			Rect oldRect = new Rect();
			TiledLayer.calculateDisplayedTiles(oldRect, center, (int)(width * zoomFactor), (int)(height * zoomFactor), oldZoomConf);
			
			Rect newRect = new Rect();
			TiledLayer.calculateDisplayedTiles(newRect, center, width, height, newZoomConf);
			
			double realLeftNew = newZoomConf.realOffsetX + ((newRect.left * (double)newZoomConf.tilePixelWidth) / newZoomConf.getPixelToWorldFactorX());
			double realTopNew = newZoomConf.realOffsetY + ((newRect.top * (double)newZoomConf.tilePixelHeight) / newZoomConf.getPixelToWorldFactorY());
			int countX = newRect.right - newRect.left + 1;
			int countY = newRect.bottom - newRect.top + 1;

			// precalculate dimension to save time in the loops
			int oldTileWidth = (int)((double)oldZoomConf.tilePixelWidth / zoomFactor);
			int oldTileHeight = (int)((double)oldZoomConf.tilePixelHeight / zoomFactor);
			
			
			// additionally precalculate some elements
			Rect oldRectForTile = new Rect();
			Paint p = new Paint();
			p.setColor(Color.MAGENTA);
			p.setStyle(Paint.Style.STROKE);
			
			// now collect tiles from the actual zoomlevel - to generate new tile
			for(int x=0; x<countX; x++)
			{
				for(int y=0; y<countY; y++)
				{					
					// Keys have the form "row_column_zoom". The same format is used when looking
					// up old-level tiles below.
					String key = (newRect.top + y) + "_" + (newRect.left + x) + "_" + newZoomConf.zoomlevelIndex; 
					// Tiles already in memory need no preview.
					if(memoryTileProvider.hasTile(key) == true)
						continue;
					
					Bitmap bitmap = null;
					try
					{
						// The tile width is used for both dimensions, so the preview bitmap is
						// always square.
						bitmap = Bitmap.createBitmap(newZoomConf.tilePixelWidth, newZoomConf.tilePixelWidth, Bitmap.Config.ARGB_8888);
					}
					catch(OutOfMemoryError e)
					{
						MDVLogger.e("TileManager", "TilePreviews out of memory, resetting...");
						// On out of memory, the memory cache and all previews are dropped, and
						// this tile is skipped.
						reset();
					}
					
					if(bitmap == null)
						continue;
						
					Canvas c = new Canvas(bitmap);
					// The colour value has no alpha byte, so it is drawn fully transparent.
					// Uncovered areas therefore stay clear.
					c.drawColor(0xff00ff);
					
					// calculate how this match to the old bounding box
					Odv untransformedCenter = new Odv();
					untransformedCenter.setCoordX(((x * newZoomConf.getRealTileWidth()) + realLeftNew	+ newZoomConf.getRealTileWidth() / 2.0d));
					untransformedCenter.setCoordY(((y * newZoomConf.getRealTileHeight()) + realTopNew	+ newZoomConf.getRealTileHeight() / 2.0d));
					
					TiledLayer.calculateDisplayedTiles(oldRectForTile, untransformedCenter, (int)(newZoomConf.tilePixelWidth * zoomFactor), (int)(newZoomConf.tilePixelHeight * zoomFactor), oldZoomConf);
					double realLeftOld = oldZoomConf.realOffsetX + (oldRectForTile.left * oldZoomConf.getRealTileWidth());
					double realTopOld = oldZoomConf.realOffsetY + (oldRectForTile.top * oldZoomConf.getRealTileHeight());
					
					// These are the pixel offsets of the old tile grid relative to the new tile's
					// top-left corner. They are usually zero or negative, because the old tiles
					// start at or before that corner.
					int dx = (int)(((realLeftOld - (untransformedCenter.getCoordX() - (newZoomConf.getRealTileWidth() / 2.0d))) * oldZoomConf.getPixelToWorldFactorX()) / zoomFactor);
					int dy = (int)(((realTopOld - (untransformedCenter.getCoordY() - (newZoomConf.getRealTileHeight() / 2.0d))) * oldZoomConf.getPixelToWorldFactorY()) / zoomFactor);
					
					Rect src = new Rect(0, 0, oldZoomConf.tilePixelWidth, oldZoomConf.tilePixelHeight);
					Rect dst = new Rect(0, 0, oldTileWidth, oldTileHeight);
					
					int countOldX = oldRectForTile.right - oldRectForTile.left + 1;
					int countOldY = oldRectForTile.bottom - oldRectForTile.top + 1;
					boolean haveData = false;
					for(int xx=0; xx<countOldX; xx++)
					{
						for(int yy=0; yy<countOldY; yy++)
						{
							String oldKey = (oldRectForTile.top + yy) + "_" + (oldRectForTile.left + xx) + "_" + oldZoomConf.zoomlevelIndex;
							Bitmap tile = memoryTileProvider.getTile(oldKey);
							if(tile != null)
							{
								// draw tile to bitmap
								haveData = true;
								// The source is sized to the real bitmap, so tiles whose size
								// differs from the configured size still fill the destination
								// cell.
								src.right = tile.getWidth();
								src.bottom = tile.getHeight();
								dst.left = dx + (xx * oldTileWidth);
								dst.top = dy + (yy * oldTileHeight);
								dst.right = dst.left + oldTileWidth;
								dst.bottom = dst.top + oldTileHeight;
								
								c.drawBitmap(tile, src, dst, null);
							}
						}
					}
					// A bitmap with no old tile drawn into it is discarded, so getTilePreview
					// returns null for it.
					if(haveData)
						previewTiles.put(key, bitmap);
				}
			}
		}
	}
	
	public Context getContext()
	{
		return context;
	}
	
	/**
	 * This starts from the configured value. When that value is null, the first download replaces
	 * it with the first line fetched from the redirect URL.
	 */
	private String offlineMapBaseUrl = AppConfig.getInstance().Map_Offline_BaseUrl;
	/**
	 * This method makes the actual offline map base url of the map tile server be
	 * dynamically configured from the url we have put in our AppConfig file
	 * In fact it will open a reader to this url and use the first line of the returned file
	 * as the filepath for the map tiles server. 
	 */
	private void getOfflineMapUrlFromRedirectUrl()
	{
		URL url;
		InputStreamReader in = null;
		BufferedReader reader = null;

		try
		{
			url = new URL(AppConfig.getInstance().Map_Offline_RedirectUrl);
			in = new InputStreamReader(url.openStream());
			reader = new BufferedReader(in);
			// Only the first line is used. An empty response leaves a null base URL, and the
			// download is skipped silently.
			offlineMapBaseUrl = reader.readLine();
		}
		catch (MalformedURLException e){}
		catch (IOException e)
		{
			MDVLogger.e("TileManager", "Error while getting Offline Map Base URL using the redirect URL", e);
		}
		finally
		{
			if (in != null)
			{
				try {
					in.close();
				} catch (IOException e) {}
			}
			if (reader != null)
			{
				try {
					reader.close();
				} catch (IOException e) {}
			}
		}
	}
	
	public Bitmap getTile(String key, boolean filesOnly)
	{	
		Bitmap retVal = null;
		
		// Ignore repaints and tileManager requests while offline import is running
		if (!isActive)
			return null;
		
		long overallBegin = SystemClock.elapsedRealtime();
		String source = "";
		
			// always immediately return from memory
			retVal = memoryTileProvider.getTile(key);
			// The single-letter sources record where the tile came from for the benchmark: M
			// memory, F file, S shared, W requested.
			if(retVal != null)
			source="M";
		
			// ask primary file system provider
			if(retVal == null && fileTileProvider != null)
			{
				retVal = fileTileProvider.getTile(key);
				if(retVal != null)
				{
					memoryTileProvider.updateTile(key, retVal);
					source="F";
				}
			}
		
			// if tile is not found in normal partitioned list, try the shared file system
			if(retVal == null)
			{
				if(sharedFileTileProvider != null)
				{
					retVal = sharedFileTileProvider.getTile(key);
					if(retVal != null)
					{
						memoryTileProvider.updateTile(key, retVal);
						source="S";
					}
				}
			}
		
			// begin requesting tile
			if(retVal == null)
			{
				// This runs synchronously. For asset-backed layers the tile is read, decoded and
				// cached before the caller repaints, even though this call returns null.
				if(isStoredLocally)
					loadLocalTile(key);
				else
					requestTile(key);
				
				source="W";
			}
		
			// everything done
			// benchmark
			if(benchmarkingEnabled)
			{
				long overallEnd = SystemClock.elapsedRealtime();
				long diff = overallEnd-overallBegin;
				String prefix = benchmark.get(key);
				if(prefix == null)
					prefix = "";
				StringBuffer sb = new StringBuffer(prefix);
				sb.append("[").append(source).append("/").append(diff).append("]");
				benchmark.put(key, sb.toString());
			}

		return retVal;
	}
	
	public Bitmap getTileAsynchronously(String tileKey, boolean localOnly)
	{
		Bitmap retVal = null;
		try
		{
			// Only the memory cache is checked on the calling thread. File and network lookups are
			// handed to the thread pool.
			retVal = memoryTileProvider.getTile(tileKey);
			if(retVal == null)
			{
				this.loadTileAsynchronously(tileKey, localOnly);
			}
		}
		catch(Exception e)
		{}
		return retVal;
	}
	
	public Bitmap getTilePreview(String key)
	{
		Bitmap retVal = null;
		if(previewTiles.containsKey(key))
			retVal = previewTiles.get(key);
		return retVal;
	}

	public ITiletStorageFormatter getTileStorageFormatter()
	{
		return tileStorageFormatter;
	}

	public boolean isActive()
	{
		return isActive;
	}
	
	public boolean isLocalTile(String tileKey)
	{
		boolean retVal = memoryTileProvider.hasTile(tileKey);
		if(!retVal && fileTileProvider != null)
			retVal = fileTileProvider.hasTile(tileKey);
		if(!retVal && sharedFileTileProvider != null)
			retVal = sharedFileTileProvider.hasTile(tileKey);
		return retVal;
	}

	protected byte[] loadBinaryAsset(InputStream is) 
	{
        // The buffer grows from 1024 bytes as the stream is read. A read error ends the loop and
        // keeps the bytes gathered so far.
        ByteArrayBuffer baf = new ByteArrayBuffer(1024);
        byte[] buffer = new byte[1024];
        int current = 0;

        while(current != -1) 
        {
	        try 
	        {
	                current = is.read(buffer);
	                if (current > 0) 
	                {
	                        baf.append(buffer, 0, current);
	                }
	        }
	        catch (IOException e) 
	        {
	                e.printStackTrace();
	                break;
	        }
        }

        // buffer() returns the whole backing array, which can be longer than the data. Bitmap
        // decoding is given this full length.
        return baf.buffer();
	}
	
	protected void loadLocalTile(final String tileKey)
	{
		// This guard stops a key from being read twice while a read is pending. Keys that fail to
		// open stay in the list, so they are never retried until clearQueue runs.
		if(requestedLocalTiles.contains(tileKey))
		{
			return;
		}
		requestedLocalTiles.add(tileKey);
		
		// remodelling of the file name
		String fileReq = tileStorageFormatter.generateUrl(tileKey);
		MDVLogger.d("TileManager", "Reading tile from local: " + fileReq);
		// let's try to get an asset with this
		try {
			// The stream is closed after reading.
			InputStream in = context.getAssets().open(fileReq);
			byte[] b;
			try {
				b = loadBinaryAsset(in);
			} finally {
				in.close();
			}
			requestedLocalTiles.remove(tileKey);
			registerTile(tileKey, b);
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	protected void loadTileAsynchronously(String key, boolean localOnly)
	{
		// A key that is already queued here, or already downloading, is not queued again.
		if(asynchronouslyRequestedTiles.contains(key) || tileDownloader.isRequested(key))
			return;
		// After three aborts, a key is never fetched again through this path, until a successful
		// response for it clears the counter.
		if(tilesWith404Error.containsKey(key) && tilesWith404Error.get(key) >= 3) // 404-error-x times in network, do not fetch.
			return;
		asynchronouslyRequestedTiles.add(key);
		WorkerRunnable wr = new WorkerRunnable(key, localOnly);

		try
		{
			Future future = threadPool.submit(wr);
			synchronized(futures)
			{
				// The future is stored so that clearQueue can cancel it. A worker that has already
				// finished may remove itself before this put, leaving a stale entry until the next
				// clear.
				futures.put(wr, future);
			}
		}
		catch(Exception e)
		{
			MDVLogger.e("TileManager", "Exception caught. " + e.getLocalizedMessage(), e);
		}

		MDVLogger.v("TileManager", "ThreadPool active tasks: " + workQueue.size() + " threads: " + threadPool.getActiveCount() + " completed tasks " + threadPool.getCompletedTaskCount() + " futures: " + futures.size());
	}
	
	@Override
	public void onAborted(HttpRequest request)
	{	
		if(request instanceof TileRequest)
		{
			TileRequest tReq = (TileRequest) request;
			String key = tReq.getKey();
			
			// unregister
			asynchronouslyRequestedTiles.remove(key);
			
			// memorize number of 4xx occurence
			int num = 0;
			if(tilesWith404Error.containsKey(key))
				num = tilesWith404Error.get(key);
			num++;
			tilesWith404Error.put(key, num);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) 
	{
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		if(request instanceof TileRequest)
		{
			TileRequest tReq = (TileRequest) request;
			// A success clears the failure count, so the key becomes fetchable through the
			// asynchronous path again.
			tilesWith404Error.remove(tReq.getKey());
			
			// benchmark
			if(benchmarkingEnabled)
			{
				String prefix = benchmark.get(tReq.getKey());
				if(prefix == null)
					prefix = "";
				StringBuffer sb = new StringBuffer(prefix);
				sb.append("W[").append(tReq.getDuration()).append("]");
				benchmark.put(tReq.getKey(), sb.toString());
			}
			
			registerTile(tReq.getKey(), HttpRequest.readStreamToArray(tReq.getInputStream()));
		}
	}
	
	protected void registerTile(String key, byte[] data)
	{
		MDVLogger.v("TileReq", "TileReq: registered " + key);
		// The timestamp is set before decoding, so the age restarts even when decoding fails.
		registerTimestamps.put(key, SystemClock.elapsedRealtime());
		
		try
		{
			Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
			if(b != null)
			{
				// While inactive, the tile still reaches the file cache but is kept out of memory.
				if(isActive)
					memoryTileProvider.updateTile(key, b);
				
				// update in file system as well
				if(fileTileProvider != null)
				{
					// The raw encoded bytes are stored, not the decoded bitmap.
					fileTileProvider.updateTile(key, data);
				}
				
				if(myLayer != null)
					myLayer.setNeedsRepaint();
			}
		}
		catch(OutOfMemoryError e)
		{
			MDVLogger.e("TileManager", "TileMemory out of memory, resetting...");
			reset();
		}
	}
	
	protected void registerTileFromLocalStorage(String key, Bitmap b)
	{
		MDVLogger.d("TileManager", "register tile from local storage: " + key);
		memoryTileProvider.updateTile(key, b);
		if(fileTileProvider != null)
			fileTileProvider.updateTile(key, b);
		// Unlike registerTile, an existing timestamp is kept here, so reloading from disk does not
		// restart the fade-in age.
		if(!registerTimestamps.containsKey(key))
			registerTimestamps.put(key, SystemClock.elapsedRealtime());
		if(myLayer != null)
			myLayer.setNeedsRepaint();
	}
	
	public void removeCaches()
	{
		if(fileTileProvider != null)
			fileTileProvider.removeCaches();
		if(sharedFileTileProvider != null)
			sharedFileTileProvider.removeCaches();
	}
	
	protected void requestTile(String key)
	{		
		// put to request queue
		tileDownloader.requestTile(key, true);
	}
	
	public void reset()
	{
		memoryTileProvider.clear();
		previewTiles.clear();
	}
	
	public void setActive(boolean active)
	{
		isActive = active;
		// Deactivating also aborts running downloads. Reactivating does not restart them.
		if(!isActive)
			tileDownloader.abortRunningRequests();
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	public void setNumberOfTiles(int numberOfTiles)
	{
	}
	
	public void touchTile(String key)
	{
		memoryTileProvider.touchTile(key);
	}

	public void vanishTile(String key)
	{
		if (memoryTileProvider != null && memoryTileProvider.hasTile(key) == true)
			memoryTileProvider.removeTile(key);
	} 
	
	class WorkerRunnable implements Runnable
	{
		String key;
		long overallBegin;
		boolean localOnly;
		
		public WorkerRunnable(String key, boolean localOnly)
		{
			this.key = key;
			this.localOnly = localOnly;
			this.overallBegin = SystemClock.elapsedRealtime();
		}
		
		public void run()
		{	
			long begin = SystemClock.elapsedRealtime();
			String source="file";
			try
			{	
				// get the tile from the memory/file system provider
				Bitmap b = null;
				
				// ask primary file system provider
				if(fileTileProvider != null)
				{
					source = "file";
					b = fileTileProvider.getTile(key);
					MDVLogger.v("TileManager", "Looking for tile in file tile provider: " + key + ", found? " + (b != null));
				}
				if(b != null)
				{
					// A tile from the primary file cache is registered here and again by the check
					// below, because b is still non-null. It is therefore written back to the file
					// provider twice.
					registerTileFromLocalStorage(key, b);
				}
				
				// if tile is not found in normal partitioned list, try the shared file system
				if(b == null)
				{
					if(sharedFileTileProvider != null)
					{
						b = sharedFileTileProvider.getTile(key);
						source = "shared";
						MDVLogger.v("TileManager", "Looking for tile from shared file tile provider: " + key + ", found? " + (b != null));
					}
				}
				
				// let config use
				if(b != null)
					registerTileFromLocalStorage(key, b);
				
				/**
				 * If we did not find the tile locally in any of the tile provider and the tile is not
				 * required "only local" (e.g. if the tile node is in the prefetch tree) then schedule
				 * a request for the tile online.
				 */
				MDVLogger.v("TileManager", "Looking for tile on remote: " + key + ", allowed? " + (!localOnly == true));
				if(b == null)
				{
					// tiles stored in the assets are read locally, all others are requested online
					if(isStoredLocally)
						loadLocalTile(key);
					else if (!localOnly)
					{
						MDVLogger.v("TileManager", "Requesting tile with tile manager: " + key);
						requestTile(key);
					}
					source = "http";
				}
			}
			catch(Exception e)
			{
			}
			// This cleanup runs even when the lookup threw, so the key can be requested again.
			synchronized(futures)
			{
				futures.remove(this);
			}
			asynchronouslyRequestedTiles.remove(key);
			long end = SystemClock.elapsedRealtime();
			MDVLogger.v("TileManager", "WorkerRunnable#overall took: " + (end-overallBegin) + " WorkerRunnable#run [key] took: [" + key + "] " + (end-begin) + "ms source: " + source);
		}
	}
}

package com.ixvatro.common.mapGL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.RequestManager;
import com.ixvatro.common.map.tiles.TileFileSystemProvider;
import com.ixvatro.common.map.tiles.TileMemoryProvider;
import com.ixvatro.common.map.tiles.TileRequest;
import com.ixvatro.efa.basic.Odv;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Helper class to load tiles from the asset-directory or from HTTP URLS. The structure of the folders
 * is as in the following example, assuming the blocksize is 100:
 * <br><br>
 * 
 * <code>
 * zoomlevel4/columns800-899/column840/rows500-599/540_840_4.png
 * </code>
 * <br><br>
 * So the tile is stored in the (sub)-folder for zoomlevel4, for the columns 800-899 and for the rows 500-599 (only for that zoomlevel).<br>
 * The file name is built from row, column and zoomlevel.
 */
public class TileManager implements IHttpListener {

	private final TileMemoryProvider memoryTileProvider;
	private final TileFileSystemProvider fileTileProvider;
		
	/**
	 * The base URL must end with '/', because generateUrl appends "zoomlevel" to it directly.
	 * Tiles are filed in blocks of 100 columns and rows.
	 */
	public TileManager (Context context, String baseUrl, String extension, TileListener listener) {

		this.context = context;
		tileStorageFormatter = new MdvTileStorageFormatter (baseUrl, 100, extension);
		this.listener = listener;
		
		// Only a base URL starting with "http:" or "https:" counts as remote; any other prefix
		// marks the tiles as stored locally.
		if (baseUrl.startsWith("http:") || baseUrl.startsWith("https:")) {
			isStoredLocally = false;
		} else {
			isStoredLocally = true;
		}
				
		memoryTileProvider = new TileMemoryProvider();
		fileTileProvider = new TileFileSystemProvider(context);
	}
	
	public Context getContext() {
		return context;
	}

	/**
	 * Requests the tile asynchronously; the listener is notified once it is loaded.
	 * 
	 * @param key
	 * @param coordinate
	 * @return always null
	 */
	public Bitmap getTile (String key, Odv coordinate) {
		
		// The coordinate is recorded before the request so registerTile can pass it to the
		// listener. A later call with the same key replaces the stored coordinate.
		keyToCoord.put(key, coordinate);
		
		if (isStoredLocally) {
			loadLocalTile(key);
		} else {
			requestTile(key);
		}
		
		return null;
	}
		
	/**
	 * Reads until end of stream and stops early on an IOException, returning whatever was read so
	 * far. The stream is not closed here; loadLocalTile closes it.
	 */
	protected byte[] loadBinaryAsset(InputStream in) {
		
		ByteArrayBuffer baf = new ByteArrayBuffer(1024);
		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		
		while (bytesRead != -1) {
			
			try {
				bytesRead = in.read(buffer);
				if (bytesRead>0) {
					baf.append(buffer, 0, bytesRead);
				}
			}
			catch (IOException ex) {
				ex.printStackTrace();
				break;
			}
		}
		
		// buffer() returns the whole backing array, which can be longer than the bytes appended;
		// the decoder receives that full array.
		return baf.buffer();
	}
	
	/**
	 * load a tile from the asset-directory
	 * 
	 * @param id the identifier of the tile
	 */
	protected void loadLocalTile (String id) {
		
		// A key already in requestedTiles is skipped, so repeated calls for a pending tile do not
		// reload it.
		if (!requestedTiles.contains(id)) {
			
			requestedTiles.add(id);
		
			String fileName = tileStorageFormatter.generateUrl(id);
		
			Log.d("TileManager", "Reading tile from local: " + fileName);
		
			try {
				// On an IOException the key stays in requestedTiles, so later calls for this tile
				// are ignored.
				InputStream in = context.getAssets().open(fileName);
				byte[] b;
				try {
					b = loadBinaryAsset(in);
				} finally {
					in.close();
				}
				registerTile(id, b);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		if (request instanceof TileRequest) {
			TileRequest tileReq = (TileRequest) request;
			
			// Removing the key lets a later getTile call request the aborted tile again.
			requestedTiles.remove(tileReq.getKey());
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request instanceof TileRequest) {
			TileRequest tileReq = (TileRequest) request;
						
			registerTile(tileReq.getKey(), HttpRequest.readStreamToArray(tileReq.getInputStream()));
		}
	}
	
	/**
	 * Tiles are decoded as RGB_565, which halves memory per pixel compared with ARGB_8888 but
	 * drops alpha. If decoding fails the key stays in requestedTiles and the listener is not
	 * called.
	 */
	protected void registerTile (String key, byte[] response) {
		
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inPreferredConfig=Bitmap.Config.RGB_565;
		
		Bitmap t = BitmapFactory.decodeByteArray (response, 0, response.length, bitmapOptions);

		if (t!=null) {				
			memoryTileProvider.updateTile(key, t);
			
			requestedTiles.remove(key);
			if (listener!=null) {
				Odv coord = keyToCoord.get(key);
				listener.onTileLoaded(key, t, coord);
			}
		}		
	}
	
	/**
	 * asynchronously load a tile from the web
	 * 
	 * @param id the identifier of the tile
	 */
	protected void requestTile (String id) {
		
		// requestedTiles is a list, so contains() scans every pending key.
		if (!requestedTiles.contains(id)) {
		
			requestedTiles.add(id);
						
			String url = tileStorageFormatter.generateUrl(id);
			
			Log.d("TileManager", "Tile " + id + " requested.");
			
			TileRequest r = new TileRequest(url, id, this);
			
			// The request reports back through onResponseReceived or onAborted on this manager.
			RequestManager.getInstance().enqueue(r, true);
		}	
	}
	
	/**
	 * Only the memory cache is cleared; pending requests and key coordinates are kept.
	 */
	public void reset() {
		memoryTileProvider.clear();
	}
	
	public void setContext (Context context) {
		this.context = context;
	}
	
	public void touchTile (String id) {
		memoryTileProvider.touchTile (id);
	}
	
	
	/**
	 * Builds the location of a tile from column, row and zoomlevel or from its key
	 *
	 */
	public interface ITiletStorageFormatter {
		
		public String generateUrl (int col, int row, int zoomlevel);

		public String generateUrl (Object o);
	}
	
	public class MdvTileStorageFormatter implements ITiletStorageFormatter {

		/**
		 * Where tiles are stored (sdcard: e.g. /mnt/sdcard/maps/de) or web-location (e.g. http://tiles.example/myTiles/)<br>
		 * The location has to be '/' terminated
		 */
		private final String baseUrl;
		
		/**
		 * How many columns or rows of the same level are stored in the same directory
		 */
		private int blockSize = 100;
		
		/**
		 * E.g. png or gif</br>
		 * is given without the '.', which is added in generateUrl()
		 */
		private String extension = "png";

		
		public MdvTileStorageFormatter (String baseUrl) {
			this.baseUrl = baseUrl;
		}

		public MdvTileStorageFormatter (String baseUrl, int blocksize, String extension) {
			this.baseUrl = baseUrl;
			this.blockSize = blocksize;
			this.extension = extension;
		}

		@Override
		public String generateUrl(int col, int row, int zoomlevel) {
			
			StringBuffer url = new StringBuffer (baseUrl);
			
			url.append("zoomlevel"); url.append(zoomlevel);
			
			// Integer division rounds down to the block start, e.g. col 840 with block 100 gives
			// columns800-899.
			int startColumn = (col / blockSize) * blockSize;
			int endColumn = startColumn + blockSize - 1;

			int startRow = (row / blockSize) * blockSize;
			int endRow = startRow + blockSize - 1;

			url.append("/columns"); url.append(startColumn); url.append("-"); url.append(endColumn);
			url.append("/column"); url.append(col);
			url.append("/rows"); url.append(startRow); url.append("-"); url.append(endRow);
			// The file name is row_col_zoom, the same order the key is split in below.
			url.append("/"); url.append(row+"_"+col+"_"+zoomlevel);
			url.append("." + extension);
			
			return url.toString();
		}

		@Override
		public String generateUrl(Object o) {
			
			// The key must be "row_col_zoom"; otherwise a ClassCastException,
			// NumberFormatException or ArrayIndexOutOfBoundsException is thrown.
			String[] keyParts = ((String)o).split("_");

			int row = Integer.parseInt(keyParts[0]);		
			int col = Integer.parseInt(keyParts[1]);		
			int zoomlevel = Integer.parseInt(keyParts[2]);
			
			return generateUrl(col, row, zoomlevel);
		}		
	}
	
	public interface TileListener {
		public void onTileLoaded(String key, Bitmap bitmap, Odv coordinate);
	}

	private Context context = null;
	
	private final ITiletStorageFormatter tileStorageFormatter;
	
	private final TileListener listener;

	/**
	 * True when the base URL is not an HTTP URL
	 */
	private boolean isStoredLocally = false;
	
	private final HashMap<String, Odv> keyToCoord = new HashMap<String, Odv>();
	private final List<String> requestedTiles = new ArrayList<String>();
}

package com.ixvatro.efa.content;

import android.content.Context;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Singleton holding offline trip results cached as files named "<storageTime>.xml" in the
 * offline_trips directory of the external cache.
 */
public class OfflineTripResultsManager implements LiveUpdateListener{

	// Members
	protected ArrayList<File>	filesToLoad	= new ArrayList<File>();
	/**
	 * Result being filled while a file is parsed; onContentUpdate appends incoming trips to it.
	 */
	private OfflineTripResults	currentOfflineTrip = null;
	
	/**
	 * Filled from a background thread by loadConnectionTripResults while callers may read it
	 * through getListOfTripResults; access is guarded by locking on this list.
	 */
	private final ArrayList<OfflineTripResults>	listOfTripResults	= new ArrayList<OfflineTripResults>();

	private static OfflineTripResultsManager	instance	= null;

	/**
	 * Lazy creation without locking, so two threads calling this first at the same time could each
	 * build an instance.
	 */
	public static OfflineTripResultsManager getInstance() {
		if (instance == null) {
			instance = new OfflineTripResultsManager();
		}
		return instance;
	}
	
	// Constructor
	private OfflineTripResultsManager(){
		// nothing todo!
	}
	
	public class OfflineTripResults {
		// Private Members
		private String	key	= null;
		private long	storageTime	= 0;
		private ArrayList<Trip> trips = null;
		private String response = null;
		
		// Properties
		public Odv getDestination() {
			// trips stays null until a file has been parsed into this object, so calling this
			// before that throws a NullPointerException.
			if (trips.size() == 0) return null;
			return trips.get(0).getDestination();
		}

		public String getKey() {
			return key;
		}

		public Odv getOrigin() {
			if (trips.size() == 0) return null;
			return trips.get(0).getOrigin();
		}

		public String getResponse() {
			return response;
		}

		public long getStorageTime() {
			return storageTime;
		}

		public ArrayList<Trip> getTrips() {
			return trips;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public void setResponse(String response) {
			this.response = response;
		}

		public void setStorageTime(long storageTime) {
			this.storageTime = storageTime;
		}
		
	}

	public ArrayList<OfflineTripResults> getListOfTripResults() {
		synchronized (listOfTripResults) {
			return new ArrayList<OfflineTripResults>(this.listOfTripResults);
		}
	}
	
	// private member function which returns the location of the cache directory
	protected File getRootDir(){
		// Creates the directory on each call if it does not exist yet, so callers can write into
		// it directly.
		File root = ExternalStorageManager.getInstance().getExternalCacheDir();
		File dir = new File(root, "offline_trips");
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}

	// load connection trip results
	public void loadConnectionTripResults(final Context context) {
		// Load the content from the cache in a new thread
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (listOfTripResults) {
				// Clear list
				listOfTripResults.clear();
				try {
					
					// Queue all files of the cache directory
					filesToLoad.clear();
					// listFiles returns null if the directory cannot be read; the loop then
					// throws, and the empty catch leaves the list empty.
					File dir = getRootDir();
					File[] files = dir.listFiles();
					for (File f : files)	filesToLoad.add(f);
					// Open next file
					loadNextFile();											

				} catch (Exception e) {
				}
				}
			}
		});
		t.start();
	}

	protected void loadNextFile() {
		if (filesToLoad.size() == 0) return;
		
		// Get the efa key which is used to download the content
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();

		// Files are processed in listing order, which File.listFiles does not guarantee to be
		// sorted.
		File file = filesToLoad.remove(0);
		currentOfflineTrip  = new OfflineTripResults();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			String s = TextHelper.readFully(fis);

			// XML parsing
			ArrayList<Trip> trips = new ArrayList<Trip>();
			TripResponseHandler trh = new TripResponseHandler(trips, null);

			// Parses with the configured XML encoding of the active EFA profile, falling back to
			// the platform default when the charset is unknown or the config is missing.
			String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
			byte[] data;
			try {
				data = s.getBytes(encoding);
			} catch (Exception e) {
				data = s.getBytes();
			}
			// ParseResponse
			HttpRequest.parseXmlResponse(data, trh);
			String name = file.getName();
			// Strips the four-character ".xml" suffix, so "1700000000000.xml" gives the key
			// "1700000000000", which is also parsed as the storage time.
			String key = name.substring(0,name.length()-4);
			currentOfflineTrip.key = key;
			currentOfflineTrip.trips = trips;
			// A file name that is not a number throws here; the result is then skipped and not
			// added to the list.
			currentOfflineTrip.storageTime = Long.parseLong(key);
			currentOfflineTrip.response = s;
			synchronized (listOfTripResults) {
				listOfTripResults.add(currentOfflineTrip);
			}
						
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		// Recurses once per file, so a very large cache directory makes the call stack grow with
		// the file count.
		loadNextFile();
	}
	
	// Adds incoming trips to the trip result which is currently being loaded
	@Override
	public void onContentUpdate(Object sender, Object contents) {
		
		// Handle Trip-Content
		if (contents instanceof Trip) {
			if (currentOfflineTrip != null){
				Trip trip = (Trip) contents;
				currentOfflineTrip.trips.add(trip);
			}
		}
	}
	
	// saves the offline trip result
	public boolean saveConnectionTripResults(Context context, Odv origin, Odv destination, TripRequest tr){
		try {
			// Get the efa key which is used to download the content
			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			// The key is built but never stored; the cache file is named by the save timestamp
			// instead.
			String encoder = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
			 
			 String key = origin.getParameterString("origin", encoder) + ";" + 
			 			  destination.getParameterString("destination", encoder);
			 
			// Get the Response
			 byte[] data = tr.getResponse();
			 String s;
			String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
			try {
				s = new String(data, encoding);
			} catch (Exception e) {
				s = new String(data);
			}
			FileOutputStream fos = null;
			File dir = getRootDir();
			// The timestamp is both the file name and the later storage time, so two saves in the
			// same millisecond overwrite each other.
			long t = DateTimeHelper.now();
			File file = new File(dir, t + ".xml");
			try {
				fos = new FileOutputStream(file);
				// Writes with the platform default charset, while loading decodes with the
				// configured XML encoding; the two must match for non-ASCII text to survive.
				fos.write(s.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (fos != null)
					fos.close();
			}

			// Reload the connection trip list from the cache
			loadConnectionTripResults(context);
			
			return true;
		} catch (Exception e) {
			Log.e("TripHelper", "Exception: " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}
	
	// removes the given offline trip from the cache directory and the list
	public void removeOfflineTrips(String key){
		
		File dir = getRootDir();
		File file = new File(dir, key + ".xml");
		if (file.exists()) {
			// If the file cannot be deleted, the entry stays in the list so the list keeps
			// matching the files on disk.
			if (!file.delete()) {
				return;
			}
		}
		
		synchronized (listOfTripResults) {
		for (int a = 0; a < listOfTripResults.size(); a++){
			OfflineTripResults offlineTrip = listOfTripResults.get(a);
			// Only the first entry with the key is removed, since keys are unique per file name.
			if (offlineTrip.getKey().equals(key)){
				listOfTripResults.remove(a);
				break;
			}
		}
		}
	}
}

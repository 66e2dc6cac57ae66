package com.ixvatro.common.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.coords.transformation.Coordinate;
import com.ixvatro.common.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.linefinder.LineFinderRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.GetReportsMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purpose of this class is to hold references to Objects that should be made
 * accessible to various classes.
 * @see AppConfig
 */
public class GlobalDataManager implements IGlobalDataManager, SensorEventListener, IHttpListener{
	

    public static final String INTERACTIVE_NETPLAN_POINTS = "INTERACTIVE_NETPLAN_POINTS";

    private static final String LOG_TAG = "GlobalDataManager";

    public interface CurrentOdvListener{
		public void onNewCurrentOdv(Odv o);
		/**
		 * Notifies the listener that the continuous location updates have
		 * been stopped.
		 */
		public void onUpdatesStopped();
	}
	
	/**
	 * Currently not implemented
	 *
	 */
	public interface CurrentOrientationListener{
		
	}
	
	private static GlobalDataManager instance = null;
	
	/**
	 * The orientation data.
	 */
	private float bearing = 0f, pitch = 0f, roll = 0f;
	
	private LocationListener coarseListener = null;
	/**
	 * The application context in which the application is running.
	 */
	private Context context = null;
	/**
	 * The only instance of the {@link CoordinateTransformer} class used
	 * by the {@link GlobalDataManager}
	 */
	private CoordinateTransformer coordTransformer = null; 
	/**
	 * The last known geo-location
	 */
	private Location currentLocation = null;
	
	/**
	 * The coordinates of the user location, represented as an Odv object
	 */
	private Odv currentOdv = null;
	
	private float currentOdvAccuracy;
	/**
	 * This {@link CurrentOdvListener} will get updates about the current location
	 * regardless of other CurrentOdvListeners. This means that this object
	 * will always be informed, regardless of whether other local location listeners
	 * have been registered.
	 */
	private CurrentOdvListener passiveCurrentOdvListener = null;
	
	private IHttpListener additionalHttpListener;
	
	/**
	 * The handler that periodically checks which listeners are still
	 * listening to updates about the current location.
	 */
	private Handler currentOdvHandler;
	
	private static final int CURRENT_POSITION_LISTENER_CHECK_INTERVAL = 5000;
	
	/**
	 * A {@link Map} in which the keys are {@link CurrentOdvListener} and the values
	 * are {@link Long}. These long values will represent moments in time until which
	 * the listener will "listen" for realtime updates.
	 */
	private final HashMap<CurrentOdvListener, Long> currentOdvListeners = new HashMap<CurrentOdvListener, Long>();
	private Runnable refreshCurrentOdvListeners;
	
	private final ArrayList<DisruptionUpdateListener> disruptionListeners = new ArrayList<DisruptionUpdateListener>();
	
	/**
	 * The date since when the notes were last updated.
	 */
	private long lastDisruptionUpdate;
	
	private boolean lastNotesUpdateContainedNewEntries;
	public boolean isRefreshingLines = false;
	
	/**
	 * Represents the time interval after which upodates will be searched for
	 * disruptions (lines, stops etc.).
	 */
	private long disruptionUpdateInterval;
	
	/**
	 * The {@link HashMap} that has data stored in it, accessible without
	 * having to startActivityForResult.
	 */
	private final HashMap<String, Object> exchangeData = new HashMap<String, Object>();
	
	/**
	 * The location that will be used instead of the actual GPS location.
	 * This can be used when the device is unable to provide location updates,
	 * either because it lacks a GPS/AGPS receiver or because there is a 
	 * problem with the GPS signal.<br>
	 * If this parameter is not null, no location updates will be requested
	 * when the location listeners are started.
	 */
	private Location fakeLocation = null;
	
	private LocationListener fineListener = null;
	
	private boolean isCoarseAvailable = false;
	private boolean isFineAvailable = false;
		
	private final ArrayList<Line> lines = new ArrayList<Line>();
	
	private ArrayList<Note> notes = new ArrayList<Note>();
	
	/**
	 * The timestamp when the last update of the list of notes has been made.
	 */
	private long noteUpdateTimestamp = -1;
	
	protected Coordinate transformCoord = new Coordinate();
	
	/**
	 * The minimum distance (in meters) the fine location must change before
	 * the current location is updated.
	 */
	protected float updateLocationTreshold = 1.0f;
	

	/**
	 * Verifies if the location service is active for at least one listener.
	 * @return <code>true</code> if a {@link LocationListener} is currently listening, or
	 * <code>false</code> otherwise.
	 */
	public boolean isLocationServiceActive(){
		return currentOdvListeners.size() > 0;
	}
	
	/**
	 * Lazily created on first call without locking, so two threads calling this at once could each
	 * build an instance; callers are expected to use it from one thread.
	 */
	public static GlobalDataManager getInstance(){
		if(instance == null){
			instance = new GlobalDataManager();
		}
		return instance;
	}
	
	
	/**
	 * The constructor never sets the context, so setContext must be called before any method that
	 * asks the LocationManager, or they throw a NullPointerException.
	 */
	private GlobalDataManager(){
		initLocationListeners();
		// Until a real fix arrives the location sits at longitude and latitude -1, so callers can
		// tell it apart from a genuine reading.
		currentLocation = new Location("gps");
		currentLocation.setLongitude(-1);
		currentLocation.setLatitude(-1);
		// The current position starts at the configured map fallback coordinates, so the map has a
		// point to show before any location update.
		currentOdv = new Odv(AppConfig.getInstance().Map_Name);
		currentOdv.setType(Odv.TYPE_ODV_CURRENT_POSITION);
		double x = AppConfig.getInstance().Map_FallbackX;
		double y = AppConfig.getInstance().Map_FallbackY;
		currentOdv.setCoords(x, y);
		currentOdv.setName(I18n.get("CurrentLocation"));
		
        // If the transformer cannot be built it stays null; setCurrentLocation then fails inside
        // its try block and falls back to a stop finder request.
        try {
			coordTransformer = new CoordinateTransformer("WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
		} catch (Exception e) {
			Log.e("Coordinate Transformation", e.toString());
			e.printStackTrace();
		}
	}
	
	public void addDisruptionListener(GlobalDataManager.DisruptionUpdateListener l){
		if(!disruptionListeners.contains(l)){
			disruptionListeners.add(l);
		}
	}

	/**
	 * Changes the GPS update interval and distance, and also the threshold the fine listener uses
	 * to ignore small moves, so both filters stay in step.
	 */
	public void adjustFineListenerLocationUpdatesParameters(long milliseconds,
			float meters) {
		this.updateLocationTreshold = meters;
		try{
			Looper looper = Looper.myLooper();
			// On a thread without a looper, the updates are delivered on the main looper instead.
			if(looper == null){
				looper = Looper.getMainLooper();
			}
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// The listener is removed before it is registered again, so it ends up with one
			// registration using the new parameters.
			locationManager.removeUpdates(getFineListener());
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, milliseconds, meters, getFineListener(), looper);
		}catch(Exception e){
			com.ixvatro.common.hermes.Log.e(LOG_TAG, e.getLocalizedMessage());
		}

	}
	
	public boolean checkGPSAvailable() {
    	boolean enabled = false;
    	LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	
    	enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);  	
    	
    	return enabled;
    }
	
	public float getBearing() {
		return bearing;
	}
	
	public LocationListener getCoarseListener() {
		return coarseListener;
	}
	
	public Context getContext() {
		return context;
	}
	
	public Location getCurrentLocation() {
		return currentLocation;
	}
	
	/**
	 * The name is read from I18n on every call, so a language change shows up the next time this
	 * is asked for.
	 */
	public Odv getCurrentOdv(){
		currentOdv.setName(I18n.get("CurrentLocation"));
		return currentOdv;
	}
	
	public float getCurrentOdvAccuracy(){
		return currentOdvAccuracy;
	}
	
	/**
	 * This location will be used as the current location
	 * instead of the actual GPS location.
	 * @return a fake Location Object
	 */
	public Location getFakeLocation(){
		return fakeLocation;
	}
	
	public LocationListener getFineListener() {
		return fineListener;
	}
	
	public synchronized Object getGlobalValue(String key){
        return this.exchangeData.get(key);
	}
	
	/**
	 * Returns the timestamp of the lastest successfully retrieved update
	 * containing a list of disruptions (stops, lines...).
	 * @return the timestamp when the last update has been made
	 */
	public long getLastNoteUpdateTimestamp(){
		return noteUpdateTimestamp;
	}
	
	/**
	 * This is the live list, which is cleared and refilled on every line finder response; callers
	 * holding it see those changes.
	 */
	public ArrayList<Line> getLines() {
		return this.lines;
	}
	
	public LocationManager getLocationManager(){
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Returns an ArrayList containing all the notes.
	 * @return
	 */
	public ArrayList<Note> getNotes(){
		// This returns the live field, but each add-info response swaps in a new list, so an
		// earlier reference is not updated.
		return this.notes;
	}
	
	/**
	 * Returns an ArrayList containing all the notes that come from the
	 * specified provider.
	 * @return
	 */
	public ArrayList<Note> getNotes(String provider){
		ArrayList<Note> notes = new ArrayList<Note>();
		for(Note note : this.notes){
			if(note.getProvider() != null && note.getProvider().equals(provider))
				notes.add(note);
		}
		return notes;
	}
	
	public CurrentOdvListener getPassiveCurrentOdvListener(){
		return this.passiveCurrentOdvListener;
	}
	
	public float getPitch() {
		return pitch;
	}
	
	public float getRoll() {
		return roll;
	}
	
	public boolean hasGlobalValue(String key){
        return this.exchangeData.containsKey(key);
	}
	
	/**
	 * Creates two {@link LocationListener}, one for the data coming from the 
	 * AGPS and another for the one coming from the GPS
	 */
	protected void initLocationListeners() {
		coarseListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Network fixes are used only while GPS is not marked available, and only when
				// they move more than 10 metres, which filters network jitter.
				if (getInstance().isFineAvailable == false){
					if (currentLocation == null || currentLocation.distanceTo(location)>10)
						setCurrentLocation(location);
				}
			}

			public void onProviderDisabled(String provider) {	
				// When both providers are gone the location is set to null and the position
				// returns to the map fallback point.
				isCoarseAvailable = false;
				if (isFineAvailable == false){
					currentLocation = null;
					
					double x = AppConfig.getInstance().Map_FallbackX;
					double y = AppConfig.getInstance().Map_FallbackY;
					currentOdv.setCoords(x, y);
				}
			}

			public void onProviderEnabled(String provider) {
				isCoarseAvailable = true;
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
				if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE)
					getInstance().isCoarseAvailable = false;
				if (status == LocationProvider.AVAILABLE)
					getInstance().isCoarseAvailable = true;
			}
		};
		
		fineListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// GPS fixes are used when they move more than updateLocationTreshold metres, which
				// starts at 1 and is changed by adjustFineListenerLocationUpdatesParameters.
				if((currentLocation == null) || (currentLocation.distanceTo(location) > updateLocationTreshold)){
					setCurrentLocation(location);
				}
			}

			public void onProviderDisabled(String provider) {
				isFineAvailable = false;			
				if (isCoarseAvailable == false){
					currentLocation = null;
					
					double x = AppConfig.getInstance().Map_FallbackX;
					double y = AppConfig.getInstance().Map_FallbackY;
					currentOdv.setCoords(x, y);
				}
			}

			public void onProviderEnabled(String provider) {
				isFineAvailable = true;
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
				if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE)
					getInstance().isFineAvailable = false;
				if (status == LocationProvider.AVAILABLE)
					getInstance().isFineAvailable = true;
			}
		};	
		
		// Runs every CURRENT_POSITION_LISTENER_CHECK_INTERVAL ms while listeners remain; it drops
		// expired ones and stops location updates once none are left.
		refreshCurrentOdvListeners = new Runnable(){
			@SuppressWarnings("unchecked")
			public void run() {
				Log.d("GPS", "Checking for listeners...");
				synchronized(currentOdvListeners){
					long now = System.currentTimeMillis();
					// Iterate over a copy of the keys to avoid a ConcurrentModificationException.
					Object[] listenerKeys = currentOdvListeners.keySet().toArray();
					// Listeners registered with Long.MAX_VALUE never expire here, because no
					// timestamp is larger than that.
					for(int i = listenerKeys.length-1; i >= 0; i--){
						CurrentOdvListener l = (CurrentOdvListener) listenerKeys[i];
						long listensUntil = currentOdvListeners.get(l).longValue();
						// If the time limit has expired, notify the listener
						// that updates have stopped and remove it.
						if(listensUntil< now){
							l.onUpdatesStopped();
							currentOdvListeners.remove(l);
						}
					}
					// When the last listener is gone the runnable is not posted again, so the
					// check stops until startLocationListeners starts it.
					if(currentOdvListeners.size() == 0){
						stopLocationListeners();
						if(passiveCurrentOdvListener != null){
							passiveCurrentOdvListener.onUpdatesStopped();
						}
					}else{
						currentOdvHandler.postDelayed(refreshCurrentOdvListeners, CURRENT_POSITION_LISTENER_CHECK_INTERVAL);
					}
				}
			}
		};
	}
	
	public boolean isCoarseAvailable(){
		return isCoarseAvailable;
	}

	public boolean isFineAvailable(){
		return isFineAvailable;
	}
	
	/**
	 * Allows to find out whether the location service has been enabled
	 * by the user in the device's settings or not.
	 * @return <code>true</code> if at least one of the location providers
	 * has been enabled, e.g. if both GPS and AGPS are active. 
	 */
	public boolean isLocationServiceEnabled(){
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
		|| locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Determines whether an article is contained in a list or not.
	 * @return <code>true</code> if the article is already in the list, <code>fale</code> otherwise.
	 */
	protected boolean isNoteContained(ArrayList<Note> list, Note article){
		boolean result = false;
		if(list != null){
			for (Note a : list) {
				if(a.equals(article)){
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Determines whether an report is contained in a list or not.
	 * @return <code>true</code> if the report is already in the list, <code>fale</code> otherwise.
	 */
	protected boolean isReportContained(ArrayList<Report> list, Report report){
		boolean result = false;
		if(list != null){
			for (Report r : list) {
				if(r.equals(report)){
					result = true;
					break;
				}
			}
		}
		return result;

	}
	
	public boolean locationServicesEnabled(){
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	return gps_enabled || network_enabled;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// Clears the refreshing flag so a new line refresh can start after an aborted one.
		if (request instanceof LineFinderRequest) {
			isRefreshingLines = false;
		}
		// The extra listener is for one request only: it is told about the first response or
		// abort, and then cleared.
		if (additionalHttpListener != null) {
			additionalHttpListener.onAborted(request);
			additionalHttpListener = null;
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	public void onContentUpdate(HttpRequest request) {
		
	}
	
	@Override
	public void onResponseReceived(HttpRequest request) {
		// Any stop finder response is taken to answer the fallback request from
		// setCurrentLocation; its best match supplies the map coordinates.
		if(request instanceof StopFinderRequest){
			StopFinderRequest sf = (StopFinderRequest) request;
			if(sf.getPossibleMatches().size()>0){
				Odv stopPoint = sf.getPossibleMatches().get(0);
				currentOdv.setCoords(stopPoint.getCoordX(), stopPoint.getCoordY());
				currentOdv.setMapName(stopPoint.getMapName());
				currentOdv.setPlaceName(stopPoint.getPlaceName());
				// The listeners are told on the main thread, as for a fix from the location service.
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					public void run(){
						synchronized(currentOdvListeners){
							for(CurrentOdvListener l : currentOdvListeners.keySet()){
								l.onNewCurrentOdv(currentOdv);
							}
						}
						if(passiveCurrentOdvListener != null){
							passiveCurrentOdvListener.onNewCurrentOdv(currentOdv);
						}
					}
				});
			}
		}else if(request instanceof AddInfoRequest){
			AddInfoRequest ai = (AddInfoRequest) request;
			for (Note n : ai.getNotes()) {
				// Only notes missing from the previous list raise notifications; the whole list is
				// then replaced, so notes that disappeared are dropped.
				if(!isNoteContained(notes, n)){
					lastNotesUpdateContainedNewEntries = true;
					notifyListeners(n);
				}
			}
			notes = ai.getNotes();
			noteUpdateTimestamp = System.currentTimeMillis();
		}else if (request instanceof LineFinderRequest) {
			LineFinderRequest lfr = (LineFinderRequest) request;
			lines.clear();
			for (Line l : lfr.getLines()) {
				// Lines whose extension is "e", in any case, are left out of the stored list.
				if (!"e".equalsIgnoreCase(l.getExtension())) {
					lines.add(l);
				}
			}
			HashMap<Line, Boolean> notificationLinesHashMap = new HashMap<Line, Boolean>();
			
			for (Line l : lines) {
				notificationLinesHashMap.put(l, false);
			}
			// only if we have no Notificationlines , write it
			if (ProfileManager.getInstance().getNotificationLines()==null || ProfileManager.getInstance().getNotificationLines().size()==0) {
				ProfileManager.getInstance().updateNotificationLines(notificationLinesHashMap);
				
				Log.i("KA", "LineFinder Returned");
			}
			isRefreshingLines = false;
		} else {
			// Any other response is treated as a reports response; if parsing fails the error is
			// printed and nothing changes.
			try {
				GetReportsResponse response = GetReportsMessage.parseResponse(request.getInputStream());
				// With error code 14 the stored community ID is removed, so refreshReports sends
				// no more requests until a new ID is saved.
				if(response.getErrorCode() == 14){
					ProfileManager.getInstance().removeMobileCommunityID();
				}else{
					// The old list is read before the new one is saved, so new reports are found
					// by comparing against the previous fetch; on the first fetch it is null and
					// every report counts as new.
					ArrayList<Report> oldReports = (ArrayList<Report>) getInstance().getGlobalValue("Reports");
					getInstance().saveGlobalValue("Reports", response.getReportList());
					for (Report g : response.getReportList()) {
						if(!isReportContained(oldReports, g)){
							lastNotesUpdateContainedNewEntries = true;
							notifyListeners(g);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(additionalHttpListener != null){
			additionalHttpListener.onResponseReceived(request);
			additionalHttpListener = null;
		}
	}

	/**
	 * Notifies the registered disruption listeners about a new note.
	 * @param n the note that caused the notification
	 */
	protected void notifyListeners(Note n){
		for (DisruptionUpdateListener l : disruptionListeners) {
			l.onNewNote(n);
		}
	}
	
	/**
	 * Notifies the registered disruption listeners about a new report.
	 * @param r the report that caused the notification
	 */
	protected void notifyListeners(Report r){
		for (DisruptionUpdateListener l : disruptionListeners) {
			l.onNewReport(r);
		}
	}
	
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ORIENTATION){
			bearing = event.values[0];
			pitch = event.values[1];
			roll = event.values[2];
		}
	}
	
	/**
	 * Stops only the periodic expiry check; location updates and registered listeners stay as they
	 * are.
	 */
	public void pauseLocationListeners(){
		if(currentOdvHandler != null){
			currentOdvHandler.removeCallbacks(refreshCurrentOdvListeners);
		}
	}
	
	public void refreshLines() {
		LineFinderRequest lfr = new LineFinderRequest(this);
		lfr.start();
		// The flag is set after start(), so if a response arrives synchronously the flag could end
		// up true after the response.
		isRefreshingLines = true;
	}
	
	public void refreshNotes(){
		lastDisruptionUpdate = System.currentTimeMillis();
		lastNotesUpdateContainedNewEntries = false;
		AddInfoRequest ai = new AddInfoRequest(this);
		ai.start();
		
		// update reports as well
		refreshReports();
	}
	
	/**
	 * The listener gets only the first of the add-info and report responses, because it is cleared
	 * after that one is delivered.
	 */
	public void refreshNotes(IHttpListener listener){
		additionalHttpListener = listener;
		refreshNotes();
	}
	
	public void refreshReports() {
		String mc_id = ProfileManager.getInstance().getMobileCommunityID();
		
		if (mc_id != null) {
			try {
				JSONObject j = GetReportsMessage.createJson(mc_id, true);
				
				String url = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl+("/showReports/");
				HttpPostRequest.request(url, j.toString().getBytes(), this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
    public void removeDisruptionListener(GlobalDataManager.DisruptionUpdateListener l){
		if(disruptionListeners.contains(l)){
			disruptionListeners.remove(l);
		}
	}
	
    /**
     * Locks both the instance and the map; the other accessors lock only the instance.
     */
    public synchronized Object removeGlobalValue(String key){
		synchronized(exchangeData){
	        return this.exchangeData.remove(key);
		}
    }
    
    /**
     * Removes the location listener registered for receiving real time
     * location updates
     * @param l {@link CurrentOdvListener}
     */
    public void removeLocationListener(CurrentOdvListener l){
    	synchronized(currentOdvListeners){
	    	if(l != null){
	    		l.onUpdatesStopped();
	    		currentOdvListeners.remove(l);
	    	}
    	}
    }
    
    /**
     * Removes the location listener registered for receiving real time
     * location updates
     * @param l {@link CurrentOdvListener}
     * @param notify whether the listener should be notified about the updates
     * stopping or not.
     */
    public void removeLocationListener(CurrentOdvListener l, boolean notify){
    	synchronized(currentOdvListeners){
	    	if(l != null){
	    		if(notify){
	    			l.onUpdatesStopped();
	    		}
	    		currentOdvListeners.remove(l);
	    	}
    	}
    }
    
    /**
	 * This method should be called only rarely, such as when exiting the application.
	 * It needs to inform all location listeners about the fact
	 * that there will be no further updates.
	 */
	@SuppressWarnings("unchecked")
	public void removeLocationListeners(){
		synchronized(currentOdvListeners){
			Set<CurrentOdvListener> keys = currentOdvListeners.keySet();
			Iterator<CurrentOdvListener> it = keys.iterator();
			while(it.hasNext()){
				CurrentOdvListener l = it.next();
				l.onUpdatesStopped();
			}
			currentOdvListeners.clear();
		}
	}
	
	/**
	 * This method removes all {@link CurrentOdvListener}s that have been
	 * registered with a time limit for how long updates should remain active.
	 * The listeners registered without a time limit will stay active.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public void removeLocationListenersWithTimeLimit(){
		synchronized(currentOdvListeners){
			List<CurrentOdvListener> listenersToRemove = new ArrayList<CurrentOdvListener>(currentOdvListeners.size());
			
			Set<CurrentOdvListener> keys = currentOdvListeners.keySet();
			Iterator<CurrentOdvListener> it = keys.iterator();
			while(it.hasNext()){
				CurrentOdvListener l = it.next();
				long listeningLongtime = currentOdvListeners.get(l).longValue();
				// Only listeners without a time limit, which were stored as Long.MAX_VALUE, are
				// kept; the removed ones are not told that updates stopped.
				if(listeningLongtime != Long.MAX_VALUE){
					listenersToRemove.add(l);
				}
			}
			
			for (CurrentOdvListener l : listenersToRemove) {
				currentOdvListeners.remove(l);
			}
		}
	}
	
	/**
	 * Resumes continuous location updates for location listeners.
	 */
	public void resumeLocationListeners(){
		// Restarts the expiry check only if it has been started before and listeners are still
		// registered.
		synchronized(currentOdvListeners){
			if(currentOdvHandler != null && currentOdvListeners.size() > 0){
				currentOdvHandler.post(refreshCurrentOdvListeners);
			}	
		}
	}
	
	public synchronized void saveGlobalValue(String key, Object value){
		exchangeData.put(key, value);
	}
	
    public void setAdditionalHttpListener(IHttpListener listener) {
		this.additionalHttpListener = listener;
	}
    
    public void setContext(Context context) {
		// Setting null first has no effect; the reference is just replaced.
		this.context = null;
		this.context = context;
	}
    
    public void setCurrentLocation(Location location){
		// location must not be null; getAccuracy would throw a NullPointerException.
		currentLocation = location;
		// Store accuracy as well
		currentOdvAccuracy = location.getAccuracy();
		
		transformCoord.setX(currentLocation.getLongitude());
		transformCoord.setY(currentLocation.getLatitude());
		transformCoord.setZ(currentLocation.getAltitude());

        try {
        	long begin = System.currentTimeMillis();
			// The transformation converts WGS84 decimal degrees (longitude as X, latitude as Y)
			// into the map coordinate system; the timing is logged for diagnostics.
			Coordinate targetCoord = coordTransformer.transformCoordinate(transformCoord, (short)0, (short)0);
			Log.d("CoordTransformation", "Transformation from "+transformCoord.getX() + "," + transformCoord.getY() + " to "+targetCoord.getX() + "," + targetCoord.getY() + " took "+(System.currentTimeMillis()-begin)+"ms.");
			currentOdv.setCoords(targetCoord.getX(), targetCoord.getY());
			synchronized(currentOdvListeners){
				Set<CurrentOdvListener> keys = currentOdvListeners.keySet();
				Iterator<CurrentOdvListener> it = keys.iterator();
				while(it.hasNext()){
					CurrentOdvListener l = it.next();
					l.onNewCurrentOdv(currentOdv);
				}
			}
			if(passiveCurrentOdvListener != null){
				passiveCurrentOdvListener.onNewCurrentOdv(currentOdv);
			}
		} catch (Exception e) {
			// If the local transformation fails, let a stop finder request
			// provide the coordinates in the map coordinate system.
			StopFinderRequest sf = new StopFinderRequest(currentLocation.getLongitude(), currentLocation.getLatitude(), "WGS84[DD.ddddd]", this);
			sf.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
			sf.start();
		}
	}
    
    /**
     * Sets the coordinates of the object returned by {@link #getCurrentOdv()}.
     * @param x the x coordinate in the application map coordinate system
     * @param y the y coordinate in the application map coordinate system.
     */
    public void setCurrentOdvCoords(double x, double y){
    	currentOdv.setCoords(x, y);
    }
    
    /**
     * The location that will be used instead of the actual GPS location.
     * This can be used when the device is unable to provide location updates,
     * either because it lacks a GPS/AGPS receiver or because there is a 
     * problem with the GPS signal.<br>
     * If this parameter is not <code>null</code>, no location updates will be
	 * requested when the location listeners are started.
     * @param fakeLocation
     */
    public void setFakeLocation(Location fakeLocation){
    	this.fakeLocation = fakeLocation;
    }
    
    /**
     * Sets the listener that should be notified about the location updates,
     * but that will not have an influence on the activation or deactivation of
     * the location updates.
     * @param l {@link CurrentOdvListener} 
     */
    public void setPassiveCurrentOdvListener(CurrentOdvListener l){
    	this.passiveCurrentOdvListener = l;
    }
    
    /**
     * Register for continuous location updates for the period specified
     * as its argument.
     */
    public void startLocationListeners(CurrentOdvListener l, long forHowLong){
    	if(context != null){
			// Providers and the expiry check start only for the first listener; later listeners
			// just join the map.
			if(currentOdvListeners.size() == 0){
				// use a fake location?
	    		if(fakeLocation != null){
	    			// With a fake location no system updates are requested; listeners get the fake
	    			// position at once.
	    			setCurrentLocation(fakeLocation);
	    		}else{
	    			// Startup location manager
	    			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    			try{
	    				// Network updates at most every 5000 ms and 10 m; GPS at most every 1000
	    				// ms and 1 m. Failures, such as a provider missing, are ignored.
	    				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, getCoarseListener());
	    			}catch(Exception e){}
	    			
	    			try{
	    				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, getFineListener());
	    			}catch(Exception e){}
	    		}
	    		// Check for listeners every five seconds
				currentOdvHandler = new Handler();
				currentOdvHandler.postDelayed(refreshCurrentOdvListeners, CURRENT_POSITION_LISTENER_CHECK_INTERVAL);
			}
    		synchronized(currentOdvListeners){
    			// Long.MAX_VALUE means no time limit; adding to it would overflow into a past
    			// time, so it is stored as is.
    			if(forHowLong == Long.MAX_VALUE){
    				currentOdvListeners.put(l, forHowLong);
    			}else{
    				// Example: forHowLong 30000 at time T keeps the listener until T+30000, which
    				// the check every 5 s compares against.
    				currentOdvListeners.put(l, System.currentTimeMillis() + forHowLong);
    			}
    			
    		}
			// A new listener gets the last known position at once instead of waiting for the next
			// fix.
			if(currentOdv.hasValidCoordinates()){
				l.onNewCurrentOdv(currentOdv);
				if(passiveCurrentOdvListener != null){
					passiveCurrentOdvListener.onNewCurrentOdv(currentOdv);
				}
			}
    	}
    }
    
	public void stopDisruptionUpdates(){
		// This sets only the interval field; it does not cancel requests already running.
		disruptionUpdateInterval = Long.MAX_VALUE;
	}
	
	public void stopLocationListeners() {
		Log.d("LocationListeners", "Stopping location updates...");
		synchronized(currentOdvListeners){
			// The map is cleared without calling onUpdatesStopped on the listeners.
			currentOdvListeners.clear();
		}
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try{
			locationManager.removeUpdates(getCoarseListener());
		}catch(Exception e){}
		try{
			locationManager.removeUpdates(getFineListener());
		}catch(Exception e){}
		/* Set the parameters, so that the activity stops
	       listening and searching for location. */
		getCoarseListener().onProviderDisabled(LocationManager.NETWORK_PROVIDER);
		getFineListener().onProviderDisabled(LocationManager.GPS_PROVIDER);
		// Finally the coordinates are set to -1,-1, overriding the fallback point just set.
		getCurrentOdv().setCoords(-1, -1);
	}

	public interface DisruptionUpdateListener {
		public void onNewNote(Note n);

		public void onNewReport(Report r);
	}

}

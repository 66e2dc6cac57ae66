package com.ixvatro.common.hermes;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.os.SystemClock;

import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGlobalDataManager;
import com.ixvatro.common.util.IMainLoop;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.request.wrappers.PseudoRealtimeNotifier;
import com.ixvatro.efa.json.JSONHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * This class is used to control a HERMES thread. It switches the HERMES thread on and is the central point for updating
 * HERMES with real time and location data. 
 * It also removes the location listeners while sleeping to save power.
 */
public class HermesControl implements MainLoop.HeartbeatListener,HermesCallback,PseudoRealtimeNotifier.IRealtimeNotifierListener {

	private static final String LOG_TAG = "HermesControl";
	
	public static boolean DEBUGGING_MODE_ENABLED = false;
	
	/**
	 * A unique ID for this instance. 
	 * Used for equals() and hashCode()
	 */
	private int objectID = -1;
	
	private List<RoutePoint> tripPoints;
	
	private static final int LOOP_INTERVAL_SLOW = 60000;
	private static final int LOOP_INTERVAL_FAST = 2000;
	
	private long slowLoopLastRun;
	
	private long heartbeat;
	
	private long lastRun;
	
	/**
	 * Minimum interval between location requests while no valid position arrives.
	 */
	private static final int TIMER_FREQUENCY = 15000;
	/**
	 * Time of the last location request. This time is defined as system up time, so reboots are no problem.
	 */
	private long lastTimer = SystemClock.elapsedRealtime();
	
	/**
	 * Index of global location updates. 
	 */
	public static final int LOCATION_UPDATES_FINEST = 0;
	/**
	 * Index of global location updates.
	 */
	public static final int LOCATION_UPDATES_COMMON = 1;
	/**
	 * Index of location provider.
	 */
	public static final int LOCATION_UPDATES_COARSE = 2;
	
	protected Odv currentOrigin = null;
	protected Odv currentDestination = null;
	
	protected long currentDepartureStamp = 0L;
	/**
	 * The foreseen arrival time.
	 */
	protected long currentArrivalStamp = 0L;
	/**
	 * The foreseen number of partial trips. 
	 */
	protected int currentNumberOfPartialTrips = 0;
	
	private volatile List<HermesListener> listeners = new CopyOnWriteArrayList<HermesListener>();
	
	protected IGlobalDataManager manager;
	private Hermes hermes;
	BlockingQueue<HermesEvent> eventQueue = new ArrayBlockingQueue<HermesEvent>(30);
	private HermesTripEvent arrivalTripEvent;
	private Thread hermesThread;
	/**
	 * is true when the HERMES thread is running.
	 */
	protected boolean isRunning = false;
	/**
	 * is true when the HERMES Thread is running, but we are sleeping.
	 */
	private boolean isSleeping;
	/**
	 * is true when we got a good location lock.
	 */
	public boolean isGPSFix;
	
	/**
	 * Approximate number of satellites the device got a lock on.
	 */
	public int numberOfAvailableSatellites;

	/**
	 * Time of the last GPS status update.
	 */
	public long lastStatusUpdate;
	
	/**
	 * The currently active trip.
	 */
    protected volatile Trip currentTrip = null;
	/**
	 * The current odv. Use this to filter out old positions. 
	 */
	private volatile Odv currentOdv = null;
	/**
	 * The current location comming from android position provider.
	 */
	private volatile Location currentLocation = null;
	
	/**
	 * The timestamp of the last position update. We check if there are non movements, when this time is exceeded.
	 */
	private long latesPosUpdateTimestamp;
	
	/**
	 * Location listener registered while HERMES is awake.
	 */
	GlobalDataManager.CurrentOdvListener hermesLocationListener = new GlobalDataManager.CurrentOdvListener(){

		@Override
		public void onNewCurrentOdv(Odv current) {}

		@Override
		public void onUpdatesStopped() {}
	};
	
	/**
	 * The most recent position comming from GPS
	 */
	private final Location currentLocationGPS = new Location("GPS");
	
	/**
	 * Holds all runables, that are currently in the waiting queue.
	 */
	private final List<TwoReturnValues<Long, Runnable>> looperQueue = Collections.synchronizedList(new ArrayList<TwoReturnValues<Long, Runnable>>());
	
	protected IMainLoop mainLoop = null;
	
	/**
	 * Queued by gotoSleep to wake up again.
	 */
	Runnable wakeUpRunnable = new Runnable() {
		
		@Override
		public void run() {
			wakeUp();			
		}
	};
	/**
	 * Stores all current runnables.
	 */
	List<HermesRunnable> scheduledRunnables = Collections.synchronizedList(new ArrayList<HermesRunnable>());
	
	/**
	 * The control switch between the TTS system and HERMES
	 */
	NoiseMaker noiseMaker = null;
	
	private List<Trip> trips = new ArrayList<Trip>();
	
	/**
	 * Creates the controller and registers it with the main loop.
	 * @param manager
	 */
	public HermesControl(IGlobalDataManager manager,IMainLoop mainLoop){
		
		this.manager = manager;
		this.mainLoop = mainLoop;
		
		hermes = new Hermes(this.manager,eventQueue,this);
		
		// Adding the wall-clock time to a random int may overflow. Java wraps it silently, and the
		// result is still used only as an identity value.
		objectID = new Random().nextInt() + (int)System.currentTimeMillis();

		this.mainLoop.addListener(this);		
	}
	
	/**
	 * Copy constructor. 
	 * Takes over the manager and the listeners of the other instance.
	 * @param other
	 */
	public HermesControl(HermesControl other){
		this.manager = other.getManager();
		// From here, adding or removing a listener on either instance affects both.
		this.listeners = other.getListeners();
	}
	
	public void addListener(HermesListener listener){
		if (listener == null){
			throw new IllegalArgumentException("You MUST provide a listener.");
		}
		if (!listeners.contains(listener)){
			StringBuffer sb = new StringBuffer();
			sb.append("Add a new listener: ").append(listener.getClass()).append(" [");
			for (HermesListener l: listeners){
				sb.append(l.getClass()).append(" ");
			}
			sb.append("]");
			Log.i(LOG_TAG, sb.toString());
			listeners.add(listener);
		}else{
			Log.d(LOG_TAG, "The given listener " + listener.getClass() + " is already in the list. Ignore it.");
		}
	}
	
	/**
	 * This is a callback from the case, where we use real time updates and found a better trip.
	 * @param trip
	 */
	public void earlierTripChoosen(Trip trip){
		
		manager.saveGlobalValue("SelectedTrip", trip);
		informListeners(HermesListener.MessageHeaders.BEST_TRIP_CHOSEN,trip);
	}
	
	/**
	 * Two controllers are equal exactly when their objectIDs match, which is consistent with
	 * hashCode.
	 */
	@Override
	public boolean equals(Object o){
		boolean ret = false;
		if (o != null && o instanceof HermesControl){
			HermesControl hc = (HermesControl) o;
			if (this.objectID == hc.getObjectID()){
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Finds a trip that departs after now but before the current trip and that is time invariant to the current trip.
	 */
	@Override
	public Trip findPossibleEarlierTrip() {
		Trip ret = null;
		if (currentTrip == null){
			return ret;
		}
		
		synchronized (trips) {
			for (Trip trip: trips){
				
				Log.d(LOG_TAG, "current: " + currentTrip.toFormattedString() + " trip: " + trip.toFormattedString() + " ht: " + DateTimeHelper.getTimeString(hermes.hermesTime(),null));
				// Returns the first trip in list order that departs after HERMES time and before
				// the current trip, and that is time-invariant to it. It is not necessarily the
				// earliest such trip.
				if ( 	trip.getRealtimeDepartureStamp() > hermes.hermesTime() &&
						trip.getRealtimeDepartureStamp() < currentTrip.getRealtimeDepartureStamp() &&
						trip.timeInvariant(currentTrip) ){
					ret = trip;
					Log.d(LOG_TAG, "Found an earlier trip: " + ret.toFormattedString());		
					break;
				}
			}
		}
		if (ret == null){
			Log.d(LOG_TAG, "No appropriate trip found. Returning null.");
		}
		return ret;
	}
	
	public HermesTripEvent getCurrentTripEvent(){
		return hermes.getCurrentEvent();
	}
	
	public int getCurrentTripEventIndex(){
		return hermes.getCurrentTripEventIndex();
	}
	
	public long getHermesTime(){
		return hermes != null ? hermes.hermesTime(): -1;
	}

	public List<HermesListener> getListeners() {
		return listeners;
	}
	
	private IGlobalDataManager getManager() {
		return manager;
	}

	public HermesTripEvent getNextTripEvent() {
		return hermes.getTed();
	}
	
	private int getObjectID() {
		return objectID;
	}

	public List<HermesTripEvent> getTripEventsOfCurrentTrip(){
		return hermes.getTripEventsOfCurrentTrip();
	}

	public List<RoutePoint> getTripPoints() {
		return tripPoints;
	}

	/**
	 * Stops location updates, for a long time.
	 * @param sleep The time in milliseconds after which to wake up again.
	 * @param callback Passed on to the listeners together with the sleep time.
	 */
	@Override
	public void gotoSleep(long sleep,boolean callback){
		
		informListeners(HermesListener.MessageHeaders.POWER_SAVE_MODE_ON,sleep,callback);
		
		manager.removeLocationListener(hermesLocationListener);

		isSleeping = true;

		// The wake-up deadline uses elapsed realtime, so wall-clock changes do not move it. A sleep
		// of Long.MAX_VALUE, as runSlowLoop passes, never wakes up.
		long now = SystemClock.elapsedRealtime();
		looperQueue.add(new TwoReturnValues<Long,Runnable>(sleep > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + sleep, wakeUpRunnable));
		Log.d(LOG_TAG, "Going to sleep. Will wake up at: "+ DateTimeHelper.getTimeStringLong(hermes.hermesTime()+sleep) + ". That's in " + sleep+ "[ms] runnable added to queue: " + wakeUpRunnable);
	}
	
	private void handleException(Exception e){
		if (e.getLocalizedMessage() != null){
			Log.e(LOG_TAG, e.getLocalizedMessage());
		}else{
			Log.e(LOG_TAG, "localized message is null");
		}
		e.printStackTrace();
	}
	
	@Override
	public int hashCode() {
		return this.objectID;
	}
	
	protected void informListeners(HermesListener.MessageHeaders message,Object ... data){
		
		if (message == null){
			throw new IllegalArgumentException("Must send out a valid message.");
		}
		long begin = SystemClock.elapsedRealtime();
		// Iterating a CopyOnWriteArrayList works on a snapshot, so listeners may add or remove
		// themselves during a callback. The first exception thrown stops delivery to the remaining
		// listeners.
		ListIterator<HermesListener> iter = listeners.listIterator();
		try{
			while(iter.hasNext()){
				iter.next().onSomethingHappened(message, data);
			}
			Log.d(LOG_TAG, "BENCHMARK HermesControl#informListeners took"+( SystemClock.elapsedRealtime()-begin));
		}catch(Exception e){
			handleException(e);
		}
	}
	public void initSoundSystem(HermesSettings hermesSettings, Context context, TextToSpeechEngine ttsEngine) {
		// The previous NoiseMaker is removed first so that it does not stay registered alongside
		// the new one.
		if(noiseMaker != null){
			removeListener(noiseMaker);
			noiseMaker = null;
		}
		// Any sound setting other than vibrate or speech leaves noiseMaker null, so no sound
		// listener is registered.
		if (hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_VIBRATE){
			noiseMaker = new NoiseMaker(context, null);
			noiseMaker.setVibrateEnabled(true);
		}else if (hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_SPEECH){
			noiseMaker = new NoiseMaker(context, ttsEngine);
			noiseMaker.setVibrateEnabled(true);
		}
		
		if (noiseMaker != null){
			noiseMaker.setSpeakWelcomeMessage(hermesSettings.speakWelcomeMessage);
		}
		
			if (noiseMaker != null){
				addListener(noiseMaker);
			}

	}

	public boolean isGPSFix() {
		return isGPSFix;
	}

	public boolean isRunning() {
		return isRunning;
	}
	
	public boolean isSleeping() {
		return isSleeping;
	}

	public void lowBattery(){
		informListeners(HermesListener.MessageHeaders.LOW_BATTERY);
	}
	
	public int numberOfListeners(){
		return listeners.size();
	}
	
	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		
		synchronized (this) {
			if (isRunning){
				synchronized (looperQueue) {
				for (Iterator<TwoReturnValues<Long, Runnable>> iterLoop = looperQueue.iterator();iterLoop.hasNext();){
					TwoReturnValues<Long, Runnable> event = iterLoop.next();
					// Only entries whose elapsed-realtime deadline has passed run. A due runnable
					// runs on the main-loop thread while holding this object's lock, and is then
					// removed from the queue.
					if (SystemClock.elapsedRealtime() > event.firstValue){
						event.secondValue.run();
						iterLoop.remove();
					}
				}
				}
				
				// Queued runnables are checked on every heartbeat. The rest of the loop runs at
				// most once per LOOP_INTERVAL_FAST (2000 ms), even though turnOn sets the
				// main-loop period to 300 ms.
				if (SystemClock.elapsedRealtime() - heartbeat < LOOP_INTERVAL_FAST ){
					return;
				}else{
					heartbeat = SystemClock.elapsedRealtime();
				}
				
				// A sleeping controller still runs its queued runnables above, which is how
				// wakeUpRunnable brings it back. Position, timer and clock checks are skipped
				// while sleeping.
				if (isSleeping){
					return;
				}
				
				Odv odv = manager.getCurrentOdv();
				
				boolean updateDue = (SystemClock.elapsedRealtime() - lastTimer) >= TIMER_FREQUENCY;
				boolean detectNonmovement = (SystemClock.elapsedRealtime() - latesPosUpdateTimestamp) > 30000;
				// A position counts as valid only if X is above 1 and Y is above -1. Anything else
				// is treated as having no fix.
				boolean validPos = odv.getCoordX() > 1 && odv.getCoordY() > -1;
				
				if(validPos){
					// An unchanged ODV is ignored, so HERMES only receives a location event when
					// the position differs from the last one stored.
					if (currentOdv == null ||  (currentOdv != null && !currentOdv.equals(odv))){
						// The ODV is copied so that later changes by the manager cannot alter the
						// stored reference position or the real time set on it below.
						currentOdv = odv.copy(); // save this for later
						currentLocation = manager.getCurrentLocation();
						// A real time of -1 means the ODV carries no timestamp. HERMES time is
						// used in its place so the event still has a usable time.
						if (currentOdv.getRealTime() == -1l){
							currentOdv.setRealTime(hermes.hermesTime());
							Log.d(LOG_TAG, "WARNING: received Odv with invalid time. Set real time to: " + hermes.hermesTime());
						}
						latesPosUpdateTimestamp = SystemClock.elapsedRealtime();
						// The new ODV and the update timestamp are already stored at this point.
						// If the location is null, no event is produced for this position, and the
						// same ODV will not be sent again on later heartbeats.
						if (currentLocation == null){
							Log.w(LOG_TAG, "Location is null!");
							return;
						}else{
							if (currentLocation.getProvider().equalsIgnoreCase("GPS")){
								currentLocationGPS.set(currentLocation);
							}
						}
						// location update
						produceEvent(HermesEvent.HERMES_EVENT_POSITION_UPDATE, currentOdv,currentLocation);
					}
				}
				// A new location is requested when the last accepted update is more than 30000 ms
				// old (no position, or the manager keeps a stale one), and at least
				// TIMER_FREQUENCY (15000 ms) has passed since the last request.
				if(updateDue && detectNonmovement){
					// request a new location
					produceEvent(HermesEvent.HERMES_EVENT_TIMER_UPDATE,System.currentTimeMillis());
					//reset timer
					lastTimer = SystemClock.elapsedRealtime();	
				}
				
				List<Runnable> dueRunnables = new ArrayList<Runnable>();
				synchronized (scheduledRunnables) {
				for(Iterator<HermesRunnable> iter = scheduledRunnables.iterator();iter.hasNext();){
					HermesRunnable hermesRunnable = iter.next();	
					// Scheduled runnables are compared against HERMES time, not elapsed realtime.
					// They are not run here; they are handed to the HERMES thread as scheduled-runnable events.
					if (hermesRunnable.executionTimestamp < hermes.hermesTime()){
						dueRunnables.add(hermesRunnable.runnable);
						iter.remove();
					}
				}
				}
				for (Runnable dueRunnable : dueRunnables){
					// run the scheduled runnable
					produceEvent(HermesEvent.HERMES_EVENT_SCHEDULED_RUNNABLE,dueRunnable);
				}
				long now = System.currentTimeMillis();
				long diff = now - lastRun;
				// On the first pass lastRun is 0, so diff equals now. This check stops that first
				// pass from being reported as a clock change.
				if (diff != now){
					// Heartbeats come about every 2000 ms, so a wall-clock jump of more than 60000
					// ms between two passes is treated as a changed system clock.
					if(diff > 60000){
						Log.i(LOG_TAG, "Warning: System clock changed from: "+lastRun + " to: " + now);
						// system clock changed
						produceEvent(HermesEvent.HERMES_EVENT_SYSTEM_CLOCK_CHANGED,now);
					}
				}
				lastRun = now;
				if (SystemClock.elapsedRealtime() - slowLoopLastRun > LOOP_INTERVAL_SLOW){
					slowLoopLastRun = SystemClock.elapsedRealtime();
					runSlowLoop();
				}
			}
		}
	}

	@Override
	public void onRealtimeChanged(Trip trip, Trip currentTrip) {
		Log.d(LOG_TAG, "realtime has changed");
		
		List<HermesTripEvent> tripEvents = HermesTripEvent.generateFromTripEvents(TripEvent.generateFromTrip(trip,true));
		// realtime update
		produceEvent(HermesEvent.HERMES_EVENT_TRIP_EVENT_CHANGED,tripEvents);
	}

	@Override
	public void onResult(HermesListener.MessageHeaders msg, Object ... data) {
		
		if (msg.equals(HermesListener.MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE) ||
				msg.equals(HermesListener.MessageHeaders.APPROACHING_TRIP_EVENT_TIME)	||
				msg.equals(HermesListener.MessageHeaders.CURRENT_CALCULATED) ){
			
			if (data.length > 0 && data[0] instanceof TripEvent){
				TripEvent te = (TripEvent) data[0];
				int teIndex = hermes.getTripEventsOfCurrentTrip().indexOf(te);
				
				Log.i(LOG_TAG, "HERMES was eager: " + msg + " TripEvent index: " + teIndex);
				
			}
			
		}else{
			Log.i(LOG_TAG, "HERMES was eager: " + msg + " length: " + data.length);
		}

		informListeners(msg,data);
	}

	@Override
	public void onTripNotFeasibleAnymore(Trip currentTrip) {
		Log.d(LOG_TAG, "realtime update invalidates trip.");
		// Listeners are told only once per arrival event that the trip is no longer feasible.
		if(arrivalTripEvent != null && !arrivalTripEvent.isInformedAboutNotFeasibleTrip()){
			arrivalTripEvent.setInformedAboutNotFeasibleTrip(true);
			onResult(HermesListener.MessageHeaders.TRIP_NOT_FEASIBLE_ANYMORE,currentTrip);	
		}
	}

	private void produceEvent(int event,Object... data){
		HermesEvent he = HermesEvent.create(event, data);
		try{
			Log.d(LOG_TAG, "EventQueue#put: " + DateTimeHelper.getTimeStringLong(System.currentTimeMillis()) + " " + he  + " size: " + eventQueue.size());
			// put blocks when the 30-slot queue is full, so a stalled HERMES thread would stall
			// the caller, which can be the main-loop heartbeat.
			eventQueue.put(he);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}
	
	public void removeListener(HermesListener listener){
		if (listener != null){
			listeners.remove(listener);
			String msg = "Removing a listener: " + listener.getClass() + ". Makes total: " + listeners.size() + "[";
			for(HermesListener l:listeners){
				msg += l.getClass() + " ";				
			}
			msg += "]";
			Log.i(LOG_TAG, msg);
		}
	}
	
	
	@Override
	public void requestLocationUpdatesInterval(int updateInterval) {
	}

	protected synchronized void runSlowLoop(){
		
		// When the arrival event is more than 10 minutes (600000 ms) in the past by wall clock,
		// listeners get PAST_TRIP and the controller goes to sleep.
		if (arrivalTripEvent != null && (System.currentTimeMillis() - arrivalTripEvent.getTripEvent().getTime()) > 10 * 60 * 1000){
			onResult(HermesListener.MessageHeaders.PAST_TRIP);
			gotoSleep(Long.MAX_VALUE, false);
		}
		
 	}
	
	@Override
	public void scheduleRunnable(long executionTimeStamp, Runnable runnable) {
		HermesRunnable hr = new HermesRunnable();
		hr.executionTimestamp = executionTimeStamp;
		hr.runnable = runnable;
		scheduledRunnables.add(hr);
		Log.d(LOG_TAG, "running runnable at: " +executionTimeStamp + " now: " + hermes.hermesTime() + " size of queue" + scheduledRunnables);
	}
	
	public void setCurrentTrip(Trip current){
		this.currentTrip = current;
	}
	
	public void setHermesTime(long startTime,long currentTime){
		hermes.setTime(startTime, currentTime);
	}

	public void setListeners(List<HermesListener> listeners) {
		this.listeners = listeners;
	}
	/**
	 * This puts the event straight onto the queue, so an interruption is reported through
	 * handleException rather than only printed.
	 */
	public void setNewCurrent(HermesTripEvent te){
		// advance to the given trip event
		HermesEvent he = HermesEvent.create(HermesEvent.HERMES_EVENT_CURRENT_TRIP_EVENT_SELECTED_BY_USER,te);
		try{
			eventQueue.put(he);
		}catch(InterruptedException e){
			handleException(e);
		}
		
	}
	public void setRouteDeviationDistance(long meters){
		// change the route deviation threshold
		produceEvent(HermesEvent.HERMES_EVENT_ROUTE_DEVIATION,(float)meters);
	}
	

	public void setTripPoints(List<RoutePoint> tripPoints) {
		this.tripPoints = tripPoints;
	}

	public void setTrips(List<Trip> trips) {
		this.trips = trips;
	}

	public void setUpdateRate(long rate){
		// change the realtime update rate
		produceEvent(HermesEvent.HERMES_EVENT_UPDATE_INTERVAL_SET,rate);
	}
	public void turnOff(){

		Log.i(LOG_TAG, "Turning off HermesControl...");

		// The main-loop registration is removed even if the thread was never started.
		mainLoop.removeListener(this);
		scheduledRunnables.clear();
		//we stop the thread here
		if (hermesThread != null){
			Log.i(LOG_TAG, "Interrupting HERMES thread.");
			hermes.shutdown();
			hermesThread.interrupt();
			hermesThread = null;
			isRunning = false;
			isSleeping = false;
			informListeners(HermesListener.MessageHeaders.TURNED_OFF);
		}
		requestLocationUpdatesInterval(LOCATION_UPDATES_COMMON);
		manager.removeLocationListener(hermesLocationListener);
		this.mainLoop.setPeriod(IMainLoop.HEARTBEAT_PERIOD);
		looperQueue.clear();
		// Unless debugging mode was enabled at turnOn, the log directory is deleted when the
		// controller is turned off.
		if (DEBUGGING_MODE_ENABLED == false){
			Log.deleteLogDir();
		}		
	}
	
	public void turnOn(boolean debuggingMode,Trip selectedTrip,List<HermesTripEvent> tripEvents,HermesSettings hermesSettings){

		DEBUGGING_MODE_ENABLED = debuggingMode;
		
		manager.adjustFineListenerLocationUpdatesParameters(2000, 2);
		Log.i(LOG_TAG, "Turning on HermesControl: " +	"Let's have some fun!" 
					+ DateTimeHelper.getDateString(System.currentTimeMillis(), null, false));

		// A new thread is started only if none exists or the old one has died. Calling turnOn
		// again while the thread is alive reuses it but still re-sends the trip events.
		if (hermesThread == null || (hermesThread != null && !hermesThread.isAlive())){
			Log.i(LOG_TAG, "Starting new HERMES thread");
			hermesThread = new Thread(hermes);
	    	hermesThread.start();
	    	isRunning = true;
	    	isSleeping = false;
		}
		manager.startLocationListeners(hermesLocationListener, Long.MAX_VALUE);
		requestLocationUpdatesInterval(LOCATION_UPDATES_FINEST);
		if (manager.checkGPSAvailable() == false){
			informListeners(HermesListener.MessageHeaders.GPS_NOT_ENABLED);
		}
		 
		mainLoop.removeListener(this);
		mainLoop.addListener(this);
		mainLoop.setPeriod(300);

		informListeners(HermesListener.MessageHeaders.TURNED_ON);

		currentTrip = selectedTrip;
		
		// The arrival event is taken as the second-to-last trip event, so tripEvents must hold at
		// least two entries or this throws.
		this.arrivalTripEvent = tripEvents.get(tripEvents.size()-2);
		Object data[] = {selectedTrip,tripEvents};
		// initialize HERMES with the trip and its events
		produceEvent(HermesEvent.HERMES_EVENT_NEW_TRIP_SELECTED,data);
		produceEvent(HermesEvent.HERMES_EVENT_ROUTE_DEVIATION,hermesSettings.maxDeviationFromRoute);
	}

	
	public void turnOn(HermesSettings hermesSettings,Context context,TextToSpeechEngine ttsEngine,Trip selectedTrip,List<HermesTripEvent> tripEvents,boolean debuggingMode){
		
		initSoundSystem(hermesSettings, context, ttsEngine);
		this.turnOn(debuggingMode,selectedTrip,tripEvents,hermesSettings);
	}

	public void wakeUp(){
		Log.i(LOG_TAG, "Waking up HERMESControl.");
		if (isSleeping){
				isSleeping = false;
		}
		manager.startLocationListeners(hermesLocationListener, Long.MAX_VALUE);
		 informListeners(HermesListener.MessageHeaders.POWER_SAVE_MODE_OFF);
	}
	
	/**
	 * Holds a runnable and the execution time stamp.
	 * The list of these objects therefore represents a runnable queue (notice the difference between queue and list)
	 */
	class HermesRunnable{
		public long executionTimestamp;
		public Runnable runnable;
	}
	
	public static synchronized void serializeTrip(final Trip trip){
		
		// Trips are only written while debugging mode is on. The file is written on a separate
		// thread, so this method returns before the write finishes.
		if(HermesControl.DEBUGGING_MODE_ENABLED){
			Thread t1 = new Thread(new Runnable() {

				@Override
				public void run() {
					File extDir = Environment.getExternalStorageDirectory();
        			if (extDir != null){
        				File debugFolder = new File(extDir + File.separator +"HERMES");
        				try {
        					if(!debugFolder.exists()){
        						debugFolder.mkdirs();
        					}
        					JSONObject jsonTrip =  JSONHelper.tripToJSON(trip);
        					// The file is named after the trip's short name, so a second trip with
        					// the same short name overwrites the earlier file.
        					String routeFileName = trip.shortName() + ".tdat";
        					File route = new File(debugFolder,routeFileName);
        					
    	    				FileWriter fw = new FileWriter(route);
    						BufferedWriter bw = new BufferedWriter(fw);
    						bw.write(jsonTrip.toString());
    						bw.close();
    						fw.close();
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        			}
				}
			});
			t1.start();
		}
	}
}

/*
 * Runs a home-screen widget that lists upcoming departures at the stop nearest the device. A tap
 * broadcast reaches onReceive, and departureListClicked clears the rows. After 300 ms a timer
 * thread takes a fresh GPS or network fix, or waits up to 7 s for a new network fix. It turns that
 * fix into map coordinates and asks for stops within 500 m. CoordRequestListener picks the nearest
 * stop, and DepartureRequestListener fills up to six rows. The next button cycles through the
 * found stops. Widget state is kept in static fields, and every redraw replaces the whole widget
 * layout through AppWidgetManager.
 */
package com.ixvatro.common.ui.views.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.coords.transformation.Coordinate;
import com.ixvatro.common.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeparturesWidget extends AppWidgetProvider
{
	private static final String LOG_TAG = "DeparturesWidget";
	
	/**
	 * Broadcast action that buildUpdate attaches to the departure list; onReceive treats it and
	 * hintViewAction the same way, by starting a new position lookup.
	 */
	public final static String userTapAction = "com.ixvatro.common.departures_widget.user_tap";

	public final static String nextDepartureButtonAction = "com.ixvatro.common.departures_widget.next_button";

	public final static String hintViewAction = "com.ixvatro.common.departures_widget.hint_view";

	public final static String appButtonAction = "com.ixvatro.common.departures_widget.app_button";
	
	/**
	 * Non-final, so code that assigns it changes which service onUpdate starts; widgetClass
	 * likewise names the component that every broadcast intent and widget update targets.
	 */
	protected static Class<? extends UpdateService> updateServiceClass = UpdateService.class;

	protected static Class<? extends DeparturesWidget> widgetClass = DeparturesWidget.class;

	/**
	 * SharedPreferences file holding the hint flag; the value under PREFERENCES_KEY_START_COUNTER
	 * is a boolean that showHint sets to true on its first call.
	 */
	private static final String DEPARTURES_WIDGET_PREFERENCES_NAME = "DeparturesWidgetPreferences";

	private static final String PREFERENCES_KEY_START_COUNTER = "KeyStartCounter";
	
	/**
	 * Milliseconds between the last next-button tap and the departure request; each tap cancels
	 * and reschedules, so quick taps produce a single request for the last chosen stop.
	 */
	private static final int DELAY_BETWEEN_REQUESTS = 1000;
	
	// this timer delays the position lookup after the departure list has been clicked
	private static Timer departureListTimer = null;
	
	// this timer is used if the network location request does not answer within 7 secs
	private static Timer locationRequestTimer = null;
	
	// this timer is used to switch to another request with a small delay
	private static Timer nextButtontimer = null;
	
	// 2 mins, if user has clicked on the departure list ant gps coordinates are older than 2mins, request new coordinates
	private static final int LOCATION_EXPIRATION_TIME = 2 * 60 * 1000;

	// use 500m as default search radius in coord request
	private static final int SEARCH_RADIUS = 500;
	
	// the stop at which we show the departures
	public static Odv shownStop = null;

	// this is used to distinguish between user clicks on the appwidget and timer expiration
	private static boolean nextButtonClicked = false;
	
	// all stops returned from coord request
	private static List<Odv> stops = new ArrayList<Odv>();
	
	// ids of the textviews in the scrolling list
	private final int[] textViewIds = new int[] 
	{
		R.id.widget_departures_first_row_txt, 
		R.id.widget_departures_2nd_row_txt,
		R.id.widget_departures_3rd_row_txt, 
		R.id.widget_departures_4th_row_txt,
		R.id.widget_departures_5th_row_txt, 
		R.id.widget_departures_6th_row_txt,
	};
	
	/**
	 * Instance field, so it starts false on each new provider object; fireDepartureRequest sets it
	 * after the stop ID conversion asset has loaded, to avoid loading it again on this object.
	 */
	boolean isDepartureConversionSet = false;
	
	
	/**
	 * Starts UpdateService, which draws the widget; the widget IDs are not used, because every
	 * update targets the provider's ComponentName and so reaches all of its instances.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) 
	{
		Log.i(LOG_TAG, "onUpdate");
		// initiating the service
		context.startService(new Intent(context, updateServiceClass));
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
			
		// The base class dispatches the standard widget broadcasts, such as the update that ends
		// in onUpdate, before the custom actions below are checked; unknown actions are ignored.
		super.onReceive(context, intent);
		
		Log.i(LOG_TAG, "onReceive");
		
		if(intent.getAction() != null && intent.getAction().equals(userTapAction))
		{
			Log.i(LOG_TAG, userTapAction);
			departureListClicked(context);
		}
		else if(intent.getAction() != null && intent.getAction().equals(nextDepartureButtonAction))
		{
			Log.i(LOG_TAG,nextDepartureButtonAction);
			nextButtonClicked(context);
		}
		else if(intent.getAction() != null && intent.getAction().equals(hintViewAction))
		{
			Log.i(LOG_TAG, hintViewAction);
			departureListClicked(context);	
		}
		else if(intent.getAction() != null && intent.getAction().equals(appButtonAction))
		{
			launchAppButtonClicked(context);
		}
	}
	
	/**
	 * Activities started from a non-activity context need FLAG_ACTIVITY_NEW_TASK; SINGLE_TOP
	 * reuses the launcher activity if it is already on top.
	 */
	protected void launchAppButtonClicked(Context context)
	{
		String pkgName = context.getPackageName();
		Intent intentAppButton = context.getPackageManager()
				.getLaunchIntentForPackage(pkgName);
		intentAppButton
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intentAppButton);
	}
	
	/**
	 * Ignored while nextButtonClicked is true, that is, in the one-second window before the
	 * next-button timer fires its request. Otherwise it shows a loading state with the next button
	 * hidden, and it schedules the position lookup on a background timer thread.
	 */
	protected void departureListClicked(Context context)
	{
		// do nothing if the next button has been clicked, because in this case, a timer is waiting
		if(!nextButtonClicked)
		{
			// Without an active connection, only the no-connection hint is shown and no lookup is
			// scheduled.
			if(havingInternet(context))
			{
				
				// A fresh container layout, so the click handlers are attached again with the
				// loading text.
				RemoteViews views = UpdateService.buildUpdate(context);
			
				views.setViewVisibility(R.id.widget_departures_next_button, View.GONE);
				
				views.setTextViewText(R.id.widget_departures_origin, I18n.get("LoadingDepartures"));
				
				// reset all text views
				for (int i = 0; i < textViewIds.length; i++)
				{
					views.setTextViewText(textViewIds[i], "");
				}
			
				// again the appwidget host
				ComponentName thisWidget = new ComponentName(context, widgetClass);
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				manager.updateAppWidget(thisWidget, views);
				
				if(departureListTimer != null)
				{
					// Repeated taps within 300 ms cancel the earlier lookup, so only the last tap
					// runs one.
					departureListTimer.cancel();
				}
				
				// delay the position lookup a little so the cleared departure list gets redrawn first
				departureListTimer  = new Timer();
				departureListTimer.schedule(new TimerTask()
				{
					
					@Override
					public void run()
					{
						// Stops a pending departure request for a cycled stop from also firing
						// alongside this lookup.
						if(nextButtontimer != null)
						{
							nextButtontimer.cancel();
						}
						
						// Runs on the Timer thread, which the method below may turn into a Looper
						// thread while it waits for a fix.
						determineCurrentPositionAndFireCoordRequest(context);
					}
				}, 300);
				
				
			}
			else
			{
				showErrorMessage(context, null, I18n.get("Error_NoConnectionToServer.Description"));
			}
		}
	}
	
	/**
	 * Chooses a position source. It takes the last GPS fix if that fix is younger than two
	 * minutes, else the last network fix under the same rule, else it waits for a new network fix.
	 * For example, a 3-minute-old GPS fix and a 1-minute-old network fix lead to the network fix.
	 * A failing coordinate transformation shows the outside-of-coordinate-system hint instead of
	 * searching.
	 */
	protected void determineCurrentPositionAndFireCoordRequest(final Context context)
	{
		// what map is currently configured?
		String mapName = AppConfig.getInstance().Map_Name;

		// get the transformer to be used to back and forth between Wgs84 and map coordinates
		final CoordinateTransformer transformer = new CoordinateTransformer(
				"WGS84[DD.ddddd]", mapName);

		// do we need to ask for the current position? 
		// if a recent enough position is known already, it is used instead of requesting a new one.
		
		final LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		Location gpslocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		final Location networkLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		// Holds the transformed point for the two branches that use a cached fix.
		Coordinate trs = null;
		
		// we prefer gps over network
		if(gpslocation != null && System.currentTimeMillis() - gpslocation.getTime() < LOCATION_EXPIRATION_TIME)
		{
			Log.d(LOG_TAG, "Using GPS.");

			try
			{
				// Coordinate takes x before y, so longitude goes first and latitude second for
				// WGS84.
				trs = transformer.transformCoordinate(new Coordinate(gpslocation.getLongitude(),gpslocation.getLatitude()));
				
				Odv odv = new Odv();
				
				odv.setCoords(trs.getX(), trs.getY());
				
				fireCoordRequest(context, odv);
			}
			catch(Exception e)
			{
			    Log.e(LOG_TAG, "Exception caught", e);
				endOfWorldMessage(context);				
			}
		}
		else if(networkLocation != null && System.currentTimeMillis() - networkLocation.getTime() < LOCATION_EXPIRATION_TIME)
		{
			Log.d(LOG_TAG, "Using network.");
			
			try
			{			
				trs = transformer.transformCoordinate(new Coordinate(networkLocation.getLongitude(),networkLocation.getLatitude()));
				
				Odv odv = new Odv();
				
				odv.setCoords(trs.getX(), trs.getY());
				
				fireCoordRequest(context, odv);
			}
			catch(Exception e)
			{
			    Log.e(LOG_TAG, "Exception caught", e);
				endOfWorldMessage(context);
			}
		}
		else
		{
			// Reached when neither cached fix is fresh; a stale networkLocation is kept, because
			// the 7-second fallback below uses it.
			Log.d(LOG_TAG, "Requesting new network position.");
		
			// we need a listener. 
			final LocationListener ll = new LocationListener()
			{
			
				@Override
				public void onStatusChanged(String provider, int status, 
						Bundle extras)
				{
				}
			
				@Override
				public void onProviderEnabled(String provider)
				{
				}
			
				@Override
				public void onProviderDisabled(String provider)
				{
				}
			
				// The first fix ends the wait. It cancels the fallback timer, unregisters the
				// listener, and quits the looper of the thread that receives this callback, which
				// lets Looper.loop() return. It then searches stops around the new position.
				@Override
				public void onLocationChanged(Location location)
				{
					Log.d(LOG_TAG,"Ok. Got a new network location update");
					
					if(locationRequestTimer != null)
					{
						locationRequestTimer.cancel();
					}
					
					locManager.removeUpdates(this);
					Looper.myLooper().quit();
					
					try
					{										
						Coordinate trs = transformer.transformCoordinate(new Coordinate(location.getLongitude(),location.getLatitude()));
						
						Odv odv = new Odv();
						
						odv.setCoords(trs.getX(), trs.getY());
						
						fireCoordRequest(context, odv);						
					}
					catch(Exception e)
					{
					    Log.e(LOG_TAG, "Exception thrown", e);
						// Repeats the unregistering from above before the error hint is shown.
						locManager.removeUpdates(this);
						endOfWorldMessage(context);
					}
				}
			};
			
			// requestLocationUpdates without a Looper argument delivers callbacks on the calling
			// thread's Looper, and a Timer thread has none; Looper.prepare throws if one already
			// exists, hence the check.
			if(Looper.myLooper() == null)
			{
				Looper.prepare();
			}
			final Looper looper = Looper.myLooper();
								
			// does the provider still exists?
			
			List<String>  providers = locManager.getAllProviders();
			// If the network provider is absent, no listener is registered, and only the 7-second
			// fallback can end the loop.
			if(providers.contains(LocationManager.NETWORK_PROVIDER))
			{									
				locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, ll);
			}
			
			// install a timer that checks after 7secs if we already have received an update
			locationRequestTimer = new Timer();
			
			// Fallback after 7000 ms with no fix. It unregisters the listener and quits the loop,
			// then uses the stale network fix if there is one, or shows the location-unavailable
			// hint.
			locationRequestTimer.schedule(
																
				new TimerTask()
				{
					
					@Override
					public void run()
					{
						Log.d(LOG_TAG,"Haven't received any network updates. using most recent one.");
						
						locManager.removeUpdates(ll);
						looper.quit();
						
						if(networkLocation == null)
						{
							RemoteViews views = UpdateService.buildHint(context);
	
							views.setTextViewText(R.id.widget_departures_hint,  I18n.get("CurrentLocationUnavailable"));
							
							views.setViewVisibility(R.id.widget_departures_next_button, View.GONE);
							
							// again the appwidget host
							ComponentName thisWidget = new ComponentName(context, widgetClass);
							AppWidgetManager manager = AppWidgetManager.getInstance(context);
							manager.updateAppWidget(thisWidget, views);
						} 
						else
						{
							try
							{
	
								Coordinate trs = transformer.transformCoordinate(new Coordinate( networkLocation.getLongitude(), networkLocation.getLatitude()));
	
								Odv odv = new Odv();
	
								odv.setCoords(trs.getX(), trs.getY());
	
								fireCoordRequest(context, odv);
							}
							catch(Exception e)
							{
							    Log.e(LOG_TAG, "Exception caught.", e);
								endOfWorldMessage(context);
							}
						}
					}
				},7000);
														
			// Looper.loop() blocks this timer thread so the network listener gets its callbacks
			// here. The first fix or the 7-second timer calls quit(), so the thread leaves the loop
			// after the request ends.
			Looper.loop();
		}
	}
	

	/**
	 * Shown when a position cannot be transformed into map coordinates; it hides the next button,
	 * because no stop list exists for this position.
	 */
	private void endOfWorldMessage(Context context)
	{

		RemoteViews views = UpdateService.buildHint(context);

		views.setTextViewText(R.id.widget_departures_hint,  I18n.get("YouAreOutsideOfCoordSystem"));
		
		views.setViewVisibility(R.id.widget_departures_next_button, View.GONE);
		
		// again the appwidget host
		ComponentName thisWidget = new ComponentName(context, widgetClass);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, views);			
		
	}
	
	/**
	 * Asks the server for places within SEARCH_RADIUS metres of odv, limited to the two stop
	 * filters; the listener keeps odv to measure distances. An exception while building or
	 * starting the request is caught without a widget update, so the loading text stays.
	 */
	protected void fireCoordRequest(Context context,final Odv odv)
	{
		try 
		{
			CoordRequest cr = new CoordRequest(odv, SEARCH_RADIUS, new CoordRequestListener(context,odv), null);
	
			cr.addFilter("ANY_STOP");
			cr.addFilter("STOP");
	
			cr.start();
	
			Log.d(LOG_TAG, "Firing coord request...");
		}
		catch(Exception e)
		{}
	}
	
	
	/**
	 * Listener for one coordinate request; it holds the context for redraws and the searched
	 * origin for distance comparison.
	 */
	protected class CoordRequestListener  implements IHttpListener
	{
		
		Context context = null;
		
		Odv odv = null;
		
		public CoordRequestListener(Context context,Odv odv)
		{
			this.context = context;
			this.odv = odv;
		}

		@Override
		public void onContentUpdate(HttpRequest request)
        {}
		
		/**
		 * An aborted request shows the generic HTTP error hint on the hint layout.
		 */
		@Override
		public void onAborted(HttpRequest request)
        {
			showErrorMessage(context, null, I18n.get("Error_Http0.Description"));
		}
        
        /**
         * Rebuilds the shared stops list with copies, in server order, and keeps the match with
         * the smallest distanceTo from the origin. Because the comparison is strict, ties keep the
         * earlier match: for distances 320, 150 and 150 the second match wins. No matches leave
         * shownStop null, and the nothing-found hint is shown.
         */
        @Override
		public void onResponseReceived(HttpRequest request)
        {
        	if(request instanceof CoordRequest)
    		{
          		double minDistance = Double.MAX_VALUE;
        	
    			// Cleared first, so a response with no matches leaves no stop from an earlier
    			// lookup.
    			DeparturesWidget.shownStop = null;
    			
    			ArrayList<Odv> matches = 
    				((CoordRequest)request).getFoundMatches();
    		
    			// recreate the list of matches
    			stops.clear();
    		
    			Log.d(LOG_TAG, "#found matches: " + matches.size());
        		
    			// iter over all matches
    			// get the closest stop
    		
    			for(Odv match : matches) 
    			{
    				stops.add(match.copy());
    				double distance = odv.distanceTo(match);
    				
    				Log.d(LOG_TAG, "distance to: " +distance + " " + match.toString());
    				
    				if(distance < minDistance) 
    				{
    					DeparturesWidget.shownStop = match;
    					minDistance = distance;
    				}
    			}
    		
    			if(DeparturesWidget.shownStop != null) 
    			{
    				Log.d(LOG_TAG, "next stop: " + DeparturesWidget.shownStop);
    				fireDepartureRequest(context);
    			} 
    			else 
    			{
    				showErrorMessage(context, 
    								I18n.get("NothingFound"),
    								I18n.get("Error_NoDepartures.Description"));
    			}
    		}
    	} 
	}
	
	/**
	 * Listener for a departure request; it draws up to six departure rows into a fresh container
	 * layout.
	 */
	protected class DepartureRequestListener implements IHttpListener
	{
		Context context  = null;
		
		public DepartureRequestListener(Context context)
		{
			this.context = context;
		}

		@Override
		public void onContentUpdate(HttpRequest request)
        {}
		
		@Override
		public void onAborted(HttpRequest request)
        {
			showErrorMessage(context, null, I18n.get("Error_Http0.Description"));
		}
        
        /**
         * Sorts the departures by real-time departure time, earliest first, and fills the rows in
         * that order. Nine departures fill all six rows; two departures fill rows one and two and
         * leave the rest blank. The origin heading takes the departure point name of the earliest
         * departure.
         */
        @Override
		public void onResponseReceived(HttpRequest request)
        {
          	
        	if(request instanceof DepartureRequest) 
        	{
				Log.i(LOG_TAG, "Received departures...");
    		
				DepartureRequest dr = (DepartureRequest)request;
    		
				ArrayList<Departure> departures = 
					dr.getDepartures();
    		
				Collections.sort(departures, new Comparator<Departure>()
				{
    				
					@Override
    				public int compare(Departure lhs, Departure rhs) 
    				{
    					return (int) (lhs.getRealtimeDepartureTime() - rhs.getRealtimeDepartureTime());
    				}
				});

				// A new layout, so the click handlers are set again; the loop below also blanks
				// every row before any is filled.
				RemoteViews view = UpdateService.buildUpdate(context);
				 				
				// clear all rows and the origin
				for (int i= 0; i < textViewIds.length; i++) 
				{
					view.setTextViewText(textViewIds[i], "");
				} 
				
				view.setTextViewText(R.id.widget_departures_origin, "");
    		
				// show no more departures than there are rows
				int max = Math.min(textViewIds.length, departures.size()); 
				
				// No departures at all switches to the hint layout with the nothing-found message.
				if (max == 0) 
				{
					showErrorMessage(context, 
									I18n.get("NothingFound"),
									I18n.get("Error_NoDepartures.Description"));
				} 
				else 
				{
				
					for (int i= 0; i < max;i++) 
					{
    				
						Departure dep = departures.get(i);
    				
						String time	= DateTimeHelper.getTimeString(dep.getRealtimeDepartureTime(),context.getString(R.string.timeformat));
    				
						// Looks up a localized name for the transport mode; a result that still
						// begins with "Mot_" counts as untranslated and becomes empty, so the row
						// shows no mode word.
						String mot = I18n.get("Mot_" + String.valueOf(dep.getMot()));
    				
						if(mot != null && mot.startsWith("Mot_"))
						{
							mot = "";
						}
    				
						// Row format: time, two spaces, mode, line name, an arrow, then the
						// direction text.
						String txt = new StringBuilder(String.valueOf(time))
						.append("  ")
						.append(mot)
						.append(" ")
    							.append(dep.getLineName())
    							.append(" ")
								.append("\u2192")
    							.append(" ")
								.append(dep.getTowardsText()).toString();
    				
							    				
						if(i == 0) 
						{
							String origin = dep.getDeparturePoint().getName();
							view.setTextViewText(R.id.widget_departures_origin, origin);
						}
    				
						view.setTextViewText(textViewIds[i], txt);			
					}
    							
					// The next button is shown only once departures are listed; the loading state
					// and the next-button timer hide it.
					view.setViewVisibility(R.id.widget_departures_next_button, View.VISIBLE);
				
					// again the appwidget host
					ComponentName thisWidget = new ComponentName(context, widgetClass);
					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					manager.updateAppWidget(thisWidget, view);
				}
    		}
    	}    	    
	}
	
	/**
	 * Requires shownStop to be set. The stop ID conversion asset named in the "Efa1" config is
	 * loaded before the first request. If loading fails, the trace is printed and the flag stays
	 * false, so the next request tries again.
	 */
	private void fireDepartureRequest(Context context)
	{
		// configure the stop id conversion if not done yet
		if(AppConfig.getInstance().EfaConfigs.get("Efa1").DepartureRequest_StopIDConversion != null && !isDepartureConversionSet)
		{
			try
			{
				String filename =  AppConfig.getInstance().EfaConfigs.get("Efa1").DepartureRequest_StopIDConversion;
				
				InputStream in = context.getAssets().open(filename);
				
				DepartureRequest.initStopIDConversion("Efa1", in);
				
				isDepartureConversionSet = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		DepartureRequest dr = new DepartureRequest(shownStop,	new DepartureRequestListener(context));
		Log.d(LOG_TAG, "About to fire a departure request...");
				
		dr.getAdditionalParameters().put("deleteAssignedStops", "1");
		dr.getAdditionalParameters().put("ptOptionsActive", "1");		
		dr.start();
		
		Log.d(LOG_TAG, "Firing departure request...");
	}
	
	/**
	 * Sets the flag that blocks list taps, then moves shownStop to the next of the first
	 * min(stops, 6) stops, wrapping around. For example, with 4 stops and index 3 it moves to
	 * (3+1)%4 = 0. indexOf gives -1 for a stop not in the list, and (-1+1)%max picks the first
	 * stop.
	 */
	protected void nextButtonClicked(Context context)
	{
		nextButtonClicked = true;
		
		Log.i(LOG_TAG, "Next button clicked at: " + System.currentTimeMillis());
		
		int index = stops.indexOf(shownStop);
		
		if(stops.size() != 0)
		{
			// Only as many stops as there are rows take part; with 8 stops max is 6, so stops 6
			// and 7 are never chosen.
			int max = Math.min(stops.size(),textViewIds.length );
		
			
			index = (index + 1) % max;
			
			shownStop = stops.get(index);
							
			RemoteViews views = UpdateService.buildUpdate(context);
			
			views.setTextViewText(R.id.widget_departures_origin, 
						shownStop.getName()+"...");
			
			for(int i = 0; i < textViewIds.length; i++)
			{						
				if(i < stops.size())
				{
					String name = stops.get(i).getName();
					
					// The arrow marks the chosen stop by name, so every listed stop with that same
					// name gets it.
					if(name.equals(shownStop.getName()))
					{
						name = "\u2192 " + name;
					}
					
					views.setTextViewText(textViewIds[i], name);
				}
				
				// there is no more stop in the list
				else
				{
					views.setTextViewText(textViewIds[i], "");
				}
			}
			
			
			// again the appwidget host
			ComponentName thisWidget = new ComponentName(context, widgetClass);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(thisWidget, views);
			
			
			// cancel any pending tasks
			if(nextButtontimer != null)
			{
				nextButtontimer.cancel();
			}

						
			nextButtontimer  = new Timer();
		
			// After DELAY_BETWEEN_REQUESTS it hides the next button, requests departures for the
			// chosen stop, and only then unblocks list taps again.
			nextButtontimer.schedule(
        			new TimerTask()
        			{
						@Override
						public void run() 
						{
							updateViewsVisibility(context,R.id.widget_departures_next_button, View.INVISIBLE);
	
							fireDepartureRequest(context);
							
							nextButtonClicked = false;
						}
        			}, DELAY_BETWEEN_REQUESTS);
		}
		else
		{
			Log.d(LOG_TAG, "ups. size of origins is zero.");
		}
		
	}
	
	/**
	 * Draws msg on the hint layout; title is not displayed.
	 */
	protected void showErrorMessage(Context context,String title, String msg) 
	{
		
	
		RemoteViews views = UpdateService.buildHint(context);
		
		views.setTextViewText(R.id.widget_departures_hint, msg);
		
		// again the appwidget host
		ComponentName thisWidget = new ComponentName(context, widgetClass);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, views);
	}
	
	/**
	 * True only if an active network exists and is connected; no active network gives false.
	 */
	protected boolean havingInternet(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		if(info != null) 
		{
			return info.isConnected();
		}
		return false;
	}

	/**
	 * Service started by onUpdate that draws the widget's starting content; it is started only,
	 * never bound.
	 */
	public static class UpdateService extends Service
	{
		@Override
		public void onCreate()
		{
			Log.i(LOG_TAG, "onCreate");
			super.onCreate();
			// Draws the widget as soon as the service is created; the intent is null here, and
			// onStart does not read it.
			onStart(null, 0);
		}
		
		/**
		 * Sets the UI language from the client_language resource before any I18n lookup, then
		 * shows either the one-time hint or an empty departure layout.
		 */
		@Override
		public void onStart(Intent intent, int startId)
		{
			Log.i(LOG_TAG, "onStart");
			
			String language = getResources().getString(R.string.client_language);
			
			I18n.setLanguage(language);
			
			// the call instantiates the profile manager singleton instance. 
			ProfileManager.getInstance(this);
			
			// check if the user passed the hint view
			if(showHint(this))
			{
				RemoteViews updateViews = buildHint(this);
				
				updateViews.setTextViewText(R.id.widget_departures_hint, I18n.get("WidgetDeparturesHint"));
				
				updateViews.setViewVisibility(R.id.widget_departures_next_button, View.VISIBLE);
				
				pushViews(updateViews);
			}
			
			else
			{
				RemoteViews updateViews = buildUpdate(this);
				
				pushViews(updateViews);
			}
			
		}
		
		
		/**
		 * Hint layout in which tapping the hint text broadcasts hintViewAction, which starts a
		 * lookup; the app button opens the launcher activity directly through an activity
		 * PendingIntent.
		 */
		public static RemoteViews buildHint(Context context) 
		{
			Log.i(LOG_TAG, "buildHint");
			
			Intent intent = new Intent(context, widgetClass);
			intent.setAction(hintViewAction);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0/* no requestCode */,intent, 0);
			
			RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_departures_hint);
			view.setOnClickPendingIntent(R.id.widget_departures_hint,pendingIntent);
		
			String pkgName = context.getPackageName();
			Intent intentAppButton = context.getPackageManager().getLaunchIntentForPackage(pkgName);
			intentAppButton.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntentAppButton = PendingIntent.getActivity(context, 0, intentAppButton, 0);			
			view.setOnClickPendingIntent(R.id.widget_departures_app_button, pendingIntentAppButton);
			
			return(view);
		}
		
		/**
		 * Container layout with three click targets: the list broadcasts userTapAction, the next
		 * button broadcasts nextDepartureButtonAction, and the app button launches the app.
		 * Callers fill in the texts before pushing it.
		 */
		public static RemoteViews buildUpdate(Context context) 
		{
			Log.i(LOG_TAG, "buildUpdate");
			
			Intent intent = new Intent(context, widgetClass);
			intent.setAction(userTapAction);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0/* no requestCode */,intent, 0);
			
			RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_departures_container);
			view.setOnClickPendingIntent(R.id.widget_departures_list2,pendingIntent);

			// intent for "next stop" button
			Intent intentButton = new Intent(context, widgetClass);
			intentButton.setAction(nextDepartureButtonAction);
			PendingIntent pendingIntentButton = PendingIntent.getBroadcast(context,0/* no requestCode */,intentButton, 0);			
			view.setOnClickPendingIntent(R.id.widget_departures_next_button, pendingIntentButton);
		
			// intent for "launch app" button
			String pkgName = context.getPackageName();
			Intent intentAppButton = context.getPackageManager().getLaunchIntentForPackage(pkgName);
			intentAppButton.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntentAppButton = PendingIntent.getActivity(context, 0, intentAppButton, 0);			
			view.setOnClickPendingIntent(R.id.widget_departures_app_button, pendingIntentAppButton);
			
			return(view);
		}
		
		@Override
		public IBinder onBind(Intent intent)
		{
			Log.i(LOG_TAG, "onBind");
			// not interested
			return(null);
		}
		
		/**
		 * Replaces the whole widget content for every instance of widgetClass.
		 */
		public void pushViews(RemoteViews views) 
		{
			// again the appwidget host
			ComponentName thisWidget = new ComponentName(this, widgetClass);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, views);
		}
		
		/**
		 * Reads the flag, then stores true with a synchronous commit, so only the first call after
		 * the preferences file is created returns true.
		 */
		private boolean showHint(Context context)
		{
			SharedPreferences sp = context.getSharedPreferences(DEPARTURES_WIDGET_PREFERENCES_NAME, Context.MODE_PRIVATE);
			boolean shown = sp.getBoolean(PREFERENCES_KEY_START_COUNTER, false);
			sp.edit().putBoolean(PREFERENCES_KEY_START_COUNTER, true).commit();
			return !shown;
		}
	}

	/**
	 * updateAppWidget replaces the whole view, so the stop list drawn by nextButtonClicked is
	 * replaced by the layout's initial content until the departure response redraws it.
	 */
	protected void updateViewsVisibility(Context context, int viewID, int visibility)
	{
	
		RemoteViews view = UpdateService.buildUpdate(context);
	
		view.setViewVisibility(viewID, visibility);
		
		// again the appwidget host
		ComponentName thisWidget = new ComponentName(context, widgetClass);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, view);
	}
}

/*
 * Shows nearby stops and points of interest in a camera-based augmented reality view and lets the
 * user act on them. Fixes from separate GPS and network listeners go to initAR, which recentres
 * the world and fires a coordinate search for stops and the ticked POI categories. While fewer
 * than two stops come back, the response listener widens the radius through stopRadiusArray;
 * setUpWorld then turns each match into a GeoObject carrying its distance from the user. A first
 * tap on a stop loads its departures into the marker text, and a second tap opens a dialog that
 * stores the stop and switches page through the callback interface. setPoiCategories must run
 * before onCreate restores a saved POI selection.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.vellelin.android.fragment.VellelinFragmentSupport;
import com.vellelin.android.opengl.util.LowPassFilter;
import com.vellelin.android.plugin.radar.RadarView;
import com.vellelin.android.plugin.radar.RadarWorldPlugin;
import com.vellelin.android.util.location.VellelinLocationManager;
import com.vellelin.android.view.VellelinViewAdapter;
import com.vellelin.android.view.OnClickVellelinObjectListener;
import com.vellelin.android.world.VellelinObject;
import com.vellelin.android.world.VellelinObjectList;
import com.vellelin.android.world.GeoObject;
import com.vellelin.android.world.World;
import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.MDVWorldHelper;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.interfaces.AugmentedRealityCallbackInterface;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implements the library's location and click callbacks, but its own location callbacks are empty;
 * fixes are handled by gpsListener and networkListener instead.
 */
@SuppressWarnings("unused")
@SuppressLint({ "ValidFragment", "NewApi" })
public class MdvAugmentedRealityFragment extends MdvFragment implements android.location.LocationListener, OnClickVellelinObjectListener
{
	public final static String TAB_TAG = "augmented_reality";
	
	// Most recent accepted fix. It is the reference point for marker distances and for the 10 m
	// change threshold, and stays null until a first fix arrives.
	private Location last; 
	// Centre of the current search, rebuilt by initAR; radius retries and POI requests reuse it.
	private Odv currentOdv;
	private VellelinFragmentSupport mVellelinFragment;
	private RadarView mRadarView;
	private RadarWorldPlugin mRadarPlugin;
	private TextView mTextviewMaxDistance;
	private SeekBar  mSeekBarMaxDistance; 
	private CustomVellelinViewAdapter customVellelinViewAdapter;
	private FrameLayout rootView;
	// Only objects in this list get a view from the adapter. onCreateView recreates it as a
	// synchronized list because request callbacks append to it while rendering reads it.
	private List<VellelinObject> showViewOn;	
	private World mWorld;
	private Button refreshButton;
	private boolean onDestroyIsCalled;
	private LocationManager locationMgr;
	private boolean isGPSListenerAvailable;
	private boolean isNetworkListenerAvailable;
	private TextView locationText;
	// Position in the configured radius list. It is reset only in onCreateView, so a radius
	// widened once stays widened for later location changes.
	private int stopRadiusArrayIndex = 0;
	private int[] stopRadiusArray = AppConfig.getInstance().AugmentedReality_StopRadiusArray;
	// Distance in metres, compared with Location.distanceTo; a fix closer than this to last is
	// ignored.
	private static final int MIN_DISTANCE = 10;
	// Minimum interval between updates passed to requestLocationUpdates: 30000 ms, or 30 seconds.
	private static final int MIN_TIME =  30000;
	private AugmentedRealityCallbackInterface augmentedRealityInterface;
	private LocationListener gpsListener;
	private LocationListener networkListener;
	// Search radius in metres for POI-only requests from firePoiRequest.
	private int poiRadius = 500;
	private CharSequence[] poiCategoryLabels = null;
	private CharSequence[] poiCategoryDrawclasses = null;	
	// Tick state per POI category, parallel to poiCategoryDrawclasses; setPoiCategories creates
	// it.
	private boolean [] mSelectedItems;
	public ArrayList<Odv> surroundingPoints;
	// Markers whose details currently list departures; refreshDepartures re-requests each one.
	private ArrayList<VellelinObject> departuresShowingMarkers;
	// Delay of 60000 ms (one minute) between departure refreshes.
	private final int REFRESH_TIME = 60000;
	// POI markers currently in the world, kept so firePoiRequest can remove them before a new POI
	// search.
	private final ArrayList<VellelinObject> poiPoints;
	
	public MdvAugmentedRealityFragment()
	{
		poiPoints = new ArrayList<VellelinObject>();
		sectionTag = TAB_TAG;
	}
	
	public MdvAugmentedRealityFragment(MdvFragment.AppFragmentController fragmentController)
	{
		super(fragmentController);
		poiPoints = new ArrayList<VellelinObject>();
		sectionTag = TAB_TAG;
	}	
	
	// Builds the dialog on the UI thread, so it can be called from any thread; the OK button only
	// dismisses it.
	protected void showHint(final String title, final String description)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
		        .setTitle(title)
		        .setMessage(description)
		        .setPositiveButton(I18n.get("Ok"), null)
		        .create();
				dialog.show();
			}
		});
	}
	
	/**
	 * This class is used to customize how the views are displayed for each
	 * of the shown objects.
	 */
	private class CustomVellelinViewAdapter extends VellelinViewAdapter
	{
		LayoutInflater inflater;
		
		class ViewHolder
		{
			TextView name;
			TextView details;
		}

		public CustomVellelinViewAdapter(Context context)
		{
			super(context);
			
			inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Draws the label for one marker and wires its two-tap behaviour; the library places the
		 * returned view.
		 */
		@Override
		public View getView(final VellelinObject vellelinObject, View reusableView, ViewGroup parent)
		{
			// Returning null means the object gets no label on screen.
			if (!showViewOn.contains(vellelinObject))
			{
				return null;
			}
			
			if ((reusableView == null))
			{
				// A recycled view already has the layout, so inflation happens only when none is
				// supplied.
				reusableView = inflater.inflate(R.layout.ar_stop_icon, null);
				 
			}
			
			ImageView img = (ImageView)reusableView.findViewById(R.id.ar_icon_stop_icon);
			// Stops are set to VISIBLE in setUpWorld, while POIs keep the object's own visibility
			// value.
			img.setVisibility(vellelinObject.visibility);
			TextView name = (TextView) reusableView.findViewById(R.id.ar_icon_stop_name);
			
			// The "#" pattern rounds to whole metres, so a stop 123.6 m away reads "Name (124 m)".
			String title = vellelinObject.getName() + " (" + (new DecimalFormat("#").format(vellelinObject.getDistanceFromUser())) + " m)";
			SpannableString content = new SpannableString(title + vellelinObject.getDetails());
			// Only the name and distance are underlined; any departure or description text follows
			// without underline.
			content.setSpan(new UnderlineSpan(), 0, title.length(), 0);
			content.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, content.length(), 0);
			name.setText(content);
			
			View.OnClickListener clickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{				
					// POIs toggle on the details text: an empty text gets the description, and a
					// non-empty one is cleared and opens the options dialog.
					if("poi_point".equalsIgnoreCase(vellelinObject.getOdv().getType()))
					{
						if(vellelinObject.getDetails().isEmpty())
						{
							vellelinObject.setDetails("\n" + vellelinObject.getOdv().getDescription());
						}
						else
						{
							vellelinObject.setDetails("");
							openOdvDialog(vellelinObject);
						}
					}
					else
					{
						// For stops, status 0 means idle and 1 means departures were requested;
						// the second tap resets it and opens the dialog.
						if(vellelinObject.status == 0)
						{
							vellelinObject.status = 1;
							// Open the Options of the OBJECT
							vellelinObject.setDetails("\n" + getResources().getString(R.string.please_wait_text));
							fireDepartureRequest(getActivity(), vellelinObject.getOdv());
						}
						else
						{
							vellelinObject.status = 0;
							openOdvDialog(vellelinObject);
						}
					}
				}
			};
			// The listener is set again on every call because a recycled view may have belonged to
			// another object.
			reusableView.setOnClickListener(clickListener);

			// Anchors the label at the marker's projected top-left screen corner.
			setPosition(vellelinObject.getScreenPositionTopLeft());
			return reusableView;
		}
	}
	
	/** Request a departure list */
	public void fireDepartureRequest(Context context, Odv odv)
	{
		// The answer arrives in DepartureRequestListener, which passes it to setDepartures. That
		// listener gets getActivity() rather than the context argument. Exceptions are caught and
		// dropped, so a failed start produces no callback.
		try
		{					
			// create a departure request and delete any assigned stops to 'focus' on the odv coords
			DepartureRequest dr = new DepartureRequest(odv, new DepartureRequestListener(getActivity())); 
			// These extra parameters restrict the result to the given point, as the comment above
			// says.
			dr.getAdditionalParameters().put("deleteAssignedStops", "1");
			dr.getAdditionalParameters().put("ptOptionsActive", "1");
			dr.getAdditionalParameters().put("useProxFootSearch", "0");
			dr.setCoordOutputFormat("WGS84[DD.ddddd]");
			dr.start();
		}
		catch (Exception ex)
		{
			// something went wrong
		}
	}
	
	/** Request the nearest stops/pois around the given odv */
	public void fireCoordRequest(Context context, Odv odv)
	{
		try
		{
			// Radius comes from the current entry of stopRadiusArray, and the response goes to a
			// CoordRequestListener.
			CoordRequest cr = new CoordRequest(odv, stopRadiusArray[stopRadiusArrayIndex], new CoordRequestListener(context, odv), null);
			cr.addFilter("ANY_STOP");
			cr.addFilter("STOP");
			String filterText = "";
			// Needs mSelectedItems; if setPoiCategories has not run, the NullPointerException
			// lands in the catch and no request starts.
			for(int i = 0; i < mSelectedItems.length; i++)
			{
			    if(mSelectedItems[i])
			    {
			        filterText += poiCategoryDrawclasses[i] + ":";
			    }
			}
			// The filter is the drawclasses of all ticked categories joined by ':'. For example,
			// with ticks on indices 0 and 2 of {"A","B","C"} it becomes "A:C".
			if (filterText.length() > 0 && filterText.charAt(filterText.length() - 1) == ':')
			{
			    // Drops the trailing separator that the loop leaves after the last ticked
			    // category.
			    filterText = filterText.substring(0, filterText.length() - 1);
			}
			// With nothing ticked the search covers stops only.
			if(!filterText.isEmpty())
			{
				cr.addFilter("POI_POINT", filterText);
			}
			
			if (AppConfig.getInstance().AugmentedReality_CoordRequestAdditionalParameters != null)
			{
				String additionalParameters = AppConfig.getInstance().AugmentedReality_CoordRequestAdditionalParameters;
				// The config string is read as key=value pairs joined by '&'; "a=1&b=2" adds a→1
				// and b→2. A pair without '=' throws and is caught, so the request is not started.
				String[] pairs = additionalParameters.split("&");
				for(int i = 0; i < pairs.length; i++)
				{
					String[] keyAndValue = pairs[i].split("=");
					cr.getAdditionalParameters().put(keyAndValue[0], keyAndValue[1]);
				}
			}
			
			cr.setCoordOutputFormat("WGS84[DD.ddddd]");
			// The tag "STOP" makes both the listener and setUpWorld treat the result as a stop
			// search that rebuilds the world.
			cr.setTag("STOP");
			cr.start(); 
		}
		catch (Exception ex)
		{
			// something went wrong
		}
	}
	
	// Forwards the departure list to setDepartures together with the stop it was requested for;
	// aborts and partial updates are ignored.
	protected class DepartureRequestListener implements IHttpListener
	{
		Context context = null;

		public DepartureRequestListener(Context context)
		{
			this.context = context;
		}

		@Override
		public void onResponseReceived(HttpRequest request)
		{
			if (request instanceof DepartureRequest)
			{
				DepartureRequest dr = (DepartureRequest)request;			
				ArrayList<Departure> departures = dr.getDepartures();
				
				setDepartures(dr.getOdv(), departures);
			}
		}

		@Override
		public void onAborted(HttpRequest request)
		{
		}

		@Override
		public void onContentUpdate(HttpRequest request)
		{
		}
	}
	 
	
	// Receives stop and POI search results and decides whether to widen the stop radius or build
	// the world.
	protected class CoordRequestListener implements IHttpListener
	{
	 
		Context context = null;
		Odv odv = null;

		public CoordRequestListener(Context context, Odv odv)
		{
			this.context = context;
			this.odv = odv;
		}

		@Override
		public void onResponseReceived(HttpRequest request)
		{
			if (request instanceof CoordRequest)
			{
				ArrayList<Odv> matches = ((CoordRequest)request).getFoundMatches(); 
			 	
				// The retry applies only to stop searches that return null or fewer than two
				// matches.
				if("STOP".equalsIgnoreCase((String)request.getTag()) && (matches == null || matches.size() < 2) )
				{
					// too few stops found: widen the radius and search again
					if(stopRadiusArrayIndex != stopRadiusArray.length -1)
					{
						if(stopRadiusArrayIndex + 1 < stopRadiusArray.length)
						{
							stopRadiusArrayIndex++;
							// Render distance follows the search radius so that the farther stops
							// are drawn.
							mVellelinFragment.setMaxDistanceToRender(stopRadiusArray[stopRadiusArrayIndex]);
						}
						 
						// The retry centres on currentOdv, which may have moved on since this
						// listener's odv was captured.
						fireCoordRequest(getActivity(), currentOdv);
						Log.i("KA", "Radius is changed to : " + stopRadiusArray[stopRadiusArrayIndex]);
					}
					else
					{
						setUpWorld((CoordRequest)request);
					}
				}
				else
				{
					// POI results, and stop results with at least two matches, are shown directly.
					setUpWorld((CoordRequest)request);
				}
				 
			}	
		}

		@Override
		public void onAborted(HttpRequest request)
		{
		}

		@Override
		public void onContentUpdate(HttpRequest request)
		{
		}
	}

	//Init the AR vellelin view by /coord request data
	public void setUpWorld(CoordRequest request)
	{
		// A stop search replaces the whole world and surroundingPoints. A POI search only adds POI
		// markers. Both compute distance from last, which initAR sets before any search is fired.
		if("STOP".equalsIgnoreCase((String)request.getTag()))
		{			
			mWorld.clearWorld();
			
			surroundingPoints = request.getFoundMatches();
		
			for (Odv odv : surroundingPoints)
			{
				// Create an object
				GeoObject go = new GeoObject(1);
				// coordY is latitude and coordX is longitude, matching the Location setup below.
				go.setGeoPosition(odv.getCoordY(), odv.getCoordX());
				// Set the image
				if("poi_point".equalsIgnoreCase(odv.getType()))
				{
					// POIs returned by the stop search get a transparent icon and are tracked in
					// poiPoints, so a later POI-only search removes them.
					go.setImageResource(R.drawable.transparent_image);
					go.setName(odv.getFullNameWithoutPlatform());
					poiPoints.add(go);
				}
				else
				{
					go.setImageResource(R.drawable.ar_default);
					// Set the name
					go.setName(odv.getName());
					go.visibility = View.VISIBLE;
				}
				
				go.setColor(Color.BLUE);
				go.setOdv(odv);
				
				// The Location exists only for distanceTo, so its provider name does not matter.
				Location stop = new Location(""); 
				stop.setLatitude(odv.getCoordY());
				stop.setLongitude(odv.getCoordX());
				go.setDistanceFromUser(last.distanceTo(stop));
				
				// Add the object to the world to have them available when necessary
				mWorld.addVellelinObject(go);
				// showViewOn is appended to here, not reset.
				showViewOn.add(go);
			}
		}
		else
		{
			// The previous POI objects were already removed from the world in firePoiRequest; this
			// empties the tracking list before refilling it.
			poiPoints.clear();
			// POI request 
			ArrayList<Odv> newList = request.getFoundMatches();
			for (Odv odv : newList)
			{
				// Create an object
				GeoObject go = new GeoObject(1);
				
				go.setGeoPosition(odv.getCoordY(), odv.getCoordX());
				// Set the image
				go.setImageResource(0);
				// Set the name
				go.setName(odv.getFullNameWithoutPlatform());
				go.setColor(Color.BLUE);
				go.setOdv(odv);
				
				Location stop = new Location(""); 
				stop.setLatitude(odv.getCoordY());
				stop.setLongitude(odv.getCoordX());
				go.setDistanceFromUser(last.distanceTo(stop));
				
				poiPoints.add(go);
				mWorld.addVellelinObject(go);
				showViewOn.add(go);			
			}		
		}
	}
	
	//Fires a poi search request for the current location.
	public void firePoiRequest(Context context, Odv odv)
	{
		// Old POIs are removed first, so unticking every category clears them even though no
		// request follows.
		for(VellelinObject obj : poiPoints )
		{
			mWorld.remove(obj);
		}
		String filterText = "";
		for(int i = 0; i < mSelectedItems.length; i++)
		{
		    if(mSelectedItems[i])
		    {
		        filterText += poiCategoryDrawclasses[i] + ":";
		    }
		}
		if (filterText.length() > 0 && filterText.charAt(filterText.length() - 1) == ':')
		{
		    filterText = filterText.substring(0, filterText.length() - 1);
		}
		
		// No request is sent when no category is ticked.
		if(filterText.length() > 0)
		{
			try
			{
				// The "POI" tag routes the result to the POI branch of setUpWorld, which keeps the
				// existing stops.
				CoordRequest cr = new CoordRequest(odv, poiRadius, new CoordRequestListener(context, odv), null);
				cr.addFilter("POI_POINT", filterText);
				cr.setCoordOutputFormat("WGS84[DD.ddddd]");
				cr.setTag("POI");
				cr.start(); 
			}
			catch (Exception ex)
			{
			}
		}
		
	}
	 
	   
    /** Called when the fragment is created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Log.e("KA", "onCreate");
        // Stored under a global key elsewhere; OdvDialog uses it to switch pages.
        augmentedRealityInterface = (AugmentedRealityCallbackInterface) GlobalDataManager.getInstance().getGlobalValue("AugmentedRealityInterface");
        
        setHasOptionsMenu(true);
        //PREPARE GPS listener without using the used vellelin lib
        initLocationListeners();
        
        locationMgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        
        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_FINE);
        crit.setCostAllowed(false);
        
        locationMgr.getBestProvider(crit, false);
        // Both providers report at most every 30 s or every 5 m; the listeners then ignore changes
        // up to MIN_DISTANCE.
        locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, 5F, gpsListener);
        
		locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, 5F, networkListener);
        
		try
		{
			// A last known GPS fix is preferred over a network fix. Seeding last lets onCreateView
			// start the scene at once.
			Location gps = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location network = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			if (gps != null)
			{
				last = gps;
				Log.i("KA", "gps loc");
			}
			else if (network != null)
			{
				last = network;
				Log.i("KA", "network loc");
			}
		}
		catch (Exception ex)
		{
			Log.e("KA", ex.getLocalizedMessage());
		}
		
		// Indexes into mSelectedItems, so setPoiCategories must already have run when a selection
		// is stored.
		loadSelectedPOI();
    }
    
    // Persists ticked category positions as comma-separated indices; ticks at 0 and 3 give "0,3",
    // and none gives "".
    protected void saveSelectedPOI()
    {
    	StringBuilder sb = new StringBuilder();
    	        
        if(mSelectedItems == null)
        {
        	return;
        }
        for(int i = 0; i < mSelectedItems.length; i++)
        {
            if(mSelectedItems[i])
            {
            	sb.append(i).append(",");
            }
        }
        
        if(sb.length() > 0)
        {
        	// Removes the trailing comma left by the loop.
        	sb.setLength(sb.length() -1);
        }
        
        ProfileManager.getInstance().setAppPreference("AR_POI_SELECTION", sb.toString());
    }
    
    // Restores ticks by position, so the category order must stay the same between runs. A stored
    // index beyond the array throws.
    private void loadSelectedPOI()
    {
    	String pois = ProfileManager.getInstance().getAppPreference("AR_POI_SELECTION", "");
    	if (!"".equalsIgnoreCase(pois))
    	{
    		String [] p = pois.split(",");
    		for(String index : p)
    		{
    			int i = Integer.parseInt(index);
    			mSelectedItems[i] = true;
    		}
    	}
    }
    
    // Both listeners call initAR. Network fixes count only while the GPS flag is false, and the
    // flags change only through provider enable, disable and status callbacks.
    private void initLocationListeners()
    {
    	networkListener = new android.location.LocationListener()
        {
			@Override
			public void onLocationChanged(Location location)
			{
				Log.i("KA", "Coming to network listener");
				// With last set, a fix 8 m away is ignored and one 12 m away recentres the scene.
				if (!isGPSListenerAvailable && (last == null || last.distanceTo(location) > MIN_DISTANCE))
				{
					Log.i("KA", "Location changed from network: " + location.getLatitude());
					initAR(location);
				}
			}

			@Override
			public void onProviderDisabled(String provider)
			{
				isNetworkListenerAvailable = false;
			}

			@Override
			public void onProviderEnabled(String provider)
			{
				isNetworkListenerAvailable = true;
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
				// Out of service and temporarily unavailable clear the flag; available sets it.
				if (status == android.location.LocationProvider.OUT_OF_SERVICE || status == android.location.LocationProvider.TEMPORARILY_UNAVAILABLE)
				{
					isNetworkListenerAvailable = false;
				}
				
				if(status == android.location.LocationProvider.AVAILABLE)
				{
					isNetworkListenerAvailable = true;
				}
			}
        };
        
        gpsListener = new android.location.LocationListener()
        {
			@Override
			public void onLocationChanged(Location location)
			{
				Log.i("KA", "Coming to gps listener");
				// GPS fixes are not gated by any availability flag.
				if (last == null || last.distanceTo(location) > MIN_DISTANCE)
				{
					Log.i("KA", "Location changed from gps: " + location.getLatitude());
					initAR(location);
				}
			}

			@Override
			public void onProviderDisabled(String provider)
			{
				isGPSListenerAvailable = false;
			}

			@Override
			public void onProviderEnabled(String provider)
			{
				isGPSListenerAvailable = true;
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
				if (status == android.location.LocationProvider.OUT_OF_SERVICE || status == android.location.LocationProvider.TEMPORARILY_UNAVAILABLE)
				{
					isGPSListenerAvailable = false;
				}
				
				if(status == android.location.LocationProvider.AVAILABLE)
				{
					isGPSListenerAvailable = true;
				}
			}
        };
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        int height = newConfig.screenHeightDp;
        int newWidth = newConfig.screenWidthDp;
        // Rebuilds the GL surface for the new screen size after a rotation or similar change.
        mVellelinFragment.refreshGLSurfaceView();
    }
    
    private void openPoiDialog()
    {
    	PoiDialog alertDialog = new PoiDialog();
    	alertDialog.show(getFragmentManager(), "poi");
    }
    
    /**
     * Shows the options dialog for the given object.
     * @param vellelinObject
     */
    private void openOdvDialog(VellelinObject vellelinObject)
    {
    	// The dialog keeps a reference to the marker so Close can reset it.
    	OdvDialog alertDialog = new OdvDialog(vellelinObject);
    	alertDialog.show(getFragmentManager(), "string");
    }
    
    // Category picker. Checkbox clicks write straight into mSelectedItems, so Cancel keeps the
    // changed ticks in memory but neither searches nor saves them.
    public class PoiDialog extends com.actionbarsherlock.app.SherlockDialogFragment
    {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.poi_dialog_label);
		 
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					 // The search runs around currentOdv, so initAR must have run first; the
					 // selection is saved afterwards.
					 firePoiRequest(getActivity(), currentOdv);
					 saveSelectedPOI();
				}
			});
	
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// User canceled the dialog
				}
			});		
			
			CharSequence [] translatedLabels = new CharSequence[poiCategoryLabels.length];
			 
		    for(int i = 0; i < translatedLabels.length; i++)
		    {
		    	// Labels are I18n keys and are translated when the dialog is built.
		    	translatedLabels[i] = I18n.get(poiCategoryLabels[i].toString());
		    }
			
			// mSelectedItems gives the initial checks; setPoiCategories guarantees it matches the
			// label count.
			builder.setMultiChoiceItems(translatedLabels, mSelectedItems, new DialogInterface.OnMultiChoiceClickListener()
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which, boolean isChecked)
			    {
			        if (isChecked)
			        {
			            mSelectedItems[which] = true;
			        }
			        else
			        {
			            mSelectedItems[which] = false;
			        }
			    }
			});
	
			// Create the AlertDialog object and return it
			AlertDialog alert = builder.create();
			return alert;
		}
    }
    
    // Options for one marker: use it as departure point, origin or destination, walk to it, or
    // close its departure display.
    public class OdvDialog extends com.actionbarsherlock.app.SherlockDialogFragment
    {
    	VellelinObject marker;
    	 
    	public OdvDialog(VellelinObject marker)
    	{
    		this.marker = marker;
    	}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			CharSequence[] items =
			{ I18n.get("UseAsDeparturePoint"), I18n.get("UseAsOrigin"), I18n.get("UseAsDestination"), I18n.get("ShowWalkToStops"), I18n.get("Close") };
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(marker.getOdv().getName());
			
			// The marker's odv is handed to the click handler through the global store under
			// "SelectedOdv".
			GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", marker.getOdv());
			
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int item)
				{
					Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
					
					// Item positions follow the order of the items array above.
					if (item == 0)  // departure monitor listener
					{
						GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
						ProfileManager.getInstance().updateLastOdv(odv);
						augmentedRealityInterface.showPage("departures");
					}
					else if (item == 1) // set as Origin listener
					{
						GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
						ProfileManager.getInstance().updateLastOdv(odv);
						augmentedRealityInterface.showPage("trips");
					}
					else if (item == 2) // set as Destination listener
					{
						GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
						ProfileManager.getInstance().updateLastOdv(odv);
						
						augmentedRealityInterface.showPage("trips");
					}
					else if (item == 3) // walk to listener
					{
						// When the config flag is set, the destination is sent as a coordinate
						// instead of a stop.
						boolean forceUseCoords = AppConfig.getInstance().Departures_HowDoIGetThere_UseCoords;
						if (forceUseCoords)
						{
							odv.setType(Odv.TYPE_ODV_COORD);
						}
						
						// Walking directions drop any stored origin and set a flag so the trips
						// page opens walk details.
						GlobalDataManager.getInstance().removeGlobalValue("Origin");
						GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
						GlobalDataManager.getInstance().saveGlobalValue("AutomaticallyShowWalkDetails", true);
						
						augmentedRealityInterface.showPage("trips");
					}
					else if (item == 4) // Close search
					{
						try
						{
							// Resets the marker to its first-tap state and stops the periodic
							// refresh once no marker lists departures.
							marker.status = 0;
							marker.setDetails("");
							dialog.dismiss();
							departuresShowingMarkers.remove(marker);
							
							
							if(departuresShowingMarkers.size() == 0)
							{
								refreshDeparturesHandler.removeCallbacks(dateTimeRunnable);
							}
						}
						catch(Exception ex)
						{
						}
					}
				}
			});
	
			AlertDialog alert = builder.create();
			return alert;
		}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg2)
    {     	
    	// Falls back to the activity's static controller when the fragment was created without
    	// one.
    	if (getAppFragmentController() == null)
    	{    		
    		setAppFragmentController(Companion3SidebarActivity.appFragmentController);
    	}
    	
    	// Both lists start empty each time the view is created.
    	departuresShowingMarkers = new ArrayList<VellelinObject>();
    	
    	showViewOn = Collections.synchronizedList(new ArrayList<VellelinObject>());
        
    	  // A view kept from an earlier creation is detached from its old parent before a new one
    	  // is inflated.
    	  if (rootView != null) 
    	  {
    	        ViewGroup parent = (ViewGroup) rootView.getParent();
    	        
    	        if (parent != null) 
    	            parent.removeAllViews();
    	    }
    		     
          try
          {
        	  rootView = (FrameLayout) inflater.inflate(R.layout.simple_camera_with_radar, null);
          }
          catch (InflateException e)
          {
          }
        
        // Initializing the VellelinFragment (holds the camera view and the OpenGL surface view)
        mVellelinFragment = (VellelinFragmentSupport) getActivity().getSupportFragmentManager().findFragmentById(R.id.vellelinFragment);

        mTextviewMaxDistance = (TextView) rootView.findViewById(R.id.textMaxDistance);
        mSeekBarMaxDistance = (SeekBar) rootView.findViewById(R.id.seekBarMaxDistance);
        mSeekBarMaxDistance.setVisibility(View.GONE);
        
        
        // The radius search starts over at the first entry, and the render distance matches it.
        stopRadiusArrayIndex = 0;
        mVellelinFragment.setMaxDistanceToRender(stopRadiusArray[stopRadiusArrayIndex]);
        
        // Set the closest distance (the distance from which the POI will be zoomed in/out)
        mVellelinFragment.setPullCloserDistance(70);
        // Set the alpha of the LowPassFilter: the lower the value the lower the flickering. MAX value 1 (No filter applied)
        LowPassFilter.ALPHA = 0.02f;
        // Create the world objects
    	mWorld = MDVWorldHelper.generateObjects(getActivity());
        
    	//Add createdWorld to the vellelin Fragment
        mVellelinFragment.setWorld(mWorld);
      
        // Registers this fragment with the library's location manager, whose callbacks here are
        // empty.
        VellelinLocationManager.addLocationListener(this);
        VellelinLocationManager.setLocationManager((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));

        refreshButton = (Button)rootView.findViewById(R.id.refreshButton);
        // The refresh button stays hidden and its click does nothing.
        refreshButton.setVisibility(View.GONE);
        
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
			}
		});
        // Set the custom VellelinView adapter that shows all the objects
        customVellelinViewAdapter = new CustomVellelinViewAdapter(getActivity());
        mVellelinFragment.setVellelinViewAdapter(customVellelinViewAdapter);
        
        locationText = (TextView)rootView.findViewById(R.id.location_text);
        locationText.setVisibility(View.VISIBLE);
        
        // Starts at once from the fix found in onCreate instead of waiting for a listener.
        if(last != null)
        {
        	initAR(last);
        }
        
        return rootView;
    }    
 
    /**
     * This callback function is triggered when a clickable object is touched
     */
	@Override
	public void onClickVellelinObject(ArrayList<VellelinObject> vellelinObjects)
	{
		// When several objects are touched together, only the first gets a departure request.
		if (vellelinObjects.size() > 0)
		{
			fireDepartureRequest(getActivity(), vellelinObjects.get(0).getOdv());
		}
	}
	
	/** Called when the fragment is paused. */
    @Override
    public void onPause() 
    {
        super.onPause();
        
        Window window = getActivity().getWindow();
		// Undoes the keep-screen-on flag set in onResume.
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Records this tab as the last one shown.
        ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);
        VellelinLocationManager.disable();
        
        if(mWorld != null)
        {
        	mWorld.clearWorld();
        }
        	
        // Stops the departure refresh loop while paused.
        if(refreshDeparturesHandler != null)
			refreshDeparturesHandler.removeCallbacks(dateTimeRunnable);
		if (locationMgr != null)
		{
			try
			{
				locationMgr.removeUpdates(gpsListener);
				locationMgr.removeUpdates(networkListener);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// Nulling the manager tells onResume to register the listeners again.
			locationMgr = null;
		}
    }
 
    /** Called when the fragment is resumed. */
    @Override
    public void onResume()
    {
        super.onResume();

        Window window = getActivity().getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		// After onCreate the manager is already registered, so this branch runs only after
		// onPause, which avoids a double registration.
		if(locationMgr == null)
		{
			locationMgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, 5F, gpsListener);
	        
			locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, 5F, networkListener);
			
			try
			{
				if(last != null)
				{
					Log.i("KA", "last loc: " + last.getLatitude() + " , " + last.getLongitude());
				}
				// A GPS fix is preferred over a network fix, as in onCreate.
				Location gps = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Location network = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				
				if(gps != null)
				{
					if(last != null)
					{
						Log.i("KA", "gps loc: " + gps.getLatitude() + " , " + gps.getLongitude() + " difference: " + last.distanceTo(gps));
					}
					last = gps;
				}
				else if(network != null)
				{
					if(last != null)
					{
						Log.i("KA", "network loc: " + network.getLatitude() +" , " + network.getLongitude() + " difference: " + last.distanceTo(network));
					}
					last = network;
					Log.i("KA", "network loc");
				}
				
			}
			catch(Exception ex)
			{
				MDVLogger.w("KA", ex.getMessage());
			}
		}
		
        // Warns the user whenever GPS is disabled, although network fixes still work.
        if(!locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
        	showHint(I18n.get("Error_GPS.Header"), I18n.get("Error_GPSDisabled.Description"));
        }

        if(last != null)	
        {
        	// Rebuilds only when an earlier stop search found points. After a view recreation
        	// onCreateView has already called initAR, so the flag skips a second search here and
        	// is then cleared.
        	if(surroundingPoints != null && surroundingPoints.size() > 0)
        	{
        		if(onDestroyIsCalled == false)
        			initAR(last);
        	}
        
        }
        if (onDestroyIsCalled == true)
		{
			onDestroyIsCalled = false;
		}
    }
    
	// Empty: fixes are handled by gpsListener and networkListener.
	public void onLocationChanged(Location location)
	{
	}
	
	// Requires the view state from onCreateView (locationText, mWorld). It clears the world, moves
	// its centre to the fix and fires a fresh stop search.
	private void initAR(Location location)
	{
    	String latStr = location.getLatitude() + "";
    	String longStr = location.getLongitude() + "";
    	locationText.setText(latStr + "°, " + longStr + "°");
    	
    	// Request the surrounding points using a coord request
    	mWorld.clearWorld();
    	
    	last = location;
    	mWorld.setGeoPosition(last.getLatitude(), last.getLongitude());
    	
		// The Odv constructor takes longitude first, then latitude.
		currentOdv = new Odv(last.getLongitude(), last.getLatitude());
		currentOdv.setMapName("WGS84[DD.ddddd]");
		currentOdv.setType(Odv.TYPE_ODV_CURRENT_POSITION);
	    currentOdv.setName(I18n.get("CurrentLocation"));
	    
	    mWorld.setGeoPosition(last.getLatitude(), last.getLongitude());
	    fireCoordRequest(getActivity(), currentOdv);
	}
 
	
	
	
	// Labels and drawclasses must be parallel arrays. A fresh all-false tick array replaces any
	// earlier selection, including one restored in onCreate.
	public void setPoiCategories(CharSequence[] poiCategoryLabels,
			CharSequence[] poiCategoryDrawclasses)
	{
		if(poiCategoryLabels.length != poiCategoryDrawclasses.length)
		{
			throw new IllegalArgumentException("Lists for labels and categories needs to of the same length!");
		}
		
		this.poiCategoryLabels = poiCategoryLabels;
		this.poiCategoryDrawclasses = poiCategoryDrawclasses;
		
		mSelectedItems = new boolean[this.poiCategoryDrawclasses.length];
	}
 

	@Override
	public void onProviderDisabled(String provider)
	{  
	}
 

	@Override
	public void onProviderEnabled(String provider)
	{  
	} 

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_ar, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		// The POI filter item opens the category picker; other items go to the superclass.
		if (item.getItemId() == R.id.menu_filter_poi)
		{
			openPoiDialog();
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	// Finds the world object for the requested stop and writes up to five departures as "HH:mm
	// line --> towards" lines into its details. It then adds the object to the refresh list.
	public void setDepartures(Odv odv, ArrayList<Departure> departures)
	{		
		for (VellelinObjectList vellelinList : mWorld.getVellelinObjectLists())
	    {
			 for(VellelinObject vellelinObject : vellelinList)
			 {
				 // Objects without an odv are skipped; equality with the request's odv picks the
				 // marker.
				 if (vellelinObject.getOdv() != null && odv.equals(vellelinObject.getOdv()))
				 {
					 String textToShow = "\n";
					 SimpleDateFormat df = new SimpleDateFormat("HH:mm");
					 int counter = 0;
					 
					 // show at most five departures
					 for(Departure dep : departures)
					 {
						 // Stops after five departures; fewer are shown when the list is shorter.
						 if(counter == 5)
						 {
							 break;
						 }						 
						 
						 
						 // The planned time is read as milliseconds since the epoch.
						 Date depDate = new Date(dep.getPlannedDepartureTime());
						 
						 if(counter != 0) { textToShow += "\n";}
						 
						 textToShow += df.format(depDate.getTime()) + "  " + dep.getLineName() +  " --> " + dep.getTowardsText();
						 counter++;
					 }
					
					 vellelinObject.setDetails(textToShow);
					 
					 departuresShowingMarkers.add(vellelinObject);
					
					// Ends the search in this list after the first match; other lists are still
					// scanned.
					break;
				 }
			 }			 
	    }
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();		
		Log.e("KA", "onDestroy");
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		Log.e("KA", "onDestroyView");
		// Read by onResume to skip its own rebuild when the view is recreated.
		onDestroyIsCalled = true;
	}
    
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		
	}

	
	// While a handler is set, the runnable re-posts itself every REFRESH_TIME; onPause and the
	// dialog's Close remove it.
	Handler refreshDeparturesHandler = null;
	Runnable dateTimeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			refreshDepartures();
			
			if (refreshDeparturesHandler != null)
				refreshDeparturesHandler.postDelayed(this, REFRESH_TIME);

		}
	};
	
	// Re-requests departures for every marker that lists them; each answer updates its marker
	// through setDepartures.
	private void refreshDepartures()
	{
		for(VellelinObject vellelinObject : departuresShowingMarkers)
		{
			fireDepartureRequest(getActivity(), vellelinObject.getOdv());
		}
	}
}

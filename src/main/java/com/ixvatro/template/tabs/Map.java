/*
 * Shows a tiled map inside a host tab, layered with the selected trip's route, surroundings,
 * disruption reports, the current position and interchange points, and can swap the map for a
 * web-view network plan. onCreateAsTab builds the MapSurfaceView and its layer stack; it must run
 * before onResume and onPause, which use mainActivity, mapView, the layers and
 * networkNameToFilename. onResume reads values passed through GlobalDataManager ("MapState",
 * "SelectedTrip", "MapCenter", "MapZoomlevel") plus the viewport that onPause saved, picks the map
 * or network-plan state, restores the viewport and redraws the trip. The state string gates zoom
 * buttons, keys and touches so they reach the map only in "Map.Map" states. Orientation sensor
 * readings are smoothed and drive the map rotation.
 */
package com.ixvatro.template.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.DisruptionReportLayer;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.SurroundingEntrancesLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.tiles.MapType;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.MeansOfTransport;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.template.IHermesActivity;
import com.ixvatro.template.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity class for MapTab
 * 
 */
public class Map extends TabableActivity implements TooltipListener, SensorEventListener { 
	/**
	 * Options-menu ids counted from Menu.FIRST; onOptionsItemSelected dispatches on them, and the
	 * satellite id is accepted without doing anything.
	 */
	private static final int MENU_ZOOMIN_ID    = Menu.FIRST;
	private static final int MENU_ZOOMOUT_ID   = Menu.FIRST+1;
	private static final int MENU_SATELLITE_ID = Menu.FIRST+2;
	
	/**
	 * State strings held in the state field. Map handlers test with startsWith("Map.Map"), so both
	 * the normal and the satellite state count as map states; onResume tests the "Map.NetworkPlan"
	 * prefix.
	 */
	public static final String STATE_MAP_MAP = "Map.Map.Normal";
	public static final String STATE_NETWORK_PLAN = "Map.NetworkPlan";
	public static final String STATE_MAP_SATELLITE = "Map.Map.Satellite";
	 
	/**
	 * Host tab activity, set in onCreateAsTab; the source of resources, application context,
	 * action bar and dialogs.
	 */
	private MdvTabActivity mainActivity = null;

	private MapSurfaceView mapView = null;
	private CurrentPositionLayer positionLayer;
	private GestureDetector gestureDetector;
	private PointLayer interchangeLayer;
	private PointLayer networkPlanStationsLayer;
	private LineLayer routeLayer;
	private SurroundingPointsLayer surroundingsLayer;
	private DisruptionReportLayer disruptionReportLayer;
	
	private ILayer networkPlanLayer;
	/**
	 * Base tile layer; switchMapType replaces it and inserts the new one at index 0 of the layer
	 * list.
	 */
	private RotatableLayer tileLayer;

	/**
	 * Displays the network-plan files while in the network-plan state.
	 */
	private WebView webView;
	
	/**
	 * Smoothed heading over the last 10 readings, kept in the range -180..180 by onSensorChanged.
	 */
	private final RunningAverage rotation = new RunningAverage(10);
	
	/**
	 * Plan shown by the next switch to network-plan state. It starts as the first valid configured
	 * plan and is updated on every switch.
	 */
	private String lastNetworkPlanName;
	/**
	 * Plan name to file URL, parsed from "name;file" entries of Map_NetworkPlans.
	 */
	private HashMap<String, String> networkNameToFilename;
	
	/**
	 * Tab root passed to onCreateAsTab; its context supplies the strings for the map-type progress
	 * dialog.
	 */
	private LinearLayout rootView;
	
	/**
	 * Restarted by every touch and zoom tap; when it fires the zoom buttons fade out.
	 */
	protected Timer controlFadeTimer;
	private AlphaAnimation fadeOutAnimation;
	
	private ImageButton changeMapTypeAction;
	private ImageButton myLocationAction;
	
	private ImageButton zoomIn;
	private ImageButton zoomOut;
	
	private RelativeLayout mapFrame;
	private LinearLayout mapControls;
	
	/**
	 * Built once, lazily, by initAvailableMapTypes; more than one entry makes the map-type button
	 * appear.
	 */
	private List<MapType> availableMapTypes;
	/**
	 * Current state string. It stays null until onResume reads "MapState" and switches state, and
	 * many handlers call startsWith on it.
	 */
	private String state;
	
	/**
	 * Adds one hidden point per station to the layer. Each station is an array [id, name, [x1, y1,
	 * x2, y2]], and the point sits at the integer centre of that box: for example 100,40,140,60
	 * gives (120,50). A JSONException ends the loop, and stations added before it stay in the
	 * layer.
	 */
	protected void addNetworkToPointLayer(JSONObject jsonObject, PointLayer pointLayer) {
		try {
			JSONArray stations = jsonObject.getJSONArray("stations");
			for (int t=0; t < stations.length(); t++) {
				JSONArray thisStation = stations.getJSONArray(t);
				
				// Create ODV:
				Odv odv = new Odv();
				odv.setType(Odv.TYPE_ODV_ANY_STOP);
				odv.setID(thisStation.getString(0));
				odv.setName(thisStation.getString(1));
				
				JSONArray coords = thisStation.getJSONArray(2);
				int x1 = coords.getInt(0);
				int y1 = coords.getInt(1);
				int x2 = coords.getInt(2);
				int y2 = coords.getInt(3);
				// Midpoint written as x1 + (x2-x1)/2; integer division truncates, so x1=10, x2=15
				// gives 12.
				int x = x1 + (x2-x1)/2;
				int y = y1 + (y2-y1)/2;
				
				odv.setCoords(x, y);
				odv.setMapName("NETWORK");
				
				odv.setVisible(false);
				
				pointLayer.addPoint(odv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Draws each partial trip's route in its line colour, then adds its origin as an interchange
	 * point with icon, description and optional turn instructions, and adds the destination for
	 * the last leg only. Returns false if any origin or the final destination lacks valid
	 * coordinates, but every point and path is still added.
	 */
	protected boolean addTrip(Trip trip) {
		boolean success = true;
		
		// For each partialtrip:
		for (int i=0; i<trip.getPartialTripCount(); i++) {
			PartialTrip pt = trip.getPartialTrip(i);

			// Colour lookup falls through three steps: a "mot_<line name>" colour with spaces
			// turned into underscores (line "U 1" gives "mot_U_1"), then "mot<mot>" (mot 5 gives
			// "mot5"), then a translucent red (alpha 0xAA).
			String lineName = pt.getLineName().replaceAll(" ", "_");
			int resId = mainActivity.getResources().getIdentifier("mot_"+lineName, "color", mainActivity.getPackageName());
			if (resId==0)
				resId = mainActivity.getResources().getIdentifier("mot"+pt.getMot(), "color", mainActivity.getPackageName());
			    
			int color = 0xAAFF0000;
			if (resId != 0)
				color = mainActivity.getResources().getColor(resId);
			
			// Add the partialtrip as line to the layer
			routeLayer.addPath(pt.getRoute(), color, false);

			// Add a point to the interchange layer:
			
			if (i == 0 && !AppConfig.getInstance().Map_SupressOriginDestinationIcons)
				pt.getOrigin().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "origin"));
			else
				pt.getOrigin().setIcon(ImageHelper.getLineIcon(mainActivity.getApplicationContext(), pt.getLineName(), pt.getLine().getNet(), pt.getMot()));
			
			String description = "";
			// Means of transport below 96 get "time, enter, line, towards" text; the walk types
			// add the walk action and the destination name.
			if (pt.getMot() < 96) {
				description += DateTimeHelper.getTimeString(pt.getDepartureStamp(), mainActivity.getString(R.string.timeformat));
				description += " ";
				description += I18n.get("TripAction."+ TripEvent.Action.ENTER_VEHICLE);
				description += " ";
				description += pt.getLineName();
				description += " "+pt.getTowardsText();
			}
			
			if (pt.getMot() == MeansOfTransport.WALK_PT || pt.getMot() == MeansOfTransport.WALK_IT) {
				description += I18n.get("TripAction." +TripEvent.Action.WALK);
				description += " ";
				description += pt.getDestination().getName();
			}

			// Add a description to the origin point:
			pt.getOrigin().setDescription(description);
			
			// Interchange point for each partial trip; tooltips only below mot 95
			boolean showTooltip = true;
			// Points of legs with mot 95 or above get no tooltip; the same flag also applies to
			// this leg's turn-instruction points.
			if (pt.getMot() >= 95)
				showTooltip = false;
			
			// Tags the origin as an interchange point before it joins the interchange layer.
			pt.getOrigin().addTag("TAG_INTERCHANGE_POINT");
			interchangeLayer.addPoint(pt.getOrigin(), showTooltip);
			
			if (!pt.getOrigin().hasValidCoordinates())
				success = false;
			
			// Add all turninstructions (optionally)
			if (pt.getTurnInstructions() != null && 
				AppConfig.getInstance().Map_UseInteractiveTurnInstructions) {
				// Each turn instruction becomes a point at its own coordinates with icon
				// "turninstruction_<action>", falling back to "mot100" when no such bitmap exists.
				for (int t=0;t<pt.getTurnInstructions().size();t++) {
					TurnInstruction ti = pt.getTurnInstructions().get(t);
					
					Bitmap icon = ImageHelper.getBitmap(getApplicationContext(), "turninstruction_"+ti.getAction());
					if (icon==null) icon = ImageHelper.getBitmap(mainActivity.getApplicationContext(), "mot100");
					
					Odv tiOdv = new Odv();
					tiOdv.setCoords(ti.getX(), ti.getY());
					tiOdv.setIcon(icon);
					tiOdv.setName(I18n.get("Mot_100"));
					tiOdv.setDescription(ti.toString());
					
					interchangeLayer.addPoint(tiOdv, showTooltip);
				}					
			}
			
			// If this is the last journey, also add the destination
			if (i == trip.getPartialTripCount()-1) {
				// The final destination gets the "destination" icon, or the "mot<mot>" icon when
				// origin and destination icons are suppressed.
				if (!AppConfig.getInstance().Map_SupressOriginDestinationIcons)
					pt.getDestination().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "destination"));
				else
					pt.getDestination().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "mot"+pt.getMot()));
					
				pt.getDestination().addTag("TAG_INTERCHANGE_POINT");
				interchangeLayer.addPoint(pt.getDestination());
				
				if (!pt.getDestination().hasValidCoordinates())
					success = false;
			}
		}
		return success;
	}
	
	/**
	 * Creates the location and map-options buttons; onResume and switchToMapView add them to the
	 * host action bar.
	 */
	protected void initActionBarActions() {
		myLocationAction = new ImageButton(mainActivity.getApplicationContext());
		myLocationAction.setImageResource(R.drawable.my_location);
		myLocationAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Odv current = GlobalDataManager.getInstance().getCurrentOdv();
				
				// Any mode other than "POSITIONING_EXACT" (the default is low power) starts a
				// one-off location lookup. Exact mode uses the cached current Odv, where -1
				// coordinates mean the position is unknown.
				String positioningMode = ProfileManager.getInstance().getAppPreferences().getString("positioningMode", "POSITIONING_LOW_POWER");
				if (!positioningMode.equals("POSITIONING_EXACT")) {
					Toast.makeText(mainActivity.getApplicationContext(), I18n.get("DeterminingCurrentPosition"), Toast.LENGTH_SHORT).show();
					jumpToMyPositionOnce();
				} else
					if (current == null || current.getCoordX() == -1 || current.getCoordY() == -1) {
						Toast.makeText(mainActivity.getApplicationContext(), I18n.get("GPSnotAvailable"), Toast.LENGTH_SHORT).show();
					} else {
						int z = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;							
						mapView.setViewport(current.getCoordX(), current.getCoordY(), z);
					}
			}
		});
		
		changeMapTypeAction = new ImageButton(mainActivity.getApplicationContext());
		changeMapTypeAction.setImageResource(R.drawable.map_options);
		changeMapTypeAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 showMapOptionsDialog();
			}
		});
	}
	
	/**
	 * The list is built only on the first call, from the comma-separated Map_MapTypes (for example
	 * "a,b" gives two types), or as one default MapType when the setting is empty. Every call
	 * restarts config loading for all types.
	 */
	protected void initAvailableMapTypes() {
		if (availableMapTypes == null) {
			availableMapTypes = new ArrayList<MapType>();
			String mapTypes = AppConfig.getInstance().Map_MapTypes;
			if (mapTypes == null || mapTypes.length() == 0) {
				MapType mapType = new MapType();
				availableMapTypes.add(mapType);
			} else {
				String[] types = mapTypes.split(",");
				for (String type : types) {
					availableMapTypes.add(MapType.create(type));
				}
			}
		}
		
		for (MapType mapType : availableMapTypes) {
			mapType.getMapConfig().startLoading(mainActivity.getApplicationContext());
		}
	}
	
	/**
	 * Ignores the intent and centres the map on the configured initial point and zoom. It is also
	 * passed as the Runnable given to each MapConfiguration this class creates.
	 */
	protected void initMap(Intent intent) {
		int x, y, zoomlevel;
		

		x = AppConfig.getInstance().Map_InitX;
		y = AppConfig.getInstance().Map_InitY;
		zoomlevel = AppConfig.getInstance().Map_InitZoomlevel;
			
    	// Ok, tell the mapView!
		mapView.setViewport(x, y, zoomlevel);
	}
	
	/**
	 * Inflates a new control bar and pins it to the bottom of mapFrame, then rebinds zoomIn,
	 * zoomOut and fadeOutAnimation to it. switchToMapView calls this again after clearing the
	 * frame, so the lookups only find the newest controls.
	 */
	protected void initMapControls() {
		mapControls = (LinearLayout)mainActivity.getLayoutInflater().inflate(R.layout.map_controls, null);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mapFrame.addView(mapControls, params);
		
		zoomIn = (ImageButton)mapFrame.findViewById(R.id.zoom_in_button);
		zoomIn.setVisibility(View.VISIBLE);
		zoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restartMapControlFadeTimer();
				
				// Zoom taps are ignored outside the map states, but they still restart the fade
				// timer.
				if (state.startsWith("Map.Map"))
					mapView.zoomIn();
			}
		});
		zoomOut = (ImageButton)mapFrame.findViewById(R.id.zoom_out_button);		
		zoomOut.setVisibility(View.VISIBLE);
		zoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restartMapControlFadeTimer();
				
				if (state.startsWith("Map.Map"))
					mapView.zoomOut();
			}
		});
		// One-second fade. When it ends the whole control bar becomes INVISIBLE, which is why
		// restartMapControlFadeTimer sets it VISIBLE again first.
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(1000);
		
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mapControls.setVisibility(View.INVISIBLE);
			}
		});		
		
		// Add copyright
        TextView mapCopyright = (TextView)mapFrame.findViewById(R.id.map_copyright);   	
		if (mapCopyright != null) {
        	String c = AppConfig.getInstance().Map_Copyright;
        	mapCopyright.setText(c);
        }
	}
	
	protected void initNetworkPlan(Intent intent) {
		// Init Network plan:
		lastNetworkPlanName = null;		
        networkNameToFilename = new HashMap<String, String>();
        String[] networkPlans = AppConfig.getInstance().Map_NetworkPlans;        
        if (networkPlans != null) {
        	for (String s : networkPlans) {
        		String[] cols = s.split(";");
        		if (cols.length == 2) {
        			networkNameToFilename.put(cols[0], cols[1]);
        			if (lastNetworkPlanName == null)
        				lastNetworkPlanName = cols[0];
        		}
        	}
        }
	}
	
	/**
	 * Starts location listeners, passing 60000 as the limit. Every fix with known coordinates
	 * recentres the map at the interchange zoom. When updates stop, the final position is checked
	 * again, and a false result from setViewport is reported as being outside the map area.
	 */
	protected void jumpToMyPositionOnce() {
		GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
			@Override
			public void onNewCurrentOdv(Odv current) {
				if (current.getCoordX() != -1 && current.getCoordY() != -1) {
					int z = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;							
					mapView.setViewport(current.getCoordX(), current.getCoordY(), z);
				}
			}
			@Override
			public void onUpdatesStopped() {
				Odv current = GlobalDataManager.getInstance().getCurrentOdv();
				if (current.getCoordX() != -1 && current.getCoordY() != -1) {
					int z = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
					if (!mapView.setViewport(current.getCoordX(), current.getCoordY(), z))
						Toast.makeText(mainActivity.getApplicationContext(), I18n.get("YouAreOutsideOfMapArea"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mainActivity.getApplicationContext(), I18n.get("GPSnotAvailable"), Toast.LENGTH_SHORT).show();
				}
			}
		}, 60000);
	}
		
	/**
	 * Accuracy changes are ignored; only the values in onSensorChanged matter.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/**
	 * Standalone setup: builds a local RelativeLayout root (not the rootView field) holding a map
	 * with a single tile layer. It centres the map, adds the controls, registers the view with
	 * MainLoop and starts loading the map types. The tab path in onCreateAsTab builds the full
	 * layer stack.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RelativeLayout rootView = new RelativeLayout(this);
		
		String  mapBaseUrl = null;
		String  mapConfigFile = null;
		String  tiledLayerExtension = null;

		// Read config data for TiledLayer:
		mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
		mapConfigFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
		tiledLayerExtension = AppConfig.getInstance().Map_Layer1_Extension;
				
		// Create MapConfiguration, mapView, tileLayer:
		MapConfiguration mapConfig = new MapConfiguration(mapConfigFile, new Runnable() {
			@Override
			public void run() {
				initMap(Map.this.getIntent());
			}
		});
		
		mapView = new MapSurfaceView(this, mapConfig, true);
		tileLayer = new TiledLayer(mainActivity, mapView, mapConfig, mapBaseUrl, tiledLayerExtension, true, "map", true);
		mapView.getLayers().add(tileLayer);
		
		// Now initialize the map viewport
		initMap(getIntent());
		
		// Init everything else:
		rootView.addView(mapView);
		initMapControls();
		
    	setContentView(rootView);
    	
        MainLoop.getInstance().addListener(mapView);
        
        // (Re)Init:
        initAvailableMapTypes();
	}
	
	/**
	 * Main setup when shown as a tab. It reuses the MapConfiguration stored under
	 * "Map.Layer1.Config" or creates one, then adds the layers in this order: tiles, route,
	 * surroundings, disruptions, position, interchanges, and entrances for IHermesActivity hosts.
	 * It also prepares gestures, the web view and the network plans, then centres the map.
	 */
	@Override
	public void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup root, Bundle savedInstanceState) {
		this.mainActivity = mainActivity;
		
		rootView = (LinearLayout)root;
		rootView.setPadding(0, 0, 0, 0);

		// mapFrame is looked up only once and is then kept for later calls.
		if (mapFrame == null) mapFrame = (RelativeLayout)rootView.findViewById(R.id.map_frame); 
				
		// Init ActionBarItems:
		initActionBarActions();
		
		MapConfiguration mapConfig = (MapConfiguration) GlobalDataManager.getInstance().getGlobalValue("Map.Layer1.Config");
		if (mapConfig == null) {
			String configFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
			mapConfig = new MapConfiguration(configFile, new Runnable() {
				@Override
				public void run() {
					initMap(Map.this.getIntent());
				}
			});
		}
		
		mapView = new MapSurfaceView(mainActivity, mapConfig, true);
		
		// Returning false leaves the touch to the map view; the listener only restarts the control
		// fade timer.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				restartMapControlFadeTimer();
				return false;
			}
		});
		
		// Read config data for TiledLayer:
		String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
		String extension = AppConfig.getInstance().Map_Layer1_Extension;
		tileLayer = new TiledLayer(mainActivity, mapView, mapConfig, baseUrl, extension, true, "map", true);		
		mapView.getLayers().add(tileLayer);		

		routeLayer = new LineLayer(mainActivity, mapConfig);
		mapView.getLayers().add(routeLayer);
		
		String poiDrawClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
		String gisPointDrawClasses = AppConfig.getInstance().Map_Surroundings_GisPointDrawClasses;
		surroundingsLayer = new SurroundingPointsLayer(mainActivity.getApplicationContext(), mapConfig, poiDrawClasses, gisPointDrawClasses, R.style.TooltipView, false);
		surroundingsLayer.setTooltipListener(this);
		surroundingsLayer.setMyMapView(mapView);
        mapView.getLayers().add(surroundingsLayer);
        
        disruptionReportLayer = new DisruptionReportLayer(mainActivity.getApplicationContext(), mapConfig, R.style.TooltipView);
        mapView.getLayers().add(disruptionReportLayer);
                
		// Position layer colours: a mostly transparent red (alpha 0x11) and an opaque red.
		positionLayer = new CurrentPositionLayer(mainActivity.getApplicationContext(), mapConfig, 0x11ff0000, 0xffff0000, false);
		mapView.getLayers().add(positionLayer);
		
		interchangeLayer = new PointLayer(mainActivity, mapConfig, R.style.TooltipView, false);
		interchangeLayer.setTooltipListener(this);
		interchangeLayer.setMyMapView(mapView);
		
		mapView.getLayers().add(interchangeLayer);
		
		if (mainActivity instanceof IHermesActivity) {
			SurroundingEntrancesLayer entrancesLayer = new SurroundingEntrancesLayer(mainActivity.getApplicationContext(), mapConfig, poiDrawClasses, gisPointDrawClasses, R.style.TooltipView);
			mapView.getLayers().add(entrancesLayer);
		}
		
		// The configuration may come shared from the global store, so loading is started only if
		// it has not already begun.
		if (!mapConfig.hasStartedLoading())
			mapConfig.startLoading(mainActivity.getApplicationContext());		
		
		// Install the multitouch/origin singletap/fling listener
		gestureDetector = new GestureDetector(mainActivity, interchangeLayer.getGestureListener());
		gestureDetector.setIsLongpressEnabled(true);
		mapView.setGestureDetector(gestureDetector);
		
		// Configure the webView
		webView = new WebView(mainActivity.getApplicationContext());
		// Web view settings for network plans: built-in zoom controls, far default zoom and a wide
		// viewport.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.getSettings().setUseWideViewPort(true);
		
		initNetworkPlan(this.getIntent());
		
		// Now initialize the map viewport
		initMap(getIntent());
		
		// Marks the tab as created only after every layer and helper exists.
		setCreated(true);
		
		// Init available maptypes:
		initAvailableMapTypes();
	}
	
	/**
	 * isHandled starts false, so the forward always runs. Keys reach the map only in map states.
	 * Any exception, including one from a null state before onResume, is logged and the key is
	 * reported as unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		if (!isHandled)
			try {
				if (state.startsWith("Map.Map"))
					isHandled = mapView.onKeyDown(keyCode, event);
			} catch (Exception ex) {
				Log.e("Map", "Exception onKeyDown(): "+ex.toString());
			}
		return isHandled;
	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Returns true for the three menu ids (satellite does nothing) and false otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;
		switch (item.getItemId()) {
			case MENU_ZOOMIN_ID: mapView.zoomIn(); break;
			case MENU_ZOOMOUT_ID: mapView.zoomOut(); break;
			case MENU_SATELLITE_ID: break;
			default: r = false; 
		}
		
		return r;
	}
		
	/**
	 * Stops drawing and main-loop updates and unregisters both orientation listeners. It saves
	 * zoom and centre as "LastMapZoomlevel" and "LastMapCenter" for onResume and switchToMapView.
	 * The trip layers are emptied because onResume rebuilds them from "SelectedTrip".
	 */
	@Override
	public void onPause() {
		mapView.pauseDrawing();
		MainLoop.getInstance().removeListener(mapView);
		
		SensorManager sm = (SensorManager) mainActivity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		sm.unregisterListener(this);
		sm.unregisterListener(positionLayer);			
		GlobalDataManager.getInstance().saveGlobalValue("LastMapZoomlevel", new Integer(mapView.getZoomlevel()));
		GlobalDataManager.getInstance().saveGlobalValue("LastMapCenter", mapView.getCenter());	
		
		// Map Center is only relevant to the next run
		GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
			
		interchangeLayer.removeAll();
		routeLayer.removeAll();
		
		mapView.freeMemory();
		
		super.onPause();
	}
	
	/**
	 * Removes ids 100 down to 0, which covers the three menu ids (Menu.FIRST is 1), so the options
	 * menu ends up empty.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Remove all menu options.
		for (int i=100; i>=0; i--)
			menu.removeItem(i);
		 
		return true;
	}
	
	/**
	 * Order matters. The action bar is rebuilt first, with the location button only if the state
	 * left from before this resume was a map state. The state is then read from the one-shot
	 * "MapState" and applied. After that the viewport is chosen: the given centre and zoom, else
	 * the last saved one, else the trip origin, else the defaults. Finally the layers are reset,
	 * the trip or origin is redrawn and the sensors are re-registered.
	 */
	@Override
	public void onResume() {
		super.onResume();

		mainActivity.getActionBarController().clear();
		
		if (state != null && state.startsWith("Map.Map"))		
			mainActivity.getActionBarController().addAction(myLocationAction);
		
		if (networkNameToFilename.size() > 0 || (availableMapTypes != null && availableMapTypes.size() > 1))
			mainActivity.getActionBarController().addAction(changeMapTypeAction);
		
		MainLoop.getInstance().addListener(mapView);
				
		// No config, or one with zero zoom levels, shows a toast on the UI thread and restarts
		// loading with its retry count reset.
		if (mapView.getConfig() == null || mapView.getConfig().getNumberOfZoomlevels() == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mainActivity.getApplicationContext(), I18n.get("NoMapConfigLoaded"), Toast.LENGTH_LONG).show();					
				}
			});
			mapView.getConfig().resetRetryCount();
			mapView.getConfig().startLoading(mainActivity.getApplicationContext());
		}
		
		state = (String)GlobalDataManager.getInstance().getGlobalValue("MapState");
		
		// Falls back to the map when no state was passed, when it is not a network-plan state, or
		// when no plan is configured.
		if (state == null || !state.startsWith("Map.NetworkPlan") || lastNetworkPlanName == null)
			switchToMapView();
		else
			switchToNetworkPlan(lastNetworkPlanName);

		// After using it here, always delete it:
		GlobalDataManager.getInstance().removeGlobalValue("MapState");

		
		Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");		
		Integer zl = (Integer) GlobalDataManager.getInstance().getGlobalValue("MapZoomlevel");
		Odv center = (Odv) GlobalDataManager.getInstance().getGlobalValue("MapCenter");
		
		// If "MapCenter" and "MapZoomlevel" were given, use them.
		// Otherwise fall back to the last position stored in onPause(), which is not set on the first run.
		Integer lastZl = (Integer) GlobalDataManager.getInstance().getGlobalValue("LastMapZoomlevel");
		Odv lastCenter = (Odv) GlobalDataManager.getInstance().getGlobalValue("LastMapCenter");
		
		// An explicit centre counts only with valid coordinates and a zoom of 0 or more.
		if (center != null && center.hasValidCoordinates() && zl != null && zl.intValue() >= 0) {
			mapView.setViewport(center.getCoordX(), center.getCoordY(), zl);
		} else {			
			// Otherwise: If we have a previous center point use that.
			if (lastCenter != null && lastZl.intValue() >= 0) {
				int x = (int)lastCenter.getCoordX();
				int y = (int)lastCenter.getCoordY();				
				mapView.setViewport(x, y, lastZl.intValue());				
			} else
				// Otherwise follow the trip.
				if (trip != null) {
					int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
					
					double x = trip.getOrigin().getCoordX(); 
					double y = trip.getOrigin().getCoordY(); 
					// A "MapCenter" that failed the first test, for example one given without a
					// zoom, still overrides the trip origin here.
					Odv odv = (Odv)GlobalDataManager.getInstance().getGlobalValue("MapCenter");
					if (odv != null) {
						x = odv.getCoordX();
						y = odv.getCoordY();
					}
					mapView.setViewport(x, y, zoomlevel);
				} else {
					// Last resort: Use defaults:
					int zoomlevel = (zl!=null? zl : AppConfig.getInstance().Map_InitZoomlevel);
					if (center != null && center.hasValidCoordinates())
						mapView.setViewport(center.getCoordX(), center.getCoordY(), zoomlevel);
					else {
						// Use the default init location.
						int x = AppConfig.getInstance().Map_InitX;
						int y = AppConfig.getInstance().Map_InitY;
						mapView.setViewport(x, y, zoomlevel);		    	
					}
				}
		}

		// Reset all layers
		interchangeLayer.reset();
		surroundingsLayer.resetPointIcons();
		if (networkPlanStationsLayer != null)
			networkPlanStationsLayer.resetPointIcons();		
				
		// Request an update:
		surroundingsLayer.setMoving(true);
		surroundingsLayer.setMoving(false);
		
	    // If we have a "SelectedTrip" object active, then reload the trip:
	    if (trip != null) {
	    	setTrip(trip);
	    }
	    else { // Otherwise if there is an origin, show the origin:
    		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
	    	// Reached only without a trip; the stored origin is shown, with the origin icon unless
	    	// icons are suppressed.
	    	if (origin != null && trip == null) {
	    		// Also, lets use a origin icon
	    		if (!AppConfig.getInstance().Map_SupressOriginDestinationIcons)
	    			origin.setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "origin"));
	    		interchangeLayer.addPoint(origin);
	    	}
	    }
		
		// Register for orientation sensor updates (map rotation):
		SensorManager sm = (SensorManager) mainActivity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		// Sensor.TYPE_ORIENTATION = 3
		if (! sm.registerListener(this, sm.getDefaultSensor(3), SensorManager.SENSOR_DELAY_GAME) )
			Log.d("Map", "Could not register sensor listener!");
		// positionLayer gets the same orientation updates; onPause unregisters both listeners.
		sm.registerListener(positionLayer, sm.getDefaultSensor(3), SensorManager.SENSOR_DELAY_GAME);

		// Controls only exist in map state; switchToNetworkPlan clears them from the frame.
		if (state.startsWith("Map.Map"))
			restartMapControlFadeTimer();
		
		mapView.resumeDrawing();
	}	  
	
	/**
	 * Azimuth 0..360 is mapped to -180..180, so 350 becomes -10. When a reading's sign differs
	 * from the average's, the average is reset; for example an average of 170 and a reading of
	 * -175 would otherwise average to about 0, pointing the opposite way. The smoothed value then
	 * sets the map rotation.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() ==  Sensor.TYPE_ORIENTATION) {
			float rot = event.values[0];
			
			if (rot > 180) rot -= 360;
			if (rot < 0 && rotation.get() > 0 ||
				rot > 0 && rotation.get() < 0) {
				rotation.reset();
			}
			
			rotation.addValue(rot);
			
			mapView.setMapRotation((float) rotation.get());
		}
	}
	
	/**
	 * Stores the tapped point as "SelectedOdv" and asks the host to show its use-as dialog.
	 */
	@Override
	public void onTooltipClicked(Tooltip source) {
		Log.d("Map", source.getOdv().getName()+" was clicked!");
		
		GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", source.getOdv());
		mainActivity.showDialog(MainActivity.USE_ODV_AS_DIALOG_ID);
	}
	
	/**
	 * Recentres on the tooltip's point without changing zoom, only when Map_CenterOnPOIClick is
	 * set.
	 */
	@Override
	public void onTooltipOpened(Tooltip source) {
		if (AppConfig.getInstance().Map_CenterOnPOIClick) {
			mapView.setViewport(source.getOdv().getCoordX(), source.getOdv().getCoordY());
		}
	}
	
	/**
	 * In map states the map also receives the event, while the result is always the superclass's.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isHandled = super.onTouchEvent(event);
		
		// Forward touch events to the map in map state.
		if (state.startsWith("Map.Map"))
			mapView.onTouchEvent(event);
		
		return isHandled;
	}
	
	/**
	 * Shows the controls and replaces any running timer with a new one. After 2000 ms the zoom
	 * buttons fade. The TimerTask runs off the UI thread, so the animation start is posted to it
	 * with runOnUiThread.
	 */
	protected void restartMapControlFadeTimer() {
		mapControls.setVisibility(View.VISIBLE);
		
		// Restart timer
		if (controlFadeTimer != null)
			controlFadeTimer.cancel();

		controlFadeTimer = new Timer();
		
		controlFadeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						zoomIn.startAnimation(fadeOutAnimation);
						zoomOut.startAnimation(fadeOutAnimation);						
					}
				});
			}
		}, 2000);
	}

	
	/**
	 * Clears both trip layers first so repeated calls do not stack paths or points. Because
	 * addTrip still draws what it can, a false result only adds a toast on the UI thread.
	 */
	protected void setTrip(Trip trip) {
		routeLayer.removeAll();
		interchangeLayer.removeAll();  			
    	if (!addTrip(trip)) 
		    mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            Toast.makeText(mainActivity.getApplicationContext(), I18n.get("MapRouteCouldNotBeDisplayed"), Toast.LENGTH_LONG).show();
				}});  		
	}
	
	/**
	 * Builds parallel label and command lists: map types get "!!maptype_<index>" and network plans
	 * use their name. For example two types and plan "Rail" give "!!maptype_0", "!!maptype_1",
	 * "Rail". A chosen "!!maptype_1" splits on "_" to index 1; a plan named exactly "Map" switches
	 * to the map view.
	 */
	protected void showMapOptionsDialog() {
		String title = I18n.get("ChooseWhichMap");

		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<String> commands= new ArrayList<String>();
		
		for (int j=0; j < availableMapTypes.size(); j++) {
			MapType mapType = availableMapTypes.get(j);
			
			labels.add(mainActivity.getString(mapType.getLocalizedName()));
			commands.add("!!maptype_"+j);
		}
		
		String[] networkPlans = AppConfig.getInstance().Map_NetworkPlans;	 
		if (networkPlans != null) {
			for (String s : networkPlans) {
				String[] cols = s.split(";");
				labels.add(cols[0]);
				commands.add(cols[0]);
			}
		}
		
		mainActivity.showDialogChoice(title, labels, commands, new MdvTabActivity.DialogResponseListener() {
			@Override
			public void onCancel() {			
			}
			@Override
			public void onItemSelected(String chosenCommand) {
				if (chosenCommand.equals("Map"))
					switchToMapView();
				else if (chosenCommand.startsWith("!!maptype")) {
					String[] parts = chosenCommand.split("_");
					MapType mapType = availableMapTypes.get(Integer.parseInt(parts[1]));
					switchMapType(mapType, true);
				} else
					switchToNetworkPlan(chosenCommand);
			}
		});
	}
	
	/**
	 * Switches the tile source on a background task. onPreExecute (UI thread) shows a progress
	 * dialog when asked and leaves any state other than STATE_MAP_MAP, so the satellite state also
	 * switches. doInBackground validates the config, swaps the tile layer, pushes the new config
	 * to every layer and disables rotation. onPostExecute dismisses the dialog.
	 */
	protected void switchMapType(final MapType mapType, final boolean showDialog) {
		AsyncTask<Void, Void, Void> switcher = new AsyncTask<Void, Void, Void>() {
		    ProgressDialog   dialog = null;
		    
			@Override
			protected Void doInBackground(Void... params) {
				
				// Make sure the maptype is valid!
				if (mapType.getMapConfig() == null || mapType.getMapConfig().getZoomlevels().size()==0) {
					mapView.post(new Runnable() {
						@Override
						public void run() {
				            Toast.makeText(mapView.getContext(), "No valid map config!", Toast.LENGTH_SHORT).show();							
						}						
					});
					return null;
				}
				
				// Remove the 'old' mapType Layer
				if (tileLayer != null) {
					// The old tile layer is reset and its caches removed before it leaves the
					// view.
					tileLayer.reset();
					((TiledLayer)tileLayer).removeCaches();					
					mapView.removeLayer(tileLayer);
				}
				
				// We need to set the mapView to use the new MapType
				mapView.setMapConfiguration(mapType.getMapConfig());
				
				tileLayer = new TiledLayer(mapView.getContext(), mapView, mapType.getMapConfig(), mapType.getMapBaseUrl(), mapType.getMapExtension(), false, mapType.getCacheName(), true);				
				// The new tile layer goes to index 0 when other layers exist, so it keeps the
				// first place in the layer list.
				if (!mapView.hasLayers())
					mapView.addLayer(tileLayer);
				else 
					mapView.addLayer(0, tileLayer);

				// Update all the layers with the new map config
				for (RotatableLayer layer : mapView.getLayers())
					layer.setMapConfig(mapType.getMapConfig());
				
				// The new layer is sized to the current view before the refresh.
				tileLayer.setSize(mapView.getWidth(), mapView.getHeight());
				
				// Disable map rotation
				mapView.setMapRotationEnabled(false);
				
				mapView.updateAllLayers();
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (dialog != null) 
					dialog.dismiss();
			}

			@Override
			protected void onPreExecute() {
				if (!showDialog) return;				

				String message = rootView.getContext().getString(R.string.map_type_switching);
				message += " "+rootView.getContext().getString(mapType.getLocalizedName());
				message += ". "+rootView.getContext().getString(R.string.please_wait_text);
				
				dialog = new ProgressDialog(mainActivity);
		    	dialog.setMessage(message);
				dialog.setIndeterminate(true);
				dialog.show();
				
				if (!state.equals(Map.STATE_MAP_MAP))
					switchToMapView();				
			}
			
		};
		
		switcher.execute();		
	}
	
	/**
	 * Enters the normal map state: re-adds the map to the cleared frame, resumes drawing and
	 * re-inflates the controls. It rebuilds the action bar and redraws the selected trip, then
	 * restores the last centre with the last zoom, or the initial zoom if none was saved. Without
	 * a saved centre the viewport is left as it was.
	 */
	protected void switchToMapView() {
		state = Map.STATE_MAP_MAP;
		StateManager.getInstance().changeToState(state);

		mapFrame.removeAllViews();
		mapFrame.addView(mapView);
		mapView.resumeDrawing();

		initMapControls();
		
		mainActivity.getActionBarController().clear();
		mainActivity.getActionBarController().addAction(myLocationAction);
		if (networkNameToFilename.size() > 0 || (availableMapTypes != null && availableMapTypes.size() > 1))
			mainActivity.getActionBarController().addAction(changeMapTypeAction);
		
		Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
	    if (trip != null) {
	    	setTrip(trip);
	    }
		int zoomlevel = AppConfig.getInstance().Map_InitZoomlevel;
	    Integer lastZl = (Integer) GlobalDataManager.getInstance().getGlobalValue("LastMapZoomlevel");
		if (lastZl != null)
			zoomlevel = lastZl;
		
		Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("LastMapCenter");		  
	    if (odv != null)
	    	mapView.setViewport(odv.getCoordX(), odv.getCoordY(), zoomlevel);
	}
	
	/**
	 * Enters the network-plan state and remembers the plan for the next onResume. It frees map
	 * memory, pauses drawing, loads the plan's file URL into the web view and shows it in place of
	 * the map and controls.
	 */
	protected void switchToNetworkPlan(String networkPlanName) {
		lastNetworkPlanName = networkPlanName;

		state = Map.STATE_NETWORK_PLAN;
		StateManager.getInstance().changeToState(state);

		// Free Memory and pause drawing
		mapView.freeMemory();
		mapView.pauseDrawing();
		
		// Clear frame, add webview, remove controls:
		mapFrame.removeAllViews();
		
		String filename = networkNameToFilename.get(networkPlanName);
		webView.loadUrl(filename);
		
		// Zoom out fully on first load:
		webView.setPictureListener(new WebView.PictureListener() {
			private boolean isFirstLoad = true;
			
			@Override
			public void onNewPicture(WebView view, Picture picture) {
				if (isFirstLoad) {		
					int imgWidth  =  picture.getWidth();
					int imgHeight =  picture.getHeight();

					int i = (imgWidth - view.getWidth()) / 2;
					int j = (imgHeight - view.getHeight()) / 2;
					// zoomOut() returns false once no further zoom-out is possible, so the empty
					// loop stops at the smallest zoom.
					while (view.zoomOut())
						;
				}
				isFirstLoad = false;
			}
		});

		mapFrame.addView(webView);
		mapFrame.removeView(mapControls);
	}
}

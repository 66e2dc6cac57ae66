/*
 * Shows either a layered tile map or a network plan in a WebView, and switches between them.
 * onCreateView builds the map view and its layers and reads configuration. onResume picks the
 * mode, viewport, trip and origin from values stored in GlobalDataManager, then starts drawing and
 * listening to the orientation sensor. onPause saves the last center and zoom level for the next
 * resume and clears the route and points. The `state` string is shared by the menu, the zoom
 * buttons and the switch methods. onCreateView must run before the other lifecycle methods because
 * they use the views it creates.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.view.LayoutInflater;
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

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvatro.MdvCompanion.Companion3Activity;
import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TooltipListener to react when a point tooltip is clicked, and SensorEventListener to
 * rotate the map from orientation readings.
 */
public class MapFragment extends MdvFragment implements TooltipListener, SensorEventListener {

	private static final int MENU_ZOOMIN_ID = Menu.FIRST;
	private static final int MENU_ZOOMOUT_ID = Menu.FIRST+1;
	private static final int MENU_SATELLITE_ID = Menu.FIRST+2;
	
	/**
	 * The zoom buttons and the my-location menu test for the "MapFragment.Map" prefix, so both map
	 * states count as map mode.
	 */
	public static final String STATE_MAP_MAP = "MapFragment.Map.Normal";
	public static final String STATE_MAP_SATELLITE = "MapFragment.Map.Satellite";
	public static final String STATE_NETWORK_PLAN = "MapFragment.NetworkPlan";
	
	/**
	 * Menu item ids; both fall inside the 0 to 100 range that onPrepareOptionsMenu clears before
	 * it rebuilds the menu.
	 */
	private static final int MENU_MY_LOCATION = 0;
	private static final int MENU_MAP_TYPE = 1;
	
	private LinearLayout rootView;
	
	private MapSurfaceView mapView = null;
	/**
	 * Base map tiles. switchMapType replaces this layer and puts the new one at index 0 so it is
	 * drawn below the others.
	 */
	private RotatableLayer tileLayer;
	private ILayer networkPlanLayer;
	/**
	 * Holds trip origins, turn-instruction markers and destinations. Its gesture listener also
	 * drives the map's GestureDetector.
	 */
	private PointLayer interchangeLayer;
	private PointLayer networkPlanStationsLayer;
	private DisruptionReportLayer disruptionReportLayer;
	/**
	 * Holds one polyline for each partial trip of the shown trip.
	 */
	private LineLayer routeLayer;
	private CurrentPositionLayer positionLayer;
	private SurroundingPointsLayer surroundingsLayer;
	/**
	 * Created once for each view and used only for network plans.
	 */
	private WebView webView;

	private ImageButton zoomIn;
	private ImageButton zoomOut;
	/**
	 * Shared by both zoom buttons. When it ends, the whole controls container becomes invisible
	 * until restartMapControlFadeTimer shows it again.
	 */
	private AlphaAnimation fadeOutAnimation;
	protected Timer controlFadeTimer;
	private LinearLayout mapControls;
	private GestureDetector gestureDetector;
	
	private RelativeLayout mapFrame;

	/**
	 * Null until onResume runs. It is then either STATE_MAP_MAP or STATE_NETWORK_PLAN.
	 */
	private String state;
	/**
	 * Starts as the first valid configured plan and then follows the plan that was last shown, so
	 * onResume can reopen it.
	 */
	private String lastNetworkPlanName;
	private List<MapType> availableMapTypes;
	/**
	 * Maps a plan name to the URL that is loaded into webView.
	 */
	private HashMap<String, String> networkNameToFilename;
	
	/**
	 * Smooths the compass heading over the last 10 samples so the map does not jitter.
	 */
	private final RunningAverage rotation = new RunningAverage(10);
	

	public static final String TAB_TAG = "map";
	
	public MapFragment() {
		super();
		this.sectionTag = TAB_TAG;
	}
	
	/**
	 * Both constructors tag the section as "map". The no-argument one leaves the controller unset,
	 * and onCreateView then fills it in.
	 */
	public MapFragment(AppFragmentController controller) {
		super(controller);
		this.sectionTag = TAB_TAG;
	}
	
	protected void initActionBarActions() {}
	
	/**
	 * Builds the list once from the comma-separated Map_MapTypes, so "a,b" gives two
	 * MapType.create entries. A null or empty setting gives one default MapType.
	 */
	protected void initAvailableMapTypes() {
		if(availableMapTypes == null) {
			availableMapTypes = new ArrayList<MapType>();
			
			String mapTypes = AppConfig.getInstance().Map_MapTypes;
			if(mapTypes == null || mapTypes.length() == 0) {
				MapType mapType = new MapType();
				availableMapTypes.add(mapType);
			} else {
				String[] types = mapTypes.split(",");
				for(String type : types) {
					availableMapTypes.add(MapType.create(type));
				}
			}
		}
		
		// Runs on every call, including when the list was built earlier, so each onCreateView
		// starts the config loading again.
		for(MapType mapType : availableMapTypes) {
			mapType.getMapConfig().startLoading(getActivity().getApplicationContext());
		}
	}
	
	/**
	 * Parses "name;filename" entries. An entry that does not split into exactly two columns is
	 * skipped. A repeated name keeps the later filename, while lastNetworkPlanName stays the first
	 * valid name.
	 */
	protected void initNetworkPlan() {
		lastNetworkPlanName = null;
		networkNameToFilename = new HashMap<String, String>();
		String[] networkPlans = AppConfig.getInstance().Map_NetworkPlans;
		if(networkPlans != null) {
			for(String s : networkPlans) {
				String[] cols = s.split(";");
				if(cols.length == 2) {
					String name = cols[0];
					String filename = cols[1];
					networkNameToFilename.put(name, filename);
					if(lastNetworkPlanName == null) {
						lastNetworkPlanName = name;
					}
				}
			}
		}
	}
	
	/**
	 * Inflates the zoom controls and pins them to the bottom of mapFrame. switchToMapView calls
	 * this after removeAllViews, so a fresh copy is added each time.
	 */
	protected void initMapControls() {
		mapControls = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_controls, null);
		RelativeLayout.LayoutParams controlsLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		controlsLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mapFrame.addView(mapControls, controlsLayout);
		
		zoomIn = (ImageButton)mapFrame.findViewById(R.id.zoom_in_button);
		zoomIn.setVisibility(View.VISIBLE);
		zoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restartMapControlFadeTimer();
				// In network-plan mode a click only restarts the fade timer and does not zoom.
				if(state.startsWith("MapFragment.Map")) {
					mapView.zoomIn();
				}
			}
		});
		
		zoomOut = (ImageButton)mapFrame.findViewById(R.id.zoom_out_button);
		zoomOut.setVisibility(View.VISIBLE);
		zoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restartMapControlFadeTimer();
				if(state.startsWith("MapFragment.Map")) {
					mapView.zoomOut();
				}
			}
		});
		
		// Fades from fully opaque to transparent over 1000 ms.
		fadeOutAnimation = new AlphaAnimation(1.0f, 0f);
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
		
		// copyright
		TextView mapCopyright = (TextView)mapFrame.findViewById(R.id.map_copyright);
		if(mapCopyright != null) {
			String c = AppConfig.getInstance().Map_Copyright;
			mapCopyright.setText(c);
		}
	}
	

	/**
	 * Draws each partial trip as a colored path with a point at its origin, plus turn-instruction
	 * markers and a final destination point. The color comes from the resource "mot_" plus the
	 * line name with spaces turned into underscores, so "U 79" gives "mot_U_79". If that is
	 * missing it uses "mot" plus the code, so code 3 gives "mot3". If both are missing it uses
	 * translucent red 0xAAFF0000, because getIdentifier returns 0 for an unknown name.
	 */
	protected void addTrip(Trip trip) {
		for(int i=0; i<trip.getPartialTripCount(); i++) {
			PartialTrip pt = trip.getPartialTrip(i);
			
			String lineName = pt.getLineName().replaceAll(" ", "_");
			int resId = getActivity().getResources().getIdentifier("mot_" + lineName, "color", getActivity().getPackageName());
			if(resId == 0) {
				resId = getActivity().getResources().getIdentifier("mot" + pt.getMot(), "color", getActivity().getPackageName());
			}
			int color = 0xAAFF0000;
			if(resId != 0) {
				color = getActivity().getResources().getColor(resId);
			}
			routeLayer.addPath(pt.getRoute(), color, false);
			
			// Only the first leg gets the origin icon, and only when suppression is off. Every
			// other origin gets its line icon.
			if(i==0 && !AppConfig.getInstance().Map_SupressOriginDestinationIcons) {
				pt.getOrigin().setIcon(ImageHelper.getBitmap(getActivity().getApplicationContext(), "origin"));
			} else {
				pt.getOrigin().setIcon(ImageHelper.getLineIcon(getActivity().getApplicationContext(), pt.getLineName(), pt.getLine().getNet(), pt.getMot()));
			}
			String description = "";
			// Codes below 96 get the departure time, the enter-vehicle text, the line name and the
			// towards text. Walking legs get the walk text and the destination name.
			if(pt.getMot() < 96) {
				description += "" + DateTimeHelper.getTimeString(pt.getDepartureStamp(), getActivity().getString(R.string.timeformat));
				description += " ";
				description += I18n.get("TripAction." + TripEvent.Action.ENTER_VEHICLE);
				description += " ";
				description += pt.getLineName();
				description += " " + pt.getTowardsText();
			}
			if(pt.getMot() == MeansOfTransport.WALK_PT || pt.getMot() == MeansOfTransport.WALK_IT) {
				description += I18n.get("TripAction." + TripEvent.Action.WALK);
				description += " ";
				description += pt.getDestination().getName();
			}
			
			pt.getOrigin().setDescription(description);
			
			// Codes of 95 and above get no tooltip. The same flag applies to that leg's
			// turn-instruction markers.
			boolean showTooltip = true;
			if(pt.getMot() >= 95) showTooltip = false;
			interchangeLayer.addPoint(pt.getOrigin(), showTooltip);
			
			// turn instructions
			if(pt.getTurnInstructions() != null && AppConfig.getInstance().Map_UseInteractiveTurnInstructions) { 
				for(int t=0; t<pt.getTurnInstructions().size(); t++) {
					TurnInstruction ti = pt.getTurnInstructions().get(t);
					Bitmap icon = ImageHelper.getBitmap(getActivity(), "turninstruction_" + ti.getAction());
					if(icon == null) icon = ImageHelper.getBitmap(getActivity(), "mot100");
					
					Odv tiOdv = new Odv();
					tiOdv.setCoords(ti.getX(), ti.getY());
					tiOdv.setIcon(icon);
					tiOdv.setName(I18n.get("Mot_100"));
					tiOdv.setDescription(ti.toString());
					interchangeLayer.addPoint(tiOdv, showTooltip);
				}
			}
			
			
			// The destination is added only for the last leg, so the stops where the trip changes
			// vehicle appear once, as the next leg's origin.
			if(i==trip.getPartialTripCount()-1) {
				if(!AppConfig.getInstance().Map_SupressOriginDestinationIcons) {
					pt.getDestination().setIcon(ImageHelper.getBitmap(getActivity().getApplicationContext(), "destination"));
				} else {
					pt.getDestination().setIcon(ImageHelper.getBitmap(getActivity().getApplicationContext(), "mot" + pt.getMot()));
				}
				interchangeLayer.addPoint(pt.getDestination());
			}
		}
	}
	
	/**
	 * Also runs as the completion callback of a newly created MapConfiguration, so the viewport is
	 * set again once the config has loaded.
	 */
	protected void initMap() {
		int x = AppConfig.getInstance().Map_InitX;
		int y = AppConfig.getInstance().Map_InitY;
		int zoomlevel = AppConfig.getInstance().Map_InitZoomlevel;
		mapView.setViewport(x, y, zoomlevel);
	}
	
	/**
	 * Expects {"stations":[[id,name,[x1,y1,x2,y2]],...]} and places each station at the center of
	 * its bounds. For example, [100,200,300,400] gives (200,300), using integer division. The
	 * points are hidden and tagged "NETWORK". A JSON error stops the loop, and stations already
	 * added stay in the layer.
	 */
	protected void addNetworkToPointLayer(JSONObject json, PointLayer layer) {
		try {
			JSONArray stations = json.getJSONArray("stations");
			for(int i=0; i<stations.length(); i++) {
				JSONArray station = stations.getJSONArray(i);
				
				Odv odv = new Odv();
				odv.setType(Odv.TYPE_ODV_ANY_STOP);
				odv.setID(station.getString(0));
				odv.setName(station.getString(1));
				
				JSONArray bounds = station.getJSONArray(2);
				int x1 = bounds.getInt(0);
				int y1 = bounds.getInt(1);
				int x2 = bounds.getInt(2);
				int y2 = bounds.getInt(3);
				int x = x1 + (x2-x1)/2;
				int y = y1 + (y2-y1)/2;
				
				odv.setCoords(x, y);
				odv.setMapName("NETWORK");
				odv.setVisible(false);
				
				layer.addPoint(odv);
			}			
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment rebuilt through the no-argument constructor takes its controller from the
		// sidebar activity's static field.
		if(getAppFragmentController() == null) {
			setAppFragmentController(Companion3SidebarActivity.appFragmentController);
		}
		
		rootView = (LinearLayout)inflater.inflate(R.layout.fragment_map, null);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(0, 0, 0, 0);
		
		if(mapFrame == null) {
			mapFrame = (RelativeLayout)rootView.findViewById(R.id.map_frame);
		}
		
		initActionBarActions();
		
		/* INIT MAP VIEW */
		MapConfiguration mapConfig = (MapConfiguration)GlobalDataManager.getInstance().getGlobalValue("MapFragment.Layer1.Config");
		if(mapConfig == null) {
			String configFile = AppConfig.getInstance().Map_Layer1_ConfigFile; 
			mapConfig = new MapConfiguration(configFile, new Runnable() {
				@Override
				public void run() {
					initMap();
				}
			});
		}
		
		mapView = new MapSurfaceView(getActivity(), mapConfig, true);
		// Returns false so the touch still reaches the map's own handling. The listener only keeps
		// the controls visible.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				restartMapControlFadeTimer();
				return false;
			}
		});
		
		
		String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
		String extension = AppConfig.getInstance().Map_Layer1_Extension;
		// Layers are added from bottom to top: tiles, route, surroundings, disruptions, position
		// and interchanges.
		tileLayer = new TiledLayer(getActivity(), mapView, mapConfig, baseUrl, extension, true, "map", true);
		mapView.getLayers().add(tileLayer);
		
		routeLayer = new LineLayer(getActivity(), mapConfig);
		mapView.getLayers().add(routeLayer);
		
		String poiDrawClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
		String gisPointDrawClasses = AppConfig.getInstance().Map_Surroundings_GisPointDrawClasses;
		surroundingsLayer = new SurroundingPointsLayer(getActivity().getApplicationContext(), mapConfig, 
				poiDrawClasses, gisPointDrawClasses, R.style.TooltipView, false);
		surroundingsLayer.setTooltipListener(this);
		surroundingsLayer.setMyMapView(mapView);
		mapView.getLayers().add(surroundingsLayer);
		
		disruptionReportLayer = new DisruptionReportLayer(getActivity().getApplicationContext(), mapConfig, R.style.TooltipView);
		mapView.getLayers().add(disruptionReportLayer);

		positionLayer = new CurrentPositionLayer(getActivity().getApplicationContext(), mapConfig, 
			0x11FF0000, 0xFFFF0000, false);
		mapView.getLayers().add(positionLayer);

		interchangeLayer = new PointLayer(getActivity(), mapConfig, R.style.TooltipView, false);
		interchangeLayer.setTooltipListener(this);
		interchangeLayer.setMyMapView(mapView);
		mapView.getLayers().add(interchangeLayer);
		
		// last layer should be the entrances-layer to make sure it's on top of everything
		if(getActivity() instanceof IHermesActivity) {
			SurroundingEntrancesLayer entrancesLayer = new SurroundingEntrancesLayer(getActivity().getApplicationContext(), mapConfig, 
					poiDrawClasses, gisPointDrawClasses, R.style.TooltipView);
			mapView.getLayers().add(entrancesLayer);
		}
		
		// Starts loading only if no other code has already started it, so a cached configuration
		// is not loaded twice.
		if(!mapConfig.hasStartedLoading()) {
			// map layer 1 hasn't started loading yet, start now
			mapConfig.startLoading(getActivity().getApplicationContext());
		}
		
		// Uses the interchange layer's listener, so taps and long presses reach its points and
		// tooltips.
		gestureDetector = new GestureDetector(getActivity(), interchangeLayer.getGestureListener());
		gestureDetector.setIsLongpressEnabled(true);
		mapView.setGestureDetector(gestureDetector);
		
		webView = new WebView(getActivity().getApplicationContext());
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.getSettings().setUseWideViewPort(true);
		
		// initNetworkPlan must run here because onPrepareOptionsMenu reads networkNameToFilename.
		initNetworkPlan();
		initMap();
		initAvailableMapTypes();
		
		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Removing ids 0 to 100 clears both item ids, so preparing the menu again does not add
		// duplicates.
		for(int i=100; i>=0; i--) menu.removeItem(i); // DELETE ALL ITEMS
		if(state != null && state.startsWith("MapFragment.Map")) {
			menu.add(1, MENU_MY_LOCATION, 1, "").setIcon(R.drawable.my_location).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		// The options item appears when at least one network plan is configured or more than one
		// map type is available.
		if(networkNameToFilename.size() > 0 || (availableMapTypes != null && availableMapTypes.size() > 1)) {
			menu.add(1, MENU_MAP_TYPE, 1, "").setIcon(R.drawable.map_options).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Outside exact positioning mode it listens for a new fix. In exact mode it uses the
		// already known position, where -1 marks a missing coordinate.
		if(item.getItemId() == MENU_MY_LOCATION) {
			Odv current = GlobalDataManager.getInstance().getCurrentOdv();
			SharedPreferences prefs = ProfileManager.getInstance().getAppPreferences();
			String positioningMode = prefs.getString("positioningMode", AppConfig.getInstance().PositioningSetting_Default);
			
			if(!positioningMode.equals("POSITIONING_EXACT")) {
				Toast.makeText(getActivity().getApplicationContext(), I18n.get("DeterminingCurrentPosition"), Toast.LENGTH_SHORT).show();
				jumpToMyPositionOnce();
			} else {
				if(current != null && current.getCoordX() != -1 && current.getCoordY() != -1) {
					int z = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
					mapView.setViewport(current.getCoordX(), current.getCoordY(), z);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), I18n.get("GPSnotAvailable"), Toast.LENGTH_SHORT).show();
				}
			}
			handled = true;
		} else if(item.getItemId() == MENU_MAP_TYPE) {
			showMapOptionsDialog();
			handled = true;
		}
		return handled;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Paired with removeListener in onPause.
		MainLoop.getInstance().addListener(mapView);
		
		// A configuration without zoom levels shows a toast and reloads with a reset retry count.
		if(mapView.getConfig() == null || mapView.getConfig().getNumberOfZoomlevels() == 0) {
			// It is time for a reload
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity().getApplicationContext(), I18n.get("NoMapConfigLoaded"), Toast.LENGTH_LONG).show();
				}
			});
			mapView.getConfig().resetRetryCount();
			mapView.getConfig().startLoading(getActivity().getApplicationContext());
		}
		
		
		// "MapState" works once: it is read here and removed right after. Any value with the
		// network-plan prefix reopens the last plan.
		state = (String)GlobalDataManager.getInstance().getGlobalValue("MapState");
		if(state != null && state.startsWith(STATE_NETWORK_PLAN)) {
			// switch to plan
			switchToNetworkPlan(lastNetworkPlanName);
		} else {
			// switch to map
			switchToMapView();
		}
		GlobalDataManager.getInstance().removeGlobalValue("MapState");
		
		// The viewport is chosen in this order. First, MapCenter with a MapZoomlevel of 0 or more.
		// Next, the center and zoom that onPause saved. Next, the trip origin at the interchange
		// zoom level. Last, the configured start point. For example, with no stored center or zoom
		// but a selected trip, the map opens on the trip origin.
		Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		Integer zl = (Integer)GlobalDataManager.getInstance().getGlobalValue("MapZoomlevel");
		Odv center = (Odv)GlobalDataManager.getInstance().getGlobalValue("MapCenter");
		Integer lastZl = (Integer)GlobalDataManager.getInstance().getGlobalValue("LastMapZoomlevel");
		Odv lastCenter = (Odv)GlobalDataManager.getInstance().getGlobalValue("LastMapCenter");

		if(center != null && zl != null && zl >= 0) {
			mapView.setViewport(center.getCoordX(), center.getCoordY(), zl);
		} else if(lastCenter != null && lastZl >= 0) {
			int x = (int)lastCenter.getCoordX();
			int y = (int)lastCenter.getCoordY();
			mapView.setViewport(x, y, lastZl);
			
		} else if(trip != null) {
			int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
			double x = trip.getOrigin().getCoordX();
			double y = trip.getOrigin().getCoordY();
			// This overrides the origin when MapCenter was stored without a usable zoom level. For
			// example, a center with zoom -1 still centers the trip view on that point.
			Odv odv = (Odv)GlobalDataManager.getInstance().getGlobalValue("MapCenter");
			if(odv != null) {
				x = odv.getCoordX();
				y = odv.getCoordY();
			}
			
			mapView.setViewport(x, y, zoomlevel);
		} else {
			// Uses a stored zoom level if there is one, otherwise the configured initial level.
			int zoomlevel = zl != null ? zl.intValue() : AppConfig.getInstance().Map_InitZoomlevel;
			if(center != null) {
				mapView.setViewport(center.getCoordX(), center.getCoordY(), zoomlevel);
			} else {
				int x = AppConfig.getInstance().Map_InitX;
				int y = AppConfig.getInstance().Map_InitY;
				mapView.setViewport(x, y, zoomlevel);
			}
		}
		
		// Clears the points and icons before the trip or origin is drawn again, so nothing from
		// the last visit stays.
		interchangeLayer.reset();
		surroundingsLayer.resetPointIcons();
		
		if(networkPlanStationsLayer != null) {
			networkPlanStationsLayer.resetPointIcons();
		}
		
		surroundingsLayer.setMoving(true);
		surroundingsLayer.setMoving(false);
		
		// setTrip clears the layers first, so drawing the trip again after switchToMapView already
		// drew it does not stack paths.
		if(trip != null) {
			setTrip(trip);
		} else { 
			Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
			if(origin != null && trip == null) {
				if(!AppConfig.getInstance().Map_SupressOriginDestinationIcons) {
					origin.setIcon(ImageHelper.getBitmap(getActivity().getApplicationContext(), "origin"));
				}
				interchangeLayer.addPoint(origin);
			}
		}
		
		// The fragment and the position layer both receive orientation events at game rate.
		// onPause unregisters both.
		SensorManager sm = (SensorManager)getActivity().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		if(!sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME)){
			Log.d("MapFragment", "Could not register sensor listener!");
		}
		sm.registerListener(positionLayer, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		
		restartMapControlFadeTimer();
		
		mapView.resumeDrawing();
	}

	@Override
	public void onPause() {
		// Saves LastMapZoomlevel and LastMapCenter for onResume and switchToMapView. It removes
		// MapCenter so a one-time center request is not used again.
		mapView.pauseDrawing();
		MainLoop.getInstance().removeListener(mapView);
		SensorManager sm = (SensorManager)getActivity().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		sm.unregisterListener(this);
		sm.unregisterListener(positionLayer);
		if(controlFadeTimer != null) controlFadeTimer.cancel();

		GlobalDataManager.getInstance().saveGlobalValue("LastMapZoomlevel", new Integer(mapView.getZoomlevel()));
		GlobalDataManager.getInstance().saveGlobalValue("LastMapCenter", mapView.getCenter());

		GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
		
		interchangeLayer.removeAll();
		routeLayer.removeAll();

		mapView.freeMemory();
		
		ProfileManager.getInstance().setAppPreference("LastMajorTab", MapFragment.TAB_TAG);
		
		super.onPause();
	}

	@Override
	public void onTooltipOpened(Tooltip source) {}

	@Override
	public void onTooltipClicked(Tooltip source) {
		Log.d("MapFragment", source.getOdv().getName() + " was clicked!");
		GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", source.getOdv());

		showDialog(Companion3Activity.USE_ODV_AS_DIALOG_ID);
	}
	
	/**
	 * Does nothing until initMapControls has run. Each call cancels the previous timer, so the
	 * controls fade 2000 ms after the last interaction. The TimerTask runs on the timer thread, so
	 * the animation is started on the UI thread.
	 */
	protected void restartMapControlFadeTimer() {
		if(mapControls == null) return;
		mapControls.setVisibility(View.VISIBLE);
		if(controlFadeTimer != null) controlFadeTimer.cancel();
		
		controlFadeTimer = new Timer();
		controlFadeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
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
	 * labels and commands are parallel lists. Map types get "!!maptype_<index>", so the third type
	 * becomes "!!maptype_2". Network plans use their name as both label and command, and
	 * switchToNetworkPlan looks it up in networkNameToFilename.
	 */
	protected void showMapOptionsDialog() {
		String title = I18n.get("ChooseWhichMap");
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<String> commands = new ArrayList<String>();
		
		for (int j = 0; j < availableMapTypes.size(); j++) {
			MapType mapType = availableMapTypes.get(j);
			labels.add(getActivity().getString(mapType.getLocalizedName()));
			commands.add("!!maptype_" + j);
		}
		
		// add network plans
		String[] networkPlans = AppConfig.getInstance().Map_NetworkPlans;
		if(networkPlans != null) {
			for(String s : networkPlans) {
				String[] cols = s.split(";");
				String label = cols[0];
				labels.add(label);
				commands.add(label);
			}
		}
		
		showDialogChoice(title, labels, commands, new MdvTabActivity.DialogResponseListener() {
			@Override
			public void onItemSelected(String chosenCommand) {
				if(chosenCommand.equals("MapFragment")) {
					switchToMapView();
				} 
				else if (chosenCommand.startsWith("!!maptype")) {
					// parts[1] is the list index, parsed back to select the same MapType.
					String [] parts = chosenCommand.split("_");
					MapType mapType = availableMapTypes.get(Integer.parseInt(parts[1]));
					switchMapType(mapType, true);
				} else {
					switchToNetworkPlan(chosenCommand);
				}
			}
			@Override
			public void onCancel() {
				
			}
		});		
	}

	/**
	 * Listens for at most 60 seconds and recenters on each fix that has coordinates. When updates
	 * stop, it checks the final position, and a false result from setViewport shows the
	 * outside-map toast.
	 */
	protected void jumpToMyPositionOnce() {
		GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
			@Override
			public void onUpdatesStopped() {
				Odv current = GlobalDataManager.getInstance().getCurrentOdv();
				if(current.getCoordX() != -1 && current.getCoordY() != -1) {
					int z = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
					if(!mapView.setViewport(current.getCoordX(), current.getCoordY(), z)) {
						Toast.makeText(getActivity().getApplicationContext(), I18n.get("YouAreOutsideOfMapArea"), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity().getApplicationContext(), I18n.get("GPSnotAvailable"), Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onNewCurrentOdv(Odv current) {
				if(current.getCoordX() != -1 && current.getCoordY() != -1) {
					int z = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
					mapView.setViewport(current.getCoordX(), current.getCoordY(), z);
				}
			}
		}, 1000 * 60); // after 60 sec we stop listening for location updates
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// Maps the 0 to 360 azimuth to -180 to 180, so 270 becomes -90.
			float rot = event.values[0];
			if(rot > 180) rot -= 360;
			
			// Averaging 179 and -179 would give about 0 and swing the map around, so the average
			// is reset whenever the sign flips. A flip near 0 resets it as well.
			if((rot < 0 && rotation.get() > 0) || (rot > 0 && rotation.get() < 0)) {
				// avoid round trip
				rotation.reset();
			}
			rotation.addValue(rot);
			mapView.setMapRotation((float)rotation.get());
		}
	}

	/**
	 * Clears both layers before drawing, so repeated calls do not stack trips.
	 */
	protected void setTrip(Trip trip) {
		routeLayer.removeAll();
		interchangeLayer.removeAll();
		addTrip(trip);
	}
	
	@SuppressWarnings("unchecked")
	protected void switchMapType(final MapType mapType, final boolean showDialog) {
		final AsyncTask<Void, Void, Void> switcher = new AsyncTask<Void, Void, Void>() {
			ProgressDialog dialog = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				// A missing or empty config gives a warning and the current map type stays.
				if(mapType.getMapConfig() == null || mapType.getMapConfig().getZoomlevels().size() == 0) {
					mapView.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mapView.getContext(), "No valid map config!", Toast.LENGTH_SHORT).show();
						}
					});
					return null;
				}
				
				if(tileLayer != null) {
					tileLayer.reset();
					((TiledLayer)tileLayer).removeCaches();
					mapView.removeLayer(tileLayer);
				}
				
				mapView.setMapConfiguration(mapType.getMapConfig());
				tileLayer = new TiledLayer(mapView.getContext(), mapView, mapType.getMapConfig(), 
						mapType.getMapBaseUrl(), mapType.getMapExtension(), false, mapType.getCacheName(), true);
				
				if(mapView.hasLayers()) {
					mapView.addLayer(0, tileLayer);
				} else {
					mapView.addLayer(tileLayer);
				}
				
				for(RotatableLayer layer : mapView.getLayers()) {
					layer.setMapConfig(mapType.getMapConfig());
				}
				
				tileLayer.setSize(mapView.getWidth(), mapView.getHeight());
				mapView.setMapRotationEnabled(false);
				mapView.updateAllLayers();
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if(dialog != null) {
					dialog.dismiss();
				}
			}
			
			@Override
			protected void onPreExecute() {
				if(showDialog) {
					String message = rootView.getContext().getString(R.string.map_type_switching);
					message += " ";
					message += rootView.getContext().getString(mapType.getLocalizedName());
					message += ". ";
					message += rootView.getContext().getString(R.string.please_wait_text);
					dialog = new ProgressDialog(getActivity());
					dialog.setMessage(message);
					dialog.setIndeterminate(true);
					dialog.show();
					
					// Brings back the map view first when a plan is showing, so the progress
					// dialog appears over the map.
					if(!state.equals(MapFragment.STATE_MAP_MAP)) {
						switchToMapView();
					}
				}
			}
		};
		
		switcher.execute();
	}
	
	/**
	 * Rebuilds the frame with the map and fresh controls, draws the selected trip again and
	 * restores the last center. The zoom is the last saved level or the configured initial level.
	 * Without a LastMapCenter the viewport does not change.
	 */
	protected void switchToMapView() {
		state = STATE_MAP_MAP;
		StateManager.getInstance().changeToState(state);
		mapFrame.removeAllViews();
		mapFrame.addView(mapView);
		initMapControls();
		
		Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		if(trip != null) {
			setTrip(trip);
		}
		
		int zoomlevel = AppConfig.getInstance().Map_InitZoomlevel;
		Integer lastZl = (Integer)GlobalDataManager.getInstance().getGlobalValue("LastMapZoomlevel");
		if(lastZl != null) {
			zoomlevel = lastZl;
		}
			
		Odv odv = (Odv)GlobalDataManager.getInstance().getGlobalValue("LastMapCenter");
		if(odv != null) {
			mapView.setViewport(odv.getCoordX(), odv.getCoordY(), zoomlevel);
		}
	}
	
	/**
	 * Remembers the plan for the next onResume and frees the map's memory while the WebView shows
	 * the file mapped to this name.
	 */
	protected void switchToNetworkPlan(String networkPlanName) {
		lastNetworkPlanName = networkPlanName;
		state = STATE_NETWORK_PLAN;
		StateManager.getInstance().changeToState(state);
		
		mapView.freeMemory();

		mapFrame.removeAllViews();
		String filename = networkNameToFilename.get(networkPlanName);
		webView.loadUrl(filename);
		webView.setPictureListener(new WebView.PictureListener() {
			private boolean isFirstLoad = true;
			@Override
			public void onNewPicture(WebView view, Picture picture) {
				// Centers the first rendered picture. For example, a 2000x1500 picture in an
				// 800x600 view scrolls to (600,450).
				if(isFirstLoad) {
					int imgWidth = picture.getWidth();
					int imgHeight = picture.getHeight();
					int x = (imgWidth - view.getWidth()) / 2;
					int y = (imgHeight - view.getHeight()) / 2;
					view.scrollTo(x, y);
				}
				// Later pictures do not scroll, so zooming or scrolling the plan is not undone by
				// a re-render.
				isFirstLoad = false;
			}
		});
		
		mapFrame.addView(webView);
		mapFrame.removeView(mapControls);
	}

}

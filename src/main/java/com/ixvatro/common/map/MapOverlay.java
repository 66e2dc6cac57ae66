/*
 * Builds a full-screen map overlay: construction inflates a layout, wires a map bar, a surface
 * view, level controls and a toolbar, picks a map configuration from a shared global value or from
 * app configuration, and stacks tile, optional indoor vector, route, surroundings, disruption,
 * position and interchange layers on the surface view. Callers then show content through setTrip,
 * setDeparture or addRoute, which clear the route and interchange layers and refill them with
 * coloured paths and points with icons. Map types from app configuration are built once, and
 * switching rebuilds the tile layer in a background task and pushes the new configuration to every
 * layer. onComingToFront and onGoingInBackground start and stop drawing, location updates and the
 * orientation sensor in matching pairs.
 */
package com.ixvatro.common.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.bar.MapBarView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.DisruptionReportLayer;
import com.ixvatro.common.map.layer.GISVectorLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.tiles.MapType;
import com.ixvatro.common.map.toolbar.MapToolbar;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.LineStopSequence;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.MeansOfTransport;

import java.util.ArrayList;

/**
 * Overlay that implements a map view.
 */
public class MapOverlay extends OverlayView implements GlobalDataManager.CurrentOdvListener, TooltipListener, MapToolbar.ToolbarActionListener, MapSurfaceView.MapActionListener, MapLevelControls.MapLevelControlListener {

	/**
	 * Command name sent to the overlay listener when a tooltip is clicked; its Odv travels under
	 * PARAMETER_TOOLTIP_ODV.
	 */
	public static final String COMMAND_TOOLTIP_CLICKED = "COMMAND_TOOLTIP_CLICKED";
	public static final String PARAMETER_TOOLTIP_ODV = "PARAMETER_TOOLTIP_ODV";
	
	/**
	 * A down touch on this bar asks the overlay listener to close the overlay.
	 */
	private MapBarView mapBar;
	private MapSurfaceView mapView;
	private SurroundingPointsLayer surroundingsLayer;
	private DisruptionReportLayer disruptionReportLayer;
	private CurrentPositionLayer positionLayer;
	/**
	 * Holds trip and departure points and turn instruction markers; its tooltips report back to
	 * this overlay, and its gesture listener receives the surface view's gestures.
	 */
	private PointLayer interchangeLayer;
	/**
	 * Holds drawn paths; it is always cleared together with interchangeLayer so paths and points
	 * stay matched.
	 */
	private LineLayer routeLayer;
	
	private MapLevelControls mapLevelControls;
	private MapToolbar mapToolbar;
	
	/**
	 * Created on the constructing thread; checkMapConfig uses it to re-run itself after 3000 ms.
	 */
	private Handler mapConfigLoader;
	private GestureDetector gestureDetector;
	/**
	 * Handed to GlobalDataManager by setViewportToCurrentPosition so a fix that arrives later
	 * still centres the map.
	 */
	private GlobalDataManager.CurrentOdvListener currentLocationOnDemandListener;
	/**
	 * The current base tile layer; switchMapType removes it and installs a replacement.
	 */
	private TiledLayer tileLayer;
	
	/**
	 * 1 by default and 2 when screen density exceeds 300 dpi; the same value goes to every map
	 * configuration so tile sizes match the screen.
	 */
	private float tileScaleFactor;
	
	/**
	 * Built once from Map_MapTypes; a type's index in this list is the number encoded in the map
	 * type dialog's commands.
	 */
	private ArrayList<MapType> availableMapTypes;
	
	/**
	 * When true, the next onNewCurrentOdv centres the map on the current position and resets the
	 * flag, so it acts only once.
	 */
	public boolean moveToCurrentLocation = false;
	
	/**
	 * Each constructor runs init with the same layout, so all three build an identical overlay.
	 */
	public MapOverlay(Context context) {
		super(context);
		init(R.layout.map_overlay);
	}
	
	public MapOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.map_overlay);
		
	}
	public MapOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.map_overlay);
	}
	
	/**
	 * Clears both layers first, so any trip or departure shown before disappears; the colour
	 * resource is "mot" plus the number, e.g. mot 5 gives "mot5", and getIdentifier returns 0 when
	 * none exists, leaving the fallback colour. No points are added here.
	 */
	public void addRoute(Route route, int mot) {
		routeLayer.removeAll();
		interchangeLayer.removeAll();
		
		int clrId = getContext().getResources().getIdentifier("mot" + mot, "color", getContext().getPackageName());
		int color = 0xAAFF0000;
		if (clrId != 0) {
			color = getContext().getResources().getColor(clrId);
		}
		routeLayer.addPath(route, color, false);
	}


	/**
	 * Add the partial trips of a trip to the map.
	 * @param trip The trip to display
	 * @return false if a point of the trip has no valid coordinates
	 */
	protected boolean addTrip(Trip trip) {
		// Starts true and can only turn false; one invalid point fails the result, yet the
		// remaining partial trips are still drawn.
		boolean success = true;
		
		for (int i = 0; i < trip.getPartialTripCount(); i++) {
			PartialTrip pt = trip.getPartialTrip(i);
			
			// Spaces and hyphens become underscores so the name can form a resource name, e.g. "S
			// 1-A" looks up "mot_S_1_A"; if absent, "mot" plus the MOT is tried, then the fallback
			// colour.
			String lineName = pt.getLineName().replaceAll(" ", "_").replaceAll("-", "_");
			int clrId = getContext().getResources().getIdentifier("mot_" + lineName, "color", getContext().getPackageName());					
			
			if (clrId == 0) {
				clrId = getContext().getResources().getIdentifier("mot" + pt.getMot(), "color", getContext().getPackageName());
			}
			int color = 0xAAFF0000;
			if (clrId != 0) {
				color = getContext().getResources().getColor(clrId);
			}

			routeLayer.addPath(pt.getRoute(), color, false);
			
			// origin has icon
			if (i == 0 && ! AppConfig.getInstance().Map_SupressOriginDestinationIcons) {
				pt.getOrigin().setIcon(ImageHelper.getBitmap(getContext().getApplicationContext(), "origin"));
			} else {
				pt.getOrigin().setIcon(ImageHelper.getLineIcon(getContext().getApplicationContext(), pt.getLineName(), pt.getLine().getNet(), pt.getMot()));
			}
		
			// add to layer
			StringBuilder description = new StringBuilder();
			// Only MOT values below 96 get "time, enter action, line, towards"; the two walking
			// MOTs get "walk action, destination name"; a leg matching neither keeps an empty
			// description.
			if (pt.getMot() < 96) {
				description.append(DateTimeHelper.getTimeString(pt.getDepartureStamp(), getContext().getString(R.string.timeformat)));
				description.append(" ");
				description.append(I18n.get("TripAction." + TripEvent.Action.ENTER_VEHICLE));
				description.append(" ");
				description.append(pt.getLineName());
				description.append(" ");
				description.append(pt.getTowardsText());
			}
			if (pt.getMot() == MeansOfTransport.WALK_PT || pt.getMot() == MeansOfTransport.WALK_IT) {
				description.append(I18n.get("TripAction." + TripEvent.Action.WALK));
				description.append(" ");
				description.append(pt.getDestination().getName());
			}
			pt.getOrigin().setDescription(description.toString());
			
			boolean showTooltip = AppConfig.getInstance().Map_TripOpenTooltipOnStart;
			// The final destination below gets the same tag.
			pt.getOrigin().addTag("TAG_INTERCHANGE_POINT");
			interchangeLayer.addPoint(pt.getOrigin(), showTooltip);
			// Coordinates are checked only after the point has been handed to the layer, so
			// invalid points are still added.
			if (! pt.getOrigin().hasValidCoordinates()) {
				success = false;
			}
			
			// Turn instructions are drawn only when the leg has them and configuration enables
			// them; each becomes a new Odv at the instruction's coordinates with icon
			// "turninstruction_" plus its action, falling back to "mot100" when that bitmap is
			// missing.
			if (pt.getTurnInstructions() != null && AppConfig.getInstance().Map_UseInteractiveTurnInstructions) {
				for (int t = 0; t < pt.getTurnInstructions().size(); t++) {
					TurnInstruction ti = pt.getTurnInstructions().get(t);
					Bitmap tiIcon = ImageHelper.getBitmap(getContext(), "turninstruction_" + ti.getAction());
					if (tiIcon == null) {
						tiIcon = ImageHelper.getBitmap(getContext(), "mot100");
					}
					Odv tiOdv = new Odv();
					tiOdv.setCoords(ti.getX(), ti.getY());
					tiOdv.setIcon(tiIcon);
					tiOdv.setName(I18n.get("Mot_100"));
					tiOdv.setDescription(ti.toString());
					
					interchangeLayer.addPoint(tiOdv, showTooltip);
				}
			}
			
			// Destinations of earlier legs are not placed; only the last leg adds its destination,
			// with the destination icon, or "mot" plus its MOT when icons are suppressed.
			if (i == trip.getPartialTripCount() - 1) {
				if (! AppConfig.getInstance().Map_SupressOriginDestinationIcons) {
					pt.getDestination().setIcon(ImageHelper.getBitmap(getContext(), "destination"));
				} else {
					pt.getDestination().setIcon(ImageHelper.getBitmap(getContext(), "mot" + pt.getMot()));
				}
				pt.getDestination().addTag("TAG_INTERCHANGE_POINT");
				interchangeLayer.addPoint(pt.getDestination(), showTooltip);
				if (! pt.getDestination().hasValidCoordinates()) {
					success = false;
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Starts loading the surface view's current configuration only while hasStartedLoading is
	 * false; the delayed re-run repeats the same check, so it keeps rescheduling only as long as
	 * loading has not been marked started.
	 */
	protected void checkMapConfig() {
		if (! mapView.getMapConfiguration().hasStartedLoading()) {
			mapView.getMapConfiguration().startLoading(getContext());
			mapConfigLoader.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkMapConfig();
				}				
			}, 3000);
		}		
	}
	
	public MapBarView getMapBar() {
		return mapBar;
	}
	
	/**
	 * Get the contained map surface view object
	 * @return the map view
	 */
	public MapSurfaceView getMapView() {
		return mapView;
	}
	
	/**
	 * Initialize this view.
	 * @param layoutID the layout to use for initializing
	 */
	private void init(int layoutID) {
		// set layout params
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// inflate base layout for the overlay
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the root's layout_ attributes are not applied; the
		// full-screen params set above size the overlay itself.
		View v = inflater.inflate(layoutID, null);
		addView(v);
		
		// find the mapbar view
		mapBar = (MapBarView) findViewById(R.id.map_bar);
		// Returning true consumes every touch on the bar, and only ACTION_DOWN closes the overlay,
		// so one gesture triggers one close.
		mapBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getOverlayListener() != null && event.getAction() == MotionEvent.ACTION_DOWN) {
					getOverlayListener().onCloseOverlay(MapOverlay.this);
				}
				return true;
			}
		});

		// initialize the map surface view
		mapView = (MapSurfaceView) findViewById(R.id.map_surface_view);
		
		// During construction this field has not been assigned yet, so the overlay itself is
		// registered; setMapActionListener swaps in another listener later.
		if (mapActionListener == null) {
			mapView.setMapActionListener(this);
		} else {
			mapView.setMapActionListener(mapActionListener);
		}
		
		mapLevelControls = (MapLevelControls) findViewById(R.id.map_level_controls);
		mapLevelControls.setLevel(0);
		// Level changes from the controls arrive in onLevelChanged, starting at level 0.
		mapLevelControls.setListener(this);
		
		// here we will check again and again if the map config
		// has been loaded and is now available.
		mapConfigLoader = new Handler();
		
		// get the map configuration object from the GlobalDataManager or create a new one
		MapConfiguration mapCfg = (MapConfiguration) GlobalDataManager.getInstance().getGlobalValue("Map.Layer1.Config");
		// A configuration stored under "Map.Layer1.Config" is reused; otherwise the file is taken
		// from Map_Layer1, then the OSM file, then the inverse OSM file.
		if (mapCfg == null) {
			String cfg = AppConfig.getInstance().Map_Layer1_ConfigFile; 
			if (cfg == null) {
				cfg = AppConfig.getInstance().Map_OSM_Layer1_ConfigFile;
			}
			if (cfg == null) {
				cfg = AppConfig.getInstance().Map_OSM_Inverse_Layer1_ConfigFile;
			}
			// Returning here skips everything below, so the layers, toolbar, gesture detector and
			// map type list stay unset when no map is configured, and methods using them need a
			// configured map.
			if (cfg == null) {
				// no map is configured
				return;
			}
			// The completion callback does nothing; loading is triggered elsewhere, e.g. by
			// checkMapConfig.
			mapCfg = new MapConfiguration(cfg, new Runnable() {
				@Override
				public void run() {
				}				
			});
		}
		tileScaleFactor = 1;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// For example 320 dpi gives a factor of 2, while 240 dpi keeps 1.
		if ( dm.densityDpi > 300 ) {
			tileScaleFactor = 2;
		}
		mapCfg.setTileScaleFactor(tileScaleFactor);
		mapView.setMapConfiguration(mapCfg);
		mapView.initTouchHandler();
		
		// The base URL falls back in the same order as the configuration file, and the cache name
		// follows the source chosen: "map", "osm" or "osm_inverse".
		String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
		String ext = AppConfig.getInstance().Map_Layer1_Extension;
		String cacheName = "map";

		if (baseUrl == null) {
			baseUrl = AppConfig.getInstance().Map_OSM_Layer1_BaseUrl;
			cacheName = "osm";
		}
		if (baseUrl == null) {
			baseUrl = AppConfig.getInstance().Map_OSM_Inverse_Layer1_BaseUrl;
			cacheName = "osm_inverse";
		}
		// tile layer does all the tile downloading and rendering
		tileLayer = new TiledLayer(getContext(), mapView, mapCfg, baseUrl, ext, true, cacheName, true);
		mapView.getLayers().add(tileLayer);
		
		if (AppConfig.getInstance().Map_Indoor_Enabled) {
			// GIS vector layer for indoor maps
			GISVectorLayer gisLayer = new GISVectorLayer(getContext(), mapView, mapCfg, R.style.TooltipView);
			gisLayer.setMinVisibleZoomlevel(AppConfig.getInstance().Map_GIS_MinZoomlevel);
			// Level filter 0 matches the level the controls start with.
			gisLayer.setLevelFilter(0);
			gisLayer.setMinVisibleZoomlevel(AppConfig.getInstance().Map_Indoor_MinZoomlevel);
			gisLayer.setMaxVisibleZoomlevel(AppConfig.getInstance().Map_Indoor_MaxZoomlevel);

			mapView.addLayer(gisLayer);
		}

		// Layers are appended in this order: route, surroundings, disruption reports, current
		// position, interchange points.
		routeLayer = new LineLayer(getContext(), mapCfg);
		mapView.getLayers().add(routeLayer);

		// set surroundings layer
		String drawTypes = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
		String gisDrawTypes = AppConfig.getInstance().Map_Surroundings_GisPointDrawClasses;
		surroundingsLayer = new SurroundingPointsLayer(getContext(), mapCfg, drawTypes, gisDrawTypes, R.style.TooltipView, false);
		surroundingsLayer.setTooltipListener(this);
		surroundingsLayer.setMyMapView(mapView);
		mapView.getLayers().add(surroundingsLayer);
		
		disruptionReportLayer = new DisruptionReportLayer(getContext(), mapCfg, R.style.TooltipView);
		mapView.getLayers().add(disruptionReportLayer);
		
		positionLayer = new CurrentPositionLayer(getContext(), mapCfg, 0x11FF0000, 0xFFFF0000, false);
		mapView.getLayers().add(positionLayer);
		
		interchangeLayer = new PointLayer(getContext(), mapCfg, R.style.TooltipView, false); 
		interchangeLayer.setTooltipListener(this);
		interchangeLayer.setMyMapView(mapView);
		mapView.getLayers().add(interchangeLayer);
		
		initAvailableMapTypes();
		
		// moves the viewport to the current position once it is known
		currentLocationOnDemandListener = new GlobalDataManager.CurrentOdvListener() {
			private boolean wasSuccessful = false;

			@Override
			public void onNewCurrentOdv(Odv current) {
				if (current.hasValidCoordinates()) {
					wasSuccessful = true;
					setViewport(current.getCoordX(), current.getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
				}
			}

			@Override
			public void onUpdatesStopped() {
				if (! wasSuccessful) {
					Log.w("GPS", "No position found!"); //$NON-NLS-1$
				}
			}
		};

		mapToolbar = (MapToolbar)findViewById(R.id.map_toolbar);
		mapToolbar.setListener(this);
		mapToolbar.onOdvTypeSelectionChanged();
		
		// Gestures on the surface view go to the interchange layer's gesture listener, with long
		// presses enabled.
		gestureDetector = new GestureDetector(getContext(), interchangeLayer.getGestureListener());
		gestureDetector.setIsLongpressEnabled(true);
		mapView.setGestureDetector(gestureDetector);

		TextView mapCopyright = (TextView) findViewById(R.id.map_overlay_copyright);
		if (mapCopyright != null) {
			if ("OSM".equalsIgnoreCase(AppConfig.getInstance().Map_Copyright) || "OSM".equalsIgnoreCase(AppConfig.getInstance().Map_MapTypes)) { //$NON-NLS-1$ //$NON-NLS-2$
				mapCopyright.setText(Html.fromHtml("\u00a9<a href=\"http://www.openstreetmap.org/copyright\">OpenStreetMap</a> contributors")); //$NON-NLS-1$
				mapCopyright.setVisibility(VISIBLE);
				mapCopyright.setMovementMethod(LinkMovementMethod.getInstance());
			} else if (AppConfig.getInstance().Map_Copyright != null) {
				mapCopyright.setText(Html.fromHtml(AppConfig.getInstance().Map_Copyright));
				mapCopyright.setVisibility(VISIBLE);
			}
		}
	}
	
	/**
	 * Builds the list only once: "a,b" gives two types via MapType.create, used untrimmed, while a
	 * null or empty setting gives one default type. Every call starts loading all configurations
	 * and switches to the first type without a progress dialog.
	 */
	protected void initAvailableMapTypes() {
		if (availableMapTypes == null) {
			availableMapTypes = new ArrayList<MapType>();
			String mapTypes = AppConfig.getInstance().Map_MapTypes;
			if (mapTypes != null && mapTypes.length() != 0) {
				String [] mapTypeArr = mapTypes.split(","); //$NON-NLS-1$
				for (String s : mapTypeArr) {
					MapType mt = MapType.create(s);
					mt.getMapConfig().setTileScaleFactor(tileScaleFactor);
					availableMapTypes.add(mt);
				}
			} else {
				MapType mapType = new MapType();
				mapType.getMapConfig().setTileScaleFactor(tileScaleFactor);
				availableMapTypes.add(mapType);
			}
		}
		
		for (MapType mapType : availableMapTypes) {
			mapType.getMapConfig().startLoading(getContext());
		}
		
		switchMapType(availableMapTypes.get(0), false);
	}

	@Override
	public void onAvailableLevelsUpdated(MapSurfaceView mapView, ArrayList<Integer> levels) {
		// With more than one level the controls get range -3 to 3 and are shown; otherwise they
		// are hidden but keep their space, and the surface returns to level 0.
		if (levels.size() > 1) {
			mapLevelControls.setRange(-3, 3);
			mapLevelControls.setVisibility(View.VISIBLE);
		} else {
			mapLevelControls.setVisibility(View.INVISIBLE);
			this.mapView.setStructuralLevel(0);
		}
	}

	@Override
	public void onComingToFront() {
		// Registrations made here are undone in onGoingInBackground.
		super.onComingToFront();

		// make sure all map configs have been loaded (check every 3 secs until loaded)
		checkMapConfig();
		// resume GPS
		if (positionLayer != null) {
			MainLoop.getInstance().addListener(positionLayer);
			// resume orientation sensor for rotating positionlayer direction with compass
			SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			// Orientation readings at game rate feed the position layer's heading.
			sm.registerListener(positionLayer, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		}

		// resume drawing
		if (! mapView.isRunning()) {
			mapView.resumeDrawing();
		}
	}


	@Override
	public boolean onContextMenuShown(MapSurfaceView mapView, Odv odv, double topLeftX, double topLeftY) {
		// Returns false for every Odv; this overlay adds no context menu handling.
		return false;
	}

	@Override
	public void onGoingInBackground() {
		// halt drawing
		mapView.pauseDrawing();
		if (positionLayer != null) {
			// halt GPS
			MainLoop.getInstance().removeListener(positionLayer);
			// halt orientation sensor
			SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(positionLayer);
		}
		
		super.onGoingInBackground();
	}

	@Override
	public void onLevelChanged(int newLevel) {
		mapView.setStructuralLevel(newLevel);
	}

	@Override
	public boolean onMapToolbarCurrentPositionClicked(boolean isChecked) {
		// Only a toggle to checked moves the map; the result is always false.
		if (isChecked) {
			setViewportToCurrentPosition();
		}
		return false;
	}

	@Override
	public void onMapToolbarMapTypeClicked() {
		showMapTypeDialog();
	}

	@Override
	public void onMapToolbarPoiDrawingClassesChanged(String drawingClasses, boolean redraw) {
	}
	
	@Override
	public void onNewCurrentOdv(Odv current) {
		// The bar keeps its previous text when the new position has neither a name nor a place
		// name.
		if (current.getName().length() > 0 || current.getPlaceName().length() > 0) {
			mapBar.setText(current.getFullName());
		}
		if (moveToCurrentLocation) {
			setViewportToCurrentPosition();
			moveToCurrentLocation = false;
		}
	}
	
	/**
	 * Overload that shows ready-made text in the bar.
	 */
	public void onNewCurrentOdv(String text) {
		mapBar.setText(text);
	}
	
	@Override
	public void onTooltipClicked(Tooltip source) {
		// The Odv is saved as "SelectedOdv" even without a listener; the command is sent only when
		// one is present.
		GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", source.getOdv());
		if (getOverlayListener() != null) {
			Command cmd = new Command(COMMAND_TOOLTIP_CLICKED);
			cmd.setParameter(PARAMETER_TOOLTIP_ODV, source.getOdv());
			getOverlayListener().onCommandTriggered(this, cmd);
		}
	}
	
	@Override
	public void onTooltipOpened(Tooltip source) {
		// The two-argument setViewport centres the map without changing the zoom level.
		if (AppConfig.getInstance().Map_CenterOnPOIClick) {
	    	mapView.setViewport(source.getOdv().getCoordX(), source.getOdv().getCoordY());
	    }
	}
	
	@Override
	public void onUpdatesStopped() {}

	@Override
	public void onZoomlevelChanged(MapSurfaceView mapView, int newZoomlevel) {
		// Any zoom change resets the structural level to 0 on both the surface and the controls so
		// they stay in step.
		this.mapView.setStructuralLevel(0);
		mapLevelControls.setLevel(0);
	}
	
	public void openTooltip(Odv odv) {
		interchangeLayer.openTooltip(odv);
	}
	
	public void removeAllFromMap() {
		routeLayer.removeAll();
		interchangeLayer.removeAll();
	}
	
	public void setMapBar(MapBarView mapBar) {
		this.mapBar = mapBar;
	}
	
	public void setTrip(Trip trip) {
		routeLayer.removeAll();
		interchangeLayer.removeAll();

		// Points with valid coordinates stay drawn; the toast is posted to the UI thread because
		// callers need not be on it.
		if (! addTrip(trip)) {
			UI.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getContext(), I18n.get("MapRouteCouldNotBeDisplayed"), Toast.LENGTH_LONG).show(); //$NON-NLS-1$
				}
			});
		}
	}
	
	public void setDeparture(Departure departure) {
		routeLayer.removeAll();
		interchangeLayer.removeAll();
		
		String routeDescription = "";
		
		LineStopSequence lss = departure.getLine().getLineStopSequence();
		// The line's paths and end stops are drawn only when its stop sequence has both stops and
		// routes; here only spaces are replaced, e.g. "U 2" looks up "mot_U_2".
		if (lss != null && lss.getStops().size() > 0 && lss.getRoutes().size() > 0) {
			String lineName = departure.getLineName().replaceAll(" ", "_");
			int clrId = getContext().getResources().getIdentifier("mot_" + lineName, "color", getContext().getPackageName());					
			if (clrId == 0) {
				clrId = getContext().getResources().getIdentifier("mot" + departure.getMot(), "color", getContext().getPackageName());
			}
			int color = 0xAAFF0000;
			if (clrId != 0) {
				color = getContext().getResources().getColor(clrId);
			}
			
			// add routes to overlay
			for (Route r : lss.getRoutes()) {
				routeLayer.addPath(r, color, false);
			}
			
			// add start and end points
			Odv start = lss.getStops().get(0);
			// Platform text is cleared and the type set to stop so both ends appear as plain
			// stops.
			start.setPlatformString("");
			start.setType(Odv.TYPE_ODV_STOP);
			Odv destination = lss.getStops().get(lss.getStops().size() - 1);
			destination.setPlatformString("");
			destination.setType(Odv.TYPE_ODV_STOP);

			Bitmap img = ImageHelper.getLineIcon(getContext(), departure.getLine());
			if (img != null) {
				start.setIcon(img);
				destination.setIcon(img);
			} else {
				start.setIcon(ImageHelper.getBitmap(getContext(), "stop"));
				destination.setIcon(ImageHelper.getBitmap(getContext(), "stop"));
			}

			// End stops are added with tooltips closed; only the departure point below opens one.
			interchangeLayer.addPoint(start, false);
			interchangeLayer.addPoint(destination, false);

			StringBuilder departurePointBuilder = new StringBuilder();
			
			departurePointBuilder.append(departure.getLineName());
			departurePointBuilder.append(" ");
			// Without a sequence description the text reads "line start -> destination", e.g. "U2
			// Main -> Park".
			String description = departure.getLine().getLineStopSequence().getDescription();
			if (description == null || "".equals(description)) {
				departurePointBuilder.append(start.getNameWithoutPlatform() + " -> " + destination.getNameWithoutPlatform());
			} else {
				departurePointBuilder.append(description);
			}
			
			routeDescription = departurePointBuilder.toString();
		}
		
		Odv departurePoint = departure.getDeparturePoint().copy();
		// routeDescription is non-empty only when the sequence was drawn, so otherwise the
		// departure point keeps its existing icon.
		if (! "".equalsIgnoreCase(routeDescription)) {
			if (AppConfig.getInstance().Map_Departures_ShowOnMap_UseOdvIcon) {
				departurePoint.setIcon(ImageHelper.getBitmap(getContext(), departurePoint.getType()));
			} else {
				Bitmap img = ImageHelper.getLineIcon(getContext(), departure.getLine());
				if (img != null) {
					departurePoint.setIcon(img);
				} else {
					departurePoint.setIcon(ImageHelper.getBitmap(getContext(), "mot" + departure.getMot()));
				}
			}
		}
		
		// The departure point is always added with its tooltip open, even when no path could be
		// drawn.
		interchangeLayer.addPoint(departurePoint, true);		
	}
	
	/**
	 * Set map center to global coords and zoom level.
	 * @param x
	 * @param y
	 * @param zoomlevel
	 */
	public void setViewport(double x, double y, int zoomlevel) {
		mapView.setViewport(x, y, zoomlevel);
	}
	
	/**
	 * Call this method to set viewport to current position
	 * using the currently available location provider.
	 */
	public void setViewportToCurrentPosition() {
		// Centres at once when the cached position is valid, then listens for up to 30000 ms so a
		// later fix can still centre the map.
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		if (current.hasValidCoordinates()) {
			setViewport(current.getCoordX(), current.getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
		}
		GlobalDataManager.getInstance().startLocationListeners(currentLocationOnDemandListener, 30000);
	}
	
	/**
	 * Show a choice dialog with a list of items.
	 * @param title The dialog title
	 * @param itemLabels The list of labels to display
	 * @param commands The list of commands to execute
	 * @param listener The response listener
	 */
	public void showDialogChoice(String title, final ArrayList<String> itemLabels, final ArrayList<String> commands, final MdvTabActivity.DialogResponseListener listener) {
		// Null or empty labels show nothing and never call the listener; commands must hold an
		// entry for each label index.
		if (itemLabels == null || itemLabels.size() == 0) {
			return;
		}

		CharSequence[] choices = new CharSequence[itemLabels.size()];
		for (int i = 0; i < itemLabels.size(); i++) {
			choices[i] = itemLabels.get(i);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Errors from dismissing or from the listener are printed and not passed on; the
				// cancel path swallows them silently.
				try {
					dialog.dismiss();
					if (listener != null) {
						listener.onItemSelected(commands.get(item));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					dialog.dismiss();
					if (listener != null) {
						listener.onCancel();
					}
				} catch (Exception ex) {
				}
			}
		});
		builder.create().show();
	}

	public void showMapTypeDialog() {
		String title = I18n.get("ChooseWhichMap");
        ArrayList<String> labels = new ArrayList<String>();
        final ArrayList<String> commands = new ArrayList<String>();
        
        for (int j = 0; j < availableMapTypes.size(); j++) {
        	MapType mapType = availableMapTypes.get(j);
        	labels.add(getContext().getString(mapType.getLocalizedName()));
        	// The index is encoded in the command, e.g. the third type gives "!!maptype_2", and is
        	// parsed back by splitting on "_".
        	commands.add("!!maptype_" + j);
        }

        // show the dialog
		showDialogChoice(title, labels, commands, new MdvTabActivity.DialogResponseListener() {
			public void onCancel() {
			}

			@Override
			public void onItemSelected(String chosenCommand) {
				if (! chosenCommand.equals("Map") && chosenCommand.startsWith("!!maptype")) {
					String [] split = chosenCommand.split("_");
					MapType mapType = availableMapTypes.get(Integer.parseInt(split[1]));
					switchMapType(mapType, true);
				}
			}
		});
	}

	/**
	 * Shows a progress dialog only when showDialog is true and dismisses it when the task ends. A
	 * missing configuration or one without zoom levels shows a toast and returns, leaving the old
	 * tile layer in place.
	 */
	protected void switchMapType(final MapType mapType, final boolean showDialog) {
		// do this magic in a separate thread
		AsyncTask<Void, Void, Void> switcher = new AsyncTask<Void, Void, Void>() {
			ProgressDialog dialog = null;
			
			protected Void doInBackground(Void... unused) {

				// prepare a looper for this thread if it has none
				if (Looper.myLooper() == null) {
					// Looper.prepare throws when the thread already has a looper, hence the check.
					Looper.prepare();
				}
				
				// warn if the map type could not be loaded
				if (mapType.getMapConfig() == null || mapType.getMapConfig().getZoomlevels().size() == 0) {
					mapView.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getContext(), "No valid map config!", Toast.LENGTH_SHORT).show();
						}						
					});
					return null;
				}
				
				// remove currently added layer from map
				if (tileLayer != null) {
					// The old layer is reset, its caches removed and it is detached before the
					// replacement is built.
					tileLayer.reset();
					tileLayer.removeCaches();
					mapView.removeLayer(tileLayer);
				}
				
				// update the map config
				mapView.setMapConfiguration(mapType.getMapConfig());
				tileLayer = new TiledLayer(mapView.getContext(), mapView, mapType.getMapConfig(), mapType.getMapBaseUrl(), mapType.getMapExtension(), false, mapType.getCacheName(), true);
				// Index 0 keeps the tiles ahead of the other layers when layers already exist.
				if (mapView.hasLayers()) {
					mapView.addLayer(0, tileLayer);
				} else {
					mapView.addLayer(tileLayer);
				}
				// Every layer, the new tile layer included, gets the new configuration so all
				// agree on the same map geometry.
				for (RotatableLayer layer : mapView.getLayers()) {
					layer.setMapConfig(mapType.getMapConfig());
				}
				// The new layer is sized from the current view size because it was not present
				// when the view was laid out.
				tileLayer.setSize(mapView.getWidth(), mapView.getHeight());
				mapView.setMapRotationEnabled(false);
				mapView.updateAllLayers();

				return null;
			}

			protected void onPostExecute(Void unused) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
			
			protected void onPreExecute() {
				if (showDialog) {
					String message = getContext().getString(R.string.map_type_switching);
					message += " " + getContext().getString(mapType.getLocalizedName());
					message += ". " + getContext().getString(R.string.please_wait_text);

					dialog = new ProgressDialog(getContext());
					dialog.setMessage(message);
					dialog.setIndeterminate(true);
					dialog.show();
				}
			}
		};
		
		switcher.execute();
	}
	
	public void updateMap() {
		mapView.updateAllLayers();
	}

	public void zoomToRoute(Trip trip) {
		this.mapView.zoomToRoute(trip);
	}

	public void zoomToRoute(Trip trip, int paddingWidth, int paddingHeight) {
		this.mapView.zoomToRoute(trip, paddingWidth, paddingHeight);
	}
	
	/**
	 * Stays null until setMapActionListener is called; the setter forwards at once to the surface
	 * view, which init has already set up.
	 */
	private MapSurfaceView.MapActionListener mapActionListener;

	public MapSurfaceView.MapActionListener getMapActionListener() {
		return mapActionListener;
	}
	
	public void setMapActionListener(MapSurfaceView.MapActionListener mapActionListener) {
		this.mapActionListener = mapActionListener;
		this.mapView.setMapActionListener(mapActionListener);
	}
}

/*
 * Shows an OpenGL tile map inside a tab and sends zoom buttons, menu items, key and touch events
 * either to the GL map or to a network-plan map, depending on the current state string. When the
 * tab is created, it builds the GL map view from a map configuration, which is taken from global
 * data or loaded from the configured file. It then puts that view into the map frame and lays a
 * control bar over it. The state field is the shared switch the handlers read: a "Map.Map" prefix
 * selects the GL map and "Map.NetworkPlan" selects the plan. Trips are drawn by filling a route
 * line layer and an interchange point layer, and tapping a tooltip stores its stop globally before
 * opening a dialog in the host activity.
 */
package com.ixvatro.template.tabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapView;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.mapGL.GLSprite;
import com.ixvatro.common.mapGL.Grid;
import com.ixvatro.common.mapGL.MapGLView;
import com.ixvatro.common.mapGL.TileGLRenderer;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.MeansOfTransport;
import com.ixvatro.template.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapGL extends TabableActivity implements TooltipListener
{
    /**
     * State keys reported to StateManager; handlers test prefixes, so "Map.Map" matches both the
     * normal and the satellite key.
     */
    private static final String STATE_MAP_MAP = "Map.Map.Normal";
    private static final String STATE_MAP_SATELLITE = "Map.Map.Satellite";
    private static final String STATE_NETWORK_PLAN = "Map.NetworkPlan";

    /**
     * Consecutive menu ids starting at Menu.FIRST, matched in onOptionsItemSelected.
     */
    private static final int MENU_ZOOMIN_ID = Menu.FIRST;
    private static final int MENU_ZOOMOUT_ID = Menu.FIRST + 1;
    private static final int MENU_SATELLITE_ID = Menu.FIRST + 2;

    /**
     * Holds one cyan path per partial trip of the shown trip.
     */
    private LineLayer routeLayer;
    /**
     * Holds each partial trip's origin plus the final destination.
     */
    private PointLayer interchangeLayer;

    /**
     * Current display mode, read by the button, key and touch handlers; it is null until
     * switchToMapView first runs.
     */
    private String state;

    // View elements
    private MdvTabActivity mainActivity;
    private LinearLayout rootView;
    private RelativeLayout mapFrame;
    /**
     * Built in initMapGL and placed into the frame by switchToMapView.
     */
    private MapGLView mapView = null;

    /**
     * Receives zoom, key and touch input only while the state starts with the network-plan key.
     */
    private MapView networkPlan;
    private ILayer networkPlanLayer;
    private PointLayer networkPlanStationsLayer;

    private SurroundingPointsLayer surroundingsLayer;

    /**
     * onTouchEvent checks this for null before using it.
     */
    private GestureDetector gestureDetector;
    private ImageButton zoomIn;
    private ImageButton zoomOut;
    private ImageButton moreButton;
    private ImageButton myLocation;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
    }

    @Override
	public void onCreateAsTab(MdvTabActivity activity, ViewGroup container, Bundle savedInstanceState)
	{
    	// Kept for its layout inflater, application context, strings and dialogs.
    	this.mainActivity = activity;
    	// The container must be a LinearLayout for this cast; its padding is cleared so the map
    	// reaches the edges.
    	rootView = (LinearLayout)container;
        rootView.setPadding(0, 0, 0, 0);

    	// The frame is looked up only on the first call and reused afterwards.
    	if (mapFrame == null) {
        	mapFrame = (RelativeLayout)rootView.findViewById(R.id.map_frame);
    	}
    	
    	// Order matters: the map view must exist before switchToMapView clears the frame and adds
    	// the map, and the controls are added after that, over the map.
    	initMapGL();
    	switchToMapView();
    	initMapControls();
    	
        // Marks the tab as created once the map and its controls are in place.
        this.setCreated(true);
	}

    protected void switchToMapView() {

    	// The state is set and reported before the views are swapped, so handlers route to the GL
    	// map from here on.
    	state = STATE_MAP_MAP;
    	StateManager.getInstance().changeToState(state);

    	// Releases the network plan's memory when the view switches back to the map.
    	if (networkPlan != null)
    	{
    		networkPlan.freeMemory();
    	}

    	// The frame is emptied first, so after this call it holds only the map view.
    	mapFrame.removeAllViews();
		mapFrame.addView(mapView);
    }

    protected void initMapControls()
    {
    	// Use LayoutInflater to create the view and add it to the map container
    	LinearLayout mapControls = (LinearLayout)mainActivity.getLayoutInflater().inflate(R.layout.map_controls, null);
    	// The bar was inflated without a parent, so its layout is given here: full width, own
    	// height, pinned to the frame's bottom so it overlays the map.
    	RelativeLayout.LayoutParams controlLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	controlLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	mapFrame.addView(mapControls, controlLayout);
    	
    	zoomIn = (ImageButton)mapFrame.findViewById(R.id.zoom_in_button);
    	zoomIn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
                // Same routing as key and touch input; a null state here would fail, which is why
                // controls are wired only after switchToMapView.
                if (state.startsWith("Map.Map"))
                {                                              
                    mapView.zoomIn();
                }
                else if (state.endsWith(STATE_NETWORK_PLAN))
                {
                	networkPlan.zoomIn();
                }
			}
		});
    	
    	zoomOut = (ImageButton)mapFrame.findViewById(R.id.zoom_out_button);
    	zoomOut.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
                if (state.startsWith("Map.Map"))
                {   
                	mapView.zoomOut();
                }
                else if (state.endsWith(STATE_NETWORK_PLAN))
                {
                	networkPlan.zoomOut();
                }
			}
		});
    	
    	TextView mapCopyright = (TextView)mapFrame.findViewById(R.id.map_copyright);
    	if (mapCopyright != null)
    	{
            String copyright = AppConfig.getInstance().Map_Copyright;
            mapCopyright.setText(copyright);        		
    	}

    }


    protected void initMap(Intent initialIntent)
    {
        // The viewport comes entirely from AppConfig's initial x, y and zoom level.
        int initX = AppConfig.getInstance().Map_InitX;
        int initY = AppConfig.getInstance().Map_InitY;
        int initZoom = AppConfig.getInstance().Map_InitZoomlevel;
        mapView.setViewport(initX, initY, initZoom);
    }
        


    protected void showMapOptionsDialog()
    {
        final CharSequence[] items = {"Red", "Green", "Blue"};
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(I18n.get("MapOptions"));
        builder.setItems(items, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int item) 
            {
                
            }
        });
        builder.create();

    }

    protected void addNetworkToPointLayer(JSONObject network, PointLayer netPList)
    {
        try
        {
            // Each station entry is [id, name, [minX, minY, maxX, maxY]]; e.g. box [100, 200, 301,
            // 260] gives center 100 + 201/2 = 200 and 200 + 60/2 = 230, with integer division
            // truncating.
            JSONArray stops = network.getJSONArray("stations");
            for (int i=0; i<stops.length(); i++)
            {
                JSONArray stopJ = stops.getJSONArray(i);
                Odv stop = new Odv();
                stop.setType(Odv.TYPE_ODV_ANY_STOP);
                stop.setID(stopJ.getString(0));
                stop.setName(stopJ.getString(1));
                // Bounding box of the station; its center becomes the stop's position
                JSONArray box = stopJ.getJSONArray(2);
                int minX = box.getInt(0);
                int minY = box.getInt(1);
                int maxX = box.getInt(2);
                int maxY = box.getInt(3);
                int centerX = minX + (maxX - minX)/2;
                int centerY = minY + (maxY - minY)/2;
                stop.setCoords(centerX, centerY);
                stop.setMapName("NETWORK");
                // Network stops are added hidden and tagged with the map name "NETWORK".
                stop.setVisible(false);

                netPList.addPoint(stop);
            }
        } catch (JSONException e) 
        {
            // A malformed entry ends the loop; stops added before it stay in the layer.
            e.printStackTrace();
        }
    }



    protected void addTrip(Trip trip)
    {
        for (int i=0; i<trip.getPartialTripCount(); i++)
        {
            PartialTrip pt = trip.getPartialTrip(i);
            routeLayer.addPath(pt.getRoute(), Color.CYAN, false);

            // The first leg's origin gets the "origin" icon, while later legs use "mot" plus the
            // transport number, e.g. "mot5".
            if (i == 0)
            {
                pt.getOrigin().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "origin"));
            }
            else
            {
                pt.getOrigin().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "mot" + pt.getMot()));
            }

            String text = "";
            // Means of transport below 96 get departure time, enter-vehicle action, line name and
            // direction.
            if (pt.getMot() < 96)
            {
                text += DateTimeHelper.getTimeString(pt.getDepartureStamp(), mainActivity.getString(R.string.timeformat));
                text += " ";
                text += I18n.get("TripAction." + TripEvent.Action.ENTER_VEHICLE);
                text += " ";
                text += pt.getLineName();
                text += " " + pt.getTowardsText();
            }
            // Walking legs append the walk action and the leg's destination name to the same text.
            if (pt.getMot() == MeansOfTransport.WALK_PT || pt.getMot() == MeansOfTransport.WALK_IT)
            {
                text += I18n.get("TripAction." + TripEvent.Action.WALK);
                text += " ";
                text += pt.getDestination().getName();
            }

            pt.getOrigin().setDescription(text);
            // Intermediate interchanges appear once, as the next leg's origin; only the last leg
            // adds its destination, below.
            interchangeLayer.addPoint(pt.getOrigin(), true);

            if (i==trip.getPartialTripCount()-1)
            {
                pt.getDestination().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "destination"));
                interchangeLayer.addPoint(pt.getDestination());
            }
        }
    }

    protected void setTrip(Trip trip)
    {
        // Both layers are cleared first because addTrip only appends, so without this the previous
        // trip would stay on the map.
        routeLayer.removeAll();
        interchangeLayer.removeAll();
        addTrip(trip);
    }

    protected void initMapGL()
    {
        MapConfiguration mapConfig;
        // A configuration stored globally under "Map.Layer1.Config" is reused, and only otherwise
        // is one created from the configured file.
        mapConfig = (MapConfiguration)GlobalDataManager.getInstance().getGlobalValue("Map.Layer1.Config");

        if (mapConfig == null)
        {
            String path = AppConfig.getInstance().Map_Layer1_ConfigFile;

            // The completion callback only logs.
            mapConfig = new MapConfiguration(path, new Runnable() {
                public void run() {
                    Log.d("MapConfig", "MapConfig finished loading.");
                }});
        }

        // Loading is started in both cases, with the application context.
        mapConfig.startLoading(mainActivity.getApplicationContext());

        mapView = new MapGLView(mainActivity, mapConfig);

        TileGLRenderer tileRenderer = new TileGLRenderer(mainActivity);

        Grid tileGrid = new Grid(2, 2, false);
        tileGrid.set(0,0,0f, 0f, 0f,0f,1f, null);
        tileGrid.set(1,0,256f,0f, 0f,1f,1f, null);
        tileGrid.set(0,1,0f,256f, 0f,0f,0f, null);
        tileGrid.set(1,1,256f,256f, 0f,1f,0f, null);

        ArrayList<GLSprite> sprites = new ArrayList<GLSprite>();
        // The renderer starts with an empty sprite list.
        tileRenderer.setSprites(sprites);
        tileRenderer.setVertMode(true, true);
        // The renderer is attached last, after its sprites and vertex mode are set.
        mapView.setRenderer(tileRenderer);
    }

	@Override
	public void onTooltipClicked(Tooltip source) {
		Log.d("Map", source.getOdv().getName() + " was clicked!");
		// The stop is stored under "SelectedOdv" before the host activity is asked to show the
		// dialog.
		GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", source.getOdv());
		mainActivity.showDialog(MainActivity.USE_ODV_AS_DIALOG_ID);
	}

	@Override
	public void onTooltipOpened(Tooltip source) {
		
	}

    @Override
    public void onPause()
    {
        super.onPause();        
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items here.
        return true; 
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Zoom ids go to the GL map whatever the state; the satellite id is consumed with no
        // action and other ids report false.
        boolean handled = true; 
        switch (item.getItemId()) {
            case MENU_ZOOMIN_ID:
            {
                mapView.zoomIn();
                break;
            }

            case MENU_ZOOMOUT_ID:
            {
                mapView.zoomOut();
                break;
            }

            case MENU_SATELLITE_ID:
            {
                break;
            }

            default:
            {
                handled = false;
            }
        }
        return handled;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        boolean handled = false;
        
        if (!handled)
        {
            try
            {
                 // Routes by state prefix; any exception from the views is logged and the key is
                 // then reported as unhandled.
                 if (state.startsWith("Map.Map"))
                 {
                     handled = mapView.onKeyDown(keyCode, event); 
                 }
                 else if (state.startsWith("Map.NetworkPlan"))
                 {
                     handled = networkPlan.onKeyDown(keyCode, event);
                 }

            } catch (Exception ex)
            {
                Log.e("Map", "Exception onKeyDown(): " + ex.toString());
            }
        }
        
        return handled;        
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return super.onKeyUp(keyCode, event);        
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The result starts as the superclass answer and becomes true only when the gesture
        // detector consumes the event in map state.
        boolean handled = super.onTouchEvent(event);

        // When the detector consumes the event, the map view is skipped; otherwise the event goes
        // to the map or the plan, and their return values do not change the result.
        if (state.startsWith("Map.Map") && gestureDetector != null && gestureDetector.onTouchEvent(event))
        {
           handled = true;
        }
        else if (state.startsWith("Map.Map"))
        {
            mapView.onTouchEvent(event);
        }
        else if (state.startsWith("Map.NetworkPlan"))
        {
            networkPlan.onTouchEvent(event);
        }

        return handled;
    }
}

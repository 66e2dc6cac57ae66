/*
 * Hosts a full-screen map for navigation. onCreate builds a MapView from the map configuration
 * stored in GlobalDataManager, or from a new one given a callback that re-runs initNavigation,
 * then adds a GIS vector layer, sets the viewport and lays fading map controls over the bottom of
 * the frame. The MapView is added to MainLoop in onCreate and onResume and removed in onPause,
 * which also unregisters the orientation sensor and frees map memory. Compass headings are
 * smoothed by a running average and applied as map rotation, and each map touch shows the controls
 * and restarts a two-second fade-out timer.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.GISVectorLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Basic Activity for showing navigation data on screen.
 */
public class NavigationScreen extends Activity implements TooltipListener, SensorEventListener {
	private ActionBarController actionBarController;
	public static final String STATE_Navigation = "Navigation.Running";
	private MapView mapView = null;
	private CurrentPositionLayer positionLayer;
	private LineLayer routeLayer;
	private GestureDetector gestureDetector;
	private String state;
	private RelativeLayout mapFrame;
	private LinearLayout mapControls;
	/**
	 * Averages compass headings in the range -180..180 and is reset whenever the sign of a new
	 * reading differs from the current average.
	 */
	private final RunningAverage rotation = new RunningAverage(10);
	private AlphaAnimation fadeOutAnimation;
	/**
	 * Replaced on every map touch; the old timer is cancelled first, so only the fade from the
	 * most recent touch stays pending.
	 */
	protected Timer controlFadeTimer;
	
/**
 * Creates LinearLayout for mapControls an adds it to the map frame.
 */	
	protected void initMapControls() {
		
		// Inflated without a parent, so its size and position come only from the params built
		// below.
		mapControls = (LinearLayout)getLayoutInflater().inflate(R.layout.map_controls, null);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Keeps the controls full width along the bottom edge of the map frame.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mapFrame.addView(mapControls, params);
		
		// Prepare an alpha-animation to fade out the mapControls with a delay after last touch event.
		fadeOutAnimation = new AlphaAnimation(1, 0);
		// Starts 2000 ms after the last touch and runs for 2000 ms, so the controls are gone about
		// four seconds after the finger lifts.
		fadeOutAnimation.setDuration(2000);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			
			@Override 
			public void onAnimationEnd(Animation animation) {
				// An alpha animation without fill-after returns the view to full opacity when it
				// ends, so the controls are hidden explicitly.
				mapControls.setVisibility(View.INVISIBLE);
			}
		}); 		
		
		TextView mapCopyright = (TextView)mapFrame.findViewById(R.id.map_copyright);
		if (mapCopyright != null) {
			String c = AppConfig.getInstance().Map_Copyright;
			mapCopyright.setText(c);
		}
	}
	
/**
 * Sets up navigation parameters and the map viewport.
 * @param intent
 */
	protected void initNavigation(Intent intent) {
		// Read origin coordinates from global data manager, else from Intent.
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		// The current Odv from GlobalDataManager takes precedence over the origin of a Trip passed
		// in the intent.
		if (current != null && current.hasValidCoordinates()) {
			current.getCoordX();
			current.getCoordY();
		} else if (intent != null){
			Trip trip = (Trip) intent.getSerializableExtra("Trip");
			if (trip != null) {
				trip.getOrigin().getCoordX();
				trip.getOrigin().getCoordY();
			}
		}
		
		mapView.setViewport(4471098.0, 827000.0, 8);
		
		// Redraws every layer at the viewport just set.
		mapView.updateAllLayers();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.navigation_screen);
		mapFrame = (RelativeLayout)findViewById(R.id.map_frame);
    
		MapConfiguration mapConfig = (MapConfiguration)GlobalDataManager.getInstance().getGlobalValue("Navigation.Map.ConfigFile");
		
		// With no stored configuration, a new one is created whose runnable runs initNavigation
		// again with the activity's intent.
		if (mapConfig == null) {
			mapConfig = new MapConfiguration(null,  new Runnable (){
	
				@Override
				public void run() {
					initNavigation(getIntent());
				}});
		}
		mapView = new MapView(this, mapConfig, true);
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mapControls.setVisibility(View.VISIBLE);
				
				// Cancelling stops the earlier timer's thread as well as its pending fade.
				if (controlFadeTimer != null) controlFadeTimer.cancel();
				
				controlFadeTimer = new Timer();
				// The task runs on the timer's own thread, so the animation is posted to the UI
				// thread.
				controlFadeTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mapControls.startAnimation(fadeOutAnimation);
							}
						});
					}
				}, 2000);
				
				// Returning false leaves the touch unconsumed, so the map still pans and zooms.
				return false;
			}
		});
		
		View parent = findViewById(R.id.navigation_root);
		actionBarController = new ActionBarController(parent, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);

		GISVectorLayer gisLayer = new GISVectorLayer(this, mapView, mapConfig, R.style.EfaView );
		mapView.getLayers().add(gisLayer);
		
		// Called before the map is added to the frame and before the controls exist; it only
		// touches mapView.
		initNavigation(getIntent());
        
		mapFrame.addView(mapView);
		initMapControls();
		
    	// Removed again in onPause, before the map's memory is freed.
    	MainLoop.getInstance().addListener(mapView);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
        // Exceptions from the map are logged and reported as unhandled rather than crashing the
        // activity; keys the map leaves unhandled go to the superclass, so back still works.
        if (!isHandled) {
            try {
               isHandled = mapView.onKeyDown(keyCode, event);
            } catch(Exception ex) {
              Log.e("Map", "Exception onKeyDown(): " + ex.toString());
            }
        }
        if (!isHandled) {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			return false;
		}
	}

	@Override
	public void onPause() {
   	    // Stopped before freeMemory so the loop no longer drives the map once its memory is freed.
   	    MainLoop.getInstance().removeListener(mapView);
   	    
   	    // Unregister Orientation callback
		SensorManager sm = (SensorManager)getApplicationContext().getSystemService(SENSOR_SERVICE);
		sm.unregisterListener(this);

		GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
	    mapView.freeMemory();
	    
		super.onPause();
	}

	
	/**
	 * Overrides the method and does not call it's overridden version.
	 * Any given item is removed; only the first 100 id's are covered.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only item ids 0 to 99 are removed; returning true still lets the menu be shown.
		for (int i=0; i < 100; i++) {
			menu.removeItem(i);
		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		actionBarController.clear();
		
	    MainLoop.getInstance().addListener(mapView);	    
	    
	    // A missing configuration or one with zero zoom levels counts as not loaded: a toast is
	    // shown and loading is restarted with a fresh retry count.
	    if (mapView.getConfig() == null || mapView.getConfig().getNumberOfZoomlevels() == 0) {
	 	   	runOnUiThread(new Runnable() {
	 			@Override
	 			public void run() {
	 				Toast.makeText(getApplicationContext(), I18n.get("NoMapConfigLoaded"), Toast.LENGTH_LONG).show();
	 			}
	 	    });
	   	   	mapView.getConfig().resetRetryCount();
	   	    mapView.getConfig().startLoading(getApplicationContext());
	    }
	    
	    // resume compass rotation
		SensorManager sm = (SensorManager)getApplicationContext().getSystemService(SENSOR_SERVICE);
		// registerListener returns false when the device has no orientation sensor; the map then
		// simply keeps its rotation.
		boolean sensorAvailable = sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		if (!sensorAvailable) {
			Log.d("Map", "Could not register sensor listener!" );
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] is the azimuth in degrees, 0 to 360; after the mapping above, 190 becomes
		// -170.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
		  float rot = event.values[0];
		  
		  // values above 180 are mapped to the negative range
		  if (rot > 180) rot -= 360;
		  
			// Handle rotation to prevent strange side effects on 0/360 transition
			if (rot < 0 && rotation.get() > 0 || rot > 0 && rotation.get() < 0) { 
				// Example: the average is 170 and the next reading is 190, mapped to -170; the
				// signs differ, so the average restarts instead of yielding about 0 and spinning
				// the map around.
				rotation.reset();
			}
			rotation.addValue(rot);
			// The smoothed heading, not the raw reading, sets the map rotation.
			mapView.setMapRotation((float) rotation.get());
		}
	}

	@Override
	public void onTooltipClicked(Tooltip source) {		
		// Only logs the name of the tooltip's Odv.
		Log.d("Navigation", source.getOdv().getName() + " was clicked!");
	}

	@Override
	public void onTooltipOpened(Tooltip source) {
	}
	
    @Override 
    public boolean onTouchEvent(MotionEvent event) { 
        // The activity's default handling runs first and its result is returned unless the gesture
        // detector consumes the event.
        boolean isHandled = super.onTouchEvent(event);
        
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
        	isHandled = true;
        } else {
        	// Without a gesture detector, or when it ignores the event, the event is forwarded to
        	// the map.
        	mapView.onTouchEvent(event);
        }

        return isHandled; 
    } 
}

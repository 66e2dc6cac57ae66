/*
 * Shows a rotatable GIS map with a vector layer, a surrounding-points layer and a current-position
 * layer, plus an action-bar button that centers the map on the current position. onCreate sets up
 * global managers, a storage broadcast receiver, the map configuration and the layers. onResume
 * and onPause start and stop drawing, main-loop updates, the orientation sensor listeners and the
 * location listeners as a pair. Rotation comes from the volume keys or, once auto-rotate is picked
 * in the options menu, from smoothed orientation readings; autoRotateEnabled links the menu, the
 * sensor callback and menu preparation.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.GISVectorLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * Basic map activity for GIS maps.
 */
public class GISMap extends Activity implements SensorEventListener {
	private static final int MENU_ITEM_ROTATE_ON = 0;
	private static final int MENU_ITEM_ROTATE_OFF = 1;
	/**
	 * Smooths orientation headings before they rotate the map; onSensorChanged resets it whenever
	 * the heading changes sign.
	 */
	private final RunningAverage rotation = new RunningAverage(10);
	protected MapSurfaceView mapView;
	private CurrentPositionLayer positionLayer;
	private ActionBarController actionBarController;
	private ImageButton myLocationAction;
	private GlobalDataManager.CurrentOdvListener currentPositionListener;
	/**
	 * autoRotateEnabled decides whether orientation readings rotate the map and which rotate item
	 * the options menu shows.
	 */
	private boolean autoRotateEnabled, isRotating;
	private MapConfiguration mapConfig;

	/**
	 * Runs as the completion callback of the MapConfiguration load started in onCreate,
	 * re-applying the loaded configuration and moving to a fixed starting viewport; the intent
	 * argument is not read here.
	 */
	protected void initMap(Intent intent) {
		mapView.setMapConfiguration(mapConfig);
		mapView.setViewport(4.471098E06, 827000.0, 8);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Ignored.
	}

	/**
	 * Reports whether the application carries FLAG_DEBUGGABLE; if the package lookup throws, pi
	 * stays null and the result is false.
	 */
	public static boolean isDebugMode(Activity context) {
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getApplication().getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (pi != null) {
			final int flags = pi.applicationInfo.flags;
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				return true;
			}
		}

		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (isDebugMode(this)) {
			// Debug builds lower the logger's level to 0.
			MDVLogger.LOG_LEVEL = 0;
		}
		

		// Global singletons get the application context before the map and its layers are built
		// below.
		GlobalDataManager.getInstance().setContext(getApplicationContext());

		ProfileManager.getInstance(getApplicationContext()).init();
		
		ExternalStorageManager.getInstance().init(getApplicationContext());
		
		try
		{
			IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media mount broadcasts carry a file: data URI, and a filter without a data scheme
			// would not match them; a failed registration is ignored and onDestroy tolerates it.
			filter.addDataScheme("file");
			registerReceiver(sdInfoReceiver, filter);
		}
		catch (Exception ex)
		{

		}

		setContentView(R.layout.map_gis);
		mapView = (MapSurfaceView) findViewById(R.id.map);
		mapView.setMapRotationEnabled(true);
		autoRotateEnabled = false;

		/*
		 * Try to get the map configuration from the global values. If the configuration is not already loaded,
		 * start the load-process from the configuration file.
		 */
		mapConfig = (MapConfiguration) GlobalDataManager.getInstance().getGlobalValue("Map.Layer1.Config");
		// Only when no configuration is cached is it loaded from the configured file; loading is
		// started asynchronously and initMap runs when it finishes.
		if (mapConfig == null) {
			String configFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
			mapConfig = new MapConfiguration(configFile, new Runnable() {
				@Override
				public void run() {
					initMap(getIntent());
				}
			});
			mapConfig.startLoading(getApplicationContext());
		}

		// The view and every layer share this same configuration object, even while it may still
		// be loading.
		mapView.setMapConfiguration(mapConfig);

		// vector layer
		GISVectorLayer gisLayer = new GISVectorLayer(this, mapView, mapConfig, R.style.TooltipView);
		mapView.getLayers().add(gisLayer);

		// surroundings
		String pois = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
		SurroundingPointsLayer surroundings = new SurroundingPointsLayer(this, mapConfig, pois, null,
				R.style.TooltipView, false);
		mapView.addLayer(surroundings);

		// current position
		positionLayer = new CurrentPositionLayer(getApplicationContext(), mapConfig, 0x11ff0000, 0xffff0000, false);
		// The arrow follows the bearing while the map itself stays unrotated; the menu handler
		// flips this opposite to autoRotateEnabled.
		positionLayer.setRotateToBearing(true);
		mapView.addLayer(positionLayer);

		/*
		 * Create the action bar controller. The action bar provides the "move to current position" button.
		 */
		View parent = findViewById(R.id.main_root);
		actionBarController = new ActionBarController(parent, R.id.action_bar_icon, R.id.action_bar_title_text,
				R.id.action_bar_action_container);

		myLocationAction = new ImageButton(getApplicationContext());
		myLocationAction.setImageResource(R.drawable.my_location);
		myLocationAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Odv current = GlobalDataManager.getInstance().getCurrentOdv();
				// Coordinates of -1.0 mean no position fix, so a toast is shown instead of moving
				// the map.
				if (current == null || current.getCoordX() == -1.0
						|| current.getCoordY() == -1.0) {
					Toast.makeText(getApplicationContext(), I18n.get("GPSnotAvailable"), Toast.LENGTH_SHORT).show();					
				}
				else
				{
					mapView.setViewport(current.getCoordX(), current.getCoordY());					
				}
			}
		});

		/*
		 * Listener for updates of the current position.
		 */
		currentPositionListener = new GlobalDataManager.CurrentOdvListener() {
			@Override
			public void onNewCurrentOdv(Odv current) {
			
			}

			@Override
			public void onUpdatesStopped() {
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Adding 350 modulo 360 turns the map back by 10 degrees, for example 5 becomes 355,
			// while volume down turns it forward, 355 becoming 5.
			mapView.setMapRotation((mapView.getMapRotation() + 350f) % 360f);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mapView.setMapRotation((mapView.getMapRotation() + 10f) % 360f);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == MENU_ITEM_ROTATE_ON) {
			// With the map following orientation, the arrow stops rotating to the bearing; turning
			// off eases the map back to 0 and restores the arrow rotation.
			positionLayer.setRotateToBearing(false);
			autoRotateEnabled = true;
		} else if (item.getItemId() == MENU_ITEM_ROTATE_OFF) {
			mapView.rotateSmoothlyTo(0f);
			positionLayer.setRotateToBearing(true);
			autoRotateEnabled = false;
		} else {
			handled = false;
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Undoes what onResume registered: location listener, both sensor listeners, main-loop
		// membership and drawing.
		GlobalDataManager.getInstance().removeLocationListener(currentPositionListener);

		/*
		 * Unregister the orientation listeners registered in onResume.
		 */
		SensorManager sm = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		sm.unregisterListener(this);
		sm.unregisterListener(positionLayer);

		/*
		 * Remove the map from the main loop.
		 */
		MainLoop.getInstance().removeListener(mapView);

		mapView.pauseDrawing();

	}

	@Override
	protected void onDestroy() {
		/*
		 * Unregister the memory card receiver registered in onCreate; it is missing only if that
		 * registration failed.
		 */
		try {
			unregisterReceiver(sdInfoReceiver);
		} catch (Exception e) {
			// not registered
		}

		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeItem(MENU_ITEM_ROTATE_OFF);
		// Both toggle items are added with group id 0, which equals MENU_ITEM_ROTATE_ON, so this
		// removes whichever item exists and only one toggle remains after the add below.
		menu.removeGroup(MENU_ITEM_ROTATE_ON);
		if (autoRotateEnabled) {
			menu.add(0, MENU_ITEM_ROTATE_OFF, 199, I18n.get("Rotate off"));
		} else {
			menu.add(0, MENU_ITEM_ROTATE_ON, 199, I18n.get("Rotate on"));
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		mapView.resumeDrawing();

		/*
		 * The action bar is cleared and the "move to current position" button is added.
		 */
		actionBarController.clear();
		actionBarController.addAction(myLocationAction);

		/*
		 * Add the map to the main loop to receive regular updates.
		 */
		MainLoop.getInstance().addListener(mapView);

		/*
		 * Try to rotate the map depending on the orientation.
		 */
		SensorManager sm = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		// A failed registration is only logged; the map then never auto-rotates.
		if (!sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME)) {
			Log.d("Map", "Could not register sensor listener!");
		}

		/*
		 * Try to rotate the position arrow depending on the orientation.
		 */
		sm.registerListener(positionLayer, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);

		/*
		 * Start the position listeners, for which this activity is registered.
		 */
		GlobalDataManager.getInstance().startLocationListeners(currentPositionListener, 2147483647L);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Readings from other sensors and readings while auto-rotate is off are ignored.
		if (autoRotateEnabled && event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			float rot = event.values[0];
			if (rot > 180) {
				// Headings are mapped to -180..180, so 350 becomes -10.
				rot -= 360;
			}
			// Averaging across the sign change would smear north: averaging 5 and -5 over time
			// drifts through values near 0 only if reset, whereas mixing 355 with 5 would give
			// 180; a reading of exactly 0 never triggers the reset.
			if (rot < 0 && rotation.get() > 0 || rot > 0 && rotation.get() < 0) {
				rotation.reset();
			}
			rotation.addValue(rot);
			mapView.setMapRotation((float) rotation.get());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isHandled = super.onTouchEvent(event);
		// The map view receives every touch event whatever the activity reports, and the
		// activity's own result is returned.
		mapView.onTouchEvent(event);

		return isHandled;
	}

	/**
	 * Start the listeners for position changes of GlobalDataManager.
	 */
	protected void startPositionListener() {
		// Makes the same call as onResume, so the current-position listener is started again.
		GlobalDataManager.getInstance().startLocationListeners(currentPositionListener, 2147483647L);
	}
	
	private final BroadcastReceiver sdInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The storage counts as present only when mounted writable, using the broadcast's
				// "read-only" extra; any exception, such as from missing extras, leaves the
				// storage state unchanged.
				if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
					ExternalStorageManager.getInstance().setExternalStoragePresent(!intent.getExtras().getBoolean("read-only"));
				else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
					ExternalStorageManager.getInstance().setExternalStoragePresent(false);
			} catch (Exception e) {
				// do nothing
			}
		}
	};
}

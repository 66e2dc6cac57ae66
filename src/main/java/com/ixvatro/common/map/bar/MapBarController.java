/*
 * Runs a map overlay that can be collapsed into a bar, opened to half the screen height or opened
 * to full screen, and keeps the current size in mapStatus. Touching the collapsed bar opens the
 * map halfway, centred on the selected trip, the origin or the current position, all read from
 * GlobalDataManager. The icons on the overlay's own bar collapse the map, maximise it or recentre
 * it on GPS. New positions start a StopFinderRequest, and a single matching stop name is posted
 * back to both bars through the Handler. Heartbeats refresh placeholder text while no valid
 * position is known, and a MapBarStatusListener is told about size changes, tooltip clicks and
 * context menus.
 */
package com.ixvatro.common.map.bar;

import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapOverlay;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.bar.MapBarView.MapStatus;
import com.ixvatro.common.ui.controllers.OverlayController;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.util.ArrayList;

public class MapBarController implements View.OnTouchListener, OverlayActionListener, OverlayController.OverlayControllerListener, GlobalDataManager.CurrentOdvListener, IHttpListener, MainLoop.HeartbeatListener, MapSurfaceView.MapActionListener {
	/**
	 * mapBarView is the collapsed bar shown while the overlay is hidden; the overlay carries a
	 * separate bar reached through mapOverlay.getMapBar().
	 */
	private final MapBarView mapBarView;
	private final MapOverlay mapOverlay;
	private final OverlayController overlayController;

	private WindowManager windowManager;

	/**
	 * The openMap methods read this before overwriting it, so they can tell whether the overlay
	 * still has to be pushed.
	 */
	private MapStatus mapStatus;

	/**
	 * The position a stop lookup was last started for; later fixes are measured against it.
	 */
	private Odv currentOdv;
	/**
	 * A Handler built without a Looper binds to the constructing thread, so HTTP callbacks post
	 * their view changes through it to that thread.
	 */
	private final Handler UI = new Handler();

	private MapBarStatusListener listener = null;

	/**
	 * When true, onTouch ignores presses on the collapsed bar, so it cannot open the map.
	 */
	public boolean disableMapBarButtons = false;

	public MapBarController(WindowManager windowManager, MapBarView mapBarView, OverlayController overlayController, MapOverlay mapOverlay) {
		super();

		this.windowManager = windowManager;

		this.mapBarView = mapBarView;
		this.mapBarView.setStatus(MapStatus.CLOSED);

		this.overlayController = overlayController;
		this.overlayController.setListener(this);
		this.overlayController.setAnimations(R.anim.up_in_animation, R.anim.down_out_animation);

		this.mapStatus = MapStatus.CLOSED;

		this.mapOverlay = mapOverlay;
		this.mapOverlay.setOverlayListener(this);
		this.mapOverlay.setMapActionListener(this);

		// Each icon acts on ACTION_DOWN and returns true, which consumes the rest of that gesture.
		this.mapOverlay.getMapBar().getMinIcon().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					closeMap();
					return true;
				}
				return false;
			}
		});

		this.mapOverlay.getMapBar().getMaxIcon().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					openMapFully();
					return true;
				}
				return false;
			}
		});

		this.mapOverlay.getMapBar().getGpsStatusIcon().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mapOverlay.setViewportToCurrentPosition();
					return true;
				}
				return false;
			}
		});

		this.mapBarView.setOnTouchListener(this);
	}

	/**
	 * Drawing is paused so the hidden map stops rendering; the collapsed bar reappears later, in
	 * onOverlayHidden once hiding has finished.
	 */
	public void closeMap() {
		overlayController.hide(true);
		mapOverlay.getMapView().pauseDrawing();

		mapStatus = MapStatus.CLOSED;
 	}

	/**
	 * Hiding the expand icon together with setting the flag blocks both ways of opening the map
	 * from the collapsed bar.
	 */
	public void disableMapBarButtons() {
		disableMapBarButtons = true;
		mapBarView.getMaxIcon().setVisibility(View.GONE);
	}
	
	public void enableMapBarButtons() {
		disableMapBarButtons = false;
		mapBarView.getMaxIcon().setVisibility(View.VISIBLE);
	}

	@Override
	protected void finalize() throws Throwable {
		GlobalDataManager.getInstance().removeLocationListener(this);
		super.finalize();
	}

	public MapBarStatusListener getListener() {
		return listener;
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	@Override
	public void onAborted(HttpRequest request) {
	}

	@Override
	public void onCloseOverlay(OverlayView source) {
		closeMap();
	}

	@Override
	public void onCommandTriggered(OverlayView source, com.ixvatro.common.commands.Command cmd) {
		// Only tooltip clicks are forwarded, and only when a listener is set; the parameter is
		// cast to Odv.
		if (cmd.getCommand().equals("COMMAND_TOOLTIP_CLICKED") && listener != null) {
			Odv odv = (Odv)cmd.getParameter("PARAMETER_TOOLTIP_ODV");
			listener.onTooltipClicked(this, odv);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}
	
	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		updateCurrentLocationInfo();
	}

	@Override
	public void onNewCurrentOdv(Odv current) {
		// A lookup runs only for valid coordinates that are the first fix or lie more than 10 (in
		// distanceTo units) from the last lookup point, e.g. a fix 4 away starts nothing.
		if (current.hasValidCoordinates() && (currentOdv == null || currentOdv.distanceTo(current.getCoordX(), current.getCoordY()) > 10)) {
			currentOdv = current.copy();
			// The request reports back to this controller through onResponseReceived.
			StopFinderRequest sf = new StopFinderRequest(current.getCoordX(), current.getCoordY(), current.getMapName(), true, this);
			sf.start();
		}
	}

	@Override
	public void onOverlayHidden(OverlayController overlayController) {
		// The collapsed bar comes back only after the hide animation has ended, not when closeMap
		// is called.
		mapBarView.setVisibility(View.VISIBLE);

		if (listener != null) {
			listener.onMapMinimized(this);
		}
	}

	@Override
	public void onOverlayShowing(OverlayController overlayController) {
		// Each time the overlay appears, the current position is sent through the same distance
		// check, which may start a new lookup.
		onNewCurrentOdv(GlobalDataManager.getInstance().getCurrentOdv());
	}

	@Override
	public void onOverlayStateChanged(OverlayView source) {
		// Do nothing.
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request instanceof StopFinderRequest) {
			StopFinderRequest sf = (StopFinderRequest)request;
			// Only an unambiguous result is used; zero or several matches leave the bar text
			// unchanged.
			if (sf.getPossibleMatches().size() == 1) {
				final Odv match = sf.getPossibleMatches().get(0);
				UI.post(new Runnable() {
					@Override
					public void run() {
						// Names made only of commas and spaces are skipped, e.g. ", " becomes
						// empty after replace and trim.
						if (match.getFullName().replace(",", "").trim().length() > 0) {
							mapBarView.setText(match.getFullName());
							mapOverlay.onNewCurrentOdv(match);
						}
					}
				});
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == mapBarView) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && !disableMapBarButtons) {
				// Order of choice: a selected trip zooms to its route, otherwise the origin,
				// otherwise the current position; moveToCurrentLocation is true only in that last
				// case.
				if (!GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip")) {
					if (GlobalDataManager.getInstance().hasGlobalValue("Origin")) {
						mapOverlay.moveToCurrentLocation = false;
						openMapHalfway((Odv)GlobalDataManager.getInstance().getGlobalValue("Origin"), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
					} else {
						mapOverlay.moveToCurrentLocation = true;
						openMapHalfway(GlobalDataManager.getInstance().getCurrentOdv(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
					}
				} else {
					mapOverlay.moveToCurrentLocation = false;
					openMapHalfway();
				}
				return true;
			}
		}

		return false;
	}

	@Override
	public void onUpdatesStopped() {
		UI.post(new Runnable() {
			@Override
			public void run() {
				mapBarView.setText(I18n.get("GPS.UnknownPosition"));
				mapOverlay.onNewCurrentOdv(I18n.get("GPS.UnknownPosition"));
			}
		});
	}

	public void openMapFully() {
		// Captured before mapStatus changes, to decide below whether the overlay must be pushed.
		MapStatus currentMapStatus = mapStatus;

		windowManager.getDefaultDisplay();

		mapOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mapOverlay.getMapBar().setStatus(MapStatus.FULL);

		mapStatus = MapStatus.FULL;

		// Coming from CLOSED, the overlay is pushed, drawing resumes and the viewport is restored
		// from the MapCenter and MapZoomlevel globals, or from the configured start view.
		if (currentMapStatus == MapStatus.CLOSED) {
			mapBarView.setVisibility(View.GONE);
			mapStatus = MapStatus.FULL;
			overlayController.pushView(mapOverlay, true);
			mapOverlay.getMapView().resumeDrawing();

			Integer zoomlevel = (Integer)GlobalDataManager.getInstance().getGlobalValue("MapZoomlevel");
			Odv odv = (Odv)GlobalDataManager.getInstance().getGlobalValue("MapCenter");

			if (odv != null && zoomlevel >= 0) {
				mapOverlay.setViewport(odv.getCoordX(), odv.getCoordY(), zoomlevel);
			} else {
				mapOverlay.setViewport(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitZoomlevel);
			}

			if (listener != null) {
				listener.onMapMaximized(this);
			}
		} else {
			// Coming from HALF only resizes the map; with a trip selected, the layers are redrawn
			// after the resize.
			if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip")) {
				UI.post(new Runnable() {
					@Override
					public void run() {
						mapOverlay.getMapView().invalidate();
						mapOverlay.getMapView().updateAllLayers();
					}
				});
			}
		}
	}

	public void openMapHalfway() {
		MapStatus currentMapStatus = mapStatus;

		Display display = windowManager.getDefaultDisplay();
		// For example, a 1920-pixel-high display gives an overlay 960 pixels high.
		int halfHeight = display.getHeight() / 2;

		mapOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, halfHeight));
		mapOverlay.getMapBar().setStatus(MapStatus.HALF);

		mapStatus = MapStatus.HALF;

		// Coming from FULL, only the size and bar status change and the viewport stays where it
		// was.
		if (currentMapStatus == MapStatus.CLOSED) {
			mapBarView.setVisibility(View.GONE);
			
			overlayController.pushView(mapOverlay, true);
			mapOverlay.getMapView().resumeDrawing();

			if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip")) {
				Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
				// Width and half height are passed so the route is fitted into the visible half of
				// the screen.
				mapOverlay.zoomToRoute(trip, display.getWidth(), halfHeight);
			} else if (GlobalDataManager.getInstance().hasGlobalValue("Origin")) {
				Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
				mapOverlay.setViewport(origin.getCoordX(), origin.getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
			} else {
				mapOverlay.setViewport(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitZoomlevel);
			}

			if (listener != null) {
				listener.onMapMaximized(this);
			}
		}
	}

	public void openMapHalfway(Odv odv, int zoomlevel) {
		MapStatus currentMapStatus = mapStatus;

		Display display = windowManager.getDefaultDisplay();
		int halfHeight = display.getHeight() / 2;

		mapOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, halfHeight));
		mapOverlay.getMapBar().setStatus(MapStatus.HALF);

		mapStatus = MapStatus.HALF;

		if (currentMapStatus == MapStatus.CLOSED) {
			mapBarView.setVisibility(View.GONE);

			overlayController.pushView(mapOverlay, true);
			mapOverlay.getMapView().resumeDrawing();

			if (listener != null) {
				listener.onMapMaximized(this);
			}
		}

		// Unlike the no-argument version, the viewport is always set; a null odv, invalid
		// coordinates, a negative zoom level or a point outside the map fall back to the
		// configured start view.
		if (odv != null && odv.hasValidCoordinates() && zoomlevel >= 0 && mapOverlay.getMapView().isValidCoordinate(odv)) {
			mapOverlay.setViewport(odv.getCoordX(), odv.getCoordY(), zoomlevel);
		} else {
			mapOverlay.setViewport(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitZoomlevel);
		}
	}

	public void openTooltip(Odv odv) {
		mapOverlay.openTooltip(odv);
	}

	public void removeAllFromMap() {
		mapOverlay.removeAllFromMap();
	}

	/**
	 * Forwards to the overlay only while it is on screen.
	 */
	public void resume() {
		if (overlayController.isShowing()) {
			mapOverlay.onComingToFront();
		}
	}

	public void setDeparture(Departure departure) {
		mapOverlay.setDeparture(departure);
	}

	public void setListener(MapBarStatusListener listener) {
		this.listener = listener;
	}

	public void setTrip(Trip trip) {
		mapOverlay.setTrip(trip);
	}

	public void setViewport(double x, double y, int z) {
		mapOverlay.setViewport(x, y, z);
	}

	/**
	 * Acts only without valid coordinates: the text reads searching while the location service is
	 * active, unknown otherwise; valid positions are labelled by the stop lookup.
	 */
	public void updateCurrentLocationInfo() {
		if (!GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates()) {
			if (GlobalDataManager.getInstance().isLocationServiceActive()) {
				mapBarView.setText(I18n.get("GPS.SearchingPosition"));
				mapOverlay.onNewCurrentOdv(I18n.get("GPS.SearchingPosition"));
			} else {
				mapBarView.setText(I18n.get("GPS.UnknownPosition"));
				mapOverlay.onNewCurrentOdv(I18n.get("GPS.UnknownPosition"));
			}
		}
	}

	@Override
	public void onAvailableLevelsUpdated(MapSurfaceView mapView, ArrayList<Integer> availableLevels) {
		// Do nothing.
	}

	@Override
	public void onZoomlevelChanged(MapSurfaceView mapView, int newZoomlevel) {
		// Do nothing.
	}

	@Override
	public boolean onContextMenuShown(MapSurfaceView mapView, Odv odv, double topLeftX, double topLeftY) {
		if (listener != null) {
			listener.triggerMapOdvDialog(odv);
		}

		// Returns false after handing the Odv to the listener's dialog.
		return false;
	}

	/**
	 * Callbacks for size changes, tooltip clicks and map context menus; all are optional because
	 * every call site checks for null.
	 */
	public static interface MapBarStatusListener {
		public void onMapMaximized(MapBarController controller);
		public void onMapMinimized(MapBarController controller);
		public void onTooltipClicked(MapBarController controller, Odv odv);
		public void triggerMapOdvDialog(Odv odv);
	}
}

/*
 * Runs the trip search screen: a header with origin, destination and optional via inputs, then
 * either a list of favourite and recent connections or a list or time-scaled graphical view of
 * computed trips. Most inputs and results live in GlobalDataManager keys such as "Origin",
 * "Destination", "Via", "DateTime", "Trips" and "SelectedTrip", which other screens share.
 * Requests go through a TripHelper, which answers through onNewTrip, onTripRequestFinished and
 * onTripError; failures become error-assistant hints whose buttons run the retry runnables.
 * onPause snapshots the inputs, and onResume compares against that snapshot to choose between
 * replaying stored trips and querying again.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.bar.MapBarController;
import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.common.sharing.SharingManager;
import com.ixvatro.common.ui.views.DateTimeActionBarView;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ErrorAssistant;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.TripCalculationException;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;
import com.ixvatro.efa.sharing.trips.TripChoiceDialog;
import com.ixvatro.efa.ui.views.trip.ConnectionView;
import com.ixvatro.efa.ui.views.trip.FavoriteConnectionListAdapter;
import com.ixvatro.efa.ui.views.trip.TimeLabelAxis;
import com.ixvatro.efa.ui.views.trip.TripGraphicalView;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.template.CreateDisruptionReport;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as listener for its own clicks, heartbeats, favourite toggles, trip results, map bar events
 * and place suggestions. The ValidFragment lint warning is suppressed because of the extra
 * constructor that takes a controller.
 */
@SuppressLint("ValidFragment")
public class TripOverviewFragment extends TripAbstractFragment implements View.OnClickListener,
														 MainLoop.HeartbeatListener, ConnectionView.ToggleFavoriteListener, TripHelper.TripListenerListener, MapBarController.MapBarStatusListener, OdvSuggestFragment.OdvSuggestSelectedListener {
						
	/**
	 * Used as this fragment's sectionTag, and stored as the "LastMajorTab" app preference on every
	 * pause.
	 */
	public static final String TAB_TAG = "trips";
	/**
	 * State names handed to StateManager; the "Trips." prefix of STATE_SHOW_TRIP_OVERVIEW is what
	 * onPrepareOptionsMenu checks before it offers sharing.
	 */
	private static final String STATE_ERROR_ASSISTANT = "TripOverviewFragment.ErrorAssistant";
	private static final String STATE_SHOW_TRIP_OVERVIEW = "TripOverviewFragment.Trips.Overview";
	private static final String STATE_ERROR_ASSISTANT_GPS = "TripOverviewFragment.ErrorAssistantGPS";
	private static final String STATE_SHOW_LAST_TRIPS = "TripOverviewFragment.Profile.LastTrips";
	
	
	/**
	 * Holds the per-trip views in LIST mode; the bar modes put them into horizontalScrollContent
	 * instead, and addTripView picks between the two.
	 */
	protected LinearLayout				contentList = null;
	private LinearLayout				scrollContent;
	private ListView					connectionList;
	private LinearLayout				header;
	private LinearLayout				viaHeader;
	private DateTimeActionBarView		dateTimeAction;
	private ImageButton					returnTripAction;
	private ImageButton					createDisruptionAction;
	private ImageButton					removeViaButton;
	/**
	 * Filled by reloadTripList with pinned favourites first, then the recent connections that are
	 * not favourites.
	 */
	private FavoriteConnectionListAdapter		profileTripListAdapter;
	private ScrollView					scrollView;
	private HorizontalScrollView			horizontalScrollView;
	private Button						earlierTrips;
	private Button						laterTrips;

	private ImageView					prevTripView;
	private ImageView					nextTripView;
	
	private RotateAnimation				rotateAnimation;
	
	private LinearLayout				hintView;
	private ImageView					hintImage;
	private TextView					hintText;
	private LinearLayout				hintCustomView;

	/**
	 * Set by onHeartbeat once the slow-server text is shown, and reset before each new request, so
	 * that text appears at most once per request.
	 */
	private boolean						isSlowServerHintShowing = false;

	/**
	 * Repeats the last request kind from tripCalculationMode: "first", "last", or a normal search
	 * for any other value. requestTrips itself resets the mode to "normal", so a retry after an
	 * earlier or later request starts a fresh normal search.
	 */
	private final Runnable reRequestTrip = new Runnable() {
		@Override
		public void run() {
			StateManager.getInstance().changeToState("TripOverviewFragment.ErrorAssistant.Retry");
			switchToTripDisplayMode();
			if(tripCalculationMode.equals("first")) {
				requestFirstTrip();
			} else if(tripCalculationMode.equals("last")) {
				requestLastTrip();
			} else {
				requestTrips();
			}
		}
	};

	/**
	 * Offered by handleTripRequestError only when the helper reports excluded means of transport.
	 * It records the connection as a recent trip and empties the local list before the helper
	 * repeats the search with all of them.
	 */
	private final Runnable reRequestTripWithAllMOTs = new Runnable() {
		@Override
		public void run() {
			switchToTripDisplayMode();
			StateManager.getInstance().changeToState("TripOverviewFragment.ErrorAssistant.RetryWithAllMOTs");
			showProgressDialog();
			Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
			Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
			List<ViaPoint> vias = getViaList();
			ProfileManager.getInstance(getActivity()).updateLastTrip(origin, destination, vias);
			String depOrArr = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
			if(depOrArr != null && depOrArr.equals("arr")) {
			}
			isSlowServerHintShowing = false;
			trips.clear();
			tripHelper.requestTripWithAllMOTs();
		}
	};

	/**
	 * Offered when a short walking time is set. It records the recent trip and resets the
	 * slow-server flag, then lets the helper repeat the search with longer walks.
	 */
	private final Runnable reRequestTripWithLongerWalks = new Runnable() {
		@Override
		public void run() {
			switchToTripDisplayMode();
			StateManager.getInstance().changeToState("TripOverviewFragment.ErrorAssistant.RetryWithLongerWalks");
			showProgressDialog();
			Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
			Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
			List<ViaPoint> vias = getViaList();
			ProfileManager.getInstance(getActivity()).updateLastTrip(origin, destination, vias);
			String depOrArr = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
			if(depOrArr != null && depOrArr.equals("arr")) {
			}
			isSlowServerHintShowing = false;
			tripHelper.requestTripWithLongerWalks();
		}
	};

	/**
	 * Offered when mobility options are enabled. It records the recent trip, then lets the helper
	 * repeat the search with those options dropped.
	 */
	private final Runnable reRequestTripWithoutMobilityRestrictions = new Runnable() {
		@Override
		public void run() {
			switchToTripDisplayMode();
			StateManager.getInstance().changeToState("TripOverviewFragment.ErrorAssistant.RetryWithoutMobilityRestrictions");
			showProgressDialog();
			Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
			Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
			List<ViaPoint> vias = getViaList();
			ProfileManager.getInstance(getActivity()).updateLastTrip(origin, destination, vias);
			String depOrArr = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
			isSlowServerHintShowing = false;
			tripHelper.requestTripWithoutMobilityOptions();
		}
	};

	/**
	 * Repeats the search through the helper's alternative-settings request, after recording the
	 * recent trip. onNewTrip later shows a toast when the helper reports which alternative setting
	 * produced results.
	 */
	private final Runnable reRequestWithDifferentSettings = new Runnable() {
		@Override
		public void run() {
			switchToTripDisplayMode();
			StateManager.getInstance().changeToState("TripOverviewFragment.ErrorAssistant.RetryWithDifferentSettings");
			showProgressDialog();
			Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
			Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
			List<ViaPoint> vias = getViaList();
			ProfileManager.getInstance(getActivity()).updateLastTrip(origin, destination, vias);
			isSlowServerHintShowing = false;
			tripHelper.requestTripsAndTryDifferentSettings();
		}
	};

	/**
	 * Shows the stored result for the current endpoints. DateTime is set to the time the stored
	 * result was computed, so the header's date and time match the trips shown. The mode goes back
	 * to "normal" and both the list and its views are emptied before the helper loads the stored
	 * trips.
	 */
	private final Runnable showLastCalculatedTrip = new Runnable() {
		@Override
		public void run() {
			Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
			Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
			refreshHeader();
			long stamp = tripHelper.getLastTripResultStamp(origin, destination);
			GlobalDataManager.getInstance().saveGlobalValue("DateTime", stamp);
			dateTimeAction.setDateTime(stamp, false);
			switchToTripDisplayMode();
			trips.clear();
			clearContent();
			tripCalculationMode = "normal";
			showProgressDialog();
			tripHelper.loadLastTripResults(origin, destination);
		}
	};

	/**
	 * The translation sets upAnim and downAnim are played when a connection is pinned or unpinned;
	 * when the move ends, reloadTripList rebuilds the list so the item shows in its new position.
	 */
	private ScaleAnimation				shrinkAnimation;
	private ScaleAnimation				growAnimation;
	private AnimationSet				upAnim;
	private AnimationSet				downAnim;

	
	/**
	 * Slide directions passed to showTripEvents by the click handlers and by onNewTrip.
	 */
	protected static final String SLIDE_LEFT = "LEFT";
	protected static final String SLIDE_RIGHT = "RIGHT";
	protected static final String SLIDE_NONE = "NONE";
	
	/**
	 * onPrepareOptionsMenu removes item ids 100 down to 0 before it rebuilds the menu, so any new
	 * id must stay inside that range or it will pile up.
	 */
	private static final int MENU_RESET_TRIP_SCREEN = 0;
	private static final int MENU_SHARE_TRIPS = 1;
	private static final int MENU_REFRESH = 2;
	private static final int MENU_DATETIME = 3;
	private static final int MENU_ONWARD_TRIP = 5;
	private static final int MENU_SAVE_TRIP = 6;
	private static final int MENU_SWITCH_TO_LIST_VIEW = 7;
	private static final int MENU_SWITCH_TO_GRAPHICAL_VIEW = 8;
	private static final int MENU_ADD_VIA = 9;
	private static final int MENU_FIRST_TRIP = 10;
	private static final int MENU_LAST_TRIP = 11;

	/**
	 * Created in onCreateView and stored under "TripHelper" on pause. onResume takes it back and
	 * points its listener at this instance, so a running request outlives a recreated view.
	 */
	private TripHelper					tripHelper = null;

	/**
	 * Ordered results of the current search. The list is emptied on pause, on each new request and
	 * in last-trips mode; onNewTrip adds to it through addOrdered.
	 */
	protected List<Trip>					trips = new ArrayList<Trip>();
	/**
	 * Profile trip-parameter string captured in onPause. onResume treats any difference from it,
	 * or no snapshot at all, as a changed profile.
	 */
	private String tripParameters;
	private LinearLayout horizontalScrollContent;
	private TimeLabelAxis horizontalScrollTimeline;
	private LinearLayout dateTimeView;
	/**
	 * Snapshots of "DateTime" and "DepartureOrArrivalTime" taken in onPause, compared in onResume
	 * to detect a changed request time.
	 */
	private Long dateTime;
	private String depOrArr;

	/**
	 * Used when the system recreates the fragment; onCreateView then takes the controller from the
	 * activity's static field.
	 */
	public TripOverviewFragment() {
		super();
		sectionTag = TripOverviewFragment.TAB_TAG;
		this.odvSuggestListener = this;
	}
	
	public TripOverviewFragment(MdvFragment.AppFragmentController appFragmentController) {
		super(appFragmentController);
		sectionTag = TripOverviewFragment.TAB_TAG;
		this.odvSuggestListener = this;
	}

	/**
	 * Inserts the trip in order, then rebuilds every trip view on the UI thread so the views
	 * follow the sorted order. Rebuilding is skipped while a walk-details request or a selection
	 * from before a refresh is pending, because onNewTrip opens trip details in those cases.
	 */
	protected synchronized void addOrdered(final Trip trip, final List<Trip> trips) {

		if("earlier".equalsIgnoreCase(tripCalculationMode) || "later".equalsIgnoreCase(tripCalculationMode)) {
			addTripToListOrdered(trip, trips, true);
		} else {
			addTripToListOrdered(trip, trips, true);
		}
		
		final Trip previousTrip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTripBeforeUpdate");
		if(GlobalDataManager.getInstance().getGlobalValue("AutomaticallyShowWalkDetails") == null && previousTrip == null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The result may arrive after the fragment was detached; the views are then
					// left alone.
					if(isAdded() == false) {
						return;
					}
					clearContent();
					
					for(int i = 0; i < trips.size(); i++) {
						Trip t = trips.get(i);
						View tv = generateTripView(t);
						addTripView(tv);
					}
					contentList.invalidate();
					
					// Bar modes depend on the time span of the whole list, so the scale is worked
					// out again after every insertion.
					if(ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL")
							|| ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL"))
								updateGraphicalTripOverViewScale();
					
				}
			});
		}
	}
	
	/**
	 * In bar modes horizontalScrollContent must exist, and onCreateView finds it only when the
	 * layout declares that id.
	 */
	protected void addTripView(View tv) {
		if(ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL")
				|| ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
			horizontalScrollContent.addView(tv);
			horizontalScrollContent.invalidate();
		} else {
			contentList.addView(tv);
			contentList.invalidate();
		}
	}
	
	
	/**
	 * Clears any earlier via and sets "ViaVisible", which makes checkIfTripRequestIsNecessary wait
	 * for a via. It then shows the recent-trips list so the user can pick the new point.
	 */
	protected void addVia() {
		viaHeader.setVisibility(View.VISIBLE);
		GlobalDataManager.getInstance().removeGlobalValue("Via");
		GlobalDataManager.getInstance().saveGlobalValue("ViaVisible", true);
		switchToLastTripsDisplayMode();
	}

	/**
	 * Requests only when a destination is set that is not of the current-position type, and, while
	 * the via row is active, a via is set too. The origin is not checked because requestTrips
	 * falls back to the current position. With a destination but "ViaVisible" set and no "Via",
	 * the recent-trips list is shown instead.
	 */
	protected void checkIfTripRequestIsNecessary() {
		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		Odv via = (Odv) GlobalDataManager.getInstance().getGlobalValue("Via");
		
		
		boolean destinationReady = destination != null  &&  destination.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION) == false;
		boolean viaReady = true;
		if (GlobalDataManager.getInstance().hasGlobalValue("ViaVisible")){
			viaReady = via != null;
		}
		
		if (destinationReady && viaReady){
			switchToTripDisplayMode();
			requestTrips();
		} else{
			switchToLastTripsDisplayMode();
		}
	}	

	/**
	 * runOnUiThread runs the removal at once when already on the UI thread and posts it otherwise,
	 * so a caller that adds views on the UI thread right after gets them on an empty container.
	 */
	protected void clearContent() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				contentList.removeAllViews();
				if (horizontalScrollContent != null) {
					horizontalScrollContent.removeAllViews();
				}
			}
		});

	}
	
	/**
	 * Hides the keyboard and shows the action icons of both inputs again. Exceptions are dropped,
	 * so calling this before the views or the activity exist has no effect.
	 */
	@Override
	public void closeSoftKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			originInput.setActionShown(true); 
			originInput.postInvalidate();
			
			destinationInput.setActionShown(true);
			destinationInput.postInvalidate();
		} catch(Exception ex) {}
	}
	
	/**
	 * Builds one clickable view per trip; a click opens its details sliding from the right. Bar
	 * modes build a TripGraphicalView placed against a reference time, and the list mode builds a
	 * TripView.
	 */
	protected View generateTripView(Trip trip) {
		FrameLayout layout;
		long refTime;
		// depending on the chosen overview mode, a timeline view or a trip view is shown
		if(ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL")
				|| ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
			
			// The reference time is the chosen "DateTime" if set, otherwise the first trip's real
			// departure time, otherwise now. updateGraphicalTripOverViewScale later replaces it.
			refTime = DateTimeHelper.now();
			if(trips.size() > 0) {
				refTime = trips.get(0).getOrigin().getRealTime();
			}
			
			if(GlobalDataManager.getInstance().hasGlobalValue("DateTime")) {
				refTime = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
			}
			
			TripGraphicalView view = new TripGraphicalView(getActivity());
			layout = view;
			view.setTrip(trip);
			view.setReferenceTime(refTime);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TripGraphicalView tv = (TripGraphicalView) v;
					Trip trip = tv.getTrip();
					showTripEvents(trip, TripOverviewFragment.SLIDE_RIGHT);
					}
				});
		} else {
			TripView view = new TripView(getActivity());
			layout = view;
			view.setTrip(trip);
			view.setPadding(5, 0, 5, 10);
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTripEvents(((TripView)v).getTrip(), TripOverviewFragment.SLIDE_RIGHT);
					}
				});
		}
		return layout;
	}
	
	/**
	 * Builds at most one ViaPoint, from "Via", with "ViaDwellTime" as its interchange duration or
	 * 0 when unset. For example, a via with dwell time 5 gives a one-element list with duration 5.
	 * Without a via the list is empty.
	 */
	protected List<ViaPoint> getViaList() {
		List<ViaPoint> vias = new ArrayList<ViaPoint>();
		if(GlobalDataManager.getInstance().hasGlobalValue("Via")) {
			ViaPoint via = new ViaPoint((Odv)GlobalDataManager.getInstance().getGlobalValue("Via"));
			
			int dwellTime = 0;
			if(GlobalDataManager.getInstance().hasGlobalValue("ViaDwellTime")) {
				dwellTime = (Integer)GlobalDataManager.getInstance().getGlobalValue("ViaDwellTime");
			}
			via.setInterchangeDuration(dwellTime);
			vias.add(via);
		}
	
		return vias;
	}
	
	/**
	 * Back from an input or profile state returns to the trip overview when both endpoints are
	 * set, and otherwise clears the inputs and shows recent trips. Back from the overview also
	 * clears the inputs. Any other state returns false, so the caller handles back.
	 */
	@Override
	public boolean goToPreviousState() {
		boolean handled = false;
		
		if(state.startsWith("TripOverviewFragment.Input") || state.startsWith("TripOverviewFragment.Profile.Origin") 
				|| state.startsWith("TripOverviewFragment.Profile.Destiantion")) {
			
			if(GlobalDataManager.getInstance().getGlobalValue("Origin") != null && GlobalDataManager.getInstance().getGlobalValue("Destination") != null) {
				originInput.setText(((Odv)GlobalDataManager.getInstance().getGlobalValue("Origin")).getFullName());
				destinationInput.setText(((Odv)GlobalDataManager.getInstance().getGlobalValue("Destination")).getFullName());
				showTripOverview();
			} else {
				resetInput();
				switchToLastTripsDisplayMode();
			}
			handled = true;
		} else if(state.equals(TripOverviewFragment.STATE_SHOW_TRIP_OVERVIEW)) {
			resetInput();
			switchToLastTripsDisplayMode();
			handled = true;
		}
		
		return handled;
	}
	
	/**
	 * The location-settings button is offered only when there is no fix, or either coordinate is
	 * -1. A fix that exists gets the "outside of map area" text with no buttons.
	 */
	protected void handleCurrentPositionErrors() {
			
		StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT_GPS);
		
		ArrayList<String> actionLabels = new ArrayList<String>();
		ArrayList<Runnable> actions = new ArrayList<Runnable>();
		
		Location currentLoc = GlobalDataManager.getInstance().getCurrentLocation();
		if(currentLoc == null || currentLoc.getLatitude() == -1 || currentLoc.getLongitude() == -1) {
			actionLabels.add(I18n.get("ShowGPSSettings"));
			actions.add(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					getActivity().startActivity(intent);
				}
			});
			
			View v = ErrorAssistant.generateErrorAssistantView(getActivity(), 
					I18n.get("Error_GPS.Header"),
					I18n.get("Error_GPSDisabled.Description"), 
					actionLabels, 
					actions);
			showHint(v);
		} else {
			View v = ErrorAssistant.generateErrorAssistantView(getActivity(), 
					I18n.get("Error_GPS.Header"),
					I18n.get("Error_GPSOutsideOfMapArea.Description"), 
					actionLabels, 
					actions);
			showHint(v);
		}
	}

	
	
	/**
	 * Maps the error code to an assistant view: 0 means no trips, -2 no server connection, -4 a
	 * parse error, -3 or 400–499 the 4xx text, 500 and up the 5xx text; any other code gets plain
	 * text. For example 404 takes the 4xx branch. "Retry" is always the first button.
	 */
	protected void handleTripRequestError(int errorCode) {

		StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT);
		
		try {
			if(errorCode == 0) {
				ArrayList<String> actionLabels = new ArrayList<String>();
				ArrayList<Runnable> actions = new ArrayList<Runnable>();
				
				String description = I18n.get("Error_NoTrips.Description");
				
				actionLabels.add(I18n.get("Retry"));
				actions.add(reRequestTrip);
				
				// Only one relaxation is offered, in this order: excluded means of transport, then
				// mobility options, then short walk duration. The description changes to match the
				// chosen option.
				if(tripHelper.areMOTsExcluded()) {
					actionLabels.add(I18n.get("RetryWithAllMOTs"));
					actions.add(reRequestTripWithAllMOTs);
					description = I18n.get("Error_NoTrips.MOTsRestrictedDescription");
				} 
				else if(tripHelper.areMobilityOptionsEnabled()) {
					actionLabels.add(I18n.get("RetryWithoutMobilityRestrictions"));
					actions.add(reRequestTripWithoutMobilityRestrictions);
					description = I18n.get("Error_NoTrips.MobilityRestrictionsDescription");
				}
				else if(tripHelper.isShortWalkDurationSet()) 
				{
					actionLabels.add(I18n.get("RetryWithLongerWalk"));
					actions.add(reRequestTripWithLongerWalks);
					description = I18n.get("Error_NoTrips.ShortWalkDurationDescription");
				}
				
				View v = ErrorAssistant.generateErrorAssistantView(getActivity(), 
						I18n.get("Error_NoTrips.Header"),
						description, 
						actionLabels, 
						actions);
				showHint(v);
				
			} else if(errorCode == -2) {
				ArrayList<String> actionLabels = new ArrayList<String>();
				ArrayList<Runnable> actions = new ArrayList<Runnable>();
				actionLabels.add(I18n.get("Retry"));
				actions.add(reRequestTrip);
				Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
				Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
				long stamp = tripHelper.getLastTripResultStamp(origin, destination);
				
				// The stored-result button appears only when a result is stored for these
				// endpoints. Its label adds the date and time that result was computed, formatted
				// with the app's date and time format strings.
				if(tripHelper.isLastResultStored(origin, destination)) {
					actionLabels.add(I18n.get("ShowLastResult") + " (" + DateTimeHelper.getDateString(stamp, getActivity().getString(R.string.dateformat), false) + " " + DateTimeHelper.getTimeString(stamp, getActivity().getString(R.string.timeformat)) + ")");
					actions.add(showLastCalculatedTrip);
				}
				
				View v = ErrorAssistant.generateErrorAssistantView(getActivity(),
						I18n.get("Error_NoConnectionToServer.Header"),
						I18n.get("Error_NoConnectionToServer.Description"), 
						actionLabels, 
						actions);
				showHint(v);				
			} 
			else if(errorCode == -4) {
				ArrayList<String> actionLabels = new ArrayList<String>();
				ArrayList<Runnable> actions = new ArrayList<Runnable>();
				actionLabels.add(I18n.get("Retry"));
				actions.add(reRequestTrip);
				
				// Parse errors also offer an email report to customer service with the request
				// details.
				actionLabels.add(I18n.get("ContactCustomerService"));
				actions.add(new Runnable(){
					@Override
					public void run() {
						sendParsingErrorReporToCustomerService();
					}});
				
				View v = ErrorAssistant.generateErrorAssistantView(getActivity(), 
						I18n.get("Error_Parsing.Header"),
						I18n.get("Error_Parsing.Description"), 
						actionLabels, 
						actions);
				showHint(v);
			} else if(errorCode == -3 || (errorCode >= 400 && errorCode < 500)) {
				ArrayList<String> actionLabels = new ArrayList<String>();
				ArrayList<Runnable> actions = new ArrayList<Runnable>();
				actionLabels.add(I18n.get("Retry"));
				actions.add(reRequestTrip);
				Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
				Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
				long stamp = tripHelper.getLastTripResultStamp(origin, destination);
				if(tripHelper.isLastResultStored(origin, destination)) {
					actionLabels.add(I18n.get("ShowLastResult") + " (" + DateTimeHelper.getDateString(stamp, getActivity().getString(R.string.dateformat), false) + " " + DateTimeHelper.getTimeString(stamp, getActivity().getString(R.string.timeformat)) + ")");
					actions.add(showLastCalculatedTrip);
				}
				View v = ErrorAssistant.generateErrorAssistantView(getActivity(), 
						I18n.get("Error_Http4xx.Header"),
						I18n.get("Error_Http4xx.Description"), 
						actionLabels, 
						actions);
				showHint(v);
			} else if(errorCode >= 500) {
				ArrayList<String> actionLabels = new ArrayList<String>();
				ArrayList<Runnable> actions = new ArrayList<Runnable>();
				actionLabels.add(I18n.get("Retry"));
				actions.add(reRequestTrip);
				Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
				Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
				long stamp = tripHelper.getLastTripResultStamp(origin, destination);
				if(tripHelper.isLastResultStored(origin, destination)) {
					actionLabels.add(I18n.get("ShowLastResult") + " (" + DateTimeHelper.getDateString(stamp, getActivity().getString(R.string.dateformat), false) + " " + DateTimeHelper.getTimeString(stamp, getActivity().getString(R.string.timeformat)) + ")");
					actions.add(showLastCalculatedTrip);
				}
				
				View v = ErrorAssistant.generateErrorAssistantView(getActivity(), 
						I18n.get("Error_Http5xx.Header"),
						I18n.get("Error_Http5xx.Description"), 
						actionLabels, 
						actions);
				showHint(v);
			} else {
				showHint("Unknown error code: " + errorCode);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The via row is hidden together with the main header.
	 */
	@Override
	public void hideHeader() {
		super.hideHeader();
		header.setVisibility(View.GONE);
		viaHeader.setVisibility(View.GONE);
	}
	
	/**
	 * Built in initAnimations: the content moves in from one full width to the right or to the
	 * left over 500 ms.
	 */
	private AnimationSet slideLeftAnimation;
	private AnimationSet slideRightAnimation;

	protected void initAnimations() {
		slideRightAnimation = new AnimationSet(true);
		Animation slideRightTranslation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		slideRightTranslation.setDuration(500);
		slideRightAnimation.addAnimation(slideRightTranslation);
		
		slideLeftAnimation = new AnimationSet(true);
		Animation slideLeftTranslation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		slideLeftTranslation.setDuration(500);
		slideLeftAnimation.addAnimation(slideLeftTranslation);
		
		// A full turn about the view's centre lasting 1 ms with no repeats.
		rotateAnimation = new RotateAnimation(  0, 360, Animation.RELATIVE_TO_SELF, 0.5f,  Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(1);
		rotateAnimation.setRepeatCount(0);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		
		// Vertical scale between full height and zero over 300 ms; with no pivot given, the
		// scaling is anchored at the top edge.
		shrinkAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f	);
		shrinkAnimation.setDuration(300);
		
		growAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
		growAnimation.setDuration(300);

		// Moves the row up 75 px while fading out; onAnimationEnd reloads the list so the pinned
		// row shows at its new place.
		Animation up = new TranslateAnimation(0f, 0f, 0f, -75f);
		up.setDuration(300);
		up.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				reloadTripList();
			}
		});
		// Mirror of up, moving the row down 75 px, used when a favourite is unpinned.
		Animation down = new TranslateAnimation(0f, 0f, 0f, 75f);
		down.setDuration(300);
		down.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				reloadTripList();
			}
		});
		// The one fade is added to both sets, so pinning and unpinning fade out the same way over
		// 300 ms.
		Animation fade = new AlphaAnimation(1f,0f);
		fade.setDuration(300);

		// Passing false lets each child keep its own interpolator.
		upAnim = new AnimationSet(false);
		upAnim.addAnimation(up);
		upAnim.addAnimation(fade);
		downAnim = new AnimationSet(false);
		downAnim.addAnimation(down);
		downAnim.addAnimation(fade);
	}
	
	/**
	 * Loads the clicked connection and requests its trips.
	 */
	@Override
	public void onClick(View v) {
		// Copies the connection's endpoints into the globals. If it has vias, only the first one
		// and its dwell time are taken; otherwise any via is removed. The method then decides
		// whether to request.
		if(v instanceof ConnectionView)	{
			ConnectionView cv = (ConnectionView)v;
			Connection conn = cv.getConnection();
			GlobalDataManager.getInstance().saveGlobalValue("Origin", conn.getOrigin());
			GlobalDataManager.getInstance().saveGlobalValue("Destination", conn.getDestination());
			
			if (conn.getVias() != null && conn.getVias().size() > 0){
				addVia();
				ViaPoint via = conn.getVias().get(0);
				GlobalDataManager.getInstance().saveGlobalValue("Via",via.getPoint());
				GlobalDataManager.getInstance().saveGlobalValue("ViaDwellTime",via.getInterchangeDuration());
			}
			else{
				removeVia();
			}
			refreshHeader();
			switchToTripDisplayMode();
			checkIfTripRequestIsNecessary();
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
		
		// Fragments created through the no-arg constructor have no controller, so the activity's
		// static one is used.
		if(getAppFragmentController() == null) {
			setAppFragmentController(Companion3SidebarActivity.appFragmentController);
		}
		// The list until the user picks another view; the trip views read it unguarded.
		if(!ProfileManager.getInstance().hasAppPreference("TripOverViewMode")) {
			ProfileManager.getInstance().setAppPreference("TripOverViewMode", "LIST");
		}

		// Inflated without a parent; padding and orientation are then set in code.
		rootView = (LinearLayout)inflater.inflate(R.layout.fragment_trip_overview, null);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(5,5,5,5);
		
		
		scrollView = (ScrollView)rootView.findViewById(R.id.scroll_view);
		scrollContent = (LinearLayout)rootView.findViewById(R.id.scroll_content);
		contentList = (LinearLayout)rootView.findViewById(R.id.content_list);
		header = (LinearLayout)rootView.findViewById(R.id.trip_header);
		viaHeader = (LinearLayout)rootView.findViewById(R.id.via_header);
		/* horizontal GraphicalView */
		int resID = getResources().getIdentifier("horizontal_scroll_view", "id", getActivity().getPackageName());
		if(resID > 0) {
			horizontalScrollView = (HorizontalScrollView)rootView.findViewById(resID);
			
		}
		
		resID = getResources().getIdentifier("horizontal_scroll_content_list", "id", getActivity().getPackageName());
		if(resID > 0) {
			horizontalScrollContent = (LinearLayout)rootView.findViewById(resID);
			// The orientation depends on the current mode and needs horizontalScrollContent, so it
			// is set as soon as that view is found.
			updateGraphicalTripViewModeOrientation();
		}
		resID = getResources().getIdentifier("horizontal_scroll_timeline", "id", getActivity().getPackageName());
		if(resID > 0) {
			horizontalScrollTimeline = (TimeLabelAxis)rootView.findViewById(resID);
		} 
		
		createChangedSettingsLayout();

		// Created before any control that can start a request. The application context is passed,
		// and this fragment becomes its listener.
		tripHelper = new TripHelper(getActivity().getApplicationContext(), this);
		tripHelper.setFirstLastTreatedDifferently(false);
		
		returnTripAction = (ImageButton)rootView.findViewById(R.id.return_trip_button);
		// Swaps origin and destination through the submit methods, then runs the same check as any
		// other change of endpoints.
		returnTripAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StateManager.getInstance().trackEvent("TripFragment", "Buttons", "ReturnTrip", 1);
				Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
				Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
				submitOrigin(destination);
				submitDestination(origin);
				checkIfTripRequestIsNecessary();
			}
		});
		
		// Opens the disruption report screen. The button is built in code with the application
		// context.
		createDisruptionAction = new ImageButton(getActivity().getApplicationContext());
		createDisruptionAction.setImageResource(R.drawable.compose);
		createDisruptionAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity().getApplicationContext(), CreateDisruptionReport.class);
				getActivity().startActivity(intent);
			}
		});
		

		// A tap asks the controller to show the date and time dialog; showLastCalculatedTrip and
		// the long-press menu also set its value.
		dateTimeAction = new DateTimeActionBarView(getActivity().getApplicationContext());
		dateTimeAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Command cmd = new Command("COMMAND_SHOW_DATE_TIME_DIALOG");
				getAppFragmentController().onCommandTriggered(TripOverviewFragment.this, cmd);
			}
		});

		setUpHeader();

		connectionList = (ListView)rootView.findViewById(R.id.connection_list);
		// A transparent cache colour hint keeps the list background from turning dark while it
		// scrolls.
		connectionList.setCacheColorHint(0x00000000);
		profileTripListAdapter = new FavoriteConnectionListAdapter(getActivity());
		profileTripListAdapter.setViewOnClickListener(this);
		profileTripListAdapter.setToggleFavoriteLsitener(this);
		
		String earlier = I18n.get("Earlier"); 
		
		earlierTrips = (Button)rootView.findViewById(R.id.earlier_trips_button);
		earlierTrips.setText(earlier);
		earlierTrips.setBackgroundDrawable(null);
		// With a label the up arrow sits above the text. With an empty or missing label it is
		// drawn at the bottom.
		if(earlier != null && earlier.length() > 0) {
			earlierTrips.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.arrows_up, 0, 0);
		} else {
			earlierTrips.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrows_up);
		}
		earlierTrips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestEarlierTrips();
			}
		});
		
		String later = I18n.get("Later");
		
		laterTrips = (Button)rootView.findViewById(R.id.later_trips_button);
		laterTrips.setText(later);
		laterTrips.setBackgroundDrawable(null);
		// With a label the down arrow sits below the text. With an empty or missing label it is
		// drawn at the top.
		if(later != null && later.length() > 0) {
			laterTrips.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrows_down);
		} else {
			laterTrips.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.arrows_down, 0, 0);
		}
		laterTrips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLaterTrips();				
			}
		});
		
		hintView = (LinearLayout)rootView.findViewById(R.id.hint_view);
		hintText = (TextView)rootView.findViewById(R.id.hint_text);
		hintImage = (ImageView)rootView.findViewById(R.id.hint_image);
		hintCustomView = (LinearLayout)rootView.findViewById(R.id.hint_custom_view);
			
		// -1 keeps TripView's default. Any other value replaces the static limit, which affects
		// every TripView in the app.
		if(AppConfig.getInstance().TripCalculation_TripOverviewMotCharacterNum != -1) {
			TripView.MAX_MOT_DESCRIPTION_LENGTH = AppConfig.getInstance().TripCalculation_TripOverviewMotCharacterNum;	
		}
		
		initAnimations();
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Resetting the mode keeps a recreated view from scrolling or retrying as if it were still
		// in an earlier, later, first or last request.
		tripCalculationMode = "normal";
	}

	/**
	 * Shows the slow-server text when a request is still running, no trip has come in and the last
	 * server contact is more than 10000 ms old. For example, at 12000 ms with no trips the text
	 * appears once. In bar modes each heartbeat recomputes the scale without moving the scroll
	 * position.
	 */
	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		if(tripHelper.isRequestRunning()) {
			long diff = System.currentTimeMillis() - tripHelper.getLastServerContact();
			if(isSlowServerHintShowing == false 
					&& trips.size() == 0 
					&& tripHelper.isRequestRunning()
					&& diff > 10000) {
				isSlowServerHintShowing = true;
				showProgressDialog(I18n.get("Error_ServerSlowToRespond"));
			}
		}
		if(ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL")
				|| ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 updateGraphicalTripOverViewScale(false);
				}
			});
		}
	}

	/**
	 * Builds a long-press menu: Rename for favourites, Delete, and ShowLastResult when a stored
	 * result exists. The title is the label when it is not empty, otherwise "origin -
	 * destination", with the current-location origin shown by its translated name.
	 */
	@Override
	public void onLongPressed(ConnectionView v) {
		final FavoriteConnection conn = (FavoriteConnection) v.getConnection();
		
		final ArrayList<String> itemLabels = new ArrayList<String>();
		final ArrayList<String> commands = new ArrayList<String>();

		String connectionLabel = "";
		
		if(conn.getOrigin().getType().equals(Odv.TYPE_ODV_CURRENT_POSITION) && conn.getOrigin().getName().equals("CurrentLocation")) {
			connectionLabel += I18n.get("CurrentLocation");
		} else {
			connectionLabel += conn.getOrigin().getName();
		}
		connectionLabel += " - " + conn.getDestination().getName();
		
		if(conn instanceof FavoriteConnection)
		{
			itemLabels.add(I18n.get("Rename"));
			commands.add("RenameConnection");
			
			if(conn.getLabel().length() > 0) {
				connectionLabel = conn.getLabel();
			}
		}
		itemLabels.add(I18n.get("Delete"));
		commands.add("DeleteConnection");
	
		// -1 from the helper means no result is stored for this pair, so the menu item is left
		// out.
		final long stamp = tripHelper.getLastTripResultStamp(conn.getOrigin(), conn.getDestination());
		if(stamp != -1) {
			itemLabels.add(I18n.get("ShowLastResult"));
			commands.add("ShowLastResult");
		}
		
		showDialogChoice(connectionLabel, itemLabels, commands, new MdvTabActivity.DialogResponseListener() {
			
			@Override
			public void onItemSelected(String chosenCommand) {
				if(chosenCommand.equals("DeleteConnection")) {
					
					// Delete removes the connection from favourites if it is one, and always from
					// recent trips, then rebuilds the list.
					if(ProfileManager.getInstance().isFavoriteTrip(conn))
					{
						ProfileManager.getInstance().removeFavoriteTrips(conn);
					}
					ProfileManager.getInstance().removeLastTrips(conn);
					reloadTripList();
				} 
				else if(chosenCommand.equals("ShowLastResult")) {
					// The endpoints and time are set first because the runnable reads them from
					// the globals. It runs directly on this thread.
					GlobalDataManager.getInstance().saveGlobalValue("Origin", conn.getOrigin());
					GlobalDataManager.getInstance().saveGlobalValue("Destination", conn.getDestination());
					
					GlobalDataManager.getInstance().saveGlobalValue("DateTime", stamp);
					dateTimeAction.setDateTime(stamp, false);
					showLastCalculatedTrip.run();
				}
				else if(chosenCommand.equals("RenameConnection")) {
					showRenameDialog(conn);
				}
			}
			
			@Override
			public void onCancel() { }
		});
		
	}

	@Override
	public void onMapMaximized(MapBarController controller) {
	}

	@Override
	public void onMapMinimized(MapBarController controller) {
	}

	/**
	 * Called once per trip by the helper. Ignored once the fragment has no activity. Everything
	 * that touches views goes through runOnUiThread.
	 */
	@Override
	public void onNewTrip(final Trip trip) {
		if(getActivity() != null	)	{
			
			final Object showWalkDetails = GlobalDataManager.getInstance().getGlobalValue("AutomaticallyShowWalkDetails");
			final Trip previouslySelectedTrip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTripBeforeUpdate");
			
			// Checked before addOrdered adds this trip, so this branch runs only for the first
			// trip of a result. It hides the progress and shows the earlier and later buttons that
			// requestTrips had hidden.
			if(trips.size() == 0) {
				hideProgressDialog();
				
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						updateActionBar();
						scrollContent.scrollTo(0, 0);
						earlierTrips.setVisibility(View.VISIBLE);
						laterTrips.setVisibility(View.VISIBLE);
						
					}
				});
				if(showWalkDetails == null && previouslySelectedTrip == null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A non-null alternatives mode means the helper had to change settings
							// to find trips; the toast tells the user which setting.
							if(tripHelper.getSettingsAlternativesMode() != null) {
								String text = I18n.get("SettingAlternativesFound." + tripHelper.getSettingsAlternativesMode());
								Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
				
			} else {
				// In earlier, later, first or last mode, a hint view left in the list is removed
				// once more trips arrive.
				if(tripCalculationMode.equals("normal") == false)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							contentList.removeView(hintView);
						}
					});
			}
			
			// A walk-details request opens the first walking trip straight away with its events
			// maximized.
			if(showWalkDetails != null && trip.isWalk()) {
				GlobalDataManager.getInstance().saveGlobalValue("MaximizeChildTripEvents", true);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showTripEvents(trip, SLIDE_NONE);
					}
				});
			}
			
			// After a refresh the trip that was selected before opens again once an equal trip
			// comes back.
			if(previouslySelectedTrip != null) {
				if(trip.equals(previouslySelectedTrip)) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showTripEvents(trip, SLIDE_NONE);
						}
					});
				}
			}
			
			addOrdered(trip, trips);

		}
	}

	@Override
	public void onOdvSuggestClosedWithoutResult() {
		// The suggestion screen closed without a choice, so this fragment is brought back
		// unchanged.
		bringMyselfToForeground();
	}
	
	@Override
	public void onOdvSuggestDwellTimeChanged(int dwellTime) {
		// "ForceRecalculation" makes the next onResume query again even when the via itself did
		// not change.
		GlobalDataManager.getInstance().saveGlobalValue("ViaDwellTime", dwellTime);
		GlobalDataManager.getInstance().saveGlobalValue("ForceRecalculation", true);
	}
	
	@Override
	public void onOdvSuggestSelection(final Odv selectedOdv, final String usage) {
		// usage tells which input the suggestion was opened for; any other value changes nothing.
		// The selected trip is cleared because the route may have changed.
		if(usage.equals("origin")) {
			submitOrigin(selectedOdv);
		} else if(usage.equals("destination")) {
			submitDestination(selectedOdv);
		} else if (usage.equals("via")){
			submitVia(selectedOdv);
		}
		GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
		bringMyselfToForeground();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The reset check is not part of the else-if chain, so id 0 also reaches the last branch
		// and is passed to the superclass.
		boolean handled = true;
		
		if(item.getItemId() == MENU_RESET_TRIP_SCREEN) {
			resetInput();
		}
		
		if(item.getItemId() == MENU_REFRESH) {
			StateManager.getInstance().trackEvent("TripFragment", "ActionBarActions", "Refresh", 1);
			Odv dest = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
			if(dest != null) {
				// The current selection is kept as "SelectedTripBeforeUpdate" so onNewTrip can
				// reopen it when the refreshed results contain the same trip.
				if(GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip")) {
					Trip selected = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
					GlobalDataManager.getInstance().saveGlobalValue("SelectedTripBeforeUpdate", selected);
				}
				switchToTripDisplayMode();
				requestTrips();
			} else {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity().getApplicationContext(), I18n.get("NoDestinationGiven"), Toast.LENGTH_SHORT).show();
					}
				});
				
			}
		}
		
		else if (item.getItemId() == MENU_SHARE_TRIPS){
			// Lists the sharing providers by label. After a choice a trip picker opens, allowing
			// several trips if the provider supports them. A toast then reports whether sharing
			// worked.
			SharingManager sharing = new SharingManager(getActivity());
			final ArrayList<ShareableTripProvider> providers = sharing.getSharableTripProviders();
			final ArrayList<String> itemLabels = new ArrayList<String>();
			final ArrayList<String> commands = new ArrayList<String>();

			for (ShareableContentProvider provider : providers){
				itemLabels.add(I18n.get(provider.getLabel()));
				commands.add(provider.getLabel());
			}
			
			showDialogChoice(I18n.get("ShareHow?"), itemLabels, commands, new MdvTabActivity.DialogResponseListener() {
				
				@Override
				public void onItemSelected(String chosenCommand) {
					for(final ShareableTripProvider provider : providers) {
						String providerLabel = provider.getLabel();
						
						if(chosenCommand.equals(providerLabel)){
							final TripChoiceDialog dialog = new TripChoiceDialog(getActivity());
							dialog.setMultipleChoice(provider.areMultipleTripsSupported());
							dialog.setSelectionListener(new TripChoiceDialog.TripSelectionListener(){

								@Override
								public void onTripsSelected(List<Trip> trips) {
									provider.setTrips(trips);
									if (provider.share()){
										Toast.makeText(getActivity(), "Success", Toast.LENGTH_SHORT).show();
									}
									else{
										Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
									}
									dialog.dismiss();
								}

								@Override
								public void onTripSelectionCanceled() {}});
							dialog.show();
							break;
						}
					} 
				}
				@Override
				public void onCancel() {}
			});
		}
		else if(item.getItemId() == MENU_DATETIME) {
			Command cmd = new Command("COMMAND_SHOW_DATE_TIME_DIALOG");
			getAppFragmentController().onCommandTriggered(this, cmd);
		} 
		else {
			if (item.getItemId() == MENU_ONWARD_TRIP){
				// Onward trip: the old destination becomes the origin, the destination and via are
				// cleared, and the recent-trips list is shown for the next choice.
				Odv dest = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
				submitDestination(null);
				submitOrigin(dest);
				removeVia();
				switchToLastTripsDisplayMode();
			}
			if (item.getItemId() == MENU_ADD_VIA){
				addVia();
			}
			if(item.getItemId() == MENU_SAVE_TRIP) {
				if(tripHelper.saveConnectionTripResults(getActivity())) {
					Toast.makeText(getActivity(), I18n.get("Offline.SavedTrip.Success"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), I18n.get("Offline.SavedTrip.Error"), Toast.LENGTH_SHORT).show();
				}
			}

			if(item.getItemId() == MENU_SWITCH_TO_GRAPHICAL_VIEW) {
				// After storing the new mode, calling onPause then onResume rebuilds the screen:
				// onPause empties the list and onResume replays the stored "Trips" when nothing
				// else changed.
				ProfileManager.getInstance().setAppPreference("TripOverViewMode", "BAR_VERTICAL");
				updateGraphicalTripViewModeOrientation();
				this.onPause();
				this.onResume();
			}
			if(item.getItemId() == MENU_SWITCH_TO_LIST_VIEW) {
				ProfileManager.getInstance().setAppPreference("TripOverViewMode", "LIST");
				this.onPause();
				this.onResume();
			}
			
			if (item.getItemId() == MENU_FIRST_TRIP){
				requestFirstTrip();
			}
			if (item.getItemId() == MENU_LAST_TRIP){
				requestLastTrip();
			}
			
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause() {
		
		super.onPause();
		// Snapshot of the inputs that onResume compares against to decide whether the shown trips
		// are still valid.
		origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		via = (Odv)GlobalDataManager.getInstance().getGlobalValue("Via");
		dateTime = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
		depOrArr = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
		tripParameters = ProfileManager.getInstance().getTripParameterString();
		ProfileManager.getInstance().setAppPreference("LastMajorTab", TripOverviewFragment.TAB_TAG);
		// Emptying the list makes onResume either replay the stored "Trips" or request again.
		trips.clear();
		GlobalDataManager.getInstance().saveGlobalValue("TripHelper", tripHelper);

	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clears every id from 100 down to 0 so that calling this again does not duplicate items.
		for(int i = 100; i >= 0; i--) {
			menu.removeItem(i);
		}
		
		menu.add(1, MENU_REFRESH, 1, this.getString(R.string.refresh)).setIcon(R.drawable.refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		// "New" is offered only while at least one endpoint is set.
		if(origin != null || destination != null) {
			menu.add(0, MENU_RESET_TRIP_SCREEN, 0, I18n.get("New")).setIcon(R.drawable.compose).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		
		if (AppConfig.getInstance().TripCalculation_ViaEnabled ){
			
			// "Add via" is offered only while the via row is hidden.
			if (viaHeader.getVisibility() == View.GONE){
				menu.add(3, MENU_ADD_VIA, 3, I18n.get("AddVia")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		
		
		Odv dest = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		if (AppConfig.getInstance().TripCalculation_OnwardTripEnabled && dest != null){
			menu.add(3, MENU_ONWARD_TRIP, 3, I18n.get("CalculateOnwardTrip")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		
		if (AppConfig.getInstance().TripCalculation_FirstLastEnabled  ){
			// First, last, share and save need at least one trip; sharing also needs a
			// "TripOverviewFragment.Trips." state.
			if (trips.size() > 0){
				menu.add(3, MENU_FIRST_TRIP, 3, I18n.get("FirstLastTripBlock.FirstTrip")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(3, MENU_LAST_TRIP, 3, I18n.get("FirstLastTripBlock.LastTrip")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		
		if(state.startsWith("TripOverviewFragment.Trips.")) {
			if(trips.size() > 0) {
				menu.add(3, MENU_SHARE_TRIPS, 3, I18n.get("Share")).setIcon(R.drawable.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		
		if(AppConfig.getInstance().TripCalculation_OfflineTripsEnabled) {
			if(trips.size() > 0) {
				menu.add(3, MENU_SAVE_TRIP, 3, I18n.get("Offline.SaveTrip")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		
		// Offers a switch to each configured mode except the current one. For example, modes LIST
		// and BAR_VERTICAL while in LIST add only the graphical switch. Both bar modes share one
		// item, which sets BAR_VERTICAL.
		if(AppConfig.getInstance().TripOverview_ViewModes.length > 1)
		{
			if(state.startsWith("TripOverviewFragment.Trips.Overview")) {
				String current = ProfileManager.getInstance().getAppPreference("TripOverViewMode");
				for (String mode : AppConfig.getInstance().TripOverview_ViewModes){
					if (mode.equals(current))
						continue;
					if(mode.equals("LIST")) {
						menu.add(3, MENU_SWITCH_TO_LIST_VIEW, 3, I18n.get("TripOverView.ListView")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
					} else if(mode.equals("BAR_HORIZONTAL") || mode.equals("BAR_VERTICAL")) {
						menu.add(3, MENU_SWITCH_TO_GRAPHICAL_VIEW, 3, I18n.get("TripOverView.HorizontalBarView")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
					}
				}

			}
		}

		// Kept in a field so refreshDateTimeMenuItem can replace its action view later.
		dateTimeMenuItem = menu.add(1, MENU_DATETIME, 3,
				I18n.get("ChangeDateTime"));
		dateTimeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		refreshDateTimeMenuItem();
	}
	
	private MenuItem dateTimeMenuItem;
	
	@Override
	public void onResume() {
		super.onResume();
		// Takes back the helper stored by onPause and points its callbacks at this instance.
		if(GlobalDataManager.getInstance().hasGlobalValue("TripHelper")) {
			tripHelper = (TripHelper)GlobalDataManager.getInstance().getGlobalValue("TripHelper");
			tripHelper.setListener(this);
		}
		if(AppConfig.getInstance().Trips_SuppressDepArrChoice) {
			GlobalDataManager.getInstance().saveGlobalValue("DateTimeSupressDepArr", true);
		} else {
			GlobalDataManager.getInstance().saveGlobalValue("DateTimeSupressDepArr", false);
		}
		refreshHeader();

		refreshDateTimeMenuItem();
		
		String tripResponse = (String)GlobalDataManager.getInstance().getGlobalValue("BeamedTripResponse");
		
		// A "BeamedTripResponse" is shown directly, and none of the changed-input checks below
		// run.
		if(tripResponse != null) {
			showTripOverview(tripResponse);
		} else {
		
			Odv origin = null;
			Odv destination = null;
			Odv via = null;
			
			// Choices handed over by the suggestion screen are one-shot keys, so each is removed
			// once used. Choosing the current location wins over a suggested origin.
			if(GlobalDataManager.getInstance().getGlobalValue("OdvSuggestCurrentLocationSelected") != null) {
				GlobalDataManager.getInstance().removeGlobalValue("OdvSuggestCurrentLocationSelected");
				setOriginToCurrentPosition();
			} else if(GlobalDataManager.getInstance().getGlobalValue("OdvSuggestOrigin") != null) {
				origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("OdvSuggestOrigin");
				GlobalDataManager.getInstance().removeGlobalValue("OdvSuggestOrigin");
				submitOrigin(origin);
				GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
			} else {
				origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
			}
			Odv currentLocation = GlobalDataManager.getInstance().getCurrentOdv();
			// Without an origin the current position is used when neither coordinate is -1.
			if(origin == null && currentLocation != null) {
				if(currentLocation.getCoordX() != -1 && currentLocation.getCoordY() != -1) {
					origin = currentLocation;
				}
			}
			if(GlobalDataManager.getInstance().getGlobalValue("OdvSuggestDestination") != null) {
				destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("OdvSuggestDestination");
				GlobalDataManager.getInstance().removeGlobalValue("OdvSuggestDestination");
				submitDestination(destination);
				GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
			} else {
				destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
			}
			if(GlobalDataManager.getInstance().getGlobalValue("OdvSuggestVia") != null) {
				via = (Odv)GlobalDataManager.getInstance().getGlobalValue("OdvSuggestVia");
				GlobalDataManager.getInstance().removeGlobalValue("OdvSuggestVia");
				submitVia(via);
				GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
			} else {
				via = (Odv) GlobalDataManager.getInstance().getGlobalValue("Via");
			}
			boolean dateTimeChanged = false;
			String depOrArr = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
			// The departure or arrival choice counts as changed only when a snapshot exists and
			// differs.
			if(this.depOrArr != null && this.depOrArr.equals(depOrArr) == false) {
				dateTimeChanged = true;
				
			}
			Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
			if(dateTime != dt)
				dateTimeChanged = true;
			
			
			String tripParams = ProfileManager.getInstance().getTripParameterString();
			// Counts as changed when the origin is missing, newly set, a current position without
			// valid coordinates, or different from the snapshot ignoring names. For example, no
			// snapshot and an origin now set gives true.
			boolean originChanged = (origin != null && this.origin == null) || origin == null ||
						(
							(origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION) && 
							origin.hasValidCoordinates() == false) 
						) ||
						(origin != null && 
						this.origin != null &&
						origin.equalsIgnoreName(this.origin) == false);
			
			// First computes "unchanged" (both present and equal ignoring names) and then negates
			// it, so a missing destination on either side counts as a change.
			boolean destinationChanged = this.destination != null && 
					destination != null &&
					destination.equalsIgnoreName(this.destination);
			destinationChanged = !destinationChanged;
			
			boolean viaVisible = GlobalDataManager.getInstance().hasGlobalValue("ViaVisible");
			// The via matters only while the via row is visible; then a missing via on either side
			// counts as a change.
			boolean viaChanged = viaVisible && 
						( this.via == null ||
						  via == null ||
						  (via.equalsIgnoreName(this.via) == false ));
			
			// No snapshot, as on the first resume, counts as a changed profile.
			boolean profileChanged = tripParameters == null || tripParameters.equals(tripParams) == false;
			
			boolean reQueryNecessary =  originChanged || destinationChanged || viaChanged ||
					  dateTimeChanged || profileChanged||
					  GlobalDataManager.getInstance().hasGlobalValue("ForceRecalculation") ||
					  GlobalDataManager.getInstance().hasGlobalValue("ExcludedLine");
			
			// "ForceRecalculation" is used once. "ExcludedLine" stays set here and is removed by
			// requestTrips after it has been sent.
			GlobalDataManager.getInstance().removeGlobalValue("ForceRecalculation");
			
			@SuppressWarnings("unchecked")
			ArrayList<Trip> trips = (ArrayList<Trip>)GlobalDataManager.getInstance().getGlobalValue("Trips");
			// With an empty local list and stored trips while nothing changed, the stored trips go
			// through onNewTrip to rebuild the views, then the selected trip's details reopen if
			// there is one. Otherwise the request check runs. A non-empty list is replaced only
			// when something changed.
			if(this.trips.size() == 0) {
				if(trips != null && trips.size() > 0 && reQueryNecessary == false) {
					for(Trip t : trips) {
						onNewTrip(t);
					}
					Trip selectedTrip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
					if(selectedTrip != null) {
						showTripEvents(selectedTrip, SLIDE_NONE);
					} else {
						switchToTripDisplayMode();
					}
				} else {
					checkIfTripRequestIsNecessary();
				}
			} else if(reQueryNecessary) {
				switchToTripDisplayMode();
				checkIfTripRequestIsNecessary();
			}
			
			// Input states always return to the recent-trips list.
			if(state.startsWith("TripOverviewFragment.Input") || state.startsWith("TripOverviewFragment.Destination")) {
				switchToLastTripsDisplayMode();
			}
			
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * isFavorite is the state before the toggle: a favourite is unpinned and slides down, anything
	 * else is saved as a favourite with its label and slides up. The list order is rebuilt when
	 * the animation ends.
	 */
	@Override
	public void onStateToggled(ConnectionView source,boolean isFavorite) {
		if(source == null || source.getConnection() == null)
			return;
		
		FavoriteConnection conn = (FavoriteConnection) source.getConnection(); 
			
		if(isFavorite)
		{			
			ProfileManager.getInstance().removeFavoriteTrips(conn);
			conn.setPinned(false);
			source.startAnimation(downAnim);
		} 
		else
		{
			ProfileManager.getInstance().updateFavoriteTrip(conn.getOrigin(), conn.getDestination(), conn.getVias(),conn.getLabel());
			conn.setPinned(true);
			source.startAnimation(upAnim);
		}		
	}
	
	@Override
	public void onTooltipClicked(MapBarController controller, final Odv target) {
	}

	@Override
	public void onTripError(int errorCode) {
		hideProgressDialog();
		
		// The helper's own list decides; if any trip arrived, the error is not shown.
		if(tripHelper.getTrips().size() == 0) {
			handleTripRequestError(errorCode);
		}
		// Walk details are requested only for one search, so the flag is dropped on error.
		GlobalDataManager.getInstance().removeGlobalValue("AutomaticallyShowWalkDetails");
	}
	
	@Override
	public void onTripRequestFinished(int errorCode) {
		// Passes the final code to the error handler only when no trip arrived.
		if(trips.size() == 0) {
			
			handleTripRequestError(errorCode);
		}
		
		// A new list goes into "Trips", so later clears of the local list leave the stored copy,
		// which onResume replays, untouched.
		ArrayList<Trip> t = new ArrayList<Trip>();
		t.addAll(trips);
		GlobalDataManager.getInstance().saveGlobalValue("Trips", t);
		
		if(trips.size() > 0) {
			if(ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL")
				|| ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {	
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateGraphicalTripOverViewScale();
						}
					});
				}
			}

			hideProgressDialog();
			
			// Both one-shot flags are removed once the request ends, so later searches do not open
			// details on their own.
			Object showDetails = GlobalDataManager.getInstance().getGlobalValue("AutomaticallyShowWalkDetails");
			if(showDetails != null) {
				GlobalDataManager.getInstance().removeGlobalValue("AutomaticallyShowWalkDetails");
			}
			
			Trip previousTrip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTripBeforeUpdate");
			if(previousTrip != null) {
				GlobalDataManager.getInstance().removeGlobalValue("SelectedTripBeforeUpdate");
			}
		
	}
	
	/**
	 * Asks the input method to show the keyboard for the given view without forcing it.
	 */
	private void openSoftKeyboard(View view) {
		InputMethodManager imm;
		imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	
	protected void refreshDateTimeMenuItem() {
		// Does nothing until onPrepareOptionsMenu has created the item. Each call inflates a fresh
		// view that shows the date and "Departure" or "Arrival" with the time. For example, "arr"
		// with no "DateTime" gives today's date and "Arrival Now".
		if(dateTimeMenuItem != null) {
			dateTimeView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.action_item_date_time, null);
			if(dateTimeView != null) {
				dateTimeMenuItem.setActionView(dateTimeView);
				
				TextView date = (TextView)dateTimeView.findViewById(R.id.date_text);
				TextView time = (TextView)dateTimeView.findViewById(R.id.time_text);
				Long dt = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
				String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
				String dateString = DateTimeHelper.getDateString(dt == null?System.currentTimeMillis():dt, null);
				
				date.setText(dateString);
				
				String timeString = "";
				if(depOrArr == null || depOrArr.equals("dep")) {
					timeString += I18n.get("Departure");
				} else {
					timeString += I18n.get("Arrival");
				}
				
				if(dt == null) {
					timeString += " " + I18n.get("Now");
				} else {
					timeString += " " + DateTimeHelper.getTimeString(dt, null);
				}
				 
				time.setText(timeString);
				
				dateTimeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap on the custom view is handled as a tap on the date-time menu item.
						onOptionsItemSelected(dateTimeMenuItem);
					}
				});
			}
		} 
	}
	
	/**
	 * Reads recent and favourite connections from the profile and hands them to the overload.
	 */
	protected void reloadTripList() {
		ArrayList<Connection> lastTrips = ProfileManager.getInstance(getActivity()).getLastTrips();
		ArrayList<FavoriteConnection> favoriteTrips = ProfileManager.getInstance(getActivity()).getFavoriteTrips();
		reloadTripList(favoriteTrips,lastTrips);
	}
	
	/**
	 * Favourites are copied with pinned set and go first. Recent connections that are also
	 * favourites are skipped, so no connection appears twice.
	 */
	protected void reloadTripList(ArrayList<FavoriteConnection> pinnedTrips,ArrayList<Connection> lastTrips) {
		profileTripListAdapter.clear();
		for(FavoriteConnection conn : pinnedTrips)
		{
			FavoriteConnection fc = new FavoriteConnection(conn, conn.getLabel());
			fc.setPinned(true);
			profileTripListAdapter.add(fc);
		}		
		
		for(Connection c : lastTrips)
		{			
			if(ProfileManager.getInstance().isFavoriteTrip(c) == false)
			{
				profileTripListAdapter.add(new FavoriteConnection(c, ""));
			}
		}
	
	}
	
	/**
	 * Hides the via row and clears all three via keys, so checkIfTripRequestIsNecessary no longer
	 * waits for a via.
	 */
	protected void removeVia(){
		viaHeader.setVisibility(View.GONE);
		GlobalDataManager.getInstance().removeGlobalValue("Via");
		GlobalDataManager.getInstance().removeGlobalValue("ViaVisible");
		GlobalDataManager.getInstance().removeGlobalValue("ViaDwellTime");
		viaInput.setText("");
	}

	/**
	 * Does nothing without current trips. It falls back to the current position as origin and
	 * records the connection as a recent trip. The progress appears only after the helper has
	 * accepted the request, and each kind of rejection gets its own toast.
	 */
	public void requestEarlierTrips() {
		
		if(trips.size() == 0) {
			return;
		}
		

		tripCalculationMode = "earlier";
		Odv org = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		if(org == null) {
			org = GlobalDataManager.getInstance().getCurrentOdv();
		}
		Odv dest = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		
		if(org != null && dest != null) {
			List<ViaPoint> vias = getViaList();
			ProfileManager.getInstance(getActivity()).updateLastTrip(org, dest, vias);
			isSlowServerHintShowing = false;
			try {
				tripHelper.requestEarlierTrips(2);
				GlobalDataManager.getInstance().saveGlobalValue( "MapCenter", org);
				int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
				GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", new Integer(zoomlevel));
				showProgressDialog();
			} catch (IllegalStateException ex) {
				Toast.makeText(getActivity(), I18n.get("Error_EarlierTrips"), Toast.LENGTH_LONG).show();
			} catch(TripCalculationException exception) {
				Toast.makeText(getActivity(), I18n.get("Error_EarlierTrips_SelectTimeManually"), Toast.LENGTH_LONG).show();
			} 
		}
	}
	
	/**
	 * Clears the current results, then asks for the first trip on the chosen day, or today.
	 * TripCalculation_EndOfDayTime is read as hours times 100 plus minutes, so 2330 gives 23 hours
	 * and 30 minutes.
	 */
	protected void requestFirstTrip(){
		showProgressDialog();
		trips.clear();
		clearContent();
		tripCalculationMode = "first";
		updateActionBar();
		switchToTripDisplayMode();

		long date = DateTimeHelper.now();
		if (GlobalDataManager.getInstance().hasGlobalValue("DateTime")){
			date = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
		}
		
		int hours = AppConfig.getInstance().TripCalculation_EndOfDayTime/100;
		int mins = AppConfig.getInstance().TripCalculation_EndOfDayTime%100;
		tripHelper.requestFirstTrip(date, hours, mins);
	}
	
	/**
	 * Same as requestFirstTrip, but asks the helper for the last trip, with the same end-of-day
	 * split.
	 */
	protected void requestLastTrip(){
		showProgressDialog();
		
		trips.clear();
		clearContent();
		
		tripCalculationMode = "last";
		updateActionBar();
		switchToTripDisplayMode();
		
		long date = DateTimeHelper.now();
		if (GlobalDataManager.getInstance().hasGlobalValue("DateTime")){
			date = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
		}
	
		int hours = AppConfig.getInstance().TripCalculation_EndOfDayTime/100;
		int mins = AppConfig.getInstance().TripCalculation_EndOfDayTime%100;
		tripHelper.requestLastTrip(date, hours, mins);
	}

	/**
	 * Counterpart of requestEarlierTrips. Only IllegalStateException is caught here.
	 */
	public void requestLaterTrips() {
		if(trips.size() == 0) {
			return;
		}
		tripCalculationMode = "later";
		Odv org = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		if(org == null) {
			org = GlobalDataManager.getInstance().getCurrentOdv();
		}
		Odv dest = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
				
		if(org != null && dest != null) {
			List<ViaPoint> vias = getViaList();
			ProfileManager.getInstance(getActivity()).updateLastTrip(org, dest, vias);
			isSlowServerHintShowing = false;
			try {
				tripHelper.requestLaterTrips(2);
				GlobalDataManager.getInstance().saveGlobalValue("MapCenter", org);
				int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
				GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", new Integer(zoomlevel));
				showProgressDialog();

			} catch(IllegalStateException ex) {
				Toast.makeText(getActivity(), I18n.get("Error_LaterTrips"), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Starts a normal search. It hides the map, resets results, mode, buttons and map or selection
	 * keys. It then either waits for a position fix or sends the request.
	 */
	public void requestTrips() {
		if(getAppFragmentController() != null) {
			Command cmd = new Command("COMMAND_HIDE_MAP");
			getAppFragmentController().onCommandTriggered(this, cmd);
		}
		
		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		// A missing origin or one of the current-position type is replaced by the live current
		// position.
		if(origin == null || origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			origin = GlobalDataManager.getInstance().getCurrentOdv();
		}
		boolean needToRequestGPSOnce = origin == null || (origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION) && origin.hasValidCoordinates() == false);
		
		Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		trips.clear();
		clearContent();
		tripCalculationMode = "normal";
		updateActionBar();
		
		// Hidden until onNewTrip receives the first trip of the new result.
		earlierTrips.setVisibility(View.GONE);
		laterTrips.setVisibility(View.GONE);
		
		GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
		
		SharedPreferences prefs = ProfileManager.getInstance().getAppPreferences();
		String positioningMode = prefs.getString("positioningMode", AppConfig.getInstance().PositioningSetting_Default);
		// For example, with no origin and no position and a positioning mode other than
		// "POSITIONING_EXACT", the search waits for one fix instead of requesting now.
		if(needToRequestGPSOnce && positioningMode.equals("POSITIONING_EXACT") == false) {
			requestTripsFromCurrentPositionOnce();
		} else {
			refreshHeader();
			// Copies the latest coordinates into a current-position origin before it is sent.
			if(origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
				Odv c = GlobalDataManager.getInstance().getCurrentOdv();
				origin.setCoords(c.getCoordX(), c.getCoordY());
			}
			// -1 is passed to the helper when no "DateTime" is set.
			long calcTime = -1;
			Long dt = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
			if(dt != null) {
				calcTime = dt;
			}

			List<ViaPoint> vias =  getViaList();

			if(origin != null && destination != null) {
				
				// Endpoints equal apart from their names produce a hint and no request.
				if(origin.equalsIgnoreName(destination)) {
					showHint(I18n.get("Error_OriginAndDestinationIdentical"));
				}
				else {
					showProgressDialog();

					ProfileManager.getInstance(getActivity()).updateLastTrip(origin, destination,vias);
					String depOrArr = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
					boolean isArrival = false;
					if(depOrArr != null && depOrArr.equals("arr")) {
						isArrival = true;
					}
					isSlowServerHintShowing = false;
					boolean showDetails = GlobalDataManager.getInstance().hasGlobalValue("AutomaticallyShowWalkDetails");
					String excludedLineID = (String)GlobalDataManager.getInstance().getGlobalValue("ExcludedLine");
					// Priority: a one-shot excluded line first, then a walk-only request when walk
					// details are wanted, otherwise the normal search with vias and the arrival
					// flag.
					if(excludedLineID != null) {
						tripHelper.requestTripsWithoutLine(excludedLineID);
						GlobalDataManager.getInstance().removeGlobalValue("ExcludedLine");
					} else {
						if(showDetails) {
							tripHelper.requestTripsWalkOnly(origin, destination, calcTime);
						} else {
							tripHelper.requestTrips(origin, destination, vias, calcTime, isArrival);
						}
					}
					GlobalDataManager.getInstance().saveGlobalValue("MapCenter", origin);
				
					int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
					GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", new Integer(zoomlevel));
				}
			}
		}
	}

	
	/**
	 * Shows the destination name, starts location listeners and waits for a fix. The first valid
	 * fix requests trips, and the size check stops later fixes from requesting again after trips
	 * arrived. If updates stop with no trips and no valid position, the GPS error assistant is
	 * shown.
	 */
	protected void requestTripsFromCurrentPositionOnce() {
		Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		
		if(destination != null) {
			destinationInput.setText(destination.getFullName());
		}
		
		showProgressDialog();
		
		GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
			@Override
			public void onNewCurrentOdv(Odv current) {
				if(current.hasValidCoordinates()) {
					hideProgressDialog();
					if(trips.size() == 0) {
						requestTrips();
					}
				}
			}
			@Override
			public void onUpdatesStopped() {
				if(trips.size() == 0 && GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates() == false) {
					Log.w("GPS", "No position found!");
					hideProgressDialog();
					handleCurrentPositionErrors();
				}
			}
			
		}, 60000);
	}

	/**
	 * Baseline for every mode: hides header, lists, hint, buttons and graphical views and shows
	 * the inputs and contentList. Callers then turn on what their mode needs.
	 */
	protected void resetAllViews() {
		header.setVisibility(View.GONE);
		if (viaHeader != null){
			viaHeader.setVisibility(View.GONE);
		}
		scrollView.setVisibility(View.GONE);
		connectionList.setVisibility(View.GONE);
		hintView.setVisibility(View.GONE);
		earlierTrips.setVisibility(View.GONE);
		laterTrips.setVisibility(View.GONE);

		originInput.setVisibility(View.VISIBLE);
		destinationInput.setVisibility(View.VISIBLE);
		returnTripAction.setVisibility(View.VISIBLE);
		contentList.setVisibility(View.VISIBLE);
		if(horizontalScrollView != null)
			horizontalScrollView.setVisibility(View.GONE);
		if(horizontalScrollTimeline != null)
			horizontalScrollTimeline.setVisibility(View.GONE);
	}
	
	/**
	 * Clears endpoints, via, time and the departure or arrival choice, then shows the empty header
	 * over the recent-trips list.
	 */
	protected void resetInput() {
		GlobalDataManager.getInstance().removeGlobalValue("Origin");
		GlobalDataManager.getInstance().removeGlobalValue("Destination");
		GlobalDataManager.getInstance().removeGlobalValue("Via");
		
		GlobalDataManager.getInstance().removeGlobalValue("DateTime");
		GlobalDataManager.getInstance().removeGlobalValue("DepartureOrArrivalTime");
		removeVia();
		
		refreshHeader();
		switchToLastTripsDisplayMode();
	}
	
	/**
	 * Bar modes show the horizontal container and timeline in place of contentList; any other mode
	 * does the opposite.
	 */
	protected void resetTripOverviewMode() {
		if(ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL") 
				|| ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) { 
			
			contentList.setVisibility(View.GONE);
			if(horizontalScrollView != null) {
				horizontalScrollView.setVisibility(View.VISIBLE);
			}
			if(horizontalScrollTimeline != null) {
				horizontalScrollTimeline.setVisibility(View.VISIBLE);
			}
		}
		else 
		{
			
			contentList.setVisibility(View.VISIBLE);
			if(horizontalScrollView != null) {
				horizontalScrollView.setVisibility(View.GONE);
			}
			if(horizontalScrollTimeline != null) {
				horizontalScrollTimeline.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Prepares an email with the route, requested date and time, app version, the last request
	 * parameters, the current date and time, the request duration and the server id. A missing
	 * origin falls back to the current position. The subject comes from config or is built from
	 * the app name.
	 */
	protected void sendParsingErrorReporToCustomerService() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		 
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"mobile-support@support.example"});
		
		String header = AppConfig.getInstance().HelpForm_SupportEmail_Header;
		
		if(header == null) {
			String appName = getActivity().getResources().getString(R.string.app_name); 
			header = "[Support] " + appName + " (Android)";
		}  
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,header );
		Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		if(origin == null) {
			origin = GlobalDataManager.getInstance().getCurrentOdv();
		}
		Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		long time = DateTimeHelper.now();
		Object dt = GlobalDataManager.getInstance().getGlobalValue("DateTime");
		if(dt != null) {
			time = (Long)dt;
		}
		String version = (String)GlobalDataManager.getInstance().getGlobalValue("Version");
		
		long now = System.currentTimeMillis();
		
		String text = I18n.get("Error_Parsing.Header") + ": " + origin.toString() + " - " + destination.toString() + "\n" +
				DateTimeHelper.getDateString(time, getActivity().getString(R.string.dateformat), false) + " " +
				DateTimeHelper.getTimeString(time, getActivity().getString(R.string.timeformat)) + "\n" +
				"v" + version + "\n\n" + 
				tripHelper.getLastTripParameters() + "\n" + 
				DateTimeHelper.getDateAsInt(now) + " " + DateTimeHelper.getTimeAsInt(System.currentTimeMillis()) + 
					" (" + tripHelper.getLastRequestDuration() + "ms)\n" +
					"\nServer: " + tripHelper.getLastServerID();
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);  
		getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	/**
	 * With a valid fix, or when positioning mode is not "POSITIONING_EXACT", the explicit origin
	 * is removed so searches use the current position. In exact mode without a fix the GPS error
	 * is shown. A set destination starts a search in both cases.
	 */
	@Override
	protected void setOriginToCurrentPosition() {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		
		boolean isValidPositionAvailable = current != null && current.getCoordX() != -1 
				&& current.getCoordY() != -1;
		

		if(isValidPositionAvailable) {
			GlobalDataManager.getInstance().removeGlobalValue("Origin");
			refreshHeader();
		} else {
			SharedPreferences prefs = ProfileManager.getInstance().getAppPreferences();
			String positioningMode = prefs.getString("positioningMode", AppConfig.getInstance().PositioningSetting_Default);
			if(positioningMode.equals("POSITIONING_EXACT") == false) {
				GlobalDataManager.getInstance().removeGlobalValue("Origin");
				refreshHeader();
			} else {
				handleCurrentPositionErrors();
			}
		}
		Odv dest = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		if(dest != null) {
			switchToTripDisplayMode();
			requestTrips();
		}
	}

	/**
	 * Binds the inputs. A finger down on any input opens the suggestion screen for it, and
	 * returning false still lets the input handle the touch. The via input and remove button are
	 * optional in the layout.
	 */
	protected void setUpHeader(){
		originInput = (ExtendedEditText)rootView.findViewById(R.id.origin_input);
		originInput.setAction(R.drawable.my_location, new Runnable(){
			@Override
			public void run() {
				setOriginToCurrentPosition();
			}
		});
		
		originInput.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					showOdvSuggestFragmentOrigin();
				}
				return false;
			}
		});
		
		destinationInput = (ExtendedEditText)rootView.findViewById(R.id.destination_input);
		
		destinationInput.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					showOdvSuggestFragmentDestination();
				}
				return false;
			}
		});
		
		viaInput = (ExtendedEditText)rootView.findViewById(R.id.via_input);
		if (viaInput != null){
			viaInput.setOnTouchListener(new View.OnTouchListener(){					
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						showOdvSuggestFragmentVia();
					}
					return false;
				}
			});
		}
	
		removeViaButton = (ImageButton)rootView.findViewById(R.id.remove_via_button);
		if (removeViaButton != null){
			removeViaButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeVia();					
				}
			});
		}
			
		refreshHeader();
	}

	@Override
	public void showHeader() {
		super.showHeader();
		header.setVisibility(View.VISIBLE);
		// The via row comes back only while "ViaVisible" is set.
		if ( GlobalDataManager.getInstance().hasGlobalValue("ViaVisible")){
			viaHeader.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Plain-text hint with the error icon. The progress is hidden and the other views are reset
	 * first, and the header stays visible so the inputs can be changed.
	 */
	protected void showHint(final String text) {
		hideProgressDialog();
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resetAllViews();
				
				header.setVisibility(View.VISIBLE);	
				hintView.setVisibility(View.VISIBLE);
				hintImage.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.VISIBLE);
				hintCustomView.setVisibility(View.GONE);
				
				hintImage.setImageResource(R.drawable.error_notify);
				hintText.setText(text);
			}
		});
	}
	
	/**
	 * Puts the given view in place of the hint's contents; a null view is ignored. "ViaVisible" is
	 * read as a Boolean, and the via row shows only when it is true.
	 */
	protected void showHint(final View view) {
		if(view != null) {
			hideProgressDialog();
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resetAllViews();
					boolean viaVisible = false;
					if ( GlobalDataManager.getInstance().hasGlobalValue("ViaVisible")){
						viaVisible = (Boolean) GlobalDataManager.getInstance().getGlobalValue("ViaVisible");
					}
					header.setVisibility(View.VISIBLE);
					if (viaVisible){
						viaHeader.setVisibility(View.VISIBLE);
					}
					hintView.setVisibility(View.VISIBLE);
					hintImage.setVisibility(View.GONE);
					hintText.setVisibility(View.GONE);
					hintCustomView.setVisibility(View.VISIBLE);
					hintCustomView.removeAllViews();
					hintCustomView.addView(view);
				}
			});
		}
	}
	
	/**
	 * The text field starts with the label, or "origin - destination" when the label is empty. OK
	 * trims the text and saves it as the favourite's label. An empty label makes the long-press
	 * title fall back to the endpoint names.
	 */
	protected void showRenameDialog(final FavoriteConnection conn) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(I18n.get("Rename"));
		
		String text = conn.getOrigin().getFullName() + " - " + conn.getDestination().getFullName();

		if(conn.getLabel().length() > 0) {
			text = conn.getLabel();
		}
		
		final EditText edit = new EditText(getActivity());
		edit.setSingleLine();
		edit.setText(text);
		edit.setSelection(edit.getText().length());
		builder.setView(edit);
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				
			}
		});
		builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String s = edit.getText().toString().trim();
				ProfileManager.getInstance().updateFavoriteTrip(conn.getOrigin(), conn.getDestination(), conn.getVias() ,s);
				switchToLastTripsDisplayMode();
				
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void showTripEvents(Trip trip, String slideDir) {
		// "SelectedTrip" is what onResume reads to reopen these details after the screen comes
		// back.
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
		
		TripDetailsFragment tripDetailsFragment = new TripDetailsFragment(getAppFragmentController());
		// The new details fragment sends its place suggestions back to this fragment; the
		// controller shows it through the SHOW_LOWER_PAGE command.
		tripDetailsFragment.odvSuggestListener = this;
		Command cmd = new Command("SHOW_LOWER_PAGE");
		cmd.setParameter("PARAMETER_PAGE", tripDetailsFragment);
		getAppFragmentController().onCommandTriggered(this, cmd);
	}
	
	/**
	 * Enters the overview state and rebuilds every view from the local list. The list's lock is
	 * held while it is walked.
	 */
	protected void showTripOverview() {
		state = STATE_SHOW_TRIP_OVERVIEW;
		StateManager.getInstance().changeToState(state);
		updateActionBar();
		closeSoftKeyboard();
		
		GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
		
		resetAllViews();
		resetTripOverviewMode();
		resetChangedSettings(true);

		header.setVisibility(View.VISIBLE);
		if ( GlobalDataManager.getInstance().hasGlobalValue("ViaVisible")){
			viaHeader.setVisibility(View.VISIBLE);
		}
		scrollView.setVisibility(View.VISIBLE);
		earlierTrips.setVisibility(View.VISIBLE);
		laterTrips.setVisibility(View.VISIBLE);
		
		
		if(contentList == null) {
			contentList = (LinearLayout)rootView.findViewById(R.id.content_list);
		}
		clearContent();
		
		synchronized(trips) {
			for(Trip trip : trips) {
				View tv = generateTripView(trip);
				addTripView(tv);
			}
			
			if(ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL")
					|| ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL"))
						updateGraphicalTripOverViewScale();
		}
	}
	
	/**
	 * Gives a stored response to the helper. If "Trips" then holds results, the first trip's
	 * endpoints fill the header before the overview is drawn.
	 */
	protected void showTripOverview(String tripResponse) {
		showProgressDialog();
		tripHelper.fakeTripRequest(tripResponse);
		@SuppressWarnings("unchecked")
		ArrayList<Trip> trips = (ArrayList<Trip>)GlobalDataManager.getInstance().getGlobalValue("Trips");
		if(trips != null && trips.size() > 0) {
			Trip trip = trips.get(0);
			GlobalDataManager.getInstance().saveGlobalValue("Origin", trip.getOrigin());
			GlobalDataManager.getInstance().saveGlobalValue("Destination", trip.getDestination());
			refreshHeader();
		}
		
		showTripOverview();
	}
	
	/**
	 * Chooses origin or destination from the state prefix, then searches when a destination is
	 * set, or shows recent trips.
	 */
	protected void submitOdv(Odv odv) {
		if(state.startsWith("TripOverviewFragment.Input.Origin") || state.startsWith("TripOverviewFragment.Profile.Origin")) {
			submitOrigin(odv);
		} else if(state.startsWith("TripOverviewFragment.Input.Destination") | state.startsWith("TripOverviewFragment.Profile.Destination")) {
			submitDestination(odv);
		}
		
		Odv dest = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		Odv org = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		
		if(dest != null) {
			switchToTripDisplayMode();
			requestTrips();
		} else {
			switchToLastTripsDisplayMode();
		}
	}
	
	/**
	 * Empties the local results, resets the views and shows the favourite and recent connections.
	 * With none of either, 0 plus 0, a hint shows instead.
	 */
	protected void switchToLastTripsDisplayMode() {
		closeSoftKeyboard();
		// clear local trip cache
		trips.clear();
		resetAllViews();
		refreshHeader();
		
		resetChangedSettings(true);
		header.setVisibility(View.VISIBLE);
		connectionList.setVisibility(View.VISIBLE);
		
		state = STATE_SHOW_LAST_TRIPS;
		StateManager.getInstance().changeToState(state);
		updateActionBar();
		connectionList.setAdapter(profileTripListAdapter);
		
		ArrayList<Connection> lastTrips = ProfileManager.getInstance(getActivity()).getLastTrips();
		ArrayList<FavoriteConnection> favoriteTrips = ProfileManager.getInstance(getActivity()).getFavoriteTrips();

		if(lastTrips.size() + favoriteTrips.size() == 0) {
			showHint(I18n.get("Hint_EmptyLastTripsList"));
		} else {
			reloadTripList(favoriteTrips,lastTrips);
			connectionList.setVisibility(View.VISIBLE);
		}
		
		if ( GlobalDataManager.getInstance().hasGlobalValue("ViaVisible")){
			viaHeader.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only switches views and state; callers start the request themselves.
	 */
	protected void switchToTripDisplayMode() {
		closeSoftKeyboard();
		
		GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
		
		resetAllViews();
		resetTripOverviewMode();
		
		
		resetChangedSettings(true);
		
		header.setVisibility(View.VISIBLE);
		if ( GlobalDataManager.getInstance().hasGlobalValue("ViaVisible")){
			viaHeader.setVisibility(View.VISIBLE);
		}		
		scrollView.setVisibility(View.VISIBLE);
		earlierTrips.setVisibility(View.VISIBLE);
		laterTrips.setVisibility(View.VISIBLE);
		
		state = STATE_SHOW_TRIP_OVERVIEW;
		StateManager.getInstance().changeToState(state);
		updateActionBar();
		
	}
	
	/**
	 * The one-argument form also scrolls for earlier and later requests.
	 */
	private void updateGraphicalTripOverViewScale() {
		updateGraphicalTripOverViewScale(true);
	}
	/**
	 * Scales the timeline to the span from the first trip's departure to the last trip's arrival.
	 * Usable height is display minus header, action bar and 48 px, doubled for spans of 31 minutes
	 * or more. The integer quotient by whole minutes is clamped to 5–100 px per minute; under one
	 * minute it uses 100. For example, 936 px doubled over 90 minutes gives 1872/90 = 20.
	 */
	private void updateGraphicalTripOverViewScale(boolean moveScrollView) {
		if(trips.size() > 0) {
			Trip first = trips.get(0);
			Trip last = trips.get(trips.size() - 1);
			long dur = last.getRealtimeArrivalStamp() - first.getRealtimeDepartureStamp();
			
			TypedArray styledAttributes = this.getActivity().getTheme().obtainStyledAttributes(
					new int[] { android.R.attr.actionBarSize });
			int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
			
			int mapBarHeight = 48;
			
			
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			
			int length = display.getHeight()  - header.getHeight() - actionBarHeight - mapBarHeight;
			
			if (dur >= 31 * 60000){
				length*=2;
			}
			
			float pixelsPerMinute = (dur / 60000) == 0 ? 100 : length / (dur / 60000);

			
			if (pixelsPerMinute > 100){
				pixelsPerMinute = 100;
			}
			
			if (pixelsPerMinute < 5){
				pixelsPerMinute = 5;
			}
			
			horizontalScrollTimeline.setPixelsPerMinute(pixelsPerMinute);
			horizontalScrollTimeline.setRefTime(first.getRealtimeDepartureStamp());
			long firstDisplayedTime = horizontalScrollTimeline.getFirstVisibleTime();
			
			//calculate free space left of first tripevent
			float density = getActivity().getResources().getDisplayMetrics().density;
			
			double pixelPerMS = pixelsPerMinute / 60000f;
			
			long requestedDate = (GlobalDataManager.getInstance().hasGlobalValue("DateTime")) ? (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime") : DateTimeHelper.now();
			
			// One label line when the first trip leaves on the requested day, two otherwise; each
			// line reserves 15 dp.
			int numLines = (DateTimeHelper.isSameDay(first.getOrigin().getRealTime(), requestedDate)) ? 1 : 2;
			
			int pixel = (int)(numLines * 15 * density);
			// Turns that space into milliseconds. For example, 30 px at 20 px per minute gives
			// 90000 ms.
			long leading = (long)(( pixel) / pixelPerMS);

			int intervalPixel = horizontalScrollTimeline.getIntervalPixel();
			// Steps the timeline start back one interval at a time until it is at or before the
			// first departure, adding the gap to the label space.
			while(firstDisplayedTime > first.getRealtimeDepartureStamp()) {
				firstDisplayedTime -= (long)(intervalPixel / pixelPerMS);
				leading = (first.getRealtimeDepartureStamp() - firstDisplayedTime) + (long)(pixel / pixelPerMS);
			}
			if(leading < (pixel / pixelPerMS)) {
				
				leading = (long)(pixel / pixelPerMS);
			} 
		
			// At least one minute is kept in front of the first departure.
			if(leading < (60*1000)) {
				leading = 60*1000;
			}
			
			//calculate reference time to start next trip views
			long refTime = ((first.getRealtimeDepartureStamp() - leading) / 60000) * 60000;
			horizontalScrollTimeline.setRefTime(refTime);
			horizontalScrollTimeline.setDesiredWidth(horizontalScrollView.getWidth());
			horizontalScrollTimeline.setDesiredHeight(horizontalScrollContent.getHeight());
			
			//forewards refTime and pixelPerMinute to all trip views, 
			for(int i = 0; i < horizontalScrollContent.getChildCount(); i++) {
				TripGraphicalView tv = (TripGraphicalView)horizontalScrollContent.getChildAt(i);
				tv.setReferenceTime(refTime);
				tv.setPixelsPerMinute(pixelsPerMinute);
				tv.refreshView();
			}
			horizontalScrollContent.invalidate();
		
			if(moveScrollView) {
				// For later requests the scroll to the end waits 100 ms; for earlier requests the
				// scroll to the start happens at once.
				horizontalScrollContent.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(tripCalculationMode.equals("later")) {
							if(scrollView != null) {
								scrollView.fullScroll(ScrollView.FOCUS_DOWN);
							}
							if(horizontalScrollView != null) {
								horizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
							}
						}
					}
				}, 100);
				if(tripCalculationMode.equals("earlier")) {
					if(scrollView != null) {
						scrollView.fullScroll(ScrollView.FOCUS_UP);
					}
					if(horizontalScrollView != null) {
						horizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
					}
				}
			}
		}
	}

	/**
	 * BAR_VERTICAL lays the trips side by side and BAR_HORIZONTAL stacks them; LIST leaves the
	 * orientation as it is.
	 */
	protected void updateGraphicalTripViewModeOrientation() {
		if(ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_VERTICAL")) {
			horizontalScrollContent.setOrientation(LinearLayout.HORIZONTAL);
		} else if(ProfileManager.getInstance().getAppPreference("TripOverViewMode").equals("BAR_HORIZONTAL")) {
			horizontalScrollContent.setOrientation(LinearLayout.VERTICAL);
		}
	}
	
	@Override
	public void triggerMapOdvDialog(Odv odv) {
	}
}

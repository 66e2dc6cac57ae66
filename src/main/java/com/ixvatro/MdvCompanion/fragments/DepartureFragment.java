/*
 * Shows a live departure board for one origin, either a stop the user picked or the device's
 * current position, and switches the screen between that board, a list of pinned and recent stops,
 * and hint or error views. The chosen origin, date/time and cached results live in
 * GlobalDataManager global values, so other tabs and the next onResume can read them.
 * requestDepartures decides which point to query and fills the departureStops queue, either with
 * the origin itself or with nearby stops that a CoordRequest streams in. requestNextDeparturePoint
 * hands the queue to DepartureHelper one point at a time, and the helper calls back into
 * onNewDeparture, onDepartureRequestFinished and onDepartureError. onPause takes a snapshot of
 * origin, time and parameters, and onResume compares it with the current values to restore cached
 * departures, request again, or leave the screen as it is.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.CompassButton;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ErrorAssistant;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.http.timetable.TimetableRequest;
import com.ixvatro.efa.http.timetable.TimetableXmlMap;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureSegmentedListAdapter;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.odv.FavoriteOdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.template.CreateDisruptionReport;
import com.ixvatro.template.DisruptionList;
import com.ixvatro.template.Settings;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class DepartureFragment extends MdvFragment implements View.OnClickListener, MainLoop.HeartbeatListener, OdvView.ToggleFavoriteListener, DepartureHelper.DepartureListenerListener, SensorEventListener, OdvSuggestFragment.OdvSuggestSelectedListener {

	private static final long DEPARTURE_REFRESH_INTERVAL = 1000 * 30;
	/**
	 * Menu.FIRST is 1, so refresh gets id 1 and date/time gets id 2. Both sit inside the 0..100
	 * range that onPrepareOptionsMenu removes before it adds them again.
	 */
	private static final int MENU_DATETIME = Menu.FIRST + 1;
	private static final int MENU_REFRESH = Menu.FIRST;

	/**
	 * These strings are both sent to StateManager and kept in the state field. goToPreviousState
	 * matches the "DepartureFragment.Input" and "DepartureFragment.Profile" prefixes, and
	 * onNewDeparture accepts results only under the "DepartureFragment.Departures" prefix, so
	 * renaming a key changes that behaviour.
	 */
	private static final String STATE_DATE_CHANGE = "DepartureFragment.Input.Date";
	private static final String STATE_ERROR_ASSISTANT = "DepartureFragment.ErrorAssistant";
	private static final String STATE_ERROR_ASSISTANT_GPS = "DepartureFragment.ErrorAssistantGPS";
	private static final String STATE_ODV_INPUT_NO_MATCHES = "DepartureFragment.Input.NoMatches";
	private static final String STATE_POINT_INPUT = "DepartureFragment.Input.Origin";
	private static final String STATE_SHOW_DEPARTURES_STOP = "DepartureFragment.Departures.ByStop";
	private static final String STATE_SHOW_LAST_ODVS = "DepartureFragment.Profile.LastOdvs";
	private static final String STATE_SHOW_MY_ODVS = "DepartureFragment.Profile.MyOdvs";
	private static final String STATE_TIME_CHANGE = "DepartureFragment.Input.Time";
	public static final String TAB_TAG = "departures";

	/**
	 * Last orientation azimuth passed to the departure adapter. onSensorChanged replaces it only
	 * when a new reading differs by more than 10.
	 */
	private float bearing;
	private LinearLayout changedSettings;
	private TextView changedSettingsText;

	// request
	private CoordRequest coordRequest;

	// inputs
	private Long dateTime;
	/**
	 * Stays null until onPrepareOptionsMenu runs, and refreshDateTimeMenuItem does nothing until
	 * then.
	 */
	private MenuItem dateTimeMenuItem;
	private LinearLayout dateTimeView;
	/**
	 * Together with origin, dateTime and departureParameters, this is a snapshot taken in onPause
	 * and compared in onResume to decide whether the board must be requested again.
	 */
	private String depOrArr;

	// elements
	private LinearLayout departureBoardHeader;
	/**
	 * Created in onCreate with this fragment as its listener, so it exists before onCreateView and
	 * its callbacks arrive in the DepartureHelper listener methods below.
	 */
	private DepartureHelper departureHelper;

	/**
	 * True only while the screen waits for a first position fix. The location callbacks in
	 * requestDeparturesFromCurrentPositionOnce act only while it is set, and every display-mode
	 * switch, every request and cancelling the dialog clear it.
	 */
	private boolean departuresFromCurrentPositionInBackgroundRunning;
	/**
	 * downAnim and upAnim play when an entry is unpinned or pinned. Each ends by reloading the
	 * stop list, so the entry shows up in its new place.
	 */
	private AnimationSet downAnim;
	private ImageView dummyView;
	private LinearLayout hintCustomView;
	private ImageView hintImage;
	private TextView hintText;
	private LinearLayout hintView;
	private long lastDepartureUpdate;
	/**
	 * Time of the last heartbeat on which the formatted clock time changed. onHeartbeat compares
	 * its formatted value with the current one.
	 */
	private long lastRedraw;
	private ListView odvList;
	private OdvSuggestFragment odvSuggestFragment;
	protected Odv odvSuggestSearchPoint;
	private Odv origin;
	/**
	 * Placeholder entry whose name is the localised "LookingForMatches" text. onClick compares by
	 * identity and ignores taps on this exact object.
	 */
	private FavoriteOdv pleaseWaitOdv;
	/**
	 * Filled by reloadOdvList with pinned entries first and then recent ones. It is attached to
	 * odvList only in switchToLastOdvsDisplayMode.
	 */
	private FavoriteOdvListAdapter profileOdvListAdapter;

	// containers
	private LinearLayout rootView;
	// animations
	private RotateAnimation rotateAnimation;
	private AnimationSet slideLeftAnimation;

	private AnimationSet slideRightAnimation;
	private AnimationSet upAnim;

	/**
	 * Throughout the class, the adapter's getCount() of zero is the test for "no departures shown
	 * yet". It decides whether errors, slow-server hints and background requests are allowed to
	 * take over the screen.
	 */
	private ListView departureSegmentedList = null;
	private DepartureSegmentedListAdapter departureSegmentedListAdapter = null;

	/**
	 * Departure parameter string from ProfileManager at the last onPause. onResume requests again
	 * when the current string differs.
	 */
	private String departureParameters = "";

	private ExtendedEditText departurePointInput = null;
	/**
	 * When true, the departure dialog leaves out the "ShowOnMap" option.
	 */
	private boolean isOfflineDeparturesEnabled = false;

	/**
	 * Makes sure the slow-server progress text is shown at most once per request. Every new
	 * request and every retry runnable sets it back to false.
	 */
	private boolean isSlowServerHintShown = false;

	/**
	 * Retry action of the error assistant. It records the retry state, rebuilds the departure
	 * board view and requests departures for the same origin again.
	 */
	private final Runnable reRequestDepartures = new Runnable() {
		@Override
		public void run() {
			// go to regular departure view
			StateManager.getInstance()
					.changeToState("DepartureFragment.ErrorAssistant.Retry");
			switchToDepartureDisplayMode();
			// retry
			requestDepartures();
		}
	};

	/**
	 * Unlike the plain retry, this switches views without the default request and lets the helper
	 * repeat its request with every transport mode included. Resetting isSlowServerHintShown lets
	 * the heartbeat warn about a slow server again for this new request.
	 */
	private final Runnable reRequestDeparturesWithAllMOTs = new Runnable() {
		@Override
		public void run() {
			// retry
			StateManager
					.getInstance()
					.changeToState(
							"DepartureFragment.ErrorAssistant.RetryWithAllMOTs");
			showProgressDialog();
			isSlowServerHintShown = false;
			switchToDepartureDisplayMode(false);
			departureHelper.requestDeparturesWithAllMOTs();
		}
	};

	/**
	 * Leaves the current views in place and only shows progress while the helper repeats the
	 * request with longer walk durations.
	 */
	private final Runnable reRequestDeparturesWithLongerWalks = new Runnable() {
		@Override
		public void run() {
			// retry
			StateManager
					.getInstance()
					.changeToState(
							"DepartureFragment.ErrorAssistant.RetryWithLongerWalks");
			showProgressDialog();
			isSlowServerHintShown = false;
			departureHelper.requestDeparturesWithLongerWalks();
		}
	};

	/**
	 * Same pattern as the longer-walk retry, but the helper repeats the request with mobility
	 * options switched off.
	 */
	private final Runnable reRequestDeparturesWithoutMobilityRestrictions = new Runnable() {
		@Override
		public void run() {
			// retry
			StateManager
					.getInstance()
					.changeToState(
							"DepartureFragment.ErrorAssistant.RetryWithoutMobilityRestrictions");
			showProgressDialog();
			isSlowServerHintShown = false;
			departureHelper.requestDeparturesWithoutMobilityOptions();
		}
	};

	/**
	 * Local copy of the display mode. Only switchToDepartureDisplayMode and
	 * switchToLastOdvsDisplayMode assign it; error-assistant states go to StateManager only and
	 * leave this field unchanged.
	 */
	private String state = STATE_SHOW_DEPARTURES_STOP;

	/**
	 * Position recorded when departures were requested. setDepartureClickListener falls back on it
	 * for the distance check when no current fix exists.
	 */
	private final Odv positionWhenRequestingDepartures = new Odv();

	/**
	 * FIFO queue of points whose departures are still to be requested. requestNextDeparturePoint
	 * takes from the head, and each finished request pulls the next one until the queue is empty.
	 */
	private final ArrayList<Odv> departureStops = new ArrayList<Odv>();

	/**
	 * Android recreates fragments through the no-argument constructor. In that case the controller
	 * is missing and onCreateView takes it from the activity's static field.
	 */
	public DepartureFragment() {
		super();
		sectionTag = TAB_TAG;
	}

	public DepartureFragment(AppFragmentController appFragmentController) {
		super(appFragmentController);
		sectionTag = TAB_TAG;
	}

	/**
	 * Empties only the adapter and leaves the visibility of views unchanged.
	 */
	protected void clearDepartures() {
		departureSegmentedListAdapter.clear();
	}

	/**
	 * Any exception is swallowed, including the NullPointerException that getActivity() causes
	 * while the fragment is detached, so callers can use this in any lifecycle state.
	 */
	@Override
	public void closeSoftKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Looks up stops around a point that is not itself a stop, passing 1000 and the "STOP" filter,
	 * with at most 5 results. The live listener queues every stop-type result as it streams in.
	 * When the response ends, the first queued stop is requested with 10 departures and without
	 * assigned stops. If no stop arrived, the no-departures assistant (code 0) is shown instead.
	 */
	protected void determineNearbyStops(Odv odv) {
		coordRequest = new CoordRequest(odv, 1000, new IHttpListener() {
			@Override
			public void onAborted(HttpRequest request) {
				// An aborted lookup shows an error only while the board is empty, so departures
				// already on screen stay visible.
				if (departureSegmentedListAdapter.getCount() == 0) {
					handleDepartureRequestError(request.getReturnCode());
				}
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}

			@Override
			public void onResponseReceived(HttpRequest request) {
				if (departureStops.size() > 0) {
					requestNextDeparturePoint(10, false);
				} else {
					handleDepartureRequestError(0);
				}
			}
		}, getActivity().getApplicationContext());
		coordRequest.addFilter("STOP");
		coordRequest.setMaxObjectNum(5);
		coordRequest.setLiveListener(new LiveUpdateListener() {
			@Override
			public void onContentUpdate(Object source, Object newContent) {
				if (newContent instanceof Odv) {
					Odv odv = (Odv) newContent;
					if (odv.getType().equals(Odv.TYPE_ODV_ANY_STOP)
							|| odv.getType().equals(Odv.TYPE_ODV_STOP)) {
						departureStops.add((Odv) newContent);
					}
				}
			}
		});
		coordRequest.start();
	}

	/**
	 * From an input or profile state, Back returns to the departure board, which also requests
	 * again, and reports the event as handled. In any other state it returns false so the caller
	 * handles Back.
	 */
	@Override
	public boolean goToPreviousState() {
		boolean handled;
		if (state.startsWith("DepartureFragment.Input")
				|| state.startsWith("DepartureFragment.Profile")) {
			switchToDepartureDisplayMode();
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Picks between two GPS messages. With location services off, the assistant offers a button
	 * that opens the location settings. With them on but still no usable fix, it shows the
	 * outside-map-area text with empty action lists, so no buttons appear.
	 */
	protected void handleCurrentPositionErrors() {
		StateManager.getInstance()
				.changeToState(STATE_ERROR_ASSISTANT_GPS);

		ArrayList<String> actionLabels = new ArrayList<String>();
		ArrayList<Runnable> actions = new ArrayList<Runnable>();

		if (!GlobalDataManager.getInstance().isLocationServiceEnabled()) {
			actionLabels.add(I18n.get("ShowGPSSettings"));
			actions.add(new Runnable() {
				@Override
				public void run() {
					// This action string is the one Settings.ACTION_LOCATION_SOURCE_SETTINGS
					// holds, and it opens the system location settings.
					Intent intent = new Intent(
							"android.settings.LOCATION_SOURCE_SETTINGS");
					getActivity().startActivity(intent);
				}
			});
			View v = ErrorAssistant.generateErrorAssistantView(getActivity(),
					I18n.get("Error_GPS.Header"),
					I18n.get("Error_GPSDisabled.Description"), actionLabels,
					actions);
			showHint(v);
		} else {
			View v = ErrorAssistant.generateErrorAssistantView(getActivity(),
					I18n.get("Error_GPS.Header"),
					I18n.get("Error_GPSOutsideOfMapArea.Description"),
					actionLabels, actions);
			showHint(v);
		}
	}

	/**
	 * Maps an error code to an assistant view. 0 means no departures were found, -2 shows the
	 * no-connection text, -3 or any value from 400 to 499 shows the 4xx text, and 500 or more
	 * shows the 5xx text. Every other value, for example -1 or 200, falls back to a plain "Unknown
	 * error code" hint. For example, 404 shows the 4xx view and 503 the 5xx view, each with a
	 * single Retry button.
	 */
	protected void handleDepartureRequestError(int errorCode) {
		StateManager.getInstance()
				.changeToState(STATE_ERROR_ASSISTANT);

		if (errorCode == 0) {
			ArrayList<String> actionLabels = new ArrayList<String>();
			ArrayList<Runnable> actions = new ArrayList<Runnable>();

			String description = I18n.get("Error_NoDepartures.Description");
			actionLabels.add(I18n.get("Retry"));
			actions.add(reRequestDepartures);
			// At most one extra retry is offered, checked in this order: excluded transport modes
			// first, then mobility options, then a short walk duration. The description text
			// follows the branch that is taken.
			if (departureHelper.areMOTsExcluded()) {
				actionLabels.add(I18n.get("RetryWithAllMOTs"));
				actions.add(reRequestDeparturesWithAllMOTs);
				description = I18n.get("Error_NoDepartures.MOTsRestrictedDescription");
			} else if (departureHelper.areMobilityOptionsEnabled()) {
				actionLabels.add(I18n.get("RetryWithoutMobilityRestrictions"));
				actions.add(reRequestDeparturesWithoutMobilityRestrictions);
				description = I18n.get("Error_NoDepartures.MobilityRestrictionsDescription");
			} else if (departureHelper.isShortWalkDurationSet()) {
				actionLabels.add(I18n.get("RetryWithLongerWalk"));
				actions.add(reRequestDeparturesWithLongerWalks);
				description = I18n.get("Error_NoDepartures.ShortWalkDurationDescription");
			}

			View v = ErrorAssistant.generateErrorAssistantView(getActivity(),
					I18n.get("Error_NoDepartures.Header"),
					description,
					actionLabels, actions);
			showHint(v);
		} else if (errorCode == -2) {
			ArrayList<String> actionLabels = new ArrayList<String>();
			ArrayList<Runnable> actions = new ArrayList<Runnable>();

			actionLabels.add(I18n.get("Retry"));
			actions.add(reRequestDepartures);

			View v = ErrorAssistant.generateErrorAssistantView(getActivity(),
					I18n.get("Error_NoConnectionToServer.Header"),
					I18n.get("Error_NoConnectionToServer.Description"),
					actionLabels, actions);
			showHint(v);
		} else if ((errorCode == -3)
				|| ((errorCode >= 400) && (errorCode < 500))) {
			ArrayList<String> actionLabels = new ArrayList<String>();
			ArrayList<Runnable> actions = new ArrayList<Runnable>();

			actionLabels.add(I18n.get("Retry"));
			actions.add(reRequestDepartures);

			View v = ErrorAssistant.generateErrorAssistantView(getActivity(),
					I18n.get("Error_Http4xx.Header"),
					I18n.get("Error_Http4xx.Description"), actionLabels,
					actions);
			showHint(v);
		} else if (errorCode >= 500) {
			ArrayList<String> actionLabels = new ArrayList<String>();
			ArrayList<Runnable> actions = new ArrayList<Runnable>();

			actionLabels.add(I18n.get("Retry"));
			actions.add(reRequestDepartures);

			View v = ErrorAssistant.generateErrorAssistantView(getActivity(),
					I18n.get("Error_Http5xx.Header"),
					I18n.get("Error_Http5xx.Description"), actionLabels,
					actions);
			showHint(v);
		} else {
			showHint("Unknown error code: " + errorCode);
		}
	}

	@Override
	public void hideHeader() {
		super.hideHeader();
		departureBoardHeader.setVisibility(View.GONE);
	}

	/**
	 * Builds the animations once per view creation. The slide sets move the view from a full width
	 * to the right or left back into place over 500 ms and repeat once. The rotation turns once
	 * every 3000 ms around the view centre, with no end.
	 */
	protected void initAnimations() {
		slideRightAnimation = new AnimationSet(true);
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		animation.setRepeatCount(1);
		slideRightAnimation.addAnimation(animation);

		slideLeftAnimation = new AnimationSet(true);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		animation.setRepeatCount(1);
		slideLeftAnimation.addAnimation(animation);

		rotateAnimation = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(3000);
		rotateAnimation.setRepeatCount(Animation.INFINITE);

		// The four-float constructor works in absolute units, so the entry moves 75 up over 300 ms
		// while the shared fade makes it transparent. When the move ends, the list is rebuilt.
		TranslateAnimation up = new TranslateAnimation(0.0f, 0.0f, 0.0f, -75.0f);
		up.setDuration(300);
		up.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				reloadOdvList();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		TranslateAnimation down = new TranslateAnimation(0.0f, 0.0f, 0.0f,
				75.0f);
		down.setDuration(300);
		down.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				reloadOdvList();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
		fade.setDuration(300);

		// Passing false to AnimationSet lets each child keep its own interpolator. The same fade
		// instance is added to both sets.
		upAnim = new AnimationSet(false);
		upAnim.addAnimation(up);
		upAnim.addAnimation(fade);

		downAnim = new AnimationSet(false);
		downAnim.addAnimation(down);
		downAnim.addAnimation(fade);
	}

	public boolean isOfflineDeparturesEnabled() {
		return isOfflineDeparturesEnabled;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Sends clicks from the three kinds of child views. A compass button opens the map on its
	 * target, a stop entry becomes the new origin unless it is the placeholder, and a departure
	 * row opens its option dialog through setDepartureClickListener.
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof CompassButton) {
			Odv odv = ((CompassButton) v).getTarget();
			showOnMap(odv);

		} else if (v instanceof OdvView) {
			Odv odv = ((OdvView) v).getOdv();
			if (!(odv == pleaseWaitOdv)) {
				submitOdv(odv);
			}
		} else if (v instanceof DepartureView) {
			setDepartureClickListener(v);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		departureHelper = new DepartureHelper(getActivity()
				.getApplicationContext(), this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// When the fragment was recreated through the no-argument constructor it has no controller
		// yet, so the one held statically by the sidebar activity is used.
		if(getAppFragmentController() == null) {
			setAppFragmentController(Companion3SidebarActivity.appFragmentController);
		}
		
		// setup root view
		rootView = (LinearLayout) inflater.inflate(R.layout.fragment_departures, null, false);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(5, 5, 5, 5);

		departureSegmentedList = (ListView) rootView
				.findViewById(R.id.departure_list);
		// The adapter gets this fragment as its click listener, which is how taps on DepartureView
		// rows reach onClick.
		departureSegmentedListAdapter = new DepartureSegmentedListAdapter(
				getActivity(), departureSegmentedList);
		departureSegmentedListAdapter.setDepartureClickListener(this);
		departureSegmentedList.setAdapter(departureSegmentedListAdapter);

		departureBoardHeader = (LinearLayout) rootView
				.findViewById(R.id.departure_board_header);

		this.changedSettings = (LinearLayout) rootView
				.findViewById(R.id.changed_efa_settings_group);
		this.changedSettingsText = (TextView) rootView
				.findViewById(R.id.changed_efa_settings_text);
		// Tapping the changed-settings banner opens the Settings screen, where the settings it
		// summarises can be changed.
		this.changedSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), Settings.class);
				getActivity().startActivity(intent);
			}
		});

		View v = rootView.findViewById(R.id.date_time_bar_stub);
		if (v != null)
			v.setVisibility(View.VISIBLE);

		// build profile ODV lists
		odvList = (ListView) rootView.findViewById(R.id.odv_list);
		odvList.setCacheColorHint(Color.TRANSPARENT);
		// The adapter is created here but only set on odvList in switchToLastOdvsDisplayMode.
		profileOdvListAdapter = new FavoriteOdvListAdapter(getActivity()
				.getApplicationContext());
		profileOdvListAdapter.setViewOnClickListener(this);
		profileOdvListAdapter.setToggleFavoriteListener(this);

		// init containers
		hintView = (LinearLayout) rootView.findViewById(R.id.hint_view);
		hintText = (TextView) rootView.findViewById(R.id.hint_text);
		hintImage = (ImageView) rootView.findViewById(R.id.hint_image);
		hintCustomView = (LinearLayout) rootView
				.findViewById(R.id.hint_custom_view);

		// set up header
		setUpHeader();

		// other pre-requisites
		pleaseWaitOdv = new FavoriteOdv();
		pleaseWaitOdv.setName(I18n.get("LookingForMatches"));
		pleaseWaitOdv
				.setIcon(ImageHelper.getBitmap(
						getActivity().getApplicationContext(),
						"please_wait_24"));

		// animations
		initAnimations();


		return rootView;
	}

	/**
	 * Shows the error only while nothing is on the board. A failure for a later nearby stop
	 * therefore leaves the departures already found in place.
	 */
	@Override
	public synchronized void onDepartureError(int errorCode) {
		if (departureSegmentedListAdapter.getCount() == 0) {
			handleDepartureRequestError(errorCode);
		}
	}

	/**
	 * The no-departures assistant appears only when the helper, the adapter and the stop queue are
	 * all empty. Otherwise the departures shown so far are cached under "Departures" for the quick
	 * restore in onResume, and the next queued stop, if there is one, is requested with 10
	 * departures and without assigned stops.
	 */
	@Override
	public synchronized void onDepartureRequestFinished(int errorCode) {

		if (departureHelper.getDepartures().size() == 0
				&& departureSegmentedListAdapter.getCount() == 0
				&& departureStops.size() == 0) {
			hideProgressDialog();
			handleDepartureRequestError(0);

			lastDepartureUpdate = 0;
		}

		ArrayList<Departure> deps = departureSegmentedListAdapter
				.getAllDepartures();
		GlobalDataManager.getInstance().saveGlobalValue("Departures", deps);

		if (departureStops.size() > 0) {
			requestNextDeparturePoint(10, false);
		}
	}

	/**
	 * Runs on each MainLoop heartbeat while the fragment is resumed. If a request has run with
	 * nothing shown and the last server contact is more than 10000 ms old, the progress text
	 * changes to the slow-server message once. After that it advances the departure progress and
	 * updates lastRedraw when the formatted time changes or the config flag for removing past
	 * departures is set.
	 */
	@Override
	public synchronized void onHeartbeat(long sinceLastHeartbeat) {
		if (!isSlowServerHintShown
				&& departureHelper.isRequestRunning()
				&& departureSegmentedListAdapter.getCount() == 0
				&& System.currentTimeMillis()
						- departureHelper.getLastServerContact() > 10000) {
			isSlowServerHintShown = true;
			showProgressDialog(I18n.get("Error_ServerSlowToRespond"));
		}

		updateDepartureProgress();

		String oldTime = DateTimeHelper.getTimeString(lastRedraw,
				getActivity().getString(R.string.timeformat));
		String newTime = DateTimeHelper.getTimeString(DateTimeHelper.now(),
				getActivity().getString(R.string.timeformat));
		if (AppConfig.getInstance().Departures_RemoveDeparturesWithNegativeTimes
				|| !oldTime.equals(newTime)) {
			lastRedraw = DateTimeHelper.now();
		}
	}

	/**
	 * Builds parallel label and command lists for the long-press dialog. Favourites also get
	 * "Rename", and their own label replaces the full name as the title. "Delete" removes the
	 * entry from favourites when it is one and from the recent list in every case, then rebuilds
	 * the list.
	 */
	@Override
	public void onLongPressed(OdvView source) {
		final Odv odv = source.getOdv();

		ArrayList<String> itemLabels = new ArrayList<String>();
		final ArrayList<String> commands = new ArrayList<String>();

		String title = odv.getFullName();

		if (odv instanceof FavoriteOdv) {
			itemLabels.add(I18n.get("Rename"));
			commands.add("RenameOdv");
			title = ((FavoriteOdv) odv).getLabel();
		}

		itemLabels.add(I18n.get("Delete"));
		commands.add("DeleteOdv");

		showDialogChoice(title, itemLabels, commands,
				new MdvTabActivity.DialogResponseListener() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onItemSelected(String chosenCommand) {
						if (chosenCommand.equals("DeleteOdv")) {
							if (ProfileManager.getInstance().isFavoriteOdv(odv)) {
								ProfileManager.getInstance().removeFavoriteOdv(
										odv);
							}
							ProfileManager.getInstance().removeLastOdv(odv);
							reloadOdvList();
						} else if (chosenCommand.equals("RenameOdv")) {
							showRenameDialog((FavoriteOdv) odv);
						}
					}
				});
	}

	/**
	 * Ignores results once the fragment is detached or no longer shows the departure board.
	 * isFirstResult is read before posting to the UI thread, so it reflects the count when the
	 * result arrived. On that first result, if the helper had to fall back to alternative
	 * settings, a toast whose text key ends with the helper's mode name explains this. The
	 * departure is then added to the adapter.
	 */
	@Override
	public synchronized void onNewDeparture(final Departure dep) {
		// check if this is the first departure that has been found for this
		// request
		if ((getActivity() != null)
				&& state.startsWith("DepartureFragment.Departures")) {
			hideProgressDialog();
			final boolean isFirstResult = (departureSegmentedListAdapter
					.getCount() == 0);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFirstResult
							&& (departureHelper.getSettingsAlternativesMode() != null)) {
						String text = I18n
								.get("SettingAlternativesFound."
										+ departureHelper
												.getSettingsAlternativesMode());
						Toast toast = Toast.makeText(getActivity()
								.getApplicationContext(), text,
								Toast.LENGTH_LONG);
						toast.show();
					}
					refreshDeparturesByStop(dep);
					rootView.invalidate();
					rootView.requestLayout();
				}
			});
		}
	}
	
	/**
	 * Closing the suggestion page without a choice just brings this fragment back to the front.
	 */
	@Override
	public void onOdvSuggestClosedWithoutResult() {
		bringMyselfToForeground();
	}
	
	@Override
	public void onOdvSuggestDwellTimeChanged(int dwellTime) {
	}

	/**
	 * A null choice, or the current-position entry, clears the stored origin and requests
	 * departures around the device. Any other choice becomes the new origin. In both cases the
	 * fragment comes back to the front.
	 */
	@Override
	public void onOdvSuggestSelection(Odv selectedOdv, String usage) {
		if (selectedOdv != null
				&& !selectedOdv.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			submitOdv(selectedOdv);
		} else {
			GlobalDataManager.getInstance().removeGlobalValue("Origin");
			requestDepartures();
		}

		bringMyselfToForeground();
	}

	/**
	 * Refresh records a tracking event, reloads disruption reports and reads the positioning mode.
	 * If the mode is anything other than "POSITIONING_EXACT", it resets the view and first waits
	 * for a fresh position fix. The date/time item sends a command to the controller, and any
	 * other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		if (item.getItemId() == MENU_REFRESH) {
			StateManager.getInstance()
					.trackEvent("DepartureFragment", "ActionBarActions", "Refresh", 1);
			GlobalDataManager.getInstance().refreshReports();

			SharedPreferences prefs = ProfileManager.getInstance()
					.getAppPreferences();
			String positioningMode = prefs
					.getString(
							"positioningMode",
							AppConfig
									.getInstance().PositioningSetting_Default);

			if (!positioningMode.equals("POSITIONING_EXACT")) {
				switchToDepartureDisplayMode(false);
				requestDeparturesFromCurrentPositionOnce();
			} else {
				requestDepartures();
			}
			requestDepartures();
		} else if (item.getItemId() == MENU_DATETIME) {
			Command cmd = new Command("COMMAND_SHOW_DATE_TIME_DIALOG");
			getAppFragmentController().onCommandTriggered(this, cmd);
		} else {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	/**
	 * Stops heartbeat and sensor callbacks while the fragment is hidden. It then takes a snapshot
	 * of origin, date/time, dep/arr choice and parameter string, so onResume can tell what changed
	 * in the meantime.
	 */
	@Override
	public void onPause() {
		super.onPause();

		MainLoop.getInstance().removeListener(this);

		SensorManager sm = (SensorManager) getActivity()
				.getApplicationContext().getSystemService(
						Context.SENSOR_SERVICE);
		sm.unregisterListener(this);

		origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		dateTime = (Long) GlobalDataManager.getInstance().getGlobalValue(
				"DateTime");
		depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue(
				"DepartureOrArrivalTime");

		departureParameters = ProfileManager.getInstance()
				.getDepartureParameterString();

		ProfileManager.getInstance().setAppPreference(
				"LastMajorTab", TAB_TAG);
	}

	/**
	 * Removes every item id from 100 down to 0 before adding its own, so repeated calls do not
	 * duplicate the refresh and date/time items. refreshDateTimeMenuItem then puts its custom view
	 * on the date item.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// remove all previously defined menu items
		for (int i = 100; i >= 0; i--) {
			menu.removeItem(i);
		}

		MenuItem item = menu
				.add(Menu.FIRST, MENU_REFRESH, 0, getString(R.string.refresh))
				.setIcon(R.drawable.refresh);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		dateTimeMenuItem = menu.add(Menu.FIRST, MENU_DATETIME, 1,
				I18n.get("ChangeDateTime"));
		dateTimeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		refreshDateTimeMenuItem();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Publishes the config flag under a global key for the shared date/time dialog to read.
		if (AppConfig.getInstance().Departures_SuppressDepArrChoice) {
			GlobalDataManager.getInstance().saveGlobalValue(
					"DateTimeSupressDepArr", true);
		} else {
			GlobalDataManager.getInstance().saveGlobalValue(
					"DateTimeSupressDepArr", false);
		}

		MainLoop.getInstance().addListener(this);

		SensorManager sm = (SensorManager) getActivity()
				.getApplicationContext().getSystemService(
						Context.SENSOR_SERVICE);
		// Registers for orientation updates at game rate. They feed onSensorChanged until onPause
		// unregisters them.
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);

		Odv origin = null;
		boolean OdvSuggestedOriginSelected = false;

		// Picks the origin in this order: a pending current-location choice from the suggestion
		// page, then a pending suggested origin, then the stored "Origin". The pending keys are
		// removed so each choice is used only once.
		if (GlobalDataManager.getInstance().getGlobalValue(
				"OdvSuggestCurrentLocationSelected") != null) {
			GlobalDataManager.getInstance().removeGlobalValue(
					"OdvSuggestCurrentLocationSelected");
			switchToDepartureDisplayMode(false);
			setOriginToCurrentPosition();
		} else if (GlobalDataManager.getInstance().getGlobalValue(
				"OdvSuggestOrigin") != null) {
			origin = (Odv) GlobalDataManager.getInstance().getGlobalValue(
					"OdvSuggestOrigin");
			GlobalDataManager.getInstance().removeGlobalValue("OdvSuggestOrigin");
			submitOdv(origin);
			OdvSuggestedOriginSelected = true;
		} else {
			origin = (Odv) GlobalDataManager.getInstance().getGlobalValue(
					"Origin");
		}

		refreshHeader();
		refreshDateTimeMenuItem();

		boolean hasOriginChanged = false;
		// Counts as changed when exactly one side is null, when the two differ even after ignoring
		// names, or when the new origin has type "current_position" but no valid coordinates. For
		// example, null before and null now does not count as a change.
		if (((origin != null) && (!origin.equalsIgnoreName(this.origin)))
				|| ((this.origin != null) && (!this.origin
						.equalsIgnoreName(origin)))
				|| ((origin != null)
						&& ("current_position".equals(origin.getType())) && !origin
							.hasValidCoordinates())) {
			hasOriginChanged = true;
		}

		boolean dateTimeChanged = false;
		String depOrArr = (String) GlobalDataManager.getInstance()
				.getGlobalValue("DepartureOrArrivalTime");
		// A change of departure/arrival counts only when onPause took a snapshot.
		if ((this.depOrArr != null) && (!this.depOrArr.equals(depOrArr))) {
			dateTimeChanged = true;
		}
		Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue(
				"DateTime");
		if (dateTime != dt) {
			dateTimeChanged = true;
		}

		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		String dmParams = ProfileManager.getInstance()
				.getDepartureParameterString();

		
		// if switching from another tab, and there departures (with same arr/dep
		// as before), quickly restore previous view
		if ((departureSegmentedListAdapter.getCount() == 0)
				&& (origin != null)
				&& (!origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
				&& !dateTimeChanged && !hasOriginChanged
				&& departureParameters.equals(dmParams)) {
			clearDepartures();

			@SuppressWarnings("unchecked")
			ArrayList<Departure> departures = (ArrayList<Departure>) GlobalDataManager
					.getInstance().getGlobalValue("Departures");
			if (departures != null) {
				switchToDepartureDisplayMode(false);
				for (Departure dep : departures) {
					onNewDeparture(dep);
				}
				return;
			}
		}

		// With neither an origin nor a valid fix, the screen asks for a position when location
		// services are on, or shows the recent-stops list when they are off.
		if ((origin == null) && (!current.hasValidCoordinates())) {
			// check if GPS turned off
			boolean isGpsTurnedOff = !GlobalDataManager.getInstance()
					.isLocationServiceEnabled();
			if (!isGpsTurnedOff) {
				clearDepartures();

				View v = ErrorAssistant.generateErrorAssistantView(
						getActivity(), "",
						I18n.get("DeterminingCurrentPosition"), null, null);
				showHint(v);

				// Waits 6000 ms for a fix and shows no progress dialog, because the hint above
				// already tells the user a position is being determined.
				setOriginToCurrentPosition(6000, false);
				// Set after the call on purpose, because the display-mode switch inside
				// setOriginToCurrentPosition clears this flag. Without it, the location listener
				// would get a fix but never request departures.
				departuresFromCurrentPositionInBackgroundRunning = true;
			} else {
				clearDepartures();
				switchToLastOdvsDisplayMode();
			}
		} else if (!OdvSuggestedOriginSelected
				&& (hasOriginChanged
						|| dateTimeChanged
						|| !departureParameters.equals(dmParams) 
						|| 
						(departureSegmentedListAdapter.getCount() == 0 && 
								!departureHelper.isRequestRunning()))) {
			switchToDepartureDisplayMode();
		} else {
			// previous state retained
		}
	}

	/**
	 * The 10 threshold limits adapter updates. Starting from a bearing of 100, a reading of 105 is
	 * ignored and 115 is applied. There is no wrap-around handling, so a move from 359 to 2 counts
	 * as a difference of 357 and is applied.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if ((event.sensor.getType() == Sensor.TYPE_ORIENTATION)
				&& (Math.abs(bearing - event.values[0]) > 10)) {

			Odv current = GlobalDataManager.getInstance().getCurrentOdv();
			if (current != null) {
				bearing = event.values[0];
				departureSegmentedListAdapter.updateBearing(bearing);
			}
		}

	}

	/**
	 * isFavorite is the state before the toggle. A pinned entry is removed from favourites and
	 * slides down. An unpinned one is saved as a favourite labelled with its full name and slides
	 * up. Each animation ends by rebuilding the list.
	 */
	@Override
	public void onStateToggled(OdvView source, boolean isFavorite) {
		if ((source != null) && (source.getOdv() != null)
				&& (source.getOdv() instanceof FavoriteOdv)) {
			FavoriteOdv odv = (FavoriteOdv) source.getOdv();
			if (isFavorite) {
				ProfileManager.getInstance().removeFavoriteOdv(odv);
				odv.setPinned(false);
				source.startAnimation(downAnim);
			} else {
				ProfileManager.getInstance().updateFavoriteOdv(odv,
						odv.getFullName());
				odv.setPinned(true);
				source.startAnimation(upAnim);
			}
		}

	}

	private void openSoftKeyboard(View view) {
	}

	/**
	 * Inflates a new action view on each call. The date shows today when no "DateTime" is stored.
	 * The time line reads Departure when the dep/arr value is null or "dep", and Arrival for any
	 * other value. It is followed by "Now" when no time is set, otherwise by the formatted time. A
	 * tap forwards to onOptionsItemSelected as if the date/time item was chosen.
	 */
	protected void refreshDateTimeMenuItem() {
		if (dateTimeMenuItem != null) {
			dateTimeView = (LinearLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.action_item_date_time, null);
			if (dateTimeView != null) {
				dateTimeMenuItem.setActionView(dateTimeView);
				TextView date = (TextView) dateTimeView
						.findViewById(R.id.date_text);
				TextView time = (TextView) dateTimeView
						.findViewById(R.id.time_text);

				Long dt = (Long) GlobalDataManager.getInstance()
						.getGlobalValue("DateTime");
				String depOrArr = (String) GlobalDataManager.getInstance()
						.getGlobalValue(
								"DepartureOrArrivalTime");

				// date: if null, show today
				String dateString = DateTimeHelper.getDateString(
						dt != null ? dt : System.currentTimeMillis(), null);
				date.setText(dateString);

				// time: departure or arrival, followed by "Now" if null
				String timeString = "";
				if ((depOrArr == null) || depOrArr.equals("dep")) {
					timeString += I18n.get("Departure");
				} else {
					timeString += I18n.get("Arrival");
				}
				if (dt == null) {
					timeString += " " + I18n.get("Now");
				} else {
					timeString += " " + DateTimeHelper.getTimeString(dt, null);
				}

				time.setText(timeString);

				dateTimeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onOptionsItemSelected(dateTimeMenuItem);
					}
				});
			}
		}
	}

	/**
	 * Sets the adapter's origin from the stored "Origin" before each add, so the adapter has the
	 * current origin for the row it adds.
	 */
	protected void refreshDeparturesByStop(Departure dep) {
		if ((getActivity() != null)
				&& (getActivity().getApplicationContext() != null)) {
			Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue(
					"Origin");
			departureSegmentedListAdapter.setOrigin(origin);
			departureSegmentedListAdapter.add(dep);
		}
	}

	/**
	 * Needs departurePointInput, so it may run only after setUpHeader. Contacts show their place
	 * name and other fixed origins their full name. With no origin, or with the current position,
	 * the text is cleared and the hint depends on whether the current position has coordinates
	 * other than -1.
	 */
	protected void refreshHeader() {
		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue(
				"Origin");
		
		if ((origin != null)
				&& (!origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
				&& (!origin.getType().equals(Odv.TYPE_ODV_CONTACT))) {
			departurePointInput.setText(origin.getFullName());
		} else if ((origin != null)
				&& (origin.getType().equals(Odv.TYPE_ODV_CONTACT))) {
			departurePointInput.setText(origin.getPlaceName());
		} else {
			departurePointInput.setText("");
			Odv current = GlobalDataManager.getInstance().getCurrentOdv();
			if ((current != null)
					&& (current.getCoordX() != -1 && current.getCoordY() != -1)) {
				departurePointInput.setHint(I18n.get("CurrentLocation"));
			} else {
				departurePointInput.setHint(I18n.get("OdvInputHint.Origin"));
			}
		}
	}

	protected void reloadOdvList() {

		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(
				getActivity().getApplicationContext()).getLastOdvs();
		ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(
				getActivity().getApplicationContext()).getFavoriteOdvs();

		reloadOdvList(pinnedOdvs, lastOdvs);
	}

	/**
	 * Pinned favourites come first and are marked pinned. Recent entries follow, except those that
	 * are already favourites, so no place appears twice.
	 */
	protected void reloadOdvList(ArrayList<FavoriteOdv> pinnedOdvs,
			ArrayList<Odv> lastOdvs) {
		profileOdvListAdapter.clear();
		for (FavoriteOdv odv : pinnedOdvs) {
			FavoriteOdv fav = new FavoriteOdv(odv);
			fav.setPinned(true);
			profileOdvListAdapter.add(fav);
		}

		for (Odv odv : lastOdvs) {
			if (!ProfileManager.getInstance().isFavoriteOdv(odv)) {
				profileOdvListAdapter.add(new FavoriteOdv(odv));
			}
		}
	}

	/**
	 * Records the device position for the later distance check on reports. Without a fix, it
	 * listens for up to 3000 ms and stores the first valid coordinates it receives.
	 */
	protected void rememberPositionWhenRequestingDepartures() {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		if (current.hasValidCoordinates()) {
			positionWhenRequestingDepartures.setCoords(current.getCoordX(),
					current.getCoordY());
		} else {
			GlobalDataManager.getInstance().startLocationListeners(
					new GlobalDataManager.CurrentOdvListener() {
						@Override
						public void onNewCurrentOdv(Odv current) {
							if (current.hasValidCoordinates()) {
								positionWhenRequestingDepartures.setCoords(
										current.getCoordX(),
										current.getCoordY());
							}
						}

						@Override
						public void onUpdatesStopped() {
							positionWhenRequestingDepartures.setCoords(-1, -1);
						}
					}, 3000);
		}
	}

	public void requestDepartures() {
		requestDepartures(true);
	}

	/**
	 * Send a departure request to the app server and handle the response.
	 */
	public void requestDepartures(boolean showPleaseWait) {
		Log.v("DepartureFragment", "Requesting departures...");

		
		if (getAppFragmentController() != null) {
			Command cmd = new Command("COMMAND_HIDE_MAP");
			getAppFragmentController().onCommandTriggered(this, cmd);
		}

		departuresFromCurrentPositionInBackgroundRunning = false;
		departureStops.clear();

		GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
		GlobalDataManager.getInstance().removeGlobalValue(
				"LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("Departures");

		clearDepartures();
		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue(
				"Origin");

		Odv odv;
		if ((origin != null)
				&& ((origin.getType().equals(Odv.TYPE_ODV_STOP))
						|| (origin.getType().equals(Odv.TYPE_ODV_CONTACT))
						|| (origin.hasValidCoordinates()) || (origin
						.getStatelessID() != null))) {
			odv = origin;
		} else {
			odv = GlobalDataManager.getInstance().getCurrentOdv();
		}
		refreshHeader();

		Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue(
				"DateTime");
		long departureTime = -1;
		if (dt != null) {
			departureTime = dt;
		}

		if (showPleaseWait) {
			showProgressDialog();
		}

		lastDepartureUpdate = System.currentTimeMillis();

		// detect if POIs should be disabled
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		// POIs are refused when the active profile's configuration entry disables them for
		// departure requests. In that case only a hint appears and no request is sent.
		boolean disablePOIs = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_DisablePOIs;
		if (disablePOIs && (odv.getType().equals(Odv.TYPE_ODV_POI) || odv.getType().equals(Odv.TYPE_ODV_ANY_POI))) {
			showHint(I18n.get("Error_POIsNotAvailable"));
		} else {
			isSlowServerHintShown = false;
			rememberPositionWhenRequestingDepartures();

			// init request
			if (AppConfig.getInstance().DepartureRequest_UseTwoStepDepartures
					&& !odv.getType().equals(Odv.TYPE_ODV_STOP)
					&& !odv.getType().equals(Odv.TYPE_ODV_ANY_STOP)
					&& (odv.getCoordX() != -1 && odv.getCoordY() != -1)
					&& !AppConfig.getInstance().DepartureRequest_IgnoreTwoStepDeparturesForTypes
							.contains(odv.getType())) {
				// fetch the nearby stops and find their departures
				determineNearbyStops(odv);
			} else {
				// only use this stop
				departureStops.add(odv);
				// A single point asks for 30 departures and allows assigned stops, while queued
				// nearby stops ask for 10 each.
				requestNextDeparturePoint(30, true);
			}

			// Stores a map centre and the default interchange zoom level, so a map opened
			// afterwards shows the queried point.
			if (odv.hasValidCoordinates()) {
				GlobalDataManager.getInstance().saveGlobalValue("MapCenter",
						odv);

				int zoomLevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
				GlobalDataManager.getInstance().saveGlobalValue(
						"MapZoomlevel", new Integer(zoomLevel));
			}
		}
	}

	/**
	 * Default use is a 60000 ms wait with a cancellable progress dialog.
	 */
	protected void requestDeparturesFromCurrentPositionOnce() {
		requestDeparturesFromCurrentPositionOnce(60000, true);
	}

	/**
	 * Starts location updates for up to the given timeout. Departures are requested from a new fix
	 * only while departuresFromCurrentPositionInBackgroundRunning is set and the board is empty.
	 * If updates stop under the same conditions and there is still no valid fix, the GPS error
	 * assistant appears. Cancelling the dialog stops the background wait and shows the
	 * recent-stops list.
	 */
	protected void requestDeparturesFromCurrentPositionOnce(long timeout,
			boolean showPleaseWait) {
		// switch to please wait state
		if (showPleaseWait) {
			showProgressDialog(I18n.get("SearchingForCurrentLocation"),
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							departuresFromCurrentPositionInBackgroundRunning = false;
							switchToLastOdvsDisplayMode();
						}
					});
		}

		// do some cleanup
		clearDepartures();

		// get current position
		GlobalDataManager.getInstance().startLocationListeners(
				new GlobalDataManager.CurrentOdvListener() {
					@Override
					public void onNewCurrentOdv(Odv current) {
						hideProgressDialog();
						if (departuresFromCurrentPositionInBackgroundRunning
								&& (departureSegmentedListAdapter.getCount() == 0)) {
							requestDepartures(false);
						}
					}

					@Override
					public void onUpdatesStopped() {
						Odv current = GlobalDataManager.getInstance()
								.getCurrentOdv();
						if (departuresFromCurrentPositionInBackgroundRunning
								&& (departureSegmentedListAdapter.getCount() == 0)
								&& !current.hasValidCoordinates()) {
							Log.w("GPS", "No position found!");
							hideProgressDialog();
							handleCurrentPositionErrors();
						}
					}
				}, timeout);
	}

	/**
	 * Takes the head of the queue, so stops are requested in the order they were added. An empty
	 * queue does nothing, which ends the chain of requests. departureTime stays -1 when no
	 * "DateTime" is stored. Arrival times are used only when the dep/arr choice is not suppressed
	 * and the stored value is exactly "arr".
	 */
	protected void requestNextDeparturePoint(int numberOfDepartures,
			boolean allowAssignedStops) {
		if (departureStops.size() > 0) {
			Odv odv = departureStops.get(0);
			departureStops.remove(0);

			// check departure time - used for all subsequent requests
			long departureTime = -1;
			Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue(
					"DateTime");
			if (dt != null) {
				departureTime = dt;
			}

			boolean isArrival = false;
			if (!AppConfig.getInstance().Departures_SuppressDepArrChoice) {
				String depOrArr = (String) GlobalDataManager.getInstance()
						.getGlobalValue("DepartureOrArrivalTime");
				if ((depOrArr != null) && depOrArr.equals("arr")) {
					isArrival = true;
				} else {
					isArrival = false;
				}
			}

			// allowAssignedStops selects which of the two helper request variants is called, and
			// each passes the same point, time, direction and count.
			if (allowAssignedStops) {
				departureHelper.requestDeparturesWithoutProxFootwalk(odv,
						departureTime, isArrival, numberOfDepartures);
			} else {
				departureHelper.requestDeparturesWithoutAssignedStops(odv,
						departureTime, isArrival, numberOfDepartures);
			}
		}
	}

	/**
	 * Hides the four content areas. Each caller then shows only the ones it needs.
	 */
	protected void resetAllViews() {
		departureBoardHeader.setVisibility(View.GONE);

		departureSegmentedList.setVisibility(View.GONE);
		hintView.setVisibility(View.GONE);
		odvList.setVisibility(View.GONE);
	}

	/**
	 * The null check covers calls made before onCreateView. A non-empty changed-settings summary
	 * is shown only when the caller allows it. Otherwise the banner shows the default-settings
	 * label when the config asks for it, and is hidden if not.
	 */
	protected void resetChangedSettings(boolean showIfAnythingChanged) {
		if (changedSettings != null) {
			String text = ProfileManager.getInstance().getChangedSettingsText();
			if (text.length() > 0 && showIfAnythingChanged) {
				this.changedSettings.setVisibility(View.VISIBLE);
				this.changedSettingsText.setText(text);
			} else {
				if (AppConfig.getInstance().Settings_ShowSettingsInfoOnTripsFragment) {
					this.changedSettings.setVisibility(View.VISIBLE);
					this.changedSettingsText
							.setText(getResources()
									.getString(
											R.string.default_settings_label));
				} else {
					this.changedSettings.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Builds the option dialog for a departure row from parallel label and command lists. The
	 * dialog appears only when at least one option applies.
	 */
	protected void setDepartureClickListener(View v) {
		final DepartureView dv = (DepartureView) v;

		final Departure dep = dv.getDeparture();
		ArrayList<String> labels = new ArrayList<String>();
		final ArrayList<String> commands = new ArrayList<String>();

		// Melde-Button
		String mobileCommunityURL = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl;
		String userId = ProfileManager.getInstance().getMobileCommunityID();
		// Reporting is offered only with a community id and a base URL, and only when the distance
		// to the stop is at least 0 and below 500. dist starts at Integer.MAX_VALUE, so with
		// neither a current fix nor a stored request position the option is left out.
		if ((userId != null) && (mobileCommunityURL != null)) {
			// only in case the user is currently near the stop it may be
			// reported
			// if current position is known: use that, otherwise use the
			// position
			// when the departures were requested
			int dist = Integer.MAX_VALUE;
			Odv current = GlobalDataManager.getInstance().getCurrentOdv();
			if (current.hasValidCoordinates()) {
				dist = current.distanceTo(dep.getDeparturePoint());
			} else if (positionWhenRequestingDepartures.hasValidCoordinates()) {
				dist = positionWhenRequestingDepartures.distanceTo(dep
						.getDeparturePoint());
			}

			if ((dist >= 0) && (dist < 500)) {
				labels.add(I18n.get("CreateReport"));
				commands.add("CreateReport");
			}
		}

		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue(
				"Origin");
		// Directions on foot to the stop are offered only when departures are shown around the
		// device, meaning there is no origin or the origin is the current position.
		if ((origin == null)
				|| origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			labels.add(I18n.get("ShowWalkToStops"));
			commands.add("ShowWalkToStop");
		}

		boolean hasReports = ((dv.getDeparture().getReports() != null) && (dv
				.getDeparture().getReports().size() > 0));

		boolean showNotesShown = false;
		int numNotes = dep.getNotes().size();
		if (numNotes > 0) {
			labels.add(I18n.get("ShowHints"));
			commands.add("ShowHints");
			showNotesShown = true;
		}
		// "ShowHints" is added at most once, for notes or for reports, whichever exists.
		if (!showNotesShown && hasReports) {
			labels.add(I18n.get("ShowHints"));
			commands.add("ShowHints");
		}

		if (!isOfflineDeparturesEnabled) {
			labels.add(I18n.get("ShowOnMap"));
			commands.add("ShowOnMap");
		}
		if (dep.getNextStops().size() > 0
				&& !departureSegmentedListAdapter.areNextStopsShown(dep)) {
			labels.add(I18n.get("ShowNextStops"));
			commands.add("ShowNextDepartures");
		}
		// && binds tighter than ||, so "HideNextStops" appears either when expanded next stops are
		// shown or when the row is itself a child of a parent departure.
		if (dep.getNextStops().size() > 0
				&& departureSegmentedListAdapter.areNextStopsShown(dep)
				|| (dep.getParentDeparture() != null)) {
			labels.add(I18n.get("HideNextStops"));
			commands.add("HideNextDepartures");
		}
		if (AppConfig.getInstance().LineStopSequence_Enabled) {
			labels.add(I18n.get("Line.ShowLineInfo"));
			commands.add("ShowLineInfo");
		}

		// Download needs the config flag, a non-empty line id and a transport mode that is not in
		// the suppression list. In "table" mode the line name must also be a key of the timetable
		// map, since that map provides the URL to open.
		if (AppConfig.getInstance().TimetableRequest_EnableDownload
				&& (dep.getLineID() != null)
				&& (dep.getLineID().length() > 0)) {
			boolean enableDownload = true;
			if (AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots != null) {
				for (int mot : AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots) {
					if (mot == dep.getMot()) {
						enableDownload = false;
						break;
					}
				}
			}
			if (AppConfig.getInstance().TimetableRequest_Type
					.equalsIgnoreCase("table") && !TimetableXmlMap.getInstance(getActivity()).getTimetableMap()
					.containsKey(dep.getLineName())) {
				enableDownload = false;
			}
			if (enableDownload) {
				labels.add(I18n.get("DownloadTimetable"));
				commands.add("DownloadTimetable");
			}
		}

		if (commands.size() > 0) {
			StringBuffer titleBuffer = new StringBuffer();
			// A localised template may contain the <lineName> and <fullName> placeholders. Without
			// a template, the title reads as the line name, the localised "near" and the stop
			// name.
			if (I18n.has("ContextMenuTitle.Departure")) {

				String contextMenuTitleTemplate = I18n
						.get("ContextMenuTitle.Departure");
				if (contextMenuTitleTemplate.contains("<lineName>")) {
					contextMenuTitleTemplate = contextMenuTitleTemplate
							.replaceAll("<lineName>", dep.getLineName());
				}
				if (contextMenuTitleTemplate.contains("<fullName>")) {
					contextMenuTitleTemplate = contextMenuTitleTemplate
							.replaceAll("<fullName>", dep.getDeparturePoint()
									.getFullName());
				}

				titleBuffer.append(contextMenuTitleTemplate);
			} else {
				titleBuffer.append(dep.getLineName() + " " + I18n.get("near")
						+ " " + dep.getDeparturePoint().getName());
			}

			showDialogChoice(titleBuffer.toString(), labels, commands,
					new MdvTabActivity.DialogResponseListener() {
						@Override
						public void onCancel() {
						}

						@Override
						public void onItemSelected(String chosenCommand) {
							if (chosenCommand.equals("ShowOnMap")) {
								showOnMap(dep);
							} else if (chosenCommand.equals("ShowWalkToStop")) {
								// Works on a copy of the stop, so switching its type to a
								// coordinate for the trip request leaves the departure's own point
								// unchanged. Removing "Origin" lets the trip start from the
								// current position.
								Odv dest = dep.getDeparturePoint().copy();
								boolean forceUseCoords = AppConfig
										.getInstance().Departures_HowDoIGetThere_UseCoords;
								if (forceUseCoords) {
									dest.setType(Odv.TYPE_ODV_COORD);
								}

								GlobalDataManager.getInstance()
										.removeGlobalValue("Origin");
								GlobalDataManager
										.getInstance()
										.saveGlobalValue("Destination", dest);
								GlobalDataManager
										.getInstance()
										.saveGlobalValue(
												"AutomaticallyShowWalkDetails",
												true);

								showPage("trips");
							} else if (chosenCommand.equals("ShowHints")) {
								// Passes the notes, the reports and a minimal line made of name
								// and transport mode through global values for the disruption list
								// screen to read.
								GlobalDataManager
										.getInstance()
										.saveGlobalValue(
												"SelectedDisruptions",
												dv.getDeparture()
														.getNotes());
								GlobalDataManager
										.getInstance()
										.saveGlobalValue(
												"SelectedReports",
												dv.getDeparture()
														.getReports());

								Line dummy = new Line();
								dummy.setName(dv.getDeparture().getLineName());
								dummy.setMotType(dv.getDeparture().getMot());
								GlobalDataManager.getInstance()
										.saveGlobalValue(
												"SelectedLine",
												dummy);

								Intent intent = new Intent(getActivity()
										.getApplicationContext(),
										DisruptionList.class);
								getActivity().startActivity(intent);
							} else if (chosenCommand.equals("CreateReport")) {
								// The report screen gets the line with its direction text plus the
								// stop, all through global values.
								Line line = new Line();
								line.setName(dep.getLineName());
								line.setMotType(dv.getDeparture().getMot());
								line.setDestination(dep.getTowardsText());
								GlobalDataManager.getInstance()
										.saveGlobalValue(
												"SelectedLine",
												line);
								GlobalDataManager
										.getInstance()
										.saveGlobalValue(
												"SelectedOdv",
												dep.getDeparturePoint());

								Intent intent = new Intent(getActivity()
										.getApplicationContext(),
										CreateDisruptionReport.class);
								getActivity().startActivity(intent);
							} else if (chosenCommand
									.equals("ShowNextDepartures")) {
								if (dep.getNextStops().size() > 0) {
									departureSegmentedListAdapter
											.showNextDepartures(dep);
								}
							} else if (chosenCommand
									.equals("HideNextDepartures")) {
								// Collapsing from a child row collapses its parent, which owns the
								// expanded next stops.
								Departure d = dep;
								if (dep.getParentDeparture() != null) {
									d = dep.getParentDeparture();
								}
								departureSegmentedListAdapter
										.hideNextDepartures(d);
							} else if (chosenCommand.equals("ShowLineInfo")) {
								GlobalDataManager
										.getInstance()
										.saveGlobalValue("SelectedLine", dep.getLine());
								
								Command cmd = new Command("SHOW_PAGE");
								cmd.setParameter("PARAMETER_PAGE_TAG",
										"lines");
								getAppFragmentController().onCommandTriggered(
										DepartureFragment.this, cmd);
							} else if (chosenCommand
									.equals("DownloadTimetable")) {

								// "TTB" mode fetches a timetable link and, on the UI thread, opens
								// it as a lower page in a PDF viewer. The file is kept under the
								// app's external "pdf" folder and deleted when the viewer exits.
								// An aborted request shows the no-connection toast. "table" mode
								// opens the mapped URL in an ACTION_VIEW activity instead.
								if (AppConfig.getInstance().TimetableRequest_Type
										.equalsIgnoreCase("TTB")) {
									showProgressDialog();
									TimetableRequest request = new TimetableRequest(
											new IHttpListener() {
												@Override
												public void onAborted(
														HttpRequest request) {
													hideProgressDialog();
													getActivity().runOnUiThread(
															new Runnable() {
																@Override
																public void run() {
																	Toast.makeText(
																			getActivity().getApplicationContext(),
																			I18n.get("Error_NoConnectionToServer.Description"),
																			Toast.LENGTH_LONG).show();
																}
															});
												}

												@Override
												public void onContentUpdate(
														HttpRequest request) {
												}

												@Override
												public void onResponseReceived(
														HttpRequest request) {
													if (request instanceof TimetableRequest) {
														hideProgressDialog();

														final TimetableRequest ttb = (TimetableRequest) request;

														File baseDir = new File(
																getActivity()
																		.getExternalFilesDir(
																				null),
																"pdf");

														final PdfViewerFragment pdf = new PdfViewerFragment(
																getAppFragmentController(),
																baseDir, null,
																null);
														pdf.setFilenameToLoad(
																ttb.getTimetableLink(),
																ttb.getCookie());
														pdf.setDeleteLocalFileUponExit(true);

														getActivity()
																.runOnUiThread(
																		new Runnable() {
																			@Override
																			public void run() {
																				Command cmd = new Command(
																						"SHOW_LOWER_PAGE");
																				cmd.setParameter(
																						"PARAMETER_PAGE",
																						pdf);
																				getAppFragmentController()
																						.onCommandTriggered(
																								DepartureFragment.this,
																								cmd);
																			}
																		});
													}
												}
											});
									request.setLine(dep.getLine());
									request.start();
								} else if (AppConfig.getInstance().TimetableRequest_Type
										.equalsIgnoreCase("table")) {
									Intent i = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(TimetableXmlMap.getInstance(getActivity())
													.getTimetableMap()
													.get(dep.getLineName())));
									startActivity(i);
								}

							}
						}
					});
		}
	}

	public void setOfflineDeparturesEnabled(boolean isOfflineDeparturesEnabled) {
		this.isOfflineDeparturesEnabled = isOfflineDeparturesEnabled;
	}

	/**
	 * Set the current position as the origin if this is possible / valid, or
	 * otherwise alert the user.
	 */
	protected void setOriginToCurrentPosition() {
		setOriginToCurrentPosition(60000, true);
	}

	/**
	 * Coordinates of -1 mark an unknown position. With a known position the stored origin is
	 * cleared and switching the view requests departures right away. With location services off,
	 * the GPS assistant is shown. Otherwise the origin is cleared, the board is shown without a
	 * request, and a position fix is awaited.
	 */
	protected void setOriginToCurrentPosition(long timeout, boolean showPleaseWait) {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();

		boolean isValidPositionAvailable = (current != null
				&& current.getCoordX() != -1 && current.getCoordY() != -1);

		if (isValidPositionAvailable) {
			GlobalDataManager.getInstance().removeGlobalValue("Origin");
			refreshHeader();
			// will request departures automatically
			switchToDepartureDisplayMode();
		} else if (!GlobalDataManager.getInstance().isLocationServiceEnabled()) {
			handleCurrentPositionErrors();
		} else {
			GlobalDataManager.getInstance().removeGlobalValue("Origin");
			refreshHeader();
			switchToDepartureDisplayMode(false);

			requestDeparturesFromCurrentPositionOnce(timeout, showPleaseWait);
		}
	}

	protected void setUpHeader() {
		dummyView = (ImageView) rootView.findViewById(R.id.dummy_view);

		this.departurePointInput = (ExtendedEditText) rootView
				.findViewById(R.id.departure_point_input);
		// The input's action icon sets the origin to the current position.
		departurePointInput.setAction(R.drawable.my_location, new Runnable() {
			public void run() {
				setOriginToCurrentPosition();
			}
		});
		departurePointInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On ACTION_DOWN, the suggestion page opens unless the input's beforeTouchEvent
				// takes the event. Returning false lets the EditText continue its normal touch
				// handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!departurePointInput.beforeTouchEvent(event)) {
						showOdvSuggestFragment();
					}
				}

				return false;
			}
		});

		refreshHeader();
	}

	@Override
	public void showHeader() {
		super.showHeader();
		departureBoardHeader.setVisibility(View.VISIBLE);
	}

	/**
	 * Safe to call from any thread because the view changes are posted to the UI thread. It hides
	 * everything except the header and shows the text with the error icon.
	 */
	protected void showHint(final String text) {
		hideProgressDialog();

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resetAllViews();

				departureBoardHeader.setVisibility(View.VISIBLE);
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
	 * A null view is ignored. Otherwise any previous custom hint is removed before the new one is
	 * added, so only one assistant view is on screen at a time.
	 */
	protected void showHint(final View view) {
		if (view != null) {
			hideProgressDialog();

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resetAllViews();

					departureBoardHeader.setVisibility(View.VISIBLE);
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
	 * Creates a new suggestion page for the "origin" use each time, preselects the stored origin
	 * and adds a current-position action. The choice comes back through the
	 * OdvSuggestSelectedListener methods above.
	 */
	protected void showOdvSuggestFragment() {
		odvSuggestFragment = new OdvSuggestFragment(
				getAppFragmentController(), "origin");
		odvSuggestFragment.setListener(this);
		odvSuggestFragment.setAction(R.drawable.my_location,
				new Runnable() {
					@Override
					public void run() {
						bringMyselfToForeground();
						switchToDepartureDisplayMode(false);
						setOriginToCurrentPosition();
					}
				});
		odvSuggestFragment.setPreselectedOdv((Odv) GlobalDataManager
				.getInstance().getGlobalValue("Origin"));

		Command show = new Command("SHOW_PAGE");
		show.setParameter("PARAMETER_PAGE", odvSuggestFragment);
		getAppFragmentController().onCommandTriggered(this, show);
	}

	/**
	 * When the config asks for the route, the line's stops are fetched first and the first
	 * returned line is attached to the departure. On abort, and when the route is off, the map
	 * opens without it. Every path clears the last map zoom and centre so the map uses the stop as
	 * centre and the default interchange zoom.
	 */
	protected void showOnMap(final Departure dep) {
		if (AppConfig.getInstance().Departures_ShowDepartureRouteOnMap) {

			LineStopsRequest lsr = new LineStopsRequest(dep.getLine(), true,
					new IHttpListener() {
						@Override
						public void onAborted(HttpRequest request) {
							GlobalDataManager.getInstance().removeGlobalValue(
									"LastMapZoomlevel");
							GlobalDataManager.getInstance().removeGlobalValue(
									"LastMapCenter");

							int zoomLevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
							if (getAppFragmentController() != null) {
								Command cmd = new Command("COMMAND_SHOW_MAP");
								cmd.setParameter("PARAMETER_DEPARTURE", dep);
								cmd.setParameter("PARAMETER_MAP_CENTER",
										dep.getDeparturePoint());
								cmd.setParameter("PARAMETER_ZOOMLEVEL",
										zoomLevel);
								getAppFragmentController().onCommandTriggered(
										DepartureFragment.this, cmd);
							}
						}

						@Override
						public void onContentUpdate(HttpRequest request) {
						}

						@Override
						public void onResponseReceived(HttpRequest request) {
							LineStopsRequest lsr = (LineStopsRequest) request;
							if (lsr.getLines().size() > 0) {
								// can have a line route section, if available
								dep.setLine(lsr.getLines().get(0));
							}

							GlobalDataManager.getInstance().removeGlobalValue(
									"LastMapZoomlevel");
							GlobalDataManager.getInstance().removeGlobalValue(
									"LastMapCenter");

							int zoomLevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
							if (getAppFragmentController() != null) {
								Command cmd = new Command("COMMAND_SHOW_MAP");
								cmd.setParameter("PARAMETER_MAP_CENTER", dep
										.getDeparturePoint());
								cmd.setParameter("PARAMETER_DEPARTURE", dep);
								cmd.setParameter("PARAMETER_ZOOMLEVEL",
										zoomLevel);
								getAppFragmentController().onCommandTriggered(
										DepartureFragment.this, cmd);
							}
						}
					});
			lsr.start();
		} else {
			GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
			GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");

			int zoomLevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
			if (getAppFragmentController() != null) {
				Command cmd = new Command("COMMAND_SHOW_MAP");
				cmd.setParameter("PARAMETER_DEPARTURE", dep);
				cmd.setParameter("PARAMETER_MAP_CENTER", dep.getDeparturePoint());
				cmd.setParameter("PARAMETER_ZOOMLEVEL", zoomLevel);
				getAppFragmentController().onCommandTriggered(this, cmd);
			}
		}
	}

	/**
	 * Centres the map on the place at the default interchange zoom and opens its tooltip.
	 */
	protected void showOnMap(Odv odv) {
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");

		int zoomLevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
		if (getAppFragmentController() != null) {
			Command cmd = new Command("COMMAND_SHOW_MAP");
			cmd.setParameter("PARAMETER_MAP_CENTER", odv);
			cmd.setParameter("PARAMETER_ZOOMLEVEL", zoomLevel);
			cmd.setParameter("PARAMETER_OPEN_TOOLTIP", odv);
			getAppFragmentController().onCommandTriggered(this, cmd);
		}
	}

	/**
	 * The trimmed text becomes the favourite's label. The screen then returns to the rebuilt stop
	 * list and hides the keyboard tied to the edit field.
	 */
	protected void showRenameDialog(final FavoriteOdv odv) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(I18n.get("Rename"));
		final EditText edit = new EditText(getActivity());
		edit.setSingleLine();
		edit.setText(odv.getLabel());
		edit.setSelection(edit.getText().length());
		builder.setView(edit);

		builder.setPositiveButton(I18n.get("Ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String s = edit.getText().toString().trim();

						ProfileManager.getInstance().updateFavoriteOdv(odv, s);

						switchToLastOdvsDisplayMode();

						// hide soft keyboard
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Stores the place as origin, sets the map centre and zoom when it has coordinates, puts it at
	 * the front of the recent list through updateLastOdv, and requests its departures.
	 */
	protected void submitOdv(Odv odv) {
		GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);

		if (odv.hasValidCoordinates()) {
			GlobalDataManager.getInstance().saveGlobalValue("MapCenter", odv);
			int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
			GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel",
					new Integer(zoomlevel));
		}

		ProfileManager.getInstance(getActivity()).updateLastOdv(odv);

		switchToDepartureDisplayMode();
	}

	protected void switchToDepartureDisplayMode() {
		switchToDepartureDisplayMode(true);
	}

	/**
	 * The order matters. The background flag is cleared so a pending location callback cannot
	 * start a second request, the list is emptied, and state is set before any request so
	 * onNewDeparture accepts the new results.
	 */
	protected void switchToDepartureDisplayMode(boolean shouldRequestDepartures) {
		closeSoftKeyboard();

		departuresFromCurrentPositionInBackgroundRunning = false;
		resetAllViews();
		resetChangedSettings(true);

		departureBoardHeader.setVisibility(View.VISIBLE);
		departureSegmentedList.setVisibility(View.VISIBLE);
		departureSegmentedListAdapter.clear();
		rootView.requestLayout();
		state = STATE_SHOW_DEPARTURES_STOP;
		StateManager.getInstance().changeToState(
				STATE_SHOW_DEPARTURES_STOP);

		if (shouldRequestDepartures) {
			requestDepartures();
		}
	}

	/**
	 * An empty profile shows a hint text, which hides the list again. Otherwise the list is
	 * rebuilt. Focus then moves onto the dummy view, away from the origin input.
	 */
	protected void switchToLastOdvsDisplayMode() {
		departuresFromCurrentPositionInBackgroundRunning = false;
		resetAllViews();
		resetChangedSettings(false);

		departureBoardHeader.setVisibility(View.VISIBLE);

		odvList.setVisibility(View.VISIBLE);
		state = STATE_SHOW_LAST_ODVS;
		StateManager.getInstance()
				.changeToState(STATE_SHOW_LAST_ODVS);

		odvList.setAdapter(profileOdvListAdapter);

		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(
				getActivity().getApplicationContext()).getLastOdvs();
		ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(
				getActivity().getApplicationContext()).getFavoriteOdvs();

		if (lastOdvs.size() + pinnedOdvs.size() == 0) {
			showHint(I18n.get("Hint_EmptyLastOdvsList"));
		} else {
			reloadOdvList(pinnedOdvs, lastOdvs);
			rootView.requestLayout();
		}
		dummyView.requestFocusFromTouch();
	}

	/**
	 * Called on every heartbeat so the adapter can update the progress shown for its departures.
	 */
	protected void updateDepartureProgress() {
		departureSegmentedListAdapter.updateDepartureProgress();
	}
}

/*
 * Runs the departures tab: the user picks an origin by typing, from favorite and recent stops, or
 * from the current position, and the tab shows upcoming departures grouped into one expandable
 * list per stop, nearest stop first. The string field state selects one of three screen layouts
 * (departures, input suggestions, profile list), and each switchTo method rebuilds the view tree
 * for its layout. requestDepartures sends the query either to DepartureHelper (online) or to
 * OfflineDepartureCalculation. Results come back through onNewDeparture or onCalculationFinished
 * and are grouped by refreshDeparturesByStop; failures are turned into ErrorAssistant views with
 * retry actions. Origin, chosen time, stored departures and map centering are exchanged with other
 * tabs through GlobalDataManager keys. MainLoop heartbeats and the orientation sensor keep
 * countdowns and compass arrows current while the tab is resumed.
 */
package com.ixvatro.template.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.contacts.ContactManager;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.ui.views.CompassButton;
import com.ixvatro.common.ui.views.DateTimeActionBarView;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ErrorAssistant;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.MainLoop.HeartbeatListener;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.MdvTabActivity.DialogResponseListener;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.http.timetable.TimetableRequest;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureList;
import com.ixvatro.efa.ui.views.departure.DepartureListSpec;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.odv.FavoriteOdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.efa.ui.views.odv.OdvView.ToggleFavoriteListener;
import com.ixvatro.offline.calculation.OfflineDepartureCalculation;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.kernel.KernelCalculationListener;
import com.ixvatro.offline.odvSuggest.IndexList;
import com.ixvatro.offline.odvSuggest.OdvSuggestListener;
import com.ixvatro.template.CreateDisruptionReport;
import com.ixvatro.template.DisruptionList;
import com.ixvatro.template.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One instance receives every callback the tab needs: clicks, heartbeats, offline kernel results,
 * offline index and online suggestion matches, favorite toggles, departure helper events and
 * orientation sensor readings.
 */
public class DepartureBoard extends TabableActivity implements OnClickListener, HeartbeatListener, KernelCalculationListener, OdvSuggestListener,
		OdvSuggestHelper.OdvSuggestListener, ToggleFavoriteListener, DepartureHelper.DepartureListenerListener, SensorEventListener {

	// Odv input
	private TextWatcher departurePointTextWatcher;
	/**
	 * Online suggestion source that reports back to this class; onCreateAsTab attaches a contact
	 * manager when the app config asks for contacts.
	 */
	private final OdvSuggestHelper odvSuggest = new OdvSuggestHelper(this);
	/**
	 * Debounces suggestion requests: afterTextChanged removes any pending odvSuggestRunnable and
	 * posts it again 500 ms later.
	 */
	protected Handler odvSuggestHandler = new Handler();
	/**
	 * Set in setUpHeader; refreshHeader, closeSoftKeyboard and the text watcher dereference it, so
	 * setUpHeader has to run before any of them.
	 */
	private ExtendedEditText departurePointInput = null;

	// find location
	private ImageButton refreshAction;
	protected Odv odvSuggestSearchPoint;

	// set DateTime
	private Long dateTime;
	/**
	 * Shows the selected date and time in the action bar; tapping it asks the host activity to
	 * open the time picker dialog.
	 */
	private DateTimeActionBarView dateTimeAction;

	// Compass
	private float bearing;

	// departures
	private LinearLayout contentList = null;
	/**
	 * One DepartureList view per stop, keyed by stop name (the same keys as groupedDepartures);
	 * put and clear happen under this map's own lock.
	 */
	private final HashMap<String, DepartureList> departureLists = new HashMap<String, DepartureList>();
	/**
	 * Departure parameter string captured in onPause; onResume compares it with the current string
	 * to decide whether to reload.
	 */
	private String departureParameters = "";
	/**
	 * Every departure accepted for the current request; it also serves as the duplicate filter,
	 * and its size of zero means no result yet for the error, heartbeat and location callbacks.
	 */
	private final ArrayList<Departure> departures = new ArrayList<Departure>();
	/**
	 * Departures grouped by stop name; written to the saved instance state.
	 */
	private final HashMap<String, ArrayList<Departure>> groupedDepartures = new HashMap<String, ArrayList<Departure>>();
	private boolean isOfflineDeparturesEnabled = false;
	/**
	 * Limits the slow server message to one per request; each request start and each retry resets
	 * it.
	 */
	private boolean isSlowServerHintShown = false;
	/**
	 * True only while the tab waits for a first position fix to request departures; every mode
	 * switch and every requestDepartures call clears it, which stops a late fix from starting a
	 * request.
	 */
	private boolean departuresFromCurrentPositionInBackgroundRunning;
	/**
	 * Start time of the latest request; reset to 0 whenever a request ends with nothing to show.
	 */
	private long lastDepartureUpdate;
	/**
	 * Coordinates captured when a request starts; the report option uses them to measure distance
	 * to a stop when no live fix is available.
	 */
	private final Odv positionWhenRequestingDepartures = new Odv();

	// various list views
	private LinearLayout rootView = null;
	private LinearLayout departureBoardHeader;
	private LinearLayout profileBar;
	private ListView odvList;
	private LinearLayout scrollContent;
	private ScrollView scrollView;
	private TextView hintView;
	private ImageView dummyView;

	/**
	 * Time of the last heartbeat redraw; only the formatted strings of this time and now are
	 * compared, so changes within the same displayed time do not trigger a redraw.
	 */
	private long lastRedraw;

	// profile
	private FavoriteOdvListAdapter profileOdvListAdapter;
	private OdvListAdapter odvSuggestListAdapter;

	/**
	 * Cleared before each online suggestion request and set by the first match, so error and
	 * no-match hints appear only when the search produced nothing.
	 */
	private boolean odvSuggestFoundMatch;

	/**
	 * Host activity, stored in onCreateAsTab and used for dialogs, system services, tab switching
	 * and the action bar.
	 */
	private MdvTabActivity mainActivity;

	/**
	 * Offline stop index, filled in the background at creation; in offline mode the typed text is
	 * applied to it as a filter.
	 */
	private IndexList ixList;

	private DepartureHelper departureHelper;
	/**
	 * Origin captured in onPause; onResume compares it with the current origin, ignoring names, to
	 * detect a change.
	 */
	private Odv origin;

	// animations
	private AnimationSet slideRightAnimation;
	private AnimationSet slideLeftAnimation;
	private RotateAnimation rotateAnimation;
	private AnimationSet downAnim;
	private AnimationSet upAnim;

	/**
	 * Placeholder row shown in the suggestion list while a search runs; clicks and the enter key
	 * compare against it by identity so it can never be submitted as an origin.
	 */
	private FavoriteOdv pleaseWaitOdv;

	/**
	 * State names are tested by prefix elsewhere ("DepartureBoard.Input", ".Departures",
	 * ".Profile"), so a new state must keep the matching prefix to get the right key, hint and
	 * result handling.
	 */
	private static final String STATE_ERROR_ASSISTANT = "DepartureBoard.ErrorAssistant";
	private static final String STATE_ERROR_ASSISTANT_GPS = "DepartureBoard.ErrorAssistantGPS";
	private static final String STATE_SHOW_MY_ODVS = "DepartureBoard.Profile.MyOdvs";
	private static final String STATE_SHOW_LAST_ODVS = "DepartureBoard.Profile.LastOdvs";
	private static final String STATE_SHOW_DEPARTURES_STOP = "DepartureBoard.Departures.ByStop";
	private static final String STATE_ODV_INPUT_NO_MATCHES = "DepartureBoard.Input.NoMatches";
	private static final String STATE_TIME_CHANGE = "DepartureBoard.Input.Time";
	private static final String STATE_DATE_CHANGE = "DepartureBoard.Input.Date";
	private static final String STATE_POINT_INPUT = "DepartureBoard.Input.Origin";
	private static final int MENU_SORT_BY_STOPS = 0;
	private static final int MENU_SORT_BY_TIME = 1;
	private static final int MENU_ADD_ORIGIN_TO_FAVORITES = 2;
	private static final long DEPARTURE_REFRESH_INTERVAL = 30 * 1000;
	/**
	 * Current screen mode; the tab starts in the departures layout.
	 */
	private String state = STATE_SHOW_DEPARTURES_STOP;
	/**
	 * At most one progress dialog is kept; showProgressDialog dismisses the previous one before
	 * creating a new one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Stored as the LastMajorTab preference each time the tab pauses.
	 */
	public static final String TAB_TAG = "departures";

	/**
	 * Adds a departure list to the content list, sorted ascending
	 * by distance so that the closest stop is on top.
	 */
	protected void addDepartureListOrdered(DepartureList depList, Odv current) {
		// Insertion by distance: the new list goes before the first DepartureList whose distance
		// is strictly greater, and other child views are skipped. Example: existing distances 100
		// and 250 with a new 200 puts the new list at index 1, while a new 250 goes after the
		// existing 250, so equal distances keep arrival order.
		int dist = depList.getHeader().getDistance();
		boolean isAdded = false;
		for (int i = 0; i < contentList.getChildCount(); i++) {
			View o = contentList.getChildAt(i);
			if (o instanceof DepartureList) {
				DepartureList dl = (DepartureList) o;
				int d = dl.getHeader().getDistance();
				if (d > dist) {
					contentList.addView(depList, i);
					isAdded = true;
					break;
				}
			}
		}
		// No farther list was found, including the case of an empty container, so the list is
		// appended at the end.
		if (!isAdded) {
			contentList.addView(depList);
		}
	}

	/**
	 * Removes old departures.
	 */
	protected void clearDepartures() {
		// Clears the data and unhooks each stop's compass button from the heartbeat; the list
		// views stay in contentList, and callers remove them separately when they rebuild the
		// layout.
		departures.clear();
		groupedDepartures.clear();
		synchronized (departureLists) {
			for (DepartureList depList : departureLists.values()) {
				MainLoop.getInstance().removeListener(depList.getHeader().getMapButton());
			}
			departureLists.clear();
		}
	}

	private void closeSoftKeyboard() {
		// Hides the keyboard using the root view's window token, then shows the input's action
		// button again; postInvalidate requests the redraw from whichever thread calls.
		InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		departurePointInput.setActionShown(true);
		departurePointInput.postInvalidate();
	}

	/**
	 * Two outcomes: with location services off the assistant offers a button to the system
	 * location settings, otherwise it reports that no usable position exists and offers no
	 * actions.
	 */
	protected void handleCurrentPositionErrors() {
		StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT_GPS);
		ArrayList<String> actionLabels = new ArrayList<String>();
		ArrayList<Runnable> actions = new ArrayList<Runnable>();

		// GPS turned off?
		if (!GlobalDataManager.getInstance().isLocationServiceEnabled()) {
			actionLabels.add(I18n.get("ShowGPSSettings"));
			actions.add(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					mainActivity.startActivity(intent);
				}
			});
			View v = ErrorAssistant.generateErrorAssistantView(mainActivity, I18n.get("Error_GPS.Header"),
					I18n.get("Error_GPSDisabled.Description"), actionLabels, actions);
			showHint(v);
		} else {
			// GPS turned on but no position created
			View v = ErrorAssistant.generateErrorAssistantView(mainActivity, I18n.get("Error_GPS.Header"),
					I18n.get("Error_GPSOutsideOfMapArea.Description"), actionLabels, actions);
			showHint(v);

		}
	}

	/**
	 * Plain retry, used as the first button of every error assistant; each retry runnable records
	 * its own state name made by adding a suffix to STATE_ERROR_ASSISTANT.
	 */
	private final Runnable reRequestDepartures = new Runnable() {

		@Override
		public void run() {
			StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT + ".Retry");
			switchToDepartureDisplayMode();
			requestDepartures();
		}
	};

	/**
	 * Retries with every transport mode allowed; the slow hint flag is reset so the heartbeat can
	 * warn again for this new request.
	 */
	private final Runnable reRequestDeparturesWithAllMOTs = new Runnable() {

		@Override
		public void run() {
			StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT + ".RetryWithAllMOTs");
			showProgressDialog();
			isSlowServerHintShown = false;
			departureHelper.requestDeparturesWithAllMOTs();
		}
	};

	/**
	 * Retries with the walking time limit relaxed, using the same dialog and flag reset as the
	 * other retry variants.
	 */
	private final Runnable reRequestDeparturesWithLongerWalks = new Runnable() {

		@Override
		public void run() {
			StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT + ".RetryWithLongerWalks");
			showProgressDialog();
			isSlowServerHintShown = false;
			departureHelper.requestDeparturesWithLongerWalks();
		}
	};

	/**
	 * Retries with the mobility restrictions dropped.
	 */
	private final Runnable reRequestDeparturesWithoutMobilityRestrictions = new Runnable() {

		@Override
		public void run() {
			StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT + ".RetryWithoutMobilityRestrictions");
			showProgressDialog();
			isSlowServerHintShown = false;
			departureHelper.requestDeparturesWithoutMobilityOptions();
		}
	};

	/**
	 * Retries through the helper's alternative settings path; when results arrive, onNewDeparture
	 * shows a toast naming the alternatives mode.
	 */
	private final Runnable reRequestDeparturesWithDifferentSettings = new Runnable() {

		@Override
		public void run() {
			StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT + ".RetryWithDifferentSettings");
			showProgressDialog();
			isSlowServerHintShown = false;
			departureHelper.requestDeparturesWithDifferentSettings();
		}
	};

	/**
	 * Maps the error code to an assistant: 0 means no departures, -2 no connection, -3 or any 4xx
	 * a client error, 500 and above a server error, and anything else a plain text hint. Example:
	 * 404 gives the Http4xx view, 503 the Http5xx view, and -1 the text "Unknown error code: -1".
	 */
	protected void handleDepartureRequestError(int errorCode) {
		StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT);
		// show manipulation options
		if (errorCode == 0) {
			ArrayList<String> actionLabels = new ArrayList<String>();
			ArrayList<Runnable> actions = new ArrayList<Runnable>();
			// if no departures were found, some options may be restricted in the departure settings,
			// so offer to retry without these restrictions

			String description = I18n.get("Error_NoDepartures.Description");
			actionLabels.add(I18n.get("Retry"));
			actions.add(reRequestDepartures);

			// Only one relaxation is offered, checked in the order transport modes, mobility,
			// short walk. Example: with modes excluded and mobility options on, only the all-modes
			// retry appears, and its description replaces the generic one.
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
			View v = ErrorAssistant.generateErrorAssistantView(mainActivity, I18n.get("Error_NoDepartures.Header"),
					description, actionLabels, actions);
			showHint(v);
		} else if (errorCode == -2) {
			ArrayList<String> actionLabels = new ArrayList<String>();
			ArrayList<Runnable> actions = new ArrayList<Runnable>();

			actionLabels.add(I18n.get("Retry"));
			actions.add(reRequestDepartures);

			View v = ErrorAssistant.generateErrorAssistantView(mainActivity, I18n.get("Error_NoConnectionToServer.Header"),
					I18n.get("Error_NoConnectionToServer.Description"), actionLabels, actions);

			showHint(v);
		} else if (errorCode == -3
				|| (errorCode >= 400 && errorCode < 500)) {
			ArrayList<String> actionLabels = new ArrayList<String>();
			ArrayList<Runnable> actions = new ArrayList<Runnable>();

			actionLabels.add(I18n.get("Retry"));
			actions.add(reRequestDepartures);

			View v = ErrorAssistant.generateErrorAssistantView(mainActivity, I18n.get("Error_Http4xx.Header"),
					I18n.get("Error_Http4xx.Description"), actionLabels, actions);

			showHint(v);
		} else if (errorCode >= 500) {
			ArrayList<String> actionLabels = new ArrayList<String>();
			ArrayList<Runnable> actions = new ArrayList<Runnable>();

			actionLabels.add(I18n.get("Retry"));
			actions.add(reRequestDepartures);

			View v = ErrorAssistant.generateErrorAssistantView(mainActivity, I18n.get("Error_Http5xx.Header"),
					I18n.get("Error_Http5xx.Description"), actionLabels, actions);

			showHint(v);
		} else {
			showHint("Unknown error code: " + errorCode);
		}
	}

	/**
	 * Any exception from dismiss is ignored, so this can be called from every path, even when no
	 * dialog is up.
	 */
	protected void hideProgressDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		catch (Exception e) {
			// ignored
		}
	}

	protected void initAnimations() {
		slideRightAnimation = new AnimationSet(true);
		// Offsets are relative to the view's own width: the view starts one full width to the
		// right and slides to its resting place in 500 ms; a repeat count of 1 plays it twice.
		Animation a = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		a.setDuration(500);
		a.setRepeatCount(1);
		slideRightAnimation.addAnimation(a);

		slideLeftAnimation = new AnimationSet(true);
		a = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
		a.setDuration(500);
		a.setRepeatCount(1);
		slideLeftAnimation.addAnimation(a);

		// One full turn around the view's center every 3 s, at constant speed and without end.
		rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(3000);
		rotateAnimation.setRepeatCount(Animation.INFINITE);

		// Used when a row is pinned: it moves 75 px up while fading; when it ends, reloadOdvList
		// rebuilds the list so the row shows up in its new place.
		TranslateAnimation up = new TranslateAnimation(0f, 0f, 0f, -75f);
		up.setDuration(300);
		up.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				reloadOdvList();
			}
		});

		// Mirror of the pin animation, used when a row is unpinned; it also reloads the list when
		// it ends.
		TranslateAnimation down = new TranslateAnimation(0f, 0f, 0f, 75f);
		down.setDuration(300);
		down.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				reloadOdvList();
			}
		});

		Animation fade = new AlphaAnimation(1, 0);
		fade.setDuration(300);

		// Passing false lets each child animation keep its own interpolator; the same fade
		// instance is shared by both sets.
		upAnim = new AnimationSet(false);
		upAnim.addAnimation(up);
		upAnim.addAnimation(fade);

		downAnim = new AnimationSet(false);
		downAnim.addAnimation(down);
		downAnim.addAnimation(fade);
	}

	/**
	 * Linear scan using equals under the same lock that onNewDeparture uses to add, so each new
	 * departure costs one pass over all accepted ones.
	 */
	protected boolean isAlreadyContained(Departure departure) {
		synchronized (departures) {
			for (Departure dep : departures) {
				if (dep.equals(departure)) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean isOfflineDeparturesEnabled() {
		return isOfflineDeparturesEnabled;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onCalculationFinished(int calculationID, @SuppressWarnings("rawtypes") ArrayList result) {
		// A null or empty result ends the offline request with the no-departures hint; otherwise
		// every element must be a FirstDepartures.Departure, which is wrapped and passed through
		// the same onNewDeparture path as online results.
		if (result != null) {
			if (result.size() == 0) {
				hideProgressDialog();
				showHint(I18n.get("Error_NoDepartures.Header"));
				lastDepartureUpdate = 0;
				return;
			}
			for (int i = 0; i < result.size(); i++) {
				FirstDepartures.Departure dep = (com.ixvatro.offline.data.FirstDepartures.Departure) result.get(i);
				Departure departure = new Departure(dep);
				onNewDeparture(departure);
			}
		} else {
			hideProgressDialog();
			showHint(I18n.get("Error_NoDepartures.Header"));
			lastDepartureUpdate = 0;
		}

	}

	@Override
	public void onClick(View v) {
		// Dispatches on the view type: a compass opens the map at its target, a suggestion or
		// profile row becomes the origin (the placeholder is ignored), and a departure row opens
		// the action dialog.
		if (v instanceof CompassButton) {
			Odv odv = ((CompassButton) v).getTarget();
			showOnMap(odv);
		} else if (v instanceof OdvView) {
			Odv odv = ((OdvView) v).getOdv();
			if (odv != pleaseWaitOdv) {
				submitOdv(odv);
			}
		} else if (v instanceof DepartureView) {
			setDepartureClickListener(v);
		}
	}

	@Override
	public void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup root, Bundle savedInstanceState) {
		// Builds all views and helpers; it has to complete before onResume because nearly every
		// other method dereferences the fields set here.
		this.mainActivity = mainActivity;

		rootView = (LinearLayout) root;
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(5, 5, 5, 5);

		scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
		scrollContent = (LinearLayout) rootView.findViewById(R.id.scroll_content);
		contentList = (LinearLayout) rootView.findViewById(R.id.content_list);
		departureBoardHeader = (LinearLayout) rootView.findViewById(R.id.departure_board_header);
		// The helper reports results through this object's DepartureListenerListener callbacks.
		departureHelper = new DepartureHelper(mainActivity.getApplicationContext(), this);

		if (AppConfig.getInstance().OdvSuggest_UseContacts) {
			odvSuggest.setContactManager(new ContactManager(mainActivity.getApplicationContext()));
		}

		// Shows the date and time bar stub only if the layout contains one.
		View v = rootView.findViewById(R.id.date_time_bar_stub);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}

		// actionbar
		// refresh
		refreshAction = new ImageButton(mainActivity.getApplicationContext());
		refreshAction.setImageResource(R.drawable.refresh);
		refreshAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				StateManager.getInstance().trackEvent("DepartureBoard", "ActionBarActions", "Refresh", 1);
				SharedPreferences preferences = ProfileManager.getInstance().getAppPreferences();
				String positioningMode = preferences.getString("positioningMode", "POSITIONING_LOW_POWER");
				if (!positioningMode.equals("POSITIONING_EXACT")) {
					requestDeparturesFromCurrentPositionOnce();
				} else {
					requestDepartures();
				}
				requestDepartures();
			}
		});

		// date and time
		dateTimeAction = new DateTimeActionBarView(mainActivity.getApplicationContext());
		dateTimeAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mainActivity.showDialog(MainActivity.TIME_PICKER_DIALOG_ID);
			}
		});

		// simulate transparent list view... 
		odvList = new ListView(mainActivity.getApplicationContext());
		odvList.setCacheColorHint(Color.TRANSPARENT);

		// These LayoutParams come from WindowManager, as imported, and make the list fill its
		// parent.
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		odvList.setLayoutParams(params);
		
		odvList.setVisibility(View.VISIBLE);
		// Both adapters feed the single odvList; each mode switch sets the adapter it needs.
		odvSuggestListAdapter = new OdvListAdapter(mainActivity.getApplicationContext());
		odvSuggestListAdapter.setViewOnClickListener(this);

		// setup profile mode as default
		profileOdvListAdapter = new FavoriteOdvListAdapter(mainActivity.getApplicationContext());
		profileOdvListAdapter.setViewOnClickListener(this);
		profileOdvListAdapter.setToggleFavoriteListener(this);

		/**
		 * Closes the keyboard if ListView is touched.
		 *
		 */
		OnTouchListener stopUpdatesListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					closeSoftKeyboard();
				}

				return false;
			}

		};

		odvList.setOnTouchListener(stopUpdatesListener);

		// Inflated without a parent; switchToLastOdvsDisplayMode attaches it to rootView.
		profileBar = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.profile_odv_bar, null);

		// setup hint view
		hintView = new TextView(mainActivity.getApplicationContext());

		params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		hintView.setLayoutParams(params);
		hintView.setTextAppearance(mainActivity.getApplicationContext(), R.style.HintView);
		hintView.setPadding(15, 15, 10, 10);
		// Right-aligns hint text for right-to-left layouts.
		if (AppConfig.getInstance().Layout_RTL) {
			hintView.setGravity(Gravity.RIGHT);
		}

		// setup search window
		setUpHeader();

		// The placeholder's name and icon tell the user that matches are being searched for.
		pleaseWaitOdv = new FavoriteOdv();
		pleaseWaitOdv.setName(I18n.get("LookingForMatches"));
		pleaseWaitOdv.setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "please_wait_24"));

		initAnimations();

		// The offline index reports filtered matches back through this object as its
		// OdvSuggestListener.
		ixList = new IndexList(mainActivity.getApplicationContext(), AppConfig.getInstance().Offline_Datadir, this);
		ixList.fillInBackground();

		// Marks the tab as created only after all fields are set.
		setCreated(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDepartureError(int errorCode) {
		// Partial results win: the error assistant appears only if nothing has been shown for this
		// request.
		if (departures.size() == 0) {
			handleDepartureRequestError(errorCode);
		}
	}

	@Override
	public void onDepartureRequestFinished(int errorCode) {
		// A finished request with no departures is reported like error code 0, offering the
		// relaxation retries.
		if (departures.size() == 0) {
			hideProgressDialog();
			handleDepartureRequestError(0);
			lastDepartureUpdate = 0;
		}
		// A copy is stored, so that later clearing of the field leaves the snapshot intact;
		// onResume replays it under the "Departures" key.
		ArrayList<Departure> deps = new ArrayList<Departure>();
		deps.addAll(departures);
		GlobalDataManager.getInstance().saveGlobalValue("Departures", deps);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		setCreated(false);
	}

	@Override
	public synchronized void onHeartbeat(long sinceLastHeartbeat) {
		// The slow server notice appears once per request, only while the helper is still running,
		// nothing has arrived, and more than 5000 ms have passed since the last server contact.
		// Example: a last contact at t and a heartbeat at t+5200 swap the dialog text to the slow
		// server message.
		if (!isSlowServerHintShown && departureHelper.isRequestRunning()
				&& departures.size() == 0) {
			if (System.currentTimeMillis() - departureHelper.getLastServerContact() > 5000) {
				// server slow to respond -> show info only, if there is no result yet
				isSlowServerHintShown = true;
				showProgressDialog(I18n.get("Error_ServerSlowToRespond"));
			}
		}
		
		
		updateDepartureProgress();

		String oldTime = DateTimeHelper.getTimeString(lastRedraw, mainActivity.getString(R.string.timeformat));
		String newTime = DateTimeHelper.getTimeString(DateTimeHelper.now(), mainActivity.getString(R.string.timeformat));

		// invalidate ui elements only when the displayed time changes
		if (AppConfig.getInstance().Departures_RemoveDeparturesWithNegativeTimes || !oldTime.equals(newTime)) {
			Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
			if (dt == null) {
				if (contentList.getChildCount() > 0) {
					for (int i = 0; i < contentList.getChildCount(); i++) {
						if (contentList.getChildAt(i) instanceof DepartureList) {
							DepartureList dl = (DepartureList) contentList.getChildAt(i);
							dl.checkForInvalidDepartures();
						}
					}
				}
				contentList.postInvalidate();
				lastRedraw = DateTimeHelper.now();
			}

		}
	}

	@Override
	public void onIterationResult(int calculationID, @SuppressWarnings("rawtypes") ArrayList result) {}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;

		try {
			// Back leaves any input state for the departures layout, which starts a new request;
			// the search key opens the profile list. True is returned only when the key was used,
			// so the host can handle other keys.
			if (keyCode == KeyEvent.KEYCODE_BACK && state.startsWith("DepartureBoard.Input")) {
				switchToDepartureDisplayMode();
				isHandled = true;
			}

			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				switchToLastOdvsDisplayMode();
				isHandled = true;
			}

		} catch (Exception ex) {
			Log.e("DepartureBoard", "Exception onKeyDown(): " + ex.toString());
		}

		return isHandled;
	}

	@Override
	public void onLongPressed(OdvView source) {

		// Offers a single Delete choice; the stop is removed from favorites if it is one, and from
		// the recent list in every case, before the list is rebuilt.
		final Odv odv = source.getOdv();
		ArrayList<String> itemLabels = new ArrayList<String>();
		ArrayList<String> commands = new ArrayList<String>();
		itemLabels.add(I18n.get("Delete"));
		commands.add("DeleteOdv");
		mainActivity.showDialogChoice(odv.getName(), itemLabels, commands, new MdvTabActivity.DialogResponseListener() {

			@Override
			public void onItemSelected(String chosenCommand) {
				if (chosenCommand.equals("DeleteOdv")) {
					if (ProfileManager.getInstance().isFavoriteOdv(odv)) {
						ProfileManager.getInstance().removeFavoriteOdv(odv);
					}
					ProfileManager.getInstance().removeLastOdv(odv);
					reloadOdvList();
				}
			}

			@Override
			public void onCancel() {}
		});

	}

	@Override
	public void onNewDeparture(final Departure dep) {
		// Departures are accepted only in a departures state, so results that arrive while the
		// user types are dropped; duplicates are filtered before anything is added.
		if (state.startsWith("DepartureBoard.Departures")) {
			hideProgressDialog();
			if (!isAlreadyContained(dep)) {
				// Read before the add, so exactly the departure that makes the list non-empty
				// clears the old hint or error view and any previous lists on the UI thread.
				final boolean isFirstResult = departures.size() == 0 ? true : false;

				// Under the list's lock, as isAlreadyContained reads it: departures arrive on the request's thread.
				synchronized (departures) {
					departures.add(dep);
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFirstResult) {
							contentList.removeAllViews();
							rootView.removeView(hintView);
							synchronized (departureLists) {
								departureLists.clear();
							}
							// A non-null alternatives mode means the helper got results only after
							// changing settings; a toast tells the user which change was made.
							if (departureHelper.getSettingsAlternativesMode() != null) {
								String text = I18n.get("SettingAlternativesFound." + departureHelper.getSettingsAlternativesMode());
								Toast.makeText(mainActivity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
							}
						}
						refreshDeparturesByStop(dep);
						rootView.invalidate();
						rootView.requestLayout();
					}
				});
			}
		}

	}

	@Override
	public void onOdvSuggestError(final String searchString, final String errorCode) {
		// An error is shown only if no match arrived from this search.
		if (!odvSuggestFoundMatch) {
			showHint(I18n.get(errorCode));
		}
	}

	@Override
	public void onOdvSuggestFinished() {
		// After a search without matches the state becomes NO_MATCHES, which keeps the Input
		// prefix; the next typed character no longer equals STATE_POINT_INPUT, so the watcher
		// switches back to input mode before asking again.
		if (state.startsWith("DepartureBoard.Input") && !odvSuggestFoundMatch) {
			showHint(I18n.get("Error_NoOdvsFound"));
			state = STATE_ODV_INPUT_NO_MATCHES;
			StateManager.getInstance().changeToState(state);
		}
	}

	@Override
	public void onOdvSuggestNewMatch(String searchString, final Odv odv) {
		// Set on the callback thread before the UI work is posted, so error and finish callbacks
		// that arrive later already see the match.
		this.odvSuggestFoundMatch = true;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				odvSuggestListAdapter.remove(pleaseWaitOdv);
				contentList.removeView(hintView);
				rootView.removeView(contentList);

				// The list is attached only when it has no parent, so repeated matches do not add
				// it twice.
				if (odvList.getParent() == null) {
					rootView.addView(odvList);
				}
				odvSuggestListAdapter.add(odv);
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops heartbeats, sensor updates and compass button ticks while the tab is not visible;
		// onResume registers the tab and sensor again.
		MainLoop.getInstance().removeListener(this);

		SensorManager sm = (SensorManager) mainActivity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		sm.unregisterListener(this);

		Iterator<DepartureList> depLists = departureLists.values().iterator();
		while (depLists.hasNext()) {
			DepartureList depList = depLists.next();
			MainLoop.getInstance().removeListener(depList.getHeader().getMapButton());
		}

		// Snapshots origin, time and parameters so onResume can tell whether anything changed
		// while the tab was away.
		origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		dateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
		departureParameters = ProfileManager.getInstance().getDepartureParameterString();

		// Emptying the list makes onResume see no departures, which sends it down the stored
		// snapshot path for an explicit origin.
		departures.clear();

		ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removes items with ids 100 down to 0 before each display, so no menu items added under
		// those ids remain.
		for (int i = 100; i >= 0; i--) {
			menu.removeItem(i);
		}

		return true;

	}

	@Override
	public void onResultUpdated(int calculationID, @SuppressWarnings("rawtypes") ArrayList result) {}

	@Override
	public void onResume() {
		super.onResume();

		// Publishes whether the date and time picker should hide the departure or arrival choice.
		if (AppConfig.getInstance().Departures_SuppressDepArrChoice) {
			GlobalDataManager.getInstance().saveGlobalValue("DateTimeSupressDepArr", true);
		} else {
			GlobalDataManager.getInstance().saveGlobalValue("DateTimeSupressDepArr", false);
		}

		MainLoop.getInstance().addListener(this);

		// init compass
		SensorManager sm = (SensorManager) mainActivity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		// Compass updates come from the orientation sensor at game rate until onPause unregisters
		// them.
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");

		// get route input elements and deliver values from the last search
		refreshHeader();

		// debug output
		if (GlobalDataManager.getInstance().hasGlobalValue("CLIENT_DEBUG_MODE")) {
			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			String usedEfa = AppConfig.getInstance().EfaConfigs.get(efaKey).Label;
			mainActivity.getActionBarController().setDefaultText("@: " + usedEfa);
		}

		// init action bar
		mainActivity.getActionBarController().clear();
		mainActivity.getActionBarController().addAction(refreshAction);
		mainActivity.getActionBarController().addAction(dateTimeAction, -2, true);
		mainActivity.getActionBarController().refresh();
		
		String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
		boolean isArrival = depOrArr != null && depOrArr.equals("arr") ? true : false;
		Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
		boolean dateTimeSetManually = false;
		// A stored time counts as set by the user only if its date or formatted time differs from
		// now. Example: a stored time 5 minutes ago formats differently and is kept; one in the
		// same displayed minute is removed and the board goes back to live.
		if (dt != null) {
			dateTimeAction.setDateTime(dt, isArrival);
			String today = DateTimeHelper.getDateString(System.currentTimeMillis(), mainActivity.getString(R.string.dateformat), false);
			String date = DateTimeHelper.getDateString(dt, mainActivity.getString(R.string.dateformat), false);
			if (!today.equals(date)) {
				dateTimeSetManually = true;
			}
			String now = DateTimeHelper.getTimeString(System.currentTimeMillis(), mainActivity.getString(R.string.timeformat));
			String time = DateTimeHelper.getTimeString(dt, mainActivity.getString(R.string.timeformat));
			if (!now.equals(time)) {
				dateTimeSetManually = true;
			}
		} else {
			dateTimeAction.setDateTime(System.currentTimeMillis(), isArrival);
		}

		if (!dateTimeSetManually) {
			GlobalDataManager.getInstance().removeGlobalValue("DateTime");
		}

		Odv current = GlobalDataManager.getInstance().getCurrentOdv();

		// check for stored departures
		if (departures.size() == 0 && origin != null && !origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			clearDepartures();
			// This local shadows the field of the same name and holds the stored snapshot.
			@SuppressWarnings("unchecked")
			ArrayList<Departure> departures = (ArrayList<Departure>) GlobalDataManager.getInstance()
					.getGlobalValue("Departures");
			if (departures != null) {
				switchToDepartureDisplayMode();
				for (Departure dep : departures) {
					onNewDeparture(dep);
				}
				return;
			}
		}

		boolean hasOriginChanged = false;

		String dmParams = ProfileManager.getInstance().getDepartureParameterString();

		Long selectedDateTime;
		selectedDateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");

		// no origin? use current position
		// show last odvs as entry page, if location-based services are not enabled.
		if (origin == null && !current.hasValidCoordinates()) {
			if (GlobalDataManager.getInstance().isLocationServiceEnabled()) {
				clearDepartures();
				View v = ErrorAssistant.generateErrorAssistantView(mainActivity, "", I18n.get("DeterminingCurrentPosition"), null, null);

				showHint(v);
				setOriginToCurrentPosition(6000, false);
				// Set after the call because setOriginToCurrentPosition switches mode, which
				// clears this flag; setting it first would stop the first fix from requesting
				// departures.
				departuresFromCurrentPositionInBackgroundRunning = true;
			} else {
				clearDepartures();
				switchToLastOdvsDisplayMode();
			}
		} else { // origin available
			// Checking both directions covers a null on either side. Example: no origin before
			// pause and one now makes the first clause true.
			if ((origin != null && !origin.equalsIgnoreName(this.origin))
					|| (this.origin != null && !this.origin.equalsIgnoreName(origin))) {
				hasOriginChanged = true;
			}

			// selectedDateTime and dateTime are compared by reference. Boxed Long values that hold the same
			// time but are different objects therefore also trigger a reload.
			if (hasOriginChanged || selectedDateTime != dateTime || !departureParameters.equals(dmParams)
					|| departures.size() == 0) {
				switchToDepartureDisplayMode();
			}
			contentList.requestLayout();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Serializing the map also needs every contained Departure to be serializable.
		outState.putSerializable("groupedDepartures", groupedDepartures);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// values[0] is the azimuth in degrees; the 10 degree threshold limits redraws. A wrap
			// from 350 to 5 gives a difference of 345 and also triggers an update. Without a
			// current position the bearing is left unchanged.
			if (Math.abs(bearing - event.values[0]) > 10) {
				Odv current = GlobalDataManager.getInstance().getCurrentOdv();
				if (current == null) {
					return;
				}

				bearing = event.values[0];

				for (DepartureList depList : departureLists.values()) {
					depList.getHeader().getMapButton().setBearing(bearing);
				}

			}
		}
	}

	@Override
	public void onStateToggled(OdvView source, boolean isFavorite) {
		// isFavorite is the state before the toggle: true unpins and removes the favorite, false
		// saves it under its full name and pins it; the animation's end handler then reloads the
		// list.
		if (source == null || source.getOdv() == null) {
			return;
		}
		if (source.getOdv() == null || !(source.getOdv() instanceof FavoriteOdv)) {
			return;
		}

		FavoriteOdv odv = (FavoriteOdv) source.getOdv();

		if (isFavorite) {
			ProfileManager.getInstance().removeFavoriteOdv(odv);
			odv.setPinned(false);
			source.startAnimation(downAnim);
		} else {
			ProfileManager.getInstance().updateFavoriteOdv(odv, odv.getFullName());
			odv.setPinned(true);
			source.startAnimation(upAnim);
		}
	}

	private void openSoftKeyboard(View view) {
	}

	/**
	 * Groups by departure point name, so different stops with the same name share one list. The
	 * first departure at a stop builds its list and inserts it by distance; later departures are
	 * appended to the existing group and view.
	 */
	protected void refreshDeparturesByStop(Departure dep) {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		DepartureList departureList;

		Odv depPoint = dep.getDeparturePoint();

		ArrayList<Departure> departureOnThisStop;

		if (groupedDepartures.containsKey(depPoint.getName())) {
			departureOnThisStop = groupedDepartures.get(depPoint.getName());
			departureList = departureLists.get(depPoint.getName());
		} else {
			departureOnThisStop = new ArrayList<Departure>();
			groupedDepartures.put(depPoint.getName(), departureOnThisStop);

			DepartureListSpec spec = new DepartureListSpec();
			spec.departureViewStyle = R.style.EfaView;
			spec.headerButtonID = R.id.departure_list_header_icon;
			spec.headerLabelID = R.id.departure_list_header_label;
			spec.headerViewID = R.layout.departure_list_header;
			spec.departureHeaderStyle = R.style.EfaHeaderView;
			spec.maximizedIconID = R.drawable.expander_ic_maximized;
			spec.minimizedIconID = R.drawable.expander_ic_minimized;
			spec.statusIconID = R.id.status_image;
			Bitmap compassIcon = ImageHelper.getBitmap(mainActivity.getApplicationContext(), "compass");

			departureList = new DepartureList(mainActivity, spec, this);
			departureList.setDeparturePoint(depPoint, true);
			departureList.getHeader().getMapButton().initImages(compassIcon, null);
			departureList.getHeader().getMapButton().setOnClickListener(this);
			// Each compass button gets heartbeats so it can keep its arrow current;
			// clearDepartures and onPause remove it again.
			MainLoop.getInstance().addListener(departureList.getHeader().getMapButton());

			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			p.leftMargin = 5;
			p.topMargin = 5;
			p.rightMargin = 5;
			p.bottomMargin = 5;
			departureList.setLayoutParams(p);
			departureList.getHeader().setBackgroundResource(R.drawable.emphasized_bar_background);

			synchronized (departureLists) {
				departureLists.put(depPoint.getName(), departureList);
			}

			// order by distance
			addDepartureListOrdered(departureList, current);
		}

		// Exceptions while adding are ignored so that one departure cannot abort the UI runnable
		// that posts it.
		try {
			departureOnThisStop.add(dep);
			departureList.addDeparture(dep);
		} catch (Exception e) {

		}
	}

	protected void refreshHeader() {
		// The watcher is detached while the text is set from code; otherwise setText would switch
		// to input mode and start a suggestion search.
		departurePointInput.removeTextChangedListener(departurePointTextWatcher);
		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		if (origin != null) {
			departurePointInput.setText(origin.getFullName());
		} else {
			departurePointInput.setText("");
			Odv current = GlobalDataManager.getInstance().getCurrentOdv();
			// -1 marks a missing coordinate; the hint reads current location only when both
			// coordinates are present.
			if (current != null && current.getCoordX() != -1 && current.getCoordY() != -1) {
				departurePointInput.setHint(I18n.get("CurrentLocation"));
			} else {
				departurePointInput.setHint(I18n.get("OdvInputHint.Origin"));
			}
		}
		departurePointInput.addTextChangedListener(departurePointTextWatcher);
	}

	/**
	 * Updates the list in profile mode
	 */
	protected void reloadOdvList() {
		// Reads both profile lists and rebuilds the adapter; the pin animations call this when
		// they end.
		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(mainActivity.getApplicationContext()).getLastOdvs();
		ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(mainActivity.getApplicationContext()).getFavoriteOdvs();

		reloadOdvList(pinnedOdvs, lastOdvs);
	}

	/**
	 * Pinned favorites come first, each wrapped in a new FavoriteOdv marked pinned; recent stops
	 * that are also favorites are skipped so no stop appears twice.
	 */
	protected void reloadOdvList(ArrayList<FavoriteOdv> pinnedOdvs, ArrayList<Odv> lastOdvs) {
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

	protected void rememberPositionWhenRequestingDepartures() {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		// With no fix yet, location listeners run for up to 3000 ms and store the first valid
		// coordinates they get.
		if (current.hasValidCoordinates()) {
			positionWhenRequestingDepartures.setCoords(current.getCoordX(), current.getCoordY());
		} else {
			GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {

				@Override
				public void onNewCurrentOdv(Odv current) {
					if (current.hasValidCoordinates()) {
						positionWhenRequestingDepartures.setCoords(current.getCoordX(), current.getCoordY());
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

	public void requestDepartures(boolean showPleaseWait) {
		Log.v("DepartureBoard", "Requesting departures...");

		// Clears the pending position flag, the map keys and the stored snapshot so other tabs do
		// not use data from the previous request.
		departuresFromCurrentPositionInBackgroundRunning = false;
		GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("Departures");
		clearDepartures();

		Odv odv;
		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		if (origin != null) {
			odv = origin;
		} else {
			odv = GlobalDataManager.getInstance().getCurrentOdv();
		}

		refreshHeader();

		// -1 stands for no chosen time; it is replaced when a DateTime value is stored.
		long departureTime = -1;
		Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
		if (dt != null) {
			departureTime = dt;
		}

		if (showPleaseWait) {
			showProgressDialog();
		}

		lastDepartureUpdate = System.currentTimeMillis();

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		boolean disablePOIs = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_DisablePOIs;

		// When the active config disables points of interest, an origin of any of the three POI
		// types gets a hint and no request.
		if (disablePOIs && (odv.getType().equals(Odv.TYPE_ODV_POI) || odv.getType().equals(Odv.TYPE_ODV_ANY_POI)
				|| odv.getType().equals(Odv.TYPE_ODV_POI_AREA))) {
			showHint(I18n.get("Error_POIsNotAvailable"));
		} else {
			if (isOfflineDeparturesEnabled) {
				try {
					// The catch turns an IllegalArgumentException from the offline calculation
					// into the hint that offline mode works only for stops.
					OfflineDepartureCalculation calc = new OfflineDepartureCalculation(odv, this);
					calc.setDepartureTime(departureTime);
					calc.start();
				}
				catch (IllegalArgumentException e) {
					showHint(I18n.get("Error_OfflineOnlyWorksForStops"));
				}
			} else {
				isSlowServerHintShown = false;
				rememberPositionWhenRequestingDepartures();
				boolean isArrival = false;
				// The arrival flag is read only when the departure or arrival choice is not
				// suppressed; otherwise it stays false.
				if (!AppConfig.getInstance().Departures_SuppressDepArrChoice) {
					String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
					isArrival = depOrArr != null && depOrArr.equals("arr") ? true : false;
				}
				departureHelper.requestDepartures(odv, departureTime, isArrival);
			}
			
			// An origin with coordinates also becomes the map's center at the interchange zoom
			// level.
			if (odv.hasValidCoordinates()) {
				GlobalDataManager.getInstance().saveGlobalValue("MapCenter", odv);
				int zoomLevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
				GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", new Integer(zoomLevel));
			}

		}

	}

	protected void requestDeparturesFromCurrentPositionOnce() {
		// Default: wait up to 60000 ms with a visible dialog.
		requestDeparturesFromCurrentPositionOnce(60000, true);
	}

	protected void requestDeparturesFromCurrentPositionOnce(long timeout, boolean showPleaseWait) {
		if (showPleaseWait) {
			// The dialog can be cancelled; cancelling clears the pending flag and shows the
			// profile list instead.
			showProgressDialog(I18n.get("SearchingForCurrentLocation"), new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					departuresFromCurrentPositionInBackgroundRunning = false;
					switchToLastOdvsDisplayMode();
				}
			});
		}
		clearDepartures();
		GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {

			@Override
			public void onNewCurrentOdv(Odv current) {
				hideProgressDialog();
				// Only the first fix starts a request, and only if the wait was not cancelled and
				// nothing is shown yet; requestDepartures clears the flag, so later fixes return
				// here.
				if (!departuresFromCurrentPositionInBackgroundRunning || departures.size() > 0) {
					return;
				}

				requestDepartures(false);
			}

			@Override
			public void onUpdatesStopped() {
				Odv current = GlobalDataManager.getInstance().getCurrentOdv();
				// When updates stop without departures and without a valid fix, the error
				// assistant explains why.
				if (departures.size() != 0 || current.hasValidCoordinates()) {
					return;
				}

				Log.w("GPS", "No position found!");
				hideProgressDialog();
				handleCurrentPositionErrors();
			}

		}, timeout);
	}

	public void requestPossibleMatches() {
		// The placeholder is added before the search starts so the list shows progress right away;
		// a match or hint removes it.
		odvSuggestListAdapter.clear();
		odvSuggestListAdapter.add(pleaseWaitOdv);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				contentList.removeAllViews();
				rootView.removeView(hintView);
				rootView.removeView(contentList);
				contentList.requestLayout();
			}

		});

		String searchText = departurePointInput.getText().toString();

		// Search either in the offline index or online for possible matches
		if (isOfflineDeparturesEnabled) {
			// In offline mode the filter is applied only in input states.
			if (state.startsWith("DepartureBoard.Input")) {
				ixList.setFilterText(searchText);
			}
		} else {

			// Reset before each online request so error and finish callbacks refer to this search.
			odvSuggestFoundMatch = false;
			odvSuggest.requestMatches(searchText);
		}
	}

	/**
	 * Target of the 500 ms debounce in the text watcher.
	 */
	private final Runnable odvSuggestRunnable = new Runnable() {
		@Override
		public void run() {
			requestPossibleMatches();
		}
	};

	protected void setDepartureClickListener(View v) {
		final DepartureView dv = (DepartureView) v;
		final Departure dep = dv.getDeparture();

		// Labels and commands are kept as parallel lists; the dialog returns the command string at
		// the chosen index.
		ArrayList<String> labels = new ArrayList<String>();
		final ArrayList<String> commands = new ArrayList<String>();

		// create report
		String mobileCommunityURL = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl;
		String userId = ProfileManager.getInstance().getMobileCommunityID();
		// A report is offered only when a user id and base URL exist and the stop is under 500
		// away from the live or remembered position. Example: 320 qualifies; with no position at
		// all dist stays at Integer.MAX_VALUE and the option is omitted.
		if (userId != null && mobileCommunityURL != null) {
			int dist = Integer.MAX_VALUE;
			Odv current = GlobalDataManager.getInstance().getCurrentOdv();
			if (current.hasValidCoordinates()) {
				dist = current.distanceTo(dep.getDeparturePoint());
			}
			else if (positionWhenRequestingDepartures.hasValidCoordinates()) {
				dist = positionWhenRequestingDepartures.distanceTo(dep.getDeparturePoint());
			}
			if (dist >= 0 && dist < 500) {
				labels.add(I18n.get("CreateReport"));
				commands.add("CreateReport");
			}
		}

		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		// The walk-to-stop option applies only when departures are shown for the current position,
		// either with no origin or with an origin of current-position type.
		if (origin == null || origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			labels.add(I18n.get("ShowWalkToStops"));
			commands.add("ShowWalkToStop");
		}

		// Notes and reports are counted together. Example: one note whose header equals its text,
		// already shown inline, gives no entry; the same note plus a report does.
		int numNotes = dep.getNotes().size() + dep.getReports().size();
		if (numNotes > 0) {
			// if notes is exactly 1 and it is shown inline, skip it
			Note note = dep.getNotes().size() > 0 ? dep.getNotes().get(0) : null;
			if (numNotes == 1 && dv.isShowNoteInline() && note != null && (note.getHeader().equals(note.getText()))) {
				// no entry needed here
			} else {
				labels.add(I18n.get("ShowHints"));
				commands.add("ShowHints");
			}
		}

		if (!isOfflineDeparturesEnabled) {
			labels.add(I18n.get("ShowOnMap"));
			commands.add("ShowOnMap");
		}
		if (dep.getNextStops().size() > 0 && !dv.areChildEventsShown()) {
			labels.add(I18n.get("ShowNextStops"));
			commands.add("ShowNextDepartures");
		}
		// && binds tighter than ||, so a child row that has a parent departure always gets the
		// hide option, whatever the stop counts.
		if (dep.getNextStops().size() > 0 && dv.areChildEventsShown() || dep.getParentDeparture() != null) {
			labels.add(I18n.get("HideNextStops"));
			commands.add("HideNextDepartures");
		}
		// Timetable download needs the config switch, a non-empty line id, and a transport mode
		// that is not in the suppress list.
		if (AppConfig.getInstance().TimetableRequest_EnableDownload && dep.getLineID() != null
				&& dep.getLineID().length() > 0) {

			// no timetable download for the configured mot types
			boolean enableDownload = true;
			if (AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots != null) {
				for (int mot : AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots) {
					if (mot == dep.getMot()) {
						enableDownload = false;
						break;
					} else {
						continue;
					}
				}
			}
			if (enableDownload) {
				labels.add(I18n.get("DownloadTimetable"));
				commands.add("DownloadTimetable");
			}
		}

		if (commands.size() > 0) {
			String title = dep.getLineName() + " " + I18n.get("near") + " " + dep.getDeparturePoint().getName();
			mainActivity.showDialogChoice(title, labels, commands, new DialogResponseListener() {

				@Override
				public void onItemSelected(String chosenCommand) {
					if (chosenCommand.equals("ShowOnMap")) {
						showOnMap(dep.getDeparturePoint());
					} else if (chosenCommand.equals("ShowWalkToStop")) {
						// The trip tab receives the stop as Destination with Origin removed; with
						// the config flag set the destination is typed as coordinates, and the
						// extra flag asks for walk details.
						Odv dest = dep.getDeparturePoint().copy();
						boolean forceUseCoords = AppConfig.getInstance().Departures_HowDoIGetThere_UseCoords;
						if (forceUseCoords) {
							dest.setType(Odv.TYPE_ODV_COORD);
						}
						GlobalDataManager.getInstance().removeGlobalValue("Origin");
						GlobalDataManager.getInstance().saveGlobalValue("Destination", dest);
						GlobalDataManager.getInstance().saveGlobalValue("AutomaticallyShowWalkDetails", true);
						mainActivity.showTab("trips");
					} else if (chosenCommand.equals("ShowHints")) {
						GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions",
								dv.getDeparture().getNotes());
						GlobalDataManager.getInstance().saveGlobalValue("SelectedReports",
								dv.getDeparture().getReports());
						// dummy line object to store name and mot type

						Line dummy = new Line();
						dummy.setName(dv.getDeparture().getLineName());
						dummy.setMotType(dv.getDeparture().getMot());
						GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", dummy);

						Intent intent = new Intent(mainActivity.getApplicationContext(), DisruptionList.class);
						mainActivity.startActivity(intent);
					} else if (chosenCommand.equals("CreateReport")) {
						Line line = new Line();
						line.setName(dep.getLineName());
						line.setMotType(dv.getDeparture().getMot());
						line.setDirection(dep.getTowardsText());
						GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
						GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", dep.getDeparturePoint());

						Intent intent = new Intent(mainActivity.getApplicationContext(), CreateDisruptionReport.class);
						mainActivity.startActivity(intent);
					} else if (chosenCommand.equals("ShowNextDepartures")) {
						if (dep.getNextStops().size() > 0) {
							// Lists are found by stop name, the same key used when grouping.
							DepartureList departureList = departureLists.get(dep.getDeparturePoint().getName());
							departureList.showNextStopsForDeparture(dep);
						}

					} else if (chosenCommand.equals("HideNextDepartures")) {
						// For a child row the parent departure is collapsed, since the parent owns
						// the expanded stops.
						Departure d = dep;
						if (dep.getParentDeparture() != null) {
							d = dep.getParentDeparture();
						}
						DepartureList departureList = departureLists.get(d.getDeparturePoint().getName());
						departureList.hideNextStopsForDeparture(d);
					} else if (chosenCommand.equals("DownloadTimetable")) {
						showProgressDialog();

						TimetableRequest request = new TimetableRequest(new IHttpListener() {

							@Override
							public void onResponseReceived(HttpRequest request) {
								if (request instanceof TimetableRequest) {
									TimetableRequest ttb = (TimetableRequest) request;
									// The timetable link is opened with ACTION_VIEW, handing it to
									// whatever app handles that link.
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ttb.getTimetableLink()));
									hideProgressDialog();
									mainActivity.startActivity(i);
								}
							}

							@Override
							public void onAborted(HttpRequest request) {

								// only show an error message if progress dialog is still on screen
								if (progressDialog.isShowing()) {
									hideProgressDialog();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
											builder.setTitle(R.string.error);
											builder.setMessage(I18n.get("Error_TimetableRequest"));
											try {
												builder.create().show();
											}
											catch (Exception e) {}
										}
									});
								}

							}

							@Override
							public void onContentUpdate(HttpRequest request) {}
						});

						request.setLine(dep.getLine());
						request.start();
					}
				}

				@Override
				public void onCancel() {}
			});

		}
	}

	public void setOfflineDeparturesEnabled(boolean isOfflineDeparturesEnabled) {
		this.isOfflineDeparturesEnabled = isOfflineDeparturesEnabled;
	}

	/**
	 * Request departures from current position
	 * Make sure, that current position is available
	 */
	protected void setOriginToCurrentPosition() {
		// Default: wait up to 60000 ms with a visible dialog.
		setOriginToCurrentPosition(60000, true);
	}

	/**
	 * Request departures from current position
	 * Make sure, that current position is available
	 */
	protected void setOriginToCurrentPosition(long timeout, boolean showPleaseWait) {
		// A fix counts as valid only when neither coordinate is -1. With a fix, the origin is
		// cleared and departures are requested; with location services off or exact positioning
		// chosen, the error assistant appears; otherwise the board waits for a fix.
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		boolean isValidPositionAvailable = current != null
				&& !(current.getCoordX() == -1 || current.getCoordY() == -1);
		if (isValidPositionAvailable) {
			GlobalDataManager.getInstance().removeGlobalValue("Origin");
			refreshHeader();
			switchToDepartureDisplayMode();
		} else if (!GlobalDataManager.getInstance().isLocationServiceEnabled()) {
			handleCurrentPositionErrors();
		} else {

			SharedPreferences preferences = ProfileManager.getInstance().getAppPreferences();
			String positioningMode = preferences.getString("positioningMode", "POSITIONING_LOW_POWER");
			if (!positioningMode.equals("POSITIONING_EXACT")) {
				GlobalDataManager.getInstance().removeGlobalValue("Origin");
				refreshHeader();

				switchToDepartureDisplayMode(false);
				requestDeparturesFromCurrentPositionOnce(timeout, showPleaseWait);
			} else {
				handleCurrentPositionErrors();
			}
		}
	}

	/**
	 * Sets up the header with the odv origin and all context menu options
	 */
	protected void setUpHeader() {
		// Takes focus when the profile list opens, so the input loses focus.
		dummyView = (ImageView) rootView.findViewById(R.id.dummy_view);

		departurePointInput = (ExtendedEditText) rootView.findViewById(R.id.departure_point_input);
		// The input's action button selects the current position as origin without an immediate
		// request; setOriginToCurrentPosition decides how to proceed.
		departurePointInput.setAction(R.drawable.my_location, new Runnable() {

			// my location button
			@Override
			public void run() {
				switchToDepartureDisplayMode(false);
				setOriginToCurrentPosition();
			}
		});

		departurePointInput.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press outside the action button opens the profile list unless input mode is
				// already active; returning false leaves the touch to the edit field for the
				// cursor and keyboard.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// check if action-button received touch-event
					if (!departurePointInput.beforeTouchEvent(event)) {
						if (!state.equals(STATE_POINT_INPUT)) {
							switchToLastOdvsDisplayMode();
							odvSuggest.prepareForSearch();
							openSoftKeyboard(mainActivity.getCurrentFocus());
						}
					}
				}
				return false;
			}
		});

		// Typing starts input mode and a debounced search. Example: "Ma", "Mai" and "Main" typed
		// within 500 ms send one request, for "Main". Clearing the field drops the origin and,
		// except in landscape, shows the profile list.
		departurePointTextWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				odvSuggestHandler.removeCallbacks(odvSuggestRunnable);

				// The first character switches to input mode, which makes the next check true in
				// the same call.
				if (!state.equals(STATE_POINT_INPUT) && departurePointInput.getText().length() > 0) {
					switchToInputSuggestionListMode();
				}

				if (state.equals(STATE_POINT_INPUT) && (departurePointInput.getText().length() > 0)) {
					odvSuggestHandler.postDelayed(odvSuggestRunnable, 500);
				} else if (departurePointInput.getText().length() <= 0) {

					GlobalDataManager.getInstance().removeGlobalValue("Origin");

					if (mainActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
						switchToLastOdvsDisplayMode();
					}

					departurePointInput.requestFocus();
				}

				if (state.equals(STATE_POINT_INPUT)) {
					departurePointInput.getText().length();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};

		/**
		 * If we "submitted" the text by pressing enter, we simulate a click on the first element in the suggest list,
		 * if one exists.
		 */
		this.departurePointInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter submits the first suggestion unless it is the placeholder; with no
				// suggestions or outside point input it returns to departures. True consumes the
				// action.
				if (odvSuggestListAdapter.getCount() > 0 && state.equals(STATE_POINT_INPUT)) {
					Odv odv = odvSuggestListAdapter.getItem(0);

					// simulate click if item is odv
					if (odv != pleaseWaitOdv) {
						submitOdv(odv);
					}
				} else {
					switchToDepartureDisplayMode();
				}

				return true;
			}
		});

		// Fills the field from the current origin and attaches the watcher for the first time.
		refreshHeader();
	}

	protected void showHint(String text) {

		// Hides the progress dialog first so the hint is visible at once.
		hideProgressDialog();

		final String textToShow = text;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// In input states the suggestion list is detached and contentList is put back on
				// rootView, so the hint has a visible container.
				if (state.startsWith("DepartureBoard.Input")) {
					odvSuggestListAdapter.remove(pleaseWaitOdv);

					rootView.removeView(odvList);
					rootView.removeView(contentList);
					rootView.addView(contentList);
				}
				contentList.removeAllViews();
				rootView.removeView(hintView);

				// Text hints always come with the error icon above them.
				ImageView iv = new ImageView(mainActivity.getApplicationContext());
				iv.setImageResource(R.drawable.error_notify);
				contentList.addView(iv);

				hintView.setText(textToShow);
				contentList.addView(hintView);
				contentList.requestLayout();
			}

		});
	}

	protected void showHint(View view) {
		// A null view is ignored, leaving the layout as it was.
		if (view == null) {
			return;
		}

		hideProgressDialog();

		final View viewToShow = view;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (state.startsWith("DepartureBoard.Input")) {
					odvSuggestListAdapter.remove(pleaseWaitOdv);

					rootView.removeView(odvList);
					rootView.removeView(contentList);
					rootView.addView(contentList);
				}
				contentList.removeAllViews();
				rootView.removeView(hintView);

				contentList.addView(viewToShow);
				contentList.requestLayout();
			}

		});

	}

	protected void showOnMap(Odv odv) {
		// The last viewport is cleared so the map opens on the new center at the interchange zoom,
		// in its normal state.
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
		int zoomLevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
		GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", zoomLevel);
		GlobalDataManager.getInstance().saveGlobalValue("MapCenter", odv);
		GlobalDataManager.getInstance().saveGlobalValue("MapState", "Map.Map.Normal");
		mainActivity.showTab("map");
	}

	protected synchronized void showProgressDialog() {
		showProgressDialog(I18n.get("PleaseWait"), null);
	}

	public synchronized void showProgressDialog(String text) {
		showProgressDialog(text, null);
	}

	/**
	 * Synchronized, sharing a lock with onHeartbeat, so the slow-server swap and other callers
	 * never create two dialogs at once; a cancel listener also makes the dialog cancelable.
	 */
	public synchronized void showProgressDialog(String text, android.content.DialogInterface.OnCancelListener cancelListener) {
		// dismiss a dialog that may still be showing
		hideProgressDialog();

		progressDialog = new ProgressDialog(mainActivity);
		progressDialog.setMessage(text);
		if (cancelListener != null) {
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(cancelListener);
		}
		progressDialog.show();
	}

	/**
	 * Sets the given odv as origin of the current departure board
	 */
	protected void submitOdv(Odv odv) {
		// The origin is also recorded as a recent stop and centered on the map if it has
		// coordinates; the departures layout then requests its departures.
		GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
		if (odv.hasValidCoordinates()) {
			GlobalDataManager.getInstance().saveGlobalValue("MapCenter", odv);
			int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
			GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", new Integer(zoomlevel));
		}
		ProfileManager.getInstance(mainActivity).updateLastOdv(odv);
		switchToDepartureDisplayMode();
	}

	protected void switchToDepartureDisplayMode() {
		switchToDepartureDisplayMode(true);
	}

	protected void switchToDepartureDisplayMode(boolean shouldRequestDepartures) {
		// Rebuilds the layout as rootView, then the scroll view, then header plus contentList;
		// clearing the pending flag stops a late position fix from starting a second request.
		closeSoftKeyboard();

		departuresFromCurrentPositionInBackgroundRunning = false;
		rootView.removeAllViews();
		scrollContent.removeAllViews();
		rootView.addView(scrollView);
		scrollContent.addView(departureBoardHeader);
		scrollContent.addView(contentList);
		contentList.removeAllViews();
		contentList.setVisibility(View.VISIBLE);
		rootView.requestLayout();
		state = STATE_SHOW_DEPARTURES_STOP;
		StateManager.getInstance().changeToState(state);
		if (shouldRequestDepartures) {
			requestDepartures();
		}
	}

	protected void switchToInputSuggestionListMode() {
		// The scroll content, which holds the header in departures mode, is emptied; odvList is
		// removed before it is added, so it ends up attached exactly once, last in rootView.
		departuresFromCurrentPositionInBackgroundRunning = false;
		scrollContent.removeAllViews();
		rootView.removeView(profileBar);
		rootView.removeView(hintView);
		rootView.removeView(odvList);
		rootView.addView(odvList);
		rootView.requestLayout();
		
		odvList.setVisibility(View.VISIBLE);
		odvList.setAdapter(odvSuggestListAdapter);
		
		state = STATE_POINT_INPUT;
		StateManager.getInstance().changeToState(state);
	}

	protected void switchToLastOdvsDisplayMode() {
		// Entering this mode cancels any wait for a first position fix.
		departuresFromCurrentPositionInBackgroundRunning = false;

		// make sure header is only added once
		if (state == null || !state.startsWith("DepartureBoard.Profile")) {
			rootView.removeAllViews();
			scrollContent.removeAllViews();
			rootView.addView(departureBoardHeader);
			rootView.addView(profileBar);
		}

		rootView.removeView(hintView);
		rootView.removeView(odvList);
		contentList.removeView(hintView);
		
		state = STATE_SHOW_LAST_ODVS;
		StateManager.getInstance().changeToState(state);
		odvList.setAdapter(profileOdvListAdapter);

		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(mainActivity.getApplicationContext()).getLastOdvs();
		ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(mainActivity.getApplicationContext()).getFavoriteOdvs();

		// With no recent and no favorite stops a text hint replaces the list.
		if (lastOdvs.size() + pinnedOdvs.size() == 0) {
			hintView.setText(I18n.get("Hint_EmptyLastOdvsList"));
			rootView.addView(hintView);
			rootView.requestLayout();
		} else {
			reloadOdvList(pinnedOdvs, lastOdvs);
			rootView.addView(odvList);
			rootView.requestLayout();
		}
		// Focus goes to the hidden view so the input loses focus.
		dummyView.requestFocusFromTouch();
	}

	protected void updateDepartureProgress() {
		// Each stop list refreshes its own progress; postInvalidate is used so this can run from
		// whichever thread delivers the heartbeat.
		for (int i = 0; i < contentList.getChildCount(); i++) {
			if (contentList.getChildAt(i) instanceof DepartureList) {
				DepartureList dl = (DepartureList) contentList.getChildAt(i);
				dl.updateDepartureProgress();

			}
		}
		contentList.postInvalidate();
	}
}

/*
 * Shows departures computed from locally loaded offline timetable data for one stop, and lets the
 * user pick that stop by typing or from a list of pinned and recent stops. Three display modes
 * (departure board, suggestion list, recent-stop list) are switched by hiding every area and
 * showing one, while the `state` string records the mode and gates which callbacks act. Typing
 * posts a delayed search to an IndexList whose matches return through the suggest listener
 * callbacks; choosing a stop stores it as the global "Origin" and starts an
 * OfflineDepartureCalculation whose result is added row by row on the UI thread. Shared values
 * pass through GlobalDataManager keys such as "Origin", "DateTime" and "MapCenter". onCreateView
 * must run before any other method, since it builds every view, adapter and placeholder they use.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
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
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureSegmentedListAdapter;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.odv.FavoriteOdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.offline.calculation.OfflineDepartureCalculation;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.kernel.KernelCalculationListener;
import com.ixvatro.offline.odvSuggest.IndexList;
import com.ixvatro.offline.odvSuggest.OdvSuggestListener;
import com.ixvatro.template.CreateDisruptionReport;
import com.ixvatro.template.DisruptionList;
import com.ixvatro.template.Settings;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fragment for displaying public transport departures.
 */
@SuppressLint("ValidFragment")
public class OfflineDepartureFragment extends MdvFragment implements View.OnClickListener, MainLoop.HeartbeatListener,
        KernelCalculationListener, OdvSuggestListener, OdvSuggestHelper.OdvSuggestListener,
        OdvView.ToggleFavoriteListener, SensorEventListener
{
    /**
     * Mode names kept in `state` and sent to StateManager. Callbacks test them by prefix:
     * onNewDeparture needs "DepartureFragment.Departures", while onOdvSuggestFinished and
     * requestPossibleMatches need "DepartureFragment.Input". The no-matches state therefore still
     * counts as input mode, and the recent-stop state counts as neither.
     */
    private static final String STATE_ODV_INPUT_NO_MATCHES     = "DepartureFragment.Input.NoMatches";
    /**
     * The error-assistant names go only to StateManager and are never stored in `state`, so board
     * callbacks keep acting while an error view is shown; the retry runnable appends ".Retry" to
     * the first one.
     */
    private static final String STATE_ERROR_ASSISTANT           = "DepartureFragment.ErrorAssistant";
    private static final String STATE_ERROR_ASSISTANT_GPS       = "DepartureFragment.ErrorAssistantGPS";
    private static final String STATE_POINT_INPUT               = "DepartureFragment.Input.Origin";
    private static final String STATE_SHOW_LAST_ODVS            = "DepartureFragment.Profile.LastOdvs";
    private static final String STATE_SHOW_DEPARTURES_STOP      = "DepartureFragment.Departures.ByStop";

    /** The tag by which this tab is identified. */
    public static final String  TAB_TAG                         = "departures";

    /**
     * Menu item ids. onPrepareOptionsMenu removes ids 100 down to 0 before adding these, so they
     * must stay inside that range or would pile up on each call.
     */
    private static final int    MENU_REFRESH                    = 1;
    private static final int    MENU_DATETIME                   = 2;

    /**
     * Millisecond time of the last redraw mark, starting at 0; onHeartbeat compares its formatted
     * time with the current one.
     */
    private long                lastRedraw;

    // Data relevant to board view
    private ListView            departureSegmentedList          = null;
    /**
     * Holds the rows actually shown on the board; it is created in onCreateView, so
     * clearDepartures and every board method need that call to have run first.
     */
    private DepartureSegmentedListAdapter departureSegmentedListAdapter = null;
    /**
     * Departure parameter string taken from ProfileManager in onPause; onResume compares it with
     * the current string and requests again when they differ.
     */
    private String              departureParameters             = "";
    private ExtendedEditText    departurePointInput             = null;
    /**
     * Its own monitor guards the scan in isAlreadyContained; onResume reads its size to decide
     * whether the board needs a fresh request.
     */
    private final ArrayList<Departure> departures               = new ArrayList<Departure>();
    /**
     * Written to the saved-instance bundle under the key "groupedDepartures" in
     * onSaveInstanceState.
     */
    private final HashMap<String,  ArrayList<Departure>> groupedDepartures = new HashMap<String, ArrayList<Departure>>();

    // Data relevant to input view
    private final OdvSuggestHelper odvSuggest                   = new OdvSuggestHelper(this);
    /**
     * Cleared by each new search in requestPossibleMatches and set by the first match; while it is
     * false, the error and finished callbacks replace the list with the error row.
     */
    private boolean             odvSuggestFoundMatch;
    protected Odv               odvSuggestSearchPoint;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; it only delays and cancels the suggestion runnable.
     */
    protected Handler           odvSuggestHandler               = new Handler();

    /**
     * Posted 500 ms after an edit and removed at the start of every edit, so only a pause triggers
     * a search. Example: typing "M", "a", "r" 200 ms apart cancels the first two posts, and one
     * search for "Mar" runs 500 ms after the last key.
     */
    private final Runnable      odvSuggestRunnable = new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    requestPossibleMatches();
                                                }
                                            };

    /**
     * Action behind every Retry button of the error assistant: it records the retry state, puts
     * the board back in place of the error view and starts a new departure request.
     */
    private final Runnable      reRequestDepartures = new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    StateManager.getInstance()
                                                            .changeToState(STATE_ERROR_ASSISTANT + ".Retry");
                                                    switchToDepartureDisplayMode();
                                                    requestDepartures();
                                                }
                                            };

    // Layout containers and views
    private LinearLayout        rootView;
    /**
     * Header area with the stop input; every mode switch leaves it visible.
     */
    private LinearLayout        departureBoardHeader;
    /**
     * Banner that opens the Settings screen when tapped; resetChangedSettings always hides it.
     */
    private LinearLayout        changedSettings;
    private TextView            changedSettingsText;
    /**
     * Takes touch focus at the end of switchToLastOdvsDisplayMode, pulling focus off the stop
     * input.
     */
    private ImageView           dummyView;
    private ListView            odvList;
    private LinearLayout        dateTimeView;
    /**
     * hintView wraps either the icon and text pair or hintCustomView, which receives
     * error-assistant views; the two showHint methods pick which one is visible.
     */
    private LinearLayout        hintView, hintCustomView;
    private ImageView           hintImage;

    private TextView            hintText;
    /**
     * Null until onPrepareOptionsMenu runs; refreshDateTimeMenuItem does nothing while it is null.
     */
    private MenuItem            dateTimeMenuItem;

    /**
     * origin and dateTime are snapshots of the global values taken in onPause; onResume compares
     * them with the current values to decide whether to request again.
     */
    private Odv                 origin;
    /**
     * Placeholder rows put into the suggestion list. They are recognised by reference in onClick
     * and in the editor action, so tapping them or pressing enter on them never submits them as a
     * stop.
     */
    private FavoriteOdv         pleaseWaitOdv;
    private Odv                 errorOdv;
    private Long                dateTime;

    private FavoriteOdvListAdapter profileOdvListAdapter;
    private OdvListAdapter      odvSuggestListAdapter;
    /**
     * Removed and re-added around every programmatic setText in refreshHeader, so filling the
     * field from code does not switch to suggestion mode or clear "Origin".
     */
    private TextWatcher         departurePointTextWatcher;
    private ProgressDialog      progressDialog;
    /**
     * All built in initAnimations; upAnim and downAnim move a toggled favourite row before the
     * list is rebuilt.
     */
    private RotateAnimation     rotateAnimation;
    private AnimationSet        slideLeftAnimation, slideRightAnimation;
    private AnimationSet        upAnim, downAnim;

    /**
     * Starts in board mode, so the first calculation results are accepted by onNewDeparture.
     */
    private String              state                           = STATE_SHOW_DEPARTURES_STOP;
    /**
     * Emptied at the start of every departure request.
     */
    private final ArrayList<Odv> departureStops                 = new ArrayList<Odv>();
    /**
     * Last compass azimuth passed to the adapter; readings within 10 degrees of it are ignored by
     * onSensorChanged.
     */
    private float               bearing;
    private CoordRequest        coordRequest;
    /**
     * Offline stop index created in onCreateView with this fragment as listener and filled in the
     * background; requestPossibleMatches filters it by the typed text.
     */
    private IndexList           ixList;

    /**
     * Public no-argument constructor used when the system recreates the fragment; the controller
     * is then taken from Companion3SidebarActivity in onCreateView.
     */
    public OfflineDepartureFragment()
    {
        super();
        sectionTag = "offlinedepartures";
    }

    public OfflineDepartureFragment(MdvFragment.AppFragmentController appFragmentController_)
    {
        super(appFragmentController_);
        sectionTag = "offlinedepartures";
    }

    /**
     * Clears only the adapter rows; the global "Departures" value is removed separately in
     * requestDepartures.
     */
    protected void clearDepartures()
    {
        departureSegmentedListAdapter.clear();
    }

    @Override
    public void closeSoftKeyboard()
    {
        // Hides the input method for the root view's window, then marks the input field's action
        // as shown and posts a redraw so the change appears.
        final InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        departurePointInput.setActionShown(true);
        departurePointInput.postInvalidate();
    }

    @Override
    public boolean goToPreviousState()
    {
        // Always returns false; this fragment unwinds none of its modes through this call.
        return false;
    }

    protected void handleCurrentPositionErrors()
    {
        // Records the GPS error state, then builds an error-assistant view. With location services
        // off it offers one action that opens the system location settings; otherwise both lists
        // stay empty, so the view describing a position outside the map area has no buttons.
        StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT_GPS);
        // Check if GPS is disabled or service not available in current area
        final ArrayList<String> actionLabels = new ArrayList<String>();
        final ArrayList<Runnable> actions = new ArrayList<Runnable>();

        if (!GlobalDataManager.getInstance().isLocationServiceEnabled())
        {
            actionLabels.add(I18n.get("ShowGPSSettings"));
            actions.add(new Runnable()
            {
                @Override
                public void run()
                {
                    final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getActivity().startActivity(intent);
                }
            });
            final View v = ErrorAssistant.generateErrorAssistantView(getActivity(), I18n.get("Error_GPS.Header"),
                    I18n.get("Error_GPSDisabled.Description"), actionLabels, actions);
            showHint(v);
        }
        else
        {
            final View v = ErrorAssistant.generateErrorAssistantView(getActivity(), I18n.get("Error_GPS.Header"),
                    I18n.get("Error_GPSOutsideOfMapArea.Description"), actionLabels, actions);
            showHint(v);
        }
    }

    protected void handleDepartureRequestError(int errorCode)
    {
        // Maps an error code to an error view: 0 means no departures, -2 no connection, -3 or 400
        // to 499 an HTTP 4xx view, 500 and above an HTTP 5xx view. Example: 404 gives the 4xx
        // view, 503 the 5xx view, and -1 or 399 fall through to a plain text hint "Unknown error
        // code: -1" or "...: 399" with no Retry. Every mapped case carries a Retry button bound to
        // reRequestDepartures.
        StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT);
        if (errorCode == 0)
        {
            // No departures at all returned from server
            final ArrayList<String> actionLabels = new ArrayList<String>();
            final ArrayList<Runnable> actions = new ArrayList<Runnable>();

            String description = I18n.get("Error_NoDepartures.Description");
            actionLabels.add(I18n.get("Retry"));
            actions.add(reRequestDepartures);

            final View v = ErrorAssistant.generateErrorAssistantView(getActivity(), I18n.get("Error_NoDepartures.Header"),
                    description, actionLabels, actions);
            showHint(v);
        }
        else if (errorCode == -2)
        {
            // No connection to server possible
            final ArrayList<String> actionLabels = new ArrayList<String>();
            final ArrayList<Runnable> actions = new ArrayList<Runnable>();

            actionLabels.add(I18n.get("Retry"));
            actions.add(reRequestDepartures);
            final View v = ErrorAssistant.generateErrorAssistantView(getActivity(), I18n.get("Error_NoConnectionToServer.Header"),
                    I18n.get("Error_NoConnectionToServer.Description"), actionLabels, actions);
            showHint(v);
        }
        else if (errorCode == -3
                || (errorCode >= 400 && errorCode < 500))
        {
            // HTTP error 4xx
            final ArrayList<String> actionLabels = new ArrayList<String>();
            final ArrayList<Runnable> actions = new ArrayList<Runnable>();

            actionLabels.add(I18n.get("Retry"));
            actions.add(reRequestDepartures);

            final View v = ErrorAssistant.generateErrorAssistantView(getActivity(), I18n.get("Error_Http4xx.Header"),
                    I18n.get("Error_Http4xx.Description"), actionLabels, actions);
            showHint(v);
        }
        else if (errorCode >= 500)
        {
            // HTTP error 5xx
            final ArrayList<String> actionLabels = new ArrayList<String>();
            final ArrayList<Runnable> actions = new ArrayList<Runnable>();

            actionLabels.add(I18n.get("Retry"));
            actions.add(reRequestDepartures);

            final View v = ErrorAssistant.generateErrorAssistantView(getActivity(), I18n.get("Error_Http5xx.Header"),
                    I18n.get("Error_Http5xx.Description"), actionLabels, actions);
            showHint(v);
        }
        else
        {
            showHint("Unknown error code: " + errorCode);
        }

    }

    @Override
    protected void hideProgressDialog()
    {
        // Dismissing can throw once the activity is gone, so the exception is swallowed; the field
        // keeps pointing at the dialog, so a later call dismisses the same instance again.
        try
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
        }
        catch (final Exception ex)
        {
            // Called if Activity does not exist anymore
        }
    }

    protected void initAnimations()
    {
        // Horizontal slides that start one own width to the right, or to the left for the second
        // set, and end at rest; each lasts 500 ms and repeats once, so it plays twice. The set
        // shares one interpolator among its children.
        slideRightAnimation = new AnimationSet(true);
        TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f);
        slide.setDuration(500);
        slide.setRepeatCount(1);

        slideRightAnimation.addAnimation(slide);

        slideLeftAnimation = new AnimationSet(true);
        slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f);
        slide.setDuration(500);
        slide.setRepeatCount(1);

        slideLeftAnimation.addAnimation(slide);

        // A full turn about the view's centre every 3 s; a repeat count of -1 is
        // Animation.INFINITE, and the linear interpolator keeps the speed constant.
        rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(3000);
        rotateAnimation.setRepeatCount(-1);

        // The animation listeners reload the odv list once the animation has ended
        final TranslateAnimation up = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -75);
        up.setDuration(300);
        up.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationEnd(Animation animation)
            {
                reloadOdvList();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

        });
        // Same as the upward move but 75 px down, used when a favourite is unpinned.
        final TranslateAnimation down = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 75);
        down.setDuration(300);
        down.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationEnd(Animation animation)
            {
                reloadOdvList();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

        });
        // One fade instance is added to both sets; AnimationSet(false) lets each child keep its
        // own interpolator.
        final AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(300);

        upAnim = new AnimationSet(false);
        upAnim.addAnimation(up);
        upAnim.addAnimation(fade);
        downAnim = new AnimationSet(false);
        downAnim.addAnimation(down);
        downAnim.addAnimation(fade);

    }

    protected boolean isAlreadyContained(Departure departure)
    {
        // Linear scan under the list's monitor, matching by Departure.equals; with n stored
        // departures it costs n comparisons.
        synchronized (departures)
        {
            for (final Object item : departures)
            {
                final Departure dep = ((Departure) item);
                if (dep.equals(departure))
                {
                    return true;
                }
            }
            return false;
        }
    }

    protected void loadOfflineData()
    {
        // Loads offline data on a background thread so onCreateView returns at once. Locking the
        // DataManager singleton lets only one loader run at a time, and the ready check stops a
        // second fragment from loading again after the first finished.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    long begin = System.currentTimeMillis();

                    String dir =  AppConfig.getInstance().Offline_Datadir;
                    synchronized (DataManager.getInstance()) {
                        if (DataManager.getInstance().isReadyForUse() == false)
                        {
                            DataManager.getInstance().loadData(getActivity(), dir);

                            // Elapsed load time in milliseconds, written to the log only after a
                            // load actually happened.
                            long dur = System.currentTimeMillis() - begin;
                            Log.i("OfflineJP", "Data successfully loaded in " + dur + "ms.");
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any load failure is printed and swallowed; the fragment shows no error for
                    // it.
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Accuracy changes are ignored; only the azimuth reading matters here.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCalculationFinished(int calculationID, ArrayList result)
    {
        // A null or empty result both hide the progress dialog and show the no-departures text.
        // Otherwise each element is cast to FirstDepartures.Departure, wrapped in a Departure and
        // passed to onNewDeparture one at a time; the raw list is why the unchecked warning is
        // suppressed, and calculationID is not checked.
        if(result != null)
        {
            if(result.size() == 0)
            {
                // No departures found
                hideProgressDialog();
                showHint(I18n.get("Error_NoDepartures.Header"));
            }
            else
            {
                for (int i = 0; i < result.size(); i++)
                {
                    FirstDepartures.Departure dep = (FirstDepartures.Departure)result.get(i);
                    Departure departure = new Departure(dep);
                    onNewDeparture(departure);

                }
            }
        }
        else
        {   // No departures found
            hideProgressDialog();
            showHint(I18n.get("Error_NoDepartures.Header"));
        }
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches by view type: a compass button opens its target on the map, a stop row is
        // submitted as origin, and a departure row opens its option dialog.
        if (v instanceof CompassButton)
        {
            final Odv odv = ((CompassButton) v).getTarget();
            showOnMap(odv);
        }
        else if (v instanceof OdvView)
        {
            final Odv odv = ((OdvView) v).getOdv();
            // Placeholder rows are matched by reference and ignored, so "looking for matches" and
            // error rows never become the origin.
            if (odv == pleaseWaitOdv || odv == errorOdv)
            {
                return;
            }
            submitOdv(odv);
        }
        else if (v instanceof DepartureView)
        {
            setDepartureClickListener(v);
        }
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A recreated fragment has no controller yet, so the one kept by Companion3SidebarActivity
        // is taken.
        if (getAppFragmentController() == null)
        {
            setAppFragmentController(Companion3SidebarActivity.appFragmentController);
        }

        // Inflated with no parent, so the root's XML layout parameters are not applied;
        // orientation and padding are then set in code.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_departures, null, false);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setPadding(5,5,5,5);

        departureSegmentedList = (ListView) rootView.findViewById(R.id.departure_list);
        // The adapter gets the ListView as well and reports departure-row clicks to this fragment,
        // which ends in setDepartureClickListener.
        departureSegmentedListAdapter = new DepartureSegmentedListAdapter(getActivity(), departureSegmentedList);
        departureSegmentedListAdapter.setDepartureClickListener(this);
        departureSegmentedList.setAdapter(departureSegmentedListAdapter);

        departureBoardHeader = (LinearLayout) rootView.findViewById(R.id.departure_board_header);


        changedSettings = (LinearLayout) rootView.findViewById(R.id.changed_efa_settings_group);
        changedSettingsText = (TextView) rootView.findViewById(R.id.changed_efa_settings_text);
        changedSettings.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                final Intent intent = new Intent(getActivity(), Settings.class);
                getActivity().startActivity(intent);
            }
        });

        // Contact-based suggestions are set up here only when configured; onResume calls
        // useContactCheck again whatever the setting.
        if (AppConfig.getInstance().OdvSuggest_UseContacts)
        {
            useContactCheck(odvSuggest);
        }

        // The date and time bar stub is made visible only when the layout contains it.
        final View v = rootView.findViewById(R.id.date_time_bar_stub);
        if (v != null)
        {
            v.setVisibility(View.VISIBLE);
        }

        odvList = (ListView) rootView.findViewById(R.id.odv_list);
        // A cache colour hint of 0 is transparent, so the list does not draw a solid background
        // while it scrolls.
        odvList.setCacheColorHint(0);

        // Two adapters share the one odvList: suggestions for typed text, and pinned plus recent
        // stops; the mode switches swap them onto the list.
        odvSuggestListAdapter = new OdvListAdapter(getActivity().getApplicationContext());
        odvSuggestListAdapter.setViewOnClickListener(this);

        profileOdvListAdapter = new FavoriteOdvListAdapter(getActivity().getApplicationContext());
        profileOdvListAdapter.setViewOnClickListener(this);
        profileOdvListAdapter.setToggleFavoriteListener(this);

        /*
         * The adapter of the odv list is set later, depending on the display mode.
         */
        odvList.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent)
            {
                // A drag on the list closes the keyboard; returning false leaves the touch to the
                // list so it still scrolls.
                if (motionevent.getAction() == MotionEvent.ACTION_MOVE)
                {
                    closeSoftKeyboard();
                }
                return false;
            }
        });

        hintView = (LinearLayout) rootView.findViewById(R.id.hint_view);

        hintText = (TextView) rootView.findViewById(R.id.hint_text);
        hintImage = (ImageView) rootView.findViewById(R.id.hint_image);
        hintCustomView = (LinearLayout) rootView.findViewById(R.id.hint_custom_view);

        // Must run before any refreshHeader call, since it looks up the stop input and creates the
        // text watcher.
        setUpHeader();


        // The waiting row gets a translated label and an icon; the error row starts with an empty
        // name and gets its message later as place name.
        pleaseWaitOdv = new FavoriteOdv();
        pleaseWaitOdv.setName(I18n.get("LookingForMatches"));
        pleaseWaitOdv.setIcon(ImageHelper.getBitmap(getActivity().getApplicationContext(), "please_wait_24"));
        errorOdv = new Odv();
        errorOdv.setName("");
        errorOdv.setIcon(ImageHelper.getBitmap(getActivity().getApplicationContext(), "error_notify_small"));

        // Builds the toggle animations before any favourite row can be toggled.
        initAnimations();


        // Offline
        loadOfflineData();

        // Built with this fragment as suggest listener; filling runs in the background, and
        // requestPossibleMatches filters the same instance later.
        ixList = new IndexList(getActivity().getApplicationContext(), AppConfig.getInstance().Offline_Datadir, this);
        ixList.fillInBackground();

        return rootView;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void onHeartbeat(long sinceLastHeartbeat)
    {
        // Runs on each main-loop tick while resumed. It first lets every departure row update its
        // progress, then records a new redraw time when the formatted times differ or the
        // remove-negative-times setting is on.
        updateDepartureProgress();
        final String oldTime = DateTimeHelper.getTimeString(lastRedraw, getActivity().getString(R.string.timeformat));
        final String newTime = DateTimeHelper.getTimeString(DateTimeHelper.now(),
                getActivity().getString(R.string.timeformat));
        if (AppConfig.getInstance().Departures_RemoveDeparturesWithNegativeTimes || !oldTime.equals(newTime))
        {
            lastRedraw = DateTimeHelper.now();
        }

    }

    /**
     * Intermediate calculation results are ignored; only onCalculationFinished fills the board.
     */
    @Override
    public void onIterationResult(int calculationID, ArrayList result)
    {
    }

    @Override
    public void onLongPressed(OdvView source)
    {
        // Offers a single "Delete" choice tied to the command string "DeleteOdv". Deleting removes
        // the stop from the favourites if it is one and from the recent list, then rebuilds the
        // list.
        final Odv odv = source.getOdv();
        final ArrayList<String> itemLabels = new ArrayList<String>();
        final ArrayList<String> commands = new ArrayList<String>();
        itemLabels.add(I18n.get("Delete"));
        commands.add("DeleteOdv");
        showDialogChoice(odv.getName(), itemLabels, commands, new MdvTabActivity.DialogResponseListener()
        {
            @Override
            public void onCancel()
            {
            }

            @Override
            public void onItemSelected(String command)
            {
                if (command.equals("DeleteOdv"))
                {
                    if (ProfileManager.getInstance().isFavoriteOdv(odv))
                    {
                        ProfileManager.getInstance().removeFavoriteOdv(odv);
                    }
                    ProfileManager.getInstance().removeLastOdv(odv);
                    reloadOdvList();
                }
            }
        });
    }

    public void onNewDeparture(final Departure dep)
    {
        // Results are dropped when the fragment is detached or the user has left board mode, for
        // example by starting to type while the calculation ran.
        if (getActivity() == null || !state.startsWith("DepartureFragment.Departures"))
        {
            return;
        }
        // Called for each departure, so the first one to arrive dismisses the waiting dialog.
        hideProgressDialog();
        if (departureSegmentedListAdapter.getCount() == 0)
        {
        }
        // Adapter and layout work is posted to the UI thread, since results can arrive from the
        // calculation's own thread.
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                refreshDeparturesByStop(dep);
                rootView.invalidate();
                rootView.requestLayout();
            }
        });
    }

    @Override
    public void onOdvSuggestError(final String searchString, final String errorMessage)
    {
        // Acts only while no match has arrived for the current search; errorMessage is a
        // translation key, and its text replaces the whole list as the error row.
        if (!odvSuggestFoundMatch)
        {
            errorOdv.setPlaceName(I18n.get(errorMessage));
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    odvSuggestListAdapter.clear();
                    odvSuggestListAdapter.add(errorOdv);
                    odvList.requestLayout();
                }
            });
        }
    }

    @Override
    public void onOdvSuggestFinished()
    {
        // The "no stops found" row is shown only while still in input mode and without any match;
        // the state moves to the no-matches value inside the posted runnable, so it changes on the
        // UI thread after the list does.
        if (!state.startsWith("DepartureFragment.Input") || odvSuggestFoundMatch)
        { // do nothing
        }
        else
        {
            errorOdv.setPlaceName(I18n.get("Error_NoOdvsFound"));
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    odvSuggestListAdapter.clear();
                    odvSuggestListAdapter.add(errorOdv);
                    odvList.requestLayout();
                    state = STATE_ODV_INPUT_NO_MATCHES;
                    StateManager.getInstance().changeToState(state);
                }
            });
        }
    }

    @Override
    public void onOdvSuggestNewMatch(final String searchString, final Odv odv)
    {
        // The flag is set on the calling thread before the list update is posted, so a later error
        // or finished call already sees the match.
        odvSuggestFoundMatch = true;
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Placeholder rows are removed before each match is appended, so matches
                // accumulate under one search until requestPossibleMatches clears the list.
                odvSuggestListAdapter.remove(pleaseWaitOdv);
                odvSuggestListAdapter.remove(errorOdv);
                odvSuggestListAdapter.add(odv);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Refresh logs an analytics event and requests departures with the waiting dialog; the
        // date and time item sends a command to the controller; all other items go to the
        // superclass.
        boolean result = true;
        if (item.getItemId() == MENU_REFRESH)
        {
            StateManager.getInstance().trackEvent("DepartureFragment", "ActionBarActions", "Refresh", 1);
            requestDepartures();
        }
        else if (item.getItemId() == MENU_DATETIME)
        {
            Command cmd = new Command("COMMAND_SHOW_DATE_TIME_DIALOG");
            getAppFragmentController().onCommandTriggered(this, cmd);
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void onPause()
    {
        // Stops heartbeat and sensor updates while hidden, and takes the snapshots that onResume
        // compares against. It also stores this tab's tag as the last major tab in the
        // preferences.
        super.onPause();
        MainLoop.getInstance().removeListener(this);
        final SensorManager sm = (SensorManager) getActivity().getApplicationContext().getSystemService(
                Context.SENSOR_SERVICE);
        sm.unregisterListener(this);

        // Remember last origin and date
        origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        dateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        departureParameters = ProfileManager.getInstance().getDepartureParameterString();
        ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);
    }

    /** {@inheritDoc} */
    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        // delete any items that might still exist from a previous
        // invocation of onPrepareOptionsMenu()
        for (int i = 100; i >= 0; i--)
        {
            menu.removeItem(i);
        }
        // Refresh is always shown as an action; the date and time item gets an empty title because
        // refreshDateTimeMenuItem replaces it with a custom view.
        menu.add(1, MENU_REFRESH, 1, getString(R.string.refresh)).setIcon(R.drawable.refresh)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        dateTimeMenuItem = menu.add(1,MENU_DATETIME, 2, "");
        dateTimeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        refreshDateTimeMenuItem();
    }

    @Override
    public void onResultUpdated(int calculationID, ArrayList result)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void onResume()
    {
        super.onResume();
        // Registers for heartbeats and for orientation readings at game rate; onPause undoes both.
        MainLoop.getInstance().addListener(this);
        final SensorManager sm = (SensorManager) getActivity().getApplicationContext().getSystemService(
                Context.SENSOR_SERVICE);
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);


        useContactCheck(odvSuggest);
        final Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        refreshHeader();
        refreshDateTimeMenuItem();

        // Check if date and time was set to non default value
        boolean dateTimeSetManually = false;
        final String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue(
                "DepartureOrArrivalTime");
        if (depOrArr != null && depOrArr.equals("arr"))
        {
        }
        // A stored DateTime counts as manually chosen only when its date or its time string
        // differs from now; otherwise it is removed so the board follows the current time.
        // Example: a value whose formatted date and time equal those of the present moment is
        // dropped, while one set for tomorrow is kept.
        final Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        if (dt != null)
        {
            final String today = DateTimeHelper.getDateString(System.currentTimeMillis(), getActivity()
                    .getString(R.string.dateformat), false);
            final String date = DateTimeHelper.getDateString(dt, getActivity().getString(R.string.dateformat), false);

            if (!today.equals(date))
            {
                dateTimeSetManually = true;
            }
            final String now = DateTimeHelper.getTimeString(System.currentTimeMillis(),
                    getActivity().getString(R.string.timeformat));
            final String time = DateTimeHelper.getTimeString(dt, getActivity().getString(R.string.timeformat));
            if (!now.equals(time))
            {
                dateTimeSetManually = true;
            }
        }

        if (!dateTimeSetManually)
        {
            GlobalDataManager.getInstance().removeGlobalValue("DateTime");
        }


        // Check displayed content for validity / reasonableness
        final Odv current = GlobalDataManager.getInstance().getCurrentOdv();
        // With nothing loaded and a named origin, stale rows in the adapter are cleared.
        if (departures.size() == 0 && origin != null && !origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
        {
            clearDepartures();
        }
        boolean hasOriginChanged = false;
        final String dmParams = ProfileManager.getInstance().getDepartureParameterString();
        final Long selectedDateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        // No origin and a current position without valid coordinates give nothing to query, so the
        // recent-stop list is shown instead.
        if (origin == null && !current.hasValidCoordinates())
        {
            clearDepartures();
            switchToLastOdvsDisplayMode();
        }
        else
        {
            // `&&` binds tighter than `||`, so either side differing, ignoring the name, marks a
            // change. Example: no snapshot and a new origin set makes the first clause true.
            if (origin != null && !origin.equalsIgnoreName(this.origin) || this.origin != null
                    && !this.origin.equalsIgnoreName(origin))
            {
                hasOriginChanged = true;
            }
            // Check whether we need to request new departures or not
            if (hasOriginChanged || selectedDateTime != dateTime
                    || !departureParameters.equals(dmParams) || departures.size() == 0)
            {
                switchToDepartureDisplayMode();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The grouped map goes into the bundle as a Serializable, which HashMap and ArrayList both
        // are.
        outState.putSerializable("groupedDepartures", groupedDepartures);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // values[0] of the orientation sensor is the azimuth in degrees. Changes up to 10 degrees
        // are skipped: from a bearing of 90, a reading of 95 is ignored and 105 is applied. A step
        // across north, 359 to 2, counts as 357 and is applied.
        if (event.sensor.getType() != Sensor.TYPE_ORIENTATION
                || Math.abs(bearing - event.values[0]) <= 10)
        {
            // Nothing worth mentioning
            return;
        }

        // The bearing is stored and pushed to the adapter only when a current position exists, so
        // the 10-degree check compares against the last applied value.
        final Odv current = GlobalDataManager.getInstance().getCurrentOdv();
        if (current != null)
        {
            bearing = event.values[0];
            departureSegmentedListAdapter.updateBearing(bearing);
        }
    }

    @Override
    public void onStateToggled(OdvView source, boolean newState)
    {
        // Only favourite rows can be pinned; any other source is ignored.
        if (source == null || source.getOdv() == null || !(source.getOdv() instanceof FavoriteOdv))
        {
            return; // nothing to do
        }
        final FavoriteOdv odv = (FavoriteOdv) source.getOdv();
        // true unpins (remove from favourites, slide down) and false pins (store under the full
        // name, slide up); the animation's end listener rebuilds the list so the row lands in its
        // new section.
        if (newState)
        {
            ProfileManager.getInstance().removeFavoriteOdv(odv);
            odv.setPinned(false);
            source.startAnimation(downAnim);
        }
        else
        {
            ProfileManager.getInstance().updateFavoriteOdv(odv, odv.getFullName());
            odv.setPinned(true);
            source.startAnimation(upAnim);
        }

    }

    private void openSoftKeyboard(View view)
    {
    }

    protected void refreshDateTimeMenuItem()
    {
        // Inflates a fresh view on every call and sets it as the item's action view, so stale text
        // never survives. The top text is the chosen date, or today's when none is set.
        if (dateTimeMenuItem != null)
        {
            dateTimeView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.action_item_date_time, null);
            if (dateTimeView != null)
            {

                dateTimeMenuItem.setActionView(dateTimeView);

                final TextView date = (TextView)dateTimeView.findViewById(R.id.date_text);
                final TextView time = (TextView)dateTimeView.findViewById(R.id.time_text);

                final Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
                final String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue(
                        "DepartureOrArrivalTime");
                String dateString = DateTimeHelper.getDateString((dt != null?dt:System.currentTimeMillis()), null);

                date.setText(dateString);

                dateString = "";

                // Any mode other than null or "dep" counts as arrival. Example: "arr" with no
                // DateTime shows the translated "Arrival Now"; no mode with a stored time shows
                // "Departure" followed by that time.
                if (depOrArr != null && !depOrArr.equals("dep"))
                {
                    dateString += I18n.get("Arrival");
                }
                else
                {
                    dateString += I18n.get("Departure");
                }

                if (dt == null)
                {
                    dateString += " " + I18n.get("Now");
                }
                else
                {
                    dateString += " " + DateTimeHelper.getTimeString(dt, null);
                }

                time.setText(dateString);

                dateTimeView.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // Tapping the custom view goes through onOptionsItemSelected with the date
                        // and time item, which sends the date and time dialog command.
                        OfflineDepartureFragment.this.onOptionsItemSelected(dateTimeMenuItem);
                    }
                });
            }
        }
    }

    protected void refreshDeparturesByStop(Departure dep)
    {
        // The posted runnable can run after the user has left the page, so a missing activity or
        // context ends it early.
        if (getActivity() == null || getActivity().getApplicationContext() == null)
        {
            return; // user has left the page already
        }
        Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");

        // The origin is passed to the adapter before each add, so rows follow the current global
        // "Origin" value.
        departureSegmentedListAdapter.setOrigin(origin);
        departureSegmentedListAdapter.add(dep);
    }

    protected void refreshHeader()
    {
        // The watcher is detached while the text is set from code; otherwise setting the origin's
        // name would trigger suggestion mode and clearing the field would remove "Origin".
        departurePointInput.removeTextChangedListener(departurePointTextWatcher);
        final Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        // A current-position origin is shown as an empty field with the origin hint, not by name.
        if (origin != null && !origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
        {
            departurePointInput.setText(origin.getFullName());
        }
        else
        {
            departurePointInput.setText("");
            departurePointInput.setHint(I18n.get("OdvInputHint.Origin"));
        }
        departurePointInput.addTextChangedListener(departurePointTextWatcher);
    }

    protected void reloadOdvList()
    {
        // Reads both stop lists from ProfileManager and rebuilds the adapter from them; the
        // animation listeners call this after a pin toggle.
        final ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();
        final ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(getActivity().getApplicationContext())
                .getFavoriteOdvs();
        reloadOdvList(pinnedOdvs, lastOdvs);
    }

    protected void reloadOdvList(ArrayList<FavoriteOdv> pinnedOdvs, ArrayList<Odv> lastOdvs)
    {
        // Pinned stops come first, each wrapped in a new FavoriteOdv marked pinned; recent stops
        // follow only if they are not favourites, so a stop appears once.
        profileOdvListAdapter.clear();
        for (final FavoriteOdv odv : pinnedOdvs)
        {
            final FavoriteOdv fav = new FavoriteOdv(odv);
            fav.setPinned(true);
            profileOdvListAdapter.add(fav);
        }
        for (final Odv odv : lastOdvs)
        {
            if (!ProfileManager.getInstance().isFavoriteOdv(odv))
            {
                profileOdvListAdapter.add(new FavoriteOdv(odv));
            }
        }
    }

    public void requestDepartures()
    {
        // Shows the waiting dialog by default.
        requestDepartures(true);
    }

    public void requestDepartures(final boolean showPleaseWait)
    {
        Log.v("DepartureFragment", "Requesting departures...");
        // Each request starts from nothing: map centre and zoom values, stored departures and
        // board rows are dropped first.
        departureStops.clear();
        // invalidate map center
        GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
        GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
        GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");

        // Clear departures etc. from previous departure requests
        GlobalDataManager.getInstance().removeGlobalValue("Departures");
        clearDepartures();

        // Determine if user has selected another origin or current position
        Odv odv;
        // An explicit origin wins; without one the current position is queried.
        final Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        if (origin != null)
        {
            odv = origin;
        }
        else
        {
            odv = GlobalDataManager.getInstance().getCurrentOdv();
        }
        refreshHeader();

        // Time specified for departure request?
        long departureTime = -1;
        final Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        if (dt != null)
        {
            departureTime = dt;
        }


        // Start progress dialog
        if (showPleaseWait)
        {
            showProgressDialog();
        }

        // Check if POIs are disabled for this EFA instance
        final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        final boolean disablePOIs = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_DisablePOIs;

        if (disablePOIs
                && (odv.getType().equals(Odv.TYPE_ODV_POI) || odv.getType().equals(Odv.TYPE_ODV_ANY_POI)))
        {
            showHint(I18n.get("Error_POIsNotAvailable"));
        }
        else
        {
            // Offline
            try
            {
                // The calculation reports back through this fragment's listener methods; its
                // constructor throws IllegalArgumentException for an origin it cannot handle,
                // which is shown as the stops-only hint.
                OfflineDepartureCalculation calc = new OfflineDepartureCalculation(odv, this);
                calc.setDepartureTime(departureTime);
                calc.start();
            }
            catch (IllegalArgumentException e)
            {
                // POI chosen by user
                showHint(I18n.get("Error_OfflineOnlyWorksForStops"));
            }

            // The map centre and default interchange zoom are set whenever the origin has
            // coordinates, even after the stops-only hint.
            if(odv.hasValidCoordinates())
            {
                GlobalDataManager.getInstance().saveGlobalValue("MapCenter", odv);
                final int z = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
                GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", new Integer(z));
            }
        }
    }

    public void requestPossibleMatches()
    {
        // Shows the waiting row and resets the match flag before filtering, so the callbacks treat
        // this as a new search.
        odvSuggestListAdapter.clear();
        odvSuggestListAdapter.add(pleaseWaitOdv);
        final String searchText = departurePointInput.getText().toString();
        odvSuggestFoundMatch = false;
        // The index is filtered only in input mode; in other modes the list just keeps the waiting
        // row.
        if(state.startsWith("DepartureFragment.Input")) {
            ixList.setFilterText(searchText);
        }
    }

    protected void resetAllViews()
    {
        // Hides all four content areas; every mode switch and hint calls this first and then shows
        // its own parts.
        departureBoardHeader.setVisibility(View.GONE);
        departureSegmentedList.setVisibility(View.GONE);
        odvList.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
    }

    protected void resetChangedSettings(boolean showIfAnythingChanged)
    {
        // The argument is not read; the banner is hidden in every case.
        changedSettings.setVisibility(View.GONE);
    }

    protected void setDepartureClickListener(View v)
    {
        final DepartureView dv = (DepartureView) v;
        final Departure dep = dv.getDeparture();
        final ArrayList<String> labels = new ArrayList<String>();
        final ArrayList<String> commands = new ArrayList<String>();

        // Walking to a stop is offered only when departures are for the current position, that is
        // no origin or a current-position origin.
        final Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        if (origin == null // if origin == null we are using the current location
                || origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
        {
            labels.add(I18n.get("ShowWalkToStops"));
            commands.add("ShowWalkToStop");
        }

        // Hints are offered for two or more notes, or for one note not shown inline. Example: one
        // inline note gives no hints option, one hidden note does.
        final int numNotes = dep.getNotes().size();
        if (numNotes > 1 || (numNotes == 1 && !dv.isShowNoteInline()))
        {
            labels.add(I18n.get("ShowHints"));
            commands.add("ShowHints");
        }

        // Parent departures
        if (dep.getNextStops().size() > 0 && !dv.areChildEventsShown())
        {
            labels.add(I18n.get("ShowNextStops"));
            commands.add("ShowNextDepartures");
        }
        if ((dep.getNextStops().size() > 0 && dv.areChildEventsShown())
                || dep.getParentDeparture() != null)
        {
            labels.add(I18n.get("HideNextStops"));
            commands.add("HideNextDepartures");
        }

        // Without any option no dialog opens; the title reads line name, the translated "near",
        // then the stop name.
        if (commands.size() > 0)
        {
            final String title = dep.getLineName() + " " + I18n.get("near") + " "
                    + dep.getDeparturePoint().getName();
            showDialogChoice(title, labels, commands, new MdvTabActivity.DialogResponseListener()
            {
                @Override
                public void onCancel()
                {
                }

                @Override
                public void onItemSelected(String command)
                {
                    if (command.equals("ShowOnMap"))
                    {
                        showOnMap(dep.getDeparturePoint());
                    }
                    else if (command.equals("ShowWalkToStop"))
                    {
                        // The stop is copied before its type may be forced to coordinates, so the
                        // departure's own stop is left as it was.
                        final Odv dest = dep.getDeparturePoint().copy();
                        final boolean forceUseCoords = AppConfig.getInstance().Departures_HowDoIGetThere_UseCoords;
                        if (forceUseCoords)
                        {
                            dest.setType(Odv.TYPE_ODV_COORD);
                        }
                        // "Origin" is removed and the stop stored as "Destination" with the
                        // walk-details flag before switching to the "trips" page.
                        GlobalDataManager.getInstance().removeGlobalValue("Origin");
                        GlobalDataManager.getInstance().saveGlobalValue("Destination", dest);
                        GlobalDataManager.getInstance().saveGlobalValue("AutomaticallyShowWalkDetails", true);
                        showPage("trips");
                    }
                    else if (command.equals("ShowHints"))
                    {
                        // Notes, reports and a Line built from the departure's line name and
                        // transport type are stored as globals before the disruption list screen
                        // opens.
                        GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions",
                                dv.getDeparture().getNotes());
                        GlobalDataManager.getInstance().saveGlobalValue("SelectedReports",
                                dv.getDeparture().getReports());
                        final Line dummy = new Line();
                        dummy.setName(dv.getDeparture().getLineName());
                        dummy.setMotType(dv.getDeparture().getMot());
                        GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", dummy);

                        final Intent intent = new Intent(getActivity().getApplicationContext(), DisruptionList.class);
                        getActivity().startActivity(intent);
                    }
                    else if (command.equals("CreateReport"))
                    {
                        final Line line = new Line();
                        line.setName(dep.getLineName());
                        line.setMotType(dv.getDeparture().getMot());
                        line.setDirection(dep.getTowardsText());
                        GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
                        GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv",
                                dep.getDeparturePoint());

                        final Intent intent = new Intent(getActivity().getApplicationContext(),
                                CreateDisruptionReport.class);
                        getActivity().startActivity(intent);
                    }
                    else if (command.equals("ShowNextDepartures"))
                    {
                        departureSegmentedListAdapter.showNextDepartures(dep);
                    }
                    else if (command.equals("HideNextDepartures"))
                    {
                        // A child row hides the next stops of its parent departure.
                        departureSegmentedListAdapter.hideNextDepartures(
                                dep.getParentDeparture() != null ? dep.getParentDeparture() : dep);
                    }
                }
            });
        }
    }

    protected void setUpHeader()
    {
        dummyView = (ImageView) rootView.findViewById(R.id.dummy_view);
        departurePointInput = (ExtendedEditText) rootView.findViewById(R.id.departure_point_input);
        // The action is set with -1 and null; touches inside its zone are left to the field itself
        // by the check below.
        departurePointInput.setAction(-1, null);
        departurePointInput.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {

                // If user touched the action zone, keep editing text and do nothing
                if (event.getAction() == MotionEvent.ACTION_DOWN && !departurePointInput.beforeTouchEvent(event))
                {
                    if(state.equals(STATE_POINT_INPUT) == false)
                    {
                        switchToLastOdvsDisplayMode();
                        odvSuggest.prepareForSearch();
                        openSoftKeyboard(getActivity().getCurrentFocus());
                    }
                }
                // Returning false lets the field still handle the touch, placing the cursor and
                // showing the keyboard.
                return false;
            }
        });
        departurePointTextWatcher = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Every edit first cancels a pending search so only the last pause triggers one.
                odvSuggestHandler.removeCallbacks(odvSuggestRunnable);
                // The first non-empty edit from another mode, including the no-matches state,
                // switches to suggestion mode; the check below then schedules the search in the
                // same call.
                if (!state.equals(STATE_POINT_INPUT) && departurePointInput.getText().length() > 0)
                {
                    switchToInputSuggestionListMode();
                }
                // Non-empty input, request suggestions after a delay of 500ms
                if (state.equals(STATE_POINT_INPUT) && departurePointInput.getText().length() > 0)
                {
                    odvSuggestHandler.postDelayed(odvSuggestRunnable, 500);
                }
                else if (departurePointInput.getText().length() <= 0)
                {
                    GlobalDataManager.getInstance().removeGlobalValue("Origin");
                    if (getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
                    {
                       switchToLastOdvsDisplayMode();
                    }
                    departurePointInput.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        };



        departurePointInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @SuppressWarnings("unused")
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
            {
                // Enter picks the first suggestion unless it is a placeholder row; outside
                // suggestion mode or with an empty list it switches to the board and requests
                // departures for the stored origin.
                if (odvSuggestListAdapter.getCount() > 0 && state.equals(STATE_POINT_INPUT))
                {
                    final Odv odv = odvSuggestListAdapter.getItem(0);
                    if (odv == pleaseWaitOdv || odv == errorOdv)
                    {
                        // do nothing
                    }
                    else
                    {
                        submitOdv(odv);
                    }
                }
                else
                {
                    switchToDepartureDisplayMode();
                }
                // Always consumes the editor action.
                return true;
            }
        });

        // Attaches the watcher for the first time; earlier the field had no watcher to remove.
        refreshHeader();
    }

    protected void showHint(final String text)
    {
        // Hides the waiting dialog first and posts the view work, so calculation callbacks off the
        // UI thread can call this.
        hideProgressDialog();

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                resetAllViews();

                departureBoardHeader.setVisibility(View.VISIBLE);
                hintView.setVisibility(View.VISIBLE);

                hintImage.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.VISIBLE);
                hintCustomView.setVisibility(View.GONE);

                // The text form always uses the error icon and hides any custom error-assistant
                // content.
                hintImage.setImageResource(R.drawable.error_notify);
                hintText.setText(text);
            }
        });
    }

    protected void showHint(final View view)
    {
        // A null view is ignored, leaving the current display as it was.
        if (view != null)
        {
            hideProgressDialog();

            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    resetAllViews();

                    departureBoardHeader.setVisibility(View.VISIBLE);
                    hintView.setVisibility(View.VISIBLE);

                    hintImage.setVisibility(View.GONE);
                    hintText.setVisibility(View.GONE);
                    hintCustomView.setVisibility(View.VISIBLE);
                    // Earlier error-assistant views are removed so only the new one is shown.
                    hintCustomView.removeAllViews();

                    hintCustomView.addView(view);
                }
            });
        }
    }

    protected void showOnMap(final Odv odv)
    {
        // Old map position and zoom are cleared so the map opens on this stop at the default
        // interchange zoom in normal mode.
        GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
        GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
        final int z = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
        GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", z);
        GlobalDataManager.getInstance().saveGlobalValue("MapCenter", odv);
        GlobalDataManager.getInstance().saveGlobalValue("MapState", "MapFragment.Map.Normal");
        showPage("map");
    }

    @Override
    protected synchronized void showProgressDialog()
    {
        // Uses the translated "PleaseWait" text and no cancel listener.
        showProgressDialog(I18n.get("PleaseWait"), null);
    }

    @Override
    public synchronized void showProgressDialog(String text)
    {
        showProgressDialog(text, null);
    }

    @Override
    public synchronized void showProgressDialog(String text, DialogInterface.OnCancelListener cancelListener)
    {
        // Any earlier dialog is dismissed first, so only one is ever kept in the field. With a
        // listener the dialog is made cancelable and the listener attached; without one the
        // dialog's own defaults apply.
        hideProgressDialog();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(text);
        if (cancelListener != null)
        {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(cancelListener);
        }
        progressDialog.show();
    }

    protected void submitOdv(final Odv odv)
    {
        // Stores the stop as origin and map centre, moves it to the front of the recent list in
        // ProfileManager, then switches to the board, which starts the request.
        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
        if(odv.hasValidCoordinates())
        {
            GlobalDataManager.getInstance().saveGlobalValue("MapCenter", odv);
            final int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
            GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", new Integer(zoomlevel));
        }
        ProfileManager.getInstance(getActivity()).updateLastOdv(odv);
        switchToDepartureDisplayMode();
    }

    protected void switchToDepartureDisplayMode()
    {
        switchToDepartureDisplayMode(true);
    }

    protected void switchToDepartureDisplayMode(boolean shouldRequestDepartures)
    {
        // The state is set to board mode before the request starts, because onNewDeparture drops
        // results in any other mode.
        closeSoftKeyboard();
        resetAllViews();
        resetChangedSettings(true);
        departureBoardHeader.setVisibility(View.VISIBLE);
        departureSegmentedList.setVisibility(View.VISIBLE);
        departureSegmentedListAdapter.clear();
        rootView.requestLayout();
        state = STATE_SHOW_DEPARTURES_STOP;
        StateManager.getInstance().changeToState(state);
        if(shouldRequestDepartures)
        {
            requestDepartures();
        }
    }

    protected void switchToInputSuggestionListMode()
    {
        // Sets the suggestion adapter and input state so matches and the finished callback are
        // accepted.
        resetAllViews();
        resetChangedSettings(false);
        departureBoardHeader.setVisibility(View.VISIBLE);
        odvList.setVisibility(View.VISIBLE);
        rootView.requestLayout();
        departurePointInput.requestFocus();
        odvList.setAdapter(odvSuggestListAdapter);
        state = STATE_POINT_INPUT;
        StateManager.getInstance().changeToState(state);
    }

    protected void switchToLastOdvsDisplayMode()
    {
        resetAllViews();
        resetChangedSettings(false);
        departureBoardHeader.setVisibility(View.VISIBLE);
        odvList.setVisibility(View.VISIBLE);
        // The state is set before showHint may run, and an empty profile shows the hint in place
        // of the list because showHint hides the list again.
        state = STATE_SHOW_LAST_ODVS;
        StateManager.getInstance().changeToState(state);
        odvList.setAdapter(profileOdvListAdapter);
        ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();
        final ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteOdvs();
        if ((lastOdvs.size() + pinnedOdvs.size()) == 0)
        {
            showHint(I18n.get("Hint_EmptyLastOdvsList"));

        }
        else
        {
            reloadOdvList(pinnedOdvs, lastOdvs);
            rootView.requestLayout();
        }
        dummyView.requestFocusFromTouch();
    }

    protected void updateDepartureProgress()
    {
        // Called from onHeartbeat on every tick while the fragment is resumed.
        departureSegmentedListAdapter.updateDepartureProgress();
    }

}

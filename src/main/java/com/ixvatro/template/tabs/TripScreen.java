/*
 * Runs the trip-planning tab: the user picks an origin and a destination, the screen asks
 * TripHelper for connections, and it shows them as a sorted overview or as the event list of one
 * trip. The two input fields start debounced place-suggestion lookups, and the chosen places go
 * into the shared GlobalDataManager values "Origin", "Destination", "DateTime" and
 * "DepartureOrArrivalTime". TripHelper calls back onNewTrip once per trip and then
 * onTripRequestFinished or onTripError; addOrdered keeps the trips list sorted, and
 * handleTripRequestError turns failures into hint views with retry actions. The string field state
 * records the current screen mode, the switchTo... and show... methods rebuild rootView's children
 * and set it, and most handlers branch on it. onResume and onPause register and unregister the
 * heartbeat and event-bus listeners, and onResume decides whether to reuse the cached trips or
 * request new ones.
 */
package com.ixvatro.template.tabs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.common.contacts.ContactManager;
import com.ixvatro.common.hermes.ui.HermesActivity;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.common.sharing.SharingManager;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.ui.views.DateTimeActionBarView;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.ui.views.ToggleButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ErrorAssistant;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.timetable.TimetableRequest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;
import com.ixvatro.efa.sharing.trips.TripChoiceDialog;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.events.StartIntentAppEvent;
import com.ixvatro.efa.ticketing.events.TicketPurchaseProgressUpdateAppEvent;
import com.ixvatro.efa.ui.views.odv.FavoriteOdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.efa.ui.views.ticket.TicketView;
import com.ixvatro.efa.ui.views.trip.ConnectionView;
import com.ixvatro.efa.ui.views.trip.FavoriteConnectionListAdapter;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.template.CreateDisruptionReport;
import com.ixvatro.template.DisruptionList;
import com.ixvatro.template.MainActivity;
import com.ixvatro.template.TicketListActivity;
import com.ixvatro.template.TicketListPlainActivity;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for its own list rows, for MainLoop heartbeats, for suggestion results, for
 * favorite toggles on place and connection rows, for TripHelper results and for disruption
 * updates. Every view field is created in onCreateAsTab, so that method must run before any other
 * callback.
 */
public

class TripScreen extends TabableActivity implements View.OnClickListener,MainLoop.HeartbeatListener,OdvSuggestHelper.OdvSuggestListener
        ,OdvView.ToggleFavoriteListener,ConnectionView.ToggleFavoriteListener,TripHelper.TripListenerListener
        ,GlobalDataManager.DisruptionUpdateListener{
    public static final String TAB_TAG="trips";
    /**
     * Options-menu item ids. onPrepareOptionsMenu removes every id from 100 down to 0 before
     * adding its items, so these ids must stay inside that range to be cleared.
     */
    private static final int MENU_RESET_TRIP_SCREEN=0;
    private static final int MENU_ADD_ORIGIN_TO_FAVORITES=1;
    private static final int MENU_ADD_DESTINATION_TO_FAVORITES=2;
    private static final int MENU_ADD_TRIP_TO_FAVORITES=3;
    private final boolean isAutomaticLocationEnabled=true;
    /**
     * State names are passed to StateManager.changeToState and compared against the state field;
     * the error-assistant states are reported but not tested anywhere in this class.
     */
    private static final String STATE_ERROR_ASSISTANT="TripScreen.ErrorAssistant";
    /**
     * Set by onHeartbeat when the slow-server dialog is shown, so that it appears once per
     * request; every request path resets it to false so the next slow request can show it again.
     */
    private boolean isSlowServerHintShowing=false;
    /**
     * The input states all begin with "TripScreen.Input", and onKeyDown, showHint, onResume, the
     * suggestion requests and the editor actions test that prefix. A new input state needs the
     * same prefix to be treated as text entry.
     */
    private static final String STATE_ORIGIN_INPUT="TripScreen.Input.Origin";
    private static final String STATE_DESTINATION_INPUT="TripScreen.Input.Destination";
    private static final String STATE_TIME_CHANGE="TripScreen.Input.Time";
    private static final String STATE_DATE_CHANGE="TripScreen.Input.Date";
    private static final String STATE_ODV_INPUT_NO_MATCHES="TripScreen.Input.NoMatches";
    /**
     * Receives search strings from requestPossibleMatchesOrigin and
     * requestPossibleMatchesDestination, and reports each match through onOdvSuggestNewMatch and
     * the end of a search through onOdvSuggestFinished.
     */
    private final OdvSuggestHelper odvSuggest=new OdvSuggestHelper(this);
    /**
     * Cleared before each search and set by the first match, so onOdvSuggestFinished can tell
     * whether it should show the "no places found" hint.
     */
    private boolean odvSuggestFoundMatches;
    /**
     * Posted 500 ms after the last edit by the destination text watcher. Each new edit removes the
     * pending post first, so a lookup runs only after the user pauses typing.
     */
    protected Runnable odvSuggestDestinationRunnable=new Runnable() {
		public void run() {
			requestPossibleMatchesDestination();
		}
	};
    /**
     * Shared by both fields' debounce runnables; removeCallbacks on one runnable leaves the other
     * field's pending lookup alone.
     */
    protected Handler odvSuggestHandler=new Handler();
    /**
     * Origin counterpart of odvSuggestDestinationRunnable, posted by originTextWatcher.
     */
    protected Runnable odvSuggestOriginRunnable=new Runnable() {
		public void run() {
			requestPossibleMatchesOrigin();
		}
	};
    private static final String STATE_ERROR_ASSISTANT_GPS="TripScreen.ErrorAssistantGPS";
    /**
     * The "TripScreen.Profile.Origin" and "TripScreen.Profile.Destination" prefixes of these names
     * decide, in submitOdv, which field a tapped place fills.
     */
    protected static final String STATE_SHOW_TRIP_EVENTS="TripScreen.Trips.Events";
    private static final String STATE_SHOW_TRIP_OVERVIEW="TripScreen.Trips.Overview";
    private static final String STATE_SHOW_MY_TRIPS="TripScreen.Profile.MyTrips";
    private static final String STATE_SHOW_MY_ODVS_FOR_ORIGIN="TripScreen.Profile.Origin.MyOdvs";
    private static final String STATE_SHOW_MY_ODVS_FOR_DESTINATION="TripScreen.Profile.Destination.MyOdvs";
    private static final String STATE_SHOW_LAST_TRIPS="TripScreen.Profile.LastTrips";
    private static final String STATE_SHOW_LAST_ODVS_FOR_ORIGIN="TripScreen.Profile.Origin.LastOdvs";
    private static final String STATE_SHOW_LAST_ODVS_FOR_DESTINATION="TripScreen.Profile.Destination.LastOdvs";
    /**
     * Cleared each time showTripEvents builds an event list.
     */
    protected LinearLayout additionalTripInfo;
    /**
     * Direction tokens for showTripEvents. LEFT and RIGHT pick the matching slide animation, and
     * any other value, such as NONE, adds the views without animation.
     */
    protected static final String SLIDE_LEFT="LEFT";
    protected static final String SLIDE_RIGHT="RIGHT";
    protected static final String SLIDE_NONE="NONE";
    /**
     * The tab root handed to onCreateAsTab. The mode switches remove and re-add its children, so a
     * view must be detached before it is added again.
     */
    protected LinearLayout rootView=null;
    /**
     * Holds whatever the current mode lists: trip rows, trip event rows, hint text and
     * error-assistant views. Most modes clear it before filling it.
     */
    protected LinearLayout contentList=null;
    protected MdvTabActivity mainActivity;
    private ImageButton refreshAction;
    private ImageButton shareAction;
    private ImageButton createDisruptionAction;
    private ImageButton returnTripAction;
    private DateTimeActionBarView dateTimeAction;
    private ExtendedEditText destinationInput=null;
    private ExtendedEditText originInput;
    private LinearLayout header=null;
    private LinearLayout odvInputRow;
    private LinearLayout tripEventHeader;
    private TripView tripSummaryView;
    private ImageView dummyView;
    /**
     * Coordinates taken when an event list opens, used by the "CreateReport" distance check when
     * no current fix is available; onUpdatesStopped stores -1,-1 in it.
     */
    private final Odv positionWhenOpeningTripDetails = new Odv();
    private Button earlierTrips;
    private Button laterTrips;
    private LinearLayout profileTripBar;
    private LinearLayout profileOdvBar;
    private ScrollView scrollView;
    private FavoriteConnectionListAdapter favoriteConnectionListAdapter;
    private LinearLayout scrollContent;
    /**
     * Null until the first mode switch. Several handlers call state.equals or state.startsWith
     * without a null check and rely on onResume having set a mode first.
     */
    protected String state=null;
    /**
     * The watchers are removed around every programmatic setText, so that filling a field from
     * code does not switch into editing mode or start a lookup.
     */
    private TextWatcher originTextWatcher;
    private TextWatcher destinationTextWatcher;
    private final ArrayList<Odv> possibleMatches=new ArrayList<Odv>();
    private TextView hintView;
    /**
     * At most one dialog is referenced here: showProgressDialog dismisses the old one before it
     * creates a new one.
     */
    protected ProgressDialog progressDialog;
    /**
     * The "Retry" action of every error assistant: it rebuilds an empty overview and repeats the
     * request with the current shared values.
     */
    private final Runnable reRequestTrip=new Runnable(){
    	public void run(){
    		StateManager.getInstance().changeToState("TripScreen.ErrorAssistant.Retry");
    		switchToTripDisplayMode();
    		requestTrips();
    	}
    };
    /**
     * Time of the last GlobalDataManager.refreshNotes call, so that onHeartbeat refreshes notes at
     * most once every 60 seconds while an event list is shown.
     */
    private long lastDisruptionUpdate;
    /**
     * Retry offered when no trips were found and means of transport were excluded. It records the
     * pair as the last trip, resets the slow-server flag and asks TripHelper to repeat the search
     * with all means of transport.
     */
    private final Runnable reRequestTripWithAllMOTs=new Runnable(){
    	public void run(){
    		StateManager.getInstance().changeToState("TripScreen.ErrorAssistant.RetryWithAllMOTs");
    		showProgressDialog();
    		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
    		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
    		ProfileManager.getInstance(mainActivity).updateLastTrip(origin,destination);
            String depOrArr=(String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
            if(depOrArr!=null && depOrArr.equals("arr")){
            }
    		isSlowServerHintShowing=false;
        	tripHelper.requestTripWithAllMOTs();
    	}
    };
	/**
	 * Retry offered when mobility options were enabled. It follows the same order as the other
	 * retries but asks TripHelper to drop the mobility restrictions.
	 */
	private final Runnable reRequestTripWithoutMobilityRestrictions=new Runnable(){
    	public void run(){
    		StateManager.getInstance().changeToState("TripScreen.ErrorAssistant.RetryWithoutMobilityRestrictions");
    		showProgressDialog();
    		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
    		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
    		ProfileManager.getInstance(mainActivity).updateLastTrip(origin,destination);
            String depOrArr=(String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
    		isSlowServerHintShowing=false;
        	tripHelper.requestTripWithoutMobilityOptions();
    	}
    };
    /**
     * Retry offered when a short walking time was set; it asks TripHelper to allow longer walks.
     */
    private final Runnable reRequestTripWithLongerWalks=new Runnable(){
    	public void run(){
    		StateManager.getInstance().changeToState("TripScreen.ErrorAssistant.RetryWithLongerWalks");
    		showProgressDialog();
    		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
    		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
    		ProfileManager.getInstance(mainActivity).updateLastTrip(origin,destination);
            String depOrArr=(String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
            if(depOrArr!=null && depOrArr.equals("arr")){
            }
    		isSlowServerHintShowing=false;
        	tripHelper.requestTripWithLongerWalks();
    	}
    };
	/**
	 * Retry that lets TripHelper try different settings; onNewTrip shows which alternative mode
	 * was used through getSettingsAlternativesMode.
	 */
	private final Runnable reRequestWithDifferentSettings=new Runnable(){
    	public void run(){
    		StateManager.getInstance().changeToState("TripScreen.ErrorAssistant.RetryWithDifferentSettings");
    		showProgressDialog();
    		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
    		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
    		ProfileManager.getInstance(mainActivity).updateLastTrip(origin,destination);
    		isSlowServerHintShowing=false;
        	tripHelper.requestTripsAndTryDifferentSettings();
    	}
    };
	/**
	 * Played on a row when it is pinned (up) or unpinned (down). Their end listeners reload both
	 * profile lists, so the row moves to its new section only after the animation.
	 */
	private AnimationSet upAnim;
	private AnimationSet downAnim;
	/**
	 * Shows the stored result for the current origin and destination. DateTime is set to the stamp
	 * of that result so the header shows when it was calculated. The mode goes back to "normal"
	 * before loading so addOrdered keeps individual-transport trips, and the trips list and the
	 * rows are cleared so the stored trips do not merge with old ones.
	 */
	private final Runnable showLastCalculatedTrip=new Runnable(){
    	public void run(){
    		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
    		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
    		refreshHeader();
    		long stamp=tripHelper.getLastTripResultStamp(origin,destination);
    		GlobalDataManager.getInstance().saveGlobalValue("DateTime",stamp);
    		dateTimeAction.setDateTime(stamp,false);
    		switchToTripDisplayMode();
    		trips.clear();
    		contentList.removeAllViews();
    		tripCalculationMode="normal";
            showProgressDialog();
    		tripHelper.loadLastTripResults(origin,destination);
    	}
    };
    private ToggleButton toggleRefresh;
    private AnimationSet slideRightAnimation;
    private AnimationSet slideLeftAnimation;
    private RotateAnimation rotateAnimation;
    private ScaleAnimation shrinkAnimation;
    private ScaleAnimation growAnimation;
    private ImageView nextTripView;
    private ImageView prevTripView;
    /**
     * Kept in departure order by addOrdered. requestTrips and onPause clear it, and
     * onTripRequestFinished publishes a copy as the "Trips" shared value.
     */
    protected List<Trip> trips=new ArrayList<Trip>();
    /**
     * Snapshot taken in onPause of origin, destination, time, departure/arrival choice and trip
     * parameters. onResume compares the current values against it to decide whether the cached
     * trips are still valid.
     */
    private Odv destination;
    private Odv origin;
    private Long dateTime;
    private String depOrArr;
    private String tripParameters;
	private OdvListAdapter odvSuggestListAdapter;
	private FavoriteConnectionListAdapter profileTripListAdapter;
	private FavoriteOdvListAdapter profileOdvListAdapter;
	private ListView odvList;
	private ListView connectionList;
	/**
	 * "normal" for a fresh search, or "earlier" or "later" while paging. addOrdered drops
	 * individual-transport trips while paging, and onNewTrip removes the paging hint.
	 */
	private String tripCalculationMode="normal";
	private TripHelper tripHelper=null;
	/**
	 * Position of the trip whose events are shown. showNextTrip and showPeviousTrip step it within
	 * trips, and the row click handlers set it by finding the clicked Trip object in trips.
	 */
	private int tripIndex;
	/**
	 * Builds the reusable animations once. The slides move a view from one width right (or left)
	 * of its place to its place in 500 ms, and growAnimation expands inserted child event rows
	 * vertically from nothing in 300 ms.
	 */
	protected void initAnimations(){
		slideRightAnimation =new AnimationSet(true);
		Animation animation=new TranslateAnimation(Animation.RELATIVE_TO_SELF,1.0f,Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0);
		animation.setDuration(500);
		slideRightAnimation.addAnimation(animation);
		slideLeftAnimation=new AnimationSet(true);
		animation=new TranslateAnimation(Animation.RELATIVE_TO_SELF,-1.0f,Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0.0f);
		animation.setDuration(500);
		slideLeftAnimation.addAnimation(animation);
		rotateAnimation=new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		rotateAnimation.setDuration(1);
		rotateAnimation.setRepeatCount(0);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		shrinkAnimation=new ScaleAnimation(1.f,1.f,1.f,0.f);
		shrinkAnimation.setDuration(300);
		growAnimation=new ScaleAnimation(1.f,1.f,0.f,1.f);
		growAnimation.setDuration(300);
		
		// 75 px upward move plus a fade. The AlphaAnimation instance is shared by both upAnim and
		// downAnim.
		TranslateAnimation ta=new TranslateAnimation(0f, 0f, 0f, -75f);
		ta.setDuration(300);
		ta.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				reloadOdvList();
				reloadTripList();
			}
		});
		Animation alpha = new AlphaAnimation(1.f, 0.f);
		alpha.setDuration(300);
		upAnim = new AnimationSet(false);
		upAnim.addAnimation(ta);
		upAnim.addAnimation(alpha);
		
		// Mirror of the up animation, moving 75 px down; its end listener reloads the same two
		// lists.
		ta=new TranslateAnimation(0f, 0f, 0f, 75f);
		ta.setDuration(300);
		ta.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				reloadOdvList();
				reloadTripList();
			}
		});
		downAnim = new AnimationSet(false);
		downAnim.addAnimation(ta);
		downAnim.addAnimation(alpha);
	}
    /**
     * Inserts a trip before the first stored trip that departs later, keeping trips sorted. For
     * example, with trips at 10:00 and 10:20 a new 10:10 trip goes to index 1. A trip equal to a
     * stored one is dropped. When TripOverview_SortITLast is on, individual-transport trips skip
     * the loop and are appended, and normal trips are inserted before the first
     * individual-transport trip, so those trips stay at the end.
     */
    protected synchronized void addOrdered(Trip trip){
    	boolean sortITLast=AppConfig.getInstance().TripOverview_SortITLast;
        // When paging earlier or later, individual-transport trips are ignored, so paging adds
        // only public-transport results.
        if(tripCalculationMode.equals("later")==true || tripCalculationMode.equals("earlier")==true){
        	if(trip.isIndividualTransportTrip()){
        		return;
        	}
        }
        
        // A Trips_DisplayType starting with "DelayOnly" sorts by planned departure. Any other
        // value, and a missing value, sorts by realtime departure.
        boolean useRealtime;
        if(AppConfig.getInstance().Trips_DisplayType != null){
        	if(AppConfig.getInstance().Trips_DisplayType==null || AppConfig.getInstance().Trips_DisplayType.startsWith("DelayOnly")){
        		useRealtime=false;
        	}else{	
        		useRealtime=true;
        	}
        }else {
        	useRealtime=true;
        }

        boolean isAdded=false;
        long timeNew;
        if(useRealtime){
        	timeNew=trip.getRealtimeDepartureStamp();
        }else{
        	timeNew=trip.getPlannedDepartureStamp();
        }
        if( (sortITLast==true && trip.isIndividualTransportTrip()) == false){
	        for(int i=0;i<trips.size();i++){
	        	Trip t=trips.get(i);
	        	if(trip.equals(t)){
        			return;
	        	}
	        	long timeOld;
	        	if(useRealtime){
	        		timeOld=t.getRealtimeDepartureStamp();
	        	}else{
	        		timeOld=t.getPlannedDepartureStamp();
	        	}
	            // The first stored trip that departs later marks the insertion point. So does the
	            // first individual-transport trip when those are sorted last. If neither occurs,
	            // the trip is appended below.
	            if(timeOld > timeNew || (sortITLast && t.isIndividualTransportTrip())){
	                trips.add(i,trip);
	                isAdded=true;
	                break;
	            }
	        }
        }
        if(isAdded==false){
        	trips.add(trip);
        }
        // The overview is redrawn only when no event list is about to open. If walk details were
        // requested or a refreshed selection is pending, onNewTrip opens that trip instead, and
        // redrawing the overview here would replace it.
        Trip previousTrip=(Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTripBeforeUpdate");
        Object showDetails=GlobalDataManager.getInstance().getGlobalValue("AutomaticallyShowWalkDetails");
        if(showDetails == null && previousTrip==null){
	        // The whole row list is rebuilt on the UI thread for every added trip, because an
	        // insertion can land anywhere in the sorted order.
	        runOnUiThread(new Runnable(){
	        	public void run(){
			        contentList.removeAllViews();
					for(int i=0;i<trips.size();i++){
						Trip t=trips.get(i);
		                TripView tv=new TripView(mainActivity);
		                tv.setTrip(t);
		                tv.setPadding(5,0,5,10);
		                tv.setOnClickListener(new View.OnClickListener(){
		                	// tripIndex is found by identity in the current list at click time,
		                	// not when the row was built, because later insertions shift
		                	// positions.
		                	public void onClick(View v){
				                TripView tv=(TripView)v;
				                Trip trip=tv.getTrip();
				        		for(int i=0;i<trips.size();i++){
				        			Trip t=trips.get(i);
				        			if(trip==t){
				        				tripIndex=i;
				        			}
				        		}
				                showTripEvents(trip, SLIDE_RIGHT);
		                	}
		                });
		                contentList.addView(tv);
					}
					contentList.invalidate();
	        	}
	        });
        }
    }
    /**
     * Hides the keyboard through the root window token, then shows the action icons of both fields
     * again, such as the current-location button of the origin field.
     */
    private void closeSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 
		                            0);
		originInput.setActionShown(true);
		originInput.postInvalidate();
		destinationInput.setActionShown(true);
		destinationInput.postInvalidate();
	}

    /**
     * Linear scan over contentList comparing events with equals. It returns -1 when no
     * TripEventView holds the event, so callers must only pass events that are shown.
     */
    private int findTripEventViewIndex(TripEvent tripEvent) {
    	int childCount=contentList.getChildCount();
    	for(int i=0;i<childCount;i++){
    		View child=contentList.getChildAt(i);
    		if(child instanceof TripEventView){
    			TripEventView tev=(TripEventView)child;
    			if(tev.getTripEvent().equals(tripEvent)){
    				return i;
    			}
    		}
    	}
		return -1;
	}
	/**
	 * Shows the GPS error assistant. A current location whose latitude and longitude are not -1
	 * means a fix exists but lies outside the map area, and that hint has no actions. Otherwise
	 * location is treated as off and one action opens the system location settings.
	 */
	protected void handleCurrentPositionErrors() {
		StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT_GPS);
		ArrayList<String> actionLabels=new ArrayList<String>();
		ArrayList<Runnable> actions=new ArrayList<Runnable>();
		Location currentLoc=GlobalDataManager.getInstance().getCurrentLocation();
		if(currentLoc!=null && currentLoc.getLatitude()!=-1 && currentLoc.getLongitude()!=-1){
			View v=ErrorAssistant.generateErrorAssistantView(mainActivity,I18n.get("Error_GPS.Header"),I18n.get("Error_GPSOutsideOfMapArea.Description"),actionLabels,actions);
			showHint(v);
		}else{
			actionLabels.add(I18n.get("ShowGPSSettings"));
			actions.add(new Runnable(){
				public void run(){
			    	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			    	mainActivity.startActivity(intent);
				}
			});
			View v=ErrorAssistant.generateErrorAssistantView(mainActivity,I18n.get("Error_GPS.Header"),I18n.get("Error_GPSDisabled.Description"),actionLabels,actions);
			showHint(v);
		}
	}
	/**
	 * Event-bus handler, registered in onResume and unregistered in onPause. It starts the event's
	 * intent on the UI thread. If no activity can handle it, the app name and package named in the
	 * intent extras fill a dialog whose button opens the store page, through the store app or else
	 * in a browser.
	 */
	@Subscribe
	public void handleStartIntentAppEvent(final StartIntentAppEvent event){
		runOnUiThread(new Runnable(){
			public void run(){
				try{
					mainActivity.startActivity(event.getIntent());
				}
				catch(ActivityNotFoundException e){
					final String missingAppPackageName=event.getIntent().getStringExtra("com.ixvatro.ticketing.MissingAppPackage");
					final String missingAppName=event.getIntent().getStringExtra("com.ixvatro.ticketing.MissingAppName");
					AlertDialog.Builder builder=new AlertDialog.Builder(mainActivity);
					builder.setTitle(R.string.information);
					// The "$APP_NAME$" placeholder of the localized message is replaced with the
					// missing app's name.
					String missingApp=mainActivity.getString(R.string.ticketing_missing_app).replace("$APP_NAME$", missingAppName);
					builder.setMessage(missingApp);
					builder.setPositiveButton(R.string.google_play,new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							try{
								mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+missingAppPackageName)));
							}catch(ActivityNotFoundException e1){
								mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id="+missingAppPackageName)));
							}
						}
					});
					builder.setNegativeButton(android.R.string.cancel,null);
					builder.create().show();
				}
			}
		});
	}
	/**
	 * Purchase progress events without an exception are ignored; one that carries an exception
	 * shows its message in an error dialog.
	 */
	@Subscribe 
	public void handleTicketPurchaseProgressUpdateAppEvent(final TicketPurchaseProgressUpdateAppEvent event){
		runOnUiThread(new Runnable(){
			public void run(){
				if(event==null || event.getException()==null)return;
				AlertDialog.Builder builder=new AlertDialog.Builder(mainActivity);
				builder.setTitle(R.string.error);
				builder.setMessage(event.getException().getMessage());
				builder.setPositiveButton(android.R.string.ok, null);
				builder.create().show();
			}
		});
	}
	/**
	 * Maps a trip request error code to a hint. 0 means no trips were found, -2 a failed
	 * connection, -4 a response that could not be parsed, -3 or 400 to 499 client errors, and 500
	 * or more server errors. Any other code, such as -1 or 302, shows the raw text "Unknown error
	 * code: -1". Every assistant offers "Retry".
	 */
	protected void handleTripRequestError(int errorCode){
		StateManager.getInstance().changeToState(STATE_ERROR_ASSISTANT);
		if(errorCode == 0){
			ArrayList<String> actionLabels=new ArrayList<String>();
			ArrayList<Runnable> actions=new ArrayList<Runnable>();		
			String description=I18n.get("Error_NoTrips.Description");
			actionLabels.add(I18n.get("Retry"));
			actions.add(reRequestTrip);
    		// Only one extra retry is offered, chosen in this order: excluded means of transport
    		// first, then mobility options, then a short walking time. The description text
    		// changes with it.
    		if(tripHelper.areMOTsExcluded()==true){
				actionLabels.add(I18n.get("RetryWithAllMOTs"));
				actions.add(reRequestTripWithAllMOTs);
				description=I18n.get("Error_NoTrips.MOTsRestrictedDescription");
			}else if(tripHelper.areMobilityOptionsEnabled()==true){
				actionLabels.add(I18n.get("RetryWithoutMobilityRestrictions"));
				actions.add(reRequestTripWithoutMobilityRestrictions);
				description=I18n.get("Error_NoTrips.MobilityRestrictionsDescription");
			}else if(tripHelper.isShortWalkDurationSet()){
				actionLabels.add(I18n.get("RetryWithLongerWalk"));
				actions.add(reRequestTripWithLongerWalks);
				description=I18n.get("Error_NoTrips.ShortWalkDurationDescription");
			}
			View v=ErrorAssistant.generateErrorAssistantView(mainActivity,I18n.get("Error_NoTrips.Header"),description,actionLabels,actions);
			showHint(v);
		}else if(errorCode == -2){
			ArrayList<String> actionLabels=new ArrayList<String>();
			ArrayList<Runnable> actions=new ArrayList<Runnable>();
			actionLabels.add(I18n.get("Retry"));
			actions.add(reRequestTrip);
    		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
    		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
			// The stored-result stamp goes into the action label; for example "ShowLastResult
			// (date time)" shows when that result was calculated. The action is added only when a
			// result is stored for this pair.
			long stamp=tripHelper.getLastTripResultStamp(origin,destination);
			if(tripHelper.isLastResultStored(origin, destination) == true){
				actionLabels.add(I18n.get("ShowLastResult")+" ("+
						DateTimeHelper.getDateString(stamp,mainActivity.getString(R.string.dateformat),false)+" "+
						DateTimeHelper.getTimeString(stamp,mainActivity.getString(R.string.timeformat))+")"
						);
				actions.add(showLastCalculatedTrip);
			}
			View v=ErrorAssistant.generateErrorAssistantView(mainActivity,I18n.get("Error_NoConnectionToServer.Header"),I18n.get("Error_NoConnectionToServer.Description"),actionLabels,actions);
			showHint(v);
		}else if(errorCode==-4){
			ArrayList<String> actionLabels=new ArrayList<String>();
			ArrayList<Runnable> actions=new ArrayList<Runnable>();
			actionLabels.add(I18n.get("Retry"));
			actions.add(reRequestTrip);
			actionLabels.add(I18n.get("ContactCustomerService"));
			// Opens a mail chooser for customer service. The subject is the configured support
			// header or "[Support] <app name> (Android)". The body lists origin and destination,
			// the requested time (DateTime, or now when unset), the app version and TripHelper's
			// last request parameters.
			actions.add(new Runnable(){
				public void run(){
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			        emailIntent.setType("plain/text");
			        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@transit-app.example"});
			        String header=AppConfig.getInstance().HelpForm_SupportEmail_Header;
			        if(header==null){
			        	String appName=mainActivity.getResources().getString(R.string.app_name);
			        	header="[Support] "+appName+" (Android)";
			        }
			        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,header);
		    		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		    		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		    		long time=DateTimeHelper.now();
		    		Object dt=GlobalDataManager.getInstance().getGlobalValue("DateTime");
		    		if(dt!=null){
		    			time=(Long)dt;
		    		}		    		
					String version=(String)GlobalDataManager.getInstance().getGlobalValue("Version");
		    		String text=I18n.get("Error_Parsing.Header")+": "+origin.toString()+" - "+destination.toString()+"\n"+
		    				DateTimeHelper.getDateString(time,mainActivity.getString(R.string.dateformat),false)+" "+
		    				DateTimeHelper.getTimeString(time,mainActivity.getString(R.string.timeformat))+"\n"+
		    				"v"+version+"\n\n"+tripHelper.getLastTripParameters();
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,text);        
					mainActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				}
			});
			View v=ErrorAssistant.generateErrorAssistantView(mainActivity,I18n.get("Error_Parsing.Header"),I18n.get("Error_Parsing.Description"),actionLabels,actions);
			showHint(v);
		}else if(errorCode==-3 || (errorCode >=400 && errorCode<500)){
			ArrayList<String> actionLabels=new ArrayList<String>();
			ArrayList<Runnable> actions=new ArrayList<Runnable>();
			actionLabels.add(I18n.get("Retry"));
			actions.add(reRequestTrip);
    		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
    		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
			long stamp=tripHelper.getLastTripResultStamp(origin,destination);
			if(tripHelper.isLastResultStored(origin, destination) == true){
				actionLabels.add(I18n.get("ShowLastResult")+" ("+
						DateTimeHelper.getDateString(stamp,mainActivity.getString(R.string.dateformat),false)+" "+
						DateTimeHelper.getTimeString(stamp,mainActivity.getString(R.string.timeformat))+")"
						);
				actions.add(showLastCalculatedTrip);
			}
			View v=ErrorAssistant.generateErrorAssistantView(mainActivity,I18n.get("Error_Http4xx.Header"),I18n.get("Error_Http4xx.Description"),actionLabels,actions);
			showHint(v);
		}else if(errorCode>=500){
			ArrayList<String> actionLabels=new ArrayList<String>();
			ArrayList<Runnable> actions=new ArrayList<Runnable>();
			actionLabels.add(I18n.get("Retry"));
			actions.add(reRequestTrip);
    		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
    		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
			long stamp=tripHelper.getLastTripResultStamp(origin,destination);
			if(tripHelper.isLastResultStored(origin, destination) == true){
				actionLabels.add(I18n.get("ShowLastResult")+" ("+
						DateTimeHelper.getDateString(stamp,mainActivity.getString(R.string.dateformat),false)+" "+
						DateTimeHelper.getTimeString(stamp,mainActivity.getString(R.string.timeformat))+")"
						);
				actions.add(showLastCalculatedTrip);
			}
			View v=ErrorAssistant.generateErrorAssistantView(mainActivity,I18n.get("Error_Http5xx.Header"),I18n.get("Error_Http5xx.Description"),actionLabels,actions);
			showHint(v);
		}else{
			showHint("Unknown error code: "+errorCode);
		}
	}

	/**
	 * A click on a child row (no children of its own but a parent) is redirected to the parent
	 * row. All children of that event are then found by equality and removed from the list, last
	 * first. The parent is marked collapsed and gets its separator back.
	 */
	protected void hideChildTripEvent(TripEventView tev) {
		TripEvent te=tev.getTripEvent();
		if(te.hasChildEvents()==false && te.getParentEvent()!=null){
			te=te.getParentEvent();
			int viewIx=findTripEventViewIndex(te);
			tev=(TripEventView)contentList.getChildAt(viewIx);
		}
		if(te.getChildEvents().size()>0){
			for(int j=te.getChildEvents().size()-1;j>=0;j--){
				int ix=findTripEventViewIndex(te.getChildEvents().get(j));
				TripEventView childView=(TripEventView)contentList.getChildAt(ix);
				contentList.removeView(childView);
			}
			tev.setChildEventsShown(false);
			tev.setShowSeparator(true);
		}
	}

	/**
	 * Dismiss can fail, for example after the owning window is gone; any exception it throws is
	 * ignored so callers can hide the dialog unconditionally.
	 */
	protected void hideProgressDialog() {
		if(progressDialog!=null){
			try{
				progressDialog.dismiss();
			}catch(Exception e){
			}
		}
	}

	/**
	 * Handles taps on rows of the suggestion and profile lists. A place row submits its place
	 * unless it is the "please wait" placeholder. A connection row copies its origin and
	 * destination into the shared values and requests trips.
	 */
	public void onClick(View v) {
		if(v instanceof OdvView){
			Odv odv=((OdvView)v).getOdv();
			if(odv!=pleaseWaitOdv){
				submitOdv(odv);
			}
		}else if(v instanceof ConnectionView){
			ConnectionView cv=(ConnectionView)v;
			Connection conn=cv.getConnection();
			GlobalDataManager.getInstance().saveGlobalValue("Origin",conn.getOrigin());
			GlobalDataManager.getInstance().saveGlobalValue("Destination",conn.getDestination());
			switchToTripDisplayMode();
			requestTrips();
		}else if(v instanceof ConnectionView){
			ConnectionView cv=(ConnectionView)v;
			Connection conn=cv.getConnection();
			GlobalDataManager.getInstance().saveGlobalValue("Origin",conn.getOrigin());
			GlobalDataManager.getInstance().saveGlobalValue("Destination",conn.getDestination());
			switchToTripDisplayMode();
			requestTrips();
		}
	}

	/**
	 * Builds every view and helper this screen uses: the action-bar buttons, the lists and
	 * adapters, the event header, the paging buttons, the hint view, the placeholder place and the
	 * animations. setCreated(true) comes last, after all fields are set.
	 */
	@Override
	public void onCreateAsTab(final MdvTabActivity mainActivity,ViewGroup root,Bundle savedInstanceState){
		this.mainActivity=mainActivity;
		rootView=(LinearLayout)root;
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(5,5,5,5);
		
		this.scrollView=(ScrollView)rootView.findViewById(R.id.scroll_view);
		this.scrollContent=(LinearLayout)rootView.findViewById(R.id.scroll_content);
		this.contentList=(LinearLayout)rootView.findViewById(R.id.content_list);
		this.odvInputRow=(LinearLayout)rootView.findViewById(R.id.odv_input_row);
		// Contact addresses are offered as suggestions only when OdvSuggest_UseContacts is on.
		if(AppConfig.getInstance().OdvSuggest_UseContacts==true){
			this.odvSuggest.setContactManager(new ContactManager(mainActivity.getApplicationContext()));
		}
		tripHelper=new TripHelper(mainActivity.getApplicationContext(),this);
		
		// Refresh repeats the search for the current pair. When a trip is open it is saved as
		// "SelectedTripBeforeUpdate", so onNewTrip reopens the same trip when it arrives again.
		// Without a destination only a toast appears.
		this.refreshAction=new ImageButton(mainActivity.getApplicationContext());
		this.refreshAction.setImageResource(R.drawable.refresh);
		this.refreshAction.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				StateManager.getInstance().trackEvent("TripScreen","ActionBarActions","Refresh",1);
	    		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
	    		Odv dest=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
	    		if(dest!=null){
	    			if(GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip")){
	    				Trip selected=(Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
	    				GlobalDataManager.getInstance().saveGlobalValue("SelectedTripBeforeUpdate",selected);
	    			}
		    		switchToTripDisplayMode();
		    		requestTrips();
	    		}else{
	    			runOnUiThread(new Runnable(){
	    				public void run(){
	    					Toast.makeText(mainActivity.getApplicationContext(),I18n.get("NoDestinationGiven"),Toast.LENGTH_SHORT).show();
	    				}
	    			});
	    		}
			}
		});
		// Share offers every trip sharing provider by its localized label and matches the choice
		// back by its raw label. In the event list the selected trip is shared directly. Otherwise
		// a trip choice dialog asks which trips to share, with multiple selection when the
		// provider supports it.
		this.shareAction=new ImageButton(mainActivity.getApplicationContext());
		this.shareAction.setImageResource(R.drawable.share);
		this.shareAction.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				final SharingManager sharing=new SharingManager(mainActivity);
				final ArrayList<ShareableTripProvider> providers=sharing.getSharableTripProviders();
				ArrayList<String> itemLabels=new ArrayList<String>();
				ArrayList<String> commands=new ArrayList<String>();
				for(ShareableContentProvider provider : providers){
					itemLabels.add(I18n.get(provider.getLabel()));
					commands.add(provider.getLabel());
				}							
				mainActivity.showDialogChoice(I18n.get("ShareHow?"), itemLabels,commands,new MdvTabActivity.DialogResponseListener(){
					public void onCancel(){}
					
					public void onItemSelected(String chosenCommand){
						for(final ShareableTripProvider provider : providers){
							if(chosenCommand.equals(provider.getLabel())){
								if(state.equals(TripScreen.STATE_SHOW_TRIP_EVENTS)){
									Trip trip=(Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
									ArrayList<Trip> tripList=new ArrayList<Trip>();
									tripList.add(trip);
									provider.setTrips(tripList);
									if(provider.share()){
										Toast.makeText(mainActivity, "Success", Toast.LENGTH_SHORT);
									}else{
										Toast.makeText(mainActivity, "Error", Toast.LENGTH_LONG);
									}
								}else{
									final TripChoiceDialog dialog=new TripChoiceDialog(mainActivity);
									dialog.setMultipleChoice(provider.areMultipleTripsSupported());
									dialog.setSelectionListener(new TripChoiceDialog.TripSelectionListener() {
										
										public void onTripsSelected(List<Trip> trips) {
											provider.setTrips(trips);
											if(provider.share()){
												Toast.makeText(mainActivity, "Success", Toast.LENGTH_SHORT);
											}else{
												Toast.makeText(mainActivity, "Error", Toast.LENGTH_LONG);
											}
											dialog.dismiss();
										}
										
										public void onTripSelectionCanceled() {
										}
									});
									dialog.show();
								}
								break;				
							}
						}					
					}
				});
			}
		});
		
		// Swaps origin and destination through submitOrigin and submitDestination, so both fields
		// and the last-places list are updated. The values are then read back because the new
		// destination may be empty or the current position. For example, with no origin set the
		// swap leaves no destination, and the screen shows the last trips instead of requesting.
		this.returnTripAction=(ImageButton)rootView.findViewById(R.id.return_trip_button);
		this.returnTripAction.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				StateManager.getInstance().trackEvent("TripScreen","Buttons","ReturnTrip",1);
				Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
				Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
				submitOrigin(destination);
				submitDestination(origin);
	    		origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
	    		destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
	    		if(destination==null || destination.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)){
	    			switchToLastTripsDisplayMode();
	    		}else{
		    		switchToTripDisplayMode();
		    		requestTrips();
	    		}
			}
		});
		this.createDisruptionAction=new ImageButton(mainActivity.getApplicationContext());
		this.createDisruptionAction.setImageResource(R.drawable.compose);
		this.createDisruptionAction.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent=new Intent(mainActivity.getApplicationContext(),CreateDisruptionReport.class);
				mainActivity.startActivity(intent);
			}
		});
		// Tapping the date/time view opens the main activity's time picker dialog, which is
		// expected to update the shared DateTime value.
		this.dateTimeAction=new DateTimeActionBarView(mainActivity.getApplicationContext());
		this.dateTimeAction.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				mainActivity.showDialog(MainActivity.TIME_PICKER_DIALOG_ID);
			}
		});

		// One list view serves both suggestion results and stored places; the mode switches swap
		// its adapter. A drag on the list closes the keyboard without consuming the touch.
		this.odvList=new ListView(mainActivity);
		this.odvList.setCacheColorHint(0x00000000);
		WindowManager.LayoutParams params=new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,WindowManager.LayoutParams.FILL_PARENT);
		this.odvList.setLayoutParams(params);
		this.odvList.setVisibility(View.VISIBLE);
		this.profileOdvListAdapter=new FavoriteOdvListAdapter(mainActivity);
		this.profileOdvListAdapter.setViewOnClickListener(this);
		this.profileOdvListAdapter.setToggleFavoriteListener(this);
		this.odvSuggestListAdapter=new OdvListAdapter(mainActivity);
		this.odvSuggestListAdapter.setViewOnClickListener(this);
		this.odvList.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				if(event.getAction()==MotionEvent.ACTION_MOVE){
		    		closeSoftKeyboard();
		    	}
				return false;
			}
		});
		setUpHeader();
		this.tripEventHeader=new LinearLayout(mainActivity);
		LayoutInflater li=mainActivity.getLayoutInflater();
		// The inflated header holds the trip summary and the previous/next arrows; tapping the
		// summary in showTripEvents returns to the overview.
		this.tripEventHeader=(LinearLayout)li.inflate(R.layout.trip_event_list_header,null);
		this.tripEventHeader.setBackgroundResource(R.drawable.emphasized_bar_background);
		tripSummaryView=(TripView)tripEventHeader.findViewById(R.id.trip_summary);
		tripSummaryView.init(R.layout.trip_view_centered);
		tripSummaryView.setPadding(5,10,5,10);

		this.connectionList=new ListView(mainActivity);
		this.connectionList.setCacheColorHint(0x00000000);
		this.profileTripListAdapter=new FavoriteConnectionListAdapter(mainActivity);
		this.profileTripListAdapter.setViewOnClickListener(this);
		this.profileTripListAdapter.setToggleFavoriteLsitener(this);
		nextTripView=(ImageView)tripEventHeader.findViewById(R.id.next_trip);
        nextTripView.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		showNextTrip();
        	}
        });
        prevTripView=(ImageView)tripEventHeader.findViewById(R.id.previous_trip);
        prevTripView.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		showPeviousTrip();
        	}
        });
        // With a non-empty label the arrow of "Earlier" sits above the text; with an empty label
        // it sits below. "Later" does the reverse.
        final String earlier=I18n.get("Earlier");
		this.earlierTrips=new Button(mainActivity.getApplicationContext());
		this.earlierTrips.setText(earlier);
		this.earlierTrips.setBackgroundDrawable(null);
		if(earlier!=null && earlier.length()>0){
			this.earlierTrips.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.arrows_up,0,0);
		}else{
			this.earlierTrips.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.arrows_up);
		}
		this.earlierTrips.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				requestEarlierTrips();
			}
		});
        final String later=I18n.get("Later");
		this.laterTrips=new Button(mainActivity.getApplicationContext());
		this.laterTrips.setText(later);
		this.laterTrips.setBackgroundDrawable(null);
		if(later!=null && later.length()>0){
			this.laterTrips.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.arrows_down);
		}else{
			this.laterTrips.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.arrows_down,0,0);
		}
		this.laterTrips.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				requestLaterTrips();
			}
		});
		this.profileTripBar=(LinearLayout)mainActivity.getLayoutInflater().inflate(R.layout.profile_trip_bar,null);
		this.profileOdvBar=(LinearLayout)mainActivity.getLayoutInflater().inflate(R.layout.profile_odv_bar,null); 
		this.hintView=new TextView(mainActivity);
		params=new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
		this.hintView.setLayoutParams(params);
		this.hintView.setTextAppearance(mainActivity,R.style.HintView);
		this.hintView.setPadding(15,15,10,10);
		if(AppConfig.getInstance().Layout_RTL){
			this.hintView.setGravity(Gravity.RIGHT);
		}
		
		this.additionalTripInfo=new LinearLayout(mainActivity);
		this.additionalTripInfo.setLayoutParams(params);

		// Placeholder row shown while a search runs. Clicks and the editor action compare against
		// it by identity, so it is never submitted as a place.
		this.pleaseWaitOdv=new Odv();
		this.pleaseWaitOdv.setName(I18n.get("LookingForMatches"));
		this.pleaseWaitOdv.setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(),"please_wait_24"));

		// A configured value of -1 keeps TripView's own default length for mode descriptions.
		int maxMotDescriptionLength=AppConfig.getInstance().TripCalculation_TripOverviewMotCharacterNum;
		if(maxMotDescriptionLength != -1){
			TripView.MAX_MOT_DESCRIPTION_LENGTH=maxMotDescriptionLength;
		}
		initAnimations();
		setCreated(true);
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		this.setCreated(false);
	}
	/**
	 * Runs on each MainLoop beat. After more than 5000 ms without server contact on a running
	 * request that has produced no trips, it shows the slow-server dialog once. In the event list
	 * it updates progress bars and refreshes notes every 60000 ms. In any other state it
	 * unsubscribes from disruption updates.
	 */
	public void onHeartbeat(long sinceLastHeartbeat) {
		if(tripHelper.isRequestRunning()==true){
			long diff=System.currentTimeMillis()-tripHelper.getLastServerContact();
			if(isSlowServerHintShowing==false && trips.size()==0 && tripHelper.isRequestRunning()==true && diff>5000){
				isSlowServerHintShowing=true;
				showProgressDialog(I18n.get("Error_ServerSlowToRespond"));
			}
		}
		if(state.equals(STATE_SHOW_TRIP_EVENTS)==true){
			updateTripProgress();
		}else{
			GlobalDataManager.getInstance().removeDisruptionListener(this);
		}
		if(state.equals(STATE_SHOW_TRIP_EVENTS)==true && System.currentTimeMillis()-lastDisruptionUpdate>60000){
			GlobalDataManager.getInstance().refreshNotes();
			lastDisruptionUpdate=System.currentTimeMillis();
		}
	}
	/**
	 * Back goes from the event list to the overview and from text entry to the last trips. From
	 * the overview it clears origin and destination and shows the last trips. Other states return
	 * false so the host can handle back. Search resets the input. Exceptions are logged, and the
	 * flag as set so far is returned.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled=false;
		try{
			if(keyCode==KeyEvent.KEYCODE_BACK){
				if(state.equals(TripScreen.STATE_SHOW_TRIP_EVENTS)==true){
					showTripOverview();
					isHandled=true;
				}else if(state.startsWith("TripScreen.Input") == true){
					switchToLastTripsDisplayMode();
					isHandled=true;
				}else if(state.equals(TripScreen.STATE_SHOW_TRIP_OVERVIEW) == true){
					GlobalDataManager.getInstance().removeGlobalValue("Origin");
					GlobalDataManager.getInstance().removeGlobalValue("Destination");
					switchToLastTripsDisplayMode();
					isHandled=true;
				}
			}
			if(keyCode==KeyEvent.KEYCODE_SEARCH){
				resetInput();
				isHandled=true;
			}
		}catch(Exception ex){
			Log.e("TripScreen","Exception in onKeyDown(): "+ex.toString());
		}
		return isHandled;
	}
	/**
	 * A long press on a connection offers "Delete", and "ShowLastResult" when a stored result has
	 * a stamp other than -1. Delete removes the connection from favorites if pinned and from the
	 * last trips. Show stores origin, destination and the stamp, then runs showLastCalculatedTrip
	 * directly.
	 */
	@Override
	public void onLongPressed(final ConnectionView v) {
		final FavoriteConnection conn=(FavoriteConnection)v.getConnection();
		final ArrayList<String> itemLabels=new ArrayList<String>();
		final ArrayList<String> commands=new ArrayList<String>();
		itemLabels.add(I18n.get("Delete"));
		commands.add("DeleteConnection");
		final long stamp=tripHelper.getLastTripResultStamp(conn.getOrigin(),conn.getDestination());
		if(stamp!=-1){
			itemLabels.add(I18n.get("ShowLastResult"));
			commands.add("ShowLastResult");
		}
		mainActivity.showDialogChoice(conn.getOrigin().getName()+" - "+conn.getDestination().getName(), itemLabels,commands,
				new MdvTabActivity.DialogResponseListener(){
					public void onCancel(){
					}
					public void onItemSelected(String chosenCommand){
						if(chosenCommand.equals("DeleteConnection")){
							if(ProfileManager.getInstance().isFavoriteTrip(conn)){
								ProfileManager.getInstance().removeFavoriteTrips(conn);
							}
							ProfileManager.getInstance().removeLastTrips(conn);
							reloadTripList();
						}else if(chosenCommand.equals("ShowLastResult")){
				    		GlobalDataManager.getInstance().saveGlobalValue("Origin",conn.getOrigin());
				    		GlobalDataManager.getInstance().saveGlobalValue("Destination",conn.getDestination());
							GlobalDataManager.getInstance().saveGlobalValue("DateTime",stamp);
				    		dateTimeAction.setDateTime(stamp,false);
				    		showLastCalculatedTrip.run();
						}
					}
				});
	}
	/**
	 * A long press on a place offers deletion, which removes it from the favorites if pinned and
	 * from the recent places, then reloads the list.
	 */
	@Override
	public void onLongPressed(OdvView source) {
		final Odv odv=source.getOdv();
		final ArrayList<String> itemLabels=new ArrayList<String>();
		final ArrayList<String> commands=new ArrayList<String>();
		itemLabels.add(I18n.get("Delete"));
		commands.add("DeleteOdv");
		mainActivity.showDialogChoice(odv.getName(), itemLabels,commands,
				new MdvTabActivity.DialogResponseListener(){
					public void onCancel(){
					}
					public void onItemSelected(String chosenCommand){
						if(chosenCommand.equals("DeleteOdv")){
							if(ProfileManager.getInstance().isFavoriteOdv(odv)){
								ProfileManager.getInstance().removeFavoriteOdv(odv);
							}
							ProfileManager.getInstance().removeLastOdv(odv);
							reloadOdvList();
						}
					}
				});
	}
	/**
	 * While an event list is open, each partial trip whose line and direction the note concerns
	 * opens an alternative-trip dialog and redraws the events. A note that hits two partial trips
	 * shows two dialogs.
	 */
	public void onNewNote(Note note) {
		if(state.equals(STATE_SHOW_TRIP_OVERVIEW)){
		}
		if(state.equals(STATE_SHOW_TRIP_EVENTS)){
			Trip trip=(Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
			if(trip!=null){
				for(PartialTrip pt : trip.getPartialTrips()){
					if(note.isLineConcerned(pt.getLineName(),pt.getTowardsText())){
						String label=I18n.get("NewNoteThreatensYourTrip");
						label=label.replaceAll("<lineName>",pt.getLineName());
						label=label.replaceAll("<noteContent>",note.getHeader());
						showCalculateAlternativeTripDialog(label,pt.getLineID());
						showTripEvents(trip,SLIDE_RIGHT);
					}
				}
			}
		}
	}
	/**
	 * A report is raised only while the trip runs or is near: from 20 minutes before realtime
	 * departure until 20 minutes after realtime arrival. For example, 10:00 to 10:45 gives a
	 * window of 9:40 to 11:05. The reports are attached to the partial trip before the events are
	 * redrawn.
	 */
	public void onNewReport(Report report) {
		if(state.equals(STATE_SHOW_TRIP_OVERVIEW)){
		}
		if(state.equals(STATE_SHOW_TRIP_EVENTS)){
			Trip trip=(Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
			if(trip!=null){
				for(PartialTrip pt : trip.getPartialTrips()){
					if(report.isLineConcerned(pt.getLineName(),pt.getTowardsText())){
						long now=System.currentTimeMillis();
						if((trip.getRealtimeDepartureStamp()-20*60*1000)<now && (trip.getRealtimeArrivalStamp() + 20*60*1000) > now ){
							String label=I18n.get("NewReportThreatensYourTrip");
							label=label.replaceAll("<lineName>",pt.getLineName());
							label=label.replaceAll("<towards>",pt.getTowardsText());
							label=label.replaceAll("<reportContent>",I18n.get("CommunityDisruptions."+report.getContent()));
							showCalculateAlternativeTripDialog(label,pt.getLineID());
							TripResponseHandler.addReports(pt);
							showTripEvents(trip,SLIDE_RIGHT);
						}
					}
				}
			}
		}
	}
	/**
	 * Called per result trip. The first trip of a search hides the progress dialog, removes the
	 * hint, shows the paging buttons and announces any alternative settings TripHelper used. While
	 * paging, the first new trip removes the "please wait" hint. The trip is then added in order.
	 */
	public void onNewTrip(final Trip trip) {
		Object showWalkDetails=GlobalDataManager.getInstance().getGlobalValue("AutomaticallyShowWalkDetails");
		Trip previouslySelectedTrip=(Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTripBeforeUpdate");
		if(trips.size()==0){
			hideProgressDialog();
			if(showWalkDetails==null && previouslySelectedTrip==null){
				runOnUiThread(new Runnable(){
					public void run(){
						contentList.removeAllViews();
						rootView.removeView(hintView);
				        earlierTrips.setVisibility(View.VISIBLE);
				        laterTrips.setVisibility(View.VISIBLE);
				        if(tripHelper.getSettingsAlternativesMode() != null){
				        	String text=I18n.get("SettingAlternativesFound."+tripHelper.getSettingsAlternativesMode());
				        	Toast.makeText(mainActivity.getApplicationContext(),text,Toast.LENGTH_LONG).show();
				        }
					}
				});
			}
		}else if(tripCalculationMode.equals("normal")==false){
			runOnUiThread(new Runnable(){
				public void run(){
					contentList.removeView(hintView);
				}
			});
			
		}
		// A walk trip arriving while walk details were requested opens straight into its events
		// with all child events expanded. The index is captured before addOrdered inserts the
		// trip.
		if(showWalkDetails!=null && trip.isWalk()==true){
			GlobalDataManager.getInstance().saveGlobalValue("MaximizeChildTripEvents",true);
			final int index=trips.size();
			runOnUiThread(new Runnable(){
				public void run(){
					tripIndex=index;
					showTripEvents(trip,SLIDE_NONE);
				}
			});
		}
		// After a refresh, the trip equal to the one open before reopens without animation, so the
		// user stays on the same trip.
		if(previouslySelectedTrip!=null && trip.equals(previouslySelectedTrip)){
			final int index=trips.size();
			runOnUiThread(new Runnable(){
				public void run(){
					tripIndex=index;
					showTripEvents(trip,SLIDE_NONE);
				}
			});
		}
			addOrdered(trip);
	}

	public void onOdvSuggestError(String searchString, String errorCode) {
	}
	/**
	 * Shows the "no places found" hint only if the screen is still in text entry and no match came
	 * in during the search; the state then moves to the no-matches input state.
	 */
	public void onOdvSuggestFinished() {
		if(state.startsWith("TripScreen.Input")==true && odvSuggestFoundMatches==false){
			showHint(I18n.get("Error_NoOdvsFound"));
			state=STATE_ODV_INPUT_NO_MATCHES;
			StateManager.getInstance().changeToState(state);
		}
	}
	/**
	 * Each match removes the placeholder and re-attaches odvList as the last child of rootView.
	 * The list is removed from every parent first because addView refuses a view that already has
	 * one.
	 */
	public void onOdvSuggestNewMatch(String searchString, final Odv odv) {
		odvSuggestFoundMatches=true;
		runOnUiThread(new Runnable(){
			public void run(){
				odvSuggestListAdapter.remove(pleaseWaitOdv);
				rootView.removeView(odvList);
				rootView.removeView(contentList);
				contentList.removeView(odvList);
				rootView.addView(odvList);		
				odvSuggestListAdapter.add(odv);
			}
		});
	}

	/**
	 * Returns false even after handling the reset item, so menu processing continues.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==MENU_RESET_TRIP_SCREEN){
			resetInput();
		}
		return false;
	}

	/**
	 * Stops heartbeats and event-bus delivery, snapshots the request inputs for onResume and
	 * remembers this tab as the last one. Clearing trips forces onResume to rebuild from the
	 * "Trips" shared value or to request again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MainLoop.getInstance().removeListener(this);
		AppEventsQueue.getInstance().unregister(this);
		origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		dateTime=(Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
		depOrArr=(String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
		tripParameters=ProfileManager.getInstance().getTripParameterString();
		ProfileManager.getInstance().setAppPreference("LastMajorTab","trips");

		trips.clear();
	}

	/**
	 * Removes items 100 down to 0 left by other tabs; "New" appears only when an origin or a
	 * destination is set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		for(int i=100;i>=0;i--){
			menu.removeItem(i);
		}
		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		if(origin != null || destination != null){
			menu.add(0,MENU_RESET_TRIP_SCREEN,0,I18n.get("New")).setIcon(R.drawable.compose);
		}
		return true;
	}

    private Odv pleaseWaitOdv;
	
	/**
	 * A beamed trip response is replayed through TripHelper and shown as an overview, with origin
	 * and destination taken from its first trip. Otherwise the current shared inputs are compared
	 * with the onPause snapshot: unchanged inputs reuse the cached trips, changed inputs start a
	 * new request, and a missing destination shows the last trips.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(AppConfig.getInstance().Trips_SuppressDepArrChoice==true){
			GlobalDataManager.getInstance().saveGlobalValue("DateTimeSupressDepArr",true);
		}else{
			GlobalDataManager.getInstance().saveGlobalValue("DateTimeSupressDepArr",false);
		}
		MainLoop.getInstance().addListener(this);
		AppEventsQueue.getInstance().register(this);
		refreshHeader();
		updateActionBarActions();
		String tripResponse=(String)GlobalDataManager.getInstance().getGlobalValue("BeamedTripResponse");
		if(tripResponse != null){
			showProgressDialog();
			this.tripHelper.fakeTripRequest(tripResponse);			
			ArrayList<Trip> trips=(ArrayList<Trip>)GlobalDataManager.getInstance().getGlobalValue("Trips");
			if(trips!=null && trips.size()>0){
				Trip trip=trips.get(0);
				GlobalDataManager.getInstance().saveGlobalValue("Origin",trip.getOrigin());
				GlobalDataManager.getInstance().saveGlobalValue("Destination",trip.getDestination());
				refreshHeader();
			}
			showTripOverview();
		}else{
			boolean originChanged=false;
			Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
			Odv current=GlobalDataManager.getInstance().getCurrentOdv();
			// With no origin stored, the current position stands in when its coordinates are not
			// -1.
			if(origin==null && current!=null && current.getCoordX()!=-1 && current.getCoordY()!=-1){
				origin=current;
			}
			Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
			boolean dateTimeChanged=false;
            String depOrArr=(String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
            boolean isArrival=false;
            if(depOrArr!=null && depOrArr.equals("arr")){
            	isArrival=true;
            }
			// A stored DateTime is kept only if it differs from now by its shown date or minute,
			// or if the departure/arrival choice changed. For example, 14:05 checked at 14:05 on
			// the same day counts as "now" and is removed, so the next request uses the current
			// time; checked at 14:07 it is kept.
			Long dt=(Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
			if(dt!=null){
				dateTimeAction.setDateTime(dt,isArrival);
				String today=DateTimeHelper.getDateString(System.currentTimeMillis(),mainActivity.getString(R.string.dateformat),false);
				String date=DateTimeHelper.getDateString(dt, mainActivity.getString(R.string.dateformat),false);
				if(today.equals(date) == false) dateTimeChanged=true;
				String now=DateTimeHelper.getTimeString(System.currentTimeMillis(),mainActivity.getString(R.string.timeformat));
				String time=DateTimeHelper.getTimeString(dt, mainActivity.getString(R.string.timeformat));
				if(now.equals(time) == false) dateTimeChanged=true;
			}else{
				dateTimeAction.setDateTime(System.currentTimeMillis(),isArrival);
			}
			if(this.depOrArr != null){
				if(!this.depOrArr.equals(depOrArr)){
					dateTimeChanged=true;
				}
			}
			if(this.dateTime != dt) dateTimeChanged=true;
			if(dateTimeChanged==false){
				GlobalDataManager.getInstance().removeGlobalValue("DateTime");
			}
			boolean somethingChanged=true;
			String tripParams=ProfileManager.getInstance().getTripParameterString();
			// A null origin or a current-position origin never counts as changed; a named origin
			// counts as changed when it differs, ignoring its name, from the snapshot or when
			// there is no snapshot.
			if(origin != null){
				if(origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)==false){
					if(this.origin==null || origin==null || origin.equalsIgnoreName(this.origin)==false){
						originChanged=true;
					}
				}
			}
			// The cache stays valid only when the origin is unchanged, both destinations exist and
			// match ignoring names, date and time are unchanged, and the trip parameter string
			// equals the snapshot.
			if(originChanged==false && (this.destination != null && destination != null  && destination.equalsIgnoreName(this.destination)==true && dateTimeChanged==false && tripParameters!=null && tripParameters.equals(tripParams))){
				somethingChanged=false;
			}
			ArrayList<Trip> trips=(ArrayList<Trip>)GlobalDataManager.getInstance().getGlobalValue("Trips");
			// Normally empty after onPause. Valid cached trips are replayed through onNewTrip and
			// the selected trip is reopened. Otherwise a destination triggers a new request and no
			// destination shows the last trips.
			if(this.trips.size()==0){
				if(trips!=null && somethingChanged==false){
					for(Trip t : trips){
						onNewTrip(t);
					}
					Trip selectedTrip=(Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
					if(selectedTrip!=null){
						showTripEvents(selectedTrip, SLIDE_NONE);
					}else{
						switchToTripDisplayMode();
					}
				}else{
			        if(destination != null){
			        	switchToTripDisplayMode();
			        	requestTrips();
			        }else{
			    		switchToLastTripsDisplayMode();
			        }
				}
			}else{
				if(somethingChanged){
					switchToTripDisplayMode();
					requestTrips();
				}
			}
			// Text entry is not resumed; a screen left while typing comes back to the last trips.
			if (state.startsWith("TripScreen.Input")==true || state.startsWith("TripScreen.Destination")==true){
				switchToLastTripsDisplayMode();
			}
			updateActionBarActions();
		}
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * isFavorite is the state before the tap. A pinned connection is removed from favorites and
	 * animated down. An unpinned one is saved as a favorite with its vias and label and animated
	 * up. The list reloads when the animation ends.
	 */
	@Override
	public void onStateToggled(ConnectionView source, boolean isFavorite) {
		if(source==null || source.getConnection()==null)return;
		FavoriteConnection conn=(FavoriteConnection)source.getConnection();
		if(isFavorite){
			ProfileManager.getInstance().removeFavoriteTrips(conn);
			conn.setPinned(false);
			source.startAnimation(downAnim);
		}else{
			ProfileManager.getInstance().updateFavoriteTrip(conn.getOrigin(), conn.getDestination(),conn.getVias(),conn.getLabel());
			conn.setPinned(true);
			source.startAnimation(upAnim);
		}
	}

	/**
	 * Only FavoriteOdv rows can be pinned; other places are ignored. Otherwise this works like the
	 * connection toggle, saving the place under its full name.
	 */
	@Override
	public void onStateToggled(OdvView source, boolean isFavorite) {
		if(source==null || source.getOdv()==null)return;
		if(source.getOdv() instanceof FavoriteOdv == false)return;
		FavoriteOdv odv=(FavoriteOdv)source.getOdv();
		if(isFavorite){
			ProfileManager.getInstance().removeFavoriteOdv(odv);
			odv.setPinned(false);
			source.startAnimation(downAnim);
		}else{
			ProfileManager.getInstance().updateFavoriteOdv(odv,odv.getFullName());
			odv.setPinned(true);
			source.startAnimation(upAnim);
		}
	}


	/**
	 * The error assistant appears only if no trips arrived before the failure, so partial results
	 * stay visible. The walk-details request is cleared either way.
	 */
	public void onTripError(int errorCode) {
		hideProgressDialog();
		if(trips.size()==0){
			handleTripRequestError(errorCode);
		}
		GlobalDataManager.getInstance().removeGlobalValue("AutomaticallyShowWalkDetails");
	}
	/**
	 * Publishes a copy of the trips as "Trips". It is a new list, so later clears of trips in
	 * onPause or requestTrips leave it intact. A pending refresh selection is cleared, and the
	 * overview is redrawn unless the event list was reopened.
	 */
	public void onTripRequestFinished(int errorCode) {
		if(trips.size()==0){
			handleTripRequestError(errorCode);
		}
    	ArrayList<Trip> t=new ArrayList<Trip>();
    	t.addAll(trips);
		GlobalDataManager.getInstance().saveGlobalValue("Trips",t);
		hideProgressDialog();
		Object showDetails=GlobalDataManager.getInstance().getGlobalValue("AutomaticallyShowWalkDetails");
		if(showDetails != null){
			GlobalDataManager.getInstance().removeGlobalValue("AutomaticallyShowWalkDetails");
		}
		Trip previousTrip=(Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTripBeforeUpdate");
		if(previousTrip!=null){
			GlobalDataManager.getInstance().removeGlobalValue("SelectedTripBeforeUpdate");
			if(state.equals(TripScreen.STATE_SHOW_TRIP_EVENTS) == false){
				runOnUiThread(new Runnable(){
					public void run(){
						showTripOverview();
					}
				});
			}
		}
	}
	private void openSoftKeyboard(View view) {
		InputMethodManager imm=(InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Detaches the watchers so that setting the texts does not count as typing. An empty origin
	 * gets the "CurrentLocation" hint when a position with coordinates not -1 is known, otherwise
	 * the generic origin hint.
	 */
	protected void refreshHeader() {
		originInput.removeTextChangedListener(originTextWatcher);
		destinationInput.removeTextChangedListener(destinationTextWatcher);
		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		if(origin!=null){
			originInput.setText(origin.getFullName());
		}else{
			originInput.setText("");
			originInput.setActionShown(true);
			Odv current=GlobalDataManager.getInstance().getCurrentOdv();
			if(current!=null && current.getCoordX()!=-1 && current.getCoordY()!=-1){
				originInput.setHint(I18n.get("CurrentLocation"));
			}else{
				originInput.setHint(I18n.get("OdvInputHint.Origin"));
			}
		}
		destinationInput.setHint(I18n.get("OdvInputHint.Destination"));
		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		if(destination!=null){
			destinationInput.setText(destination.getFullName());
		}else{
			destinationInput.setText("");
			destinationInput.setActionShown(true);
		}
		originInput.addTextChangedListener(originTextWatcher);
		destinationInput.addTextChangedListener(destinationTextWatcher);
	}

	/**
	 * Favorites come first, copied and marked pinned; recent places follow, minus any that are
	 * also favorites, so no place appears twice.
	 */
	protected void reloadOdvList() {
    	ArrayList<Odv> lastOdvs=ProfileManager.getInstance(mainActivity.getApplicationContext()).getLastOdvs();
    	ArrayList<FavoriteOdv> pinnedOdvs=ProfileManager.getInstance(mainActivity.getApplicationContext()).getFavoriteOdvs();
    	reloadOdvList(pinnedOdvs, lastOdvs);
	}
	protected void reloadOdvList(ArrayList<FavoriteOdv> pinnedOdvs,
			ArrayList<Odv> lastOdvs) {
		profileOdvListAdapter.clear();
		for(FavoriteOdv odv : pinnedOdvs){
			FavoriteOdv fav=new FavoriteOdv(odv);
			fav.setPinned(true);
			profileOdvListAdapter.add(fav);
		}
		for(Odv odv : lastOdvs){
			if(ProfileManager.getInstance().isFavoriteOdv(odv)==false){
				profileOdvListAdapter.add(new FavoriteOdv(odv));
			}
		}
	}

	protected void reloadTripList() {
		ArrayList<Connection> lastTrips=ProfileManager.getInstance(mainActivity).getLastTrips();
		ArrayList<FavoriteConnection> favoriteTrips=ProfileManager.getInstance(mainActivity).getFavoriteTrips();
		reloadTripList(favoriteTrips,lastTrips);
	}
	/**
	 * Same layout for connections: pinned favorites with their labels first, then recent
	 * connections that are not favorites, with an empty label.
	 */
	protected void reloadTripList(ArrayList<FavoriteConnection> pinnedTrips,ArrayList<Connection> lastTrips){
		profileTripListAdapter.clear();
		for(FavoriteConnection conn : pinnedTrips){
			FavoriteConnection fc=new FavoriteConnection(conn,conn.getLabel());
			fc.setPinned(true);
			profileTripListAdapter.add(fc);
		}
		for(Connection c : lastTrips){
			if(ProfileManager.getInstance().isFavoriteTrip(c)==false){
				profileTripListAdapter.add(new FavoriteConnection(c,""));
			}
		}
	}

	/**
	 * Stores the current coordinates if valid. Otherwise it listens for up to 3000 ms and stores
	 * the first valid fix; when updates stop, the position is set to -1,-1.
	 */
	protected void rememberPositionWhenOpeningTripEvents() {
        Odv current=GlobalDataManager.getInstance().getCurrentOdv();
		if(current.hasValidCoordinates()){
			positionWhenOpeningTripDetails.setCoords(current.getCoordX(),current.getCoordY());
		}else{
			GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener(){
				public void onNewCurrentOdv(Odv current) {
					if(current.hasValidCoordinates()){
						positionWhenOpeningTripDetails.setCoords(current.getCoordX(),current.getCoordY());
					}
				}
				public void onUpdatesStopped() {
					positionWhenOpeningTripDetails.setCoords(-1,-1);
				}
			},3000);
		}
	}

	/**
	 * Needs at least one shown trip to page from. It uses the current position when no origin is
	 * stored and asks TripHelper for earlier trips with the argument 2. The "please wait" hint
	 * goes to the top of the list, where the earlier trips will appear, and onNewTrip removes it.
	 */
	public void requestEarlierTrips() {
		if(trips.size()==0){
			return;
		}
		tripCalculationMode="earlier";
		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		if(origin==null){
			origin=GlobalDataManager.getInstance().getCurrentOdv();
		}
		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		if(origin==null || destination==null){
			return;
		}
		ProfileManager.getInstance(mainActivity).updateLastTrip(origin,destination);
		isSlowServerHintShowing=false;
		tripHelper.requestEarlierTrips(2);
		GlobalDataManager.getInstance().saveGlobalValue("MapCenter",origin);
		int zoomlevel=AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
		GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel",new Integer(zoomlevel));
		hideProgressDialog();
		runOnUiThread(new Runnable(){
			public void run(){
				contentList.removeView(hintView);
				rootView.removeView(hintView);
				hintView.setText(I18n.get("PleaseWait"));
				contentList.addView(hintView,0);
				contentList.requestLayout();
			}
		});
	}

	/**
	 * Counterpart of requestEarlierTrips; the hint is appended at the bottom, where the later
	 * trips will appear.
	 */
	public void requestLaterTrips() {
		if(trips.size()==0){
			return;
		}
		tripCalculationMode="later";
		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		if(origin==null){
			origin=GlobalDataManager.getInstance().getCurrentOdv();
		}
		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		if(origin==null || destination==null){
			return;
		}
		ProfileManager.getInstance(mainActivity).updateLastTrip(origin,destination);
		isSlowServerHintShowing=false;
		tripHelper.requestLaterTrips(2);
		GlobalDataManager.getInstance().saveGlobalValue("MapCenter",origin);
		int zoomlevel=AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
		GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel",new Integer(zoomlevel));
		hideProgressDialog();
		runOnUiThread(new Runnable(){
			public void run(){
				contentList.removeView(hintView);
				rootView.removeView(hintView);
				hintView.setText(I18n.get("PleaseWait"));
		        contentList.addView(hintView);
		        contentList.requestLayout();
			}
		});
	}

	/**
	 * Runs only in text entry, since the debounced post may fire after the mode changed. It starts
	 * a search, fills the adapter with just the placeholder and detaches contentList so that only
	 * the suggestion list shows.
	 */
	public void requestPossibleMatchesDestination(){
		if(state.startsWith("TripScreen.Input")){
			String searchText=destinationInput.getText().toString();
			odvSuggestFoundMatches=false;
			odvSuggest.requestMatches(searchText);
			odvSuggestListAdapter.clear();
			odvSuggestListAdapter.add(pleaseWaitOdv);
			runOnUiThread(new Runnable(){
				public void run(){
					contentList.removeAllViews();
					rootView.removeView(hintView);
					rootView.removeView(contentList);
					rootView.requestLayout();
				}
			});
		}
	}

	/**
	 * Origin counterpart of requestPossibleMatchesDestination, reading the search text from the
	 * origin field.
	 */
	public void requestPossibleMatchesOrigin(){
		if(state.startsWith("TripScreen.Input")){
			String searchText=originInput.getText().toString();
			odvSuggestFoundMatches=false;
			odvSuggest.requestMatches(searchText);
			odvSuggestListAdapter.clear();
			odvSuggestListAdapter.add(pleaseWaitOdv);
			runOnUiThread(new Runnable(){
				public void run(){
					contentList.removeAllViews();
					rootView.removeView(hintView);
					rootView.removeView(contentList);
					rootView.requestLayout();
				}
			});
		}
	}

	/**
	 * Starts a new search. A missing or current-position origin is replaced by the current
	 * position, and if that has no coordinates a one-time position request runs first unless
	 * positioning mode is "POSITIONING_EXACT". Before any request, trips, rows, map values and the
	 * selected trip are reset.
	 */
	public void requestTrips() {
		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		if(origin==null || origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)){
			origin=GlobalDataManager.getInstance().getCurrentOdv();
		}
		boolean needToRequestGPSOnce=false;
		if(origin==null || (origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION) && origin.hasValidCoordinates()==false)){
			needToRequestGPSOnce=true;
		}
		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
        trips.clear();
		contentList.removeAllViews();
		tripCalculationMode="normal";
		GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
		SharedPreferences prefs = ProfileManager.getInstance().getAppPreferences();
		String positioningMode = prefs.getString("positioningMode","POSITIONING_LOW_POWER");
		if(needToRequestGPSOnce && !positioningMode.equals("POSITIONING_EXACT")){
			requestTripsFromCurrentPositionOnce();
		}else{
			if(origin!=null){
				originInput.removeTextChangedListener(originTextWatcher);
				if(origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)){
					originInput.setText(I18n.get("CurrentLocation"));
				}else{
					originInput.setText(origin.getFullName());
				}
				originInput.addTextChangedListener(originTextWatcher);
			}
			if(destination!=null){
				destinationInput.removeTextChangedListener(destinationTextWatcher);
				destinationInput.setText(destination.getFullName());
				destinationInput.addTextChangedListener(destinationTextWatcher);
			}
			// A current-position origin gets the latest coordinates copied in just before the
			// request.
			if(origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)){
				Odv current=GlobalDataManager.getInstance().getCurrentOdv();
				origin.setCoords(current.getCoordX(),current.getCoordY());
			}
	        // calcTime stays -1 when no DateTime is stored.
	        long calcTime=-1;
			Long dt=(Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
			if(dt!=null){
				calcTime=dt;
			}
			if(origin != null && destination != null){
				// Origin and destination equal ignoring names produce a hint instead of a request.
				if(origin.equalsIgnoreName(destination)){
					showHint(I18n.get("Error_OriginAndDestinationIdentical"));
				}else{
					showProgressDialog();
					ProfileManager.getInstance(mainActivity).updateLastTrip(origin,destination);
		            String depOrArr=(String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
		            boolean isArrival=false;
		            if(depOrArr!=null && depOrArr.equals("arr")){
		            	isArrival=true;
		            }
			        isSlowServerHintShowing=false;
			        // The walk to a stop (ShowWalkToStop) is asked for alone; onNewTrip opens its details.
			        if(GlobalDataManager.getInstance().hasGlobalValue("AutomaticallyShowWalkDetails")){
			        	tripHelper.requestTripsWalkOnly(origin,destination,calcTime);
			        }else{
			        	tripHelper.requestTrips(origin,destination,calcTime,isArrival);
			        }
			        // The map tab is prepared to center on the origin at the default interchange
			        // zoom.
			        GlobalDataManager.getInstance().saveGlobalValue("MapCenter",origin);
			        int zoomlevel=AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
			        GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel",new Integer(zoomlevel));
				}
			}
		}
	}

	/**
	 * Waits up to 60000 ms for a fix. The first valid fix calls requestTrips again, which now
	 * finds coordinates. The trips-empty check keeps later fixes from restarting a search that has
	 * started. If updates stop with no trips and no valid position, the GPS error assistant
	 * appears.
	 */
	protected void requestTripsFromCurrentPositionOnce() {
		Odv destination=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		if(destination!=null){
			destinationInput.removeTextChangedListener(destinationTextWatcher);
			destinationInput.setText(destination.getFullName());
			destinationInput.addTextChangedListener(destinationTextWatcher);
		}
		showProgressDialog();
		GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener(){
			public void onNewCurrentOdv(Odv current) {
				if(current.hasValidCoordinates()){
					hideProgressDialog();
					if(trips.size()==0){
						requestTrips(); 
					}
				}
			}
			public void onUpdatesStopped() {
				if(trips.size()==0 && !GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates()){
					Log.w("GPS","No position found!");
				    hideProgressDialog();
					handleCurrentPositionErrors();
				}
			}
        },60000);
	}

	/**
	 * Clears both places and returns to the last trips list.
	 */
	protected void resetInput(){
		GlobalDataManager.getInstance().removeGlobalValue("Origin");
		GlobalDataManager.getInstance().removeGlobalValue("Destination");
		refreshHeader();
		switchToLastTripsDisplayMode();
	}

	/**
	 * Leaves only the header in the root view.
	 */
	protected void resetViews() {
		rootView.removeAllViews();
		rootView.addView(header);
	}

	/**
	 * Sets progress on every TripEventView above the given one and stops when it reaches it by
	 * identity. If the view is not in the list, every event row gets the value.
	 */
	protected void setAllPredecessorsProgressTo(TripEventView tripEventView,int progress) {
    	for(int i=0;i<contentList.getChildCount();i++){
    		if(contentList.getChildAt(i) instanceof TripEventView){
    			TripEventView tev=(TripEventView)contentList.getChildAt(i);
    			if(tev==tripEventView){
    				return;
    			}
    			tev.setProgressOfTripEvent(progress);
    		}
    	}
	}

	/**
	 * Clearing "Origin" makes requestTrips fall back to the current position. With a valid fix the
	 * overview is shown without a request. Without one, non-exact positioning mode requests trips,
	 * which waits for a fix first. Exact mode shows the GPS error assistant.
	 */
	protected void setOriginToCurrentPosition() {
		Odv current=GlobalDataManager.getInstance().getCurrentOdv();
		boolean isValidPositionAvailable=false;
		if(current!=null && current.getCoordX() != -1 && current.getCoordY() != -1){
			isValidPositionAvailable=true;
		}
		if(isValidPositionAvailable){
			GlobalDataManager.getInstance().removeGlobalValue("Origin");
			refreshHeader();
			switchToTripDisplayMode();
		}else{
			SharedPreferences prefs = ProfileManager.getInstance().getAppPreferences();
			String positioningMode = prefs.getString("positioningMode","POSITIONING_LOW_POWER");
			if(!positioningMode.equals("POSITIONING_EXACT")){
				GlobalDataManager.getInstance().removeGlobalValue("Origin");
				refreshHeader();
				switchToTripDisplayMode();
				requestTrips();
			}else{
				handleCurrentPositionErrors();
			}
		}
	}

	/**
	 * Each tap builds the option list from the event's data. Labels and commands are added in
	 * pairs at the same index, and the dialog reports the chosen command string, which the
	 * listener below matches.
	 */
	protected void setTripEventClickListener(final TripEventView tev,final LinearLayout parentView){
	    tev.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View v){
	    		ArrayList<String> labels=new ArrayList<String>();
	    		ArrayList<String> commands=new ArrayList<String>();
	    		boolean hasTickets=false;
	    		// Tickets count only if at least one has a positive fare.
	    		for(Ticket t : tev.getTripEvent().getTickets()){
	    			if(t.getFare()>0){
	    				hasTickets=true;
	    				break;
	    			}
	    		}
	    		// Routing around a line is offered only for events with a line ID that carry notes
	    		// or reports, and only if the net (first line ID field) is not listed in
	    		// TripRequest_DisableRouteAlternativesForNets.
	    		if(tev.getTripEvent().getLineID() != null){
	    			if(tev.getTripEvent().getNotes().size()>0 || tev.getTripEvent().getReports().size()>0){
		    			String net=tev.getTripEvent().getLineIDFields(0);
		    			if(!AppConfig.getInstance().TripRequest_DisableRouteAlternativesForNets.contains(net)){
			    			String lineName=tev.getTripEvent().getDisplayLineName();
			    			String label=I18n.get("CalculateTripWithoutLine");
			    			label=label.replaceAll("<lineName>",lineName);
				    		labels.add(label);
				    		commands.add("CalculateTripWithoutLine");
		    			}
	    			}
	    		}
                // Reporting needs a community user ID, line and location data, and a position
                // within 500 of the event's location. The current fix is used first, then the
                // position remembered when the list opened. The distance starts at
                // Integer.MAX_VALUE, so without any position the option is not offered.
                String userId=ProfileManager.getInstance().getMobileCommunityID();
                if(userId!=null && tev.getTripEvent().hasLineInformation() && tev.getTripEvent().hasLocationInformation()){
                	int dist=Integer.MAX_VALUE;
                	Odv current=GlobalDataManager.getInstance().getCurrentOdv();
                	if(current.hasValidCoordinates()){
                		dist=current.distanceTo(tev.getTripEvent().getLocation());
                	}else if(positionWhenOpeningTripDetails.hasValidCoordinates()){
                		dist=positionWhenOpeningTripDetails.distanceTo(tev.getTripEvent().getLocation());
                	}
                	if(dist<500){
		    			labels.add(I18n.get("CreateReport"));
		    			commands.add("CreateReport");
                	}
	    		}
	    		if(hasTickets){
	    			labels.add(I18n.get("ShowTickets"));
	    			commands.add("ShowTickets");
	    		}
	    		// A single note shown inline whose header equals its text gains nothing from a
	    		// hint screen. Any other note situation adds "ShowHints", and reports add it only
	    		// when the notes did not, so it appears at most once.
	    		int numNotes=tev.getTripEvent().getNotes()==null ? 0 : tev.getTripEvent().getNotes().size();
	    		boolean hasReports=tev.getTripEvent().getReports()!=null && tev.getTripEvent().getReports().size()>0;
	    		boolean showNotesShown=false;
	    		if(numNotes>0){
	    			Note note=tev.getTripEvent().getNotes().get(0);
	    			if(numNotes>1 || !tev.isShowNoteInline() || !note.getHeader().equals(note.getText())){
		    			labels.add(I18n.get("ShowHints"));
		    			commands.add("ShowHints");
		    			showNotesShown=true;
	    			}
	    		}
	    		if(!showNotesShown && hasReports){
	    			labels.add(I18n.get("ShowHints"));
	    			commands.add("ShowHints");
	    		}
	    		if(tev.getTripEvent().getLocation()!=null && tev.getTripEvent().getLocation().hasValidCoordinates()){
	    			labels.add(I18n.get("ShowOnMap"));
	    			commands.add("ShowOnMap");
	    		}
	    		// Expanding is offered when the event has children that are hidden and its mode of
	    		// transport is not in TripEvents_SupressChildEventsForMOTs, compared as text. Mode
	    		// values below 96 are labelled as passed stops, others as turn instructions; for
	    		// example, 5 shows "ShowPassedStops" and 100 shows "ShowTurnInstructionDetails".
	    		if(tev.getTripEvent().hasChildEvents() && !tev.areChildEventsShown()){
	    			boolean showChildren = true;
	    			String[] mots = AppConfig.getInstance().TripEvents_SupressChildEventsForMOTs;	    			
	    			if(mots!=null){
	    				for(String mot : mots){
	    					if(mot.equals(tev.getTripEvent().getMot()+"")){    						
	    						showChildren = false;
				    		}
		    			}
	    			}
	    			if(showChildren){
	    				if(tev.getTripEvent().getMot()<96){
			    			labels.add(I18n.get("ShowPassedStops"));
			    			commands.add("ShowChildren");		    			
	    				}else{
			    			labels.add(I18n.get("ShowTurnInstructionDetails"));
			    			commands.add("ShowChildren");
	    				}	
	    			}    			    			
	    		}
	    		if((tev.getTripEvent().getImageURL()!=null) && tev.getTripEvent().getImageURL().length()>0){
	    			labels.add(I18n.get("ShowImage"));
	    			commands.add("ShowImage");
	    		}
	    		// Collapsing is offered on an expanded parent and on any child row;
	    		// hideChildTripEvent redirects a child to its parent.
	    		if(       (tev.getTripEvent().hasChildEvents() && tev.areChildEventsShown()) 
	    				||(!tev.getTripEvent().hasChildEvents() && tev.getTripEvent().getParentEvent()!=null) ){
	    			if(tev.getTripEvent().getMot()<96){
		    			labels.add(I18n.get("HidePassedStops"));	    			
	    			}else{
		    			labels.add(I18n.get("HideTurnInstructionDetails"));
	    			}
	    			commands.add("HideChildren");
	    		}
		    	// Timetable download needs the feature flag, a non-empty line ID and a mode of
		    	// transport not in TimetableRequest_SuppressDownloadForMots.
		    	if(AppConfig.getInstance().TimetableRequest_EnableDownload && tev.getTripEvent().getLineID()!=null &&tev.getTripEvent().getLineID().length()>0){
		    		boolean enableDownload=true;
		    		if(AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots!=null){
		    			for(int mot : AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots){
		    				if(mot==tev.getTripEvent().getMot()){
		    					enableDownload=false;
		    					break;
		    				}
		    			}
		    		}
		    		if(enableDownload){
				    	labels.add(I18n.get("DownloadTimetable"));
				    	commands.add("DownloadTimetable");
		    		}
		    	}
	    		// The dialog title is "<long line name> near <location>", or just one of the two
	    		// when the other is missing.
	    		String lineName=tev.getTripEvent().getLongLineName();
	    		String title="";
	    		if(lineName!=null && lineName.length()>0)title+=lineName+" ";
	    		if(tev.getTripEvent().getLocation()!=null && tev.getTripEvent().getLocation().hasValidCoordinates()){
	    			if(lineName!=null && lineName.length()>0)title+=I18n.get("near")+" ";
	    			title+=tev.getTripEvent().getLocationText();
	    		}
	    		mainActivity.showDialogChoice(title, labels,commands,
					new MdvTabActivity.DialogResponseListener(){
						public void onCancel(){
						}

						public void onItemSelected(String chosenCommand){
							if(chosenCommand.equals("ShowOnMap")){
								showOnMap(tev.getTripEvent().getLocation());
							}else if(chosenCommand.equals("ShowTickets")){
								// The ticket list screens read this event's tickets from the
								// "Tickets" shared value.
								GlobalDataManager.getInstance().removeGlobalValue("Tickets");
								GlobalDataManager.getInstance().saveGlobalValue("Tickets",tev.getTripEvent().getTickets());
								showTicketList();
							}else if(chosenCommand.equals("ShowHints")){
			    				GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions",tev.getTripEvent().getNotes());
			    				GlobalDataManager.getInstance().saveGlobalValue("SelectedReports",tev.getTripEvent().getReports());
			    				// The disruption list gets a Line built from the event. If the
			    				// event has no line name, the localized name of its mode of
			    				// transport is used when one exists; otherwise the name stays
			    				// empty.
			    				Line dummy=new Line();
			    				dummy.setName(tev.getTripEvent().getLineName());
			    				dummy.setMotType(tev.getTripEvent().getMot());
			    				if(dummy.getName()==null){
			    					dummy.setName("");
			    					if(I18n.has(I18n.get("Mot_"+dummy.getMotType()))){
			    						dummy.setName(I18n.get("Mot_"+dummy.getMotType()));
			    					}
			    					
			    				}
			    				GlobalDataManager.getInstance().saveGlobalValue("SelectedLine",dummy);
								Intent intent=new Intent(mainActivity.getApplicationContext(),DisruptionList.class);
				        		mainActivity.startActivity(intent);
							}else if(chosenCommand.equals("DownloadTimetable")){
								// On abort the error dialog appears only if the progress dialog is
								// still up, so a dismissed request stays silent. A response opens
								// its timetable link with an ACTION_VIEW intent.
								showProgressDialog();
								TimetableRequest request=new TimetableRequest(new IHttpListener(){
									public void onAborted(HttpRequest request){
										if(progressDialog.isShowing()){
										    hideProgressDialog();
										    runOnUiThread(new Runnable(){
									        	public void run(){
									    	        AlertDialog.Builder builder=new AlertDialog.Builder(mainActivity);
									    	        builder.setTitle(R.string.error);
									        	    builder.setMessage(I18n.get("Error_TimetableRequest"));
									        	    try{
									        	    	builder.create().show();
									        	    }catch(Exception ex){
									        	    }
									        	}
									        });
										}
									}

									public void onContentUpdate(HttpRequest request) {
									}

									public void onResponseReceived(HttpRequest request) {
										if(request instanceof TimetableRequest){
											TimetableRequest ttb=(TimetableRequest)request;
											Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse(ttb.getTimetableLink()));
											hideProgressDialog();
											mainActivity.startActivity(i);
										}
									}
								});
								Line line=new Line();
								line.setId(tev.getTripEvent().getLineID());
								request.setLine(line);
								request.start();
							}else if(chosenCommand.equals("CreateReport")){
								Line line=new Line();
								line.setName(tev.getTripEvent().getLineName());
								line.setMotType(tev.getTripEvent().getMot());
								line.setDirection(tev.getTripEvent().getTowardsText());
								GlobalDataManager.getInstance().saveGlobalValue("SelectedLine",line);
								GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv",tev.getTripEvent().getLocation());
								Intent intent=new Intent(mainActivity.getApplicationContext(),CreateDisruptionReport.class);
								mainActivity.startActivity(intent);
							}else if(chosenCommand.equals("ShowChildren")){								
								showChildTripEvents(tev);								
								
							}else if(chosenCommand.equals("HideChildren")){
								hideChildTripEvent(tev);
								
							}else if(chosenCommand.equals("ShowImage")){
								// The title comes from the parent event's action. A plain-text
								// action shows its additional text; any other action shows its
								// localized action text.
								Dialog dialog=new Dialog(mainActivity);
								dialog.setContentView(R.layout.turn_instruction_dialog);
								String parentAction=I18n.get("TripAction."+tev.getTripEvent().getParentEvent().getActionName());
								dialog.setTitle(parentAction);
								TextView text=(TextView)dialog.findViewById(R.id.turn_instruction_text);
								if(tev.getTripEvent().getAction()==TripEvent.Action.PLAIN_TEXT){
									text.setText(tev.getTripEvent().getAdditionalText());
								}else{
									text.setText(I18n.get("TipAction."+tev.getTripEvent().getActionName()));
								}
								ImageView view=(ImageView)dialog.findViewById(R.id.turn_instruction_image);
								dialog.show();
							}else if(chosenCommand.equals("CalculateTripWithoutLine")){
					    		trips.clear();
					    		switchToTripDisplayMode();
								tripHelper.requestTripsWithoutLine(tev.getTripEvent().getLineID());
							}
						}
					});
	    	}
	    });
	}

	/**
	 * Binds the header fields. The origin field's action icon selects the current position. A
	 * touch-down not taken by the action icon opens the stored-places list for that field and
	 * shows the keyboard.
	 */
	protected void setUpHeader() {
		this.header=(LinearLayout)rootView.findViewById(R.id.departure_board_header);
		this.dummyView=(ImageView)rootView.findViewById(R.id.dummy_view);
		this.originInput=(ExtendedEditText)rootView.findViewById(R.id.origin_input);
		this.originInput.setAction(R.drawable.my_location, new Runnable(){
			public void run(){
				setOriginToCurrentPosition();
			}
		});
		this.originInput.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					if(TripScreen.this.originInput.beforeTouchEvent(event) == false){
						switchToLastOdvsDisplayMode("Origin");
						odvSuggest.prepareForSearch();
						openSoftKeyboard(v);
					}
				}
				return false;
			}
		});
		// The first typed character switches into origin entry. Each edit then cancels the pending
		// lookup and posts a new one 500 ms later; for example, typing "Ma" quickly runs a single
		// lookup for "Ma". Emptying the field removes "Origin" and, in portrait, shows the stored
		// places.
		this.originTextWatcher=new TextWatcher(){
			public void afterTextChanged(Editable s) {
				if(state!=null){
					odvSuggestHandler.removeCallbacks(odvSuggestOriginRunnable);
					if(state.equals(STATE_ORIGIN_INPUT)==false && originInput.getText().length()>0){
						switchToOriginEditingMode();
					}
					if(state.equals(STATE_ORIGIN_INPUT) && originInput.getText().length()>0){
						odvSuggestHandler.postDelayed(odvSuggestOriginRunnable,500);
					}else if(originInput.getText().length()<=0){
						GlobalDataManager.getInstance().removeGlobalValue("Origin");
						if(TripScreen.this.mainActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
							switchToLastOdvsDisplayMode("Origin");
						}
						originInput.requestFocus();
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}			
		};
		this.originInput.addTextChangedListener(originTextWatcher);
		// Enter submits the first suggestion while in text entry, unless it is still the
		// placeholder; outside text entry it returns to the overview. Returning true consumes the
		// key.
		this.originInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(odvSuggestListAdapter.getCount()>0 && state.startsWith("TripScreen.Input")){
					Odv odv=odvSuggestListAdapter.getItem(0);
					if(odv!=pleaseWaitOdv){
						submitOdv(odv);
					}
				}else{
					showTripOverview();
				}
				return true;
			}
		});
		this.destinationInput=(ExtendedEditText)rootView.findViewById(R.id.destination_input);
		this.destinationInput.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					if(TripScreen.this.destinationInput.beforeTouchEvent(event) == false){
						switchToLastOdvsDisplayMode("Destination");
						openSoftKeyboard(v);
					}
				}
				return false;
			}
		});
		// Same debounce and empty-field handling as the origin watcher, for the destination field
		// and the "Destination" shared value.
		this.destinationTextWatcher=new TextWatcher(){
			public void afterTextChanged(Editable s) {
				if(state!=null){
					odvSuggestHandler.removeCallbacks(odvSuggestDestinationRunnable);
					if(state.equals(STATE_DESTINATION_INPUT)==false && destinationInput.getText().length()>0){
						switchToDestinationEditingMode();
					}
					if(state.equals(STATE_DESTINATION_INPUT) && destinationInput.getText().length()>0){
						odvSuggestHandler.postDelayed(odvSuggestDestinationRunnable,500);
					}else if(destinationInput.getText().length()<=0){
						GlobalDataManager.getInstance().removeGlobalValue("Destination");
						if(mainActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
							switchToLastOdvsDisplayMode("Destination");
						}
						destinationInput.requestFocus();
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}			
		};
		this.destinationInput.addTextChangedListener(destinationTextWatcher);
		this.destinationInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(odvSuggestListAdapter.getCount()>0 && state.startsWith("TripScreen.Input")){
					Odv odv=odvSuggestListAdapter.getItem(0);
					if(odv!=pleaseWaitOdv){
						submitOdv(odv);
					}
				}else{
					showTripOverview();
				}
				return true;
			}
		});
		refreshHeader();
	}

	/**
	 * Builds a warning dialog on the UI thread with two actions: searching again without the line,
	 * or dismissing. The dialog is shown only if ErrorAssistant returns a view.
	 */
	protected void showCalculateAlternativeTripDialog(final String label,final String lineID) {
		runOnUiThread(new Runnable(){
			public void run(){
				final Dialog dialog=new Dialog(mainActivity, R.style.MdvDialogTheme);
				ArrayList<String> actionLabels=new ArrayList<String>();
				ArrayList<Runnable> actions=new ArrayList<Runnable>();
				actionLabels.add(I18n.get("CalculateAlternativeTrip"));
				actions.add(new Runnable(){
					public void run(){
						dialog.dismiss();
			    		trips.clear();
			    		switchToTripDisplayMode();
			    		showProgressDialog();
						tripHelper.requestTripsWithoutLine(lineID);
					}
				});
				actionLabels.add(I18n.get("Ignore"));
				actions.add(new Runnable(){
					public void run(){
						dialog.dismiss();
					}
				});
				View v=ErrorAssistant.generateErrorAssistantDialog(mainActivity,I18n.get("Warning"),label,actionLabels,actions);
				if(v!=null){
					dialog.setContentView(v);
					dialog.show();	
				}
			}
		});
	}
	
    /**
     * Inserts the child rows right after the parent, at positions ix+1, ix+2 and so on, so they
     * keep their order. Only the last child draws a separator, and the parent's separator is
     * hidden so the group reads as one block.
     */
    protected void showChildTripEvents(TripEventView tev) {
		TripEvent te=tev.getTripEvent();
		if(te.hasChildEvents()){
			int ix=findTripEventViewIndex(te);
			for(int j=0;j<te.getChildEvents().size();j++){					
				TripEventView childView=new TripEventView(mainActivity.getApplicationContext(),R.layout.trip_event_plain);
				childView.setIsMajorEvent(false);
				childView.setShowSeparator(j==te.getChildEvents().size()-1);
				childView.setTripEvent(te.getChildEvents().get(j));
				setTripEventClickListener(childView,contentList);
				childView.startAnimation(growAnimation);
				contentList.addView(childView,ix+j+1);
			}
			tev.setChildEventsShown(true);
			tev.setShowSeparator(false);
		}
	}

	/**
	 * Hides the progress dialog and the paging buttons. In text entry it puts contentList back in
	 * place of the suggestion list. It then shows an error icon followed by the text.
	 */
	protected void showHint(final String text) {
		hideProgressDialog();
		runOnUiThread(new Runnable(){
			public void run(){
				earlierTrips.setVisibility(View.GONE);
				laterTrips.setVisibility(View.GONE);
				if(state.startsWith("TripScreen.Input")==true){
					odvSuggestListAdapter.remove(pleaseWaitOdv);
					rootView.removeView(odvList);
					rootView.removeView(contentList);
					rootView.addView(contentList);
				}				
				contentList.removeAllViews();
				rootView.removeView(hintView);
				ImageView iv=new ImageView(mainActivity);
				iv.setImageResource(R.drawable.error_notify);
				contentList.addView(iv);
				hintView.setText(text);
				contentList.addView(hintView);
				contentList.requestLayout();
			}
		});
	}

	/**
	 * Same as the text variant but shows a prepared view, such as an error assistant; a null view
	 * changes nothing.
	 */
	protected void showHint(final View view) {
		if(view!=null){
			hideProgressDialog();
			runOnUiThread(new Runnable(){
				public void run(){
					earlierTrips.setVisibility(View.GONE);
					laterTrips.setVisibility(View.GONE);
					if(state.startsWith("TripScreen.Input")==true){
						odvSuggestListAdapter.remove(pleaseWaitOdv);
						rootView.removeView(odvList);
						rootView.removeView(contentList);
						rootView.addView(contentList);
					}				
					contentList.removeAllViews();
					rootView.removeView(hintView);
					contentList.addView(view);
					contentList.requestLayout();
				}
			});
		}
	}

	/**
	 * Stops at the last trip and slides the next trip in from the right.
	 */
	protected void showNextTrip() {
		if(tripIndex+1<trips.size()){
			tripIndex++;
			Trip trip=trips.get(tripIndex);
			showTripEvents(trip,TripScreen.SLIDE_RIGHT);
		}
		return;
	}

	/**
	 * Clears the map's remembered position so the map tab opens centred on this place at the
	 * default interchange zoom in normal map state.
	 */
	protected void showOnMap(Odv odv) {
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
		int z=AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
		GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel",z);
		GlobalDataManager.getInstance().saveGlobalValue("MapCenter",odv);
		GlobalDataManager.getInstance().saveGlobalValue("MapState","Map.Map.Normal");						
		mainActivity.showTab("map");
	}

	/**
	 * Stops at the first trip and slides the previous trip in from the left.
	 */
	protected void showPeviousTrip() {
		if(tripIndex-1>=0){
			tripIndex--;
			Trip trip=trips.get(tripIndex);
			showTripEvents(trip,TripScreen.SLIDE_LEFT);
		}
	}
	/**
	 * Both variants are synchronized and dismiss any previous dialog first, so at most one
	 * progress dialog stays referenced.
	 */
	protected synchronized void showProgressDialog() {
		showProgressDialog(I18n.get("PleaseWait"));
	}
	public synchronized void showProgressDialog(String text) {
		hideProgressDialog();
	    progressDialog=new ProgressDialog(mainActivity);
	    progressDialog.setMessage(text);
	    progressDialog.show();
	}
	/**
	 * With ticketing backends configured, tickets open in the ticketing tab or in
	 * TicketListActivity, depending on TicketingStuffLivesInATab. Without backends, the plain
	 * ticket list opens.
	 */
	protected void showTicketList() {
		String[] ticketingBackends=AppConfig.getInstance().Ticketing_Backends;
		if(ticketingBackends!=null && ticketingBackends.length>0){
			if(AppConfig.getInstance().TicketingStuffLivesInATab==true){
				mainActivity.showTab("TabbedTicketingTag");
			}
			else{
				Intent intent=new Intent(mainActivity.getApplicationContext(),TicketListActivity.class);
				intent.putExtra("TripSelected","foo");
				mainActivity.startActivity(intent);
			}
		}else{
			Intent intent=new Intent(mainActivity.getApplicationContext(),TicketListPlainActivity.class);
			mainActivity.startActivity(intent);
		}	
	}
	/**
	 * Saves the trip as "SelectedTrip" and remembers the current position. On the UI thread it
	 * builds the event list: summary header, ticket panel, purchase and Hermes buttons, then one
	 * row per event. The state switches to the event list right away, before the posted runnable
	 * has necessarily run.
	 */
	public void showTripEvents(final Trip trip, final String slideDir) {
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip",trip);
		rememberPositionWhenOpeningTripEvents();
        runOnUiThread(new Runnable(){
        	public void run(){
		        contentList.removeAllViews();
		        rootView.removeView(hintView);
		        earlierTrips.setVisibility(View.GONE);
		        laterTrips.setVisibility(View.GONE);
		        tripSummaryView.setTrip(trip);
		        tripSummaryView.setOnClickListener(new View.OnClickListener(){
		        	public void onClick(View v){
		        		showTripOverview();
		        	}
		        });
				contentList.addView(tripEventHeader);
				additionalTripInfo.removeAllViews();
    			// Only the first ticket gets a panel, and only if its fare is positive. When there
    			// are more tickets, a link below opens the full list with available tickets shown.
    			if(trip.getTickets().size() > 0){
    				int count = 1;
    				if(trip.getTickets().size() > 1){
    					count=1;
    				}else{
    					count = trip.getTickets().size();
    				}
    				for(int i=0; i<count;i++){
    					final Ticket ticket=trip.getTickets().get(i);
    					if(ticket.getFare()>0){
        					LinearLayout ticketPanel=new LinearLayout(mainActivity);
        					ticketPanel.setOrientation(LinearLayout.HORIZONTAL);
        					ticketPanel.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,WindowManager.LayoutParams.WRAP_CONTENT));
        					TicketView tv=new TicketView(mainActivity,R.style.EfaView);
        					tv.setTicket(ticket);
        					LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       						params.gravity=Gravity.CENTER_VERTICAL;
       						params.weight=1;
    						tv.setLayoutParams(params);
    						ticketPanel.addView(tv);
    						View.OnClickListener ticketClickListener=new View.OnClickListener(){
    							public void onClick(View v) {
    								GlobalDataManager.getInstance().removeGlobalValue("Tickets");
    								Trip trip=(Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
    								GlobalDataManager.getInstance().saveGlobalValue("Tickets",trip.getTickets());
    								// The one-click purchase passes the chosen ticket to the
    								// ticketing screen through
    								// "TabbedTicketingActivity.OneClickPurchase", next to the
    								// trip's full ticket list.
    								GlobalDataManager.getInstance().saveGlobalValue("TabbedTicketingActivity.OneClickPurchase", ticket);
    								showTicketList();
    							}
    						};
    						ImageButton oneClickPurchase=null;
    						if(AppConfig.getInstance().TicketView_ShowShoppingCartIcon){
    							oneClickPurchase = new ImageButton(mainActivity);
        						oneClickPurchase.setImageResource(R.drawable.tripview_shopping_cart);
        						LinearLayout.LayoutParams onClickParams=new LinearLayout.LayoutParams(80,LinearLayout.LayoutParams.WRAP_CONTENT);
        						onClickParams.gravity=Gravity.RIGHT;
        						onClickParams.weight=0.2f;
        						oneClickPurchase.setLayoutParams(onClickParams);
        						oneClickPurchase.setOnClickListener(ticketClickListener);
        						ticketPanel.addView(oneClickPurchase);
    						}else{
    							tv.setOnClickListener(ticketClickListener);
    						}
    			            contentList.addView(ticketPanel);
		        			if(slideDir.equalsIgnoreCase(SLIDE_LEFT)==true){
		        		        tv.startAnimation(slideLeftAnimation);
		        		        if(oneClickPurchase!=null){oneClickPurchase.startAnimation(slideLeftAnimation);}
		        			}else if(slideDir.equalsIgnoreCase(SLIDE_RIGHT)==true){
		        		        tv.startAnimation(slideRightAnimation);
		        		        if(oneClickPurchase!=null){oneClickPurchase.startAnimation(slideRightAnimation);}
		        			}
    					}
    				}
    				if(count<trip.getTickets().size()){
    					TextView tv=new TextView(mainActivity);
    					if(AppConfig.getInstance().TicketView_ShowShoppingCartIcon){
    						tv.setPadding(0,10,0,10);
    					}else{
    						tv.setPadding(0,0,0,10);
    					}
    					tv.setText(I18n.get("ClickForMoreTicketInfo"));
    					tv.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.expander_ic_minimized,0);
    					tv.setGravity(Gravity.CENTER_VERTICAL);
    					tv.setOnClickListener(new View.OnClickListener(){
    						public void onClick(View v){
    							GlobalDataManager.getInstance().removeGlobalValue("Tickets");
    							Trip trip=(Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
    							GlobalDataManager.getInstance().saveGlobalValue("Tickets",trip.getTickets());
    							GlobalDataManager.getInstance().saveGlobalValue("TabbedTicketingActivity.ShowAvailableTickets",true);
    							showTicketList();  							
        					}
    					});
    					contentList.addView(tv);
		    			if(slideDir.equals(SLIDE_LEFT)){
		        		    tv.startAnimation(slideLeftAnimation);
		    			}else if(slideDir.equals(SLIDE_RIGHT)){
		        		    tv.startAnimation(slideRightAnimation);
		    			}
    				}
    			}
    			if(AppConfig.getInstance().Ticketing_Backends != null){
					View purchaseView=TicketingManager.getInstance().createGenericTicketPurchaseButton(mainActivity,trip.getTickets());
					if(purchaseView!=null){
						contentList.addView(purchaseView);
		    			if(slideDir.equals(SLIDE_LEFT)){
		        		    purchaseView.startAnimation(slideLeftAnimation);
		    			}else if(slideDir.equals(SLIDE_RIGHT)){
		        		    purchaseView.startAnimation(slideRightAnimation);
		    			}
					}
    			}
    			if(AppConfig.getInstance().HERMES_Support_Enabled){
    				Button hermesButton=new Button(mainActivity);
    				hermesButton.setText(R.string.hermes_mode);
    				hermesButton.setOnClickListener(new View.OnClickListener(){
    					public void onClick(View v){
							StateManager.getInstance().trackEvent("TripScreen","Buttons","HermesButton",1);
    						Intent intent = new Intent(mainActivity.getApplicationContext(), HermesActivity.class);
    						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					    	mainActivity.startActivity(intent); 
					    	mainActivity.overridePendingTransition(R.anim.grow_from_bottom,0);
    					}
    				});
    				contentList.addView(hermesButton);
    			}
    			// "MaximizeChildTripEvents" is set by onNewTrip for walk details; it expands every
    			// event once and is removed afterwards so later views open collapsed.
    			Object maximizeChilds=GlobalDataManager.getInstance().getGlobalValue("MaximizeChildTripEvents");
    			ArrayList<TripEventView> events=TripEventView.generateFromTrip(mainActivity,trip);
				for(int i=0;i<events.size();i++){
					TripEventView tev=events.get(i);
					setTripEventClickListener(tev,contentList);
			        contentList.addView(tev);
        			if(slideDir.equals(SLIDE_LEFT)){
        		        tev.startAnimation(slideLeftAnimation);
        			}else if(slideDir.equals(SLIDE_RIGHT)){
        		        tev.startAnimation(slideRightAnimation);
        			}
				}	
				if(maximizeChilds!=null){
    	    		for(int i=0;i<events.size();i++){
    					TripEventView tev=events.get(i);
	    				showChildTripEvents(tev);
    	    		}
				}
				scrollContent.requestLayout();
				GlobalDataManager.getInstance().removeGlobalValue("MaximizeChildTripEvents");
        	}
        });
        // Disruption updates are received only while an event list is shown; onHeartbeat
        // unsubscribes in any other state.
        GlobalDataManager.getInstance().addDisruptionListener(this);
        state=STATE_SHOW_TRIP_EVENTS;
        StateManager.getInstance().changeToState(state);
        updateActionBarActions();
	}
	/**
	 * Redraws the overview from the trips already held, with the paging buttons visible and
	 * tripIndex reset to 0. switchToTripDisplayMode is the variant for a new search and leaves the
	 * list empty.
	 */
	protected void showTripOverview() {
		closeSoftKeyboard();
		GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
		rootView.removeAllViews();
		scrollContent.removeAllViews();
		rootView.addView(scrollView);
		scrollContent.addView(this.odvInputRow);
		originInput.setVisibility(View.VISIBLE);
		destinationInput.setVisibility(View.VISIBLE);
		this.returnTripAction.setVisibility(View.VISIBLE);
		scrollContent.addView(this.earlierTrips);
		scrollContent.addView(this.contentList);
		scrollContent.addView(this.laterTrips);
		this.earlierTrips.setVisibility(View.VISIBLE);
		this.laterTrips.setVisibility(View.VISIBLE);
		if(contentList==null){
			contentList=(LinearLayout)rootView.findViewById(R.id.content_list);
		}
		contentList.removeAllViews();
		tripIndex = 0;
		synchronized (trips) {
			for (final Trip trip : trips) {
				TripView tv = new TripView(mainActivity);
				tv.setTrip(trip);
				tv.setPadding(5, 0, 5, 10);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 0; i < trips.size(); i++) {
							Trip t = trips.get(i);
							if (trip == t) {
								tripIndex = i;
							}
						}
						showTripEvents(((TripView) v).getTrip(), TripScreen.SLIDE_RIGHT);
					}
				});
				contentList.addView(tv);
			}
		}
		state = STATE_SHOW_TRIP_OVERVIEW;
		StateManager.getInstance().changeToState(state);
		updateActionBarActions();
	}

	/**
	 * Stores the destination. A null or current-position destination leaves the field empty. Any
	 * other place is added to the recent places and shown by its full name, with the watcher
	 * detached around the text change.
	 */
	protected void submitDestination(Odv odv) {
		GlobalDataManager.getInstance().saveGlobalValue("Destination",odv);
		if(odv == null || odv.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)){
			destinationInput.removeTextChangedListener(destinationTextWatcher);
			destinationInput.setText("");
			destinationInput.addTextChangedListener(destinationTextWatcher);
		}else{
			if(odv.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)==false){
				ProfileManager.getInstance(mainActivity).updateLastOdv(odv);
			}
			destinationInput.removeTextChangedListener(destinationTextWatcher);
			destinationInput.setText(odv.getFullName());
			destinationInput.addTextChangedListener(destinationTextWatcher);
		}
	}

	/**
	 * The state decides which field a tapped or entered place fills: origin entry or the origin
	 * stored-places list sets the origin, and the destination ones set the destination. Trips are
	 * requested as soon as a destination exists; otherwise the last trips are shown.
	 */
	protected void submitOdv(Odv odv) {
		if(state.startsWith(STATE_ORIGIN_INPUT)==true || state.startsWith("TripScreen.Profile.Origin")==true){
			submitOrigin(odv);
		}else if(state.startsWith(STATE_DESTINATION_INPUT)==true  || state.startsWith("TripScreen.Profile.Destination")==true){
			submitDestination(odv);
		}
		Odv origin=(Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		Odv dest=(Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		if(dest!=null){
    		switchToTripDisplayMode();
    		requestTrips();
		}else{
			switchToLastTripsDisplayMode();
		}
		
	}

	/**
	 * Like submitDestination, but a current-position origin is shown by its full name rather than
	 * cleared; only a null origin empties the field.
	 */
	protected void submitOrigin(Odv odv) {
		GlobalDataManager.getInstance().saveGlobalValue("Origin",odv);
		if(odv==null){
			originInput.removeTextChangedListener(originTextWatcher);
			originInput.setText("");
			originInput.addTextChangedListener(originTextWatcher);
		}else{
			if(odv.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)==false){
				ProfileManager.getInstance(mainActivity).updateLastOdv(odv);
			}
			originInput.removeTextChangedListener(originTextWatcher);
			originInput.setText(odv.getFullName());
			originInput.addTextChangedListener(originTextWatcher);
		}
	}

	/**
	 * Replaces everything below the header with the suggestion list and hides the return-trip
	 * button while typing.
	 */
	protected void switchToDestinationEditingMode() {
		updateActionBarActions();
		scrollContent.removeAllViews();
		rootView.removeView(scrollView);
		rootView.removeView(profileOdvBar);
		rootView.removeView(profileTripBar);
		rootView.removeView(hintView);
		rootView.removeView(odvList);
    	rootView.addView(odvList);
    	returnTripAction.setVisibility(View.GONE);
        rootView.requestLayout();
        odvList.setAdapter(odvSuggestListAdapter);
        state=STATE_DESTINATION_INPUT;
		StateManager.getInstance().changeToState(state);
		destinationInput.requestFocus();
	}

	/**
	 * usage is "Origin" or "Destination". The layout is rebuilt unless the state already starts
	 * with "TripScreen.Input.<usage>.". Only the matching field stays visible. The stored-places
	 * list appears, or a hint when there are no favorites and no recent places. Focus moves to
	 * dummyView so the field does not keep it.
	 */
	protected void switchToLastOdvsDisplayMode(String usage) {
		updateActionBarActions();
		if(state.startsWith("TripScreen.Input."+usage+".")==false){
			rootView.removeAllViews();
			scrollContent.removeAllViews();
			rootView.addView(odvInputRow);
			this.returnTripAction.setVisibility(View.GONE);
			if(usage.equalsIgnoreCase("Origin")==true){
				originInput.setVisibility(View.VISIBLE);
				destinationInput.setVisibility(View.GONE);
			}else{
				originInput.setVisibility(View.GONE);
				destinationInput.setVisibility(View.VISIBLE);
			}
			rootView.addView(this.profileOdvBar);
		}
		contentList.removeView(hintView);
		rootView.removeView(hintView);
		rootView.removeView(odvList);
		if(usage.equalsIgnoreCase("origin")==true){
			state=STATE_SHOW_LAST_ODVS_FOR_ORIGIN;
		}else{
			state=STATE_SHOW_LAST_ODVS_FOR_DESTINATION;
		}
		StateManager.getInstance().changeToState(state);
		odvList.setAdapter(profileOdvListAdapter);
    	ArrayList<Odv> lastOdvs=ProfileManager.getInstance(mainActivity.getApplicationContext()).getLastOdvs();
    	ArrayList<FavoriteOdv> pinnedOdvs=ProfileManager.getInstance(mainActivity.getApplicationContext()).getFavoriteOdvs();
		if(lastOdvs.size()+pinnedOdvs.size()==0){
			hintView.setText(I18n.get("Hint_EmptyLastOdvsList"));
			rootView.addView(hintView);
	        rootView.requestLayout();
		}else{
			reloadOdvList(pinnedOdvs,lastOdvs);
			rootView.addView(odvList);
	        rootView.requestLayout();
		}
		dummyView.requestFocusFromTouch();
	}

	/**
	 * The layout is rebuilt only when coming from another state. The list is always reloaded, so
	 * deletions and pins show up, and a hint replaces it when there are no favorites and no recent
	 * connections.
	 */
	protected void switchToLastTripsDisplayMode() {
		updateActionBarActions();
		if(state==null || state.equals(STATE_SHOW_LAST_TRIPS)==false){
			closeSoftKeyboard();
			rootView.removeAllViews();
			scrollContent.removeAllViews();
			rootView.addView(odvInputRow);
			originInput.setVisibility(View.VISIBLE);
			destinationInput.setVisibility(View.VISIBLE);
			this.returnTripAction.setVisibility(View.VISIBLE);
			rootView.addView(profileTripBar);
		}
		contentList.removeView(hintView);
		rootView.removeView(hintView);
		rootView.removeView(connectionList);
		state=STATE_SHOW_LAST_TRIPS;
		StateManager.getInstance().changeToState(state);
		connectionList.setAdapter(profileTripListAdapter);
		ArrayList<Connection> lastTrips=ProfileManager.getInstance(mainActivity).getLastTrips();
		ArrayList<FavoriteConnection> favoriteTrips=ProfileManager.getInstance(mainActivity).getFavoriteTrips();
		if(lastTrips.size()+favoriteTrips.size()==0){
			hintView.setText(I18n.get("Hint_EmptyLastTripsList"));
			rootView.addView(hintView);
	        rootView.requestLayout();
		}else{
			reloadTripList(favoriteTrips,lastTrips);
			rootView.addView(connectionList);
	        rootView.requestLayout();
		}
	}

	/**
	 * Origin counterpart of switchToDestinationEditingMode; it also empties contentList.
	 */
	protected void switchToOriginEditingMode() {
		updateActionBarActions();
		scrollContent.removeAllViews();
		contentList.removeAllViews();
		rootView.removeView(scrollView);
		rootView.removeView(profileOdvBar);
		rootView.removeView(profileTripBar);
		rootView.removeView(hintView);
		rootView.removeView(odvList);
		rootView.addView(odvList);
		this.returnTripAction.setVisibility(View.GONE);
		rootView.requestLayout();
		odvList.setAdapter(odvSuggestListAdapter);
		state=STATE_ORIGIN_INPUT;
		StateManager.getInstance().changeToState(state);
		originInput.requestFocus();
	}

	/**
	 * Prepares an empty overview for a new search. The paging buttons stay hidden until onNewTrip
	 * receives the first trip, and any selected trip is dropped.
	 */
	protected void switchToTripDisplayMode() {
		closeSoftKeyboard();
		GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
		rootView.removeAllViews();
		scrollContent.removeAllViews();
		rootView.addView(scrollView);
		scrollContent.addView(this.odvInputRow);
		originInput.setVisibility(View.VISIBLE);
		destinationInput.setVisibility(View.VISIBLE);
		this.returnTripAction.setVisibility(View.VISIBLE);
		scrollContent.addView(this.earlierTrips);
		scrollContent.addView(this.contentList);
		scrollContent.addView(this.laterTrips);
		contentList.removeAllViews();
		contentList.setVisibility(View.VISIBLE);
		this.earlierTrips.setVisibility(View.GONE);
		this.laterTrips.setVisibility(View.GONE);
		rootView.requestLayout();
		state=STATE_SHOW_TRIP_OVERVIEW;
		StateManager.getInstance().changeToState(state);
		updateActionBarActions();
	}

	/**
	 * With "CLIENT_DEBUG_MODE" set, the action bar's default text names the active server
	 * configuration. Every state gets the same three actions: share, refresh and the date/time
	 * view.
	 */
	protected void updateActionBarActions(){
		if(GlobalDataManager.getInstance().hasGlobalValue("CLIENT_DEBUG_MODE")){
			String efaKey=ProfileManager.getInstance().getActiveEfaKey();
			String usedEfa=AppConfig.getInstance().EfaConfigs.get(efaKey).Label;
			mainActivity.getActionBarController().setDefaultText("@: "+usedEfa);
		}
		mainActivity.getActionBarController().clear();
	    if(state!=null){
	    	state.equals(TripScreen.STATE_SHOW_TRIP_OVERVIEW);
	    }
		mainActivity.getActionBarController().addAction(this.shareAction);
		mainActivity.getActionBarController().addAction(this.refreshAction);
		mainActivity.getActionBarController().addAction(dateTimeAction,-2,true);

		mainActivity.getActionBarController().refresh();
	}

	/**
	 * Recomputes each event row's progress from the clock. A passed event fills the rows above it
	 * and is filled by the share of time elapsed until its successor; for example, an event at
	 * 10:00 with successor at 10:30 shows 40 at 10:12 (100*12/30). Child events measure against
	 * their parent's successor. A final event is filled once its predecessor's time or the trip's
	 * realtime arrival has passed.
	 */
	protected void updateTripProgress() {
    	long now=System.currentTimeMillis();
    	for(int i=0;i<contentList.getChildCount();i++){    		
    		if(contentList.getChildAt(i) instanceof TripEventView){
    			TripEventView tev=(TripEventView)contentList.getChildAt(i);
    			// Each row is reset to -1 first, so a row that no longer qualifies loses its old
    			// value.
    			tev.setProgressOfTripEvent(-1);
    			if(tev.getTripEvent().getTime()> 0 && now > tev.getTripEvent().getTime()){
    				setAllPredecessorsProgressTo(tev,100);
    				if(tev.getTripEvent().getSuccessor()!=null && tev.getTripEvent().getSuccessor().getTime()>0){
    					if(now > tev.getTripEvent().getSuccessor().getTime()){
    						tev.setProgressOfTripEvent(100);
    					}else{
    						long durTotal=tev.getTripEvent().getSuccessor().getTime()-tev.getTripEvent().getTime();
    						long durNow=now-tev.getTripEvent().getTime();
    						int progress=(int)(100*durNow/durTotal);
    						tev.setProgressOfTripEvent(progress);
    					}
    				}else if(tev.getTripEvent().getParentEvent()!=null && 
    						tev.getTripEvent().getParentEvent().getSuccessor()!=null && 
    						tev.getTripEvent().getParentEvent().getSuccessor().getTime() > 0){
    					// When the child event's time equals the parent's successor time the
    					// duration is zero, so the row is set to 100 instead of dividing by zero.
    					long durTotal=tev.getTripEvent().getParentEvent().getSuccessor().getTime()-tev.getTripEvent().getTime();
    					if(durTotal==0){
    						tev.setProgressOfTripEvent(100);
    					}else{
    						long durNow=now-tev.getTripEvent().getTime();
    						int progress=(int)(100*durNow/durTotal);
    						tev.setProgressOfTripEvent(progress);
    					}
    				}else{
    					tev.setProgressOfTripEvent(100);
    				}
    			}else{
    				if(tev.getTripEvent().getSuccessor()==null && tev.getTripEvent().getParentEvent()==null){
    					TripEvent pred=tev.getTripEvent().getPredecessor();
    					if(pred.getTime()>0 && now > pred.getTime()){
    						tev.setProgressOfTripEvent(100);
    						setAllPredecessorsProgressTo(tev,100);
    					}else{
	    					Trip trip=(Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
	    					if(now > trip.getRealtimeArrivalStamp()){
	    						tev.setProgressOfTripEvent(100);
	    						setAllPredecessorsProgressTo(tev,100);
	    					}
    					}
    				}
    			}
    		}
    	}
    	connectionList.postInvalidate();
	}
}

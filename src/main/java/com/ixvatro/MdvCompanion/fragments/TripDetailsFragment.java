/*
 * Shows the events of one calculated trip, taken from a list of trips shared through
 * GlobalDataManager, and lets the user page through that list, expand child events and act on any
 * single event from a choice dialog. onResume reads the global values "Trips", "SelectedTrip" and
 * "TripHelper", finds the selected trip's index by identity and draws it with showTripEvents. When
 * paging runs past either end, or when a partial trip is shifted, a TripHelper request is sent
 * after tripCalculationMode is set. The answers come back through onNewTrip and
 * onTripRequestFinished, which read that mode, so the mode must be set before each request.
 * Heartbeats redraw trip progress, and disruption callbacks can offer an alternative trip. Leaving
 * the view goes through showTripOverview, which clears "SelectedTrip" and asks the controller for
 * the "trips" page.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.hermes.HermesFragment;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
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
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.stat.StatHelper;
import com.ixvatro.efa.http.timetable.TimetableRequest;
import com.ixvatro.efa.http.timetable.TimetableXmlMap;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.trip.TripDetailHeaderView;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.template.CreateDisruptionReport;
import com.ixvatro.template.DisruptionList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that draws trip events and also listens for heartbeats, disruption notes and reports,
 * map bar changes, trip requests and position updates. Some of these callbacks are left empty
 * here.
 */
@SuppressLint("ValidFragment")
public class TripDetailsFragment extends TripAbstractFragment implements MainLoop.HeartbeatListener,
		GlobalDataManager.DisruptionUpdateListener, MapBarController.MapBarStatusListener,
		TripHelper.TripListenerListener, GlobalDataManager.CurrentOdvListener {
	
	/**
	 * State name set by showTripEvents. goToPreviousState, onHeartbeat and onNewNote act only in
	 * this state. onPrepareOptionsMenu only checks the "TripDetailsFragment.Trips." prefix, which
	 * this value also matches.
	 */
	protected static final String STATE_SHOW_TRIP_EVENTS = "TripDetailsFragment.Trips.Events";

	/**
	 * Section tag that both constructors assign.
	 */
	public static final String TAB_TAG = "tripDetails";
	 
	/**
	 * Menu item ids. onPrepareOptionsMenu removes every id from 100 down to 0 before it adds items
	 * again, so new ids must stay inside that range or they will pile up.
	 */
	private static final int MENU_ADD_VIA = 9;
	private static final int MENU_ONWARD_TRIP = 5;
	private static final int MENU_START_NAVIGATION_MODE = 4;
	private static final int MENU_DATETIME = 3;
	private static final int MENU_SHARE_TRIPS = 1;
	private static final int MENU_REFRESH = 2;
	private static final int MENU_RESET_TRIP_SCREEN = 0;
	
	/**
	 * Holds at most one dialog: showProgressDialog dismisses the old one before it creates a new
	 * one.
	 */
	protected ProgressDialog progressDialog;
	
	private ScrollView scrollView;
	private LinearLayout scrollContent;
	private LinearLayout hintView;
	private LinearLayout tripEventHeader;
	protected LinearLayout contentList = null;
	/**
	 * The field is final, so its coordinates are changed in place rather than replaced. It is the
	 * fallback position for the distance test that offers "CreateReport" when the live position
	 * has no valid coordinates.
	 */
	private final Odv positionWhenOpeningTripDetails = new Odv();
	private LinearLayout header;
	private LinearLayout viaHeader;
	private TextView hintText;
	private LinearLayout dateTimeView;
	private LinearLayout hintCustomView;
	private ImageButton removeViaButton;
	private ImageButton returnTripAction;
	private DateTimeActionBarView dateTimeAction;
	private ImageButton createDisruptionAction;
	private ImageView hintImage;
	private TripDetailHeaderView tripSummaryView;
	private ImageView nextTripView;
	private ImageView prevTripView;
	/**
	 * Read from the global value "TripHelper" in onResume. While it is null, paging stops at the
	 * ends of the list and no earlier or later trips are requested.
	 */
	private TripHelper tripHelper;
	/**
	 * The same list object that is stored under "Trips". mergeAndReplaceTrip removes and reinserts
	 * trips in it, so other screens see the new order.
	 */
	private ArrayList<Trip> tripList;
	/**
	 * Index in tripList of the trip on screen. Each change to the list is followed by a new lookup
	 * by identity.
	 */
	private int tripIndex;
	/**
	 * Slide directions. addTicketViewForTripHeader compares them ignoring case, while
	 * showTripEvents compares them exactly.
	 */
	protected static final String SLIDE_LEFT = "LEFT";
	protected static final String SLIDE_RIGHT = "RIGHT";
	protected static final String SLIDE_NONE = "NONE";
	private AnimationSet slideLeftAnimation;
	private AnimationSet slideRightAnimation;
	private RotateAnimation rotateAnimation;
	/**
	 * Starts at 0, so the first heartbeat in the events state always refreshes the notes.
	 */
	private long lastDisruptionUpdate;
	private ScaleAnimation shrinkAnimation;
	private ScaleAnimation growAnimation;
	private AnimationSet downAnim;
	private MenuItem dateTimeMenuItem;
	/**
	 * The trip on screen at the moment earlier or later trips were requested.
	 * onTripRequestFinished finds it again by identity, because trips inserted in front of it move
	 * its index.
	 */
	private Trip currentTrip;

	/**
	 * With this constructor no controller is set; onCreateView falls back to the activity's static
	 * controller.
	 */
	public TripDetailsFragment() {
		super();
		this.sectionTag = TAB_TAG;
	}
	
	public TripDetailsFragment(MdvFragment.AppFragmentController controller) {
		super(controller);
		this.sectionTag = TAB_TAG;
	}

    /**
     * Builds a horizontal panel and lets the configured Ticketing_Customizer fill it for the trip.
     * The panel is added to contentList only when the customizer returns true. It then slides in
     * the same way as the event views below it.
     */
    protected void addTicketViewForTripHeader(final Trip trip, final String slideDir) {
        LinearLayout ticketPanel = new LinearLayout(getActivity());
        ticketPanel.setOrientation(LinearLayout.HORIZONTAL);
        ticketPanel.setLayoutParams(new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT));
        ticketPanel.setPadding(20, 20, 20, 20);

        // Reads "SelectedTrip" again at click time instead of using the trip parameter. The old
        // "Tickets" value is cleared first so that only this trip's tickets are shown.
        View.OnClickListener ticketClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalDataManager.getInstance().removeGlobalValue("Tickets");
                Trip currentTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
                GlobalDataManager.getInstance().saveGlobalValue("Tickets", currentTrip.getTickets());
                showTicketList();
            }
        };
        
        // Works like the plain ticket click, and also stores the customizer's most important
        // ticket under the one-click purchase key before opening the list.
        View.OnClickListener ticketPurchaseClickListener = new View.OnClickListener() {
        	private void gotToTicketList() {
                GlobalDataManager.getInstance().removeGlobalValue("Tickets");
                Trip currentTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
                GlobalDataManager.getInstance().saveGlobalValue("Tickets", currentTrip.getTickets());
                Ticket mostImportantTicket = AppConfig.getInstance().Ticketing_Customizer.getMostImportantTicket(currentTrip);
                GlobalDataManager.getInstance().saveGlobalValue("TabbedTicketingActivity.OneClickPurchase",
                		mostImportantTicket);
                showTicketList(); 
        	}
            @Override
            public void onClick(View v) {
                // When the warning is configured, only the dialog's OK button goes on to the
                // ticket list. Dismissing the dialog does nothing.
                if (AppConfig.getInstance().Ticket_ShowOneClickWarningDialog) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(I18n.get("Tickets.OneClickPurchaseWarning"));
                    alert.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							gotToTicketList();
						}
					});
                    alert.create().show();
                }
                else {
                	gotToTicketList();
                }
            }
        };

        // The customizer decides whether there is anything to show. With no ticket summary,
        // contentList starts directly with the event views.
        if (AppConfig.getInstance().Ticketing_Customizer.fillTicketSummaryViewForTrip(getActivity(), trip, ticketPanel, ticketClickListener,
        		ticketPurchaseClickListener)) {
            contentList.addView(ticketPanel);
            if (slideDir.equalsIgnoreCase(SLIDE_LEFT)) ticketPanel.startAnimation(slideLeftAnimation);
            else if (slideDir.equalsIgnoreCase(SLIDE_RIGHT)) ticketPanel.startAnimation(slideRightAnimation);
        }
    }

	/**
	 * Clears any old via point and marks the via row visible, then returns to the overview.
	 * showHeader, showHint and showTripEvents read "ViaVisible" to show the via header.
	 */
	protected void addVia() {
		GlobalDataManager.getInstance().removeGlobalValue("Via");
		GlobalDataManager.getInstance().saveGlobalValue("ViaVisible", true);
		showTripOverview();
	}
	
	/**
	 * runOnUiThread runs the action at once when it is called on the UI thread. Inside
	 * showTripEvents' UI runnable, the list is therefore empty before the new views are added.
	 */
	protected void clearContent() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				contentList.removeAllViews();				
			}
		});		
	}
	
	@Override
	public void closeSoftKeyboard() {
		// Any exception is swallowed, for example a missing activity or root view, so hiding the
		// keyboard never breaks the caller. The input actions are shown again after the keyboard
		// closes.
		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			originInput.setActionShown(true);
			originInput.postInvalidate();
			destinationInput.setActionShown(true);
			destinationInput.postInvalidate();
		}
		catch (Exception ex) {				
		}
	}

	/**
	 * Uses the first "SM" link of the stop and joins it to the configured base URL. URLs that end
	 * in .html or .htm open in a zoomable HTML page; any other URL is treated as a PDF, which is
	 * fetched into the app's external "pdf" directory. A joined URL without "://" gets an error
	 * toast instead.
	 */
	private void downloadStopMap(Odv odv) {
		/*
		 * Find out, what stopmap to show 
		 */
		Link sm = null;
		for (Link link : odv.getLinks()) {
			if (link.getType().equals("SM")) {
				sm = link;
				break;	
			}
		}
		
		/*
		 * Show stopmap 
		 */
		if (sm != null) {
			String fileDir = sm.getUrl();				
			
			String url = AppConfig.getInstance().Map_StopMapBaseURL + fileDir;
			if (url.indexOf("://") == -1) {
				Toast.makeText(getActivity(), I18n.get("StopMap.Error"), Toast.LENGTH_LONG).show();
			}
			else {					
				Command cmd;
				if (url.endsWith(".html") || url.endsWith(".htm")) {

					cmd = new Command("SHOW_LOWER_PAGE");
					HtmlViewerFragment htmlFragment = new HtmlViewerFragment();
					htmlFragment.setUrl(url);
					htmlFragment.setSupportZoom(true);
					htmlFragment.setBackAction(HtmlViewerFragment.BackAction.GOBACK);
					cmd.setParameter("PARAMETER_PAGE", htmlFragment);											
				}
				else {
					cmd = new Command("SHOW_LOWER_PAGE");
					File baseDir = new File(getActivity().getExternalFilesDir(null), "pdf");					
					PdfViewerFragment pdf = new PdfViewerFragment(getAppFragmentController(), baseDir, AppConfig.getInstance().Map_StopMapBaseURL, odv.getFullName());
					pdf.setFilenameToLoad(fileDir);
					cmd.setParameter("PARAMETER_PAGE", pdf);										
				}
				
				// Both branches send the same "SHOW_LOWER_PAGE" command and differ only in the
				// page they attach.
				getAppFragmentController().onCommandTriggered(this, cmd);		
			}
		}
	}

	/**
	 * Linear scan that compares each TripEventView's event with equals and returns -1 when none
	 * matches. The index counts every child, including the ticket panel, so it can be used
	 * directly with getChildAt and addView on contentList.
	 */
	private int findTripEventViewIndex(TripEvent tripEvent) {
		int childCount = contentList.getChildCount();
		for (int i=0;  i < childCount; i++) {
			View child = contentList.getChildAt(i);
			if (child instanceof TripEventView) {
				TripEventView tev = (TripEventView)child;
				if (tev.getTripEvent().equals(tripEvent)) return i;			
			}			
		}
		return -1;
	}

	/**
	 * Returns an empty list or a list with one via point. The dwell time defaults to 0 when
	 * "ViaDwellTime" is not set.
	 */
	protected List<ViaPoint> getViaList() {
		List<ViaPoint> vias = new ArrayList<ViaPoint>();
		if (GlobalDataManager.getInstance().hasGlobalValue("Via")) {
			ViaPoint via = new ViaPoint((Odv)GlobalDataManager.getInstance().getGlobalValue("Via"));
			
			int dwellTime = 0;
			if (GlobalDataManager.getInstance().hasGlobalValue("ViaDwellTime")) dwellTime = (Integer)GlobalDataManager.getInstance().getGlobalValue("ViaDwellTime");			
			via.setInterchangeDuration(dwellTime);
			
			vias.add(via);
		}
		return vias;
	}

	/**
	 * Consumes the back step only while trip events are shown, sending the user to the overview.
	 * In any other state it returns false, so the caller handles back itself.
	 */
	@Override
	public boolean goToPreviousState() {
		boolean ret = false;
		if (state.equals(STATE_SHOW_TRIP_EVENTS)) {
			ret = true;
			showTripOverview();			
		}
		return ret;
	}
	
	/**
	 * Dispatches on the command strings built in setTripEventClickListener; a new entry there
	 * needs a matching branch here. Unknown commands are ignored.
	 */
	protected void handleTripEventCommand(final TripEventView tev, String chosenCommand) {
		if (chosenCommand.equals("ShowOnMap")) {				
			showOnMap(tev.getTripEvent().getLocation(), true);
		}
		else if (chosenCommand.equals("ShowTickets")) {
			GlobalDataManager.getInstance().removeGlobalValue("Tickets");
			GlobalDataManager.getInstance().saveGlobalValue("Tickets", tev.getTripEvent().getTickets());
			showTicketList();
		}
		else if (chosenCommand.equals("ShowHints")) {
			GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions", tev.getTripEvent().getNotes());
			GlobalDataManager.getInstance().saveGlobalValue("SelectedReports", tev.getTripEvent().getReports());
			GlobalDataManager.getInstance().saveGlobalValue("SelectedBookingInfo", tev.getTripEvent().getBookingInfo());
			
			// Builds a Line from only the event's line name and transport mode, for the disruption
			// list, which reads "SelectedLine". A missing name becomes an empty string, and is
			// replaced by the translated "Mot_" text when the I18n check passes.
			Line dummy = new Line();
			dummy.setName(tev.getTripEvent().getLineName());
			dummy.setMotType(tev.getTripEvent().getMot());
			if (dummy.getName() == null) {
				dummy.setName("");
				if (I18n.has(I18n.get("Mot_" + dummy.getMotType()))) {
					dummy.setName(I18n.get("Mot_" + dummy.getMotType()));
				}					
			}
			GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", dummy);
			
			Intent intent = new Intent(getActivity().getApplicationContext(), DisruptionList.class);
			getActivity().startActivity(intent);	
		}
		else if (chosenCommand.equals("CreateReport")) {
			// The report screen receives the line, including its destination, and the event's
			// location as "SelectedOdv".
			Line line = new Line();
			line.setName(tev.getTripEvent().getLineName());
			line.setMotType(tev.getTripEvent().getMot());
			line.setDestination(tev.getTripEvent().getTowardsText());
			GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
			GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", tev.getTripEvent().getLocation());
			
			Intent intent = new Intent(getActivity().getApplicationContext(), CreateDisruptionReport.class);
			getActivity().startActivity(intent);	
		}		
		else if (chosenCommand.equals("ShowChildren")) {				
			showChildTripEvents(tev);				
		}
		else if (chosenCommand.equals("HideChildren")) {
			hideChildTripEvent(tev);				
		}
		else if (chosenCommand.equals("ShowLineInfo")) {
			// The line name is used as the line number too. The stack is not cleared, so going
			// back from the lines page returns here.
			Line line = new Line();
			line.setName(tev.getTripEvent().getLineName());
			line.setNumber(tev.getTripEvent().getLineName());
			line.setMotType(tev.getTripEvent().getMot());
			line.setDestination(tev.getTripEvent().getTowardsText());
			line.setFromEfaID(tev.getTripEvent().getLineID());
			GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
			Command cmd = new Command("SHOW_PAGE");
			cmd.setParameter("PARAMETER_PAGE_TAG", "lines");
			cmd.setParameter("PARAMETER_CLEAR_STACK", false);
			getAppFragmentController().onCommandTriggered(this, cmd);
		}
		else if (chosenCommand.equals("ShiftPartialTripEarlier")) {
			// The partial trip index comes from the event and is applied to the trip currently
			// shown, tripList.get(tripIndex).
			int ptIndex = tev.getTripEvent().getPartialTripIndex();
			Trip trip = tripList.get(tripIndex);
			final PartialTrip pt = trip.getPartialTrip(ptIndex);
			shiftPartialTripEarlier(trip, pt);
		}
		else if (chosenCommand.equals("ShiftPartialTripLater")) {
			int ptIndex = tev.getTripEvent().getPartialTripIndex();
			Trip trip = tripList.get(tripIndex);
			final PartialTrip pt = trip.getPartialTrip(ptIndex);
			shiftPartialTripLater(trip, pt);
		}
		else if (chosenCommand.equals("ShowImage")) {
			final Dialog dialog = new Dialog(getActivity());				
			dialog.setContentView(R.layout.turn_instruction_dialog);
			// Needs the event to have a parent event, whose action name gives the dialog title.
			// The body shows plain text for PLAIN_TEXT actions and a translated action text for
			// every other action.
			String parentAction = I18n.get("TripAction." + tev.getTripEvent().getParentEvent().getActionName());
			dialog.setTitle(parentAction);
			TextView text = (TextView) dialog.findViewById(R.id.turn_instruction_text);
			if (tev.getTripEvent().getAction() == TripEvent.Action.PLAIN_TEXT) text.setText(tev.getTripEvent().getAdditionalText());
			else text.setText(I18n.get("TipAction." + tev.getTripEvent().getActionName()));
			ImageView view = (ImageView) dialog.findViewById(R.id.turn_instruction_image);
					
			dialog.show();				
		}
		else if (chosenCommand.equals("CalculateTripWithoutLine")) {
			showTripOverviewWithoutLine(tev.getTripEvent().getLineID());
		}
		else if (chosenCommand.equals("DownloadTimetable")) {			
			
			// For the "TTB" type the timetable is fetched with a request. The response opens a PDF
			// page built from the returned link and cookie, and the local file is deleted when
			// that page is left. The page switch is posted to the UI thread; an aborted request
			// hides the progress dialog and shows a connection error toast.
			if(AppConfig.getInstance().TimetableRequest_Type.equalsIgnoreCase("TTB")) {
				showProgressDialog();
				TimetableRequest request = new TimetableRequest(new IHttpListener() {							
					@Override
					public void onResponseReceived(HttpRequest request) {
						if (request instanceof TimetableRequest) {
							hideProgressDialog();
							TimetableRequest ttb = (TimetableRequest) request;
							File baseDir = new File(getActivity().getExternalFilesDir(null), "pdf");
							final PdfViewerFragment pdf = new PdfViewerFragment(getAppFragmentController(), baseDir, null, null);								
							pdf.setFilenameToLoad(ttb.getTimetableLink(), ttb.getCookie());
							pdf.setDeleteLocalFileUponExit(true);
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {	
									Command cmd = new Command("SHOW_LOWER_PAGE");
									cmd.setParameter("PARAMETER_PAGE", pdf);
									getAppFragmentController().onCommandTriggered(TripDetailsFragment.this, cmd);
								}
							});								
						}							
					}						
					@Override
					public void onContentUpdate(HttpRequest request) {
					}
					
					@Override
					public void onAborted(HttpRequest request) {
						hideProgressDialog();
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity().getApplicationContext(), I18n.get("Error_NoConnectionToServer.Description"), Toast.LENGTH_LONG).show();
							}
						});
					}
				});
				// The request's Line carries only the line id.
				Line line = new Line();
				line.setId(tev.getTripEvent().getLineID());
				request.setLine(line);

				request.start();
			}
			else if (AppConfig.getInstance().TimetableRequest_Type.equalsIgnoreCase("table")) {
				// For the "table" type the line name is looked up in the bundled timetable map and
				// the URL is opened by any app that handles ACTION_VIEW. The click listener offers
				// this only when the map contains the name.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(TimetableXmlMap.getInstance(getActivity()).getTimetableMap().get(tev.getTripEvent().getLineName())));
				startActivity(i);
			}
			
		}
		else if (chosenCommand.equals("DownloadStopMap")) {			
			downloadStopMap(tev.getTripEvent().getLocation());
		}		
	}

	/**
	 * If the tapped view is itself a child (no children of its own but a parent event), the
	 * parent's event and view are used instead. Child views are then found one at a time by event
	 * equality and removed, and the parent gets its separator back.
	 */
	protected void hideChildTripEvent(TripEventView tev) {
		TripEvent te = tev.getTripEvent();
		
		/*
		 * Special case: hide child events from a parent-event
		 */
		if (te.hasChildEvents() || te.getParentEvent() == null) {
			// ok - normal case
		}
		else {
			// special case: hide children for parent of tev 
			te = te.getParentEvent();
			
			int viewIx = findTripEventViewIndex(te);
			tev = (TripEventView)contentList.getChildAt(viewIx);
		}
		
		if (te.getChildEvents().size() > 0) {
			for (int j=te.getChildEvents().size() - 1; j >= 0; j--) {		
				int ix = findTripEventViewIndex(te.getChildEvents().get(j));
				TripEventView childView = (TripEventView) contentList.getChildAt(ix);
				contentList.removeView(childView);
			}
			tev.setChildEventsShown(false);
			tev.setShowSeparator(true);
		}
	}	

	/**
	 * Hides the trip and via headers on top of what the base class hides.
	 */
	@Override
	public void hideHeader() {
		super.hideHeader();
		header.setVisibility(View.GONE);
		viaHeader.setVisibility(View.GONE);
	}
	
	/**
	 * A dismiss that throws, for example after the window is gone, is ignored. The reference is
	 * kept, and the next showProgressDialog replaces it.
	 */
	@Override
	protected void hideProgressDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();				
			} catch (Exception e) {
				// dismissing may fail, this is ignored
			}
		}
	}
	
	/**
	 * Slide animations move a view from one full width to the right (slideRight) or to the left
	 * (slideLeft) back into place over 500 ms. growAnimation scales a view's height from 0 to full
	 * over 300 ms. The down set moves a view 75 px down while fading it out.
	 */
	protected void initAnimations() {
		slideRightAnimation = new AnimationSet(true);
		Animation animation = new TranslateAnimation ( TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		slideRightAnimation.addAnimation(animation);
		
		slideLeftAnimation = new AnimationSet(true);
		animation = new TranslateAnimation ( TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		slideLeftAnimation.addAnimation(animation);
		
		rotateAnimation = new RotateAnimation(0, 360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(1);
		rotateAnimation.setRepeatCount(0);
		rotateAnimation.setInterpolator(new LinearInterpolator());

		
		shrinkAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
		shrinkAnimation.setDuration(300);
		
		growAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
		growAnimation.setDuration(300);

		
		Animation up = new TranslateAnimation(0, 0, 0, -75 );
		up.setDuration(300);
		up.setAnimationListener( new Animation.AnimationListener() {
            public void onAnimationStart( Animation animation ) {}
            public void onAnimationRepeat( Animation animation ) {}
            public void onAnimationEnd( Animation animation ) {
                          
            }
        });
        Animation down = new TranslateAnimation(0, 0, 0, 75);
        down.setDuration(300);
        down.setAnimationListener( new Animation.AnimationListener() {
            public void onAnimationStart( Animation animation ) {}
            public void onAnimationRepeat( Animation animation ) {}
            public void onAnimationEnd( Animation animation ) {
                
            }
        });
       
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(300);
        
        downAnim = new AnimationSet(false);
        downAnim.addAnimation(down);
        downAnim.addAnimation(fadeOut);
	}

	/**
	 * Joins two trips around the shifted partial trip. The result is written into the current trip
	 * object: the first part when shifting later, the second part when shifting earlier. Shift
	 * later, current legs A,B,C, new legs B2,C2 where B2 starts where B starts: the first part
	 * keeps [A] (cutoff 1), the second part adds from index 0, giving A,B2,C2. Shift earlier, new
	 * legs A2,B2 where B2 ends where B ends: the first part keeps [A2,B2] (cutoff 2), the current
	 * trip adds from after B, giving A2,B2,C.
	 */
	protected void mergeAndReplaceTrip(Trip firstTripPart, Trip secondTripPart, PartialTrip shiftedPT, boolean shiftLater) {
		List<PartialTrip> newPartialTrips = new ArrayList<PartialTrip>();
		int count = 0, cutoffIndex = 0; 
		
		// add partial trips until we come around the shifted partial trip
		count = 0;
		// The match is tested on the origin when shifting later and on the destination when
		// shifting earlier. If nothing matches, nothing is taken from this part.
		while (count < firstTripPart.getPartialTripCount()) {
			PartialTrip pt = firstTripPart.getPartialTrip(count);
			if ((shiftLater && pt.getOrigin().equalsForEFA(shiftedPT.getOrigin())) ||
			    (!shiftLater && pt.getDestination().equalsForEFA(shiftedPT.getDestination()))) {
				if (shiftLater) cutoffIndex = count;
				else cutoffIndex = count + 1;
				for (int i=0; i < cutoffIndex; i++) {
					newPartialTrips.add(firstTripPart.getPartialTrip(i));
				}
				break;
			}
			count++;
		}
		
		// now continue adding from the other part of the trip
		count = 0;
		while (count < secondTripPart.getPartialTripCount()) {
			PartialTrip pt = secondTripPart.getPartialTrip(count);
			if ((shiftLater && pt.getOrigin().equalsForEFA(shiftedPT.getOrigin())) ||
				(!shiftLater && pt.getDestination().equalsForEFA(shiftedPT.getDestination()))) {
				int startIndex;
				if (shiftLater) startIndex = count;
				else startIndex = count + 1;
				for (int i=startIndex; i < secondTripPart.getPartialTripCount(); i++) {
					newPartialTrips.add(secondTripPart.getPartialTrip(i));
				}				
				break;
			}
			count++;
		}		
		
		Trip t;
		if (shiftLater) t = firstTripPart;
		else t = secondTripPart;
		t.setPartialTrips(newPartialTrips);
		// tripIndex is looked up again by identity after the reorder.
		tripList.remove(t);
		// Reinserting moves the changed trip to its sorted place, because its times may now
		// differ.
		addTripToListOrdered(t, tripList, false);
		for (int i = 0; i < tripList.size(); i++) {
			if (tripList.get(i) == t) {
				tripIndex = i;
				break;
			}
		}
		// Redraws without a slide, because the same trip slot was replaced.
		showTripEvents(t, SLIDE_NONE);
	}
	
	/**
	 * Wires all views and listeners. initAnimations runs here, before onResume calls
	 * showTripEvents, which starts those animations.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Needed when the fragment was made with the no-arg constructor.
		if (getAppFragmentController() == null) setAppFragmentController(com.ixvatro.MdvCompanion.Companion3SidebarActivity.appFragmentController);
		rootView = (LinearLayout)inflater.inflate(R.layout.fragment_trip_details, null);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(5, 5, 5, 5);
		
		scrollView = (ScrollView)rootView.findViewById(R.id.scroll_view);
		scrollContent = (LinearLayout)rootView.findViewById(R.id.scroll_content);
		contentList = (LinearLayout)rootView.findViewById(R.id.content_list);		
		
		header = (LinearLayout)rootView.findViewById(R.id.trip_header);
		viaHeader = (LinearLayout)rootView.findViewById(R.id.via_header);
		
		// set up "hints" below the trip events
		createChangedSettingsLayout();
		
		/*
		 * Initialize action bar items
		 */
		returnTripAction = (ImageButton)rootView.findViewById(R.id.return_trip_button);
		returnTripAction.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Swaps the global origin and destination, then recalculates in the overview.
				StateManager.getInstance().trackEvent("TripFragment", "Buttons", "ReturnTrip", 1);

				Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
				Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
				GlobalDataManager.getInstance().saveGlobalValue("Origin", destination);
				GlobalDataManager.getInstance().saveGlobalValue("Destination", origin);
				showTripOverview();
				
			}
		});
		
		createDisruptionAction = new ImageButton(getActivity().getApplicationContext());
		createDisruptionAction.setImageResource(R.drawable.compose);
		createDisruptionAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity().getApplicationContext(), CreateDisruptionReport.class);
				getActivity().startActivity(intent);	
			}
		});
		
		dateTimeAction = new DateTimeActionBarView(getActivity().getApplicationContext());
		dateTimeAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {								
				Command cmd = new Command("COMMAND_SHOW_DATE_TIME_DIALOG");
				getAppFragmentController().onCommandTriggered(TripDetailsFragment.this, cmd);
			}
		});		

		// setUpHeader looks inputs up in rootView, so it must run after the inflate above.
		setUpHeader();
		
		/*
		 * Initialize header for trip events fragment
		 */
		tripEventHeader = (LinearLayout)rootView.findViewById(R.id.trip_event_list_header);
		tripSummaryView = (TripDetailHeaderView)tripEventHeader.findViewById(R.id.trip_summary);
		nextTripView = (ImageView)tripEventHeader.findViewById(R.id.next_trip);
		nextTripView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showNextTrip();			
			}
		});
		prevTripView = (ImageView)tripEventHeader.findViewById(R.id.previous_trip);
		prevTripView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showPeviousTrip();			
			}
		});
		hintView = (LinearLayout)rootView.findViewById(R.id.hint_view); 
		hintText = (TextView)rootView.findViewById(R.id.hint_text);
		hintImage = (ImageView) rootView.findViewById(R.id.hint_image);
		hintCustomView = (LinearLayout) rootView.findViewById(R.id.hint_custom_view);
		
		// A value of -1 keeps TripView's default. Any other value changes the static limit for
		// every TripView.
		int maxMotDescriptionLength = AppConfig.getInstance().TripCalculation_TripOverviewMotCharacterNum;
		if (maxMotDescriptionLength != -1) TripView.MAX_MOT_DESCRIPTION_LENGTH = maxMotDescriptionLength;

		initAnimations();
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	

	/**
	 * Progress is redrawn on every heartbeat, but notes are refreshed at most once per 60000 ms
	 * while events are shown.
	 */
	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {		
		if (state.equals(STATE_SHOW_TRIP_EVENTS)) updateTripProgress();
		if (state.equals(STATE_SHOW_TRIP_EVENTS) && System.currentTimeMillis() - lastDisruptionUpdate > 60000) { 
			GlobalDataManager.getInstance().refreshNotes(); // refresh disruptions periodically
			lastDisruptionUpdate = System.currentTimeMillis();
		}
	}
	
	/**
	 * Centers the maximized map on the selected trip's origin, without the flag that showOnMap
	 * receives as true for single events.
	 */
	@Override
	public void onMapMaximized(MapBarController controller) {
		if (state == STATE_SHOW_TRIP_EVENTS) {		
			Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
			if (trip != null) showOnMap(trip.getOrigin(), false);			
		}
	}
	
	@Override
	public void onMapMinimized(MapBarController controller) {
		
	}
	
	@Override
	public void onNewCurrentOdv(Odv current) {
		
	}
	
	/**
	 * Checks every partial trip of the selected trip against the note. Each matching leg shows its
	 * own alternative-trip dialog and redraws the events, so a note that matches two legs shows
	 * two dialogs.
	 */
	@Override
	public void onNewNote(Note note) {
		if (state.equals(STATE_SHOW_TRIP_EVENTS)) {
			Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
			if (trip != null) {
				for (PartialTrip pt : trip.getPartialTrips()) {					
					if (note.isLineConcerned(pt.getLineName(), pt.getTowardsText())) {
						String label = I18n.get("NewNoteThreatensYourTrip");
						label = label.replaceAll("<lineName>", pt.getLineName());
						label = label.replaceAll("<noteContent>", note.getHeader());
						showCalculateAlternativeTripDialog(label, pt.getLineID());
						showTripEvents(trip, SLIDE_RIGHT);
					}
				}
			}
		}
	}
		
	/**
	 * Reacts only while the trip is near. The window runs from 20 minutes (1,200,000 ms) before
	 * the realtime departure to 20 minutes after the realtime arrival. A trip leaving at 10:00 and
	 * arriving at 10:40 reacts to reports from 09:40 to 11:00.
	 */
	@Override
	public void onNewReport(Report report) {
		if (state.equals(STATE_SHOW_TRIP_EVENTS)) {
			Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
			if (trip != null) {								
				for (PartialTrip pt : trip.getPartialTrips()) {					
					if (report.isLineConcerned(pt.getLineName(), pt.getTowardsText())) {
						long now = System.currentTimeMillis();
						if (trip.getRealtimeDepartureStamp() - 20 * 60000 < now && trip.getRealtimeArrivalStamp() + 20 * 60000 > now) {
							String label = I18n.get("NewReportThreatensYourTrip");
							label = label.replaceAll("<lineName>", pt.getLineName());
							label = label.replaceAll("<towards>", pt.getTowardsText());
							label = label.replaceAll("<reportContent>", I18n.get("CommunityDisruptions." + report.getContent()));
							showCalculateAlternativeTripDialog(label, pt.getLineID());
							// The report is attached to the partial trip before the redraw, so the
							// event views can list it.
							TripResponseHandler.addReports(pt);
							showTripEvents(trip, SLIDE_RIGHT);
						}
					}
				}
			}
		}		
		
	}
	
	/**
	 * The meaning of each new trip depends on tripCalculationMode. In the shift modes,
	 * non-individual-transport trips are merged into the current trip, and the progress dialog is
	 * hidden even when the trip is skipped. In any other mode the trip is only inserted in time
	 * order, and onTripRequestFinished steps to it later.
	 */
	@Override
	public void onNewTrip(Trip trip) {
		if (tripCalculationMode.equals("shiftEarlier")) {
			if (!trip.isIndividualTransportTrip()) {
				Trip current = tripList.get(tripIndex);
				PartialTrip shiftedPT = (PartialTrip)GlobalDataManager.getInstance().getGlobalValue("ShiftedPartialTrip");
				mergeAndReplaceTrip(trip, current, shiftedPT, false);	
			}
			hideProgressDialog();
		}
		else if (tripCalculationMode.equals("shiftLater")) {
			if (!trip.isIndividualTransportTrip()) {
				Trip current = tripList.get(tripIndex);
				PartialTrip shiftedPT = (PartialTrip)GlobalDataManager.getInstance().getGlobalValue("ShiftedPartialTrip");
				mergeAndReplaceTrip(current, trip, shiftedPT, true);	
			}
			hideProgressDialog();
		}
		else {
			addTripToListOrdered(trip, tripList, true);
		}
	}
	
	/**
	 * The checks run one after another, not as else-if. Reset, onward trip and add via leave
	 * handled false, so the base class also sees those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		if (item.getItemId() == android.R.id.home) {					
			showTripOverview();
			handled = true;
		}
		
		if (item.getItemId() == MENU_RESET_TRIP_SCREEN) {			
			resetInput();		
		}
		
		if (item.getItemId() == MENU_REFRESH) {	
			// Sets the recalculation flag as the string "true" before the overview is requested.
			GlobalDataManager.getInstance().saveGlobalValue("ForceRecalculation", "true");
			showTripOverview();
			handled = true;
		}		
		
		if (item.getItemId() == MENU_SHARE_TRIPS) {	
			// Translated provider labels are shown, and the raw labels are used as commands. The
			// chosen provider gets a one-element list holding the selected trip.
			final SharingManager sharing = new SharingManager(getActivity());
			final ArrayList<ShareableTripProvider> providers = sharing.getSharableTripProviders();
			  
			// create a pretty list of possible share-targets
			ArrayList<String> itemLabels = new ArrayList<String>();
			final ArrayList<String> commands = new ArrayList<String>();
			for (ShareableContentProvider provider : providers) {
	            itemLabels.add(I18n.get(provider.getLabel()));
				commands.add(provider.getLabel());				
			}
			showDialogChoice(I18n.get("ShareHow?"), itemLabels, commands,
				new MdvTabActivity.DialogResponseListener() {					
					@Override
					public void onItemSelected(String chosenCommand) {
						for (ShareableTripProvider provider : providers) {
							if (chosenCommand.equals(provider.getLabel())) {
								Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
								ArrayList<Trip> tripList = new ArrayList<Trip>(); 
								tripList.add(trip);
								provider.setTrips(tripList);
								if (provider.share()) Toast.makeText(getActivity(), "Success", Toast.LENGTH_SHORT).show();
								else Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
								break;
							}
						}							
					}
					
					@Override
					public void onCancel() {
						
					}
				});
			handled = true;
		}
		
		// The host activity must be a Companion3SidebarActivity, or the cast fails.
		if (item.getItemId() == MENU_START_NAVIGATION_MODE) {	
			HermesFragment fragment;
			fragment = new HermesFragment();	
			((Companion3SidebarActivity)getActivity()).showFragment(fragment);	
			handled = true;
		}
		
		if (item.getItemId() == MENU_DATETIME) {							
			Command cmd = new Command("COMMAND_SHOW_DATE_TIME_DIALOG");
			getAppFragmentController().onCommandTriggered(this, cmd);
			handled = true;
		}
		
		// Continues from the old destination: it becomes the origin, and the destination and via
		// are cleared. removeVia then opens the overview.
		if (item.getItemId() == MENU_ONWARD_TRIP) {
			Odv dest = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
			GlobalDataManager.getInstance().saveGlobalValue("Origin", dest);
			GlobalDataManager.getInstance().removeGlobalValue("Destination");
			removeVia();
			showTripOverview();			
		}
		
		if (item.getItemId() == MENU_ADD_VIA) {
			addVia();
		}
		
		if (!handled) handled = super.onOptionsItemSelected(item);	
				
		return handled;
	}
	
	/**
	 * Matches the listener start in onResume under the same config flag.
	 */
	@Override
	public void onPause() {
		super.onPause();		
		if (AppConfig.getInstance().TripEvents_MarkClosestEvent) GlobalDataManager.getInstance().removeLocationListener(this);
	}
	
	/**
	 * Rebuilds the menu each time. Menu ids 0 to 100 are cleared first, so items from earlier
	 * calls or other states do not stay.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		for (int i=100; i >= 0; i--) {
			menu.removeItem(i);
		}
		
		// refresh function
		menu.add(Menu.FIRST, MENU_REFRESH, 1, getString(R.string.refresh)).setIcon(R.drawable.refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);						

		 // reset input fields, but only if they were set before
		Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		// The "New" reset item appears only when at least one of origin or destination is set.
		if (origin != null || destination != null) menu.add(Menu.NONE, MENU_RESET_TRIP_SCREEN, Menu.NONE, I18n.get("New")).setIcon(R.drawable.compose).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
			// via functionality: add further destinations
			if (AppConfig.getInstance().TripCalculation_ViaEnabled && viaHeader.getVisibility() == View.GONE) menu.add(3, MENU_ADD_VIA, 3, I18n.get("AddVia")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);			
			
			// onward trip functionality: continue from destination
			Odv dest = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
			if (AppConfig.getInstance().TripCalculation_OnwardTripEnabled && dest != null) menu.add(3, MENU_ONWARD_TRIP, 3, I18n.get("CalculateOnwardTrip")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			
		// sharing functionality
		if (state.startsWith("TripDetailsFragment.Trips.")) {
			menu.add(3, MENU_SHARE_TRIPS, 3, I18n.get("Share")).setIcon(R.drawable.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		
		// initiate navigation of the route
		if (state.equals(STATE_SHOW_TRIP_EVENTS) && AppConfig.getInstance().HERMES_Support_Enabled) {
			menu.add(2, MENU_START_NAVIGATION_MODE, 2, getString(R.string.hermes_mode)).setIcon(R.drawable.start_navigation_mode).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		// date time functionality (only in trip details)
		dateTimeMenuItem = menu.add(Menu.FIRST, MENU_DATETIME, 3, I18n.get("ChangeDateTime"));
		dateTimeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		refreshDateTimeMenuItem();
	}	
	
	/**
	 * Reloads shared state, because other screens may have changed the list or the selection while
	 * this one was paused. Without a selected trip nothing is redrawn. When there is one, "Trips"
	 * must also be present.
	 */
	@Override
	public void onResume() {
		
		super.onResume();	
		
		refreshHeader();
		refreshDateTimeMenuItem();

		tripHelper = (TripHelper) GlobalDataManager.getInstance().getGlobalValue("TripHelper");
		tripList = (ArrayList<Trip>) GlobalDataManager.getInstance().getGlobalValue("Trips");
		
		Trip selectedTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");		
		if (selectedTrip != null) {
			// Finds the index by identity, so that equal but separate trip objects are not mixed
			// up.
			for (int i = 0; i < tripList.size(); i++)			
				if (tripList.get(i) == selectedTrip) tripIndex = i;			
			showTripEvents(selectedTrip, SLIDE_NONE);			
		}	
		
		// Position updates feed the closest-event marking in updateTripProgress. Long.MAX_VALUE is
		// passed so the listener keeps running until onPause removes it.
		if (AppConfig.getInstance().TripEvents_MarkClosestEvent) GlobalDataManager.getInstance().startLocationListeners(this, Long.MAX_VALUE);		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onTooltipClicked(MapBarController controller, Odv target) {

	}

	@Override
	public void onTripError(int errorCode) {
		hideProgressDialog();
		
	}

	/**
	 * Trips added by a paging request may sit in front of the old trip, so its index is found
	 * again by identity before stepping. Example: at index 0, two earlier trips are inserted,
	 * currentTrip moves to index 2, and showPeviousTrip then shows index 1.
	 */
	@Override
	public void onTripRequestFinished(int errorCode) {
		hideProgressDialog();
		for (int i = 0; i < tripList.size(); i++) {
			if (tripList.get(i) == currentTrip) {
				tripIndex = i;
				break;
			}
		}
		
		if (tripCalculationMode.equals("previous")) showPeviousTrip();
		else if (tripCalculationMode.equals("next")) showNextTrip();
		
	}

	@Override
	public void onUpdatesStopped() {	
		
	}
	
	/**
	 * Asks the input method to show the keyboard for the given view without forcing it.
	 */
	private void openSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Inflates a new action view on every call and shows the stored date and time. A null
	 * "DateTime" shows today's date and "Now". The text says arrival only when
	 * "DepartureOrArrivalTime" is set and is not "dep". With neither value set, it reads as the
	 * translated "Departure" and "Now".
	 */
	protected void refreshDateTimeMenuItem() {
		if (dateTimeMenuItem != null) {
			dateTimeView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.action_item_date_time, null);
			if (dateTimeView != null) {
				dateTimeMenuItem.setActionView(dateTimeView);
				TextView date = (TextView)dateTimeView.findViewById(R.id.date_text);
				TextView time = (TextView)dateTimeView.findViewById(R.id.time_text);
				Long dt = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
				String depOrArr = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
							
				String dateString = DateTimeHelper.getDateString(dt != null ? dt : System.currentTimeMillis(), null);
				date.setText(dateString);
				String timeString = "";
				if (depOrArr != null && !depOrArr.equals("dep")) { 
					timeString += I18n.get("Arrival");
				}
				else {
					timeString += I18n.get("Departure");
				}
				
				if (dt == null) timeString += " " + I18n.get("Now");
				else timeString += " " + DateTimeHelper.getTimeString(dt, null);
				time.setText(timeString);
	
				// Tapping the custom action view takes the same path as the MENU_DATETIME item,
				// because a menu item with an action view does not get the normal selection
				// callback.
				dateTimeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TripDetailsFragment.this.onOptionsItemSelected(dateTimeMenuItem);						
					}
				});
			}
		}
	}
	
	/**
	 * Stores the position at the moment the events were opened. Without a valid fix, a short-lived
	 * listener is started with an argument of 3000 and fills the field later. If updates stop
	 * first, the field is set to -1,-1, the pair that setOriginToCurrentPosition treats as no
	 * position.
	 */
	protected void rememberPositionWhenOpeningTripEvents() {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		if (current.hasValidCoordinates()) positionWhenOpeningTripDetails.setCoords(current.getCoordX(), current.getCoordY());
		else {
			GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {				
				@Override
				public void onUpdatesStopped() {
					positionWhenOpeningTripDetails.setCoords(-1.0, -1.0);
				}				
				@Override
				public void onNewCurrentOdv(Odv current) {
					if (current.hasValidCoordinates()) positionWhenOpeningTripDetails.setCoords(current.getCoordX(), current.getCoordY());
				}
			}, 3000);
		}
	}

	/**
	 * Clears all three via values and returns to the overview. The via header stays hidden because
	 * "ViaVisible" is gone.
	 */
	protected void removeVia() {
		GlobalDataManager.getInstance().removeGlobalValue("Via");
		GlobalDataManager.getInstance().removeGlobalValue("ViaVisible");
		GlobalDataManager.getInstance().removeGlobalValue("ViaDwellTime");
		showTripOverview();		
	}
	
	/**
	 * Sets the basic visibility for every mode; showHint and showTripEvents then switch on only
	 * the parts they need.
	 */
	protected void resetAllViews() {
		header.setVisibility(View.GONE);
		viaHeader.setVisibility(View.GONE);
		scrollView.setVisibility(View.GONE);
		tripEventHeader.setVisibility(View.GONE);
		hintView.setVisibility(View.GONE);
		originInput.setVisibility(View.VISIBLE);
		destinationInput.setVisibility(View.VISIBLE);
		returnTripAction.setVisibility(View.VISIBLE);
		contentList.setVisibility(View.VISIBLE);
	}
	
	protected void resetInput() {
		GlobalDataManager.getInstance().removeGlobalValue("Origin");
		GlobalDataManager.getInstance().removeGlobalValue("Destination");
		GlobalDataManager.getInstance().removeGlobalValue("Via");
		showTripOverview();		
	}
	
	/**
	 * Sets the progress of every TripEventView above targetView and stops at it, leaving the
	 * target unchanged. If the target is not in the list, every event view is set.
	 */
	protected void setAllPredecessorsProgressTo(TripEventView targetView, int progress) {
		for (int i=0; i < contentList.getChildCount(); i++) {
			if (contentList.getChildAt(i) instanceof TripEventView) {
				TripEventView tev = (TripEventView)contentList.getChildAt(i);
				if (tev == targetView) return;
				tev.setProgressOfTripEvent(progress);
			}
		}
	}
	
	/**
	 * A position counts as valid only when neither coordinate is -1.0. The origin is removed in
	 * both cases, and only a valid position also refreshes the header before the overview is
	 * shown.
	 */
	@Override
	protected void setOriginToCurrentPosition() {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		
		boolean isValidPositionAvailable = false;
		if (current != null && current.getCoordX() != -1.0 && current.getCoordY() != -1.0) isValidPositionAvailable = true;
		
		if (isValidPositionAvailable) {
			GlobalDataManager.getInstance().removeGlobalValue("Origin");
			refreshHeader();				
		}
		else GlobalDataManager.getInstance().removeGlobalValue("Origin");
		
		showTripOverview();
	}
	
	/**
	 * Builds two parallel lists, labels and commands, in the order the checks below run. Index i
	 * of one must always match index i of the other, because the choice dialog returns the command
	 * at the chosen label's index.
	 */
	protected void setTripEventClickListener(final TripEventView tev, LinearLayout parentView) {
		tev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ArrayList<String> labels = new ArrayList<String>();
				final ArrayList<String> commands = new ArrayList<String>();
				
				boolean hasTickets = false;
				// Tickets count only when at least one has a fare above 0.
				for (Ticket ticket : tev.getTripEvent().getTickets()) {
					if (ticket.getFare() > 0) {
						hasTickets = true;						
						break;
					}
				}
				
				if (tev.getTripEvent().getLineID() != null) {
					// The first field of the line id picks the network. Networks in the disabled
					// list get no "trip without this line" option.
					String net = tev.getTripEvent().getLineIDFields(0);
					if (!AppConfig.getInstance().TripRequest_DisableRouteAlternativesForNets.contains(net)) {
									
						String lineName = tev.getTripEvent().getDisplayLineName();
						String label = I18n.get("CalculateTripWithoutLine");
						label = label.replaceAll("<lineName>", lineName);
		
						labels.add(label);
						commands.add("CalculateTripWithoutLine");
					}
				}
				
				// create disruption reports
				String userId = ProfileManager.getInstance().getMobileCommunityID();
				// Reports can be created only by a user with a community id, for an event that has
				// both line and location data. The user must also be under 500 distance units from
				// the event, measured from the live position or else from the position saved on
				// opening. With neither position valid, dist stays at Integer.MAX_VALUE and the
				// option is left out.
				if (userId != null && tev.getTripEvent().hasLineInformation() && tev.getTripEvent().hasLocationInformation()) {
					int dist = Integer.MAX_VALUE;
					Odv current = GlobalDataManager.getInstance().getCurrentOdv();
					if (current.hasValidCoordinates()) dist = current.distanceTo(tev.getTripEvent().getLocation());
					else if (positionWhenOpeningTripDetails.hasValidCoordinates()) dist = positionWhenOpeningTripDetails.distanceTo(tev.getTripEvent().getLocation());
					
					if (dist < 500) {						
						labels.add(I18n.get("CreateReport"));
	                    commands.add("CreateReport");
					}
				}
								
				if (hasTickets) {
					labels.add(I18n.get("ShowTickets"));
					commands.add("ShowTickets");
				}
						
                // "ShowHints" is added once when there are notes or reports. Notes are checked
                // first, so both together still give one entry.
                int numNotes = tev.getTripEvent().getNotes() == null ? 0 : tev.getTripEvent().getNotes().size(); 
                boolean hasReports = tev.getTripEvent().getReports() != null && tev.getTripEvent().getReports().size() > 0;
                boolean showNotesShown = false;
                if (numNotes > 0) {
                	labels.add(I18n.get("ShowHints"));
					commands.add("ShowHints");
					showNotesShown = true;
                }
                if (!showNotesShown) {
                	
                	if (hasReports) {
                		labels.add(I18n.get("ShowHints"));
    					commands.add("ShowHints");
                	}
                }

				if (tev.getTripEvent().getLocation() != null && tev.getTripEvent().getLocation().hasValidCoordinates()) {
					labels.add(I18n.get("ShowOnMap"));
					commands.add("ShowOnMap");
				}
				
				if (tev.getTripEvent().getLocation().hasLinkOfType("SM") && AppConfig.getInstance().Map_StopMapBaseURL != null) {
					labels.add(I18n.get("DownloadStopMap"));
					commands.add("DownloadStopMap");
				}
				
				// Offers to expand children only while they are hidden and the event's transport
				// mode is not in the suppress list. The modes are compared as strings. Modes below
				// 96 are labelled as passed stops, and all others as turn instruction details.
				if (tev.getTripEvent().hasChildEvents() && !tev.areChildEventsShown()) {	
					boolean showChildren = true;
					
					String[] mots = AppConfig.getInstance().TripEvents_SupressChildEventsForMOTs;
					if (mots != null) {
						for (String mot : mots) {
							if (mot.equals("" + tev.getTripEvent().getMot())) showChildren = false;
						}
					}
					
					if (showChildren) {
						if (tev.getTripEvent().getMot() < 96) {
							labels.add(I18n.get("ShowPassedStops"));
							commands.add("ShowChildren");
						}
						else {
							labels.add(I18n.get("ShowTurnInstructionDetails"));
							commands.add("ShowChildren");
						}
					}
				}
				
				/*
				 * A tripevent with associated trip child events 
				 * (could also be a parent event). In this case
				 * enable to hide the child events
				 */
				if (tev.getTripEvent().hasChildEvents() && tev.areChildEventsShown() ||
					tev.getTripEvent().hasChildEvents() == false && tev.getTripEvent().getParentEvent() != null) {
					
					if (tev.getTripEvent().getMot() < 96) {
						labels.add(I18n.get("HidePassedStops"));						
					}
					else {
						labels.add(I18n.get("HideTurnInstructionDetails"));
					}
					commands.add("HideChildren");
				}
				
				if (tev.getTripEvent().getImageURL() != null && tev.getTripEvent().getImageURL().length() > 0) {
					labels.add(I18n.get("ShowImage"));
					commands.add("ShowImage");
				}
				
				// Line info needs the config flag and a transport mode from 0 to 96.
				if (AppConfig.getInstance().LineStopSequence_Enabled && tev.getTripEvent().getMot() >= 0 && tev.getTripEvent().getMot() < 97) {
					labels.add(I18n.get("Line.ShowLineInfo"));
					commands.add("ShowLineInfo");
				}
				
				// Timetable download needs the feature enabled, a non-empty line id and a
				// transport mode that is not suppressed. For the "table" type, the line name must
				// also be in the timetable map.
				if (AppConfig.getInstance().TimetableRequest_EnableDownload && tev.getTripEvent().getLineID() != null &&
						tev.getTripEvent().getLineID().length() > 0) {
					boolean enableDownload = true;
					
					if (AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots != null) {
						int[] suppressMots = AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots;
						for(int mot : suppressMots) {
							if(mot == tev.getTripEvent().getMot()) {
								enableDownload = false;
								break;
							}
						}
					}
					
					if(AppConfig.getInstance().TimetableRequest_Type.equalsIgnoreCase("table") &&
							!TimetableXmlMap.getInstance(getActivity()).getTimetableMap().containsKey(tev.getTripEvent().getLineName())) {
						enableDownload = false;
				}
				
					if(enableDownload) {

						labels.add(I18n.get("DownloadTimetable"));
						commands.add("DownloadTimetable");
					}
				}
				
				// Shifting works on the partial trip that holds this event. Earlier is offered
				// when a non-individual-transport leg follows it, and later when one comes before
				// it. Example legs walk, bus, train, walk with the event on the bus (index 1): the
				// train follows, so earlier is offered; only a walk comes before, so later is not.
				if (AppConfig.getInstance().TripCalculation_ShiftTripEnabled && !tev.getTripEvent().isITEvent()) {
					int ptIndex = tev.getTripEvent().getPartialTripIndex();
					Trip trip = tripList.get(tripIndex);
					
					boolean hasPTAfterThisOne = false;
					for (int i=ptIndex+1; i < trip.getPartialTripCount(); i++) {
						if (!trip.getPartialTrip(i).isIndividualTransport()) hasPTAfterThisOne = true;
					}
					if (hasPTAfterThisOne && tev.getTripEvent().getPartialTripIndex() != -1) {
						labels.add(I18n.get("ShiftPartialTripEarlier"));
						commands.add("ShiftPartialTripEarlier");
					}
					
					boolean hasPTBeforeThisOne = false;
					for (int i=0; i < ptIndex; i++) {
						if (!trip.getPartialTrip(i).isIndividualTransport()) hasPTBeforeThisOne = true;
					}
					if (hasPTBeforeThisOne && tev.getTripEvent().getPartialTripIndex() != -1) {
						labels.add(I18n.get("ShiftPartialTripLater"));
						commands.add("ShiftPartialTripLater");
					}
				}
				
				// show dialog
				String lineName = tev.getTripEvent().getLongLineName();
				String title = "";
				// A translated template fills <lineName> and <fullName>. Without a line name the
				// placeholder is removed and every comma in the template is dropped with it.
				// Without the template, the title is built as line name, the translated "near",
				// and the location text.
				if (I18n.has("ContextMenuTitle")) {
					String contextMenuTitleTemplate = I18n.get("ContextMenuTitle");
					if (contextMenuTitleTemplate.contains("<lineName>") && lineName != null && lineName.length() > 0) {
						contextMenuTitleTemplate = contextMenuTitleTemplate.replaceAll("<lineName>", lineName);
					}
					else {
						contextMenuTitleTemplate = contextMenuTitleTemplate.replaceAll("<lineName>", "");
						contextMenuTitleTemplate = contextMenuTitleTemplate.replaceAll(",", "");
					}
					
					if (contextMenuTitleTemplate.contains("<fullName>") && tev.getTripEvent().getLocation() != null && 
							tev.getTripEvent().getLocation().hasValidCoordinates()) {						
							contextMenuTitleTemplate = contextMenuTitleTemplate.replaceAll("<fullName>", tev.getTripEvent().getLocation().getFullNameWithoutPlatform());
					}
					title += contextMenuTitleTemplate;
				}
				else {
					if (lineName != null && lineName.length() > 0) {
						title += lineName + " ";
					}
					if (tev.getTripEvent().getLocation() != null && tev.getTripEvent().getLocation().hasValidCoordinates()) {
						if (lineName != null && lineName.length() > 0) title += I18n.get("near") + " ";
						title += tev.getTripEvent().getLocationText();
					}
				}
				showDialogChoice(title, labels, commands, new MdvTabActivity.DialogResponseListener() {							
					@Override
					public void onItemSelected(String chosenCommand) {
						handleTripEventCommand(tev, chosenCommand);								
					}
					
					@Override
					public void onCancel() {									
					}
				});	
			}
		});
	}
	
	/**
	 * Touch listeners react on ACTION_DOWN and open the suggestion screens. They return false, so
	 * the edit texts still get the touch. The origin field's action icon sets the origin to the
	 * current position.
	 */
	protected void setUpHeader() {
		originInput = (ExtendedEditText)rootView.findViewById(R.id.origin_input);

		originInput.setAction(R.drawable.my_location, new Runnable() {
			@Override
			public void run() {
				setOriginToCurrentPosition();
			}
		});	
		originInput.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) showOdvSuggestFragmentOrigin();				
				return false;
			}			
		});
		
		destinationInput = (ExtendedEditText)rootView.findViewById(R.id.destination_input);
		
		destinationInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) showOdvSuggestFragmentDestination();				
				return false;
			}			
		});
		
		viaInput = (ExtendedEditText)rootView.findViewById(R.id.via_input);
		viaInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showOdvSuggestFragmentVia();
				}
				return false;
			}			
		});

		removeViaButton = (ImageButton)rootView.findViewById(R.id.remove_via_button);
		removeViaButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				removeVia();
			}
		});
		
		refreshHeader();
		
	}
	
	/**
	 * The mode and "ShiftedPartialTrip" are stored before the request because onNewTrip reads both
	 * when the answer arrives.
	 */
	protected void shiftPartialTripEarlier(Trip trip, PartialTrip pt) {
		showProgressDialog();
		tripCalculationMode = "shiftEarlier";
		GlobalDataManager.getInstance().saveGlobalValue("ShiftedPartialTrip", pt);
		tripHelper.setListener(this);
		tripHelper.requestShiftedTripEarlier(trip, pt);
	}

	/**
	 * Same order of steps as shiftPartialTripEarlier, but onNewTrip merges with the current trip
	 * as the first part.
	 */
	protected void shiftPartialTripLater(Trip trip, PartialTrip pt) {
		showProgressDialog();
		tripCalculationMode = "shiftLater";
		GlobalDataManager.getInstance().saveGlobalValue("ShiftedPartialTrip", pt);
		tripHelper.setListener(this);
		tripHelper.requestShiftedTripLater(trip, pt);
	}
	
	/**
	 * Posted to the UI thread, because note and report callbacks call it. The labels and runnables
	 * are parallel lists, and both actions dismiss the dialog.
	 */
	protected void showCalculateAlternativeTripDialog(final String label, final String lineID) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(getActivity());
				
				final ArrayList<String> actionLabels = new ArrayList<String>();
				final ArrayList<Runnable> actions = new ArrayList<Runnable>();
									
				
				actionLabels.add(I18n.get("CalculateAlternativeTrip"));
				actions.add(new Runnable() {							
					@Override
					public void run() {
						dialog.dismiss();
						showTripOverviewWithoutLine(lineID);
					}
				});
				
				actionLabels.add(I18n.get("Ignore"));						
				actions.add(new Runnable() {							
					@Override
					public void run() {
						dialog.dismiss();
					}
				});			
				View v = ErrorAssistant.generateErrorAssistantDialog(getActivity(), I18n.get("Warning"), label, actionLabels, actions);
				
				dialog.setContentView(v);
				dialog.show();
			}
		});		
	}

	/**
	 * Inserts the child views directly after the parent, at index ix + 1 + j, so they keep their
	 * order. Only the last child draws a separator, and the parent's separator is turned off so
	 * the group looks joined. Each child gets its own click listener.
	 */
	protected void showChildTripEvents(TripEventView tev) {
		TripEvent te = tev.getTripEvent();
		
			if (te.hasChildEvents()) {
				int ix = findTripEventViewIndex(te);
				for (int j=0; j < te.getChildEvents().size(); j++) {
					
					TripEventView childView = new TripEventView(getActivity().getApplicationContext(), R.layout.trip_event_plain);
	
					childView.setIsMajorEvent(false);
					childView.setShowSeparator( j == te.getChildEvents().size()-1 );
					childView.setTripEvent(te.getChildEvents().get(j));
					setTripEventClickListener(childView, contentList);
					
					childView.startAnimation(growAnimation);
	
					contentList.addView(childView, ix + 1 + j);
					
				}
				tev.setChildEventsShown(true);
				tev.setShowSeparator(false);
			}
	}

	/**
	 * Only the presence of "ViaVisible" is checked here, while showHint reads its Boolean value.
	 */
	@Override
	public void showHeader() {
		super.showHeader();
		header.setVisibility(View.VISIBLE);
		if (GlobalDataManager.getInstance().hasGlobalValue("ViaVisible")) viaHeader.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows a text hint with the error icon in place of the trip content, keeping only the trip
	 * header visible.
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
	 * A null view is ignored. Otherwise the custom view replaces the hint's icon and text, and the
	 * via header follows the "ViaVisible" value.
	 */
	protected void showHint(final View view) {
		if (view != null) {
			hideProgressDialog();
			
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					resetAllViews();
					
					boolean viaVisible = false;
					if (GlobalDataManager.getInstance().hasGlobalValue("ViaVisible")) viaVisible = (Boolean)GlobalDataManager.getInstance().getGlobalValue("ViaVisible");
					
					header.setVisibility(View.VISIBLE);
					if (viaVisible) viaHeader.setVisibility(View.VISIBLE);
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
	 * Inside the list it moves one trip forward with a right slide. At the end it asks the helper
	 * for 2 later trips and remembers the trip on screen; onTripRequestFinished then steps
	 * forward. If the helper throws IllegalStateException, the dialog is closed and nothing
	 * changes.
	 */
	protected void showNextTrip() {
		if (tripIndex + 1 < tripList.size()) {
			tripIndex++;
			Trip trip = tripList.get(tripIndex);
			showTripEvents(trip, SLIDE_RIGHT);
		}
		else {
			if (tripHelper != null) {
				showProgressDialog();
				tripCalculationMode = "next";
				currentTrip = tripList.get(tripIndex);
				tripHelper.setListener(this);
				try {
					tripHelper.requestLaterTrips(2);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					TripDetailsFragment.this.hideProgressDialog();
				}
			}
		}
	}

	/**
	 * Mirror of showNextTrip: it moves back with a left slide, or asks for 2 earlier trips when
	 * already at index 0.
	 */
	protected void showPeviousTrip() {
		if (tripIndex - 1 >= 0) {
			tripIndex--;
			Trip trip = tripList.get(tripIndex);
			showTripEvents(trip, SLIDE_LEFT);
		}
		else {
			if (tripHelper != null) {
				showProgressDialog();
				tripCalculationMode = "previous";
				currentTrip = tripList.get(tripIndex);
				tripHelper.setListener(this);
				try {
					tripHelper.requestEarlierTrips(2);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					TripDetailsFragment.this.hideProgressDialog();
				}
			}			
		}		
	}

	
	@Override
	protected synchronized void showProgressDialog() {
		showProgressDialog(I18n.get("PleaseWait"));
	}
	
	/**
	 * Dismisses any dialog still open, so two dialogs never stack.
	 */
	@Override
	public synchronized void showProgressDialog(String text) {
		hideProgressDialog();
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(text);
		progressDialog.show();
	}
	
	/**
	 * Configured ticketing backends use the ticketing screen; without any, the plain ticket list
	 * is used.
	 */
	protected void showTicketList() {
		String[] ticketingBackends = AppConfig.getInstance().Ticketing_Backends;
		if(ticketingBackends != null && ticketingBackends.length > 0) {
			AppConfig.getInstance().Ticketing_Customizer.showTicketing(getActivity());
		}
		else {
			AppConfig.getInstance().Ticketing_Customizer.showTicketList(getActivity());
		}
	}

	/**
	 * Sets the state and stores the trip as "SelectedTrip" before the UI rebuild, so callbacks and
	 * click handlers read the trip now on screen. Errors while noting the opening position are
	 * swallowed so the trip still shows. After the UI work is posted, it registers for disruption
	 * updates, and sends stat requests once per trip, unless the trip already carries
	 * "stat_requests_sent". The active EFA key must have an entry in EfaConfigs.
	 */
	public void showTripEvents(final Trip trip, final String slideDir) {
		state = STATE_SHOW_TRIP_EVENTS;
		StateManager.getInstance().changeToState(state);
		
		updateActionBar();
				
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
		try {
			rememberPositionWhenOpeningTripEvents();
		} catch (Exception e) {}
		
		showOnMap(trip.getOrigin(), false);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resetAllViews();
				resetChangedSettings(true);
				
				header.setVisibility(View.VISIBLE);
				if (GlobalDataManager.getInstance().hasGlobalValue("ViaVisible")) viaHeader.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.VISIBLE);
				tripEventHeader.setVisibility(View.VISIBLE);
				
				clearContent();
								
				tripSummaryView.setTrip(trip);
				tripSummaryView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showTripOverview();
					}
				});
				
				// The arrows are hidden only at an end of the list with no helper to fetch more.
				// With index 0 and a null helper, the previous arrow is invisible, while the next
				// arrow stays visible if more trips follow.
				if (tripIndex <= 0 && tripHelper == null) prevTripView.setVisibility(View.INVISIBLE);
				else prevTripView.setVisibility(View.VISIBLE);
				
				if (tripIndex >= tripList.size() - 1 && tripHelper == null) nextTripView.setVisibility(View.INVISIBLE);
				else nextTripView.setVisibility(View.VISIBLE);
				
				addTicketViewForTripHeader(trip, slideDir);
				
				// A one-shot flag: when it is present, every event is expanded after the views are
				// added, and the flag is removed at the end.
				Object maximizeChilds = GlobalDataManager.getInstance().getGlobalValue("MaximizeChildTripEvents");
				ArrayList<TripEventView> events = TripEventView.generateFromTrip(getActivity(), trip); // all TripEvents				
				for (int i=0; i < events.size(); i++) {
					
					TripEventView tev = events.get(i);
					setTripEventClickListener(tev, contentList);
					contentList.addView(tev);
					
					if (slideDir.equals(SLIDE_LEFT)) tev.startAnimation(slideLeftAnimation);
					else if (slideDir.equals(SLIDE_RIGHT)) tev.startAnimation(slideRightAnimation);
										
				}
				
				if (maximizeChilds != null) {
					for (int i=0; i < events.size(); i++) {
						TripEventView tev = events.get(i);
						showChildTripEvents(tev);			
					}
				}
				scrollContent.requestLayout();
				GlobalDataManager.getInstance().removeGlobalValue("MaximizeChildTripEvents");
			}
		});
		
		GlobalDataManager.getInstance().addDisruptionListener(this);		

		/*
		 * Send stat-requests
		 */
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();		
		if (AppConfig.getInstance().EfaConfigs.get(efaKey).StatRequest_Enabled && !trip.getGenericAttributes().containsKey("stat_requests_sent")) {
			StatHelper statHelper = new StatHelper (trip);
			statHelper.startStatReuqests();		
		}

	}
	
	/**
	 * Clearing "SelectedTrip" means a later onResume will not reopen these events.
	 */
	protected void showTripOverview() {
		GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");		
		Command cmd = new Command("SHOW_PAGE");
		cmd.setParameter("PARAMETER_PAGE_TAG", "trips");
		getAppFragmentController().onCommandTriggered(this, cmd);
	}
	
	/**
	 * The overview reads "ExcludedLine" to calculate without the given line id.
	 */
	protected void showTripOverviewWithoutLine(String lineID) {
		GlobalDataManager.getInstance().saveGlobalValue("ExcludedLine", lineID);
		showTripOverview();
	}

	@Override
	public void triggerMapOdvDialog(Odv odv) {
		
	}

	/**
	 * Recomputes each event's progress bar from the clock. Each view is reset first; if the
	 * event's time has passed, every view above it is set to 100. Between this event and its
	 * successor the bar is filled by share of time: event 10:00, successor 10:20, now 10:05 gives
	 * durTotal 1,200,000 ms, durNow 300,000 ms and progress 25.
	 */
	protected void updateTripProgress() {		
		long now = System.currentTimeMillis();		
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		TripEventView closestToUser = null;
				
		for (int i=0; i < contentList.getChildCount(); i++) {
			if (contentList.getChildAt(i) instanceof TripEventView) {
				TripEventView tev = (TripEventView)contentList.getChildAt(i);
				tev.setProgressOfTripEvent(-1);
				tev.setClosestToUser(false);
				// A time of 0 or less means unknown, so such events are judged in the branch for
				// the final event.
				if (tev.getTripEvent().getTime() > 0 && now > tev.getTripEvent().getTime()) {
					setAllPredecessorsProgressTo(tev, 100);
						
					if (tev.getTripEvent().getSuccessor() != null && tev.getTripEvent().getSuccessor().getTime() > 0) {
						// When the successor has the same time as the event, now is past both, so
						// this branch gives 100 and the division below never sees a zero duration.
						if (now > tev.getTripEvent().getSuccessor().getTime()) {
							// successor already reached, so this section is complete
							tev.setProgressOfTripEvent(100);
						}
						else {																	
							long durTotal = tev.getTripEvent().getSuccessor().getTime() - tev.getTripEvent().getTime();
							long durNow = now - tev.getTripEvent().getTime();								
							int progress = (int)((100 * durNow) / durTotal);										
							tev.setProgressOfTripEvent(progress);	
						}
					}
					else if (tev.getTripEvent().getParentEvent() != null && tev.getTripEvent().getParentEvent().getSuccessor() != null &&
							tev.getTripEvent().getParentEvent().getSuccessor().getTime() > 0) {
						// Child events measure against their parent's successor. A zero span is
						// set to 100 directly so it is not divided by zero.
						long durTotal = tev.getTripEvent().getParentEvent().getSuccessor().getTime() - tev.getTripEvent().getTime();
						
						if (durTotal == 0) {
							tev.setProgressOfTripEvent(100);
						}
						else {
							long durNow = now - tev.getTripEvent().getTime();
							int progress = (int)((100 * durNow) / durTotal);										
							tev.setProgressOfTripEvent(progress);
						}
					}										
					else {
						tev.setProgressOfTripEvent(100);
					}						
				}
				else if (tev.getTripEvent().getSuccessor() == null && tev.getTripEvent().getParentEvent() == null) {					
					// final trip event without a usable time of its own: judge progress by the predecessor or the trip's arrival
					TripEvent pred = tev.getTripEvent().getPredecessor();											
					// The final event counts as reached once its predecessor's time has passed, or
					// else once the selected trip's realtime arrival has passed.
					if (pred.getTime() > 0 && now > pred.getTime()) {
						tev.setProgressOfTripEvent(100);
						setAllPredecessorsProgressTo(tev, 100);
					}
					else {
						Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
						if (now > trip.getRealtimeArrivalStamp()) {
							tev.setProgressOfTripEvent(100);
							setAllPredecessorsProgressTo(tev, 100);
						}
					} 
					
				}
				
				// Tracks the event nearest the current position among events whose locations have
				// valid coordinates. An event replaces the current pick only when it is strictly
				// closer, so the first of equal distances wins.
				if (current.hasValidCoordinates() && tev.getTripEvent().getLocation().hasValidCoordinates()) {
					if (closestToUser == null) {
						closestToUser = tev;
					}
					else {
						Odv loc = tev.getTripEvent().getLocation();
						int distToCurrentPosition = current.distanceTo(loc);
						if (current.distanceTo(closestToUser.getTripEvent().getLocation()) > distToCurrentPosition) {
							closestToUser = tev;
						}
					}
					
				}
			}
		}
		
		// Marks the nearest event only when the feature is on and the event lies within 100
		// distance units of the user.
		if (AppConfig.getInstance().TripEvents_MarkClosestEvent && closestToUser != null) {
			if (current.distanceTo(closestToUser.getTripEvent().getLocation()) <= 100) {
				closestToUser.setClosestToUser(true);
			}
		}		
	}
}

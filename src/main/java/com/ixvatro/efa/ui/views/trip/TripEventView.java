/*
 * Renders one step of a trip, a TripEvent, inside a layout that is inflated when the view is
 * built. init reads the display mode and property list from AppConfig, inflates the layout and
 * looks up each child view by resource name, leaving a field null when the layout lacks that id.
 * setTripEvent stores the event, takes the configured customizer and decides whether a single
 * alert note is shown inline, then calls refreshView. refreshView fills each child view it found
 * (times, delay, realtime markers, location, line, direction, distance, notes, reports, property
 * icons, booking buttons) and lets the customizer run last. generateFromTrip builds one view per
 * event, sets action icons and marks the first and last view so the progress indicator draws its
 * leads.
 */
package com.ixvatro.efa.ui.views.trip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.ProgressIndicatorVertical;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout whose single child is the inflated layout; the fields below point into that child.
 */
public class TripEventView extends FrameLayout {
	
	/**
	 * Child views found in init. Any may stay null when the layout lacks the id, and refreshView
	 * guards each section with a null check on its view.
	 */
	private TextView date;
	private ImageView separator;
	private TextView locationName;
	private ImageView motIcon;
	private TextView lineName;
	private TextView towards;
	private TextView towardsLabel;
	private TextView distance;
	private FlowLayout mainTextFlow;
	private ImageView actionIcon;
	private TextView actionName;
	private TextView absoluteTime;
	private TextView delay;
	private TextView relativeTime;
	private ProgressIndicatorVertical progressIndicator;
	private TextView priceText;
	private ImageView realtimeIcon;
	private TextView realtimeText;
	private LinearLayout realtimeDeparturesGroup;
	private ImageView realtimeDeparturesIcon;
	private TextView realtimeDeparturesLabel;
	private TextView realtimeDeparturesText;
	private ImageView communityIcon;
	private TextView communityText;
	private ImageView notesIcon;
	private TextView notesText;
	private LinearLayout propertyIconContainer;
	private Button bookingButton;
	private Button callForBookingButton;
	
	/**
	 * Chosen by init from the TripEvents_DisplayType config string; setDisplayType changes it
	 * without redrawing.
	 */
	private TripEventDisplayType displayType;
	
	/**
	 * Modes that decide which time is shown and how realtime data is marked. DELAY_ONLY and
	 * DELAY_ONLY_COLORED show the planned time plus a delay in minutes; the others choose the
	 * realtime icon and text in refreshView.
	 */
	public static enum TripEventDisplayType {
		DELAY_ONLY,
		DELAY_ONLY_COLORED,
		MARK_AND_COLOR_MONITORED_TRIPS,
		ONLY_MARK_MONITORED_TRIPS,
		STANDARD,
		MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED,
		ONLY_MARK_ONTIME_TRIPS
	};
	

	/**
	 * State read by refreshView; setters named setIs... redraw at once, the plain setters only
	 * store the value.
	 */
	private boolean areChildEventsShown = false;
	private boolean isClosestToUser = false;
	private boolean isFirstTripEvent = false;
	private boolean isLastTripEvent = false;
	private boolean isMajorEvent = true;
	/**
	 * Passed to the progress indicator's setPercentageFilled; -1 until set.
	 */
	private int     progress = -1;

	/**
	 * Attribute keys whose values get an icon in the property icon container. init appends the
	 * configured keys, so each call of init adds them again.
	 */
	private final ArrayList<String> propertiesToShowIconsFor = new ArrayList<String>();

	/**
	 * Reset to false by each setTripEvent, which sets it to true only for a single link-free alert
	 * note.
	 */
	private boolean showNoteInline;
	private boolean showSeparator = true;

	/**
	 * setTripEvent replaces this with AppConfig's TripEventView_Customizer, so a customizer given
	 * through setCustomizer must be set after the event.
	 */
	private TripEventViewCustomizer customizer;

	/**
	 * While null, refreshView returns at once.
	 */
	private TripEvent tripEvent = null;

	/**
	 * Read only on the word-wrap path for the location name.
	 */
	private boolean showPlatformName = true;

	/**
	 * Integer codes for kinds of trip event, numbered 0 to 5.
	 */
	public static final int EVENT_TYPE_WAIT = 0;
	public static final int EVENT_TYPE_WALK = 1;
	public static final int EVENT_TYPE_ENTER_VEHICLE = 2;
	public static final int EVENT_TYPE_EXIT_VEHICLE = 3;
	public static final int EVENT_TYPE_TURN_INSTRUCTION = 4;
	public static final int EVENT_TYPE_CONNECTION_INFO = 5;
	

	/**
	 * Uses the default trip_event_view layout.
	 */
	public TripEventView(Context context)
	{
		super(context);
		init(R.layout.trip_event_view);
	}
	
	/**
	 * Takes any layout; child views are found by id name, and any missing ones stay null.
	 */
	public TripEventView(Context context, int layoutID)
	{
		super(context);
		init(layoutID);
	}

	public TripEventView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		init(R.layout.trip_event_view);
	}
	
	public TripEventView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context,attrs,defStyle);
		init(R.layout.trip_event_view);
	}
	
	
	/**
	 * Builds one view per event of the trip. Each view is refreshed by setTripEvent, and again by
	 * setIsFirstTripEvent or setIsLastTripEvent; a one-event trip is refreshed three times. Action
	 * icons are set after setTripEvent, which is fine since refreshView never touches the action
	 * icon. An empty trip gives an empty list.
	 */
	public static ArrayList<TripEventView> generateFromTrip(Context c, Trip t)
	{
		List<TripEvent> events = TripEvent.generateFromTrip(t,false);
		ArrayList<TripEventView> result = new ArrayList<>();
		
		for (TripEvent te:events)
		{
			TripEventView tev = new TripEventView(c);
			tev.setTripEvent(te);
			
			// An event has one action, so at most one of the checks below sets an icon; a missing
			// bitmap leaves the icon hidden as init left it.
			if (te.getAction() == Action.CONNECTION_INFO_97)
			{
				Bitmap b = ImageHelper.getBitmap(c, "mot97");
				if (b != null)
					tev.setActionIcon(b);
			}
			
			if (te.getAction() == Action.CONNECTION_INFO_98)
			{
				Bitmap b = ImageHelper.getBitmap(c, "mot98");
				if (b != null)
					tev.setActionIcon(b);
			}
			
			if (te.getAction() == Action.WALK || te.getAction() == Action.WALK_PT)
			{
				Bitmap b = ImageHelper.getBitmap(c, "mot100");
				if (b != null)
					tev.setActionIcon(b);				
			}
			else if (te.getAction() == Action.PARK)
			{
				Bitmap b = ImageHelper.getBitmap(c, "mot104");
				if (b != null)
					tev.setActionIcon(b);				
			}
			else if (te.getAction() == Action.DRIVING)
			{
				Bitmap b = ImageHelper.getBitmap(c, "mot106");
				if (b != null)
					tev.setActionIcon(b);				
			}
			else if (te.getAction() == Action.CYCLING)
			{
				Bitmap b = ImageHelper.getBitmap(c, "mot107");
				if (b != null)
					tev.setActionIcon(b);				
			}
			
			
			// The list is still empty only for the first event, whose progress indicator then
			// draws no lead-in.
			if (result.size() == 0)
				tev.setIsFirstTripEvent(true);
			
			result.add(tev);
		}
		
		// Marked after the loop because only then is the last view known; its indicator draws no
		// lead-out.
		if (result.size() > 0)
		{
			TripEventView last = result.get(result.size()-1);
			last.setIsLastTripEvent(true);
		}
		
		return result;
	}

	public boolean areChildEventsShown() {
		return areChildEventsShown;
	}

	public TextView getAbsoluteTime() {
		return absoluteTime;
	}

	public ImageView getActionIcon() {
		return actionIcon;
	}

	public TextView getActionName() {
		return actionName;
	}

	/**
	 * Passes no event, so the CONNECTION_INFO_98 platform suffix is never added on this path.
	 */
	protected String getActionName(String action, int mot) {
		return getActionName(action,mot,null);
	}
	
	/**
	 * Tries the translation keys in order: "TripAction.<mot>.<action>.WithLocation" when the
	 * event's location has a name, then "TripAction.<mot>.<action>", then
	 * "TripAction.<action>.WithLocation", then "TripAction.<action>". For action WALK and mot 100
	 * the first two keys are "TripAction.100.WALK.WithLocation" and "TripAction.100.WALK". The
	 * location tests read the tripEvent field, not te, so the field must be set before calling.
	 */
	protected String getActionName(String action, int mot, TripEvent te) {
		String actionName = null;
		
		String key = "TripAction."+mot+"."+action;
		if (I18n.has(key+".WithLocation") && tripEvent.getLocation() != null && tripEvent.getLocation().getName() != null)
		{
			actionName = I18n.get(key+".WithLocation");
		}
		else
		{
			if (I18n.has(key))
			{
				actionName = I18n.get(key);
			}
			else
			{
				key = "TripAction."+action;
				if (I18n.has(key+".WithLocation") && tripEvent.getLocation() != null && tripEvent.getLocation().getName() != null)
				{
					actionName = I18n.get(key+".WithLocation");
				}
				else
				{
					// Reached when action is "CONNECTION_INFO_98": the generic text gets a space
					// and the platform of te appended.
					if (key.equals("TripAction.CONNECTION_INFO_98") && te != null && te.getLocation() != null && te.getLocation().getPlatform() != null)
					{
						actionName = I18n.get(key)+" "+te.getLocation().getPlatform();
					}
					else
					{
						// Returned even when the key is absent; refreshView hides the view when
						// the result is null or empty.
						actionName = I18n.get(key);
					}
				}
			}
		}
		
		return actionName;
	}

	public Button getBookingButton() {
		return bookingButton;
	}
	
	public Button getCallForBookingButton() {
		return callForBookingButton;
	}
	
	public ImageView getCommunityIcon() {
		return communityIcon;
	}

	public TextView getCommunityText() {
		return communityText;
	}

	public TripEventViewCustomizer getCustomizer() {
		return customizer;
	}

	public TextView getDate() {
		return date;
	}

	public TextView getDelay() {
		return delay;
	}
	
	public TripEventDisplayType getDisplayType() {
		return displayType;
	}

	public TextView getDistance() {
		return distance;
	}
	
	public TextView getLineName() {
		return lineName;
	}

	public TextView getLocationName() {
		return locationName;
	}

	public FlowLayout getMainTextFlow() {
		return mainTextFlow;
	}

	public ImageView getMotIcon() {
		return motIcon;
	}

	public ImageView getNotesIcon() {
		return notesIcon;
	}

	public TextView getNotesText() {
		return notesText;
	}

	public TextView getPriceText() {
		return priceText;
	}

	public int getProgress() {
		return progress;
	}
	
	public ProgressIndicatorVertical getProgressIndicator() {
		return progressIndicator;
	}
	
	public ArrayList<String> getPropertiesToShowIconsFor() {
		return propertiesToShowIconsFor;
	}
	
	public LinearLayout getPropertyIconContainer() {
		return propertyIconContainer;
	}

	public LinearLayout getRealtimeDeparturesGroup() {
		return realtimeDeparturesGroup;
	}

	public ImageView getRealtimeDeparturesIcon() {
		return realtimeDeparturesIcon;
	}

	public TextView getRealtimeDeparturesLabel() {
		return realtimeDeparturesLabel;
	}

	public TextView getRealtimeDeparturesText() {
		return realtimeDeparturesText;
	}

	public ImageView getRealtimeIcon() {
		return realtimeIcon;
	}

	public TextView getRealtimeText() {
		return realtimeText;
	}

	public TextView getRelativeTime() {
		return relativeTime;
	}
	
	public ImageView getSeparator() {
		return separator;
	}

	public TextView getTowards() {
		return towards;
	}

	public TextView getTowardsLabel() {
		return towardsLabel;
	}

	public TripEvent getTripEvent() {
		return tripEvent;
	}

	/**
	 * Runs in order: display mode, property list, clearing old children, inflating, then view
	 * lookups. A config string matching no branch leaves displayType unchanged, null on a new
	 * view, and then equals no mode in refreshView.
	 */
	public void init(int layoutID)
	{
		String displayType = AppConfig.getInstance().TripEvents_DisplayType;
		if (displayType == null || displayType.equals("Standard"))
			this.displayType = TripEventDisplayType.STANDARD;
		else if (displayType.equals("DelayOnly"))
			this.displayType = TripEventDisplayType.DELAY_ONLY;
		else if (displayType.equals("DelayOnlyWithColor"))
			this.displayType = TripEventDisplayType.DELAY_ONLY_COLORED;
		else if (displayType.equals("MarkAndColorMonitoredTrips"))
			this.displayType = TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS;
		else if (displayType.equals("OnlyMarkMonitoredTrips"))
			this.displayType = TripEventDisplayType.ONLY_MARK_MONITORED_TRIPS;
		else if (displayType.equals("MarkMonitoredTripsWithRealAndPlanned"))
			this.displayType = TripEventDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED;
		else if (displayType.equals("OnlyMarkOnTimeTrips"))
			this.displayType = TripEventDisplayType.ONLY_MARK_ONTIME_TRIPS;

		// Appends rather than replaces, so repeated init calls repeat keys in the list.
		getPropertiesToShowIconsFor().addAll(AppConfig.getInstance().Trips_Customizer.getPropertiesToShowIconsFor());
		
		// Drops any earlier inflated layout so init can be run again with another layout id.
		removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater)
				getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// With a null root the inflated layout's own layout_ attributes are not applied; addView
		// gives it this FrameLayout's default params.
		View v = inflater.inflate(layoutID, null);
		addView(v);

		// views are looked up by name, so layouts may leave out any of them
		int resID = getResources().getIdentifier("progress_indicator", "id", getContext().getPackageName());
		// getIdentifier returns 0 when no id of that name exists in the package, so the field
		// stays null.
		if (resID > 0)
			progressIndicator = (ProgressIndicatorVertical) findViewById(resID);

		resID = getResources().getIdentifier("event_date", "id", getContext().getPackageName());
		if (resID > 0)
			date = (TextView) v.findViewById(resID);

		resID = getResources().getIdentifier("absolute_time", "id", getContext().getPackageName());
		if (resID > 0)
			absoluteTime = (TextView) findViewById(resID);

		resID = getResources().getIdentifier("delay", "id", getContext().getPackageName());
		if (resID > 0)
			delay = (TextView) findViewById(resID);
		
		resID = getResources().getIdentifier("relative_time", "id", getContext().getPackageName());
		if (resID > 0)
			relativeTime = (TextView) findViewById(resID);

		resID = getResources().getIdentifier("event_group", "id", getContext().getPackageName());
		if (resID > 0)
			mainTextFlow = (FlowLayout) findViewById(resID);

		resID = getResources().getIdentifier("action_icon", "id", getContext().getPackageName());
		if (resID > 0)
		{
			// Hidden until setActionIcon(Bitmap) shows it; refreshView never changes its
			// visibility.
			actionIcon = (ImageView) findViewById(resID);
			if (actionIcon != null)
				actionIcon.setVisibility(GONE);
		}

		resID = getResources().getIdentifier("action_name", "id", getContext().getPackageName());
		if (resID > 0)
			actionName = (TextView) findViewById(resID);
		
		resID = getResources().getIdentifier("location_name", "id", getContext().getPackageName());
		if (resID > 0)
			locationName = (TextView) findViewById(resID);
		
		resID = getResources().getIdentifier("mot_icon", "id", getContext().getPackageName());
		if (resID > 0)
			motIcon = (ImageView) findViewById(resID);

		resID = getResources().getIdentifier("line_name", "id", getContext().getPackageName());
		if (resID > 0)
			lineName = (TextView) findViewById(resID);
		
		resID = getResources().getIdentifier("towards_label", "id", getContext().getPackageName());
		if (resID > 0)
			towardsLabel = (TextView) findViewById(resID);

		resID = getResources().getIdentifier("towards", "id", getContext().getPackageName());
		if (resID > 0)
			towards = (TextView) findViewById(resID);

		resID = getResources().getIdentifier("distance", "id", getContext().getPackageName());
		if (resID > 0)
			distance = (TextView) findViewById(resID);

		resID = getResources().getIdentifier("price_text", "id", getContext().getPackageName());
		if (resID > 0)
			priceText = (TextView) findViewById(resID);

		resID = getResources().getIdentifier("realtime_icon", "id", getContext().getPackageName());
		if (resID > 0)
			realtimeIcon = (ImageView) findViewById(resID);

		resID = getResources().getIdentifier("realtime_notify_text", "id", getContext().getPackageName());
		if (resID > 0)
			realtimeText = (TextView) findViewById(resID);
		
		resID = getResources().getIdentifier("realtime_next_departures", "id", getContext().getPackageName());
		if (resID > 0)
			realtimeDeparturesGroup = (LinearLayout) findViewById(resID);
		
		resID = getResources().getIdentifier("realtime_departures_icon", "id", getContext().getPackageName());
		if (resID > 0)
			realtimeDeparturesIcon = (ImageView) findViewById(resID);
		
		resID = getResources().getIdentifier("realtime_departures_label", "id", getContext().getPackageName());
		if (resID > 0)
			realtimeDeparturesLabel = (TextView) findViewById(resID);
		
		resID = getResources().getIdentifier("realtime_departures_text", "id", getContext().getPackageName());
		if (resID > 0)
			realtimeDeparturesText = (TextView) findViewById(resID);
		
		resID = getResources().getIdentifier("community_icon", "id", getContext().getPackageName());
		if (resID > 0)
			communityIcon = (ImageView) findViewById(resID);

		resID = getResources().getIdentifier("community_notify_text", "id", getContext().getPackageName());
		if (resID > 0)
			communityText = (TextView) findViewById(resID);

		resID = getResources().getIdentifier("notes_icon", "id", getContext().getPackageName());
		if (resID > 0)
			notesIcon = (ImageView) findViewById(resID);

		resID = getResources().getIdentifier("notes_notify_text", "id", getContext().getPackageName());
		if (resID > 0)
			notesText = (TextView) findViewById(resID);

		resID = getResources().getIdentifier("event_property_icon_container", "id", getContext().getPackageName());
		if (resID > 0)
			propertyIconContainer = (LinearLayout) findViewById(resID);
		
		resID = getResources().getIdentifier("booking_link", "id", getContext().getPackageName());
		if (resID > 0)
			bookingButton = (Button) findViewById(resID);	
		
		resID = getResources().getIdentifier("call_for_booking", "id", getContext().getPackageName());
		if (resID > 0)
			callForBookingButton = (Button) findViewById(resID);

		// Looked up by compile-time id rather than by name; null when the layout has no such view.
		separator = (ImageView) findViewById(R.id.separator);
	}

	public boolean isAreChildEventsShown() {
		return areChildEventsShown;
	}

	public boolean isClosestToUser() {
		return isClosestToUser;
	}

	public boolean isFirstTripEvent() {
		return isFirstTripEvent;
	}

	public boolean isLastTripEvent() {
		return isLastTripEvent;
	}

	public boolean isMajorEvent() {
		return isMajorEvent;
	}

	public boolean isShowNoteInline() {
		return showNoteInline;
	}
	
	public boolean isShowSeparator() {
		return showSeparator;
	}

	/**
	 * Shows the next realtime departures only when the event's mot value is below 96 and a
	 * departures list exists. The label gets the request time put into the
	 * "RealtimeDeparturesPattern" text, and the departures are joined with ", ", for example
	 * "10:05, 10:12". An empty list hides icon and text and shows a no-data label. Called from
	 * refreshView only when the group view exists.
	 */
	protected void refreshNextRealtimeDepartures() {
		if (tripEvent.getMot() < 96 && tripEvent.getNextRealtimeDepartures() != null)
		{
			realtimeDeparturesGroup.setVisibility(View.VISIBLE);
			if (tripEvent.getNextRealtimeDepartures().size() > 0)
			{
				// The icon and text views may be missing from the layout, so each is checked
				// before use.
				if (realtimeDeparturesIcon != null)
					realtimeDeparturesIcon.setVisibility(View.VISIBLE);
				if (realtimeDeparturesText != null)
					realtimeDeparturesText.setVisibility(View.VISIBLE);
				if (realtimeDeparturesIcon != null)
					realtimeDeparturesIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_departures"));
				String timeFormat = getContext().getString(R.string.timeformat);
				String s = I18n.get("RealtimeDeparturesPattern");
				// The request time of the departure list, not the departure times themselves,
				// fills the <time> placeholder.
				String time = DateTimeHelper.getTimeString(tripEvent.getNextRealtimeDeparturesRequestStamp(),true,timeFormat);
				s = s.replaceAll("<time>", time);
				realtimeDeparturesLabel.setText(s);
				s = "";
				for (int i=0; i<tripEvent.getNextRealtimeDepartures().size(); i++)
				{
					s += DateTimeHelper.getTimeString(tripEvent.getNextRealtimeDepartures().get(i),timeFormat);
					if (i < tripEvent.getNextRealtimeDepartures().size()-1)
						s += ", ";
				}
				if (realtimeDeparturesText != null)
					realtimeDeparturesText.setText(s);

				if (I18n.has("NextDeparturesDisclaimerText"))
				{
					// setOnClickListener replaces any earlier listener, so repeated refreshes keep
					// one dialog handler.
					realtimeDeparturesGroup.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
					          Context context = getContext();
					          AlertDialog.Builder builder = new AlertDialog.Builder(context);
					          builder.setTitle(I18n.get("NextDeparturesDisclaimer"));
					          builder.setMessage(I18n.get("NextDeparturesDisclaimerText"));
					          builder.setNeutralButton(I18n.get("Close"), 
					                  new DialogInterface.OnClickListener() {
					                      public void onClick(DialogInterface dialog, int id) {
					                          dialog.cancel();
					                      }
					                  });
					          
					          AlertDialog alert = builder.create();
					          alert.show();
						}
					});
				}
			}
			else
			{
				realtimeDeparturesIcon.setVisibility(View.GONE);				
				realtimeDeparturesText.setVisibility(View.GONE);
				realtimeDeparturesLabel.setText(I18n.get("NextDeparturesNoData"));
			}
		}
		else
		{
			realtimeDeparturesGroup.setVisibility(View.GONE);				
		}
	}

	private void refreshView()
	{
		if (tripEvent == null)
			return;
		
		// The realtime time is used unless the event is not monitored or a delay-only mode is
		// active; those modes show the planned time and put the difference into the delay view.
		long time = tripEvent.getTime();
		if (!tripEvent.isRealtimeMonitored() || displayType == TripEventDisplayType.DELAY_ONLY || displayType == TripEventDisplayType.DELAY_ONLY_COLORED)
		{
			time = tripEvent.getPlannedTime();
		}						
		
		if (mainTextFlow != null)
		{
			// Runs before any addWordWrapForTextView call of this refresh, so the flow is reset
			// first each time.
			mainTextFlow.removeClonedViews();
		}
		
		if (date != null)
		{
			// The date compares against the globally requested "DateTime", or now when that is
			// unset or not positive. For a query made for today, an event after midnight shows its
			// date; an event on the same day hides it. A negative time always hides it.
			Long requestedTime = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
			if (requestedTime == null || requestedTime <= 0)
				requestedTime = System.currentTimeMillis();
			String requestedDate = DateTimeHelper.getDateString(requestedTime, getContext().getString(R.string.dateformat),false);
			String eventDate = DateTimeHelper.getDateString(time, getContext().getString(R.string.dateformat),false);
			if (time >= 0 && !requestedDate.equals(eventDate))
			{
				date.setVisibility(View.VISIBLE);
				date.setText(eventDate);
			}
			else
			{
				date.setVisibility(View.GONE);
			}
		}
		
		if (progressIndicator != null)
		{
			// The lead-in above the marker is skipped for the first event and the lead-out below
			// for the last, so the line does not run past the trip ends.
			if (isFirstTripEvent)
				progressIndicator.setDrawLeadIn(false);
			else
				progressIndicator.setDrawLeadIn(true);
			if (isLastTripEvent)
				progressIndicator.setDrawLeadOut(false);
			else
				progressIndicator.setDrawLeadOut(true);
			progressIndicator.setMajorEvent(isMajorEvent);
			progressIndicator.setNearUser(isClosestToUser);
			progressIndicator.setPercentageFilled(progress);
		}
		
		if (priceText != null)
		{
			// Hidden first so a fare from an earlier event does not remain; only the first ticket
			// is read, and only a fare above 0 is shown.
			priceText.setVisibility(View.GONE);
			
			if (tripEvent.getTickets().size() > 0) 
			{
				Ticket ticket = tripEvent.getTickets().get(0);
				if (ticket.getFare() > 0)
				{
					String ticketStr = ticket.getFormattedFare();
					priceText.setVisibility(View.VISIBLE);
					priceText.setText(ticketStr);
				}
			}
		}

		if (absoluteTime != null)
		{			
			// Events with a distance show the distance view instead of a time.
			if (time >= 0 && tripEvent.getDistance() == 0) {
				String timeStr = DateTimeHelper.getTimeString(time,true,getContext().getString(R.string.timeformat));
				absoluteTime.setVisibility(View.VISIBLE);
				absoluteTime.setText(timeStr);
				if (displayType == TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS)
				{
					// Red when the real time is later than planned, or when
					// Realtime_MarkEarlyDepsAsDelay is set and the times differ at all; green when
					// monitored and neither holds.
					if (tripEvent.isRealtimeMonitored() && ((AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && tripEvent.getLocation().getRealTime() != tripEvent.getLocation().getPlannedTime()) || tripEvent.getLocation().getRealTime() > tripEvent.getLocation().getPlannedTime()))
						absoluteTime.setTextColor(0xffff0000);
					else if (tripEvent.isRealtimeMonitored())
						absoluteTime.setTextColor(0xff03a64f);
				}
			} else {
				absoluteTime.setVisibility(View.GONE);
			}
		}

		if (relativeTime != null)
		{
			if (tripEvent.isRealtimeMonitored() && tripEvent.getAction() == Action.ENTER_VEHICLE)
			{
				// Integer division truncates toward zero: 150000 ms gives 2 minutes.
				int departureInMins = (int)((tripEvent.getTime()-DateTimeHelper.now())/(1000*60));
				relativeTime.setVisibility(View.VISIBLE);
				String s = "";
				// Only -59 to 59 minutes get a text; 90 minutes leaves the view visible with an
				// empty string. It is based on getTime(), not on the time chosen above.
				if (departureInMins < 0 && departureInMins > -60)
				{
					s = I18n.get("DepartureMinAgo");
					s = s.replaceAll("<min>",String.valueOf(Math.abs(departureInMins)));
				}
				else if (departureInMins == 0)
					s = I18n.get("Now");
				else if (departureInMins > 0 && departureInMins < 60)
				{
					s = I18n.get("DepartureInMin");
					s = s.replaceAll("<min>",String.valueOf(departureInMins));
				}
				relativeTime.setText(s);
			}
			else
			{
				relativeTime.setVisibility(View.GONE);
			}
		}
		
		if (actionName != null)
		{
			String action;
			// A WALK_BIKE bike track is named with the mot 100 keys, with no event passed.
			if (tripEvent.getAttributes() != null && tripEvent.getAttributes().containsKey("META_BIKE_TRACK_TYPE") && tripEvent.getAttributes().get("META_BIKE_TRACK_TYPE").equals("WALK_BIKE"))
				action = getActionName(tripEvent.getActionName(),100); // Walk
			else
				action = getActionName(tripEvent.getActionName(),tripEvent.getMot(),tripEvent);
			
			if (action != null && action.length() > 0)
			{
				actionName.setVisibility(View.VISIBLE);
				actionName.setText(action);
			}
			else
			{
				actionName.setVisibility(View.GONE);
			}
		}
		
		if (delay != null)
		{
			// Reached only in the delay-only modes for monitored events.
			if (time != -1 && tripEvent.isRealtimeMonitored() && 
				(displayType == TripEventDisplayType.DELAY_ONLY || displayType == TripEventDisplayType.DELAY_ONLY_COLORED))
			{
				// Whole minutes, truncated: real 10:07 against planned 10:05 gives +2, and 30
				// seconds early gives 0, shown as "+0". This local int shadows the field, so the
				// view is reached through this.delay below.
				int delay = (int)((tripEvent.getLocation().getRealTime() - tripEvent.getLocation().getPlannedTime() ) / (1000 * 60)); 
				String delayStr;
				if (delay >= 0)
					delayStr = "+"+delay;
				else
					delayStr = ""+delay;
				
				if (delay == 0 && !tripEvent.isRealtimeMonitored())
					delayStr = "";
				
				this.delay.setVisibility(View.VISIBLE);
				// On time and early are green, any positive delay red.
				this.delay.setTextColor(delay <= 0 ? 0xff00aa00 : 0xffff0000);
				this.delay.setText(delayStr);
			}
			else
			{
				this.delay.setVisibility(View.GONE);
			}
		}

		if (locationName != null)
		{
			
			// Entering a vehicle and CONNECTION_INFO_98 events never show the location. The
			// word-wrap path honours showPlatformName; the plain path always uses the full name.
			if (AppConfig.getInstance().TripEvents_UseWordWrap && mainTextFlow != null && tripEvent.getLocation() != null && tripEvent.getLocation().getName() != null && 
					tripEvent.getAction() != Action.ENTER_VEHICLE && 
					tripEvent.getAction() != Action.CONNECTION_INFO_98)
			{
				if (showPlatformName)
					mainTextFlow.addWordWrapForTextView(tripEvent.getLocation().getFullName(), locationName);
				else
					mainTextFlow.addWordWrapForTextView(tripEvent.getLocation().getFullNameWithoutPlatform(), locationName);
				
				locationName.setVisibility(View.VISIBLE);
			}
			else
			{
				if ((tripEvent.getLocation() == null || tripEvent.getLocation().getName() == null) ||
						tripEvent.getAction() == Action.ENTER_VEHICLE || 
						tripEvent.getAction() == Action.CONNECTION_INFO_98)
					locationName.setVisibility(View.GONE);
				else
				{
					locationName.setVisibility(View.VISIBLE);
					locationName.setText(tripEvent.getLocation().getFullName());
				}
			}
		}

		// The display line name only decides whether an icon is looked for; the icon itself is
		// looked up by getLineName and the subnet field.
		String lineName = tripEvent.getDisplayLineName();

		if (motIcon != null)
		{
			motIcon.setVisibility(View.GONE);
			if (lineName != null && lineName.length() > 0)
			{
				Bitmap motIcon = ImageHelper.getLineIcon(getContext(),tripEvent.getLineName(),tripEvent.getLineIDFields(Line.LINEID_SUBNET_INDEX),tripEvent.getMot());
				if (motIcon != null)
				{
					this.motIcon.setVisibility(View.VISIBLE);
					this.motIcon.setImageBitmap(motIcon);
				}
			}
		}

		// Cycle events leave the line name view as it is, neither filled nor hidden.
		if (this.lineName != null && !tripEvent.isCycle())
		{
			if (AppConfig.getInstance().TripEvents_UseWordWrap && mainTextFlow != null)
			{
				// In word-wrap mode the text goes into the flow and the view itself is hidden.
				mainTextFlow.addWordWrapForTextView(lineName, this.lineName);
				this.lineName.setVisibility(View.GONE);
			}
			else
			{
				if (lineName != null && lineName.length() > 0)
				{
					this.lineName.setVisibility(View.VISIBLE);
					this.lineName.setText(lineName);
				}
				else
				{
					this.lineName.setVisibility(View.GONE);
				}
			}
		}

		// True when the event's mot appears in the configured TripEvents_SuppressDirectionForMots
		// list; then label and destination are both hidden.
		boolean suppressDirection = false;
		if (AppConfig.getInstance().TripEvents_SuppressDirectionForMots != null)
		{
			for (int mot:AppConfig.getInstance().TripEvents_SuppressDirectionForMots)
				if (tripEvent.getMot() == mot)
					suppressDirection = true;
		}

		if (towardsLabel != null)
		{
			if (tripEvent.getTowardsText() != null && tripEvent.getTowardsText().length() > 0 && !suppressDirection)
			{
				towardsLabel.setVisibility(View.VISIBLE);
				towardsLabel.setText(I18n.get("towards"));
			}
			else
			{
				towardsLabel.setVisibility(View.GONE);
			}
		}		

		if (towards != null)
		{
			if (tripEvent.getTowardsText() != null && tripEvent.getTowardsText().length() > 0 && !suppressDirection)
			{
				// This branch is driven by Departures_UseWordWrap, not TripEvents_UseWordWrap, and
				// leaves the view INVISIBLE so it keeps its space.
				if (AppConfig.getInstance().Departures_UseWordWrap && mainTextFlow != null)
				{
					mainTextFlow.addWordWrapForTextView(tripEvent.getTowardsText(), towards);
					towards.setVisibility(View.INVISIBLE);
				}
				else
				{
					towards.setVisibility(View.VISIBLE);
					towards.setText(tripEvent.getTowardsText());
				}
			}
			else
			{
				towards.setVisibility(View.GONE);
			}
		}

		// Distance text is built from a template with <distance> and <duration> placeholders.
		if (distance != null)
		{
			if (tripEvent.getDistance() > 0)
			{
				distance.setVisibility(View.VISIBLE);
				double d = tripEvent.getDistance();
				
				DecimalFormat df = new DecimalFormat("0");
				
				String dist;
				
				if ("ft".equals(AppConfig.getInstance().App_UnitOfLength))
				{
					// Treated as metres: 3.2808399 feet per metre, 5280 feet per mile. 500 gives
					// 0.31 miles; anything under 0.01 is shown as 0.01.
					d = d * 3.2808399/5280.0;
					if (d < 0.01)
						d = 0.01;
					df = new DecimalFormat("0.00");
					dist = I18n.get("DistanceTemplateMiles");
					dist = dist.replaceAll("<distance>",df.format(d));
				}
				else
				{
					// Here the value is treated as feet and divided into miles; otherwise it is
					// printed as a whole number, for example 350.
					if (AppConfig.getInstance().I18n_LengthUnit.equals("ft"))
					{
						d = d / 5280.0;
						if (d < 0.01)
							d = 0.01;
						df = new DecimalFormat("0.00");		
					}
					
					dist = I18n.get("DistanceTemplate");
					if (d > 0)
					{
						String distStr = df.format(d);
						dist = dist.replaceAll("<distance>", distStr);
					}
					else
					{
						dist = dist.replaceAll("<distance>", "");
					}				
				}
				
				if (tripEvent.getDuration() > 0)
				{
					String dur = DateTimeHelper.getDurationString(tripEvent.getDuration(), false);
					dist = dist.replaceAll("<duration>", dur);
				}
				else
				{
					// An empty duration can leave a stray comma: with a template "<distance> m,
					// <duration>" the text "350 m, " trims to "350 m," and the comma check below
					// cuts it to "350 m".
					dist = dist.replaceAll("<duration>", "");
				}
				
				dist = dist.trim();
				
				if (dist.endsWith(","))
					dist = dist.substring(0,dist.length()-1);
				if (dist.startsWith(","))
					dist = dist.substring(1);
				
				distance.setText(dist);
			}
			else
			{
				distance.setVisibility(View.GONE);
			}
		}

		// The first matching case wins, so the order of branches matters. The STANDARD case sets
		// no image and shows the layout's own drawable. The last case applies to any mode whose
		// event mot has a configured disclaimer and whose realtime differs from the planned time.
		if (realtimeIcon != null)
		{
			if (time != -1 && displayType == TripEventDisplayType.STANDARD && tripEvent.getTime() > 0 && tripEvent.getPlannedTime() != tripEvent.getTime() && tripEvent.isRealtimeMonitored())
				realtimeIcon.setVisibility(View.VISIBLE);
			else if (displayType == TripEventDisplayType.ONLY_MARK_ONTIME_TRIPS &&
					tripEvent.isRealtimeMonitored() && tripEvent.getPlannedTime() == tripEvent.getTime() &&
					tripEvent.getAction() == Action.ENTER_VEHICLE) 
			{
				realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_on_time"));
				realtimeIcon.setVisibility(View.VISIBLE);
			}
			else if (time != -1 && displayType == TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS && 
					tripEvent.getAction() == Action.ENTER_VEHICLE && tripEvent.isRealtimeMonitored()) 
			{			
				realtimeIcon.setVisibility(View.VISIBLE);
				// && binds tighter than ||, so this reads as (early-as-delay flag and times
				// differ) or real later than planned, the same test as the time colour.
				if (AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && tripEvent.getLocation().getRealTime() != tripEvent.getLocation().getPlannedTime() ||
						tripEvent.getLocation().getRealTime() > tripEvent.getLocation().getPlannedTime())
					realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_delayed"));
				else
					realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_on_time"));
			}
			else if (displayType == TripEventDisplayType.ONLY_MARK_MONITORED_TRIPS && 
					tripEvent.isRealtimeMonitored() && 
					tripEvent.getAction() == Action.ENTER_VEHICLE) 
			{
				realtimeIcon.setVisibility(View.VISIBLE);
				realtimeIcon.setImageResource(R.drawable.realtime_notify);
			}
			else if (displayType == TripEventDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED && 
					tripEvent.isRealtimeMonitored() && 
					tripEvent.getAction() == Action.ENTER_VEHICLE) 
			{
				realtimeIcon.setVisibility(View.VISIBLE);
				if (tripEvent.getLocation().getPlannedTime() != tripEvent.getLocation().getRealTime())
					realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_delayed"));
				else
					realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_on_time"));
			}
			else if (AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(tripEvent.getMot()) && time != -1 && 
					tripEvent.getTime() > 0 && tripEvent.getPlannedTime() != tripEvent.getTime()) 
			{
				realtimeIcon.setVisibility(View.VISIBLE);
				realtimeIcon.setImageResource(R.drawable.realtime_notify);
			} 
			else 
			{
				realtimeIcon.setVisibility(View.GONE);
			}
		}

		// Follows the same cases in the same order as the realtime icon, so icon and text agree.
		if (realtimeText != null)
		{
			if (time != -1 && displayType == TripEventDisplayType.STANDARD && tripEvent.getTime() > 0 && tripEvent.getPlannedTime() != tripEvent.getTime() && tripEvent.isRealtimeMonitored())
			{
				realtimeText.setVisibility(View.VISIBLE);
				// STANDARD mode shows the planned time beside a changed realtime, for example
				// "PlannedTime 10:05" in the translated wording.
				String plannedTime = DateTimeHelper.getTimeString(tripEvent.getPlannedTime(),true,getContext().getString(R.string.timeformat));				
				String plannedTimeText = I18n.get("PlannedTime");
				plannedTimeText += " "+plannedTime;
				realtimeText.setText(plannedTimeText);
			}
			else if (displayType == TripEventDisplayType.ONLY_MARK_ONTIME_TRIPS &&
					tripEvent.isRealtimeMonitored() && tripEvent.getPlannedTime() == tripEvent.getTime() &&
					tripEvent.getAction() == Action.ENTER_VEHICLE) 
			{
				realtimeText.setText(I18n.get("RealtimeNotifyOnTime"));
				realtimeText.setVisibility(View.VISIBLE);
			}
			else if (time != -1 && displayType == TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS && 
					tripEvent.getAction() == Action.ENTER_VEHICLE && tripEvent.isRealtimeMonitored()) 
			{
				realtimeText.setVisibility(View.VISIBLE);
				if (AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && tripEvent.getLocation().getRealTime() != tripEvent.getLocation().getPlannedTime() ||
						tripEvent.getLocation().getRealTime() > tripEvent.getLocation().getPlannedTime())
				{
					String s = I18n.get("PlannedTimeNotifyTemplate");
					s = s.replaceAll("<time>",DateTimeHelper.getTimeString(tripEvent.getLocation().getPlannedTime(),null));
					realtimeText.setTextColor(0xffff0000);
					// The template is rendered as HTML after the planned time is put in.
					realtimeText.setText(Html.fromHtml(s));
				}
				else
				{
					String s = I18n.get("RealtimeNotifyOnTime");
					realtimeText.setTextColor(0xff03a64f);
					realtimeText.setText(s);
				}
				
			}
			else if (displayType == TripEventDisplayType.ONLY_MARK_MONITORED_TRIPS && 
					tripEvent.isRealtimeMonitored() && tripEvent.getAction() == Action.ENTER_VEHICLE) 
			{
				realtimeText.setVisibility(View.VISIBLE);
				realtimeText.setText(I18n.get("Realtime.IsMonitored"));
			}
			else if (displayType == TripEventDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED && 
					tripEvent.isRealtimeMonitored() && tripEvent.getAction() == Action.ENTER_VEHICLE) 
			{
				realtimeText.setVisibility(View.VISIBLE);
				if (tripEvent.getLocation().getPlannedTime() != tripEvent.getLocation().getRealTime())
				{
					String plannedTime = DateTimeHelper.getTimeString(tripEvent.getLocation().getPlannedTime(),true,getContext().getString(R.string.timeformat));				
					String plannedTimeText = I18n.get("PlannedTime");
					plannedTimeText += " "+plannedTime;
					realtimeText.setText(plannedTimeText);
				}
				else
					realtimeText.setText(I18n.get("Realtime.IsMonitored"));
			}
			else if (AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(tripEvent.getMot()) && time != -1 && 
					tripEvent.getTime() > 0 && tripEvent.getPlannedTime() != tripEvent.getTime()) 
			{
				realtimeText.setVisibility(View.VISIBLE);
				// The configured map gives a translation key per mot, which is then translated.
				String key = AppConfig.getInstance().Realtime_MOTDisclaimer.get(tripEvent.getMot());
				realtimeText.setText(I18n.get(key));
			} 
			else 
			{
				realtimeText.setVisibility(View.GONE);
			}
		}
		
		if (realtimeDeparturesGroup != null)
		{
			refreshNextRealtimeDepartures();			
		}
		
		if (communityIcon != null)
		{
			// Visible whenever the event carries at least one report.
			if (tripEvent.getReports() != null && tripEvent.getReports().size() > 0)
			{
				communityIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				communityIcon.setVisibility(View.GONE);
			}
		}
		
		if (communityText != null)
		{
			if (tripEvent.getReports() != null && tripEvent.getReports().size() > 0)
			{
				communityText.setVisibility(View.VISIBLE);
				// The generic warning is kept only when no most important report is found;
				// otherwise the report's description is shown, plus its referenced note on a
				// second line.
				String hintsText = I18n.get("CommunityReportsAvailableWarning");
				Report worst;
				worst = tripEvent.getMostImportantReport();
				if (worst != null)
				{
					hintsText = worst.getViewDescription();					
					if (worst.getReferencedNote() != null)
						hintsText += "\n"+worst.getReferencedNote();
				}
				communityText.setText(hintsText);
			}
			else
			{
				communityText.setVisibility(View.GONE);
			}
		}

		if (notesIcon != null)
		{
			// Only notes reaching Note.MINIMUM_ALERT_PRIORITY count.
			if (Note.hasNotes(tripEvent.getNotes(),Note.MINIMUM_ALERT_PRIORITY))
			{
				notesIcon.setVisibility(View.VISIBLE);
				Bitmap b = null;
				Note n = Note.getMostImportantNote(tripEvent.getNotes());
				if (n != null && n.getPriority() != null) {
					// The icon name follows the priority: a priority "HIGH" looks up
					// "network_disruption_high". Missing bitmaps fall back to "network_disruption"
					// and then "realtime_notify".
					b = ImageHelper.getBitmap(getContext(), "network_disruption_"+n.getPriority().toLowerCase());
				}
				if (b == null)
				{
					b = ImageHelper.getBitmap(getContext(), "network_disruption");
					if (b == null)
						b = ImageHelper.getBitmap(getContext(),"realtime_notify");
				}
				notesIcon.setImageBitmap(b);
			}
			else
			{
				notesIcon.setVisibility(View.GONE);
			}
		}

		if (notesText != null)
		{
			if (Note.hasNotes(tripEvent.getNotes(),Note.MINIMUM_ALERT_PRIORITY))
			{
				notesText.setVisibility(View.VISIBLE);				
				String hintsText = I18n.get("HintsAvailableWarning");
				if (showNoteInline)
				{
					// The inline header comes from the event's single alert-priority note.
					// setTripEvent enables inline display only when exactly one note reaches the
					// alert priority.
					Note note = Note.getNotes(tripEvent.getNotes(),Note.MINIMUM_ALERT_PRIORITY).get(0);
					hintsText = Html.fromHtml(note.getHeader()).toString().trim();
					// Cleans the header of escaped angle brackets, CDATA markers, double slashes,
					// the sharp s entity and paragraph tags.
					hintsText = hintsText.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
							   .replaceAll("<!\\[CDATA\\[", "").replaceAll("\\]\\]>", "")
							   .replaceAll("//", "").replaceAll("&szlig;", "\u00df").replaceAll("<p>", "");
					// Length 100 or more is cut to 100 characters plus "...", so exactly 100
					// characters also gets the dots.
					if (hintsText.length() >= 100)
						hintsText = hintsText.substring(0,100)+"...";
				}
				notesText.setText(hintsText);
			}
			else
			{
				notesText.setVisibility(View.GONE);				
			}
		}

		
		if (propertyIconContainer != null)
		{
			// Rebuilt on each refresh so icons from an earlier event do not remain.
			propertyIconContainer.removeAllViews();
			
			for (String property:propertiesToShowIconsFor)
			{
				// getAttributes() may be null, as the action name code above also allows.
				if (getTripEvent().getAttributes() != null && getTripEvent().getAttributes().containsKey(property))
				{
					String s = getTripEvent().getAttributes().get(property);
					
					// Icon names are the key and value joined by "_" and lowercased: key "P" with
					// value "X" gives "p_x"; an empty value gives "p" after the trailing
					// underscore is removed. Attributes without a bitmap add no icon.
					String iconName = property+"_"+s;
					iconName = iconName.toLowerCase();
					if (iconName.endsWith("_"))
						iconName = iconName.substring(0, iconName.length()-1);
					
					Bitmap b = ImageHelper.getBitmap(getContext(), iconName);
					if (b != null)
					{
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						param.gravity = Gravity.RIGHT;
						
						ImageView iv = new ImageView(getContext());
						iv.setLayoutParams(param);
						iv.setPadding(2, 2, 2, 2);
						iv.setImageBitmap(b);
						propertyIconContainer.addView(iv);
					}
				}
			}
			
			propertyIconContainer.postInvalidate();
		}
		
		if (bookingButton != null)
		{
			// Shown whenever the event has booking info; the button carries the line icon on its
			// left.
			if (tripEvent.getBookingInfo() != null)
			{
				bookingButton.setVisibility(View.VISIBLE);
				bookingButton.setText(I18n.get("BookingRequired"));
				
				Bitmap motIcon = ImageHelper.getLineIcon(getContext(),tripEvent.getLineName(),
						tripEvent.getLineIDFields(Line.LINEID_SUBNET_INDEX),tripEvent.getMot());
				
				BitmapDrawable bd = new BitmapDrawable(getResources(),motIcon);
				
				bookingButton.setCompoundDrawablesWithIntrinsicBounds(bd, null, null, null);
				bookingButton.requestLayout();
				
				// The listener reads the tripEvent field at click time, so it opens the link of
				// the event shown then.
				bookingButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW,  
								Uri.parse(tripEvent.getBookingInfo().getBookingLink()));  
						getContext().startActivity(myIntent);  
					}
				});
			}
			else
			{
				bookingButton.setVisibility(View.GONE);
			}
		}
		
		if (callForBookingButton != null)
		{
			// Hidden first; shown only with TripEvents_ShowCallBookingLink and a matching note. In
			// the patterns the "." after "Tel" matches any character.
			callForBookingButton.setVisibility(View.GONE);
		
			if (AppConfig.getInstance().TripEvents_ShowCallBookingLink)
			{			
				if (tripEvent.getNotes() != null)
				{
					for (int i=0; i<tripEvent.getNotes().size(); i++)
					{
						// A note only counts when its text matches one of the two phone patterns,
						// but the number is cut from the note's header; a note whose header lacks
						// "Tel. " is skipped.
						if (tripEvent.getNotes().get(i).getText().matches(".*Tel. 0.*/.*") || tripEvent.getNotes().get(i).getText().matches(".*Tel. \\(0.*\\).*"))
						{
							String note = tripEvent.getNotes().get(i).getHeader();
							int index = note.indexOf("Tel. ");
							if (index < 0)
								continue;
							index += "Tel. ".length();
							note = tripEvent.getNotes().get(i).getHeader().substring(index);
							String phoneNr = "";
							
							// collect digits, '/' and spaces; parentheses are skipped
							for (int x=0; x<note.length(); x++)
							{
								if (Character.isDigit(note.charAt(x)) || note.charAt(x) == '/' || note.charAt(x) == ' ')
									phoneNr += note.charAt(x);
								else if (note.charAt(x) == '(' || note.charAt(x) == ')')
									continue;
								else 
									break;
							}
							
							callForBookingButton.setVisibility(View.VISIBLE);
							callForBookingButton.setText(I18n.get("BookingRequiredPhone"));
							// Once a phone number is offered, the online button is relabelled to
							// set it apart.
							bookingButton.setText(I18n.get("BookingRequiredOnline"));
							
							final String phoneNrButton = phoneNr;
							callForBookingButton.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent call = new Intent(Intent.ACTION_DIAL);
									call.setData(Uri.parse("tel:" + phoneNrButton));
									getContext().startActivity(call);
								}
							});
							
							// Only the first matching note is used.
							break;
						}
					}
				}
			}
		}
		
		if (separator != null)
		{
			if (showSeparator)
				separator.setVisibility(View.VISIBLE);
			else
				separator.setVisibility(View.GONE);
		}
		
		// Runs after everything above, so the customizer can override any view set here.
		if (customizer != null)
		{
			customizer.setTripEvent(tripEvent);
			customizer.setTripEventView(this);
			customizer.refreshView();
		}
		
		requestLayout();
	}

	/**
	 * The view setters below only swap references; they take effect at the next refresh.
	 */
	public void setAbsoluteTime(TextView absoluteTime) {
		this.absoluteTime = absoluteTime;
	}
	
	/**
	 * Has no effect when the layout has no action icon. Since refreshView leaves the icon alone,
	 * an icon set here survives later refreshes.
	 */
	public void setActionIcon(Bitmap actionIcon) {
		if (this.actionIcon != null)
		{
			this.actionIcon.setVisibility(View.VISIBLE);
			this.actionIcon.setImageBitmap(actionIcon);
		}
	}
	
	public void setActionIcon(ImageView actionIcon) {
		this.actionIcon = actionIcon;
	}

	public void setActionName(TextView actionName) {
		this.actionName = actionName;
	}

	/**
	 * Stores the flag without redrawing, unlike setChildEventsShown.
	 */
	public void setAreChildEventsShown(boolean areChildEventsShown) {
		this.areChildEventsShown = areChildEventsShown;
	}
	
	public void setBookingButton(Button bookingButton) {
		this.bookingButton = bookingButton;
	}
	
	public void setCallForBookingButton(Button callForBookingButton) {
		this.callForBookingButton = callForBookingButton;
	}

	public void setChildEventsShown(boolean shown) {
		areChildEventsShown = shown;
		refreshView();		
	}

	public void setClosestToUser(boolean isClosestToUser) {
		this.isClosestToUser = isClosestToUser;
	}

	public void setCommunityIcon(ImageView communityIcon) {
		this.communityIcon = communityIcon;
	}

	public void setCommunityText(TextView communityText) {
		this.communityText = communityText;
	}

	public void setCustomizer(TripEventViewCustomizer customizer) {
		this.customizer = customizer;
	}

	public void setDate(TextView date) {
		this.date = date;
	}

	public void setDelay(TextView delay) {
		this.delay = delay;
	}
	
	/**
	 * No redraw; the mode takes effect at the next refresh.
	 */
	public void setDisplayType(TripEventDisplayType displayType) {
		this.displayType = displayType;
	}

	public void setDistance(TextView distance) {
		this.distance = distance;
	}

	/**
	 * Stores only; setIsFirstTripEvent also redraws.
	 */
	public void setFirstTripEvent(boolean isFirstTripEvent) {
		this.isFirstTripEvent = isFirstTripEvent;
	}
	
	public void setIsFirstTripEvent(boolean first) {
		this.isFirstTripEvent = first;
		refreshView();
	}

	public void setIsLastTripEvent(boolean last) {
		this.isLastTripEvent = last;
		refreshView();
	}

	public void setIsMajorEvent(boolean major) {
		this.isMajorEvent = major;
		refreshView();
	}

	/**
	 * Stores only; setIsLastTripEvent also redraws.
	 */
	public void setLastTripEvent(boolean isLastTripEvent) {
		this.isLastTripEvent = isLastTripEvent;
	}

	public void setLineName(TextView lineName) {
		this.lineName = lineName;
	}

	public void setLocationName(TextView locationName) {
		this.locationName = locationName;
	}

	public void setMainTextFlow(FlowLayout mainTextFlow) {
		this.mainTextFlow = mainTextFlow;
	}

	public void setMajorEvent(boolean isMajorEvent) {
		this.isMajorEvent = isMajorEvent;
	}

	public void setMotIcon(ImageView motIcon) {
		this.motIcon = motIcon;
	}

	public void setNotesIcon(ImageView notesIcon) {
		this.notesIcon = notesIcon;
	}

	public void setNotesText(TextView notesText) {
		this.notesText = notesText;
	}

	public void setPriceText(TextView priceText) {
		this.priceText = priceText;
	}

	/**
	 * Stores only; setProgressOfTripEvent also redraws.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setProgressIndicator(ProgressIndicatorVertical progressIndicator) {
		this.progressIndicator = progressIndicator;
	}

	public void setProgressOfTripEvent(int i) {
		this.progress = i;
		refreshView();
	}

	public void setPropertyIconContainer(LinearLayout propertyIconContainer) {
		this.propertyIconContainer = propertyIconContainer;
	}

	public void setRealtimeDeparturesGroup(LinearLayout realtimeDeparturesGroup) {
		this.realtimeDeparturesGroup = realtimeDeparturesGroup;
	}

	public void setRealtimeDeparturesIcon(ImageView realtimeDeparturesIcon) {
		this.realtimeDeparturesIcon = realtimeDeparturesIcon;
	}

	public void setRealtimeDeparturesLabel(TextView realtimeDeparturesLabel) {
		this.realtimeDeparturesLabel = realtimeDeparturesLabel;
	}

	public void setRealtimeDeparturesText(TextView realtimeDeparturesText) {
		this.realtimeDeparturesText = realtimeDeparturesText;
	}

	public void setRealtimeIcon(ImageView realtimeIcon) {
		this.realtimeIcon = realtimeIcon;
	}

	public void setRealtimeText(TextView realtimeText) {
		this.realtimeText = realtimeText;
	}

	public void setRelativeTime(TextView relativeTime) {
		this.relativeTime = relativeTime;
	}

	public void setSeparator(ImageView separator) {
		this.separator = separator;
	}

	/**
	 * The next setTripEvent resets this, so call it afterwards and then refresh.
	 */
	public void setShowNoteInline(boolean showNoteInline) {
		this.showNoteInline = showNoteInline;
	}

	public void setShowPlatformName(boolean showPlatformName) {
		this.showPlatformName = showPlatformName;
	}

	public void setShowSeparator(boolean show) {
		showSeparator = show;
		refreshView();
	}

	public void setTowards(TextView towards) {
		this.towards = towards;
	}

	public void setTowardsLabel(TextView towardsLabel) {
		this.towardsLabel = towardsLabel;
	}

	/**
	 * The event must not be null, since its notes are read at once. Any customizer set earlier is
	 * replaced by the configured one. A note is shown inline only when exactly one note reaches
	 * the alert priority, it has no links and TripEvents_Always_Show_MoreInformation_Option is
	 * off; otherwise the generic hint text is shown.
	 */
	public void setTripEvent(TripEvent tripEvent) {
		this.tripEvent  = tripEvent;
		showNoteInline = false;
		customizer = AppConfig.getInstance().TripEventView_Customizer;
		if (customizer != null)
			customizer.setTripEventView(this);
		ArrayList<Note> notes = Note.getNotes(this.tripEvent.getNotes(),Note.MINIMUM_ALERT_PRIORITY);
		if (notes != null)
		{
			if (notes.size() == 1)
			{
				Note note = notes.get(0);
				if (note.getLinks().size() == 0 && !AppConfig.getInstance().TripEvents_Always_Show_MoreInformation_Option)
					showNoteInline = true;
			}
		}
		refreshView();		
	}

}

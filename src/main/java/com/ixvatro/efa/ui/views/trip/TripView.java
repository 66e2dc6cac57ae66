/*
 * Shows one Trip as a compact summary row with times, delays, date, duration, line badges, hints,
 * ticket price, realtime markers and cycling figures. init inflates a layout and looks up each
 * child view by resource name. When the layout lacks an id, the field stays null, so most refresh
 * steps check their view first. setTrip stores the trip, attaches the configured customizer and
 * runs refreshView, which calls the refresh steps in a fixed order and ends with the customizer's
 * own refreshView. The public display flags and the description builder are read only during a
 * refresh, so set them before setTrip or call setTrip again afterwards.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.MeansOfTransport;
import com.ixvatro.efa.ui.views.ImageWithNameView;

import java.text.DecimalFormat;

public class TripView extends FrameLayout {

	/**
	 * Line names this long or longer are cut to this many characters. Because the field is public
	 * and non-final, changing it affects every later call from any view.
	 */
	public static int MAX_MOT_DESCRIPTION_LENGTH = 3;

	/**
	 * Tries an icon named after the note's priority in lower case, then the general disruption
	 * icon, then the realtime notification icon. The result is null only if none of the three
	 * exists. A null note or null priority goes straight to the general icon.
	 */
	public static Bitmap getIconForNote(Context context, Note note)
	{
		Bitmap icon = null;
		if(note!=null && note.getPriority()!=null)
			icon = ImageHelper.getBitmap(context, "network_disruption_" + note.getPriority().toLowerCase());
		if(icon==null){
			icon = ImageHelper.getBitmap(context, "network_disruption");
			if(icon == null)
				icon = ImageHelper.getBitmap(context, "realtime_notify");
		}
		return icon;
	}
	/**
	 * Builds one line badge for a leg. The icon comes from the leg's line name, its network (null
	 * when the leg has no Line) and its transport mode, and the caption is the abbreviated name.
	 * The badge text colour is overridden only when the app defines the optional colour resource.
	 */
	public ImageWithNameView getImageWithNameView(Context context, PartialTrip pt){

		String lineName = getLineNameAbbreviated(pt);
		ImageWithNameView imageView = new ImageWithNameView(context);
		int resID = getResources().getIdentifier("trip_view_mot_text_color", "color",getContext().getPackageName());
		if(resID>0)
			imageView.setTextColor(context.getResources().getColor(resID));
		imageView.setLine(ImageHelper.getLineIcon(context, pt.getLineName(), pt.getLine() != null ? pt.getLine().getNet() : null , pt.getMot()), lineName);
		return imageView;
	}

	/**
	 * Returns an empty string for a missing name or a cycle leg. Otherwise names shorter than
	 * MAX_MOT_DESCRIPTION_LENGTH pass through and longer ones are cut. With the limit 3, "S1"
	 * stays "S1", "U12" stays "U12" and "ICE 123" becomes "ICE".
	 */
	public static String getLineNameAbbreviated(PartialTrip pt) {
		String lineName = "";
		if(pt.getLineName()!=null && !pt.isCycleTrip()){
			if(pt.getLineName().length()<MAX_MOT_DESCRIPTION_LENGTH)
				lineName = pt.getLineName();
			else
				lineName = pt.getLineName().substring(0,MAX_MOT_DESCRIPTION_LENGTH);
		}
		return lineName;
	}


	/**
	 * Taken from the app config in setTrip. When null, the refresh has no extra step.
	 */
	private TripViewCustomizer customizer = null;
	private Trip trip = null;

	private TextView date;
	private LinearLayout dateGroup;

	private TextView departureTime;
	private TextView departureDelay;
	/**
	 * Original colours of the time views, captured in init so that a delay colouring can be undone
	 * on a later refresh.
	 */
	private ColorStateList departureTimeColors;

	private TextView arrivalTime;
	private TextView arrivalDelay;
	private ColorStateList arrivalTimeColors;

	private TextView duration;
	private FlowLayout lineList = null;

	private LinearLayout realtimeDeparturesGroup;
	public ImageView getRealtimeDeparturesIcon() {
		return realtimeDeparturesIcon;
	}

	public TextView getRealtimeDeparturesText() {
		return realtimeDeparturesText;
	}

	private ImageView realtimeDeparturesIcon;
	private ImageView optValueIndicatorIcon;
	public ImageView getOptValueIndicatorIcon() {
		return optValueIndicatorIcon;
	}



	private TextView realtimeDeparturesText;

	
	private LinearLayout additionalInfos;
	private LinearLayout ticketInfoFrame;
	private TextView ticketInfo;

	private LinearLayout itTripLayout;

	private TextView tripDescription;

	private ImageView tripInfo;


	/**
	 * Copied from the app config in init. A value starting with DelayOnly makes the time views
	 * show planned times and the delay views show the difference in minutes.
	 */
	private String displayType;
	public TripView(Context context) {
		super(context);
		init(R.layout.trip_view);	
	}
	
	public TripView(Context context, int tripViewLayoutID) {
		super(context);
		init(tripViewLayoutID);	
	}
		
	/**
	 * A layoutId attribute in XML replaces the default trip_view layout. When that attribute is
	 * absent, handleCustomlayout returns 0 and the default layout is used.
	 */
	public TripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Integer l = handleCustomlayout(attrs, context);
		if(l == 0)
			init(R.layout.trip_view);
		else
			init(l);	
	}

	
	
	public TripView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Integer l = handleCustomlayout(attrs, context);
		if(l == 0)
			init(R.layout.trip_view);
		else
			init(l);	
	}


	/**
	 * Returns the resource id given for TripView_layoutId, or 0 when that attribute does not
	 * appear among the styled attributes.
	 */
	private Integer handleCustomlayout(AttributeSet attrs, Context context) {
		TypedArray a = context.obtainStyledAttributes(attrs,
			R.styleable.TripView);
		Integer l = 0;
		for (int i = 0; i < a.getIndexCount(); ++i) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.TripView_layoutId) {
				l = a.getResourceId(attr, R.styleable.TripView_layoutId);
				break;
			}
		}
		return l;
	}

	public LinearLayout getAdditionalInfos() {
		return additionalInfos;
	}

	public TextView getArrivalDelay() {
		return arrivalDelay;
	}

	public TextView getArrivalTime() {
		return arrivalTime;
	}

	public TripViewCustomizer getCustomizer() {
		return customizer;
	}


	public TextView getDate() {
		return date;
	}

	public LinearLayout getDateGroup() {
		return dateGroup;
	}

	public TextView getDepartureDelay() {
		return departureDelay;
	}

	public TextView getDepartureTime() {
		return departureTime;
	}

	public TripViewIndivilualizationBuilder getDescriptionBuilder() {
		return descriptionBuilder;
	}
	public String getDisplayType() {
		return displayType;
	}

	public TextView getDuration() {
		return duration;
	}
	public LinearLayout getItTripLayout() {
		return itTripLayout;
	}

	public FlowLayout getLineList() {
		return lineList;
	}
	public LinearLayout getRealtimeDeparturesGroup() {
		return realtimeDeparturesGroup;
	}

	public TextView getTicketInfo() {
		return ticketInfo;
	}

	public LinearLayout getTicketInfoFrame() {
		return ticketInfoFrame;
	}

	public Trip getTrip() {
		return trip;
	}
	public TextView getTripDescription() {
		return tripDescription;
	}

	public ImageView getTripInfo() {
		return tripInfo;
	}

	/**
	 * Clears any earlier content and inflates the given layout, so calling init again switches
	 * layouts. Children are found by resource name rather than compiled id, so a layout may omit
	 * any of them. A view missing from the layout leaves its field null, and most refresh steps
	 * then skip their work.
	 */
	public void init(int layoutID) {


		// Read once per init, so a later config change takes effect only after init runs again or
		// a new view is created.
		displayType = AppConfig.getInstance().Trips_DisplayType;

		removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent, then added as the only child of this frame.
		View view = inflater.inflate(layoutID, null);
		addView(view);
		
		int resID = getResources().getIdentifier("trip_view_date", "id",getContext().getPackageName());
		if(resID>0)
			date = (TextView)view.findViewById(resID);

		resID = getResources().getIdentifier("trip_date_group", "id",getContext().getPackageName());
		if(resID>0)
			this.dateGroup = (LinearLayout) view.findViewById(resID);

		resID = getResources().getIdentifier("trip_view_departure_time", "id",getContext().getPackageName());
		if(resID>0)
			departureTime = (TextView)view.findViewById(resID);
		// Captured before any refresh has changed the colour, so these are the layout's own
		// colours.
		if(departureTime != null)
			departureTimeColors = departureTime.getTextColors();

		resID = getResources().getIdentifier("trip_view_departure_delay", "id",getContext().getPackageName());
		if(resID>0)
			departureDelay = (TextView)view.findViewById(resID);

		resID = getResources().getIdentifier("trip_view_arrival_time", "id",getContext().getPackageName());
		if(resID>0)
			arrivalTime = (TextView)view.findViewById(resID);
		if(arrivalTime != null)
			arrivalTimeColors = arrivalTime.getTextColors();

		resID = getResources().getIdentifier("trip_view_arrival_delay", "id",getContext().getPackageName());
		if(resID>0)
			arrivalDelay = (TextView)view.findViewById(resID);

		resID = getResources().getIdentifier("trip_view_duration", "id",getContext().getPackageName());
		if(resID>0)
			duration = (TextView)view.findViewById(resID);

		resID = getResources().getIdentifier("trip_view_lines_group", "id",getContext().getPackageName());
		if(resID>0)
			lineList = (FlowLayout) view.findViewById(resID);

		resID = getResources().getIdentifier("trip_description", "id",getContext().getPackageName());
		if(resID>0)
			tripDescription = (TextView) view.findViewById(resID);

		resID = getResources().getIdentifier("trip_view_info_button", "id",getContext().getPackageName());
		if(resID>0)
			tripInfo = (ImageView) view.findViewById(resID);

		// These four are searched from this view rather than from the inflated child. Since that
		// child is the only content, the search covers the same tree.
		resID = getResources().getIdentifier("realtime_departures_available_group", "id",getContext().getPackageName());
		if(resID>0)
			realtimeDeparturesGroup = (LinearLayout) findViewById(resID);
		
		resID = getResources().getIdentifier("realtime_departures_icon", "id",getContext().getPackageName());
		if(resID>0)
			realtimeDeparturesIcon = (ImageView) findViewById(resID);

		resID = getResources().getIdentifier("trip_view_optValue_indicator", "id",getContext().getPackageName());
		if(resID>0)
			optValueIndicatorIcon = (ImageView) findViewById(resID);

		resID = getResources().getIdentifier("realtime_departures_text", "id",getContext().getPackageName());
		if(resID>0)
			realtimeDeparturesText = (TextView) findViewById(resID);
		
		resID = getResources().getIdentifier("trip_view_additional_infos_group", "id",getContext().getPackageName());
		if(resID>0)
			additionalInfos = (LinearLayout) view.findViewById(resID);

		resID = getResources().getIdentifier("trip_view_ticket_frame", "id",getContext().getPackageName());
		if(resID>0)
			ticketInfoFrame = (LinearLayout) view.findViewById(resID);
		
		resID = getResources().getIdentifier("trip_view_ticket", "id",getContext().getPackageName());
		if(resID>0)
			ticketInfo = (TextView)view.findViewById(resID);


		resID = getResources().getIdentifier("it_trip_layout", "id",getContext().getPackageName());
		if(resID>0)
			itTripLayout = (LinearLayout)view.findViewById(resID);


	}
	public boolean isDontShowDepartureArrival() {
		return dontShowDepartureArrival;
	}


	public boolean isHideDate() {
		return hideDate;
	}

	/**
	 * Shows a translucent grey background while a finger is down or moving, and resets the
	 * background to colour 0 on any other action, such as lift or cancel. The event is still
	 * passed to the superclass so click handling keeps working.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// highlight the view while it is pressed
		if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
			this.setBackgroundColor(0x44888888);
		else
			this.setBackgroundColor(0);
		postInvalidate();
		return super.onTouchEvent(event);
	}

	/**
	 * Needs trip and ticketInfo to be set. Only the first ticket is shown, and a negative fare
	 * clears the text. With the units flag, units and fare are joined as "units / fare". Two
	 * trailing spaces pad the text before the right-hand drawable. A trip without tickets shows
	 * the no-tickets message only when it is not individual transport and the cart flag is on. In
	 * every other case the view is hidden.
	 */
	protected void refreshTicketInfo() {
		ticketInfo.setVisibility(VISIBLE);
		if(trip.getTickets().size()>0){

			Ticket t = trip.getTickets().get(0);
			if(t.getFare()>=0){
				if(AppConfig.getInstance().TripView_ShowTicketsUnitName){
					String txt = t.getUnits();
					if(txt != null && txt.length()>0)
						txt += " / ";
					txt += t.getFormattedFare() + "  ";
					ticketInfo.setText(txt);
				}
				else{
						ticketInfo.setText(t.getFormattedFare() + "  ");
				}
				if(AppConfig.getInstance().TripView_ShowShoppingCartIcon)
					ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.tripview_shopping_cart,0);
			
			}
			else
				ticketInfo.setText("");
		}
		else if(!trip.isIndividualTransportTrip() && trip.getTickets().size()==0 && AppConfig.getInstance().TripView_ShowShoppingCartIcon ){
			ticketInfo.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
			// Appends the same padding as the fare text, after the resource string has been set.
			ticketInfo.setText(ticketInfo.getText() + "  ");
			ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.tripview_no_shopping_cart,0);
		}
		else{
			ticketInfo.setVisibility(GONE);
		}
	}
	/**
	 * Each step reads the trip and its own view. Order matters mainly at the end: the customizer
	 * runs after all built-in steps and can override what they set. With no trip, the view is only
	 * laid out again and keeps its old content.
	 */
	private void refreshView(){
		
		if(trip == null){
			requestLayout();
			return;
		}

		refreshView_Date();
		refreshView_DepartureTime();
		refreshView_DepartureDelay();
		refreshView_ArrivalTime();
		refreshView_ArrivalDelay();
		refreshView_Duration();
		refreshView_LineInfo();
		refreshView_RealtimeDepartureAvailable();


		refreshView_AdditionalInfo();

		refreshView_Ticket();

		refreshView_Description();

		refreshView_ITTrip();


		if(customizer != null){
			customizer.refreshView();
		}
		requestLayout();
	}

	/**
	 * Clears old badges first so that repeated refreshes do not stack them. At most one badge is
	 * added, carrying the icon of the most important note. It appears only when notifications are
	 * not hidden and the trip has notes at or above the minimum alert priority, or any reports.
	 */
	private void refreshView_AdditionalInfo() {
		if(additionalInfos != null){
			additionalInfos.removeAllViews();

			boolean hideNotifications = AppConfig.getInstance().TripOverview_HideNotifications;

			if(!hideNotifications && (trip.hasNotes(Note.MINIMUM_ALERT_PRIORITY)  || trip.hasReports() )){
				Note mostImportantNote = trip.getMostImportantNote();
				Bitmap iconRef = getIconForNote(getContext(), mostImportantNote);
				
				String text = I18n.get("HintsAvailableWarning");

				int resID;
				ImageWithNameView imgView = new ImageWithNameView(getContext());
				resID = getResources().getIdentifier("trip_view_additional_info_text_color", "color",getContext().getPackageName());
				if(resID>0)
					imgView.setTextColor(getContext().getResources().getColor(resID));
				imgView.setLine(iconRef, text);
				// In right-to-left layouts the badge is pinned to the right edge.
				if(AppConfig.getInstance().Layout_RTL){
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.RIGHT);
					imgView.setLayoutParams(params);
				}

				additionalInfos.addView(imgView);
			}

		}
	}
	/**
	 * Uses the last leg. The delay shows only in DelayOnly mode, and only when that leg is
	 * realtime monitored or is individual transport whose arrival differs from the plan. Otherwise
	 * the delay view is hidden and the arrival time gets its layout colour back.
	 */
	private void refreshView_ArrivalDelay() {
		if(arrivalDelay == null)
			return;

		
		PartialTrip lastPT = trip.getPartialTrip(trip.getPartialTripCount()-1);
		if(displayType != null && (displayType.startsWith("DelayOnly"))&& (lastPT.isRealtimeMonitored() || (lastPT.isIndividualTransport()&&lastPT.getArrivalStamp()!=lastPT.getPlannedArrivalStamp()) )){
			arrivalDelay.setVisibility(VISIBLE);
			// Whole minutes, truncated toward zero. A real time 150000 ms after the plan gives 2,
			// shown as "+2" in red. 30000 ms late gives 0, shown as "+0" in green. 90000 ms early
			// gives -1, shown as "-1" in green.
			int delay = (int)((trip.getDestination().getRealTime() - trip.getDestination().getPlannedTime())/60000);
			String text;
			if(delay >= 0)
				text = "+" + delay;
			else
				text = delay + "";

			int textColor;
			if(delay > 0)
				textColor = 0xFFFF0000;
			else
				textColor = 0xFF00AA00;
			arrivalDelay.setTextColor(textColor);
			arrivalDelay.setText(text);
			
			
			if(AppConfig.getInstance().TripView_ShowDelayWithFontColorChange){
				// The time colour is set to the delay colour for a late arrival and back to the
				// layout's colour otherwise.
				if(delay > 0)
					arrivalTime.setTextColor(getResources().getColor(R.color.tripview_delay_color));
				else if(arrivalTimeColors != null)
					arrivalTime.setTextColor(arrivalTimeColors);
			}

			
		}
		else			
			{
			arrivalDelay.setVisibility(GONE);
			arrivalDelay.setText("");
			if(arrivalTimeColors != null)
				arrivalTime.setTextColor(arrivalTimeColors);
		}
	}
	/**
	 * Normally shows the realtime arrival. In DelayOnly mode it shows the planned time instead,
	 * since the delay view carries the difference. dontShowDepartureArrival replaces either with a
	 * placeholder.
	 */
	private void refreshView_ArrivalTime() {

		if(arrivalTime == null)
			return;
		
		String t = DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(), getContext().getString(R.string.timeformat));

		if(displayType != null && displayType.startsWith("DelayOnly"))
			t = DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), getContext().getString(R.string.timeformat));

		if(dontShowDepartureArrival)
			arrivalTime.setText(" --:-- ");
		else
			arrivalTime.setText(t);
	}
	/**
	 * The date row is hidden only when two conditions both hold. First, the departure date equals
	 * the search date, or hideDate is set. Second, it equals today, or showDateIfTripIsNotToday is
	 * off. With both flags at their default of false, the row hides exactly when the trip departs
	 * on the search date. The search date comes from the global DateTime value, or from the
	 * current time when that value is missing or not positive.
	 */
	private void refreshView_Date() {
		if(dateGroup != null){
			Long todayDate = System.currentTimeMillis();
			String todayDateStr = DateTimeHelper.getDateString(todayDate, getContext().getString(R.string.dateformat), false);
			Long globalDate = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
			if(globalDate==null || globalDate<=0)
				globalDate =   System.currentTimeMillis();
			String globalDateStr = DateTimeHelper.getDateString(globalDate, getContext().getString(R.string.dateformat), false);

			String tripDepartureDateStr = DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), getContext().getString(R.string.dateformat), false);
			if( ((globalDateStr.equals(tripDepartureDateStr)) || hideDate)  && ((todayDateStr.equals(tripDepartureDateStr)) || !showDateIfTripIsNotToday)){
				dateGroup.setVisibility(GONE);
			}
			else
			{
				dateGroup.setVisibility(VISIBLE);
				date.setText(tripDepartureDateStr);
			}
		}
	}


	/**
	 * Passes this view to the builder. Skipped when either the description view or the builder is
	 * missing.
	 */
	private void refreshView_Description() {
		if(tripDescription != null && descriptionBuilder!=null)
			descriptionBuilder.setTripDescription(this);
	}
	/**
	 * Mirrors the arrival delay logic, using the first leg and the trip origin instead.
	 */
	private void refreshView_DepartureDelay() {

		if(departureDelay == null)
			return;

		
		PartialTrip firstPT = trip.getPartialTrip(0);
		if(displayType != null && (displayType.startsWith("DelayOnly"))&& (firstPT.isRealtimeMonitored() || (firstPT.isIndividualTransport()&& firstPT.getDepartureStamp()!=firstPT.getPlannedDepartureStamp()) )){
			departureDelay.setVisibility(VISIBLE);
			int delay = (int)((trip.getOrigin().getRealTime() - trip.getOrigin().getPlannedTime())/60000);
			String text;
			if(delay >= 0)
				text = "+" + delay;
			else
				text = delay + "";

			int textColor;
			if(delay > 0)
				textColor = 0xFFFF0000;
			else
				textColor = 0xFF00AA00;
			departureDelay.setTextColor(textColor);
			departureDelay.setText(text);
			
			
			if(AppConfig.getInstance().TripView_ShowDelayWithFontColorChange){
				if(delay > 0)
					departureTime.setTextColor(getResources().getColor(R.color.tripview_delay_color));
				else if(departureTimeColors != null)
					departureTime.setTextColor(departureTimeColors);
			}


		}
		else
		{
			departureDelay.setVisibility(GONE);
			departureDelay.setText("");
			if(departureTimeColors != null)
				departureTime.setTextColor(departureTimeColors);
		}

		
	}

	private void refreshView_DepartureTime() {
		if(departureTime == null)
			return;

		String t = DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(), getContext().getString(R.string.timeformat));


		if(displayType != null && displayType.startsWith("DelayOnly"))
			t = DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), getContext().getString(R.string.timeformat));


		if(dontShowDepartureArrival)
			departureTime.setText(" --:-- ");
		else
			departureTime.setText(t);
	}

	/**
	 * Both forms measure from the realtime departure to the realtime arrival. The parenthesis flag
	 * applies only to the text form.
	 */
	private void refreshView_Duration() {
		if(duration == null)
			return;

		if(AppConfig.getInstance().TripView_ShowDurationWithJustNumbers){
			String durString = DateTimeHelper.getDurationStringJustNumbers(trip.getRealtimeDepartureStamp(), trip.getRealtimeArrivalStamp());
			duration.setText(durString + "");
		}
		else{
			String durString = DateTimeHelper.getDurationString(trip.getRealtimeDepartureStamp(), trip.getRealtimeArrivalStamp(),false);
			if(AppConfig.getInstance().TripView_ShowDurationParenthesis)
				duration.setText("(" + durString + ")");
			else
				duration.setText(durString);
		}
	}

	/**
	 * Sums the distance and time of the cycle legs. The zero check runs on the running total, so
	 * an estimate based on the distance so far is added only while no cycle leg has yet
	 * contributed any time.
	 */
	private void refreshView_ITTrip() {

		if(itTripLayout != null){
			float iTDistance = 0;
			long iTTime = 0;
			for (PartialTrip partialTrip : trip.getPartialTrips()) {
				if(partialTrip.isCycleTrip()){
					iTDistance += partialTrip.getITDistance();
					iTTime += partialTrip.getArrivalStamp()-partialTrip.getDepartureStamp();
					if(iTTime == 0)
						iTTime += Trip.estimateDuration(iTDistance, partialTrip.getMot());
				}
			}

			int resID;
			resID = getResources().getIdentifier("it_trip_distance", "id",getContext().getPackageName());
			if(resID>0){
				DecimalFormat kmFormat = new DecimalFormat("#.#");
				TextView distanceView = (TextView)itTripLayout.findViewById(resID);
				// Distance is divided by 1000 and shown with at most one decimal, so 1500 shows as
				// "1.5km" and 12000 as "12km".
				String distanceTxt = kmFormat.format(iTDistance/1000.0f);
				distanceView.setText(distanceTxt + "km");
			}
			
			resID = getResources().getIdentifier("it_trip_duration", "id",getContext().getPackageName());
			if(resID>0){
				TextView durationView = (TextView)itTripLayout.findViewById(resID);
				durationView.setText(DateTimeHelper.getDurationString(iTTime, true));
			}

			resID = getResources().getIdentifier("it_trip_label", "id",getContext().getPackageName());
			if(resID>0){
				TextView labelView = (TextView)itTripLayout.findViewById(resID);
				// The label text is the translation stored under the key Mot_107.
				labelView.setText(I18n.get("Mot_" + 107));
			}

			// The layout is hidden for a trip without cycling and shown otherwise.
			if(iTDistance == 0 && iTTime ==0)
				itTripLayout.setVisibility(View.GONE);
			else
				itTripLayout.setVisibility(View.VISIBLE);

		}

	}
	/**
	 * Rebuilds the badge row from scratch. In right-to-left layouts, legs are added last to first
	 * so that they read from the right, and legs with modes 96 to 99 are always left out. In
	 * left-to-right layouts those modes are skipped only when the interchange-walk flag is on.
	 * Even then, the first and last legs skip only 96 to 98, so a mode-99 leg at either end still
	 * shows.
	 */
	private void refreshView_LineInfo() {
		if(lineList != null){
			lineList.removeAllViews();


			if(AppConfig.getInstance().Layout_RTL){
				for (int i = (trip.getPartialTripCount()-1); i >=0 ; i--) {
					PartialTrip partialTrip = trip.getPartialTrip(i);
					if(partialTrip.getMot()>= 96 && partialTrip.getMot()<=99)
						continue;
					lineList.addView(getImageWithNameView(getContext(),partialTrip));
				}

			}
			else{
				for (int i = 0; i < trip.getPartialTripCount(); i++) {
					PartialTrip partialTrip = trip.getPartialTrip(i);
					int maxMOT = 99;
					if(i == 0 || i == trip.getPartialTripCount()-1)
						maxMOT = 98;
	
					if(AppConfig.getInstance().TripView_HideInterchangeWalkOnTripSummary && partialTrip.getMot()>= 96 && partialTrip.getMot()<=maxMOT)
						continue;
					// When a trip of several legs ends on a bike leg, that leg's Line is tagged
					// "arrival", and an empty Line is created if the leg has none. This changes
					// the trip's own data, not just the view.
					if(trip.getPartialTripCount() > 1 && partialTrip.getMot() == MeansOfTransport.BIKE && (i==trip.getPartialTripCount()-1)){
						if(partialTrip.getLine() != null){
							partialTrip.getLine().setTag("arrival");
						}
						else{
							Line arrivalLine = new Line();
							arrivalLine.setTag("arrival");
							partialTrip.setLine(arrivalLine);
						}
	
					}
					
					lineList.addView(getImageWithNameView(getContext(),partialTrip));
				}
			}
		}
	}

	/**
	 * The group's icon and text are filled and shown when the trip has next realtime departures.
	 * With the custom icon flag, the icon's visibility then depends only on whether the trip is
	 * realtime monitored. It uses INVISIBLE rather than GONE so the layout keeps the icon's space.
	 */
	private void refreshView_RealtimeDepartureAvailable() {

		if(realtimeDeparturesGroup!= null){
			if(trip.hasNextRealtimeDepartures()){
				realtimeDeparturesGroup.setVisibility(VISIBLE);
				Bitmap icon = ImageHelper.getBitmap(getContext(), "realtime_departures");
				realtimeDeparturesIcon.setImageBitmap(icon);
				realtimeDeparturesText.setText(I18n.get("NextDeparturesAvailable"));
			}
			else
				realtimeDeparturesGroup.setVisibility(GONE);
		}

		if(AppConfig.getInstance().TripView_ShowCustomRealtimeIcon && realtimeDeparturesIcon != null){
			if(trip.isRealTimeMonitored())
				realtimeDeparturesIcon.setVisibility(VISIBLE);
			else
				realtimeDeparturesIcon.setVisibility(INVISIBLE);
		}

		if(optValueIndicatorIcon!=null){
			if(showOptValueIndicator){
				optValueIndicatorIcon.setVisibility(VISIBLE);
			}
			else
				optValueIndicatorIcon.setVisibility(GONE);
		}
	}

	/**
	 * When the layout has a ticket frame, the configured ticketing customizer fills it. Only
	 * layouts without a frame fall back to the single ticketInfo text.
	 */
	private void refreshView_Ticket() {
		if(ticketInfoFrame != null){
			AppConfig.getInstance().Ticketing_Customizer.refreshTicketInfo(ticketInfoFrame,trip);
		}
		else{
			if(ticketInfo == null)
				return;
			refreshTicketInfo();
		}
	}
	/**
	 * The text is parsed as HTML. Null or empty text hides the description view instead of leaving
	 * blank space. Needs the layout to contain trip_description.
	 */
	public void setDescription(String text) {
		if( text != null && text.length()!=0){
			tripDescription.setText(Html.fromHtml(text));
			tripDescription.setVisibility(VISIBLE);
		}
		else
			tripDescription.setVisibility(GONE);
	}
	public void setDescriptionBuilder(
			TripViewIndivilualizationBuilder descriptionBuilder) {
		this.descriptionBuilder = descriptionBuilder;
	}
	private TripViewIndivilualizationBuilder descriptionBuilder = null;
	/**
	 * The customizer is read from the config on every call and pointed at this view before the
	 * refresh, so its refreshView sees the new trip.
	 */
	public void setTrip(Trip t) {
		this.trip  = t;
		customizer = AppConfig.getInstance().TripView_Customizer;
		if(customizer != null)
			customizer.setTripView(this);

		refreshView();
	}

	/**
	 * Display switches that are read only during a refresh. Set them before setTrip, or call
	 * setTrip again, for a change to show.
	 */
	public boolean showDateIfTripIsNotToday = false;
	public boolean hideDate = false;
	public boolean dontShowDepartureArrival = false;
	public boolean showOptValueIndicator = false;
	
	public boolean isShowDateIfTripIsNotToday() {
		return showDateIfTripIsNotToday;
	}
	public boolean isShowOptValueIndicator() {
		return showOptValueIndicator;
	}
	/**
	 * Receives the whole TripView during a refresh when the layout has a description view, so it
	 * can fill the description from any part of the view.
	 */
	public static interface TripViewIndivilualizationBuilder{
		void setTripDescription(View tripView);
	}
}

/*
 * Builds a horizontally scrolling strip of columns that summarise a trip: an overview column
 * first, then, for each leg, either one column per hiking-path segment of its turn instructions
 * (walk, bike and car legs) or a single column (other legs). Leg and segment columns are
 * TripStripeEntryView instances that reference their PartialTrip or TurnInstruction, and each
 * column is followed by a one-pixel grey separator. A tap highlights the column and forwards it to
 * the listener, but only while navigation mode is off. onResume starts a Handler-driven runnable
 * that repeats every 10 s and auto-scrolls. For non-cycle trips it scrolls to the latest departed
 * leg; for cycle trips it scrolls to the column of the event nearest the current position. Touch
 * input pauses that runnable, and after release the view polls until scrolling settles, then
 * clicks the first visible column.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.content.MeansOfTransport;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * setTrip must run before onResume, because scrollRunnable reads trip without a null check. All
 * columns live in the single container built by init.
 */
public class TripStripeView extends HorizontalScrollView implements ITripStripeView {

	/**
	 * Partial-trip clicks come from single-leg columns. Turn-instruction clicks come from
	 * turn-instruction and cycle-route columns.
	 */
	public static interface TripStripeViewClickListener {
		public void onTripStripePartialTripClicked (PartialTrip parTrip);
		public void onTripStripeTurnInstructionClicked (TurnInstruction ti);
		public void onTripOverviewClicked(Trip trip);
	}
	
	/**
	 * Period in milliseconds at which scrollRunnable reposts itself at the end of each run.
	 */
	private static final int UPDATE_INTERVAL = 10000; // 10s
	/**
	 * Delay before auto-scrolling resumes after the finger is lifted. It is applied only while
	 * navigation mode runs.
	 */
	private static final int UPDATE_DELAY_AFTER_USER_INTERACTION = 10000; // 10s
	
	/**
	 * The only child of this scroll view. Columns and separators alternate in it, and the child
	 * indices are used by the tag lookup, highlightView and getIndexOfFirstChildInSight.
	 */
	LinearLayout container = null;
	private Trip trip;
	/**
	 * Vertical padding of each text column in pixels, converted from 9 dp in init.
	 */
	private int containerTopBottomPadding;
	/**
	 * Right padding of each text column in pixels, converted from 4.5 dp in init.
	 */
	private int columnRightPadding;
	private int normalBackgroundColor;
	/**
	 * True between onResume and onPause. While true, column clicks (real taps and the synthetic
	 * click after a scroll) are ignored, and lifting the finger reschedules auto-scrolling.
	 */
	private boolean navigatonModeRunning = false;
	private TripStripeViewClickListener tripStripeListener = null;

	/**
	 * Departure stamp of each leg in leg order, appended by setTrip and emptied by clear. Index i
	 * matches the column tagged "icon_view" + i.
	 */
	List<Long> partialTripsDepartureTimestamps = new ArrayList<Long>();
	
	/**
	 * Keeps at most one decimal digit, so 1500 metres times 0.001 prints as "1.5".
	 */
	DecimalFormat kilometerFormat = new DecimalFormat("#.#");
	
	/**
	 * Constructor that is called when inflating a view from XML.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public TripStripeView(Context context, AttributeSet attrs) {
		// All three constructors call init, so the container exists before any column is
		// generated.
		super(context, attrs);
		init();
	}

	/**
	 * Perform inflation from XML and apply a class-specific base style.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param defStyle
	 *            An attribute in the current theme that contains a reference to
	 *            a style resource that supplies default values for the view.
	 */
	public TripStripeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Constructor for creating the view from code.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public TripStripeView(Context context) {
		super(context);
		init();
	}

	@Override
	public void clear() {
		// Stops any pending auto-scroll and removes all columns and leg stamps, then hides the
		// strip. setTrip makes the strip visible again.
		scroller.removeCallbacks(scrollRunnable);
		this.partialTripsDepartureTimestamps.clear();
		container.removeAllViews();
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Generates the icon view for a subtrip (according to its transport type)
	 * 
	 * @param parTrip subtrip
	 * @return image view containing the icon
	 */
	private ImageView generateAndAddMotIconView(PartialTrip parTrip) {
		// Icon cell 33 dp wide, full height and weight 1. The bitmap name is "trip_stripe_mot"
		// plus the leg's means-of-transport code. A missing bitmap sets the cell to GONE so the
		// text column takes its space. The view is returned, not added; callers add it.
		int width = (int) UIHelper.convertDpToPixel(33, getContext());
		LinearLayout.LayoutParams motIconParams = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
		motIconParams.weight = 1;
		ImageView motIconView = new ImageView(getContext());
		motIconView.setLayoutParams(motIconParams);
		motIconView.setScaleType(ImageView.ScaleType.CENTER);
		Bitmap motIcon = ImageHelper.getBitmap(getContext(), "trip_stripe_mot" + parTrip.getMot());
		if (motIcon != null) {
			BitmapDrawable icon = new BitmapDrawable(getContext().getResources(), motIcon);
			icon.setBounds(0, 0, motIcon.getWidth(), motIcon.getHeight());			
			motIconView.setImageDrawable(icon);
		} else {			
			motIconView.setVisibility(View.GONE);
		}
		return motIconView;
	}	
	
	/**
	 * Generates the icon view for a turn instruction (according to its action type)
	 *  
	 * @param ti turn instruction
	 * @return image view containing the icon
	 */
	private ImageView generateAndAddTurnInstructionIconView(TurnInstruction ti) {
		// Same cell layout as the leg icon. The bitmap name is "direction_" plus the lowercased
		// action, so ti.getAction() must be non-null here.
		int width = (int) UIHelper.convertDpToPixel(33, getContext());
		LinearLayout.LayoutParams motIconParams = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
		motIconParams.weight = 1;
		ImageView motIconView = new ImageView(getContext());
		motIconView.setLayoutParams(motIconParams);
		motIconView.setScaleType(ImageView.ScaleType.CENTER);

		Bitmap b = ImageHelper.getBitmap(getContext(), "direction_" + ti.getAction().toLowerCase());
		if (b != null) {
			BitmapDrawable icon = new BitmapDrawable(getContext().getResources(), b);
			icon.setBounds(0, 0, b.getWidth(), b.getHeight());			
			motIconView.setImageDrawable(icon);
		} else {
			motIconView.setVisibility(View.GONE);
		}
		return motIconView;
	}
	
	@SuppressWarnings("deprecation")
	private void generateCycleRouteView(final PartialTrip parTrip, LinearLayout.LayoutParams columnParams) {
		// Builds one column per segment from segmentHikingPath(true). Each segment's firstValue is
		// taken as an index into the leg's turn instructions, and its secondValue is treated as a
		// length in metres.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		List<TwoReturnValues<Integer,Float>> segments = parTrip.segmentHikingPath(true);
		for (final TwoReturnValues<Integer,Float> segment: segments) {
			final TripStripeEntryView columnEntry = new TripStripeEntryView(getContext());
			columnEntry.setOrientation(LinearLayout.HORIZONTAL);
			// The column references the leg, not the segment's turn instruction, so auto-scrolling
			// matches it by leg.
			columnEntry.setReferencedObject(parTrip);
			columnEntry.addView(generateAndAddMotIconView(parTrip));

			LinearLayout column = new LinearLayout(getContext());
			column.setOrientation(LinearLayout.VERTICAL);
			column.setLayoutParams(columnParams);
			column.setPadding(0, this.containerTopBottomPadding, this.columnRightPadding, this.containerTopBottomPadding);

			final TurnInstruction ti = parTrip.getTurnInstructions().get(segment.firstValue);

			// Show the "HIKE_PATH_NAME" attribute (may be null)			
			String hikePathName = this.getResources().getString(R.string.trip_stripe_cycle_path_unknown);
			if (ti.getAttributes() != null && ti.getAttributes().containsKey("HIKE_PATH_NAME")) {
				hikePathName = ti.getAttributes().get("HIKE_PATH_NAME");				
				if (hikePathName == null)  {
					hikePathName = ti.getLocationName();
				}
			}

			// A leading asterisk is removed before shortening, so "*Riverside" becomes
			// "Riverside".
			if (hikePathName.startsWith("*")) {
				hikePathName = hikePathName.substring(1, hikePathName.length());
			}
			// Names of 18 characters or more are cut to 18 characters plus an ellipsis.
			hikePathName = shortenText(hikePathName, 18);

			TextView tv = new TextView(getContext());
			tv.setText(hikePathName);
			tv.setTextColor(Color.WHITE);
			tv.setLayoutParams(params);
			tv.setIncludeFontPadding(false);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			column.addView(tv);

			// Show the length of the segment
			float kilometer = 0.001f * segment.secondValue;
			String distanceLocation = kilometerFormat.format(kilometer);
			String location = "";
			distanceLocation += " km";
			if (ti.getLocationName() != null) {					
				// Prefixed with the localised "from" word. The row stays empty when the
				// instruction has no location name.
				location = this.getResources().getString(R.string.from) + " " + ti.getLocationName(); 
			}								
			location = this.shortenText(location,25);

			tv = new TextView(getContext());
			tv.setText(distanceLocation + "\n" + location);
			tv.setIncludeFontPadding(false);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			tv.setTextColor(Color.LTGRAY);
			tv.setLayoutParams(params);
			column.addView(tv);

			columnEntry.addView(column);
			// The separator is added after each column, so the container always alternates column,
			// separator.
			container.addView(columnEntry);			
			container.addView(generateSeparator());

			// A tap highlights this column and reports the segment's first turn instruction, not
			// the leg.
			columnEntry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tripStripeListener != null && !navigatonModeRunning) {
						highlightView(columnEntry);
						tripStripeListener.onTripStripeTurnInstructionClicked(ti);	
					}	
				}
			});
		}
	}	
	
	@SuppressWarnings("deprecation")
	private void generateTurnInstructionsView(final PartialTrip parTrip, LinearLayout.LayoutParams columnParams) {
		// Builds one column per hiking-path segment. Each column references its own turn
		// instruction and shows an "after distance" row, the action text, the location and,
		// optionally, property icons.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		List<TwoReturnValues<Integer,Float>> segments = parTrip.segmentHikingPath(true);
		for (TwoReturnValues<Integer,Float> segment: segments) {
			final TurnInstruction ti = parTrip.getTurnInstructions().get(segment.firstValue);
			final TripStripeEntryView columnEntry = new TripStripeEntryView(getContext());
			columnEntry.setOrientation(LinearLayout.HORIZONTAL);
			columnEntry.setReferencedObject(ti);
			columnEntry.addView(generateAndAddTurnInstructionIconView(ti));

			LinearLayout textColumn = new LinearLayout(getContext());
			textColumn.setOrientation(LinearLayout.VERTICAL);
			textColumn.setLayoutParams(columnParams);
			textColumn.setPadding(0, containerTopBottomPadding, columnRightPadding, containerTopBottomPadding);

			// Generate the "After XYZ Meters" (or hide, if the distance is zero)
			float meters = 0;
			if (ti.getDistanceTo() != 0) {
				meters = ti.getDistanceTo();
			}

			// Distances over 1000 m show as kilometres and smaller positive ones as metres.
			// Examples: 1500 gives "1.5km", 1000 gives "1000m", 0 gives an empty string.
			String distanceLocation = (int) meters + "";
			if (meters > 1000) {
				distanceLocation = kilometerFormat.format(0.001f * meters);
				distanceLocation += "km";
			} else if (meters > 0) {
				distanceLocation += "m";
			} else {
				distanceLocation = "";
			}

			// The localised template carries a "<distance>" placeholder that receives the
			// formatted text.
			String after = I18n.get("TurnInstruction.After");
			after = after.replace("<distance>", distanceLocation);

			TextView tv = new TextView(getContext());
			tv.setText(after);
			tv.setIncludeFontPadding(false);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			tv.setTextColor(Color.LTGRAY);
			tv.setLayoutParams(params);				
			textColumn.addView(tv);
			// INVISIBLE rather than GONE keeps the row's height, so the action text stays at the
			// same vertical position as in other columns.
			if (meters <= 0.0f) {
				tv.setVisibility(View.INVISIBLE);
			}					

			String action = ti.getAction();
			// Lookup order: "TripAction.<mot>.<action>.WithLocation" when it exists and a location
			// is known, then "TripAction.<mot>.<action>". After that come the same two keys
			// without the mot part, and finally "TripAction.<action>" is used unconditionally.
			String key = "TripAction." + parTrip.getMot() + "." + action;

			String actionName;
			if (I18n.has(key + ".WithLocation") && ti.getLocationName() != null) {
				actionName = I18n.get(key + ".WithLocation");					
			} else if (I18n.has(key) ) {
				actionName = I18n.get(key);
			} else {
				key = "TripAction." + action;
				if (I18n.has(key + ".WithLocation") && ti.getLocationName() != null) {
					actionName = I18n.get(key + ".WithLocation");					
				} else {
					actionName = I18n.get(key);				
				}
			}

			tv = new TextView(getContext());
			tv.setText(actionName);
			tv.setTextColor(Color.WHITE);
			tv.setLayoutParams(params);
			tv.setIncludeFontPadding(false);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			textColumn.addView(tv);

			// The location row is empty when the instruction has no location name. It is shortened
			// to 25 characters.
			String location = "";
			if (ti.getLocationName() != null) {					
				location = ti.getLocationName();
			}								

			location = this.shortenText(location,25);

			tv = new TextView(getContext());
			tv.setText(location);
			tv.setIncludeFontPadding(false);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			tv.setTextColor(Color.LTGRAY);
			tv.setLayoutParams(params);
			textColumn.addView(tv);

			columnEntry.addView(textColumn);

			// For each configured property present in the instruction's attributes, an icon named
			// by the lowercased "<property>_<value>" is shown. For example, property "X" with
			// value "Y" looks up "x_y". Missing bitmaps are skipped, but the icons column is still
			// added even if it stays empty.
			if (AppConfig.getInstance().TripEvents_ShowIconsForProperties != null && ti.getAttributes() != null) {					
				LinearLayout icons = new LinearLayout(getContext());
				icons.setOrientation(LinearLayout.VERTICAL);
				icons.setLayoutParams(columnParams);
				icons.setPadding(0, containerTopBottomPadding, columnRightPadding, containerTopBottomPadding);

				for (String property:AppConfig.getInstance().TripEvents_ShowIconsForProperties) {					
					if (ti.getAttributes().containsKey(property)) {
						String s = ti.getAttributes().get(property);
						String iconName = (property + "_" + s).toLowerCase();
						Bitmap b = ImageHelper.getBitmap(this.getContext(), iconName);
						if (b != null) {
							LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							param.gravity = Gravity.RIGHT;
							ImageView iv = new ImageView(this.getContext());
							iv.setLayoutParams(param);
							iv.setPadding(2, 2, 2, 2);
							iv.setImageBitmap(b);
							icons.addView(iv);
						}
					}
				}

				columnEntry.addView(icons);					
			}

			LinearLayout separator = new LinearLayout(getContext());
			separator.setBackgroundColor(Color.LTGRAY);

			container.addView(columnEntry);

			container.addView(generateSeparator());

			// Highlights the column and reports its turn instruction, unless navigation mode runs
			// or no listener is set.
			columnEntry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { 
					if (tripStripeListener != null && !navigatonModeRunning) {
						highlightView(columnEntry);
						tripStripeListener.onTripStripeTurnInstructionClicked(ti);
					}
				}
			});
		}
	}

	/**
	 * One-pixel-wide light grey divider spanning the full height.
	 */
	private View generateSeparator() {
		LinearLayout separator = new LinearLayout(getContext());
		separator.setLayoutParams(new FrameLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
		separator.setBackgroundColor(Color.LTGRAY);
		return separator;
	}

	@SuppressWarnings("deprecation")
	private void generateOverviewView(Trip trip, LinearLayout.LayoutParams columnParams) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout columnEntry = new LinearLayout(getContext());
		columnEntry.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout column = new LinearLayout(getContext());
		column.setOrientation(LinearLayout.VERTICAL);
		column.setLayoutParams(columnParams);
		column.setPadding(0, containerTopBottomPadding, columnRightPadding, containerTopBottomPadding);

		int width = (int) UIHelper.convertDpToPixel(33, getContext());
		LinearLayout iconsContainer = new LinearLayout(getContext());
		iconsContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams iconsContainerParams = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
		iconsContainerParams.weight=1;
		iconsContainer.setLayoutParams(iconsContainerParams);
		iconsContainer.setGravity(Gravity.CENTER_VERTICAL);
		columnEntry.addView(iconsContainer);

		ImageView motIconView = new ImageView(getContext());
		motIconView.setLayoutParams(iconsContainerParams);
		motIconView.setScaleType(ImageView.ScaleType.CENTER);
		// Default icon. It is only shown for trips with an individual-transport part, and is
		// swapped below when mode 106, 100 or 99 is chosen.
		motIconView.setImageResource(R.drawable.trip_stripe_mot102);

		if (trip.isPartialIndividualTransport()) {
			iconsContainer.addView(motIconView);
		}

		TextView tv = new TextView(getContext());
		tv.setText(R.string.trip_stripe_overview);
		tv.setTextColor(Color.WHITE);
		tv.setLayoutParams(params);
		tv.setIncludeFontPadding(false);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		column.addView(tv);

		String distance = "0";
		double itLength = 0;
		// Defaults to 107 when no per-mode length is found.
		int majorITMot = 107;

		TextView firstLine = new TextView(getContext());

		// Display the length for the major individual transport mode of transport

		Map<Integer,Double> lengths = trip.calculateMotRouteLengths();
		// Length source order: elevation data first, then the "Length" attribute, both only when
		// the trip is not both partly public and partly individual. After that come the per-mode
		// lengths, with 107 preferred over 106, 100 and 99. If none applies, the length stays 0.
		// Example: a mixed trip with lengths {100: 2500} uses 2500 and mode 100.
		if (trip.getElevationData() != null && (!trip.isPartialPublicTransport() || !trip.isPartialIndividualTransport())) {
			itLength = trip.getElevationData().getLength();
		} else if (trip.getGenericAttributes().containsKey("Length") && (!trip.isPartialPublicTransport() || !trip.isPartialIndividualTransport())) {
			itLength = Double.parseDouble(trip.getGenericAttributes().get("Length"));
		} else if (lengths.containsKey(107)) {
			itLength = lengths.get(107);
			majorITMot = 107;
		} else if (lengths.containsKey(106)) {
			itLength = lengths.get(106);
			majorITMot = 106;
			motIconView.setImageResource(R.drawable.trip_stripe_mot106);
		} else if (lengths.containsKey(100)) {
			itLength = lengths.get(100);
			majorITMot = 100;
			motIconView.setImageResource(R.drawable.trip_stripe_mot100);
		} else if (lengths.containsKey(99)) {
			itLength = lengths.get(99);
			majorITMot = 99;
			motIconView.setImageResource(R.drawable.trip_stripe_mot100);
		}

		// Up to two decimals after converting metres to kilometres, so 2500 prints as "2.5".
		DecimalFormat df = new DecimalFormat("##.##");
		distance = df.format(itLength / 1000);

		// For partly public trips the line is labelled cycling or car only when majorITMot equals
		// the BIKE or CAR constant; for any other value the text stays empty. Other trips get a
		// generic length label.
		if (trip.isPartialPublicTransport()) {
			if (majorITMot == MeansOfTransport.BIKE) {
				firstLine.setText(getContext().getString(R.string.trip_stripe_cycling) + ": " + distance + " km");
			} else if (majorITMot == MeansOfTransport.CAR) {
				firstLine.setText(getContext().getString(R.string.trip_stripe_car) + ": " + distance + " km");
			}
		} else {
			firstLine.setText(getContext().getString(R.string.trip_stripe_length) + ": " + distance + " km");
		}

		firstLine.setIncludeFontPadding(false);
		firstLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		firstLine.setTextColor(Color.LTGRAY);
		firstLine.setLayoutParams(params);
		column.addView(firstLine);
		
		// Adds a second icon for the public part, so mixed trips stack two icons in the 33 dp
		// cell.
		if (trip.isPartialPublicTransport()) {
			motIconView = new ImageView(getContext());
			motIconView.setScaleType(ImageView.ScaleType.CENTER);
			motIconView.setLayoutParams(iconsContainerParams);
			motIconView.setImageResource(R.drawable.trip_stripe_mot0);				
			iconsContainer.addView(motIconView);
		}

		TextView secondLine = new TextView(getContext());
		secondLine.setIncludeFontPadding(false);
		secondLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		secondLine.setTextColor(Color.LTGRAY);
		secondLine.setLayoutParams(params);
		column.addView(secondLine);

		// Uses the realtime stamps when they give a positive span. Otherwise, for
		// individual-transport trips, the duration is estimated from the "Length" attribute
		// (preferred) or the estimated route length together with majorITMot. In every other case
		// it stays "0".
		long dur = trip.getRealtimeArrivalStamp() - trip.getRealtimeDepartureStamp();		

		String duration = "0";
		if (dur > 0) {
			duration = DateTimeHelper.getDurationString(dur, false);
		} else if (trip.isIndividualTransportTrip()) {
			double dist = trip.estimateRouteLength();
			if (trip.getGenericAttributes().containsKey("Length")) {
				dist = Double.parseDouble(trip.getGenericAttributes().get("Length"));
			}
			duration = DateTimeHelper.getDurationString(Trip.estimateDuration(dist, majorITMot), false);
		}

		secondLine.setText(getContext().getString(R.string.trip_stripe_duration) + ": " + duration);

		columnEntry.addView(column);
		container.addView(columnEntry);
		container.addView(generateSeparator());
	}

	@SuppressWarnings("deprecation")
	private void generatePublicTransportView(final PartialTrip parTrip, LinearLayout.LayoutParams columnParams) {
		// WALK_PT legs produce no column at all, so setTrip tags nothing for them.
		if (parTrip.getMot() != MeansOfTransport.WALK_PT) {
			final TripStripeEntryView columnEntry = new TripStripeEntryView(getContext());
			columnEntry.setOrientation(LinearLayout.HORIZONTAL);
			columnEntry.setReferencedObject(parTrip);
			columnEntry.addView(generateAndAddMotIconView(parTrip));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout column = new LinearLayout(getContext());
			column.setLayoutParams(columnParams);
			column.setOrientation(LinearLayout.VERTICAL);
			column.setPadding(0, containerTopBottomPadding, columnRightPadding, containerTopBottomPadding);

			TextView lineDirection = new TextView(getContext());
			lineDirection.setLayoutParams(params);
			lineDirection.setTextColor(Color.WHITE);
			lineDirection.setIncludeFontPadding(false);
			lineDirection.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

			String lineName = parTrip.getLineName();
			// CARRY_BIKE legs show the cycling label. Other legs fall back to the "Mot_<mot>" text
			// when the line name is null or empty.
			if (parTrip.getMot() == MeansOfTransport.CARRY_BIKE) {
				// this is a cycling trip
				lineName = I18n.get("TripAction.CYCLING");				
			} else {
				if(lineName == null || lineName.length() == 0) {
					lineName = I18n.get("Mot_"+parTrip.getMot());
				} 
			}	
			lineName = shortenText(lineName,25);

			String towards = parTrip.getTowardsText(); 
			// CARRY_BIKE legs use the destination's full name. Any leg with an empty direction
			// falls back to the destination name. The arrow line is appended only when a direction
			// remains.
			if (parTrip.getMot() == MeansOfTransport.CARRY_BIKE) {
				towards = parTrip.getDestination().getFullName();
			}
			if (towards == null || towards.length() == 0) {
				towards = parTrip.getDestination().getName();
			}						

			towards = shortenText(towards, 25);
			if (towards != null && towards.length() > 0) {
				lineName += "\n" + "\u2192 " + towards;
			}

			lineDirection.setText(lineName);
			column.addView(lineDirection);

			TextView timeLocationView = new TextView(getContext());
			timeLocationView.setLayoutParams(params);
			timeLocationView.setTextColor(Color.LTGRAY);
			timeLocationView.setIncludeFontPadding(false);
			timeLocationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

			// Departure time is formatted with the resource time format, followed by the origin's
			// full name cut to 25 characters.
			String time = DateTimeHelper.getTimeString(parTrip.getDepartureStamp(), getContext().getString(R.string.timeformat));
			String location = parTrip.getOrigin().getFullName();
			location = shortenText(location, 25);

			timeLocationView.setText(time + " " + location);
			column.addView(timeLocationView);

			// for cycling trips, display the total length
			float distance = 0;
			// For CARRY_BIKE legs the turn-instruction distances are summed. A positive total
			// replaces the time row; for example, 800 + 700 shows "1.5 km". A total of 0 keeps the
			// time row.
			if (parTrip.getMot() == MeansOfTransport.CARRY_BIKE) {
				for (TurnInstruction ti : parTrip.getTurnInstructions()) {
					distance += ti.getDistance();
				}				
			}

			if (distance > 0) {
				String kms = kilometerFormat.format(0.001 * distance) + " km";
				timeLocationView.setText(kms);
			}

			columnEntry.addView(column);
			container.addView(columnEntry);

			container.addView(generateSeparator());

			columnEntry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { 
					if (tripStripeListener != null && !navigatonModeRunning) {
						highlightView(columnEntry);
						tripStripeListener.onTripStripePartialTripClicked(parTrip);
					}
				}
			});
		}
	}

	/**
	 * Returns the index of the first container child whose hit rectangle intersects the visible
	 * drawing rectangle and whose centre lies right of the visible left edge. Example: with the
	 * visible left at 300, a child spanning 250 to 350 (centre 300) is skipped and the next one is
	 * checked. Returns -1 when no child qualifies.
	 */
	private int getIndexOfFirstChildInSight() {
		// get the rectangle of the visible area
		Rect scrollBounds = new Rect();
		this.getDrawingRect(scrollBounds);

		Rect childBounds = new Rect();

		for (int i = 0; i< this.container.getChildCount(); i++) {
			// determine the bounds of the view
			container.getChildAt(i).getHitRect(childBounds);
			if(Rect.intersects(scrollBounds, childBounds)) {
				// check if the center is in the visible area
				if(childBounds.centerX() > scrollBounds.left) {
					return i;
				}
			}
		}

		return -1;
	}

	public TripStripeViewClickListener getTripStripeListener() {
		return tripStripeListener;
	}
	
	/**
	 * Hides the whole strip and logs the exception. Columns built before the failure remain but
	 * are not shown.
	 */
	protected void handleException(Exception e) {
		this.setVisibility(View.INVISIBLE);
		MDVLogger.e("View", e.getMessage(), e);
	}	

	@SuppressWarnings("deprecation")
	protected void highlightView(View view) {
		for (int i=0; i<container.getChildCount(); i++) {
			container.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
		}
		view.setBackgroundResource(R.drawable.trip_stripe_highlighted_background);		
	}

	/**
	 * Creates the container as the sole child, applies the semi-transparent background and
	 * converts the paddings from dp to pixels for the current display.
	 */
	protected void init() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container);

		// semi-transparent black
		normalBackgroundColor = Color.parseColor("#CC000000"); 
		setBackgroundColor(normalBackgroundColor);
		setLayoutParams(params);

		containerTopBottomPadding = (int) UIHelper.convertDpToPixel(9, this.getContext());
		columnRightPadding = (int) UIHelper.convertDpToPixel(4.5f, this.getContext());
	}

	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that constructs
	 * the view, and both runnables run there.
	 */
	Handler scroller = new Handler();

	Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			
			if (trip.isCycleTrip() == false) {
				// Scans legs from the last down to index 1. The first leg whose departure has
				// passed wins, and the view scrolls to that leg's tagged column. Example: with
				// stamps t0, t1, t2 and the current time between t1 and t2, it scrolls to
				// "icon_view1". If that leg has no column, nothing scrolls, but the scan still
				// stops.
				for (int i=partialTripsDepartureTimestamps.size()-1; i>0; i--) {
					long timestamp = partialTripsDepartureTimestamps.get(i);
					if (timestamp < System.currentTimeMillis()) {
						// Looks up a child tagged "icon_view" plus the leg index. setTrip sets
						// this tag on the first column it builds for each leg.
						View child = container.findViewWithTag("icon_view" + i);
						if (child != null) 
							smoothScrollTo(child.getLeft(), 0);

						break;
					}
				}
				
			} // end non cycle trip
			else {
				
				Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();
				// Without a current position nothing happens this round, but the runnable is still
				// reposted below.
				if (currentPosition != null) {
					
					// retrieve the partial trip/turn instruction that is next to approach
					int distance = Integer.MAX_VALUE;										
					Object nearestObject = null;
					Object nearestObjectSuccessor = null;
					int nearestObjectSuccessorDistance = Integer.MAX_VALUE; // approx. distance to successor (partial trip or turn instruction)
										
					int ptIndex = 0;

					for (PartialTrip pt: trip.getPartialTrips()) {
						
						int tempDistance = Integer.MAX_VALUE;
						
						// determine nearest PartialTrip object
						tempDistance = currentPosition.distanceTo(pt.getOrigin());
						if (tempDistance < distance) {
							distance = tempDistance;
							nearestObject = pt;
							ptIndex = trip.getPartialTrips().indexOf(nearestObject);

							// if there are TurnInstructions, use them as next nearest partial trip
							// in order to properly display the next TurnInstruction
							if (pt.getTurnInstructions().size() > 0) {
								TurnInstruction successor = pt.getTurnInstructions().get(0);
								nearestObjectSuccessor = successor;
								nearestObjectSuccessorDistance = currentPosition.distanceTo(successor.getX(), successor.getY());
							} else {
								// there are no TI's for this partial trip -> therefore use the next PartialTrip as successor
								if (ptIndex < trip.getPartialTrips().size()-1 && ptIndex != trip.getPartialTrips().size()) {
									PartialTrip successor = trip.getPartialTrips().get(trip.getPartialTrips().indexOf(nearestObject)+1);
									nearestObjectSuccessor = successor;
									nearestObjectSuccessorDistance = currentPosition.distanceTo(successor.getOrigin());
								} else {
									nearestObjectSuccessor = null;
									nearestObjectSuccessorDistance = Integer.MAX_VALUE;
								}
							}
						}
						
						// determine nearest TurnInstruction object
						if (pt.getTurnInstructions().size() > 0) {
							for (TurnInstruction ti: pt.getTurnInstructions()) {
								tempDistance = currentPosition.distanceTo(ti.getX(), ti.getY());
								if (tempDistance < distance) {
									distance = tempDistance;
									nearestObject = ti;
									
									int index = pt.getTurnInstructions().indexOf(nearestObject);
									if (index < pt.getTurnInstructions().size()-1 && index != pt.getTurnInstructions().size()) {										
										TurnInstruction successor = pt.getTurnInstructions().get(pt.getTurnInstructions().indexOf(nearestObject)+1);
										nearestObjectSuccessor = successor;
										nearestObjectSuccessorDistance = currentPosition.distanceTo(successor.getX(), successor.getY());
									} else {
										// last turn instruction -> use next partial trip (if there is one)
										int legIndex = trip.getPartialTrips().indexOf(pt);
										if (legIndex < trip.getPartialTrips().size()-1 && legIndex != trip.getPartialTrips().size()) {
											PartialTrip successor = trip.getPartialTrips().get(legIndex+1);
											nearestObjectSuccessor = successor;
											nearestObjectSuccessorDistance = currentPosition.distanceTo(successor.getOrigin());
										} else {
											nearestObjectSuccessor = null;
											nearestObjectSuccessorDistance = Integer.MAX_VALUE;
										}
									}
								}
							}
						}						
					} // end for-each partialtrip
										
					if (nearestObject != null) {
						
						if (nearestObjectSuccessor != null) {
							// compare the distance between the objects with the distance between the current position and the successor 
							// -> if we're closer to the successor than the successor is to the nearest object, then use this successor
							int distanceBetweenEvents = 0;
							if (nearestObject instanceof TurnInstruction) {
								TurnInstruction t1 = (TurnInstruction)nearestObject;
								if (nearestObjectSuccessor instanceof TurnInstruction) {
									TurnInstruction t2 = (TurnInstruction)nearestObjectSuccessor;
									Odv temp = new Odv(t2.getX(), t2.getY());
									distanceBetweenEvents = temp.distanceTo(t1.getX(), t1.getY()); 
								} else if (nearestObjectSuccessor instanceof PartialTrip) {
									distanceBetweenEvents = ((PartialTrip)nearestObjectSuccessor).getOrigin().distanceTo(t1.getX(), t1.getY());
								}
							} else if (nearestObject instanceof PartialTrip) {
								PartialTrip p1 = (PartialTrip)nearestObject;
								if (nearestObjectSuccessor instanceof TurnInstruction) {
									TurnInstruction t2 = (TurnInstruction)nearestObjectSuccessor;
									distanceBetweenEvents = p1.getOrigin().distanceTo(t2.getX(), t2.getY());
								} else if (nearestObjectSuccessor instanceof PartialTrip) {
									PartialTrip p2 = (PartialTrip)nearestObjectSuccessor;
									distanceBetweenEvents = p1.getOrigin().distanceTo(p2.getOrigin());
								}
							}
							
							if ((distanceBetweenEvents - nearestObjectSuccessorDistance) > 10) {
								nearestObject = nearestObjectSuccessor;
							}
						} // end nearest object successor
						
						View matchingView = null;
						// Picks the first TripStripeEntryView whose referenced object matches.
						// Separators and the overview column are plain LinearLayouts and are
						// skipped.
						for (int i=0; i<container.getChildCount(); i++) {
							if (container.getChildAt(i) instanceof TripStripeEntryView) {
								TripStripeEntryView tempView = (TripStripeEntryView)container.getChildAt(i);
								if (tempView.compareReferencedObject(nearestObject) == true) {
									matchingView = tempView;
									break;
								}							
							}							
						}						
						
						if (matchingView != null) {
							// always use the matching TripStripeEntryView (and not the respective icon view)
							smoothScrollTo(matchingView.getLeft(), 0);
							highlightView(matchingView);
						}
						
					} // end nearest object
					
				} // end if current location is available
				
			} // end cycle trip?

			// Reposts unconditionally, so a single chain keeps running until removeCallbacks
			// cancels it in onPause, clear or on touch down.
			scroller.postDelayed(this, UPDATE_INTERVAL);
		}
	};

	@Override
	public void onPause() {
		// Stops the auto-scroll chain and leaves navigation mode, so taps are forwarded to the
		// listener again.
		scroller.removeCallbacks(scrollRunnable);
		navigatonModeRunning = false;
	}

	@Override
	public void onResume() {
		// Runs the auto-scroll immediately and then every UPDATE_INTERVAL, and enters navigation
		// mode, which blocks click forwarding.
		scroller.post(scrollRunnable);
		navigatonModeRunning = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		// Touch down cancels pending auto-scrolling so it cannot fight the finger. Touch up
		// reschedules it only in navigation mode, but starts scroll-end polling in every mode. The
		// superclass still performs the actual scrolling.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			scroller.removeCallbacks(this.scrollRunnable);
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (navigatonModeRunning) {
				scroller.postDelayed(scrollRunnable, UPDATE_DELAY_AFTER_USER_INTERACTION);
			}
			startListenForScrollEndTask();			
		}		
		return super.onTouchEvent(ev);
	}

	private int scrollingInitPosition;
	/**
	 * Polling interval in milliseconds for detecting the end of a fling.
	 */
	private int scrollHasEndedCheckIn = 100;	
	
	public void startListenForScrollEndTask () {
		// Records the starting position and posts the first check after scrollHasEndedCheckIn
		// milliseconds.
		scrollingInitPosition = getScrollY();
		postDelayed(scrollHasEndedTask, scrollHasEndedCheckIn);
	} 
	
	private Runnable scrollHasEndedTask = new Runnable() { 		
		@Override 
		public void run() 
		{ 
			// check, if the user has only scrolled but not touched the scrollview 
			int newPosition = getScrollX();
			// While the position keeps changing, the view resamples and checks again every 100 ms
			// until two consecutive samples match.
			if(scrollingInitPosition - newPosition == 0)  
			{ 		
				// Once scrolling has settled, the first child whose centre lies right of the
				// visible left edge gets a click. That selects it as if tapped, and separators and
				// the overview column carry no click listener. The index is -1 when no child is in
				// view, and then nothing is clicked.
				int index = getIndexOfFirstChildInSight();
				View child = container.getChildAt(index);						
				if (child != null) {
					// The synthetic click reaches the column's listener, which does nothing while
					// navigation mode runs.
					child.performClick();
				}
			} else {
				scrollingInitPosition = getScrollX();
				postDelayed(scrollHasEndedTask, scrollHasEndedCheckIn);
			}
		} 
	}; 	
	
	@Override
	public void setTrip(Trip trip) {
		// Order matters: the old columns are removed and the scroll is reset before the new
		// columns are appended. The overview and the legs each sit in their own try block, so a
		// failure in either one hides the strip through handleException.
		this.trip = trip;
		setVisibility(View.VISIBLE);
		container.removeAllViews();

		// Shared column parameters: weight 1, a 2-pixel right margin and centred gravity.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.weight = 1;
		params.setMargins(0, 0, 2, 0);
		params.gravity = Gravity.CENTER;

		try {
			this.scrollTo(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		try {
			generateOverviewView(trip, params);			
		} catch (Exception e) {
			handleException(e);
		}

		try {
			for (int i = 0; i < trip.getPartialTripCount(); i++) {
				// The child count before generation is the index of the leg's first new child,
				// which is a column and not a separator. That child receives the tag "icon_view" +
				// i. Legs that add nothing, such as WALK_PT, get no tag.
				int firstColumn = container.getChildCount();
				PartialTrip parTrip = trip.getPartialTrip(i);				
				// WALK_IT, BIKE and CAR legs are split into turn-instruction columns. Every other
				// mode gets a single leg column.
				if (parTrip.getMot() == MeansOfTransport.WALK_IT || parTrip.getMot() == MeansOfTransport.BIKE || parTrip.getMot() == MeansOfTransport.CAR) {				
					generateTurnInstructionsView(parTrip, params);
				} else {					
					generatePublicTransportView(parTrip, params);
				}					
				
				if (container.getChildCount() > firstColumn) {
					container.getChildAt(firstColumn).setTag("icon_view" + i);
				}

				// A stamp is appended for every leg, including legs without a column, so list
				// index and leg index stay equal.
				partialTripsDepartureTimestamps.add(parTrip.getDepartureStamp());				
			}			
		} catch (Exception e) {
			handleException(e);
		} 
	}

	@Override
	public void setTripStripeListener(TripStripeViewClickListener tripStripeListener) {
		this.tripStripeListener = tripStripeListener;
	}

	/**
	 * Null becomes an empty string. Text of maxLength characters or more is cut to maxLength
	 * characters plus an ellipsis, so a 25-character string with maxLength 25 grows to 26
	 * characters.
	 */
	protected String shortenText(String text, int maxLength) {
		if (text == null) {
			text = "";
		} else if (text.length() >= maxLength) {
			text = text.substring(0, maxLength) + "\u2026";
		}
		return text;
	}
}

/*
 * Draws a trip as a strip of frames along a time axis, each frame's length being minutes times
 * pixelsPerMinute. Callers set the trip, reference time, scale and orientation through the setters
 * and then call refreshView. refreshView empties the root LinearLayout and rebuilds it in this
 * order: an optional leading spacer labelled with the departure time, one mode-coloured frame per
 * partial trip, a grey waiting frame between consecutive partial trips, and a fixed trailing frame
 * labelled with the arrival time. createFrame swaps width and height on a vertical axis, so a
 * frame's length always runs along the time axis and its breadth across it.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

public class TripGraphicalView extends FrameLayout {

	/**
	 * Created once in init; refreshView clears and refills it on every call.
	 */
	private LinearLayout partialTripRoot;
	/**
	 * Size across the time axis in pixels, fixed in init.
	 */
	private int breadth;

	private Trip trip = null;
	/**
	 * With the default 100, a 12-minute leg becomes 1200 px long.
	 */
	protected float pixelsPerMinute = 100;
	/**
	 * Reference time in milliseconds; while it is 0 or less, no leading spacer is drawn.
	 */
	protected long refTime = 0;
	protected int timeAxisOrientation = LinearLayout.VERTICAL;
	/**
	 * Always kept perpendicular to timeAxisOrientation by setTimeAxisOrientation.
	 */
	protected int tripListAxisOrientation = LinearLayout.HORIZONTAL;

	public TripGraphicalView(Context context) {
		super(context);
		init();
	}

	public TripGraphicalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TripGraphicalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * width is the length along the time axis and height the breadth, so on a vertical axis
	 * createFrame(1200, 96, c) yields a frame 96 wide and 1200 tall. The layout is inflated
	 * without a parent, so its layout params are set here explicitly; callers may override the
	 * default padding of 15.
	 */
	private LinearLayout createFrame(int width, int height, int backgroundColor) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout frame = (LinearLayout) inflater.inflate(R.layout.partial_trip_frame, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

		if (timeAxisOrientation == LinearLayout.VERTICAL) {
			frame.setOrientation(LinearLayout.VERTICAL);

			params.width = height;
			params.height = width;
		}

		frame.setLayoutParams(params);
		setBackgroundColor(frame, backgroundColor);

		frame.setPadding(15, 15, 15, 15);
		return frame;
	}

	/**
	 * Looks up a colour resource named "mot" plus the number, e.g. mot 3 gives "mot3"; if none
	 * exists (id 0), semi-transparent red 0xaaff0000 is returned.
	 */
	protected int getColor(int mot) {
		int resId = getContext().getResources().getIdentifier("mot" + mot, "color", getContext().getPackageName());
		int backgroundColor = 0xaaff0000;
		if (resId != 0)
			backgroundColor = getContext().getResources().getColor(resId);
		return backgroundColor;
	}

	public float getPixelsPerMinute() {
		return pixelsPerMinute;
	}

	public int getTimeAxisOrientation() {
		return timeAxisOrientation;
	}

	public Trip getTrip() {
		return trip;
	}

	/**
	 * Breadth scales with screen density, e.g. 320 dpi with factor 0.3 gives 96 px. The root takes
	 * the orientation current at construction; refreshView reapplies later setTimeAxisOrientation
	 * changes.
	 */
	private void init() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int dpi = metrics.densityDpi;

		float factor = AppConfig.getInstance().TripGraphicalView_WitdhScaleFactor;
		this.breadth = (int) ((float) dpi * factor);

		// Leaves partialTripRoot as the only child of this view.
		removeAllViews();

		partialTripRoot = new LinearLayout(this.getContext());
		partialTripRoot.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		partialTripRoot.setOrientation(this.timeAxisOrientation);
		addView(partialTripRoot);
	}

	/**
	 * Rebuilds everything from the current fields, so setter changes show only after this call;
	 * with a null trip the root is just left empty.
	 */
	public void refreshView() {
		partialTripRoot.removeAllViews();
		partialTripRoot.setOrientation(this.timeAxisOrientation);
		if (timeAxisOrientation == LinearLayout.VERTICAL) {
			partialTripRoot.setPadding(20, 0, 20, 0);
		} else {
			partialTripRoot.setPadding(0, 20, 0, 20);
		}

		int length;

		if (trip != null) {

			length = 0;

			// leading spacer up to the departure, labelled with the departure time
			if (refTime > 0) {
				// Whole minutes, truncated: an origin 16.5 minutes after refTime at 100 px per
				// minute gives 1600 px. If the origin lies before refTime, length is negative and
				// the spacer is skipped.
				int runningTime = (int) ((trip.getOrigin().getRealTime() - refTime) / (1000 * 60));
				length = (int) ((runningTime) * pixelsPerMinute);
			}
			if (length > 0) {
				LinearLayout frame = createFrame(length, breadth, Color.TRANSPARENT);
				frame.setGravity(Gravity.BOTTOM);
				frame.setPadding(0, 0, 0, 0);
				// The one-argument View method replaces the layered background set by createFrame,
				// so the spacer stays fully transparent.
				frame.setBackgroundColor(Color.TRANSPARENT);
				TextView tv = (TextView) frame.findViewById(R.id.line_name);
				tv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				String nodeNo = null;
				String text;
				
				// The reference day is the global "DateTime" value if present, else now. On the
				// same day only the time is shown in black; on another day a dd.MM.yy date is
				// prepended and the text turns red.
				GlobalDataManager gdm = GlobalDataManager.getInstance();
				long dateTime;
				if(gdm.hasGlobalValue("DateTime"))
					dateTime = (Long)gdm.getGlobalValue("DateTime");
				else
					dateTime = DateTimeHelper.now();
				
				if (DateTimeHelper.isSameDay(dateTime, trip.getRealtimeDepartureStamp())) {
					tv.setTextColor(Color.BLACK);
					text = DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(), nodeNo);
				} else {
					tv.setTextColor(Color.RED);
					text = DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), "dd.MM.yy") + " " + DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(), nodeNo);
				}
				tv.setText(text);
				partialTripRoot.addView(frame);

			}

			for (int i = 0; i < trip.getPartialTripCount(); i++) {
				PartialTrip pt = trip.getPartialTrip(i);
				PartialTrip nextPartialTrip = null;

				if (i < trip.getPartialTripCount() - 1) {
					nextPartialTrip = trip.getPartialTrip(i + 1);
				}
				// Legs shorter than one minute get length 0 after truncation.
				int runningTime = (int) ((pt.getArrivalStamp() - pt.getDepartureStamp()) / (1000 * 60));
				length = (int) ((runningTime) * pixelsPerMinute);

				int color = getColor(pt.getMot());
				LinearLayout frame = createFrame(length, breadth, color);

				ImageView iv = (ImageView) frame.findViewById(R.id.mot_icon);
				Bitmap bmp = ImageHelper.getLineIcon(getContext(), pt);
				iv.setImageBitmap(bmp);

				String line_name = TripView.getLineNameAbbreviated(pt);
				TextView tv = (TextView) frame.findViewById(R.id.line_name);

				tv.setText(line_name);
				if (line_name != null && line_name.length() != 0)
					tv.setVisibility(View.VISIBLE);
				else
					tv.setVisibility(View.GONE);

				TextView direction = null;
				// The id is resolved by name at runtime; if it is not found, direction stays null
				// and the later visibility steps skip it.
				int idResDir = getContext().getResources().getIdentifier("line_towards", "id", getContext().getPackageName());
				if (idResDir > 0) {
					direction = (TextView) frame.findViewById(idResDir);
					direction.setText(pt.getTowardsText());
				}

				ImageView niv = (ImageView) frame.findViewById(R.id.alert_icon);

				// The alert depends on the whole trip's notes and reports, so each leg frame shows
				// the same icon. The icon is hidden when the bitmap is longer along the time axis
				// than the frame.
				if (trip.hasNotes(Note.MINIMUM_ALERT_PRIORITY) || trip.hasReports()) {
					niv.setVisibility(View.VISIBLE);
					bmp = TripView.getIconForNote(getContext(), trip.getMostImportantNote());
					niv.setImageBitmap(bmp);

					if ((timeAxisOrientation == LinearLayout.HORIZONTAL && bmp.getWidth() > length)
							|| (timeAxisOrientation == LinearLayout.VERTICAL && bmp.getHeight() > length)) {
						niv.setVisibility(View.GONE);
					}
				} else {
					niv.setVisibility(View.GONE);
				}

				// Below 70 px only the coloured frame remains; from 70 to 149 px only the line
				// name may stay. For example, 12 minutes at 10 px per minute gives 120, so only
				// the line name shows.
				if (length < 70) {
					iv.setVisibility(View.GONE);
					tv.setVisibility(View.GONE);
					if (direction != null)
						direction.setVisibility(View.GONE);
					niv.setVisibility(View.GONE);
				} else if (length < 150) {
					iv.setVisibility(View.GONE);
					if (direction != null)
						direction.setVisibility(View.GONE);
					niv.setVisibility(View.GONE);
				}
				frame.requestLayout();
				partialTripRoot.addView(frame);

				// waiting time until the next partial trip
				if (nextPartialTrip != null) {
					// Gap between this leg's arrival and the next leg's departure, e.g. 5 minutes
					// at 100 px per minute gives a 500 px grey frame.
					runningTime = (int) ((nextPartialTrip.getDepartureStamp() - pt.getArrivalStamp()) / (1000 * 60));
					length = (int) ((runningTime) * pixelsPerMinute);
					frame = createFrame(length, breadth, 0x44888888);
					frame.setGravity(Gravity.CENTER);
					iv = (ImageView) frame.findViewById(R.id.mot_icon);
					bmp = ImageHelper.getBitmap(getContext(), "wait");
					iv.setImageBitmap(bmp);

					int remSize = length - frame.getPaddingBottom() + frame.getPaddingTop();

					// The wait icon is dropped when it does not fit along the time axis.
					if ((timeAxisOrientation == LinearLayout.HORIZONTAL && bmp.getWidth() > remSize)
							|| (timeAxisOrientation == LinearLayout.VERTICAL && bmp.getHeight() > remSize)) {
						iv.setVisibility(View.GONE);
					}

					tv = (TextView) frame.findViewById(R.id.line_name);
					tv.setVisibility(View.GONE);
					niv = (ImageView) frame.findViewById(R.id.alert_icon);
					niv.setVisibility(View.GONE);
					frame.requestLayout();
					partialTripRoot.addView(frame);
				}

			}
			
			// Fixed at 100 px regardless of pixelsPerMinute; this frame only holds the arrival
			// label at its top.
			length = 100;
			
			LinearLayout frame = createFrame(length, breadth, Color.TRANSPARENT);
			frame.setGravity(Gravity.TOP);
			frame.setPadding(0, 0, 0, 0);
			frame.setBackgroundColor(Color.TRANSPARENT);
			TextView tv = (TextView) frame.findViewById(R.id.line_name);
			tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			String text;
			
			GlobalDataManager gdm = GlobalDataManager.getInstance();
			long dateTime;
			if(gdm.hasGlobalValue("DateTime"))
				dateTime = (Long)gdm.getGlobalValue("DateTime");
			else
				dateTime = DateTimeHelper.now();
			
			if (DateTimeHelper.isSameDay(dateTime, trip.getRealtimeArrivalStamp())) {
				tv.setTextColor(Color.BLACK);
				text = DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(), null);
			} else {
				tv.setTextColor(Color.RED);
				text = DateTimeHelper.getDateString(trip.getRealtimeArrivalStamp(), "dd.MM.yy") + " " + DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(), null);
			}
			tv.setText(text);
			partialTripRoot.addView(frame);
			
			postInvalidate();
		}

	}

	protected void setBackgroundColor(LinearLayout ll, int backgroundColor) {
		ll.setBackgroundResource(R.drawable.trip_view_graphical_background);
		// Both casts assume the background resource is a LayerDrawable whose first layer is a
		// GradientDrawable; any other resource structure throws ClassCastException.
		LayerDrawable ld = (LayerDrawable) ll.getBackground();
		GradientDrawable gd = (GradientDrawable) ld.getDrawable(0);
		gd.setColor(backgroundColor);
	}

	public void setPixelsPerMinute(float pixelsPerMinute) {
		this.pixelsPerMinute = pixelsPerMinute;
	}

	/**
	 * Milliseconds, the same unit as the trip stamps that refreshView divides by 60000.
	 */
	public void setReferenceTime(long time) {
		this.refTime = time;
	}

	/**
	 * Values other than HORIZONTAL or VERTICAL are ignored; the change takes effect at the next
	 * refreshView.
	 */
	public void setTimeAxisOrientation(int orientation) {
		if (orientation == LinearLayout.HORIZONTAL) {
			this.timeAxisOrientation = LinearLayout.HORIZONTAL;
			this.tripListAxisOrientation = LinearLayout.VERTICAL;
		} else if (orientation == LinearLayout.VERTICAL) {
			this.timeAxisOrientation = LinearLayout.VERTICAL;
			this.tripListAxisOrientation = LinearLayout.HORIZONTAL;
		} else
			return;
	}

	/**
	 * Only stores the trip; call refreshView to draw it.
	 */
	public void setTrip(Trip trip) {
		this.trip = trip;
	}

}

/*
 * Builds ticket-related list UI: static helpers inflate a section title, fill a purchased-ticket
 * row from a Ticket's validity and purchase times, wrap text in a dark gray TextView, and run a
 * two-step scale animation. Two grouping methods turn a flat ticket list into an ordered map from
 * section name to tickets, one following the configured Ticket_List order and one grouping by
 * traffic network id. Both return a LinkedHashMap, so iteration follows insertion order for
 * display. No state is kept between calls, and all time displays are measured against the clock at
 * call time.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TicketingUIHelper {

	/**
	 * With addPadding false the inflated layout's own padding is cleared to zero; the title is
	 * always appended after the container's existing children.
	 */
	public static void addTitleView(LinearLayout container, String title, boolean addPadding) {
		LinearLayout ll = (LinearLayout)View.inflate(container.getContext(), R.layout.ticketing_title_view, null);
		if (!addPadding)
			ll.setPadding(0, 0, 0, 0);
		TextView titleView = (TextView)ll.findViewById(R.id.title);
		titleView.setText(title);
		container.addView(ll);
	}

	public static View createPurchasedTicketView(Context context, ViewGroup parent, Ticket ticket) {
	    // Pattern holding only the month abbreviation, formatted in the default locale and
	    // upper-cased for the unit label.
	    SimpleDateFormat sdf = new SimpleDateFormat("MMM");

		LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View v = inflater.inflate(R.layout.ticket_list_item_purchased, parent, false);

	    TextView remainderView = (TextView)v.findViewById(R.id.remainder);
	    TextView remainderUnitView = (TextView)v.findViewById(R.id.remainderUnit);

	    // remaining time:
	    long remainingInMillis = ticket.getValidTo().getTime() - System.currentTimeMillis();

	    Calendar validToCal = Calendar.getInstance();
	    validToCal.setTime(ticket.getValidTo());
	    // One of four displays is chosen: more than a day left shows the expiry's day of month and
	    // month, more than an hour shows whole hours, otherwise whole minutes, and expired shows
	    // nothing. Integer division truncates, so 5.5 hours (19,800,000 ms) shows 5 and 90 seconds
	    // shows 1.
	    if (remainingInMillis > DateUtils.DAY_IN_MILLIS) {
	    	remainderView.setText(String.valueOf(validToCal.get(Calendar.DATE)));
	    	remainderUnitView.setText(sdf.format(ticket.getValidTo()).toUpperCase());
	    } else if (remainingInMillis > DateUtils.HOUR_IN_MILLIS) {
	    	remainderView.setText(String.valueOf(remainingInMillis/DateUtils.HOUR_IN_MILLIS));
	    	remainderUnitView.setText(context.getString(R.string.hours_abbreviation).toUpperCase());
	    } else if (remainingInMillis > 0) {
	    	remainderView.setText(String.valueOf(remainingInMillis/DateUtils.MINUTE_IN_MILLIS));
	    	remainderUnitView.setText(context.getString(R.string.minutes_abbreviation).toUpperCase());
	    } else {
	    	remainderView.setText("");
	    	remainderUnitView.setText("");
	    }

		TextView title = (TextView)v.findViewById(R.id.title);
	    title.setText(ticket.getName());

		TextView descView = (TextView)v.findViewById(R.id.description);
		descView.setText(ticket.getDescription(context));

	    TextView purchasedView = (TextView)v.findViewById(R.id.purchasedDate);
	    // Time of day is included only when the purchase is more than a day away from now in
	    // either direction.
	    boolean withTime = (Math.abs(ticket.getPurchasedAt().getTime() - System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS);
	    purchasedView.setText(context.getString(R.string.ticket_purchased_at) + " " + DateTimeHelper.getLocalizedDateTime(ticket.getPurchasedAt(), Locale.getDefault().getCountry(), withTime));

		TextView validView = (TextView)v.findViewById(R.id.validDate);
		String fromStr = context.getString(R.string.ticket_valid) + " ";
		// The ticket_valid text is the default; a start of validity still in the future replaces
		// it with the from text plus that start date.
		if (ticket.getValidFrom().getTime() > System.currentTimeMillis()) {
			withTime = (Math.abs(ticket.getValidFrom().getTime() - System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS);
			fromStr = context.getString(R.string.from_time) + " " + DateTimeHelper.getLocalizedDateTime(ticket.getValidFrom(), Locale.getDefault().getLanguage(), withTime);
		}
		String toStr = context.getString(R.string.ticket_invalid);
		String sep = " " + context.getString(R.string.to_time).toLowerCase() + " ";
		// An unexpired ticket reads "<from part> to <end>"; an expired one clears the from part
		// and separator, so only the ticket_invalid text remains.
		if (ticket.getValidTo().getTime() > System.currentTimeMillis()) {
			withTime = (Math.abs(ticket.getValidTo().getTime() - System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS);
			toStr = DateTimeHelper.getLocalizedDateTime(ticket.getValidTo(), Locale.getDefault().getLanguage(), withTime);
		} else {
			fromStr = "";
			sep = "";
		}
	    validView.setText(fromStr + sep + toStr);

		ImageView providerIconView = (ImageView)v.findViewById(R.id.providerIcon);

		// The drawable is looked up by a name built from the traffic network id; getIdentifier
		// returns 0 when none exists, and INVISIBLE keeps the icon's space in the row.
		int resId = context.getResources().getIdentifier("tn_"+ticket.getTrafficNetworkId(), "drawable", context.getPackageName());
		if (resId > 0) {
			providerIconView.setVisibility(View.VISIBLE);
			providerIconView.setImageResource(resId);
		} else
			providerIconView.setVisibility(View.INVISIBLE);

		ImageView ticketingIconView = (ImageView)v.findViewById(R.id.backendIcon);
		// Only the first entry of the backend icon array is shown.
		if (ticket.getTicketingBackendIconResId() == null)
			ticketingIconView.setVisibility(View.INVISIBLE);
		else {
			ticketingIconView.setVisibility(View.VISIBLE);
			ticketingIconView.setImageResource(ticket.getTicketingBackendIconResId()[0]);
		}

		return v;
	}

	public static TextView generateInformationView(Context context, String text) {
		TextView retVal = new TextView(context);
		retVal.setText(text);
		retVal.setTextColor(Color.DKGRAY);

		return retVal;
	}

	/**
	 * Entries of AppConfig Ticket_List wrapped in angle brackets are section headers; other
	 * entries are ticket keys matched exactly against getKey() and added to the most recent
	 * header's section. The list is expected to begin with a header. A ticket appears once per
	 * matching key entry, and tickets matching no entry are left out.
	 */
	public static Map<String, List<Ticket>> sectionizeTicketListByName(List<Ticket> tickets, Trip trip) {
		Map<String, List<Ticket>> retVal = new LinkedHashMap<String, List<Ticket>>();
		String[] ticketList = AppConfig.getInstance().Ticket_List;

		String units = null;
		// Keeps the units of the last ticket whose key is SINGLE_TICKET in any case on network
		// "vgn"; it only decides the zone placeholder's name below.
		for (Ticket tic : tickets) {
			if ("SINGLE_TICKET".equalsIgnoreCase(tic.getKey()) && "vgn".equals(tic.getTrafficNetworkId())) {
				units = tic.getUnits();
			}
		}

		String group = null;
		for (int i = 0; i < ticketList.length; i++) {
			if (ticketList[i].startsWith("<")) {
				// Drops the first and last characters, so "<Ticket.Zones>" becomes the section
				// "Ticket.Zones"; a repeated header name replaces the earlier section's list.
				group = ticketList[i].substring(1,ticketList[i].length()-1);
				retVal.put(group, new ArrayList<Ticket>());

				// With a trip given, the zone section starts with a non-purchasable placeholder
				// ticket named by the trip's tariff zones joined with commas, e.g. zones A and B
				// give "A, B", unless units equals "10", which selects a fixed name.
				if (trip != null && ticketList[i].equals("<Ticket.Zones>")) {
					String zoneStr = "";
					for (int j = 0; j < trip.getTariffZones().size(); j++) {
						if (j > 0)
							zoneStr = zoneStr + ", ";
						zoneStr = zoneStr + trip.getTariffZones().get(j);
					}
					Ticket sudo = new Ticket();
					sudo.setPurchasable(false);
					if ("10".equals(units))
						sudo.setName("VGN-Gesamtraum");
					else
						sudo.setName(zoneStr);
					retVal.get(group).add(sudo);
				}
			} else {
				for (Ticket t : tickets) {
					if (t.getKey().equals(ticketList[i])) {
						retVal.get(group).add(t);
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Sections appear in the order their network id is first seen; tickets with a null id go under
	 * the generic section key.
	 */
	public static Map<String, List<Ticket>> sectionizeTicketListByTrafficNetwork(List<Ticket> tickets) {
		Map<String, List<Ticket>> retVal = new LinkedHashMap<String, List<Ticket>>();
		List<String> trafficNetworks = new ArrayList<String>();

		for (Ticket ticket : tickets) {
			String key = ticket.getTrafficNetworkId();
			// trafficNetworks holds each distinct non-null id once; null ids never add to it.
			if ((key != null) && !trafficNetworks.contains(key)) {
				trafficNetworks.add(key);
			} else if (key == null) {
				key = AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY;
			}
			List<Ticket> list;
			if (retVal.containsKey(key))
				list = retVal.get(key);
			else
				list = new ArrayList<Ticket>();
			list.add(ticket);
			retVal.put(key, list);
		}

		// einen Abschnitt nur dann anlegen, wenn es mehrere Unternetze gibt:
		if (trafficNetworks.size() == 1) {
			// With exactly one distinct network, the per-network sections are discarded and a
			// single generic section holds a copy of the whole input in input order, null-id
			// tickets included.
			List<Ticket> t = new ArrayList<Ticket>(tickets);
			retVal.clear();
			retVal.put(AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY, t);

			tickets.size();
			t.size();
		}

		return retVal;
	}

	/**
	 * Shrinks the view to 0.8 over 200 ms, and the first animation's end callback starts a second
	 * 200 ms scale, so the two run strictly one after the other. Both pivot at pixel (1, 1), near
	 * the view's top-left corner.
	 */
	public static void startFancyScaleAnimation(final View view) {

		// do an animation for the view:
		ScaleAnimation scale = new ScaleAnimation(1, 0.8f, 1, 0.8f, 1, 1);
		scale.setDuration(200);
		// set an animation listener to start further after first animation
		scale.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				ScaleAnimation scale = new ScaleAnimation(1, 1.2f, 1.2f, 1.2f, 1, 1);
				scale.setDuration(200);
				view.startAnimation(scale);
			}
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}});

		view.startAnimation(scale);
	}
}

/*
 * Shares trips as plain text with a messaging app addressed by package name. createContent opens
 * with a localized header naming the first trip's origin and destination. For each trip it then
 * writes a date and time range with duration, followed by start, ride and walk lines, with "----"
 * between trips. share puts the text in EXTRA_TEXT of an ACTION_SEND intent limited to that
 * package and opens a chooser. The context must be set before share.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;
import android.content.Intent;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class TripThreemaProvider implements ShareableTripProvider {

	private Context context;
	private List<Trip> trips;

	@Override
	public boolean areMultipleTripsSupported() {
		return true;
	}

	private String createContent() {
		// Returns null for a null or empty list; share passes whatever results on as the text.
		if (trips == null || trips.size() == 0) return null;

		String result = "";
		Trip first = trips.get(0);
		String subject = I18n.get("ShareTripsThreemaHeader");
		subject = subject.replaceAll("<ORIGIN>", first.getOrigin().getFullName());
		subject = subject.replaceAll("<DESTINATION>", first.getDestination().getFullName());
		result += subject + "\n\n";
		for (int tripIdx=0; tripIdx < trips.size(); tripIdx++) {
			Trip trip = trips.get(tripIdx);			
			// Per-trip header, e.g. "<date>, 08:15 - 09:02 (<duration>):", using the planned
			// stamps and the resource time format.
			result += DateTimeHelper.getDateString(trip.getPlannedDepartureStamp(),null) + ", " +
					DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), getContext().getString(R.string.timeformat)) +
					" - " + DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), getContext().getString(R.string.timeformat)) +
					" (" + DateTimeHelper.getDurationString(trip.getPlannedDepartureStamp(), trip.getPlannedArrivalStamp(), false) + 
					")" + ":\n";
			List<TripEvent> events = TripEvent.generateFromTrip(trip, false);
			for (int i=0; i < events.size(); i++) {
				TripEvent event = events.get(i);
				if (event.getAction() == TripEvent.Action.STARTING_AT) {
					result += I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
				} else if (event.getAction() == TripEvent.Action.ENTER_VEHICLE) {
					TripEvent exit = null; 
					// As in the other text providers, the loop moves i itself to the matching
					// EXIT_VEHICLE, so a ride prints as one line. Without an exit, i reaches the
					// last index and the trip's remaining events are dropped.
					for (int j=i+1; j < events.size(); j++) 
						if (events.get(++i).getAction() == TripEvent.Action.EXIT_VEHICLE) {
							exit = events.get(i);
							break;
						}
					if (exit != null) {
						String line = event.getDisplayLineName();
						String mot = "Mot_"+event.getMot();
						String motText=I18n.get(mot);
						// The localized transport name is prefixed only when the lookup returns
						// non-empty text differing from its key.
						if (motText.equals(mot) == false && motText.length() > 0) line = motText + " " + line;
						result += DateTimeHelper.getTimeString(event.getPlannedTime(), getContext().getString(R.string.timeformat)) + " " +
								line + " " + event.getTowardsText() + " -> " + DateTimeHelper.getTimeString(exit.getPlannedTime(), getContext().getString(R.string.timeformat)) + " " + 
								exit.getLocation().getFullName() + "\n\n";
					}
				} else if (event.getAction() == TripEvent.Action.WALK) {
					result += I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
				}
			}       
			// Separator only between trips: two trips yield one "\n----\n" and nothing trails the
			// last.
			if (tripIdx < trips.size()-1) {
				result += "\n----\n";
			}
		}
		return result;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public String getLabel() {
		return "ShareTripThreema";
	}

	public List<Trip> getTrips() {
		return trips;
	}


	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void setTrips(List<Trip> trips) {
		this.trips = trips;
	}


	@Override
	public boolean share() {
		// Starts as true; only an exception while building or launching the intent turns it to
		// false.
		boolean result = true;
		try {
			Intent waIntent = new Intent(Intent.ACTION_SEND);
			waIntent.setType("text/plain");
			// Setting the package limits the chooser to share targets of that single app.
			waIntent.setPackage("ch.threema.app");
			String text = createContent();

			if (waIntent != null) {
				waIntent.putExtra(Intent.EXTRA_TEXT, text);
			}

			context.startActivity(Intent.createChooser(waIntent, I18n.get("ShareTripThreema")));
		} catch (Exception ex) {
			result = false;
			ex.printStackTrace();
		}
		return result;
	}
}

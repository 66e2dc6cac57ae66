/*
 * Turns the first trip of a list into a calendar entry. share fills a title from a localized
 * header template with origin and destination, and a plain-text description from createContent. It
 * then launches an edit intent that uses the planned departure and arrival as begin and end.
 * setContext must be called before share, because both the time format lookup and startActivity
 * use the stored context.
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

public class TripCalendarProvider implements ShareableTripProvider {
	
	private Context context;
	private List<Trip> trips;

	@Override
	public boolean areMultipleTripsSupported() {
		// share reads only the first trip of the list, whatever its length.
		return false;
	}

	private String createContent(Trip trip) {
        String result="";
        List<TripEvent> events = TripEvent.generateFromTrip(trip, false);
		for (int i=0; i < events.size(); i++) {
			TripEvent event = events.get(i);
			if (event.getAction() == TripEvent.Action.STARTING_AT) {
				result += I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
			} else if (event.getAction() == TripEvent.Action.ENTER_VEHICLE) {
				TripEvent exit = null; 
				// The inner loop advances the outer index i itself, so the outer loop resumes
				// after the matching EXIT_VEHICLE and the events in between are not printed. A
				// ride thus becomes one line such as "08:15 Bus 12 towards X -> 08:40 Stop". If no
				// exit follows, i ends on the last index and nothing after the boarding is
				// written.
				for (int j=i+1; j < events.size(); j++) 
					if (events.get(++i).getAction() == TripEvent.Action.EXIT_VEHICLE) {
						exit = events.get(i);
						break;
					}
				if (exit != null) {
					String line = event.getDisplayLineName();
					String mot = "Mot_"+event.getMot();
					String motText=I18n.get(mot);
					// The localized means-of-transport name is prefixed only when the lookup
					// returns non-empty text that differs from the key it was asked for.
					if (motText.equals(mot) == false && motText.length() > 0) line = motText + " " + line;
					result += DateTimeHelper.getTimeString(event.getPlannedTime(), context.getString(R.string.timeformat)) + " " +
							 line + " " + event.getTowardsText() + " -> " + DateTimeHelper.getTimeString(exit.getPlannedTime(), context.getString(R.string.timeformat)) + " " + 
							 exit.getLocation().getFullName() + "\n\n";
				}
			} else if (event.getAction() == TripEvent.Action.WALK) {
				result += I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
			}
		}
		return result;
	}

    @Override
	public String getLabel() {
		return "ShareTripCalendar";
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
        // A null or empty list returns false without launching anything.
        if (trips == null || trips.size() == 0) return false;
        Trip trip = trips.get(0);
        
        String subject = I18n.get("ShareTripsEmailHeader");
        subject = subject.replaceAll("<ORIGIN>", trip.getOrigin().getFullNameWithoutPlatform());
        subject = subject.replaceAll("<DESTINATION>", trip.getDestination().getFullNameWithoutPlatform());
        String content = createContent(trip);
        		        
		// The event item type and the title, description, beginTime and endTime extras follow the
		// calendar provider's event-insert conventions; begin and end are planned stamps.
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("title", subject);
		intent.putExtra("description", content);
		intent.putExtra("beginTime", trip.getPlannedDepartureStamp());
		intent.putExtra("endTime", trip.getPlannedArrivalStamp());
		
		context.startActivity(intent);
		return true;
	}

	
	
}

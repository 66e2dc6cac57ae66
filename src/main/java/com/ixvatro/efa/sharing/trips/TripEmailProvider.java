/*
 * Shares one or more trips as an HTML email through a chooser. share builds the subject from the
 * first trip's origin and destination names. createContent renders a heading, then for each trip a
 * date, time and duration header followed by its events as paragraphs. The HTML goes through
 * Html.fromHtml before being placed in EXTRA_TEXT. setContext and setTrips must precede share; any
 * exception there, including from an empty list at trips.get(0), is printed and yields false.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.MeansOfTransport;

import java.util.List;

public class TripEmailProvider implements ShareableTripProvider {

	private Context context;
	private List<Trip> trips;
	
	@Override
	public boolean areMultipleTripsSupported() {
		return true;
	}

	private String createContent() {
		// Returns null for a null or empty list; share only gets here after trips.get(0) has
		// succeeded.
		if (trips == null || trips.size() == 0) return null;
		
		String result = "<html><head></head><body>";
		Trip first = trips.get(0);
        String subject = I18n.get("ShareTripsEmailHeader");
        subject = subject.replaceAll("<ORIGIN>", first.getOrigin().getFullName());
        subject = subject.replaceAll("<DESTINATION>", first.getDestination().getFullName());
    	result += "<b><u>" + subject + "</u></b><br><br>";
		for (int tripIdx=0; tripIdx < trips.size(); tripIdx++) {
			Trip trip = trips.get(tripIdx);			
			// Underlined header per trip, e.g. "<date>, 08:15 - 09:02 (<duration>):", built from
			// the planned departure and arrival stamps.
			result += "<u>" + DateTimeHelper.getDateString(trip.getPlannedDepartureStamp(),null) + ", " +
					 DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), getContext().getString(R.string.timeformat)) +
					 " - " + DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), getContext().getString(R.string.timeformat)) +
					 " (" + DateTimeHelper.getDurationString(trip.getPlannedDepartureStamp(), trip.getPlannedArrivalStamp(), false) + 
					 ")" + ":</u><br>";
            List<TripEvent> events = TripEvent.generateFromTrip(trip, false);
            for (int i=0; i < events.size(); i++) {
            	TripEvent event = events.get(i);
            	// Events whose means of transport is WALK_PT are left out entirely.
            	if (event.getMot() == MeansOfTransport.WALK_PT) continue;
            	// A paragraph opens for every event except EXIT_VEHICLE and closes for every event
            	// except ENTER_VEHICLE. A boarding and the next printed event therefore share one
            	// paragraph: boarding time, action, line and direction, then exit time, action and
            	// stop.
            	if (event.getAction() != TripEvent.Action.EXIT_VEHICLE) result += "<p>";
            	// The -1 test is made on getTime, but the printed value is the planned time.
            	if (event.getTime() != -1) result += DateTimeHelper.getTimeString(event.getPlannedTime(), true, getContext().getString(R.string.timeformat)) + " ";
        		if (event.getAction() != null) {
        			String action = I18n.get("TripAction." + event.getActionName());
        			result += action + "<br>";
        		}
        		// The stop name is skipped for boarding, where the line and direction follow
        		// instead.
        		if (event.getLocation() != null && event.getLocation().getFullName() != null && event.getAction() != TripEvent.Action.ENTER_VEHICLE)   
        			result += event.getLocation().getFullName() + "<br>";
                
                String line = event.getDisplayLineName();
                if (line != null && line.length() > 0) {
                    String mot = "Mot_"+event.getMot();
                    String motText=I18n.get(mot);
                    // Same rule as elsewhere: the localized transport name is prefixed only when
                    // the lookup yields non-empty text different from the key.
                    if (motText.equals(mot) == false && motText.length() > 0) line = motText + " " + line;
                	result += "<b>" + line + "</b>";
                    // The line break after the direction is added only when a direction text
                    // exists.
                    if (event.getTowardsText() != null && event.getTowardsText().length()>0) result += " " + event.getTowardsText()+"<br>";
                }
                if (event.getAction() != TripEvent.Action.ENTER_VEHICLE) result += "</p>";
            }
            result += "<br><br>";
		}
		result += "</body></html>";
		return result;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public String getLabel() {
		return "ShareTripEmail";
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
		boolean result = false;
		try {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
			emailIntent.setType("text/html"); 
			
	        Trip first = trips.get(0);
	        String subject = I18n.get("ShareTripsEmailHeader");
	        subject = subject.replaceAll("<ORIGIN>", first.getOrigin().getName());
	        subject = subject.replaceAll("<DESTINATION>", first.getDestination().getName());

			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(createContent())); 

			// The chooser lets the user pick the mail app; its title is a fixed string.
			context.startActivity(Intent.createChooser(emailIntent, "Send mail...")); 
			result = true;
		} catch (Exception ex) {
			 ex.printStackTrace();
		}
		return result;
	}


	
}

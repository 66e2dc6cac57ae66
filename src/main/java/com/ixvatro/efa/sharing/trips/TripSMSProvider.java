/*
 * Shares trips as plain text through the messaging app. For each trip, createContent writes the
 * start, each ride as one line from boarding to exit, and walks. On KitKat and later, share sends
 * this text as EXTRA_TEXT to the default SMS package. On older versions it goes as the sms_body of
 * an "sms:" view intent. The context must be set first; exceptions during share are swallowed and
 * return false.
 */
package com.ixvatro.efa.sharing.trips;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class TripSMSProvider implements ShareableTripProvider {

	private Context context;
	private List<Trip> trips;

	@Override
	public boolean areMultipleTripsSupported() {
		return true;
	}

	private String createContent() {
		if (trips == null || trips.size() == 0) return null;

		String result = "";

		// Unlike the email and header-based text variants, no per-trip date line is written here,
		// only the events.
		for (int i=0; i < trips.size(); i++) {
			List<TripEvent> events = TripEvent.generateFromTrip(trips.get(i), false);
			for (int j=0; j < events.size(); j++) {
				TripEvent event = events.get(j);
				if (event.getAction() == TripEvent.Action.STARTING_AT) {
					result += I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
				} else if (event.getAction() == TripEvent.Action.ENTER_VEHICLE) {
					TripEvent exit = null; 
					// The inner loop advances j itself, so the outer loop resumes after the
					// matching EXIT_VEHICLE and the events in between are skipped. Without an
					// exit, j reaches the last index and the rest of the trip is not written.
					for (int k=j+1; k < events.size(); k++) 
						if (events.get(++j).getAction() == TripEvent.Action.EXIT_VEHICLE) {
							exit = events.get(j);
							break;
						}
					if (exit != null) {
						String line = event.getDisplayLineName();
						String mot = "Mot_"+event.getMot();
						String motText=I18n.get(mot);
						if (motText.equals(mot) == false && motText.length() > 0) line = motText + " " + line;
						result += DateTimeHelper.getTimeString(event.getPlannedTime(), getContext().getString(R.string.timeformat)) + " " +
								line + " " + event.getTowardsText() + " -> " + DateTimeHelper.getTimeString(exit.getPlannedTime(), getContext().getString(R.string.timeformat)) + " " + 
								exit.getLocation().getFullName() + "\n\n";
					}
				} else if (event.getAction() == TripEvent.Action.WALK) {
					result += I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
				}
			}     
			// The separator goes only between trips: three trips give two "\n----\n" blocks and
			// none after the last.
			if (i < trips.size()-1) {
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
		return "ShareTripSMS";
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


	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public boolean share() {
		boolean result = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Prefer the default SMS app if one is set
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, createContent());
				// When no default SMS app is set, the intent keeps no package and the system
				// resolves the receiver itself.
				String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(context);
				if (defaultSmsApp != null) {
					sendIntent.setPackage(defaultSmsApp);
				}
				context.startActivity(sendIntent);
			} else {
				// Pre-KitKat path: the body is passed through the "sms_body" extra on an "sms:"
				// URI instead of EXTRA_TEXT.
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse("sms:"));
				sendIntent.putExtra("sms_body", createContent());
				context.startActivity(sendIntent);
			}
			result = true;
		} catch (Exception e) {

		}
		return result;
	}

}

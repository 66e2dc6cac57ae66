/*
 * Opens a messaging app through an ACTION_VIEW intent on the "sms:" URI, with the body taken from
 * createContent. That body is always an empty string, and the stored trips are not read.
 * Exceptions while launching are swallowed and reported as false.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixvatro.efa.basic.Trip;

import java.util.List;

public class TripNFCProvider implements ShareableTripProvider {

	private Context context;
	private List<Trip> trips;

	@Override
	public boolean areMultipleTripsSupported() {
		return false;
	}

	private String createContent() {

		// Content is always empty, whatever trips were set.
		return "";
	}

	public Context getContext() {
		return context;
	}

	@Override
	public String getLabel() {
		return "ShareTripNFC";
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
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setData(Uri.parse("sms:"));
			sendIntent.putExtra("sms_body", createContent());
			context.startActivity(sendIntent);
			result = true;
		} catch (Exception e) {

		}
		return result;
	}

}

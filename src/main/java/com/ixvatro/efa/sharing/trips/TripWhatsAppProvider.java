/*
 * Builds a plain-text summary of one or more trips and hands it to an Android send intent aimed at
 * the WhatsApp package. Callers set a Context and a trip list first. share() then calls
 * createContent(), which reads both, so calling share() before setContext() fails and returns
 * false. The header names the origin and destination of the first trip only. Each trip then
 * contributes a time line followed by its start, ride and walk events.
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

public class TripWhatsAppProvider implements ShareableTripProvider
{
	private Context context;
	private List<Trip> trips;

	@Override
	public boolean areMultipleTripsSupported()
	{
		return true;
	}

	/**
	 * Returns null when trips is null or empty. Otherwise it returns the header, then for each
	 * trip the departure date and time range with duration, then one paragraph per STARTING_AT,
	 * vehicle ride or WALK event, with a dashed line between trips.
	 */
	private String createContent()
	{
		String content = null;

		if (trips != null && trips.size() != 0)
		{
			content = "";

			Trip firstTrip = trips.get(0);
			String header = I18n.get("ShareTripsWhatsAppHeader");
			header = header.replaceAll("<ORIGIN>", firstTrip.getOrigin().getFullName());
			header = header.replaceAll("<DESTINATION>", firstTrip.getDestination().getFullName());

			content += header + "\n\n";

			for (int i = 0; i < trips.size(); i++)
			{
				Trip trip = trips.get(i);
				content += DateTimeHelper.getDateString(trip.getPlannedDepartureStamp(), null) + ", " + DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), getContext().getString(R.string.timeformat)) + " - " + DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), getContext().getString(R.string.timeformat)) + " (" + DateTimeHelper.getDurationString(trip.getPlannedDepartureStamp(), trip.getPlannedArrivalStamp(), false) + ")" + ":\n";

				final List<TripEvent> events = TripEvent.generateFromTrip(trip, false);

				for (int j = 0; j < events.size(); j++)
				{

					final TripEvent event = events.get(j);
					if (event.getAction() == TripEvent.Action.STARTING_AT)
					{
						content += I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
					}
					else if (event.getAction() == TripEvent.Action.ENTER_VEHICLE)
					{
						// Skip ahead to the matching exit event
						TripEvent exitVehicleEvent = null;
						// Advances j itself, so after a match j points at the EXIT_VEHICLE event
						// and the outer j++ moves past it; events between boarding and alighting
						// are never rendered on their own.
						for (int k = j + 1; k < events.size(); k++)
						{
							j++;
							if (events.get(j).getAction() == TripEvent.Action.EXIT_VEHICLE)
							{
								exitVehicleEvent = events.get(j);
								break;
							}
						}

						// With no later exit event, j has already reached the last index, so this
						// ride is dropped and the outer loop ends.
						if (exitVehicleEvent != null)
						{
							String lineText = event.getDisplayLineName();
							final String motText = I18n.get("Mot_" + event.getMot());
							// A translation that equals its own key or is empty counts as missing,
							// so only the line name and direction are shown.
							if (!motText.equals("Mot_" + event.getMot()) && motText.length() > 0)
								lineText = motText + " " + lineText;
							lineText += " " + event.getTowardsText();
							content += DateTimeHelper.getTimeString(event.getPlannedTime(), getContext().getString(R.string.timeformat)) + " " + lineText + " -> " + DateTimeHelper.getTimeString(exitVehicleEvent.getPlannedTime(), getContext().getString(R.string.timeformat)) + " " + exitVehicleEvent.getLocation().getFullName() + "\n\n";
						}
					}
					else if (event.getAction() == TripEvent.Action.WALK)
					{
						// Walk : X
						content += I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
					}
				}

				if (i < trips.size() - 1)
					content += "\n----\n";
			}

		}

		return content;
	}

	public Context getContext()
	{
		return context;
	}

	@Override
	public String getLabel()
	{
		return "ShareTripWhatsApp";
	}

	public List<Trip> getTrips()
	{
		return trips;
	}

	@Override
	public void setContext(Context context)
	{
		this.context = context;
	}

	@Override
	public void setTrips(List<Trip> trips)
	{
		this.trips = trips;
	}

	@Override
	public boolean share()
	{
		boolean result = false;
		try
		{
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.setPackage("com.whatsapp");
			final String shareBody = createContent();

			if (sendIntent != null)
			{
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			}

			// Success means only that the chooser was started; a null context or any other
			// exception is printed and yields false.
			context.startActivity(Intent.createChooser(sendIntent, I18n.get("ShareTripWhatsApp")));
			result = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

}

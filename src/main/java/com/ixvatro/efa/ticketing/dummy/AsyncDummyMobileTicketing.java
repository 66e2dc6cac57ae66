/*
 * Simulates a ticketing backend. Available tickets come from the shared loader and are stamped for
 * this backend and the trip's endpoints. The purchased-ticket list is always empty and the user
 * always counts as authenticated. A purchase completes on a background task after a pause. Login
 * is forwarded to the AsyncDummyAuthenticator built in the constructor, which is how
 * AsyncDummyUI's welcome dialog logs in.
 */
package com.ixvatro.efa.ticketing.dummy;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorage;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class AsyncDummyMobileTicketing extends MobileTicketing {

	AsyncDummyAuthenticator authenticator = null;
	TicketingStorage storageBackend = null;
	Random random = new Random();
	
	public static final int RANDOM_MAX = 2; 
	public static final long DELAY = 3000;
	

	public AsyncDummyMobileTicketing(){
		authenticator = new AsyncDummyAuthenticator();
	}
	

	@Override
	public void loadAvailableTickets(final Trip trip, final Context context, final TicketingManager.AvailableTicketsSharedResult result) {
		
		AvailableTicketsLoader loader = new AvailableTicketsLoader();
		
		// Only the loaded path does anything: on a loading failure nothing is added to the shared
		// result.
		loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
			
			@Override
			public void onTicketsLoadingFailed(Exception error) {
				
			}
			
			@Override
			public void onTicketsLoaded(List<Ticket> tickets,
					String trafficNetworkId, AvailableTicketsLoader loader) {
				// Every loaded ticket is marked purchasable through this backend and given the
				// trip's origin and destination before all of them go into the shared result in
				// one call.
				for (Ticket t : tickets) {
					t.setSelectedTicketingBackend(getName());
					t.setPurchasable(true);
					t.setOrigin(trip.getOrigin());
					t.setDestination(trip.getDestination());
				}
				result.addResult(trip, tickets, true);
			}
			
			@Override
			public void onTicketLoadingStarted() {
				
			}
		});
		
		loader.loadTickets(context, trip);
		
	}

	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return true;
	}

	@Override
	public boolean genericAvailableTicketsPresent() {
		return false;
	}


	@Override
	public void loadPurchasedTickets(TicketingManager.PurchasedTicketsSharedResult result)
			throws MobileTicketingException {
		// Always reports an empty list, whatever storage holds.
		result.addResult(new ArrayList<Ticket>());
	}


	public void login(AuthenticatorCallback callback) {
		authenticator.login(callback);
	}


	@Override
	public void initStorageBackend(TicketingStorageManager storageManager) {
		
		
	}


	@Override
	public boolean userIsAuthenticated() {
		return true;
	}


	@Override
	public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback callback) {
		// doInBackground runs on a worker thread, so the purchase callback fires off the UI thread
		// and receivers that touch views must switch threads themselves.
		AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Interruption only ends the 5000 ms wait early; the purchase still completes
					// below.
					Thread.sleep(5000);
				}
				catch (InterruptedException e) {
					
				}
				// Purchase time and validity start are the same instant.
				Calendar cal = Calendar.getInstance();
				ticket.setPurchasedAt(cal.getTime());
				ticket.setValidFrom(cal.getTime());
				// Validity spans one calendar day: bought at 14:00 on the 3rd, valid until 14:00
				// on the 4th.
				cal.add(Calendar.DAY_OF_MONTH, 1);
				ticket.setValidTo(cal.getTime());
				callback.ticketPurchased(ticket);
				return null;
			}
			
		};
		task.execute();
	}

		
}

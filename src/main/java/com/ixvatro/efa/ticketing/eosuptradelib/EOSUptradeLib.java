/*
 * Abstract ticketing backend that makes each step wait until an EOS product sync has been
 * confirmed. loadAvailableTickets first registers the subclass's library listener, then either
 * starts backend initialization or runs an AvailableTicketsLoader whose results are tagged with
 * this backend's name, refined by updateTicketProperties and handed to the shared result.
 * purchaseTicket goes through the same flag, delegating to tryToPurchaseTicket, and teardown
 * removes the listener again. The fields backendInitialized, loadTicketsOnceAnyway and context are
 * shared between these calls and the loader callback, and the sync runs on the UI thread of
 * TicketingBaseActivity.currentTicketingActivity.
 */
package com.ixvatro.efa.ticketing.eosuptradelib;

import android.content.Context;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;
import com.ixvatro.template.TicketingBaseActivity;

import java.util.List;

/**
 * 
 * This class is a generic for all integrations of EOS backend systems
 *
 */

public abstract class EOSUptradeLib extends MobileTicketing {

	public static String EOSUPTRADE_DERIVED_CLASS = null;

	/**
	 * Starts false and is set to true here only once syncProductsIfNessesary reports that nothing
	 * is left to sync; until then, loading only triggers initialization and purchases report an
	 * error.
	 */
	protected boolean backendInitialized;
	/**
	 * When true, tickets are loaded even with a null trip or an uninitialized backend; the loader
	 * callback sets it back to false after the first successful load.
	 */
	protected boolean loadTicketsOnceAnyway;
	protected Context context;
	
	public EOSUptradeLib() {
		super();
		backendInitialized = false;
		loadTicketsOnceAnyway = false;
	}
	
	// #####################
	// ### Overrides
	// #####################
	
	@Override
	public void initStorageBackend(TicketingStorageManager storageManager)
			throws TicketingStorageException {
		// nothing to do
	}
	
	@Override
	public void loadAvailableTickets(final Trip trip, final Context context, final TicketingManager.AvailableTicketsSharedResult result) {
		// Kept from the most recent load call, so a later load replaces it.
		this.context = context;
		
		// Unlike purchaseTicket, this path dereferences currentTicketingActivity without a check,
		// so an activity must be current before loading.
		addTickeosLibraryListener(TicketingBaseActivity.currentTicketingActivity.getApplicationContext());
		
		// Example: with trip null, backendInitialized true and the force flag false, no tickets
		// are loaded, initialization is skipped because the backend is already up, and nothing is
		// reported to result; setting loadTicketsOnceAnyway to true instead sends the same call
		// into the loader branch.
		if((trip == null || !backendInitialized) && !loadTicketsOnceAnyway){ // sync products and recall
			if(!backendInitialized) {
				initEOSUptradeBackend();
			}
		} else {// backend initialized and we have a trip, or loading is forced once
			AvailableTicketsLoader ticketLoader = new AvailableTicketsLoader();
			ticketLoader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
				@Override
				public void onTicketsLoaded(List<Ticket> tickets,
						String trafficNetworkId, AvailableTicketsLoader parent) {
					// inject backend
					for(Ticket ticket : tickets){
						// Each loaded ticket is bound to this backend alone, listed as both its
						// only allowed backend and its selected one.
						ticket.setTicketingBackends(new String[] { getName() });
						ticket.setSelectedTicketingBackend(getName());
					}
					
					// Subclass adjustments run before the tickets are added, so result receives
					// the refined tickets.
					updateTicketProperties(tickets, trip);
					result.addResult(trip, tickets, true);
					
					loadTicketsOnceAnyway = false;// reset because already loaded at least one trip
			
				}
				
				@Override
				public void onTicketLoadingStarted() {}
					
				@Override
				public void onTicketsLoadingFailed(Exception e) {
					// A loading failure reaches result as an error, and loadTicketsOnceAnyway
					// keeps its value.
					result.reportError(new AvailableTicketsLoadingException(e));
				}
			});
			ticketLoader.loadTickets(context, trip);				
		}
	}
	
	@Override
	public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback mobileTicketingCallback) {
		if(TicketingBaseActivity.currentTicketingActivity != null) {
			addTickeosLibraryListener(TicketingBaseActivity.currentTicketingActivity.getApplicationContext());
		}
		
		try{
			if(backendInitialized) {
				// When tryToPurchaseTicket returns false, neither ticketPurchased nor
				// exceptionThrown is called.
				if(tryToPurchaseTicket(ticket)) {
					mobileTicketingCallback.ticketPurchased(ticket);
				}				
			} else {
				mobileTicketingCallback.exceptionThrown(new MobileTicketingException("Ticketing not initialized! Cannot purchase Ticket!"));
			}
			
		}catch (MDVEOSProductNotFoundException e) {
			// Only the missing-product case is turned into a callback error here.
			mobileTicketingCallback.exceptionThrown(new MobileTicketingException(e));
		}
	}
	
	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return false;
	}
	
	@Override
	public void teardown() {
		removeTickeosLibraryListener();
	}
	
	// #####################
	// ### EOS library
	// #####################
	
	protected abstract void addTickeosLibraryListener(Context context);
	
	protected abstract void removeTickeosLibraryListener();
	
	protected abstract boolean syncProductsIfNessesary();
	
	protected abstract boolean tryToPurchaseTicket(Ticket ticket) throws MDVEOSProductNotFoundException;
	
	protected abstract void updateTicketProperties(final List<Ticket> tickets, Trip trip);
	
	// #####################
	// ### EFA backend
	// #####################
	
	protected void initEOSUptradeBackend() {
		// When the sync reports pending work, the flag stays false and nothing further happens
		// here. When it reports nothing pending, the backend is marked initialized and the
		// activity is recreated. Exceptions are only logged, which leaves the flag false.
		TicketingBaseActivity.currentTicketingActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if(syncProductsIfNessesary()) {
						// if false element -> NO async sync will happen
					} else {
						MDVLogger.d("TicketingEOS", "Products already synced");
						backendInitialized = true;
						TicketingBaseActivity.currentTicketingActivity.recreateActivity();
					}
				} catch (Exception e) {
					MDVLogger.e("TicketingEOS", e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * A non-static inner class, so each instance needs an enclosing EOSUptradeLib instance.
	 */
	public class MDVEOSProductNotFoundException extends Exception {

		private static final long serialVersionUID = 1L;
		
		public MDVEOSProductNotFoundException() {
			super();
		}
		public MDVEOSProductNotFoundException(String message) {
			super(message);
		}
	}
}

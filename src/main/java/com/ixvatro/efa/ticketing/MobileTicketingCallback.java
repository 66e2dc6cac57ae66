package com.ixvatro.efa.ticketing;

import android.content.Intent;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

/**
 * Every hook has an empty default, so a backend only calls what applies and a UI only overrides
 * what it needs.
 */
public abstract class MobileTicketingCallback {

	
	/**
	 * Call when an error occured.
	 * <br/><br/>The exception has to be returned using {@link MobileTicketingException}.
	 */
	public void exceptionThrown(MobileTicketingException exception) {}

	
	/**
	 * Return the available tickets
	 * 
	 * @param tickets The available tickets
	 */
	public void availableTicketsLoaded(List<Ticket> tickets) {}
	
	/**
	 * After purchasing get the result with all purchased tickets
	 * <br/>
	 * <br/><b>Note:</b>Called when purchasing started to allow for early updating of the UI
	 *
	 * @deprecated in favour of new shared result architecture
	 *
	 * @param tickets The purchased tickets
	 */
	@Deprecated
	public void purchasedTicketsLoaded(List<Ticket> tickets) {}
	
	
	/**
	 * Start an intent (e.g. ExternalIntent for Ticketing)
	 * 
	 * @param i Intent
	 */
	public void startIntent(Intent i) {}
	
	/**
	 * Reports that a locally stored purchased ticket was removed.
	 */
	public void purchasedTicketDeleted(Ticket ticket) {}
	
	
	/**
	 * Check if ticket options are valid
	 * Can be faked by directly calling callback.ticketOptionsVerified
	 * 
	 * @param valid
	 */
	public void ticketOptionsVerified(Ticket currentTicket, Boolean valid, String ticketCustomerType)
	{
		}


	/**
	 * Reports that a single ticket purchase completed.
	 */
	public void ticketPurchased(Ticket currentTicket) {}
}

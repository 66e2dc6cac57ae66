package com.ixvatro.efa.ticketing;

import android.content.Context;

import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Base class for ticketing backends.
 */
public abstract class MobileTicketing {
    /**
     * Synchronized because backends may fill this list from loader threads while the UI reads it.
     * Iterating over it still needs a manual lock on the list.
     */
    protected List<Ticket> availableTickets = Collections.synchronizedList(new LinkedList<Ticket>());


    public MobileTicketing() {
    }

    public boolean supportsPurchasedTicketsManagement() {
        return true;
    }

    public String getName() {
        // By default a backend is identified by its simple class name, so renaming the class
        // changes the name that the manager's String-keyed checks match against.
        return getClass().getSimpleName();
    }

    public abstract void initStorageBackend(TicketingStorageManager context) throws TicketingStorageException;

	/**
	 * Checks if the user is authenticated to comunicate with the ticketing backend.
	 * 
	 * @return true if authentication is done, false otherwise
	 */
	public boolean userIsAuthenticated() {
		// Defaults to unauthenticated, the same as Authenticator.
		return false;
	}

    /**
     * Delete the locally saved ticket
     * @param t the ticket to be deleted
     * @throws MobileTicketingException
     */
    public void deletePurchasedTicket(Ticket t) throws MobileTicketingException {
    }

    /**
     * Set the new locale for the backend
     * @param locale new locale
     */
    public void setLocale(Locale locale) {}


    /**
     * Retrieves currently available tickets. 
     * <br/>All returned tickets will show up in the ticketing view.
     * <br/>Ensure that the tickets contain a unique ID.
     * <br/>On a re-call, always return fresh data.
     *
     * <br/>Note: also local sales (no connection to the backend) should be returned as tickets.
     *
     * @param trip Trip to retireve tickets for
     * @param result shared result receiving the tickets
     */
    public void loadAvailableTickets(Trip trip, Context ctx, TicketingManager.AvailableTicketsSharedResult result) {
    }


    /**
     * Check if a ticket can be displayed after purchase.
     * See {@link #purchaseTicket(Ticket, MobileTicketingCallback)}
     */
    public boolean displayTicketAfterPurchase() {
        // Defaults to false, so purchased tickets are not shown right after purchase unless a
        // backend opts in.
        return false;
    }

    /**
     * Purchase the selected ticket
     */
    public void purchaseTicket(Ticket ticket, MobileTicketingCallback callback) {
    }

    /**
     * When true, tickets are meant to be bought one at a time rather than batched from a cart.
     */
    public boolean singleTicketPurchaseOnly() {
        return false;
    }


    /**
     * Retrieve all the already purchased tickets.
     *
     * <br/>Note: See {@link com.ixvatro.efa.ticketing.TicketingManager.PurchasedTicketsSharedResult} for further details
     * <br/>A backend that keeps no purchased tickets reports an empty list, so the load completes.
     *
     */
    public void loadPurchasedTickets(TicketingManager.PurchasedTicketsSharedResult result) throws MobileTicketingException {
        result.addResult(new ArrayList<Ticket>());
    }

    /**
     * Shutdown the ticketing backend.
     * <br/>This could be dismissing used views or closing network connections.
     */
    public void teardown() {
    }

    /**
     * Check if traffic networks are set
     */
    public boolean areTrafficNetworksSet() {
        return false;
    }

    /**
     * Check a traffic network change
     */
    public void trafficNetworkChanged(Context ctx) {

    }

    /**
     * Check if more than a single generic ticket is available
     */
    public boolean genericAvailableTicketsPresent() { return true;};

    /**
     * Find a ticket in a list of tickets
     * @param ticket Ticket to serach for
     * @return Ticket in the list, or null if not found
     */
    public Ticket findTicket(Ticket ticket) {
        // Default backends keep no lookup, so callers must handle null.
        return null;
    }

    public List<ITicketingManager.TicketActions> getTicketActions(Ticket t) {
        // Returns a fresh mutable list on each call, so callers may add to it without affecting
        // other calls.
        return new ArrayList<ITicketingManager.TicketActions>();
    }

    /**
     * Check if a ticket requires additional options for purchase
     */
    public boolean purchaseRequiresAdditionalOptions(Ticket t) {
        return false;
    }

    /**
     * Check if a ticket option is active
     * @param t Ticket the option belongs to
     * @param to Ticket option
     */
    public boolean ticketOptionActive(Ticket t, TicketOption to) {
        // Every option is enabled unless a backend restricts it.
        return true;
    }

    /**
     * Check if the ticket options are valid.
     *
     * @param ticket Current ticket
     */
    public void ticketOptionsAreValid(Ticket ticket, MobileTicketingCallback callback) {
        // By default every ticket is reported valid right away, with no customer type. Overrides
        // must call ticketOptionsVerified themselves or the caller never gets an answer.
        callback.ticketOptionsVerified(ticket, true, null);
    }

    /**
     * Load data for a {@link TicketOption} which contains generic data
     * @param currentTicket The ticket the option is being loaded for
     * @param toption The ticket option
     * @param callback The loader has to be notified of loaded data
     */
    public void loadDataForTicketOption(Context ctx, Ticket currentTicket, TicketOption toption, GenericCollectionLoaderListener callback) {

    }

    /**
     * The ticket options has been changed (e.g. area).
     *
     * @param ticket The ticket attached to the option
     */
    public void updateTicketOptions(Ticket ticket) {

    }
}

/*
 * Offers tickets whose pictures ship as drawable resources in the app. loadAvailableTickets marks
 * a ticket purchasable only when a drawable named after its UID exists, and stores that resource
 * id in a ticket extension for the details view. Purchase has no payment step: purchaseTicket
 * keeps the ticket in instance state and reports success at once. loadPurchasedTickets then
 * returns only that last ticket.
 */
package com.ixvatro.efa.ticketing.mvgvendingmachine;

import android.annotation.SuppressLint;
import android.content.Context;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MVGQRCodeTicketing extends MobileTicketing {

    /**
     * Last ticket passed to purchaseTicket. Each purchase replaces the previous one, and it stays
     * null until the first purchase.
     */
    Ticket purchasedTicket=null;

    @Override
    public boolean supportsPurchasedTicketsManagement() {
        return false;
    }

    @Override
    public boolean singleTicketPurchaseOnly() {
        return true;
    }

    @Override
    public boolean genericAvailableTicketsPresent() {
        return false;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void loadAvailableTickets(final Trip trip, final Context context, final TicketingManager.AvailableTicketsSharedResult result) {

        AvailableTicketsLoader loader=new AvailableTicketsLoader();

        loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {


            public void onTicketLoadingStarted() {
            }


            public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader) {

                for (Ticket ticket : tickets) {
                    int resID=0;
                    String uid = ticket.getUid();
                    if (uid != null) {

                        // Builds the resource name from the UID, so "Day-Pass" becomes
                        // "ticket_day_pass". Locale.ROOT keeps the lowercasing independent of the
                        // device language. getIdentifier returns 0 when no such drawable exists,
                        // and resID also stays 0 for a null UID.
                        uid = uid.replace("-", "_").toLowerCase(Locale.ROOT);
                        resID=context.getResources().getIdentifier("ticket_" + uid, "drawable", context.getPackageName());

                    }

                    // Tickets without a matching drawable are still listed and still get an
                    // extension. With id 0 they are not purchasable, and the details view shows no
                    // image for them.
                    ticket.setPurchasable(resID>0);
                    ticket.setSelectedTicketingBackend(MVGQRCodeTicketing.this.getName());

                    MVGQRCodeTicketExtension tex=new MVGQRCodeTicketExtension();
                    tex.setDrawableId(resID);
                    ticket.setTicketExtension(tex);


                }
                result.addResult(trip, tickets, true);


            }


            public void onTicketsLoadingFailed(Exception ex) {
                result.reportError(new AvailableTicketsLoadingException(ex));
            }
        });

        loader.loadTickets(context,trip);

    }

    @Override
    public void initStorageBackend(TicketingStorageManager sm) {

    }


    @Override
    public boolean purchaseRequiresAdditionalOptions(Ticket ticket) {

        final String[] ticketUIDs = new String[]{
                "SINGLE_TICKET"
        };
        // sort so we can use binary search
        Arrays.sort(ticketUIDs);
        // True only when the ticket key (not its UID) equals "SINGLE_TICKET", because binarySearch
        // returns a negative value for any key not in the array.
        return Arrays.binarySearch(ticketUIDs, ticket.getKey()) > -1;

    }

    @Override
    public void purchaseTicket(Ticket ticket, MobileTicketingCallback mobileTicketingCallback) {

        // No payment or network step: the ticket is kept for loadPurchasedTickets and success is
        // reported immediately.
        purchasedTicket=ticket;

        mobileTicketingCallback.ticketPurchased(ticket);

    }

    @Override
    public void loadPurchasedTickets(TicketingManager.PurchasedTicketsSharedResult purchasedTicketsSharedResult) throws MobileTicketingException {

        // Yields an empty list before any purchase, otherwise a one-element list.
        List<Ticket> result=new ArrayList<Ticket>();

        if (purchasedTicket!=null){
            result.add(purchasedTicket);
        }

        purchasedTicketsSharedResult.addResult(result);

    }

    @Override
    public boolean displayTicketAfterPurchase() {
        return true;
    }
}

package com.ixvatro.efa.ticketing.events;

import com.ixvatro.efa.basic.Ticket;

import java.util.List;

/**
 * Posted on the app event queue when a load round of the purchased tickets has completed.
 */
public class PurchasedTicketsLoadedAppEvent {
    List<Ticket> purchasedTickets;

    public PurchasedTicketsLoadedAppEvent(List<Ticket> purchasedTickets) {
        // The list is kept as passed, not copied.
        this.purchasedTickets = purchasedTickets;
    }

    public List<Ticket> getPurchasedTickets() {
        return purchasedTickets;
    }
}

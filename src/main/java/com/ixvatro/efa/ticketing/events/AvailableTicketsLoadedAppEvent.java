package com.ixvatro.efa.ticketing.events;

import com.ixvatro.efa.basic.Ticket;

import java.util.List;

/**
 * Posted on the app event queue when a load round of the available tickets has completed.
 */
public class AvailableTicketsLoadedAppEvent {
    List<Ticket> availableTickets;

    public AvailableTicketsLoadedAppEvent(List<Ticket> availableTickets) {
        // The list is kept as passed, not copied.
        this.availableTickets = availableTickets;
    }

    public List<Ticket> getAvailableTickets() {
        return availableTickets;
    }
}

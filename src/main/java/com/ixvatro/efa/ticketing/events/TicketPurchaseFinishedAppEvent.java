/*
 * Reports the end of a ticket purchase, carrying the ticket and an optional exception.
 */
package com.ixvatro.efa.ticketing.events;

import com.ixvatro.efa.basic.Ticket;

public class TicketPurchaseFinishedAppEvent {
	Ticket ticket;
	Exception exception;
	
	public TicketPurchaseFinishedAppEvent(Ticket ticket) {
		this.ticket = ticket;
	}

	/**
	 * The one-argument constructor leaves exception null, so a null exception means no failure was
	 * passed along with the ticket.
	 */
	public TicketPurchaseFinishedAppEvent(Ticket ticket, Exception exception) {
		this.ticket = ticket;
		this.exception = exception;
	}
	
	public Exception getException() {
		return exception;
	}
	public Ticket getTicket() {
		return ticket;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public void setTicket(Ticket ticket) {
		this.ticket = ticket;
	}

	@Override
	public String toString() {
		return "TicketPurchaseFinishedAppEvent [ticket=" + ticket
				+ ", exception=" + exception + "]";
	}
	
}

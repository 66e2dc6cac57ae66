/*
 * Describes one step of a purchase run: state is compared against the three constants, and the
 * single ticket, ticket list and exception are optional extras filled through the constructors or
 * setters.
 */
package com.ixvatro.efa.ticketing.events;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

public class TicketPurchaseProgressUpdateAppEvent {
	/**
	 * getState returns one of these codes 0, 1 or 2 when callers use them; any other int, such as
	 * the -1 field default, matches none.
	 */
	public static final int PURCHASE_STARTED = 0;
	public static final int PURCHASE_FINISHED = 1;
	public static final int PURCHASED_A_TICKET = 2;
	private MobileTicketingException exception;
	Ticket purchasedTicket;
	int state = -1;
	List<Ticket> purchasedTickets;
	
	public TicketPurchaseProgressUpdateAppEvent(int state) {
		this.state = state;
	}
	
	public TicketPurchaseProgressUpdateAppEvent(int state, List<Ticket> tickets) {
		this.state = state;
		purchasedTickets = tickets;
	}

	
	public MobileTicketingException getException() {
		return exception;
	}

	public Ticket getPurchasedTicket() {
		return purchasedTicket;
	}

	public List<Ticket> getPurchasedTickets() {
		return purchasedTickets;
	}

	public int getState() {
		return state;
	}

	public void setException(MobileTicketingException e) {
		this.exception = e;
	}

	/**
	 * Neither constructor sets the single ticket, so it stays null until this setter is called.
	 */
	public void setPurchasedTicket(Ticket ticket) {
		this.purchasedTicket = ticket;
	}

	public void setPurchasedTickets(List<Ticket> purchasedTickets) {
		this.purchasedTickets = purchasedTickets;
	}

	public void setState(int state) {
		this.state = state;
	}
}

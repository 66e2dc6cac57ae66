/*
 * Signals a failure to load purchased tickets, from a message, from any cause, or from a storage
 * exception wrapped as the cause.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class PurchasedTicketsLoadingException extends MobileTicketingException {

	public PurchasedTicketsLoadingException(String detailMessage) {
		super(detailMessage);
	}

	public PurchasedTicketsLoadingException(Throwable t) {
		super(t);
	}

	public PurchasedTicketsLoadingException(TicketingStorageException e) {
		super(e);
	}

}

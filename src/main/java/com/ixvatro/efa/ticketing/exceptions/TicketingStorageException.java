/*
 * Signals a ticket storage failure, wrapping an underlying exception or carrying a message.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class TicketingStorageException extends MobileTicketingException {

	public TicketingStorageException(Exception e) {
		super(e);
	}

	public TicketingStorageException(String msg) {
		super(msg);
	}

}

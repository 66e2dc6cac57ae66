/*
 * Purchase failure that keeps the affected ticket alongside either an HTTP request error or a
 * plain message.
 */
package com.ixvatro.efa.ticketing.exceptions;

import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.efa.basic.Ticket;

public class PurchaseTicketException extends MobileTicketingException {
	
	Ticket ticket;
	
	public PurchaseTicketException(MDVHttpRequestError error, Ticket ticket) {
		super(error);
		this.ticket = ticket;
	}

	public PurchaseTicketException(String message, Ticket ticket) {
		super(message);
		this.ticket = ticket;
	}
}

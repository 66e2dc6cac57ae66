/*
 * Wraps a MobileTicketingException as an event payload so a failure can be handed to listeners;
 * the setter can replace the exception after construction.
 */
package com.ixvatro.efa.ticketing.events;

import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

public class MobileTicketingExceptionThrownAppEvent {
	MobileTicketingException exception;
	
	public MobileTicketingExceptionThrownAppEvent(MobileTicketingException e) {
		exception = e;
	}
	
	public MobileTicketingException getException() {
		return exception;
	}

	public void setException(MobileTicketingException exception) {
		this.exception = exception;
	}
	
}

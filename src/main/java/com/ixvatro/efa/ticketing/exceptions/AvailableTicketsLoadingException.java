/*
 * Signals a failure to load the available tickets, built from an HTTP request error, a message or
 * a cause, each passed to the base class.
 */
package com.ixvatro.efa.ticketing.exceptions;

import com.ixvatro.common.util.MDVHttpRequestError;

public class AvailableTicketsLoadingException extends MobileTicketingException {

	public AvailableTicketsLoadingException(MDVHttpRequestError error) {
		super(error);
	}

	public AvailableTicketsLoadingException(String detailMessage) {
		super(detailMessage);
	}

	public AvailableTicketsLoadingException(Throwable throwable) {
		super(throwable);
	}

}

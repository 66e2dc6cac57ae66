/*
 * Base exception of the ticketing code; it can hold an HTTP request error, which then supplies the
 * message.
 */
package com.ixvatro.efa.ticketing.exceptions;

import com.ixvatro.common.util.MDVHttpRequestError;

public class MobileTicketingException extends Exception {
	
	MDVHttpRequestError requestError;
	
	public MobileTicketingException() {
		super();
	}
	
	public MobileTicketingException(MDVHttpRequestError error) {
		super();
		this.requestError = error;
	}

	public MobileTicketingException(String detailMessage) {
		super(detailMessage);
	}

	public MobileTicketingException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public MobileTicketingException(Throwable throwable) {
		super(throwable);
	}
	
	
	@Override
	public String getMessage() {
		// With a request error set, the message is its header and description joined by a newline,
		// and any superclass message is ignored; otherwise the normal Exception message is
		// returned.
		return requestError == null ? super.getMessage() : this.requestError.getHeader() + "\n" + requestError.getDescription() ;
	}

}

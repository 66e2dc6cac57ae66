/*
 * Signals rejected user credentials, with or without a message from the caller.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class IncorrectUserCredentialsException extends
		MobileTicketingException {

	public IncorrectUserCredentialsException() {
		super();
	}
	
	public IncorrectUserCredentialsException(String error) {
		super(error);
	}

	

}

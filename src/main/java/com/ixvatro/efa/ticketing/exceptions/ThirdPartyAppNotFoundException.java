/*
 * Raised when a needed external app is missing; the message is the app name.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class ThirdPartyAppNotFoundException extends MobileTicketingException {

	public ThirdPartyAppNotFoundException() {
		super();
	}

	public ThirdPartyAppNotFoundException(String appName) {
		super(appName);
	}

}

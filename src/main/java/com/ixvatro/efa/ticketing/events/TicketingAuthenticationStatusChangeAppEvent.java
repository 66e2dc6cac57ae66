/*
 * Event reporting whether the user is now logged in; the flag defaults to false.
 */
package com.ixvatro.efa.ticketing.events;

public class TicketingAuthenticationStatusChangeAppEvent {
	boolean userLoggedIn;

	public boolean isUserLoggedIn() {
		return userLoggedIn;
	}

	public void setUserLoggedIn(boolean userLoggedIn) {
		this.userLoggedIn = userLoggedIn;
	}
}

package com.ixvatro.efa.ticketing;

import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

/**
 * Every hook has an empty default, so a subclass overrides only the events it cares about.
 */
public abstract class AuthenticatorCallback {

    /**
     * Called if an exception occured during the authentication process (e.g. username/password was wrong).
     *
     * @param exception The exception that was thrown and has to be handled.
     */
    public void onExceptionThrown(MobileTicketingException exception) {
    }

    /**
     * To allow the user to enter authentication details a (override android.app.Dialog) in MobileTicketingUI has to be shown.
     */
    public void onAuthenticationProcessStarted() {
    }

    /**
     * Called if the user properly logged in.
     */
    public void onUserLoggedIn() {
    }

    /**
     * Called if the user was successfully activated.
     */
    public void onUserActivated() {
    }

    /**
     * Called if the user was successfully de-activated.
     */
    public void onUserDeactivated() {
    }

}

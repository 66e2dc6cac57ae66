package com.ixvatro.efa.ticketing;

/**
 * Base class for Authenticators.
 *
 */
public abstract class Authenticator {

    /**
     * Checks if the user is already authenticated to comunicate with the ticketing backend.
     *
     * @return true if authentication is done, false otherwise
     */
    public boolean userIsAuthenticated() {
        // Defaults to unauthenticated, so subclasses that skip overriding this are always asked to
        // log in.
        return false;
    }

    /**
     * Shows a login dialog or performs a login.
     * For each status the appropriate callback method has to be called:
     * <ul>
     * <li>The authentication process started successfully and is getting performed - call {@link AuthenticatorCallback#onAuthenticationProcessStarted()}</li>
     * <li>A fatal error occured and we cannot continue the authentication process - call {@link AuthenticatorCallback#onExceptionThrown}</li>
     * <li>The user successfully logged in via the login dialog - call {@link AuthenticatorCallback#onUserLoggedIn()}.<br>If a dialog was created, it has to be closed.</li>
     * </ul>
     */
    public void login(AuthenticatorCallback callback) {
    }

    /**
     * Activates the user if he's not yet active.
     */
    public void activateUser(AuthenticatorCallback callback) {
    }


}

/*
 * Keeps a HandyTicketDE user signed in by way of a stored UID in the shared HandyTicketDESettings
 * object. login starts activation only when no UID is stored. Activation requires a non-empty
 * MSISDN and PIN, then sends an ActivateUserRequest. On a response it stores the returned UID and
 * traffic network, saves the settings and notifies the callback. Deactivation clears the
 * credentials again, so userIsAuthenticated, which only checks for a non-empty UID, turns false.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.ticketing.Authenticator;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.ActivateUserRequest;
import com.ixvatro.efa.ticketing.exceptions.IncorrectUserCredentialsException;

public class HandyTicketDEAuthenticator extends Authenticator {

	HandyTicketDESettings settings = null;
	
	public HandyTicketDEAuthenticator(HandyTicketDESettings settings) {
		this.settings = settings;
	}
	
	@Override
	public void activateUser(final AuthenticatorCallback callback) {
		// Only emptiness is tested here; whether the credentials are correct is decided by the
		// request's response or abort.
		if (isValidMsisdn() && isValidPin()) {
			ActivateUserRequest request = new ActivateUserRequest(settings, new HttpListenerHelper() {

				@Override
				public void onAborted(HttpRequest r) {
					super.onAborted(r);
					// Any abort is reported as IncorrectUserCredentialsException carrying the
					// request's error text, whatever caused the abort.
					ActivateUserRequest request = (ActivateUserRequest) r;
					String error = request.getError();
					callback.onExceptionThrown(new IncorrectUserCredentialsException(error));
				}

				@Override
				public void onResponseReceived(HttpRequest r) {
					super.onResponseReceived(r);
					String uid = ((ActivateUserRequest) r).getUid();
					String kvpId = ((ActivateUserRequest) r).getKvpId();
					// setUserSelectedTrafficNetwork ignores a kvpId outside the configured list
					// and keeps the previous selection; save must run after both setters so the
					// new UID is persisted before onUserActivated fires.
					settings.setUid(uid);
					settings.setUserSelectedTrafficNetwork(kvpId);
					settings.save();
					callback.onUserActivated();
					
				}
			});
			// The caller is told the process started before start, so this call always comes
			// before either listener callback.
			callback.onAuthenticationProcessStarted();
			request.start();
		}
		else {
			callback.onExceptionThrown(new IncorrectUserCredentialsException());
		}
	}

	/**
	 * The user-selected traffic network is left as it is; the callback may be null and is then
	 * skipped.
	 */
	public void deactivateUser(AuthenticatorCallback callback) {
		settings.setUid("");
		settings.setPin("");
		settings.setMsisdn("");
		settings.save();
		if (callback != null)
			callback.onUserDeactivated();
	}
	
	protected boolean isValidMsisdn() {
		return settings.getMsisdn().length() > 0;
	}

	protected boolean isValidPin() {
		return settings.getPin().length() > 0;
	}
	
	protected boolean isValidUID() {
		return settings.getUid().length() > 0;
	}
	
	@Override
	public void login(AuthenticatorCallback callback) {
		// With a UID already stored, login returns without calling the callback at all.
		if (!isValidUID()) {
			activateUser(callback);
		}
	}

	@Override
	public boolean userIsAuthenticated() {
		return isValidUID();
	}
}

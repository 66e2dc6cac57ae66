package com.ixvatro.efa.ticketing.dummy;

import com.ixvatro.efa.ticketing.Authenticator;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.exceptions.IncorrectUserCredentialsException;

import java.util.Random;

/**
 * Authenticator of the dummy backend, without a server: a login answers on a background thread
 * after AsyncDummyMobileTicketing.DELAY ms and succeeds or fails at random (one in RANDOM_MAX
 * succeeds).
 */
public class AsyncDummyAuthenticator extends Authenticator {

    private final Random random = new Random();

    @Override
    public boolean userIsAuthenticated() {
        // Always true, whatever logins happened.
        return true;
    }

    @Override
    public void login(final AuthenticatorCallback callback) {
        // The callback runs on this new thread, not on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(AsyncDummyMobileTicketing.DELAY);
                } catch (InterruptedException e) {
                    // answer at once
                }
                // Succeeds with chance 1/RANDOM_MAX. For example, RANDOM_MAX 4 gives one success
                // in four.
                if (random.nextInt(AsyncDummyMobileTicketing.RANDOM_MAX) == 0) {
                    callback.onUserLoggedIn();
                } else {
                    callback.onExceptionThrown(new IncorrectUserCredentialsException());
                }
            }
        }).start();
    }
}

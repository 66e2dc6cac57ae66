package unnamed;

import android.util.Log;

class AuthRequestRunnable implements Runnable {
    final CreditCardFragment owner;
    private final String acsUrl;
    private final String requestBody;

    AuthRequestRunnable(CreditCardFragment owner, String url, String body) {
        this.owner = owner;
        acsUrl = url;
        requestBody = body;
    }

    @Override
    public void run() {
        // Note that we're on the UI thread here. It's ok to handle views etc.
        Log.d("UI thread", "I am the UI thread");
        // AsyncTask must be created and executed on the UI thread, which is why this runnable
        // starts it.
        new AuthRequestTask(this.owner).execute(acsUrl, requestBody);
    }
}

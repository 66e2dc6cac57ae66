// Stand-in for com.google.android.gms.analytics.GoogleAnalytics of Google Play services (analytics),
// which no registry here serves. Only the members the app calls; it sends and records nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public void dispatchLocalHits() {
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}

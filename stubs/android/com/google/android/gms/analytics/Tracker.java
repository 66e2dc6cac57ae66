// Stand-in for com.google.android.gms.analytics.Tracker of Google Play services (analytics),
// which no registry here serves. Only the members the app calls; hits are dropped, nothing is
// recorded or sent.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void setSessionTimeout(long sessionTimeout) {
    }

    public void send(Map<String, String> params) {
    }
}

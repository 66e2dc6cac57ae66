/*
 * Keeps the app's current state name and counts each transition between states in a map keyed
 * "from > to", which load and save persist as key=count lines in an app-private file. The single
 * lazily created instance also owns an optional Google Analytics tracker shared by a reference
 * count: startGoogleAnalytics builds it on the first call and stopGoogleAnalytics drops it when
 * the count returns to zero. While the tracker exists, changeToState sends a screen view per
 * transition.
 */
package com.ixvatro.common.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class StateManager {

    private static final String FILENAME = "stateChanges.txt";

    private static StateManager instance = null;

    public static StateManager getInstance() {
        if (instance == null) {
            instance = new StateManager();
        }
        return instance;
    }

    private String currentState;
    /**
     * Keys are "previous > next" state names; values are how many times that transition happened.
     */
    private final HashMap<String, Integer> stateChangeCount;
    /**
     * Number of startGoogleAnalytics calls not yet matched by stopGoogleAnalytics; the tracker
     * exists only while this is above zero.
     */
    private int analyticsReferenceCount = 0;
    private Tracker analyticsTracker = null;
    private boolean isGoogleAnalyticsRunning = false;
    private String uaNumber;
    private Context context;
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes, used as the tracker's session timeout and as
     * changeToState's idle gap.
     */
    private static final int SESSION_TIMEOUT = 10 * 60 * 1000;
    /**
     * Millisecond time of the last accepted change; startGoogleAnalytics resets it so the first
     * change after starting opens no new session.
     */
    private long lastStateChange;

    private StateManager() {
        currentState = "root";
        stateChangeCount = new HashMap<String, Integer>();
        lastStateChange = 0;

    }

    public void changeToState(String toState) {
        long now = System.currentTimeMillis();

        // After more than ten minutes idle with a tracker present, a new-session screen view is
        // sent and the call goes on even when toState equals the current state, so the repeat is
        // counted as "X > X".
        if (now - lastStateChange > SESSION_TIMEOUT && analyticsTracker != null) {
            analyticsTracker.setScreenName(toState);
            analyticsTracker.send(new HitBuilders.AppViewBuilder().setNewSession().build());
        } else if (toState == null || toState.equals(currentState)) {
            return;
        }
        // Set before the try block, so the idle clock restarts even if tracking or counting
        // throws.
        lastStateChange = now;

        try {
            if (analyticsTracker != null) {
                analyticsTracker.setScreenName(toState);
                analyticsTracker.send(new HitBuilders.AppViewBuilder().build());
            }

            // For example, moving from "root" to "menu" increments the count stored under "root >
            // menu".
            String key = currentState + " > " + toState;
            Integer count;
            if (!stateChangeCount.containsKey(key)) {
                count = 0;
                stateChangeCount.put(key, count);
            } else {
                count = stateChangeCount.get(key);
            }
            count++;
            stateChangeCount.put(key, count);

            currentState = toState;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dispatchLocalhits() {

        try {
            if (analyticsTracker != null) {
                GoogleAnalytics.getInstance(context).dispatchLocalHits();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isGoogleAnalyticsRunning() {
        return isGoogleAnalyticsRunning;
    }

    /**
     * Replaces the counts with the file contents; the map is cleared first, so a missing or
     * unreadable file leaves it empty.
     */
    public void load(Context context) {
        FileInputStream in = null;
        BufferedReader reader = null;
        stateChangeCount.clear();
        try {

            in = context.openFileInput(FILENAME);
            int numRead = 0;
            byte[] b = new byte[1024];
            String content = "";
            while (numRead > -1) {
                numRead = in.read(b);
                if (numRead > 0) {
                    content += new String(b, 0, numRead);
                }
            }

            // Each line must look like key=count; an empty file or a line without "=" makes
            // cols[1] throw, and the generic catch keeps only lines parsed before it.
            String[] lines = content.split("\n");
            for (String line : lines) {

                String[] cols = line.split("=");
                int count = Integer.parseInt(cols[1]);
                stateChangeCount.put(cols[0], count);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Overwrites the file with one key=count line per entry, in the map's unspecified iteration
     * order and the default charset.
     */
    public void save(Context context) {

        FileOutputStream out = null;

        try {
            out = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);

            for (String key : stateChangeCount.keySet()) {

                Integer count = stateChangeCount.get(key);

                String s = key + "=" + count + "\n";
                byte[] b = s.getBytes();
                out.write(b, 0, b.length);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Only a call made while the count is zero builds the tracker; later calls just raise the
     * count and ignore their arguments.
     */
    public void startGoogleAnalytics(String uaNumber, Context context) {

        if (analyticsReferenceCount == 0) {

            // A negative local dispatch period turns off automatic dispatching, so queued hits
            // leave only through dispatchLocalhits or stopGoogleAnalytics.
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(-1);
            analyticsTracker = GoogleAnalytics.getInstance(context).newTracker(uaNumber);
            analyticsTracker.setSessionTimeout(SESSION_TIMEOUT);

            isGoogleAnalyticsRunning = true;
            String version = (String) GlobalDataManager.getInstance().getGlobalValue("Version");

            this.uaNumber = uaNumber;
            this.context = context;
            lastStateChange = System.currentTimeMillis();
        }
        analyticsReferenceCount++;
    }

    public void stopGoogleAnalytics() {

        analyticsReferenceCount--;

        try {
            if (analyticsTracker != null) {
                if (analyticsReferenceCount <= 0) {
                    // The "&sc" parameter set to "end" marks the session as ended before the
                    // tracker is dropped.
                    analyticsTracker.send(new HitBuilders.EventBuilder().set("&sc", "end").build());
                    analyticsReferenceCount = 0;

                    isGoogleAnalyticsRunning = false;
                    analyticsTracker = null;

                }

                // Runs on every stop while a tracker exists, using the context stored by the first
                // start.
                GoogleAnalytics.getInstance(context).dispatchLocalHits();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Repeated outside the try so the count and tracker are reset even when sending or
        // dispatching throws; an unmatched stop is clamped back to 0 here.
        if (analyticsReferenceCount <= 0) {
            analyticsReferenceCount = 0;
            isGoogleAnalyticsRunning = false;
            analyticsTracker = null;
        }

    }

    public void trackEvent(String category, String action, String label, int value) {

        try {
            if (analyticsTracker != null) {

                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action)
                        .setLabel(label).setValue(value).build());
            }

        } catch (Exception e) {
            MDVLogger.e("StateManager", e.getMessage(), e);
        }

    }

}

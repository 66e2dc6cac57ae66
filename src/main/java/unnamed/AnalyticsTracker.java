/*
 * Sends screen-view hits through a single shared analytics wrapper. The first getInstance call
 * fixes the context, and later calls return that same object whatever context they pass. The
 * manifest's propertyId picks which tracker configuration is used. Trackers are created on first
 * use and cached by id.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.norlalin.htd.android.lib.R;

import java.util.HashMap;

public final class AnalyticsTracker {
    private static final String TAG = AnalyticsTracker.class.getName();

    private static AnalyticsTracker instance = null;

    private Context context = null;
    /**
     * Caches one tracker per id, so each is built only once; getTracker is synchronized around
     * this map.
     */
    private HashMap trackers = new HashMap();
    private String propertyId = "";
    
    private AnalyticsTracker (Context context) {
        this.context = context;
        
        MetaDataReader reader = new MetaDataReader(context);
        this.propertyId = reader.getStringMeta("propertyId");
        
        if (StringUtils.isEmpty(this.propertyId)) {
            Log.e(TAG, "propertyId nicht im Manifest angegeben!");
        }
    }

    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }

        return instance;
    }

    synchronized private Tracker getTracker(String id) {
        if (propertyId != null && !trackers.containsKey(id)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            
            Tracker tracker = null;

            // Only the exact values "PRODUKTIV" and "TEST" select their own configuration; any
            // other value, including an empty one, gets the developer configuration.
            if (propertyId.compareTo("PRODUKTIV") == 0) {
                tracker = analytics.newTracker(R.xml.app_tracker_produktiv);
            } else if (propertyId.compareTo("TEST") == 0) {
                tracker = analytics.newTracker(R.xml.app_tracker_test);
            } else {
                tracker = analytics.newTracker(R.xml.app_tracker_entwickler);
            }

            trackers.put(id, tracker);
        }
        
        return (Tracker) trackers.get(id);
    }
    
    public void trackScreen(String screen) {
        Tracker t = getTracker("APP_TRACKER");
        // The tracker is null only when propertyId is null and nothing is cached yet for this id.
        if (t != null) {
            t.setScreenName(screen);
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }
}

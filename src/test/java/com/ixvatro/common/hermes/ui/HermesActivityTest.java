package com.ixvatro.common.hermes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.MdvAppConfig;
import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.HermesListener.MessageHeaders;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.coords.transformation.Coordinate;
import com.ixvatro.common.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Hermes follows a trip of the tiny network, handed over as the trip details page does it: a walk
 * from Universität to Rathaus, then Tram 1 to Marktplatz. Positions come through the location
 * manager; Hermes time is set with the controller's simulation clock.
 */
@RunWith(RobolectricTestRunner.class)
public class HermesActivityTest {

    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60000;
    /**
     * Taken per test instance. All trip times and position times are offsets from it.
     */
    private final long t0 = System.currentTimeMillis();
    private HermesActivity activity;

    @After
    public void forgetTheTrip() {
        // the app's globals outlive the test: a later screen would open on this trip, whose walk
        // has no line name
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
        // The test also sets these two values, so it removes them here.
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
    }

    @Test
    public void followsTheTripFromTheWalkToTheTram() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.init(new MdvAppConfig() { });
        // German, because the expected texts in these tests are the German ones.
        I18n.setLanguage("de");
        GlobalDataManager.getInstance().setContext(context);
        ProfileManager.getInstance(context);
        // earlier tests in this JVM leave location and heartbeat listeners on the app's singletons
        GlobalDataManager.getInstance().removeLocationListeners();
        MainLoop.getInstance().stopLoop();
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The positions sent by at() come from the GPS provider, so that provider is switched on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Map coordinates in MRCV metres. The walk runs 400 m east and 600 m south, from 0 to 7
        // min. The tram leaves Rathaus at 8 min and reaches Marktplatz, 500 m east and 300 m
        // north, at 11 min.
        Odv universitaet = stop("Universität", 1719205, 6047841, t0);
        Odv rathaus = stop("Rathaus", 1719605, 6047241, t0 + 7 * MIN);
        // Rathaus again, at the same place. Arriving at 7 and leaving at 8 leaves one minute to
        // change.
        Odv rathausTram = stop("Rathaus", 1719605, 6047241, t0 + 8 * MIN);
        Odv marktplatz = stop("Marktplatz", 1720105, 6047541, t0 + 11 * MIN);
        Trip trip = new Trip();
        trip.addPartialTrip(leg(100, universitaet, rathaus));
        PartialTrip tram = leg(4, rathausTram, marktplatz);
        tram.setLineName("1");
        tram.setLongLineName("Tram 1");
        tram.setTowardsText("Stadtpark");
        trip.addPartialTrip(tram);
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
        GlobalDataManager.getInstance().saveGlobalValue("Origin", universitaet);
        GlobalDataManager.getInstance().saveGlobalValue("Destination", marktplatz);
        // Zero, stored as a Long.
        GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0L);

        // When HermesActivity binds HERMESService, Robolectric hands it this binder of a real
        // service instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, HERMESService.class),
                Robolectric.setupService(HERMESService.class).onBind(null));
        activity = Robolectric.buildActivity(HermesActivity.class).setup().get();
        // Restarts the loop stopped above, now that the activity exists.
        MainLoop.getInstance().revive();
        // At Universität at the trip's start time.
        at(locations, 1719205, 6047841, t0);
        // after 10 s the welcome view gives way to the walk
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shows(HermesWalkITView.class);

        // Halfway along the walk at 3 min, then at Rathaus at 6 min, one minute before the planned
        // arrival.
        at(locations, 1719405, 6047541, t0 + 3 * MIN);
        at(locations, 1719605, 6047241, t0 + 6 * MIN);
        shows(HermesPublicTransportView.class);

        // boarding schedules the check whether the user is in the tram, due 2 min later
        at(locations, 1719615, 6047247, t0 + 8 * MIN);
        shows(HermesExitVehicleView.class);
        // Along the tram line at 9.5 min and 10 min 10 s. 1719855/6047391 lies halfway: 250 of the
        // 500 m east and 150 of the 300 m north.
        at(locations, 1719855, 6047391, t0 + 9 * MIN + 30000);
        at(locations, 1719870, 6047400, t0 + 10 * MIN + 10000);
        // At Marktplatz at the tram's arrival time.
        at(locations, 1720105, 6047541, t0 + 11 * MIN);
        shows(HermesDestinationView.class);
    }

    @Test
    public void anOffTrackWarningOnceHiddenStaysHiddenWhenTheWalkIsExpandedAgain() {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.init(new MdvAppConfig() { });
        I18n.setLanguage("de");
        GlobalDataManager.getInstance().setContext(context);
        ProfileManager.getInstance(context);
        Odv universitaet = stop("Universität", 1719205, 6047841, t0);
        Odv rathaus = stop("Rathaus", 1719605, 6047241, t0 + 7 * MIN);
        HermesWalkITView walk = new HermesWalkITView(context,
                new HermesTripEvent(new TripEvent(rathaus, TripEvent.Action.WALK_ARRIVE)));
        // The displayed route is the walk's straight line from Universität to Rathaus.
        walk.setDisplayedPartialTrip(null, leg(100, universitaet, rathaus).getRoute());
        try {
            walk.setExpanded(true);
            walk.showWarning(MessageHeaders.STATUS_OFF_TRACK);
            walk.hideWarning(MessageHeaders.STATUS_OFF_TRACK);
            // the controller expands the current view again when it becomes current
            walk.setExpanded(true);

            // Null means no visible text view holds the off-track text.
            assertNull(shownWarning(walk));
        } finally {
            // Pauses every map surface the view added, whether or not the assertion held.
            for (int i = 0; i < walk.containerLayout.getChildCount(); i++) {
                if (walk.containerLayout.getChildAt(i) instanceof MapSurfaceView) {
                    ((MapSurfaceView) walk.containerLayout.getChildAt(i)).pauseDrawing();
                }
            }
        }
    }

    /** The text of the warning banner the view shows, or null without one. */
    private static String shownWarning(HermesWalkITView walk) {
        // Matched by the string resource's text, so other visible text views don't count as a
        // warning.
        String offTrack = walk.getContext().getString(R.string.hermes_off_track);
        for (int i = 0; i < walk.containerLayout.getChildCount(); i++) {
            View child = walk.containerLayout.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE
                    && offTrack.equals(((TextView) child).getText().toString())) {
                return offTrack;
            }
        }
        return null;
    }

    @Test
    public void aWaitOfWholeHoursShowsTheHoursNotNow() {
        AppConfig.init(new MdvAppConfig() { });
        I18n.setLanguage("de");
        // a tram two hours ahead, as the Hermes views show the time left
        assertEquals("in 2 h " + I18n.get("and") + " 0 min", DateTimeHelper.getDurationStringLong(t0, t0 + 120 * MIN, true));
    }

    private static Odv stop(String name, double x, double y, long time) {
        Odv stop = new Odv(x, y);
        stop.setType(Odv.TYPE_ODV_STOP);
        stop.setName(name);
        // Real and planned times are equal, so the trip runs without delay.
        stop.setRealTime(time);
        stop.setPlannedTime(time);
        return stop;
    }

    private static PartialTrip leg(int mot, Odv from, Odv to) {
        PartialTrip leg = new PartialTrip();
        leg.setMot(mot);
        leg.setOrigin(from);
        leg.setDestination(to);
        Route route = new Route();
        // Two points only: the route is the straight line between the leg's ends.
        route.addPoint((float) from.getCoordX(), (float) from.getCoordY());
        route.addPoint((float) to.getCoordX(), (float) to.getCoordY());
        leg.setRoute(route);
        return leg;
    }

    /** A GPS fix at the given map point while Hermes' clock shows the given time. */
    private void at(LocationManager locations, double x, double y, long time) {
        // Hermes' clock is set before the position arrives, so Hermes judges the position at this
        // time.
        activity.controller.hermesControl.setHermesTime(0, time);
        // The map points are in MRCV metres; a Location takes WGS84 degrees.
        Coordinate wgs = new CoordinateTransformer("MRCV", "WGS84[DD.ddddd]").transformCoordinate(new Coordinate(x, y));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(wgs.getX());
        fix.setLatitude(wgs.getY());
        fix.setAccuracy(5);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // the heartbeat hands the fix to the Hermes thread every 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Waits for the Hermes thread until the screen shows the given view expanded. */
    private void shows(Class<?> view) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s. Idling lets the Hermes thread's updates reach
        // the views.
        for (int i = 0; i < 100 && shown() != view; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(view, shown());
    }

    /** The kind of view that the screen shows expanded. */
    private Class<?> shown() {
        ViewGroup views = (ViewGroup) activity.findViewById(R.id.scrollview_content);
        for (int i = 0; i < views.getChildCount(); i++) {
            // Every child of scrollview_content must be a HermesBasicView, or this cast fails.
            if (((HermesBasicView) views.getChildAt(i)).isExpanded()) {
                return views.getChildAt(i).getClass();
            }
        }
        return null;
    }
}

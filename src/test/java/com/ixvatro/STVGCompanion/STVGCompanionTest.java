/*
 * Robolectric tests of the STVG app's screens, widget and lists, driven through helpers from
 * testsupport.Screens that launch the app, plan trips, simulate fixes and poll the window's text.
 * Tests that need answers from backends call replacement.StubServers.start() before launching
 * anything. AppConfig, GlobalDataManager, ProfileManager and TicketingManager are process-wide
 * singletons that outlive a test. Tests therefore re-init AppConfig with STVGAppConfig where
 * another app's configuration could remain, and restore the profile, ticketing backends, global
 * values and position listeners in finally blocks.
 */
package com.ixvatro.STVGCompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.atEight;
import static testsupport.Screens.find;
import static testsupport.Screens.fix;
import static testsupport.Screens.gps;
import static testsupport.Screens.heldBackServer;
import static testsupport.Screens.launchSTVG;
import static testsupport.Screens.pick;
import static testsupport.Screens.tripAtEight;
import static testsupport.Screens.waitFor;
import static testsupport.Screens.waitForMessageInBar;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.map3d.Map3DActivity;
import com.ixvatro.common.ui.views.DateTimeActionBarView;
import com.ixvatro.common.ui.views.widget.DeparturesWidget;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ui.views.departure.DepartureList;
import com.ixvatro.efa.ui.views.departure.DepartureListSpec;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.template.DisruptionList;
import com.ixvatro.template.GISMap;
import com.ixvatro.template.MainActivity;
import com.ixvatro.template.Settings;
import com.ixvatro.template.tabs.MapGL;

import com.ixvatro.common.util.AppConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadow.api.Shadow;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every test runs with the RealTabs shadows for the tab activity, host and spec, and with
 * WidgetHost so that widget updates reach the widget's views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class,
        STVGCompanionTest.WidgetHost.class})
public class STVGCompanionTest {

    /**
     * Robolectric drops updates addressed to a widget provider; like a home screen, this one hands
     * them to the provider's widgets, on the main thread.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Replaces the provider-addressed update: it resolves the provider's widget ids and
         * applies the views to them in a task posted to the main looper, so the views change only
         * when a test idles that looper.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // The ids are read at call time, so a widget created after this call misses this
            // update.
            int[] ids = getAppWidgetIds(provider);
            // The id-array overload is the inherited ShadowAppWidgetManager one, which does apply
            // the views to each listed widget.
            new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(ids, views));
        }
    }

    @Test
    public void eachTabOpens() {
        // For each of the four tags, the tab is shown, posted work is run, and the current tag,
        // the content's attachment and its non-empty children are checked; the tag is the
        // assertion message.
        MainActivity activity = launchSTVG();
        for (String tag : new String[]{"trips", "map", "disruptions", "departures"}) {
            activity.showTab(tag);
            // Idling runs work the tab switch posted, so the checks see the built content.
            shadowOf(Looper.getMainLooper()).idle();
            View content = activity.getTabHost().getCurrentView();
            assertEquals(tag, activity.getTabHost().getCurrentTabTag());
            assertNotNull(tag, content.getParent());
            assertTrue(tag, ((ViewGroup) content).getChildCount() > 0);
        }
    }

    @Test
    public void theGLMapTabKeepsItsZoomButtonsAndCopyrightOverTheMap() {
        MainActivity activity = launchSTVG();
        ViewGroup tab = new LinearLayout(activity);
        activity.getLayoutInflater().inflate(R.layout.tab_map, tab);
        new MapGL().onCreateAsTab(activity, tab, null);
        ViewGroup frame = tab.findViewById(R.id.map_frame);
        assertNotNull(frame.findViewById(R.id.zoom_in_button));
        assertNotNull(frame.findViewById(R.id.zoom_out_button));
        assertNotNull(frame.findViewById(R.id.map_copyright));
    }

    @Test
    public void theMessageOfTheDayIsAskedForWithoutHoldingUpTheScreenAndThenShown() throws Exception {
        // The message's server answers only once the screen is up (or after 5 s).
        CountDownLatch screenUp = new CountDownLatch(1);
        // Read after setup to tell whether the server had answered; it is false while the latch is
        // still held, unless the 5 s have passed.
        AtomicBoolean answered = new AtomicBoolean();
        HttpServer server = heldBackServer(screenUp, answered);
        // The server listens on an ephemeral port, so the URL is built from the port it got.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/motd.html";
        try {
            STVGStartupScreen launcher = Robolectric.buildActivity(STVGStartupScreen.class).setup().get();
            // The URL is keyed by the client_language string, so this locale's message is asked
            // for; it is set before the main screen is built.
            AppConfig.getInstance().MessageOfTheDayUrl.put(launcher.getString(R.string.client_language), url);
            // The main screen is built from the intent the launcher started, as on a real start.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(launcher).getNextStartedActivity()).setup().get();
            // Setup has already returned here while the server still holds its answer, so the
            // screen did not wait for it.
            assertFalse("the screen waited for the message of the day", answered.get());
            screenUp.countDown();
            assertNotNull(waitForMessageInBar(activity, url).getParent());
        } finally {
            // Counting down again releases the held answer if the test failed before the first
            // countdown; at zero the call has no effect.
            screenUp.countDown();
            server.stop(0);
            // Removes the entry holding this URL so a later test does not ask a stopped server.
            AppConfig.getInstance().MessageOfTheDayUrl.values().remove(url);
            // The probe turns redirects off for the whole process.
            HttpURLConnection.setFollowRedirects(true);
        }
    }

    @Test
    public void aClosedMainScreenNoLongerListensForTheMemoryCard() {
        // The launcher runs first so that its started intent builds the main screen; the main
        // screen then goes through the whole lifecycle to destroy.
        STVGStartupScreen launcher = Robolectric.buildActivity(STVGStartupScreen.class).setup().get();
        Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity())
                .setup().pause().stop().destroy();
        assertNoReceiverOf(MainActivity.class);
    }

    @Test
    public void aClosedGISMapNoLongerListensForTheMemoryCard() {
        // The GIS map reads the process-wide configuration, which an earlier test may have set for
        // another app.
        AppConfig.init(new STVGAppConfig());
        Robolectric.buildActivity(GISMap.class).setup().pause().stop().destroy();
        assertNoReceiverOf(GISMap.class);
    }

    @Test
    public void aClosed3DMapNoLongerListensForTheMemoryCard() {
        AppConfig.init(new STVGAppConfig());
        Robolectric.buildActivity(Map3DActivity.class).setup().pause().stop().destroy();
        assertNoReceiverOf(Map3DActivity.class);
    }

    /** Robolectric's GL surface has no GL thread; this one tells whether the screen paused it. */
    @Implements(GLSurfaceView.class)
    public static class PausedSurface extends ShadowGLSurfaceView {
        /**
         * Set by the screen's pause and cleared by its resume; read directly by the test.
         */
        boolean paused;

        @Implementation
        protected void onPause() {
            paused = true;
        }

        @Implementation
        protected void onResume() {
            paused = false;
        }
    }

    @Test
    @Config(shadows = PausedSurface.class)
    public void the3DMapStopsDrawingWhilePausedAndDrawsAgainOnResume() {
        // As for the GIS map, the 3D map reads this app's configuration.
        AppConfig.init(new STVGAppConfig());
        // A device with OpenGL ES 2.0, on which the map draws.
        ConfigurationInfo es2 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 is ES 2.0.
        es2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(es2);
        ActivityController<Map3DActivity> map = Robolectric.buildActivity(Map3DActivity.class).setup();
        // Shadow.extract returns the PausedSurface attached to the map view, since this test's
        // config adds that shadow.
        PausedSurface surface = Shadow.extract(map.get().findViewById(R.id.map));
        map.pause();
        assertTrue(surface.paused);
        map.resume();
        assertFalse(surface.paused);
        // Runs the rest of the lifecycle so the screen does not stay open for later tests.
        map.pause().stop().destroy();
    }

    /** Fails if a receiver that the screen's class declares is still registered. */
    private static void assertNoReceiverOf(Class<?> screen) {
        // Only receivers declared as inner or anonymous classes of the screen are caught: a
        // top-level receiver's enclosing class is null, which is never the screen.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertNotSame(screen, receiver.getBroadcastReceiver().getClass().getEnclosingClass());
        }
    }

    @Test
    public void widgetShowsDeparturesOfNearestStop() throws Exception {
        // The widget's departures come from the local servers started here.
        replacement.StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Creates the widget with the container layout and returns its id, used below to fetch its
        // views.
        int id = shadowOf(widgets).createWidget(STVGDeparturesWidget.class, R.layout.widget_departures_container);
        // The widget's process holds this app's configuration, not the one an earlier test left.
        AppConfig.init(new STVGAppConfig());
        // The update service is created before the tap.
        Robolectric.buildService(STVGDeparturesWidget.STVGUpdateService.class).create();
        // A fresh fix about 45 m from Rathaus (MRCV 1719605, 6047241).
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(15.44779);
        here.setLatitude(47.06524);
        // The fix's time is now, so the app takes it as a current position.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        // The tap is delivered straight to a fresh provider instance, as the widget's tap intent
        // would be.
        new STVGDeparturesWidget().onReceive(app, new Intent(app, STVGDeparturesWidget.class)
                .setAction(DeparturesWidget.userTapAction));
        TextView origin = null;
        TextView first = null;
        // Polls for up to 30 s, every 100 ms, idling the main looper each round so WidgetHost's
        // posted updates are applied, until the origin and a non-empty first row exist.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = shadowOf(widgets).getViewFor(id);
            origin = view.findViewById(R.id.widget_departures_origin);
            first = view.findViewById(R.id.widget_departures_first_row_txt);
            if (origin != null && first != null && first.getText().length() > 0) {
                break;
            }
        }
        assertEquals("Rathaus", origin.getText().toString());
        // The first row holds an arrow, as between a line and its direction.
        assertTrue(first.getText().toString(), first.getText().toString().contains("\u2192"));
    }

    @Test
    public void tripsTabFindsTramOneAndOpensIt() throws Exception {
        replacement.StubServers.start();
        MainActivity activity = launchSTVG();
        View root = activity.getWindow().getDecorView();
        // Plans Hauptbahnhof to Stadtpark at eight; the wait below is for the row departing 08:00
        // and arriving 08:09.
        tripAtEight(activity, "Hauptbahnhof", "Stadtpark");
        waitFor(root, "08:00\n08:09");
        TripView trip = find(root, TripView.class);
        // The first partial trip of the found trip is Tram 1.
        assertEquals("Tram 1", trip.getTrip().getPartialTrip(0).getLine().getName());
        trip.performClick();
        // The details page shows the direction Stadtpark, with the label and name on separate
        // lines.
        String details = waitFor(root, "Richtung\nStadtpark");
        assertTrue(details, details.contains("Richtung\nStadtpark"));
    }

    @Test
    public void disruptionsTabShowsNotesOfTramOneAndBusThirty() throws Exception {
        replacement.StubServers.start();
        MainActivity activity = launchSTVG();
        View root = activity.getWindow().getDecorView();
        // The fifth tab button opens the disruptions list; its count text appears once the lines
        // are loaded.
        activity.findViewById(R.id.tab_button_5).performClick();
        waitFor(root, "1 Störungen");
        ListView lines = find(root, ListView.class);
        StringBuilder notes = new StringBuilder();
        // The rows are the lines 1, 2 and 30; scroll to a row and tap it.
        for (int row : new int[]{0, 2}) {
            // setSelection scrolls the row into view, and the wait confirms its line number is
            // shown.
            lines.setSelection(row);
            waitFor(root, row == 0 ? "1\n" : "30\n");
            // ListView children are only the visible rows, so the row's child index is its
            // position minus the first visible one.
            lines.getChildAt(row - lines.getFirstVisiblePosition()).performClick();
            waitFor(root, "");
            // The tap starts DisruptionList; it is built from that intent, and the notes are the
            // HTML its web view was loaded with.
            DisruptionList list = Robolectric.buildActivity(DisruptionList.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            notes.append(shadowOf(find(list.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data);
        }
        assertTrue(notes.toString(), notes.indexOf("Bauarbeiten am Marktplatz") >= 0);
        assertTrue(notes.toString(), notes.indexOf("Haltestelle Nordfriedhof verlegt") >= 0);
    }

    @Test
    public void withoutTramsOnlyBusThirtyLeavesAndTheWalkToItsStopIsShown() throws Exception {
        replacement.StubServers.start();
        // The helper's location manager, whose fixes the app reads once the page opens.
        LocationManager locations = gps(RuntimeEnvironment.getApplication());
        // 23 m north of Hauptbahnhof
        Location here = fix(15.44208, 47.06740);
        // An earlier test's origin: the departures would be its own, with no walk to their stop.
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        MainActivity activity = launchSTVG();
        // Earlier tests' position listeners would keep the data manager from asking this test's
        // location manager.
        GlobalDataManager.getInstance().stopLocationListeners();
        activity.showTab("departures");
        View root = activity.getWindow().getDecorView();
        SharedPreferences profile = ProfileManager.getInstance().getEfaPreferences();
        // A copy of every profile value, written back in the finally block.
        Map<String, ?> saved = new HashMap<>(profile.getAll());
        // The ticketing manager is made once per test run, maybe under another app's
        // configuration: the settings list this app's backends, none.
        TicketingManager manager = (TicketingManager) TicketingManager.getInstance();
        List<TicketingManager.TicketingBackend> backends = manager.getTicketingBackends();
        manager.setTicketingBackends(new TicketingManager() { }.getTicketingBackends());
        try {
            // Einstellungen: untick Straßenbahn, and leave.
            shadowOf((Activity) activity).clickMenuItem(103);
            ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class,
                    shadowOf((Activity) activity).getNextStartedActivity()).setup();
            ListView options = settings.get().getListView();
            // Looks for the row whose item is the exclMOT_4 preference itself and clicks it,
            // unticking the tram option.
            for (int i = 0; i < options.getCount(); i++) {
                if (options.getItemAtPosition(i) == settings.get().findPreference("exclMOT_4")) {
                    options.performItemClick(null, i, i);
                }
            }
            // Leaving the settings screen before the departures are asked for.
            settings.pause().stop().destroy();
            // Monday 14 December 2026, 08:00, when Bus 30 runs.
            find(root, DateTimeActionBarView.class).performClick();
            // Sets the picker to Monday 14 December 2026 at 08:00.
            atEight(2026, Calendar.DECEMBER, 14);
            // The departures page asks for a fix as it opens, so a fresh one is sent after the
            // date is set.
            located(locations, here);
            String departures = waitFor(root, "08:20\n30\n");
            assertTrue(departures, departures.contains("08:20\n30\nRichtung\nNordfriedhof"));
            // No departure towards Stadtpark, which is Tram 1's direction, so the trams are left
            // out.
            assertFalse(departures, departures.contains("Stadtpark"));
            find(root, DepartureView.class).performClick();
            // Chooses the walk to the stop from the departure's menu.
            pick((AlertDialog) ShadowDialog.getLatestDialog(), "Fu\u00dfweg zur Haltestelle");
            // The walk's page asks for a position again, so a second fresh fix is sent.
            located(locations, here);
            String walk = waitFor(root, "Ziel erreicht");
            // The walk takes one minute and leads to Hauptbahnhof.
            assertTrue(walk, walk.contains("(1 Min.)") && walk.contains("Zu Fu\u00df gehen\n\nHauptbahnhof,"));
        } finally {
            // The profile, the backends and no position listeners, as before; no later page starts
            // at this test's time or stop.
            SharedPreferences.Editor back = profile.edit().clear();
            saved.forEach((key, value) -> {
                // The profile's values are taken to be integers, booleans or strings; each is
                // restored with the matching putter.
                if (value instanceof Integer) {
                    back.putInt(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    back.putBoolean(key, (Boolean) value);
                } else {
                    back.putString(key, (String) value);
                }
            });
            // commit writes synchronously, so the profile manager rereads the restored values
            // below.
            back.commit();
            ProfileManager.getInstance().resetCurrentPreferences();
            manager.setTicketingBackends(backends);
            GlobalDataManager.getInstance().removeGlobalValue("DateTime");
            GlobalDataManager.getInstance().removeGlobalValue("Destination");
            GlobalDataManager.getInstance().stopLocationListeners();
        }
    }

    @Test
    public void nowChosenAfterAnotherTimeStaysNow() {
        MainActivity activity = launchSTVG();
        // The second tab button opens the trips page, whose action bar has the date and time view.
        activity.findViewById(R.id.tab_button_2).performClick();
        Calendar now = Calendar.getInstance();
        try {
            // Another hour and minute first, then Now: the trips follow the clock (-1), no fixed time.
            find(activity.getWindow().getDecorView(), DateTimeActionBarView.class).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TimePicker time = dialog.findViewById(R.id.time_picker);
            // The picked time differs from now and wraps: at 23:58 it becomes 01:05, as (23 + 2) %
            // 24 = 1 and (58 + 7) % 60 = 5.
            time.setHour((now.get(Calendar.HOUR_OF_DAY) + 2) % 24);
            time.setMinute((now.get(Calendar.MINUTE) + 7) % 60);
            // Now after another time must win: OK then stores -1, meaning follow the clock, not
            // the picked time.
            dialog.findViewById(R.id.now_button).performClick();
            dialog.findViewById(R.id.ok_button).performClick();
            assertEquals(-1L, GlobalDataManager.getInstance().getGlobalValue("DateTime"));
        } finally {
            GlobalDataManager.getInstance().removeGlobalValue("DateTime");
        }
    }

    /** A fresh fix at the place; the app asks for one as a page opens. */
    private static void located(LocationManager locations, Location here) {
        // Idling first lets pages that open register their listeners, so the fix reaches them.
        shadowOf(Looper.getMainLooper()).idle();
        // A new time on each call keeps the reused Location fresh.
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
    }

    @Test
    public void theNextStopsOfADepartureFollowItAndOutlastFoldingTheList() {
        // The departure list's styles and views come from this app's configuration.
        AppConfig.init(new STVGAppConfig());
        // The spec the departure board gives each stop's list.
        DepartureListSpec spec = new DepartureListSpec();
        spec.departureViewStyle = R.style.EfaView;
        spec.headerButtonID = R.id.departure_list_header_icon;
        spec.headerLabelID = R.id.departure_list_header_label;
        spec.headerViewID = R.layout.departure_list_header;
        spec.departureHeaderStyle = R.style.EfaHeaderView;
        spec.maximizedIconID = R.drawable.expander_ic_maximized;
        spec.minimizedIconID = R.drawable.expander_ic_minimized;
        spec.statusIconID = R.id.status_image;
        // The list lives in a plain activity; no board or adapter takes part.
        DepartureList list = new DepartureList(Robolectric.buildActivity(Activity.class).setup().get(), spec, null);
        Departure tram = new Departure();
        Line one = new Line();
        one.setName("1");
        tram.setLine(one);
        // The departure leaves in 10 minutes (600000 ms), its next stops 3 minutes later (180000
        // ms).
        long soon = System.currentTimeMillis() + 600000;
        tram.getDeparturePoint().setPlannedTime(soon);
        tram.getDeparturePoint().setRealTime(soon);
        for (String name : new String[]{"Jakominiplatz", "Stadtpark"}) {
            Odv stop = new Odv();
            stop.setName(name);
            stop.setPlannedTime(soon + 180000);
            tram.getNextStops().add(stop);
        }
        list.addDeparture(tram);

        // Shows the next stops, then folds and unfolds the list; the stops must come back after
        // unfolding.
        list.showNextStopsForDeparture(tram);
        list.toggleMinimized();
        list.toggleMinimized();
        // header, spacer, the tram, then its two next stops
        assertEquals(5, list.getChildCount());
        assertSame(tram, ((DepartureView) list.getChildAt(2)).getDeparture());
        // Each next stop is shown as a DepartureView whose departure point is that stop, so child
        // 4 is Stadtpark.
        assertEquals("Stadtpark", ((DepartureView) list.getChildAt(4)).getDeparture().getDeparturePoint().getName());

        // Hiding removes both stop rows, leaving header, spacer and the tram.
        list.hideNextStopsForDeparture(tram);
        assertEquals(3, list.getChildCount());
        assertSame(tram, ((DepartureView) list.getChildAt(2)).getDeparture());
    }
}

/*
 * Robolectric tests that drive the launcher's disruption pages and stop maps through the
 * MdvScreens helpers (open, find, tap, choose, pick) against the replacement servers, each
 * starting on Monday morning through start(). Screens that the launcher only asks Android to
 * start, such as a provider's notes or the report form, are built here from the intent the shadow
 * recorded and then driven directly. Web pages are checked by fetching the URL the WebView was
 * last given, since the test reads the HTML itself. After each test, withdrawTheReports clears
 * both the community server's reports and the "Reports" global value, so the next test's pages
 * start without them.
 */
package com.ixvatro.MdvCompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.disruption.ProviderDisruptionView;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.template.CreateDisruptionReport;
import com.ixvatro.template.tabs.DisruptionScreen2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import testsupport.MdvScreens;

/**
 * The disruption pages and the stop maps, each run from the launcher against the replacement
 * servers, on the next Monday at 08:00 chosen in the app's date-time dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DisruptionPagesTest extends MdvScreens {

    @Before
    public void start() throws Exception {
        startOnMondayMorning();
    }

    @After
    public void withdrawTheReports() {
        // the report sent and the reports fetched: the next tests' disruption pages would list them
        replacement.efa.Community.withdrawReports();
        // The global value holds the last fetched report list; reportOfACancelledTram waits for it
        // to turn non-null, so a list left here would end that wait at once.
        GlobalDataManager.getInstance().removeGlobalValue("Reports");
    }

    @Test
    public void providersListTheirNotes() throws Exception {
        open(R.string.page_disruption_providers);
        // Only a presence check: the bus provider must be listed, but it is not tapped.
        find(this::page, "the bus provider", v -> v instanceof ProviderDisruptionView
                && ((ProviderDisruptionView) v).getProvider().getName().equals("Regiobus Beispielstadt"));
        // Tapping records an intent for DisruptionScreen2 instead of starting it, so the screen is
        // built from that intent below.
        tap(find(this::page, "the tram provider", v -> v instanceof ProviderDisruptionView
                && ((ProviderDisruptionView) v).getProvider().getName().equals("Stadtwerke Beispielstadt")));
        // The provider's note names Tram 1 and Tram 2.
        ActivityController<DisruptionScreen2> notes = Robolectric.buildActivity(DisruptionScreen2.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        find(notes.get().getWindow()::getDecorView, "Tram 1", text("1"));
        find(notes.get().getWindow()::getDecorView, "Tram 2", text("2"));
        // left, as the back key leaves it: the provider chosen stays selected until then
        notes.pause().stop().destroy();
    }

    @Test
    public void reportOfACancelledTram() throws Exception {
        // Per the setLatitude calls below, fix takes longitude first and latitude second.
        LocationManager locations = gps(activity);
        // At Hauptbahnhof.
        Location here = fix(15.44208, 47.06726);
        open(R.string.page_disruption_providers);
        // Earlier tests in this JVM leave their position listeners in the data manager, which then
        // asks this test's location manager for no fixes.
        GlobalDataManager.getInstance().stopLocationListeners();
        // the page's "New" item
        shadowOf(activity).clickMenuItem(1);
        ActivityController<CreateDisruptionReport> report = Robolectric.buildActivity(CreateDisruptionReport.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        Button where = report.get().findViewById(R.id.create_disruption_location_button);
        // At most 100 rounds of 200 ms idled looper time plus a 100 ms real sleep; the loop ends
        // as soon as the location button reads the stop name.
        for (int i = 0; i < 100 && !where.getText().toString().equals("Hauptbahnhof"); i++) {
            // A few metres to and fro, so that each fix counts as a move.
            here.setLatitude(47.06726 + i % 2 * 0.00004);
            here.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(here);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        // The button shows the stop name only after the report screen has matched a fix to a stop.
        assertEquals("Hauptbahnhof", where.getText().toString());
        report.get().findViewById(R.id.create_disruption_disruption_type_button).performClick();
        // Chooses the cancellation type; the stored report's content is then checked for
        // "CANCELED".
        pick(ShadowAlertDialog.getLatestAlertDialog(), "F\u00e4llt aus");
        report.get().findViewById(R.id.create_disruption_submit_button).performClick();
        // A finishing report screen is taken as the report having been submitted.
        for (int i = 0; i < 100 && !report.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        assertTrue("report not sent", report.get().isFinishing());
        // The page's refresh asks the community server for its reports.
        GlobalDataManager.getInstance().removeGlobalValue("Reports");
        shadowOf(activity).clickMenuItem(2);
        for (int i = 0; i < 100 && GlobalDataManager.getInstance().getGlobalValue("Reports") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        ArrayList<String> kindsStored = new ArrayList<String>();
        for (Report r : (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports")) {
            kindsStored.add(r.getContent());
        }
        assertTrue(kindsStored.toString(), kindsStored.contains("CANCELED"));
    }

    @Test
    public void externalDisruptionsPageShowsTheNotes() throws Exception {
        open(R.string.page_disruptions_external);
        WebView web = (WebView) find(this::page, "a web view", v -> v instanceof WebView);
        // The shadow records the URL but does not load it, so the HTML is read here with fetch.
        String html = fetch(shadowOf(web).getLastLoadedUrl());
        assertTrue(html, html.contains("Bauarbeiten am Marktplatz") && html.contains("Haltestelle Nordfriedhof verlegt"));
    }

    @Test
    public void stopMapFromTheTripDetails() throws Exception {
        open(R.string.page_trips);
        choose(R.id.origin_input, "Hauptb", "Hauptbahnhof");
        choose(R.id.destination_input, "Stadtp", "Stadtpark");
        tap(find("08:00"));
        find(this::page, "the trip details", text("Ziel erreicht"));
        tap(find(this::page, "the start at Hauptbahnhof", v -> v instanceof TripEventView
                && "Hauptbahnhof".equals(((TripEventView) v).getTripEvent().getLocationText())));
        pick(ShadowAlertDialog.getLatestAlertDialog(), "Umgebungsplan laden");
        // Lets the dialog's choice run before the page is searched for its web view.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) find(this::page, "a web view", v -> v instanceof WebView);
        String html = fetch(shadowOf(web).getLastLoadedUrl());
        // Tram 1 and Bus 30 leave Hauptbahnhof towards Rathaus and Universität.
        assertTrue(html, html.contains("Umgebungsplan Hauptbahnhof") && html.contains("Rathaus (Tram 1)"));
    }

    /**
     * Reads the whole response body as UTF-8; try-with-resources closes the stream even when
     * reading fails.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

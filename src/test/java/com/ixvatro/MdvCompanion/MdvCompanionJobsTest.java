package com.ixvatro.MdvCompanion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.ui.HermesBasicView;
import com.ixvatro.common.hermes.ui.HermesPublicTransportView;
import com.ixvatro.common.hermes.ui.HermesWelcomeView;
import com.ixvatro.template.DisruptionList;
import com.ixvatro.template.TicketListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import testsupport.MdvScreens;

/**
 * The user's jobs, each run from the launcher through the pages' own views against the
 * replacement servers and the offline data, on the next Monday at 08:00 chosen in the
 * app's date-time dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MdvCompanionJobsTest extends MdvScreens {

    @Before
    public void start() throws Exception {
        startOnMondayMorning();
    }

    @Test
    public void tripFromHauptbahnhofToStadtpark() throws Exception {
        open(R.string.page_trips);
        choose(R.id.origin_input, "Hauptb", "Hauptbahnhof");
        choose(R.id.destination_input, "Stadtp", "Stadtpark");
        // Tram 1 every 15 minutes, 9 minutes to Stadtpark.
        find("(9 Min.)");
        tap(find("08:00"));
        find("Ziel erreicht");
    }

    @Test
    public void hermesStartsFromTheTripDetails() throws Exception {
        tripFromHauptbahnhofToStadtpark();
        gps(activity);
        // Robolectric binds a service only to a binder it is given.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, HERMESService.class), Robolectric.setupService(HERMESService.class).onBind(null));
        // the trip details' item that starts the trip companion
        shadowOf(activity).clickMenuItem(4);
        find(this::page, "the welcome view", v -> v instanceof HermesWelcomeView && ((HermesBasicView) v).isExpanded());
        // 10 s later the welcome gives way to the tram.
        find(this::page, "the tram view", v -> v instanceof HermesPublicTransportView && ((HermesBasicView) v).isExpanded());
    }

    @Test
    public void ticketsForTheTripFromItsDetails() throws Exception {
        tripFromHauptbahnhofToStadtpark();
        // the trip's single ticket over both zones, in its details
        find("€3.40");
        tap(find("Einzelfahrt"));
        ActivityController<TicketListActivity> list = Robolectric.buildActivity(TicketListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        find(list.get().getWindow()::getDecorView, "the ticket list",
                v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Einzelfahrt"));
        list.pause().stop().destroy();
    }

    @Test
    public void line30ShowsItsStops() throws Exception {
        open(R.string.page_lines);
        ((TextView) view(R.id.line_filter)).setText("30");
        tap(find("30 - Hauptbahnhof - Nordfriedhof"));
        // The stop names wrap word by word.
        find("Hauptbahnhof,");
        find("Universität,");
        find("Nordfriedhof,");
    }

    @Test
    public void aLineOpenedBeforeTheSearchsAnswerKeepsItsStops() throws Exception {
        open(R.string.page_lines);
        ((TextView) view(R.id.line_filter)).setText("30");
        View line = find("30 - Hauptbahnhof - Nordfriedhof");
        // a further search, whose answer waits on the main looper until the line is opened
        ((TextView) view(R.id.line_filter)).setText("3");
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        tap(line);
        find("Hauptbahnhof,");
        find("Nordfriedhof,");
    }

    @Test
    public void disruptionsShowTheNotesOfTheLines() throws Exception {
        open(R.string.tab_disruptions);
        assertTrue(notesOf("1").contains("Bauarbeiten am Marktplatz"));
        assertTrue(notesOf("30").contains("Haltestelle Nordfriedhof verlegt"));
    }

    @Test
    public void offlineDeparturesOfAStop() throws Exception {
        open(R.string.page_offlinedepartures);
        ((TextView) view(R.id.departure_point_input)).setText("Rath");
        tap(find("Rathaus"));
        // Tram 1 from Hauptbahnhof at 08:00.
        find("08:03");
    }

    /** Taps the line's row; the page it opens shows the line's notes. */
    private String notesOf(String line) throws Exception {
        tap(find(line));
        Activity notes = Robolectric.buildActivity(DisruptionList.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView web = (WebView) find(notes.getWindow()::getDecorView, "a web view", v -> v instanceof WebView);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}

package com.ixvatro.MdvCompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The disruption pages and the stop maps, each run from the launcher against the replacement
 * servers, on Monday 14 December 2026 at 08:00 chosen in the app's date-time dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DisruptionPagesTest {

    private Companion3SidebarActivity activity;

    @Before
    public void startOnMondayMorning() throws Exception {
        replacement.StubServers.start();
        MainLoop.getInstance().stopLoop();
        MainLoop.getInstance().revive();
        activity = Robolectric.buildActivity(Companion3SidebarActivity.class).setup().get();
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
        GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
        // Earlier tests' trip query: with both ends still set the trips page asks for trips as it
        // opens, and their answer would reach the page while it gives way to the stop search.
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        GlobalDataManager.getInstance().removeGlobalValue("TripHelper");
        activity.onCommandTriggered(null, new Command(MdvFragment.COMMAND_SHOW_DATE_TIME_DIALOG));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2026, Calendar.DECEMBER, 14);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setHour(8);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setMinute(0);
        dialog.findViewById(R.id.ok_button).performClick();
    }

    @After
    public void withdrawTheReports() {
        // the report sent and the reports fetched: the next tests' disruption pages would list them
        replacement.efa.Community.withdrawReports();
        GlobalDataManager.getInstance().removeGlobalValue("Reports");
    }

    @Test
    public void providersListTheirNotes() throws Exception {
        open(R.string.page_disruption_providers);
        find(this::page, "the bus provider", v -> v instanceof ProviderDisruptionView
                && ((ProviderDisruptionView) v).getProvider().getName().equals("Regiobus Beispielstadt"));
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
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // At Hauptbahnhof.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(15.44208);
        open(R.string.page_disruption_providers);
        // Earlier tests in this JVM leave their position listeners in the data manager, which then
        // asks this test's location manager for no fixes.
        GlobalDataManager.getInstance().stopLocationListeners();
        // the page's "New" item
        shadowOf(activity).clickMenuItem(1);
        ActivityController<CreateDisruptionReport> report = Robolectric.buildActivity(CreateDisruptionReport.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        Button where = report.get().findViewById(R.id.create_disruption_location_button);
        for (int i = 0; i < 100 && !where.getText().toString().equals("Hauptbahnhof"); i++) {
            // A few metres to and fro, so that each fix counts as a move.
            here.setLatitude(47.06726 + i % 2 * 0.00004);
            here.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(here);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        assertEquals("Hauptbahnhof", where.getText().toString());
        report.get().findViewById(R.id.create_disruption_disruption_type_button).performClick();
        AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = kinds.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals("F\u00e4llt aus")) {
                shadowOf(kinds).clickOnItem(i);
            }
        }
        report.get().findViewById(R.id.create_disruption_submit_button).performClick();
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
        String html = fetch(shadowOf(web).getLastLoadedUrl());
        assertTrue(html, html.contains("Bauarbeiten am Marktplatz") && html.contains("Haltestelle Nordfriedhof verlegt"));
    }

    @Test
    public void stopMapFromTheTripDetails() throws Exception {
        open(R.string.page_trips);
        choose(R.id.origin_input, "Hauptb", "Hauptbahnhof");
        choose(R.id.destination_input, "Stadtp", "Stadtpark");
        tap(find(this::page, "08:00", text("08:00")));
        find(this::page, "the trip details", text("Ziel erreicht"));
        tap(find(this::page, "the start at Hauptbahnhof", v -> v instanceof TripEventView
                && "Hauptbahnhof".equals(((TripEventView) v).getTripEvent().getLocationText())));
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = choices.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals("Umgebungsplan laden")) {
                shadowOf(choices).clickOnItem(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) find(this::page, "a web view", v -> v instanceof WebView);
        String html = fetch(shadowOf(web).getLastLoadedUrl());
        // Tram 1 and Bus 30 leave Hauptbahnhof towards Rathaus and Universität.
        assertTrue(html, html.contains("Umgebungsplan Hauptbahnhof") && html.contains("Rathaus (Tram 1)"));
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void open(int label) {
        ListView sidebar = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < sidebar.getCount(); i++) {
            if (activity.getString(label).equals(sidebar.getItemAtPosition(i))) {
                sidebar.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page over the tabs, else the selected tab. */
    private View page() {
        View over = activity.findViewById(R.id.page_container);
        return over.getVisibility() == View.VISIBLE ? over
                : activity.sectionsPagerAdapter.getItem(activity.viewPager.getCurrentItem()).getView();
    }

    /** Touches the field, types the start of the name in the suggest page and picks the stop. */
    private void choose(int field, String typed, String stop) throws Exception {
        page().findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) page().findViewById(R.id.odv_text_input)).setText(typed);
        tap(find(this::page, stop, text(stop)));
    }

    private static Predicate<View> text(String text) {
        return v -> v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text);
    }

    /** Taps the view or the row that holds it. */
    private static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, while the requests run, until the screen shows a view that matches. */
    private static View find(Supplier<View> in, String what, Predicate<View> match) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            View found = find(in.get(), match);
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        fail("not shown: " + what);
        return null;
    }

    private static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

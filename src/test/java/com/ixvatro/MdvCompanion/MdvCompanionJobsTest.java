package com.ixvatro.MdvCompanion;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.ui.HermesBasicView;
import com.ixvatro.common.hermes.ui.HermesPublicTransportView;
import com.ixvatro.common.hermes.ui.HermesWelcomeView;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.template.DisruptionList;
import com.ixvatro.template.TicketListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The user's jobs, each run from the launcher through the pages' own views against the
 * replacement servers and the offline data, on Monday 14 December 2026 at 08:00 chosen in the
 * app's date-time dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MdvCompanionJobsTest {

    private Companion3SidebarActivity activity;

    @Before
    public void startOnMondayMorning() throws Exception {
        replacement.StubServers.start();
        // Earlier tests in this JVM leave the heartbeat on their own main looper and a trip and a
        // line of their own selected (the lines page would open that line's stops).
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
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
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

    private View view(int id) {
        return page().findViewById(id);
    }

    /** Touches the field, types the start of the name in the suggest page and picks the stop. */
    private void choose(int field, String typed, String stop) throws Exception {
        view(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) view(R.id.odv_text_input)).setText(typed);
        tap(find(stop));
    }

    /** Taps the line's row; the page it opens shows the line's notes. */
    private String notesOf(String line) throws Exception {
        tap(find(line));
        Activity notes = Robolectric.buildActivity(DisruptionList.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView web = (WebView) find(notes.getWindow()::getDecorView, "a web view", v -> v instanceof WebView);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the view or the row that holds it. */
    private void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(String text) throws Exception {
        return find(this::page, text, v -> v instanceof TextView && !(v instanceof EditText)
                && ((TextView) v).getText().toString().equals(text));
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

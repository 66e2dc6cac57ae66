package com.ixvatro.MdvCompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.ui.HermesBasicView;
import com.ixvatro.common.hermes.ui.HermesWelcomeView;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import replacement.hermes.LogReceiver;

/**
 * Jobs that reach the replacements of the augmented-reality stop search and of the trip
 * companion's vehicle check and log upload, each from the launcher, on Monday 14 December 2026 at
 * 08:00 chosen in the app's date-time dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MdvCompanionServersTest {

    private Companion3SidebarActivity activity;

    @Before
    public void startOnMondayMorning() throws Exception {
        replacement.StubServers.start();
        MainLoop.getInstance().stopLoop();
        MainLoop.getInstance().revive();
        activity = Robolectric.buildActivity(Companion3SidebarActivity.class).setup().get();
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
        GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
        activity.onCommandTriggered(null, new Command(MdvFragment.COMMAND_SHOW_DATE_TIME_DIALOG));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2026, Calendar.DECEMBER, 14);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setHour(8);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setMinute(0);
        dialog.findViewById(R.id.ok_button).performClick();
    }

    @Test
    public void augmentedRealityListsTheStopsNearby() throws Exception {
        // halfway between Universität and Klinikum, 266 m from each
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(15.441186);
        here.setLatitude(47.060220);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        open(R.string.page_augmented_reality);
        find("Klinikum \\(266 m\\)");
        tap(find("Universität \\(266 m\\)"));
        // The page asks for the departures from now on, the clock's time, not the chosen one.
        find("Universität \\(266 m\\)\n\\d\\d:\\d\\d  (2|30) --> (Klinikum|Sportzentrum|Nordfriedhof|Hauptbahnhof)(\n.*)*");
    }

    @Test
    public void theUploadButtonDeliversTheLogFile() throws Exception {
        startHermes();
        long started = System.currentTimeMillis() / 1000 * 1000;
        shadowOf(activity).clickMenuItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // a zip of the day's log file, with the companion's lines
        waitFor(() -> {
            for (File zip : LogReceiver.RECEIVED.toFile().listFiles()) {
                try (ZipFile z = new ZipFile(zip)) {
                    for (ZipEntry e : Collections.list(z.entries())) {
                        String text = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        if (e.getName().startsWith("hermes_") && text.contains("Turning on HermesControl") && zip.lastModified() >= started) {
                            return zip;
                        }
                    }
                }
            }
            return null;
        });
    }

    /** Plans Hauptbahnhof to Stadtpark and starts the trip companion from the trip's details. */
    private void startHermes() throws Exception {
        open(R.string.page_trips);
        choose(R.id.origin_input, "Hauptb", "Hauptbahnhof");
        choose(R.id.destination_input, "Stadtp", "Stadtpark");
        tap(find("08:00"));
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, HERMESService.class), Robolectric.setupService(HERMESService.class).onBind(null));
        // the trip details' item that starts the trip companion
        shadowOf(activity).clickMenuItem(4);
        find(this::page, "the welcome view", v -> v instanceof HermesWelcomeView && ((HermesBasicView) v).isExpanded());
    }

    /** Waits, while the main looper runs, until the value is there. */
    private static <T> T waitFor(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.call();
            if (found != null) {
                return found;
            }
        }
        fail("not there in 20 s");
        return null;
    }

    /** Touches the field, types the start of the name in the suggest page and picks the stop. */
    private void choose(int field, String typed, String stop) throws Exception {
        page().findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) page().findViewById(R.id.odv_text_input)).setText(typed);
        tap(find(stop));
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

    /** Taps the view or the row that holds it. */
    private void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A text view whose text matches the pattern. */
    private View find(String pattern) throws Exception {
        return find(this::page, pattern, v -> v instanceof TextView && !(v instanceof EditText)
                && ((TextView) v).getText().toString().matches(pattern));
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
        StringBuilder shown = new StringBuilder();
        find(in.get(), v -> v instanceof TextView && shown.append(" | ").append(((TextView) v).getText()) == null);
        fail("not shown: " + what + "; shown:" + shown);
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

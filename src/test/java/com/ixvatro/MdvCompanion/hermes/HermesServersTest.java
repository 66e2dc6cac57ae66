package com.ixvatro.MdvCompanion.hermes;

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

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.ui.HermesBasicView;
import com.ixvatro.common.hermes.ui.HermesPublicTransportView;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import replacement.hermes.LogReceiver;

/**
 * The trip companion's vehicle check and log upload against their replacements (journey finder,
 * log receiver), started from the launcher with the trip of Monday 14 December 2026 at 08:00 from
 * Hauptbahnhof to Stadtpark.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HermesServersTest {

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

    @Test
    public void theVehicleCheckAsksTheJourneyFinderWhileRiding() throws Exception {
        // The check waits 10 s after the last one of any instance in the JVM (a static time), and
        // Robolectric starts each test's clock anew: the device has been on for an hour.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        startHermes();
        // the companion's clock (its simulation time) at 08:02 of the trip's day
        long at = LocalDateTime.of(2026, 12, 14, 8, 2).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        ((HermesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.page_container))
                .controller.hermesControl.setHermesTime(at, at);
        find(this::page, "the tram view", v -> v instanceof HermesPublicTransportView && ((HermesBasicView) v).isExpanded());
        // on board: the boarding is marked done
        shadowOf(activity).clickMenuItem(1);
        // where Tram 1 of 08:00 is at 08:02, two thirds of the way from Hauptbahnhof to Rathaus
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(15.445678);
        here.setLatitude(47.066033);
        here.setAccuracy(10);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        int seen = (int) hermesLog().length();
        shadowOf(locations).simulateLocation(here);
        // The journey finder's answer (Tram 1 towards Stadtpark, full match) is compared with the
        // boarded tram: the companion's log tells. The trip's line name is "Tram 1", or "1" where
        // STVG's configuration (short names) loaded TripEvent first in this JVM.
        Pattern compared = Pattern.compile("User has entered (the correct vehicle: line Tram 1"
                + "|a incorrect vehicle: line 1) towards: Stadtpark quality: 1000");
        waitFor(() -> {
            byte[] log = Files.readAllBytes(hermesLog().toPath());
            return compared.matcher(new String(log, seen, log.length - seen, StandardCharsets.UTF_8)).find() ? "used" : null;
        });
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

    /**
     * The companion's log file, named once when its class loads: under Robolectric in the storage of
     * the test that loaded it.
     */
    private static File hermesLog() throws Exception {
        Field file = com.ixvatro.common.hermes.Log.class.getDeclaredField("file");
        file.setAccessible(true);
        return (File) file.get(null);
    }

    /** Plans Hauptbahnhof to Stadtpark and starts the trip companion from the trip's details. */
    private void startHermes() throws Exception {
        // the device's storage where the log file is
        ShadowEnvironment.setExternalStorageDirectory(hermesLog().getParentFile().getParentFile().toPath());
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

    /** Waits, while the main looper runs (the companion's heartbeat on it), until the value is there. */
    private static <T> T waitFor(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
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

    /** The page over the tabs (trips, the trip companion). */
    private View page() {
        return activity.findViewById(R.id.page_container);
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

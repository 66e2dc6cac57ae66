package com.ixvatro.MdvCompanion;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.util.MainLoop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The augmented-reality page (Umgebung) from the launcher: it asks the journey-planner replacement
 * for the stops around the device in WGS84.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AugmentedRealityTest {

    private Companion3SidebarActivity activity;

    @Before
    public void start() throws Exception {
        replacement.StubServers.start();
        // Earlier tests in this JVM leave the heartbeat on their own main looper.
        MainLoop.getInstance().stopLoop();
        MainLoop.getInstance().revive();
        activity = Robolectric.buildActivity(Companion3SidebarActivity.class).setup().get();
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
        // The page asks for the departures from now on (the clock's time).
        find("Universität \\(266 m\\)\n\\d\\d:\\d\\d  (2|30) --> (Klinikum|Sportzentrum|Nordfriedhof|Hauptbahnhof)(\n.*)*");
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

    /** The page over the tabs. */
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
        return find(this::page, pattern, v -> v instanceof TextView && ((TextView) v).getText().toString().matches(pattern));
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

package com.ixvatro.MdvCompanion;

import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.MdvScreens;

/**
 * The augmented-reality page (Umgebung) from the launcher: it asks the journey-planner replacement
 * for the stops around the device in WGS84.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AugmentedRealityTest extends MdvScreens {

    @Before
    public void start() throws Exception {
        launch();
    }

    @Test
    public void augmentedRealityListsTheStopsNearby() throws Exception {
        // halfway between Universität and Klinikum, 266 m from each
        shadowOf(gps(activity)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(15.441186, 47.060220));
        // The fix is set before the page opens, so the page's first query for nearby stops already
        // has it.
        open(R.string.page_augmented_reality);
        findMatching("Klinikum \\(266 m\\)");
        // Tapping a stop shows its departures in the same text view, below the stop's name.
        tap(findMatching("Universität \\(266 m\\)"));
        // The page asks for the departures from now on (the clock's time).
        findMatching("Universität \\(266 m\\)\n\\d\\d:\\d\\d  (2|30) --> (Klinikum|Sportzentrum|Nordfriedhof|Hauptbahnhof)(\n.*)*");
    }

    /** A text view whose text matches the pattern. */
    private View findMatching(String pattern) throws Exception {
        // String.matches needs the whole text to match, so patterns escape the parentheses and end
        // in (\n.*)* for the lines that follow.
        return find(this::pageOverTabs, pattern, v -> v instanceof TextView && ((TextView) v).getText().toString().matches(pattern));
    }
}

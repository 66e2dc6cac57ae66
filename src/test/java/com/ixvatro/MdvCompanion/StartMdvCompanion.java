package com.ixvatro.MdvCompanion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.MdvScreens;

/**
 * Starts the app as its launcher does, with Robolectric as the host: the replacement servers
 * answer for the app's hosts (hosts file), the device stands at Hauptbahnhof, and once the
 * departures page has its answers the screen is printed, each visible view's id and text.
 * Its name keeps it out of the plain test run: mvn -B test -Dtest=StartMdvCompanion
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartMdvCompanion extends MdvScreens {

    @Test
    public void start() throws Exception {
        // The host's position fix: Hauptbahnhof of the tiny network.
        LocationManager locations = gps(RuntimeEnvironment.getApplication());
        Location here = fix(15.44208, 47.06726);

        launch();
        // Until the departures are in and the screen no longer changes.
        StringBuilder screen = new StringBuilder();
        // Polls every 200 ms for at most 30 s; the for's update step does the sleep.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            // Sent again every round, so listeners that register later still get a fix.
            shadowOf(locations).simulateLocation(here);
            shadowOf(Looper.getMainLooper()).idle();
            String before = screen.toString();
            screen.setLength(0);
            printOnScreen(activity.getWindow().getDecorView(), screen);
            // Stops once the departures' absolute_time views show and two rounds in a row print
            // the same screen.
            if (screen.indexOf("absolute_time") >= 0 && screen.toString().equals(before)) {
                break;
            }
        }
        System.out.println("Screen (view id: text):\n" + screen);
        // Fails if 30 s passed without departures.
        assertTrue("no departures on the screen", screen.indexOf("absolute_time") >= 0);
    }
}

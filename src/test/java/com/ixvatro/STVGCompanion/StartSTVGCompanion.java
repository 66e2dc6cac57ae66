package com.ixvatro.STVGCompanion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.fix;
import static testsupport.Screens.gps;
import static testsupport.Screens.launchSTVG;
import static testsupport.Screens.print;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixvatro.template.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as its launcher does, with Robolectric as the host: the replacement servers
 * answer for the app's hosts (hosts file), the device stands at Hauptbahnhof, the launcher opens
 * the template's MainActivity, and once the departures tab has its answers the screen is printed,
 * each visible view's id and text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class})
public class StartSTVGCompanion {

    @Test
    public void start() throws Exception {
        replacement.StubServers.start();
        // The host's position fix: Hauptbahnhof of the tiny network.
        LocationManager locations = gps(RuntimeEnvironment.getApplication());
        // Taken before launch, but delivered only once the app is running.
        Location here = fix(15.44208, 47.06726);

        MainActivity activity = launchSTVG();
        // The fix arrives once the app listens for it.
        shadowOf(locations).simulateLocation(here);
        StringBuilder screen = new StringBuilder();
        // Polls for up to 30 s, every 100 ms. Idling the main looper lets the answers posted from
        // the network reach the views.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Cleared on every round, so only the latest state of the screen is printed.
            screen.setLength(0);
            print(activity.getWindow().getDecorView(), screen);
            // The departures tab shows a view with this id only once it has its answers.
            if (screen.indexOf("absolute_time") >= 0) {
                break;
            }
        }
        // Printed before the assertion, so the screen is visible even when the test fails.
        System.out.println(screen);
        assertTrue("no departures on the screen", screen.indexOf("absolute_time") >= 0);
    }
}

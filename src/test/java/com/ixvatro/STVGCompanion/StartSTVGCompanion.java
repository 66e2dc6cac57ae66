package com.ixvatro.STVGCompanion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.template.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(15.44208);
        here.setLatitude(47.06726);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        STVGStartupScreen launcher = Robolectric.buildActivity(STVGStartupScreen.class).setup().get();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The fix arrives once the app listens for it.
        shadowOf(locations).simulateLocation(here);
        StringBuilder screen = new StringBuilder();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            screen.setLength(0);
            print(activity.getWindow().getDecorView(), screen);
            if (screen.indexOf("absolute_time") >= 0) {
                break;
            }
        }
        System.out.println(screen);
        assertTrue("no departures on the screen", screen.indexOf("absolute_time") >= 0);
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (!id.isEmpty() || (text != null && text.length() > 0)) {
            out.append(id.isEmpty() ? "-" : id).append(text == null ? "" : ": " + text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

package com.ixvatro.MdvCompanion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as its launcher does, with Robolectric as the host: the replacement servers
 * answer for the app's hosts (hosts file), the device stands at Hauptbahnhof, and once the
 * departures page has its answers the screen is printed, each visible view's id and text.
 * Its name keeps it out of the plain test run: mvn -B test -Dtest=StartMdvCompanion
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartMdvCompanion {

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

        Companion3SidebarActivity activity = Robolectric.buildActivity(Companion3SidebarActivity.class).setup().get();
        // Until the departures are in and the screen no longer changes.
        StringBuilder screen = new StringBuilder();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            shadowOf(locations).simulateLocation(here);
            shadowOf(Looper.getMainLooper()).idle();
            String before = screen.toString();
            screen.setLength(0);
            print(activity.getWindow().getDecorView(), screen);
            if (screen.indexOf("absolute_time") >= 0 && screen.toString().equals(before)) {
                break;
            }
        }
        System.out.println("Screen (view id: text):\n" + screen);
        assertTrue("no departures on the screen", screen.indexOf("absolute_time") >= 0);
    }

    private static void print(View view, StringBuilder out) {
        // Views off the screen, such as the tabs beside the current one, are left out.
        if (view.getVisibility() != View.VISIBLE
                || (!view.getGlobalVisibleRect(new Rect()) && view.getWidth() > 0 && view.getHeight() > 0)) {
            return;
        }
        // Ids set in code are no resources.
        String id = view.getId() == View.NO_ID ? "" : (view.getId() >>> 24) == 0 ? "#" + view.getId()
                : view.getResources().getResourceEntryName(view.getId());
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

package com.ixvatro.MdvCompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import testsupport.Screens;

/** Each entry of the launcher's sidebar opens its page. */
@RunWith(RobolectricTestRunner.class)
public class Companion3SidebarActivityTest {

    @Test
    public void eachSidebarEntryShowsItsPage() throws Exception {
        replacement.StubServers.start();
        Companion3SidebarActivity activity = Robolectric.buildActivity(Companion3SidebarActivity.class).setup().get();
        // Earlier tests' trip query: with both ends still set the trips page asks for trips as it
        // opens, and their answer would reach the page after the next entry replaced it.
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        GlobalDataManager.getInstance().removeGlobalValue("TripHelper");
        ListView sidebar = (ListView) activity.findViewById(R.id.left_drawer);
        ArrayList<String> shown = new ArrayList<String>();
        for (int i = 0; i < sidebar.getCount(); i++) {
            sidebar.performItemClick(null, i, i);
            // The page's requests are answered while it is shown, not after the next entry
            // replaced it.
            for (int wait = 0; wait < 10; wait++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A page over the tabs sits in the page container, else the selected tab is shown.
            Fragment page = activity.findViewById(R.id.page_container).getVisibility() == View.VISIBLE
                    ? activity.getSupportFragmentManager().findFragmentById(R.id.page_container)
                    : activity.sectionsPagerAdapter.getItem(activity.viewPager.getCurrentItem());
            assertNotNull("no view for entry " + i, page.getView());
            shown.add(((MdvFragment) page).getSectionTag());
        }
        assertEquals(Arrays.asList("departures", "trips", "lines", "map", "networkplan", "disruptions",
                "disruption_providers", "disruptions", "offlinedepartures", "offlineTripResults", "augmented_reality",
                "augmentedReality", "info"), shown);
    }

    @Test
    public void theMessageOfTheDayIsAskedForWithoutHoldingUpTheScreenAndThenShown() throws Exception {
        replacement.StubServers.start();
        // The message's server answers only once the screen goes on (or after 5 s).
        CountDownLatch screenGoesOn = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        HttpServer server = Screens.heldBackServer(screenGoesOn, answered);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/motd.html";
        try {
            Companion3SidebarActivity activity = Robolectric.buildActivity(Companion3SidebarActivity.class).setup().get();
            // The screen installs its configuration as it is made; with a message of the day in
            // it, the screen asks for the message as it does on being made.
            AppConfig.getInstance().MessageOfTheDayUrl.put(activity.getString(R.string.client_language), url);
            activity.showMessageOfTheDay();
            assertFalse("the screen waited for the message of the day", answered.get());
            screenGoesOn.countDown();
            assertNotNull(Screens.waitForMessageInBar(activity, url).getParent());
        } finally {
            screenGoesOn.countDown();
            server.stop(0);
            AppConfig.getInstance().MessageOfTheDayUrl.values().remove(url);
            // The probe turns redirects off for the whole process.
            HttpURLConnection.setFollowRedirects(true);
        }
    }

    @Test
    public void theOfflineTripsPageComesBackWhenTheDeviceIsTurned() throws Exception {
        replacement.StubServers.start();
        ActivityController<Companion3SidebarActivity> controller = Robolectric.buildActivity(Companion3SidebarActivity.class).setup();
        ((ListView) controller.get().findViewById(R.id.left_drawer)).performItemClick(null, 9, 9);
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.page_container)
                instanceof com.ixvatro.MdvCompanion.fragments.OfflineTripResultsFragment);
    }

    @Test
    public void theTabsComeBackWhenTheDeviceIsTurned() throws Exception {
        replacement.StubServers.start();
        ActivityController<Companion3SidebarActivity> controller = Robolectric.buildActivity(Companion3SidebarActivity.class).setup();
        int tabs = controller.get().getSupportActionBar().getTabCount();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tabs, controller.get().getSupportActionBar().getTabCount());
        // a page change after the turn is followed by the current page
        controller.get().viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, controller.get().currentPage);
    }
}

package com.ixvatro.STVGCompanion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.find;
import static testsupport.Screens.tripAtEight;
import static testsupport.Screens.waitFor;

import android.view.View;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.ticket.TicketView;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.template.MainActivity;
import com.ixvatro.template.TicketListPlainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The tickets of a trip in the STVG app, from its launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class})
public class STVGTripTicketsTest {

    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @After
    public void closeTheScreens() {
        // Left open, the trips tab stays subscribed to the app's events and shows later tests'
        // purchase errors in dialogs of its own.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The ticket tapped in the trip's details waits for a ticket list that buys it at once;
        // this app's plain list leaves it, and the next test's ticket list would buy it.
        GlobalDataManager.getInstance().removeGlobalValue("TabbedTicketingActivity.OneClickPurchase");
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
    }

    @Test
    public void theTripsTicketsAreListedByNameUnderTheirHeaders() throws Exception {
        replacement.StubServers.start();
        MainLoop.getInstance().stopLoop();
        MainLoop.getInstance().revive();
        STVGStartupScreen launcher = open(Robolectric.buildActivity(STVGStartupScreen.class));
        // Earlier tests' trip and last tab: the app would open on the map with that trip.
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
        ProfileManager.getInstance(launcher).removeAppPreference("LastMajorTab");
        MainActivity activity = open(Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()));
        View root = activity.getWindow().getDecorView();
        tripAtEight(activity, "Rathaus", "Klinikum");
        waitFor(root, "\n08:22");
        find(root, TripView.class).performClick();
        // the trip's single ticket over both zones, in its details
        String details = waitFor(root, "€3.40");
        assertTrue(details, details.contains("Einzelfahrt"));
        find(root, TicketView.class).performClick();

        TicketListPlainActivity list = open(Robolectric.buildActivity(TicketListPlainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
        String shown = waitFor(list.getWindow().getDecorView(), "Tarifzonen");
        assertTrue(shown, shown.contains("Normalpreise\nEinzelfahrt\n\n€3.40\n")
                && shown.contains("Ermäßigte Preise\nEinzelfahrt Kind\n\n€1.70\n"));
    }

    private <T extends android.app.Activity> T open(ActivityController<T> screen) {
        screens.add(0, screen);
        return screen.setup().get();
    }
}

package com.ixvatro.STVGCompanion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.DateTimeActionBarView;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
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
        ProfileManager.getInstance().removeAppPreference("LastMajorTab");
        MainActivity activity = open(Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()));
        View root = activity.getWindow().getDecorView();
        activity.findViewById(R.id.tab_button_2).performClick();
        find(root, DateTimeActionBarView.class).performClick();
        TimePicker time = ShadowDialog.getLatestDialog().findViewById(R.id.time_picker);
        time.setHour(8);
        time.setMinute(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        String[] places = {"Rathaus", "Klinikum"};
        int[] fields = {R.id.origin_input, R.id.destination_input};
        for (int i = 0; i < 2; i++) {
            TextView field = root.findViewById(fields[i]);
            field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            field.setText(places[i]);
            waitFor(root, places[i] + ", Beispielstadt");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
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

    /** Runs the main looper, 100 ms of its clock at a time, until the screen shows the text (30 s at most). */
    private static String waitFor(View root, String text) throws InterruptedException {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 300 && (i == 0 || shown.indexOf(text) < 0); i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown.setLength(0);
            find(root, Void.class, shown);
        }
        return shown.toString();
    }

    private static <T> T find(View root, Class<T> type) {
        return find(root, type, new StringBuilder());
    }

    /** The first visible view of the type, depth first; appends the texts of the visible text views. */
    private static <T> T find(View view, Class<T> type, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, texts);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

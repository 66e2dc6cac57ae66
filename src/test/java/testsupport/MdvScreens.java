// The helpers of the tests run from the MdvCompanion launcher (Companion3SidebarActivity), which
// extend this class: the launcher started, its sidebar's pages opened, stops chosen, texts found.
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.MdvPagerAdapter;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.function.Supplier;

public abstract class MdvScreens extends Screens {

    protected ActivityController<Companion3SidebarActivity> launcher;
    protected Companion3SidebarActivity activity;

    /** Starts the replacement servers and the launcher. */
    protected void launch() throws Exception {
        replacement.StubServers.start();
        // Earlier tests in this JVM leave the heartbeat on their own main looper.
        MainLoop.getInstance().stopLoop();
        MainLoop.getInstance().revive();
        launcher = Robolectric.buildActivity(Companion3SidebarActivity.class).setup();
        activity = launcher.get();
    }

    /** The Monday after today: its trips lie ahead of the wall clock, which the trip companion checks. */
    protected static final LocalDate MONDAY = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));

    /** Starts the launcher on the next Monday at 08:00, chosen in the app's date-time dialog. */
    protected void startOnMondayMorning() throws Exception {
        launch();
        // Earlier tests leave a trip and a line of their own selected (the lines page would open
        // that line's stops), and their trip query: with both ends still set the trips page asks
        // for trips as it opens, and their answer would reach the page while it gives way to the
        // stop search.
        for (String left : new String[] {"SelectedTrip", "SelectedLine", "Origin", "Destination", "TripHelper"}) {
            GlobalDataManager.getInstance().removeGlobalValue(left);
        }
        activity.onCommandTriggered(null, new Command(MdvFragment.COMMAND_SHOW_DATE_TIME_DIALOG));
        atEight(MONDAY.getYear(), MONDAY.getMonthValue() - 1, MONDAY.getDayOfMonth());
    }

    /** Opens the sidebar's entry with this label. */
    protected void open(int label) {
        ListView sidebar = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < sidebar.getCount(); i++) {
            if (activity.getString(label).equals(sidebar.getItemAtPosition(i))) {
                sidebar.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page over the tabs, else the selected tab. */
    protected View page() {
        View over = pageOverTabs();
        if (over.getVisibility() == View.VISIBLE) {
            return over;
        }
        MdvPagerAdapter tabs = ReflectionHelpers.getField(activity, "sectionsPagerAdapter");
        return tabs.getItem(ReflectionHelpers.<ViewPager>getField(activity, "viewPager").getCurrentItem()).getView();
    }

    /** The page over the tabs, shown or not. */
    protected View pageOverTabs() {
        return activity.findViewById(R.id.page_container);
    }

    protected View view(int id) {
        return page().findViewById(id);
    }

    /** A text view, not a field, with this text on the page (over the tabs, else the selected tab). */
    protected View find(String text) throws Exception {
        return find(this::page, text, text(text));
    }

    protected void choose(int field, String typed, String stop) throws Exception {
        choose(this::page, field, typed, stop);
    }

    /** Touches the field, types the start of the name in the suggest page and picks the stop. */
    protected static void choose(Supplier<View> page, int field, String typed, String stop) throws Exception {
        page.get().findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) page.get().findViewById(R.id.odv_text_input)).setText(typed);
        tap(find(page, stop, text(stop)));
    }
}

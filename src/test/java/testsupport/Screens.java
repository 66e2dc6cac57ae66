// The tests' screen helpers, shared by the tests run from the launchers: finding, tapping and
// waiting for views while the main looper runs, positions, the date-time dialog and the
// ticketing state that outlives a test.
package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvatro.STVGCompanion.STVGStartupScreen;
import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.DateTimeActionBarView;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDE;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.template.MainActivity;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class Screens {

    /** The context's location manager, its GPS on. */
    public static LocationManager gps(Context context) {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locations;
    }

    /** A GPS fix at the place. */
    public static Location fix(double longitude, double latitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(longitude);
        here.setLatitude(latitude);
        return here;
    }

    /** Sets the date-time dialog shown last to 08:00, of the day (year, month, day) if one is given, and closes it. */
    public static void atEight(int... day) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (day.length > 0) {
            ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(day[0], day[1], day[2]);
        }
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setHour(8);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setMinute(0);
        dialog.findViewById(R.id.ok_button).performClick();
    }

    /** The ticketing manager, made once per test run, maybe under another app's configuration: it gets the backends of this one. */
    public static TicketingManager backendsOfThisApp() {
        TicketingManager manager = (TicketingManager) TicketingManager.getInstance();
        TicketingManager backends = new TicketingManager() { };
        manager.setTicketingBackends(backends.getTicketingBackends());
        manager.setTicketingBackendsMap(backends.getTicketingBackendsMap());
        return manager;
    }

    /** Signed out of HandyTicketDE, as the settings page does: the app's preferences outlive the test. */
    public static void signOutOfHandyTicketDE() {
        ((HandyTicketDE) ((TicketingManager) TicketingManager.getInstance()).getTicketingBackendsMap()
                .get("HandyTicketDE").mobileTicketing).deactivateMobile(null);
    }

    /** The exception on the error sign, shown or not, that the ticket list shows after a failed purchase, or null. */
    public static Object errorOf(Activity list) {
        return errorOn(allViews(list.getWindow().getDecorView(), ImageButton.class));
    }

    /** The exception on the error sign, if it is shown, that the ticket list shows after a failed purchase, or null. */
    public static Object shownErrorOf(Activity list) {
        return errorOn(views(list.getWindow().getDecorView(), ImageButton.class));
    }

    private static Object errorOn(List<View> buttons) {
        for (View v : buttons) {
            if (v.getTag() instanceof Exception) {
                return v.getTag();
            }
        }
        return null;
    }

    /** Taps the view or the row that holds it. */
    public static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the dialog's list item with this text. */
    public static void pick(AlertDialog dialog, String item) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
    }

    /** A text view, not a field, with this text. */
    public static Predicate<View> text(String text) {
        return v -> v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text);
    }

    /** Runs the main looper, 200 ms of its clock at a time (100 times at most), until the screen shows a view that matches. */
    public static View find(Supplier<View> in, String what, Predicate<View> match) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            View found = find(in.get(), match);
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        fail("not shown: " + what + "; shown:\n" + screen(in.get()));
        return null;
    }

    /** The first visible view that matches, depth first, or null. */
    public static View find(View view, Predicate<View> match) {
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

    /** The first visible view of the type, depth first, or null. */
    public static <T> T find(View root, Class<T> type) {
        return type.cast(find(root, type::isInstance));
    }

    /** The visible views of the type. */
    public static List<View> views(View root, Class<?> type) {
        return views(root, type, true);
    }

    /** The views of the type, shown or not. */
    public static List<View> allViews(View root, Class<?> type) {
        return views(root, type, false);
    }

    private static List<View> views(View root, Class<?> type, boolean shownOnly) {
        List<View> found = new ArrayList<View>();
        if (shownOnly && root.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (type.isInstance(root)) {
            found.add(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type, shownOnly));
        }
        return found;
    }

    /** The texts of the visible text views, a line each. */
    public static String screen(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(root, TextView.class)) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        return sb.toString();
    }

    /** Runs the main looper until the condition holds or gives a value (30 s at most, 100 ms of its clock at a time). */
    public static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        return waitFor(what, 30, Duration.ofMillis(100), condition);
    }

    /** Runs the main looper without moving its clock until the value is there (20 s at most). */
    public static <T> T idleUntil(Callable<T> value) throws Exception {
        return waitFor("the value", 20, null, value);
    }

    /** Runs the main looper, step of its clock at a time (with no step: without moving it), until the condition holds or gives a value. */
    public static <T> T waitFor(String what, int seconds, Duration step, Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (step == null) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(step);
            }
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        fail("not reached in " + seconds + " s: " + what);
        return null;
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the screen shows the text (30 s at most); the screen's texts. */
    public static String waitFor(View root, String text) throws InterruptedException {
        String shown = "";
        for (int i = 0; i < 300 && (i == 0 || !shown.contains(text)); i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = screen(root);
        }
        return shown;
    }

    /** Starts the STVG app as its launcher does: the launcher opens the template's MainActivity. */
    public static MainActivity launchSTVG() {
        // Robolectric empties the main looper after each test, but the static MainLoop still
        // counts itself running: start its heartbeat again.
        MainLoop.getInstance().stopLoop();
        MainLoop.getInstance().revive();
        STVGStartupScreen launcher = Robolectric.buildActivity(STVGStartupScreen.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /** On the trips tab of the STVG app, today 08:00 through the date-time bar (the trams run every day), from the place to the other. */
    public static void tripAtEight(Activity activity, String from, String to) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        activity.findViewById(R.id.tab_button_2).performClick();
        find(root, DateTimeActionBarView.class).performClick();
        atEight();
        enter(root, R.id.origin_input, from);
        enter(root, R.id.destination_input, to);
    }

    /** Taps the field, types the place, waits for its suggestion, then Enter takes it. */
    private static void enter(View root, int field, String place) throws InterruptedException {
        TextView input = root.findViewById(field);
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        input.setText(place);
        waitFor(root, place + ", Beispielstadt");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Prints each visible view's id and text, a line each. */
    public static void print(View view, StringBuilder out) {
        print(view, out, false);
    }

    /** Prints each visible view's id and text, a line each; views off the screen, such as the tabs beside the current one, are left out. */
    public static void printOnScreen(View view, StringBuilder out) {
        print(view, out, true);
    }

    private static void print(View view, StringBuilder out, boolean onScreen) {
        if (view.getVisibility() != View.VISIBLE
                || (onScreen && !view.getGlobalVisibleRect(new Rect()) && view.getWidth() > 0 && view.getHeight() > 0)) {
            return;
        }
        // Ids set in code are no resources.
        String id = view.getId() == View.NO_ID ? "" : (view.getId() >>> 24) == 0 ? "#" + view.getId()
                : view.getResources().getResourceEntryName(view.getId());
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (!id.isEmpty() || (text != null && text.length() > 0)) {
            out.append(id.isEmpty() ? "-" : id).append(text == null ? "" : ": " + text).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), out, onScreen);
        }
    }

    /** A started web server on this machine that answers any page with 200 only once go is counted down (or after 5 s), and then sets answered. */
    public static HttpServer heldBackServer(CountDownLatch go, AtomicBoolean answered) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                go.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answered.set(true);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Runs the main looper until the screen's information bar shows the web page of the address; behind another message, a tap on the bar's count lists both. */
    public static WebView waitForMessageInBar(Activity activity, String url) throws Exception {
        LinearLayout bar = (LinearLayout) activity.findViewById(R.id.information_bar);
        return waitFor("the message of the day", () -> {
            for (View view : allViews(bar, WebView.class)) {
                if (url.equals(shadowOf((WebView) view).getLastLoadedUrl())) {
                    return (WebView) view;
                }
            }
            if (bar.getOrientation() == LinearLayout.HORIZONTAL && bar.getChildCount() == 2) {
                bar.getChildAt(1).performClick();
            }
            return null;
        });
    }
}

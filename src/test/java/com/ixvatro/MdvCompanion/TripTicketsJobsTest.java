/*
 * Robolectric tests of the ticket list for the trip Klinikum–Sportzentrum, which
 * openTheTripsTickets plans through the launcher before building TicketListActivity from the
 * intent the trip details recorded. The controller is kept in the list field; closeTheList signs
 * out, destroys whichever list is current and clears "SelectedTrip". Tests poll the screen with
 * waitFor and locate controls by walking the view tree: handyTicketRow finds a fare button in a
 * row marked with the HandyTicketDE icon, oneTapRows the cart buttons beside the generic purchase
 * label, and purchasedPage and purchased the purchased tickets in the pager. The replacement
 * TicketPortal supplies the account and its paid state, and startedFor reads the activity intents
 * the list records.
 */
package com.ixvatro.MdvCompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;
import com.ixvatro.efa.ui.views.ticket.PurchasedTicketsListView;
import com.ixvatro.template.ShoppingCartActivity;
import com.ixvatro.template.TicketListActivity;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import replacement.tickets.TicketPortal;

import testsupport.MdvScreens;

/**
 * The tickets of a trip, from the launcher: the trip Klinikum - Sportzentrum (Tram 2, one zone)
 * on the next Monday at 08:00, its single ticket tapped in the trip details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TripTicketsJobsTest extends MdvScreens {

    /**
     * Rebuilt by theLibraryAndTheAppAreOfferedForTheSingleTicket, so closeTheList must destroy the
     * current controller, not the first one.
     */
    private ActivityController<TicketListActivity> list;

    @Before
    public void openTheTripsTickets() throws Exception {
        startOnMondayMorning();
        backendsOfThisApp();
        // Cleared before the list opens; theLibrarysSyncReturnsItsResult expects the list to start
        // the library's hidden sync activity.
        ProfileManager.getInstance().removeAppPreference("htdlib_synchronized");
        open(R.string.page_trips);
        choose(R.id.origin_input, "Klinik", "Klinikum");
        choose(R.id.destination_input, "Sportz", "Sportzentrum");
        tap(find("08:10"));
        // the trip's single ticket in one zone, in its details
        find("€2.50");
        tap(find("Einzelfahrt"));
        // The intent recorded by the trip details' tap carries the trip to the list.
        list = Robolectric.buildActivity(TicketListActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    @After
    public void closeTheList() {
        // Signed out before the list is destroyed, so the next test starts signed out as
        // theTripsSingleTicketIsBoughtThroughHandyTicketDE expects.
        signOutOfHandyTicketDE();
        list.pause().stop().destroy();
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
    }

    @Test
    public void theListShowsTheTripsTickets() throws Exception {
        TicketingManager manager = (TicketingManager) TicketingManager.getInstance();
        // The trip the details stored; resultAvailable below is asked for this same object.
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        // every backend has answered for the trip, and the purchased tickets (loaded after the
        // tickets without a trip) are in
        waitFor("loaded", () -> handyTicketRow("€2.50") != null
                && manager.getAvailableTicketsSharedResult().resultAvailable(trip)
                && views(purchasedPage(), ProgressBar.class).isEmpty());
        // The whole window's text: the €1.30 ticket must be present and Tageskarte absent.
        String shown = screen(list.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Einzelfahrt") && shown.contains("€1.30"));
        assertFalse(shown, shown.contains("Tageskarte"));
    }

    @Test
    public void theTripsSingleTicketIsBoughtThroughHandyTicketDE() throws Exception {
        // The account starts unpaid; setPaid below changes that only after the purchase has been
        // refused.
        TicketPortal.register("0170 5550124", "4712");
        waitFor("listed", () -> handyTicketRow("€2.50") != null);
        handyTicketRow("€2.50").performClick();
        // signed out: the phone number and PIN first (Robolectric's showDialog asks
        // onCreateDialog(int) only; the screen makes its dialogs in onCreateDialog(int, Bundle))
        Dialog signIn = ReflectionHelpers.callInstanceMethod(list.get(), "onCreateDialog",
                ClassParameter.from(int.class, shadowOf(list.get()).getLastShownDialogId()),
                ClassParameter.from(Bundle.class, null));
        // The first two text fields are taken as phone number, then PIN.
        List<View> fields = views(signIn.getWindow().getDecorView(), EditText.class);
        ((EditText) fields.get(0)).setText("0170 5550124");
        ((EditText) fields.get(1)).setText("4712");
        // button throws an AssertionError when no button carries that exact text.
        button(signIn.getWindow().getDecorView(), list.get().getString(R.string.login)).performClick();
        waitFor("in the cart", () -> TicketingManager.getInstance().getTicketsInShoppingCart().size() == 1);

        // Built without an intent; the cart shows what the TicketingManager singleton holds.
        ActivityController<ShoppingCartActivity> cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup();
        ((CheckBox) views(cart.get().getWindow().getDecorView(), CheckBox.class).get(0)).setChecked(true);
        button(cart.get().getWindow().getDecorView(), cart.get().getString(R.string.purchase_now)).performClick();
        cart.pause().stop().destroy();
        // The portal refuses the unpaid account, and the list shows the error.
        waitFor("refused unpaid", () -> shownErrorOf(list.get()) instanceof PurchaseTicketException);

        // Expects exactly one entry of this phone number to be marked paid.
        assertEquals(1, TicketPortal.setPaid("0170 5550124"));
        // Reloaded by hand, so the purchased list is asked for again after payment.
        TicketingManager.getInstance().loadPurchasedTickets();
        waitFor("listed as purchased", () -> purchased() != null && purchased().getCount() == 1);
        Ticket bought = (Ticket) purchased().getAdapter().getItem(0);
        assertEquals("Einzelfahrt", bought.getName());
        assertEquals("1 Zone", bought.getTariffArea());
    }

    @Test
    public void theLibraryAndTheAppAreOfferedForTheSingleTicket() throws Exception {
        // the library's tickets lead the list (first backend), so the one-tap row is the library's:
        // its purchase screen, with the request id of the trip
        waitFor("offered", () -> oneTapRows().size() == 1);
        oneTapRows().get(0).performClick();
        // startedFor drops any intents recorded before the library's.
        Intent library = waitFor("the library", () -> startedFor(shadowOf(list.get()), HTDActivity.class));
        ExternalConnector excon = (ExternalConnector) library.getSerializableExtra("EXTERNAL_CONNECTOR");
        assertEquals(ExternalConnector.FUNKTION_TICKETKAUF, excon.getStartFunction());
        assertNotNull(excon.getAuskunftRequestID());
        // with the app backend named first, its tickets lead and the row is the app's: not
        // installed here, so the screen offers to install it
        TicketingManager manager = (TicketingManager) TicketingManager.getInstance();
        // Copied and reordered, e.g. [library, …, app] becomes [app, library, …]; only
        // setTicketingBackends applies the new order.
        List<TicketingManager.TicketingBackend> backends = new ArrayList<TicketingManager.TicketingBackend>(manager.getTicketingBackends());
        TicketingManager.TicketingBackend app = manager.getTicketingBackendsMap().get("HandyTicketDEAppTicketing");
        backends.remove(app);
        backends.add(0, app);
        manager.setTicketingBackends(backends);
        // the list opened again, with the manager set up anew
        Intent trip = list.get().getIntent();
        // Destroyed and rebuilt with the same intent, so the list sets up the manager again with
        // the new order.
        list.pause().stop().destroy();
        list = Robolectric.buildActivity(TicketListActivity.class, trip).setup();
        // With activity checks on, starting an activity that nothing resolves fails, as it would
        // for an app that is not installed.
        shadowOf(list.get().getApplication()).checkActivities(true);
        waitFor("the app's row", () -> oneTapRows().size() == 1);
        oneTapRows().get(0).performClick();
        // Integer.valueOf(4).equals copes with a null dialog id while nothing has been shown yet.
        waitFor("install offered", () -> Integer.valueOf(4).equals(shadowOf(list.get()).getLastShownDialogId()));
    }

    @Test
    public void theLibrarysSyncReturnsItsResult() throws Exception {
        ShadowActivity shadow = shadowOf(list.get());
        Intent sync = waitFor("sync started", () -> startedFor(shadow, HTDHiddenActivity.class));
        // The hidden activity is built from the sync intent, because Robolectric only records
        // starts.
        HTDHiddenActivity hidden = Robolectric.buildActivity(HTDHiddenActivity.class, sync).setup().get();
        waitFor("finished", hidden::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(hidden).getResultCode());
        ExternalConnector result = (ExternalConnector) shadowOf(hidden).getResultIntent()
                .getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
        // A result of 1 from the connector is what this test counts as the sync's success.
        assertEquals(1, result.getResult());
    }

    /** The next started activity of that class (those started before it are passed over), or null. */
    private static Intent startedFor(ShadowActivity shadow, Class<?> type) {
        // Every intent peeked is also consumed, the matching one included; with [A, HTDActivity]
        // queued, A is dropped and HTDActivity's intent returned; null once the queue is empty.
        for (Intent i = shadow.peekNextStartedActivity(); i != null; i = shadow.peekNextStartedActivity()) {
            shadow.getNextStartedActivity();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    /** The purchase button of HandyTicketDE's ticket with that fare, or null. */
    private View handyTicketRow(String fare) {
        for (View b : views(list.get().getWindow().getDecorView(), Button.class)) {
            View row = b;
            // Climbs from the button until an ancestor holds the backend icon or the parent is no
            // longer a View.
            while (row.findViewById(R.id.backendIconFirst) == null && row.getParent() instanceof View) {
                row = (View) row.getParent();
            }
            ImageView icon = (ImageView) row.findViewById(R.id.backendIconFirst);
            // The fare text must match exactly, and the icon must be visible and made from the
            // HandyTicketDE drawable.
            if (fare.equals(((Button) b).getText().toString()) && icon != null && icon.getVisibility() == View.VISIBLE
                    && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.handyticket_deutschland) {
                return b;
            }
        }
        return null;
    }

    /** The cart buttons of the one-tap purchase rows above the list. */
    private List<View> oneTapRows() {
        List<View> rows = new ArrayList<View>();
        for (View b : views(list.get().getWindow().getDecorView(), ImageButton.class)) {
            ViewGroup row = (ViewGroup) b.getParent();
            // A one-tap row is an ImageButton whose parent's first child is a TextView with the
            // generic purchase label.
            if (row.getChildAt(0) instanceof TextView && ((TextView) row.getChildAt(0)).getText().toString()
                    .equals(list.get().getString(R.string.ticketingGenericPurchaseButton))) {
                rows.add(b);
            }
        }
        return rows;
    }

    /** The purchased-tickets page (the pager's second page, not shown). */
    private View purchasedPage() {
        // The pager's pages are searched by the type of their ticket list, not by position.
        ViewGroup pager = (ViewGroup) list.get().getWindow().getDecorView().findViewById(R.id.ticket_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View tickets = pager.getChildAt(i).findViewById(R.id.ticket_list);
            if (tickets instanceof PurchasedTicketsListView) {
                return tickets;
            }
        }
        return null;
    }

    /** The list of purchased tickets once it has some, else null. */
    private ListView purchased() {
        // The first ListView inside the purchased page, or null while the page holds none.
        return (ListView) views(purchasedPage(), ListView.class).stream().findFirst().orElse(null);
    }

    /**
     * Finds a button by its exact text anywhere under root.
     */
    private static Button button(View root, String text) {
        for (View b : views(root, Button.class)) {
            if (text.equals(((Button) b).getText().toString())) {
                return (Button) b;
            }
        }
        throw new AssertionError("no button " + text);
    }
}

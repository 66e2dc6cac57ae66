/*
 * Robolectric tests of the ticket list, the options screen and the shopping cart, running against
 * the replacement ticket servers. setUp gives the ticketing manager this app's backends, builds
 * the list, and waits until HandyTicketDE's Einzelfahrt and a Tageskarte row are listed. Each test
 * then drives the listener, dialogs and screens directly and polls with waitFor, which idles the
 * main looper between checks. The manager and GlobalDataManager are singletons that outlive a
 * test, so tearDown signs out, destroys the list and drops the selected trip.
 */
package com.ixvatro.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.backendsOfThisApp;
import static testsupport.Screens.errorOf;
import static testsupport.Screens.signOutOfHandyTicketDE;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.MdvAppConfig;
import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;
import com.ixvatro.efa.ui.views.ticket.PurchasedTicketsListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import replacement.StubServers;
import replacement.tickets.TicketPortal;

/**
 * The ticket screens of the app with the backends of MdvAppConfig, answered by the replacement
 * ticket servers: the tariff's tickets are listed and priced, and a purchase is billed.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketListActivityTest {

    /**
     * Built in setUp and destroyed in tearDown; every test reads its screen and its error sign.
     */
    private ActivityController<TicketListActivity> list;

    @Before
    public void setUp() throws Exception {
        // The servers must be up before the list is built, because the backends start asking them
        // as soon as it sets up.
        StubServers.start();
        ProfileManager.getInstance(RuntimeEnvironment.getApplication());
        // The app configuration is set before backendsOfThisApp makes the fresh manager whose
        // backends it copies.
        AppConfig.init(new MdvAppConfig() { });
        // as the app's start screen does
        GlobalDataManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        // The singleton manager may already exist from another test in this JVM, so the backends
        // are replaced before the list is created.
        backendsOfThisApp();
        // setup() runs create, start and resume, which starts the backends' requests; the rows
        // arrive later on the main looper.
        list = Robolectric.buildActivity(TicketListActivity.class).setup();
        // The list shows a round once every backend has answered; the HandyTicketDE tickets are
        // among them.
        assertTrue("tickets listed", waitFor(() -> handyTicket("Einzelfahrt") != null
                && screen(list.get().getWindow().getDecorView()).contains("Tageskarte")));
    }

    /**
     * Signing out comes first, while the manager still holds the HandyTicketDE backend that
     * deactivateMobile is called on.
     */
    @After
    public void tearDown() {
        signOutOfHandyTicketDE();
        list.pause().stop().destroy();
        // aJourneyTheRequestIdServerRefusesIsNoLibraryPurchase stores a trip here, and it would
        // otherwise reach the next test's list.
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
    }

    @Test
    public void theTariffsTicketsAreListedAndTheChosenOneIsPriced() throws Exception {
        // each kind at its adult single-zone fare
        String shown = screen(list.get().getWindow().getDecorView());
        // screen() puts each text view on its own line, so the empty line between a name and its
        // price comes from an empty text view in the row.
        assertTrue(shown.contains("Einzelfahrt\n\n€2.50") && shown.contains("Tageskarte\n\n€6.20"));
        // The options screen prices the single ticket with the options chosen on it.
        Ticket ticket = handyTicket("Einzelfahrt");
        for (TicketOption option : ticket.getTicketOptions()) {
            // Zone options get "2 Zonen" and all others get "Kind"; with these choices the single
            // ticket costs €1.70, not the €2.50 shown in the list.
            option.dataSelected(option.type.equals("zone") ? "2 Zonen" : "Kind", 1);
        }
        // The intent carries no ticket, so the options screen can only price the one set on the
        // manager here, and it must be set before setup().
        TicketingManager.getInstance().setTicketAboutToPurchase(ticket);
        Intent options = new Intent(RuntimeEnvironment.getApplication(), AdditionalTicketOptionsActivity.class)
                .putExtra(AdditionalTicketOptionsActivity.INTENT_KEY_HAS_SHOPPING_CART, true);
        ActivityController<AdditionalTicketOptionsActivity> screen = Robolectric.buildActivity(AdditionalTicketOptionsActivity.class, options).setup();
        TextView fare = (TextView) screen.get().findViewById(R.id.fare);
        // The price arrives asynchronously; the fare view stays hidden until it does, so the text
        // is read only after that.
        assertTrue("priced", waitFor(() -> fare.getVisibility() == View.VISIBLE));
        assertEquals("€1.70", fare.getText().toString());
        screen.pause().stop().destroy();
    }

    @Test
    public void aPurchaseIsRefusedUnpaidAndOncePaidStoredAndShown() throws Exception {
        // A portal account for the phone number and PIN typed below; purchases on it stay unpaid
        // until setPaid.
        TicketPortal.register("0170 5550123", "4711");
        // Buying while signed out asks for the phone number and PIN first.
        list.get().availableTicketsListViewListener.onTicketClicked(null, handyTicket("Einzelfahrt"));
        // Robolectric's showDialog asks onCreateDialog(int) only; the screen makes its dialogs
        // in onCreateDialog(int, Bundle).
        Dialog signIn = list.get().onCreateDialog(shadowOf(list.get()).getLastShownDialogId(), null);
        // Found depth first, so the phone field comes before the PIN field.
        List<View> fields = views(signIn.getWindow().getDecorView(), EditText.class);
        ((EditText) fields.get(0)).setText("0170 5550123");
        ((EditText) fields.get(1)).setText("4711");
        button(signIn.getWindow().getDecorView(), list.get().getString(R.string.login)).performClick();
        // A successful sign-in puts the clicked ticket in the cart; a size of exactly 1 shows it
        // was added once.
        assertTrue("signed in", waitFor(() -> TicketingManager.getInstance().getTicketsInShoppingCart().size() == 1));

        // Only a checkout turns the list to the purchased tickets.
        ActivityController<ShoppingCartActivity> more = Robolectric.buildActivity(ShoppingCartActivity.class).setup();
        button(more.get().getWindow().getDecorView(), more.get().getString(R.string.purchase_more_tickets)).performClick();
        // Leaving the cart this way must report cancel, so the list is not switched to the
        // purchased tickets.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(more.get()).getResultCode());
        more.pause().stop().destroy();

        ActivityController<ShoppingCartActivity> cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup();
        ((CheckBox) views(cart.get().getWindow().getDecorView(), CheckBox.class).get(0)).setChecked(true);
        button(cart.get().getWindow().getDecorView(), cart.get().getString(R.string.purchase_now)).performClick();
        cart.pause().stop().destroy();
        // A refused purchase shows up only as an exception tag on one of the list's image buttons,
        // which errorOf reads.
        assertTrue("refused", waitFor(() -> errorOf(list.get()) != null));
        assertTrue(errorOf(list.get()) instanceof PurchaseTicketException);
        // The unpaid purchase must not be counted as bought.
        assertEquals(0, purchased().getCount());

        // setPaid returns the number of purchases it marked paid; exactly one was made above.
        assertEquals(1, TicketPortal.setPaid("0170 5550123"));
        // Marking the purchase paid does not refresh the list, so the purchased tickets are loaded
        // again explicitly.
        TicketingManager.getInstance().loadPurchasedTickets();
        assertTrue("shown", waitFor(() -> purchased().getCount() == 1));
        assertEquals("Einzelfahrt", ((Ticket) purchased().getAdapter().getItem(0)).getName());
    }

    @Test
    public void aCancelledShopSignInEndsThePurchaseWithAnError() throws Exception {
        // A bare ticket with only a name and the shop's backend is enough to make the list ask for
        // the shop's sign-in.
        Ticket ticket = new Ticket();
        ticket.setName("Einzelfahrt");
        ticket.setSelectedTicketingBackend("VBSWebTicketing");
        list.get().availableTicketsListViewListener.onTicketClicked(null, ticket);
        // the shop's sign-in: an error dialog of another screen may come first (a screen that an
        // earlier test left open is told of the last purchase's failure as the list sets ticketing up)
        assertTrue("asked", waitFor(() -> ShadowDialog.getLatestDialog() != null && screen(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView()).contains(list.get().getString(R.string.cancel))));
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), list.get().getString(R.string.cancel)).performClick();
        // Cancelling the sign-in ends the purchase with a MobileTicketingException rather than a
        // purchase failure.
        assertTrue("refused", waitFor(() -> errorOf(list.get()) instanceof MobileTicketingException));
    }

    @Test
    public void aJourneyTheRequestIdServerRefusesIsNoLibraryPurchase() throws Exception {
        // a stop without a name: the server answers an error text, not a request id
        Odv from = new Odv();
        from.setType(Odv.TYPE_ODV_STOP);
        // The empty name makes the request-id server answer with an error text, which the library
        // backend has to treat as a refusal.
        from.setName("");
        PartialTrip tram = new PartialTrip();
        tram.setMot(4);
        tram.setOrigin(from);
        tram.setDestination(from);
        Trip trip = new Trip();
        trip.addPartialTrip(tram);
        // The library backend builds its request from the selected trip, so the trip is stored
        // before purchaseTicket.
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
        // Synchronized because the callbacks may run on another thread than the one polling in
        // waitFor.
        List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        TicketingManager manager = (TicketingManager) TicketingManager.getInstance();
        manager.getTicketingBackendsMap().get("HandyTicketDELib").mobileTicketing.purchaseTicket(new Ticket(), new MobileTicketingCallback() {
            @Override
            public void exceptionThrown(MobileTicketingException exception) {
                calls.add("refused");
            }

            @Override
            public void ticketPurchased(Ticket currentTicket) {
                calls.add("purchased");
            }
        });
        assertTrue("refused", waitFor(() -> calls.contains("refused")));
        // Exactly one callback, the refusal: a purchase reported after it would fail the test.
        assertEquals(Arrays.asList("refused"), calls);
    }

    /** The listed ticket of this name that HandyTicketDE sells, or null. */
    private static Ticket handyTicket(String name) {
        // The list is null until a backend has answered, and it is copied because backends may add
        // to it while the loop runs.
        List<Ticket> listed = ((TicketingManager) TicketingManager.getInstance()).getAvailableTicketsSharedResult().getTicketsOfTrip(null);
        for (Ticket t : listed == null ? new ArrayList<Ticket>() : new ArrayList<Ticket>(listed)) {
            // Only level 0 entries match, so nested entries with the same name and backend are
            // skipped.
            if (name.equals(t.getName()) && "HandyTicketDE".equals(t.getSelectedTicketingBackend()) && t.getViewHierarchyLevel() == 0) {
                return t;
            }
        }
        return null;
    }

    /**
     * The purchased tickets page is the first PurchasedTicketsListView, and its rows are the first
     * ListView inside it.
     */
    private ListView purchased() {
        View page = views(list.get().getWindow().getDecorView(), PurchasedTicketsListView.class).get(0);
        return (ListView) views(page, ListView.class).get(0);
    }

    /**
     * Matches the whole text exactly; it throws AssertionError so the test fails with the missing
     * text rather than a null pointer.
     */
    private static Button button(View root, String text) {
        for (View b : views(root, Button.class)) {
            if (text.equals(((Button) b).getText().toString())) {
                return (Button) b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Waits up to 20 s of wall time, running posted tasks without moving the looper clock and
        // sleeping 50 ms per pass so background threads can finish. It returns false instead of
        // failing, so each caller's assertTrue message names what was awaited.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike Screens.screen, this also includes hidden text views, because views() does not check
     * visibility.
     */
    private static String screen(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(root, TextView.class)) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Depth first and including the root itself; hidden views are returned too.
     */
    private static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<View>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}

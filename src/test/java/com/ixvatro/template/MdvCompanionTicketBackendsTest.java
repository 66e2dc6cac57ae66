package com.ixvatro.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.atlas.AtlasTicketExtension;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketingSettings;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.function.Supplier;

import replacement.tickets.CarrierBilling;
import replacement.tickets.TicketShop;

/**
 * Tickets of a trip listed and bought from the MdvCompanion launcher through Atlas carrier billing
 * and the VBS web shop (over https), against their replacements, on Monday 14 December 2026 at 08:00.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MdvCompanionTicketBackendsTest {

    private Companion3SidebarActivity activity;

    private ActivityController<TicketListActivity> list;

    @Before
    public void startOnMondayMorning() throws Exception {
        replacement.StubServers.start();
        MainLoop.getInstance().stopLoop();
        MainLoop.getInstance().revive();
        activity = Robolectric.buildActivity(Companion3SidebarActivity.class).setup().get();
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
        GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
        // Earlier tests' trip query: with both ends still set the trips page asks for trips as it
        // opens, and their answer would reach the page while it gives way to the stop search.
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        GlobalDataManager.getInstance().removeGlobalValue("TripHelper");
        activity.onCommandTriggered(null, new Command(MdvFragment.COMMAND_SHOW_DATE_TIME_DIALOG));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2026, Calendar.DECEMBER, 14);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setHour(8);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setMinute(0);
        dialog.findViewById(R.id.ok_button).performClick();
    }

    @After
    public void closeTheList() {
        // Destroyed, as leaving the screen does: a list left open stays subscribed to the app's
        // events and keeps the ticketing manager from being set up again by the next list.
        if (list != null) {
            list.pause().stop().destroy();
        }
        // signed out of the web shop again, as the settings page does: the app's preferences
        // outlive the test
        VBSWebTicketingSettings shop = (VBSWebTicketingSettings) ((TicketingManager) TicketingManager.getInstance())
                .getTicketingBackendsMap().get("VBSWebTicketing").ticketingSettings;
        shop.setEmail("");
        shop.setPassword("");
        shop.save();
    }

    @Test
    public void atlasBillsTheCarrierUnpaidUntilPaid() throws Exception {
        // the merchant that AtlasTicketing signs in as
        CarrierBilling.addMerchant("demo", "YOUR_PASSWORD");
        TicketListActivity list = ticketsOfTripToStadtpark();
        buyButton(list, "AtlasTicketing").performClick();
        checkout(list);
        String transaction = waitFor(CarrierBilling::lastTransaction);
        // The app asks again while the capture is answered unpaid.
        waitFor(() -> CarrierBilling.unpaidAnswers(transaction) >= 2 ? transaction : null);
        assertNull(boughtThroughAtlas());
        assertTrue(CarrierBilling.setPaid(transaction));
        Ticket bought = waitFor(MdvCompanionTicketBackendsTest::boughtThroughAtlas);
        assertTrue(((AtlasTicketExtension) bought.getTicketExtension()).getBarcode().length() > 0);
    }

    @Test
    public void vbsSignInRefusedUntilTheUserIsMadeThenThePurchaseIsUnpaid() throws Exception {
        TicketListActivity list = ticketsOfTripToStadtpark();
        buyButton(list, "VBSWebTicketing").performClick();
        Dialog signIn = waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest.isShowing() && !views(latest.getWindow().getDecorView(), Button.class).isEmpty()
                    && ((Button) views(latest.getWindow().getDecorView(), Button.class).get(0)).getText().toString()
                            .equals(activity.getString(R.string.login)) ? latest : null;
        });
        ((EditText) views(signIn.getWindow().getDecorView(), EditText.class).get(0)).setText("kunde@example.org");
        ((EditText) views(signIn.getWindow().getDecorView(), EditText.class).get(1)).setText("geheim");
        button(signIn, R.string.login).performClick();
        // no such customer yet
        waitFor(() -> I18n.get("Error_Ticketing.PARAMETER_WRONG").equals(ShadowToast.getTextOfLatestToast()) ? "refused" : null);
        TicketShop.addCustomer("kunde@example.org", "geheim");
        button(signIn, R.string.login).performClick();
        Object error = waitFor(() -> errorOf(list));
        assertEquals("Zahlung nicht erfolgt", ((Exception) error).getMessage());
    }

    @Test
    public void theTripsListShowsTheRowsOfEveryBackendOnce() throws Exception {
        TicketListActivity list = ticketsOfTripToStadtpark();
        // every backend has answered
        tripTicket("HandyTicketDE");
        // the library and the app show their tickets without selling them
        assertEquals(Arrays.asList("Einzelfahrt Kind €1.70", "Einzelfahrt Kind €1.70",
                "Einzelfahrt Kind €1.70 AtlasTicketing", "Einzelfahrt Kind €1.70 VBSWebTicketing",
                "Einzelfahrt €1.70 HandyTicketDE", "Einzelfahrt €3.40", "Einzelfahrt €3.40",
                "Einzelfahrt €3.40 AtlasTicketing", "Einzelfahrt €3.40 HandyTicketDE",
                "Einzelfahrt €3.40 VBSWebTicketing"), waitFor(() -> rows(list)));
    }

    /** The trip's ticket that the backend sells, once every backend has answered. */
    private static Ticket tripTicket(String backend) throws Exception {
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        TicketingManager.AvailableTicketsSharedResult result = ((TicketingManager) TicketingManager.getInstance()).getAvailableTicketsSharedResult();
        return waitFor(() -> {
            for (Ticket t : result.resultAvailable(trip) ? new ArrayList<Ticket>(result.getTicketsOfTrip(trip)) : new ArrayList<Ticket>()) {
                if (backend.equals(t.getSelectedTicketingBackend()) && t.isPurchasable()) {
                    return t;
                }
            }
            return null;
        });
    }

    /** The buy button of the backend's first row in the list. */
    private static View buyButton(TicketListActivity list, String backend) throws Exception {
        return find(list.getWindow()::getDecorView, backend + "'s row", v -> v.getId() == R.id.purchase
                && v instanceof Button && backend.equals(backendOf(v)));
    }

    /** The backend of the ticket that the buy button buys. */
    private static String backendOf(View buy) {
        return ((Ticket) ReflectionHelpers.getField(shadowOf(buy).getOnClickListener(), "ticket")).getSelectedTicketingBackend();
    }

    /** Each row of the available tickets, its texts and the backend that sells it, sorted; null while loading. */
    private static List<String> rows(TicketListActivity list) {
        List<String> rows = new ArrayList<String>();
        for (View title : views(views(list.getWindow().getDecorView(), AvailableTicketsListView.class).get(0), TextView.class)) {
            if (title.getId() != R.id.title) {
                continue;
            }
            String row = ((TextView) title).getText().toString();
            for (View v : views((View) title.getParent(), TextView.class)) {
                if (v instanceof Button) {
                    row += " " + backendOf(v);
                } else if (v != title && ((TextView) v).length() > 0) {
                    row += " " + ((TextView) v).getText();
                }
            }
            rows.add(row);
        }
        Collections.sort(rows);
        return rows.isEmpty() ? null : rows;
    }

    /** Buys the shopping cart's tickets on the cart screen that the list's checkout opens. */
    private void checkout(TicketListActivity list) throws Exception {
        View checkout = find(list.getWindow()::getDecorView, "checkout", v -> v instanceof Button
                && ((Button) v).getText().toString().equals(list.getString(com.ixvatro.common.R.string.ticket_purchase_checkout)));
        checkout.performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        while (!started.getComponent().getClassName().equals(ShoppingCartActivity.class.getName())) {
            started = shadowOf(list).getNextStartedActivity();
        }
        ActivityController<ShoppingCartActivity> cart = Robolectric.buildActivity(ShoppingCartActivity.class, started).setup();
        for (View terms : views(cart.get().getWindow().getDecorView(), CheckBox.class)) {
            ((CheckBox) terms).setChecked(true);
        }
        find(cart.get().getWindow()::getDecorView, "purchase", v -> v instanceof Button
                && ((Button) v).getText().toString().equals(list.getString(com.ixvatro.common.R.string.purchase_now))).performClick();
        cart.pause().stop().destroy();
    }

    /** The purchased ticket that Atlas billed, or null. */
    private static Ticket boughtThroughAtlas() {
        for (Ticket t : new ArrayList<Ticket>(((TicketingManager) TicketingManager.getInstance()).producePurchasedTicketsUpdate().getPurchasedTickets())) {
            if (t.getTicketExtension() instanceof AtlasTicketExtension) {
                return t;
            }
        }
        return null;
    }

    /** The exception on the error sign that the list screen shows after a failed purchase. */
    private static Object errorOf(TicketListActivity list) {
        for (View v : views(list.getWindow().getDecorView(), ImageButton.class)) {
            if (v.getTag() instanceof Exception) {
                return v.getTag();
            }
        }
        return null;
    }

    private static Button button(Dialog dialog, int text) {
        for (View b : views(dialog.getWindow().getDecorView(), Button.class)) {
            if (dialog.getContext().getString(text).equals(((Button) b).getText().toString())) {
                return (Button) b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<View>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Waits, while the main looper runs, until the value is there. */
    private static <T> T waitFor(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.call();
            if (found != null) {
                return found;
            }
        }
        fail("not there in 20 s");
        return null;
    }

    /** Plans Hauptbahnhof to Stadtpark, opens the trip and its tickets. */
    private TicketListActivity ticketsOfTripToStadtpark() throws Exception {
        open(R.string.page_trips);
        choose(R.id.origin_input, "Hauptb", "Hauptbahnhof");
        choose(R.id.destination_input, "Stadtp", "Stadtpark");
        tap(find("08:00"));
        tap(find("Einzelfahrt"));
        list = Robolectric.buildActivity(TicketListActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        return list.get();
    }

    /** Touches the field, types the start of the name in the suggest page and picks the stop. */
    private void choose(int field, String typed, String stop) throws Exception {
        page().findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) page().findViewById(R.id.odv_text_input)).setText(typed);
        tap(find(stop));
    }

    private void open(int label) {
        ListView sidebar = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < sidebar.getCount(); i++) {
            if (activity.getString(label).equals(sidebar.getItemAtPosition(i))) {
                sidebar.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page over the tabs (the trips page). */
    private View page() {
        return activity.findViewById(R.id.page_container);
    }

    /** Taps the view or the row that holds it. */
    private void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A text view whose text matches the pattern. */
    private View find(String pattern) throws Exception {
        return find(this::page, pattern, v -> v instanceof TextView && !(v instanceof EditText)
                && ((TextView) v).getText().toString().matches(pattern));
    }

    /** Waits, while the requests run, until the screen shows a view that matches. */
    private static View find(Supplier<View> in, String what, Predicate<View> match) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            View found = find(in.get(), match);
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        StringBuilder shown = new StringBuilder();
        find(in.get(), v -> v instanceof TextView && shown.append(" | ").append(((TextView) v).getText()) == null);
        fail("not shown: " + what + "; shown:" + shown);
        return null;
    }

    private static View find(View view, Predicate<View> match) {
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
}

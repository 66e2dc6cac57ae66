package com.ixvatro.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.i18n.I18n;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import replacement.tickets.CarrierBilling;
import replacement.tickets.TicketShop;

import testsupport.MdvScreens;

/**
 * Tickets of a trip listed and bought from the MdvCompanion launcher through Atlas carrier billing
 * and the VBS web shop (over https), against their replacements, on the next Monday at 08:00.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MdvCompanionTicketBackendsTest extends MdvScreens {

    private ActivityController<TicketListActivity> list;

    @Before
    public void start() throws Exception {
        startOnMondayMorning();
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
        String transaction = idleUntil(CarrierBilling::lastTransaction);
        // The app asks again while the capture is answered unpaid.
        idleUntil(() -> CarrierBilling.unpaidAnswers(transaction) >= 2 ? transaction : null);
        assertNull(boughtThroughAtlas());
        assertTrue(CarrierBilling.setPaid(transaction));
        Ticket bought = idleUntil(MdvCompanionTicketBackendsTest::boughtThroughAtlas);
        assertTrue(((AtlasTicketExtension) bought.getTicketExtension()).getBarcode().length() > 0);
    }

    @Test
    public void vbsSignInRefusedUntilTheUserIsMadeThenThePurchaseIsUnpaid() throws Exception {
        TicketListActivity list = ticketsOfTripToStadtpark();
        buyButton(list, "VBSWebTicketing").performClick();
        Dialog signIn = idleUntil(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest.isShowing() && !allViews(latest.getWindow().getDecorView(), Button.class).isEmpty()
                    && ((Button) allViews(latest.getWindow().getDecorView(), Button.class).get(0)).getText().toString()
                            .equals(activity.getString(R.string.login)) ? latest : null;
        });
        ((EditText) allViews(signIn.getWindow().getDecorView(), EditText.class).get(0)).setText("kunde@example.org");
        ((EditText) allViews(signIn.getWindow().getDecorView(), EditText.class).get(1)).setText("geheim");
        button(signIn, R.string.login).performClick();
        // no such customer yet
        idleUntil(() -> I18n.get("Error_Ticketing.PARAMETER_WRONG").equals(ShadowToast.getTextOfLatestToast()) ? "refused" : null);
        TicketShop.addCustomer("kunde@example.org", "geheim");
        button(signIn, R.string.login).performClick();
        Object error = idleUntil(() -> errorOf(list));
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
                "Einzelfahrt €3.40 VBSWebTicketing"), idleUntil(() -> rows(list)));
    }

    /** The trip's ticket that the backend sells, once every backend has answered. */
    private static Ticket tripTicket(String backend) throws Exception {
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        TicketingManager.AvailableTicketsSharedResult result = ((TicketingManager) TicketingManager.getInstance()).getAvailableTicketsSharedResult();
        return idleUntil(() -> {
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
        for (View title : allViews(allViews(list.getWindow().getDecorView(), AvailableTicketsListView.class).get(0), TextView.class)) {
            if (title.getId() != R.id.title) {
                continue;
            }
            String row = ((TextView) title).getText().toString();
            for (View v : allViews((View) title.getParent(), TextView.class)) {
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
        for (View terms : allViews(cart.get().getWindow().getDecorView(), CheckBox.class)) {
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

    private static Button button(Dialog dialog, int text) {
        for (View b : allViews(dialog.getWindow().getDecorView(), Button.class)) {
            if (dialog.getContext().getString(text).equals(((Button) b).getText().toString())) {
                return (Button) b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Plans Hauptbahnhof to Stadtpark, opens the trip and its tickets. */
    private TicketListActivity ticketsOfTripToStadtpark() throws Exception {
        open(R.string.page_trips);
        choose(this::pageOverTabs, R.id.origin_input, "Hauptb", "Hauptbahnhof");
        choose(this::pageOverTabs, R.id.destination_input, "Stadtp", "Stadtpark");
        tap(find(this::pageOverTabs, "08:00", text("08:00")));
        tap(find(this::pageOverTabs, "Einzelfahrt", text("Einzelfahrt")));
        list = Robolectric.buildActivity(TicketListActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        return list.get();
    }
}

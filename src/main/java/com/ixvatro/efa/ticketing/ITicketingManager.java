/*
 * Declares the operations the ticketing screens call on one coordinator: keeping a shopping cart
 * and the ticket about to be purchased, purchasing, deleting and repurchasing tickets, loading
 * available and purchased tickets, checking ticket options and loading their data, building
 * preference categories and loading or saving them, and creating the views those screens show.
 * Several loads return void, so their results reach callers through listeners or, for purchased
 * tickets, through the event that producePurchasedTicketsUpdate returns. inject takes the context
 * and AppEventsQueue and can fail with MobileTicketingException.
 */
package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.events.PurchasedTicketsLoadedAppEvent;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;
import java.util.Map;

public interface ITicketingManager {

    /**
     * Values getTicketActions may report; MobileTicketingUI.TicketDetailsViewCallback has one
     * handler for each of the two.
     */
    public enum TicketActions {DELETE, REPURCHASE}


    void removeTicketFromShoppingCart(Ticket t);

    void clearShoppingCart();

    List<ShoppingCart.ShoppingCartItem> getTicketsInShoppingCart();

    Ticket getTicketAboutToPurchase();

    void setTicketAboutToPurchase(Ticket t);

    void addToCart(Ticket t);

    void purchaseTickets();

    /**
     * The MobileTicketing base class answers its own getTicketActions with an empty list, meaning
     * no actions.
     */
    List<TicketActions> getTicketActions(Ticket t);

    void deletePurchasedTicket(Ticket t);

    Ticket purchaseTicketAgain(Ticket t);

    void loadPurchasedTickets();

    PurchasedTicketsLoadedAppEvent producePurchasedTicketsUpdate();

    void setDisplayedTicket(Ticket t);

    Ticket getDisplayedTicket();

    boolean isPurchasingGoingOn();

    void loadAvailableTickets(Trip journey, Context ctx);

    boolean genericAvailableTicketsPresent();

    boolean purchaseRequiresAdditionOptions(Ticket t);

    boolean isTicketOptionEnabled(Ticket t, TicketOption to);

    /**
     * The outcome is reported through pListener rather than returned; the MobileTicketing base
     * verifies any ticket as valid straight away.
     */
    void verifyTicketOptions(Ticket ticket, IGenericProgressListener pListener);

    /**
     * The ticketOptionIndex and odvparams are passed straight to the loader. Results arrive through
     * dataloaderlistener, not as a return value.
     */
    void loadDataForTicketOption(Context ctx, int ticketOptionIndex, GenericCollectionLoaderListener dataloaderlistener, Map<String, String> odvparams);

    void updateTicketOptions(Ticket ticket);

    List<PreferenceCategory> createPreferenceCategories(Context ctx, PreferenceScreen preferenceScreen);

    void loadSettings(List<PreferenceCategory> preferencecats);

    /**
     * The preferenceCategories parameter is the list of preference categories to persist.
     */
    void saveSettings(List<PreferenceCategory> preferenceCategories, SharedPreferences sp);

    View createTicketOptionsView(Context ctx, Ticket ticket, AdditionalTicketOptionCallback callback);

    LinearLayout createTicketView(Context ctx, Ticket t, MobileTicketingUI.TicketDetailsViewCallback callback);

    void trafficNetworkChanged(Context context);

    void inject(Context ctx, AppEventsQueue appeventsqueue) throws MobileTicketingException;

    View createGenericTicketPurchaseButton(Context context, List<Ticket> tickets);

    View createHeaderViewForTickets(Context context, List<Ticket> tickets);

    boolean additionalTicketOptionsFooterViewEnabled(Ticket ticket);

    LinearLayout createShoppingCartDisclaimerView(Context context);

    void teardown();

    List<TicketingManager.TicketingBackend> getTicketingBackends();

    Dialog createAuthenticationView(Context context,AuthenticatorCallback authenticationCallback, Ticket ticket);

    boolean displayTicketAfterPurchase(Ticket ticket);

    boolean showButtonbarOnAdditionalTicketOptionsActivity();

    /**
     * Backends are named by string; MobileTicketing.getName defaults to the backend's simple class
     * name, which is the value to pass unless a backend overrides it.
     */
    boolean userIsAllowedToUseTicketingSystem(String ticketingBackendName);

    boolean supportsPurchasedTicketsManagement(String name);

    boolean isTicketingEnabled();
}

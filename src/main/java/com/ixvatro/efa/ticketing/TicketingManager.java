/*
 * Keeps one ticketing manager that builds the configured ticketing backends and routes each
 * request to the backend named by the ticket's selected backend. Loads of available and purchased
 * tickets are handed to every backend at once. The answers meet in two shared collectors that
 * count results and post one app event when every backend has reported. Purchases empty the
 * shopping cart into a queue, and each ticket is bought on its own thread; a backend callback
 * starts the next ticket, so purchases run one after another. inject() must run before any load or
 * purchase, because it sets the event queue, the context and the storage and creates the
 * collectors; teardown() clears them again.
 */
package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDE;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDEUI;
import com.ixvatro.efa.ticketing.HandyTicketDEApp.HandyTicketDEAppTicketing;
import com.ixvatro.efa.ticketing.HandyTicketDEApp.HandyTicketDEAppTicketingUI;
import com.ixvatro.efa.ticketing.atlas.AtlasTicketing;
import com.ixvatro.efa.ticketing.atlas.AtlasTicketingUI;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.dummy.AsyncDummyMobileTicketing;
import com.ixvatro.efa.ticketing.dummy.AsyncDummySettings;
import com.ixvatro.efa.ticketing.dummy.AsyncDummyUI;
import com.ixvatro.efa.ticketing.eosuptradelib.EOSUptradeLib;
import com.ixvatro.efa.ticketing.eosuptradelib.EOSUptradeLibTicketingUI;
import com.ixvatro.efa.ticketing.events.AvailableTicketsLoadedAppEvent;
import com.ixvatro.efa.ticketing.events.MobileTicketingExceptionThrownAppEvent;
import com.ixvatro.efa.ticketing.events.PurchasedTicketsLoadedAppEvent;
import com.ixvatro.efa.ticketing.events.ShoppingCartChangedAppEvent;
import com.ixvatro.efa.ticketing.events.StartIntentAppEvent;
import com.ixvatro.efa.ticketing.events.TicketPlacedInShoppingCartAppEvent;
import com.ixvatro.efa.ticketing.events.TicketPurchaseFinishedAppEvent;
import com.ixvatro.efa.ticketing.events.TicketPurchaseProgressUpdateAppEvent;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.handyticketdelib.HandyTicketDELib;
import com.ixvatro.efa.ticketing.handyticketdelib.HandyTicketDELibUI;
import com.ixvatro.efa.ticketing.mvgvendingmachine.MVGQRCodeTicketing;
import com.ixvatro.efa.ticketing.mvgvendingmachine.MVGQRCodeTicketingUI;
import com.ixvatro.efa.ticketing.sbbmobile.SBBMobileTicketing;
import com.ixvatro.efa.ticketing.sbbmobile.SBBMobileTicketingUI;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketing;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketingSettings;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketingUI;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The single instance is created when the class is first loaded, so the configured backends are
 * built at that point, before inject() has supplied a context or an event queue.
 */
public class TicketingManager implements ITicketingManager {

    /* ======== constants ======== */

    public static final String LOG_TAG = "Ticketing";

    public static final String LOG_TAG_UI = "TicketingUI";

    /* ======== inner classes ======== */

    public class TicketingBackend {

        /**
         * Does the ticket work for one backend; its getName() is the key in ticketingBackendsMap
         * and is compared with Ticket.getSelectedTicketingBackend().
         */
        public MobileTicketing mobileTicketing;

        /**
         * Set only for the HandyTicketDE, AsyncDummy and VBSWebTicketing backends; it is null for
         * the others.
         */
        public TicketingSettings ticketingSettings;

        /**
         * Stays null for backends added through addMobileTicketingBackend.
         */
        public MobileTicketingUI mobileTicketingUI;

        public boolean backendLoadedPurchasedTickets;

    }

    /**
     * Collects one round of purchased-ticket loads from all backends and publishes the merged list
     * once the number of results reaches the number of backends.
     */
    public class PurchasedTicketsSharedResult {

        Map<String, List<Ticket>> backendTickets = Collections.synchronizedMap(new HashMap<String, List<Ticket>>());

        //stores the number of backends that have added their tickets
        AtomicInteger done = new AtomicInteger(0);

        //amount of backends present
        int size;

        /**
         * Holds the tickets of all backends that have reported in the current round, in the order
         * their results arrived.
         */
        List<Ticket> purchasedTickets = Collections.synchronizedList(new ArrayList<Ticket>());

        /**
         * size is the backend count at inject() time, after failed backends are removed. With size
         * 0, isDone() is true at once and every addResult call returns without doing anything.
         */
        public PurchasedTicketsSharedResult(int size) {
            this.size = size;
        }

        // this method may be called parallel, so synchronize
        public synchronized void addResult(List<Ticket> tickets) {

            // Results that arrive after the round is complete are dropped until reset(); with size
            // 2, a third call adds nothing.
            if(isDone())
                return;

            purchasedTickets.addAll(tickets);
            // Each call counts as one backend, whatever the length of its list; an empty list
            // still completes that backend's share.
            done.addAndGet(1);

            MDVLogger.d(LOG_TAG, "done="+ done +" size=" + size);

            // Runs only for the result that completes the round. For example, with 3 backends the
            // third addResult makes done 3, and the merged list is published once.
            if(isDone()) {
                // The manager gets a copy of this object's list, so a later reset() does not
                // empty the list the manager and the posted event hold.
                TicketingManager.this.purchasedTickets = Collections.synchronizedList(new ArrayList<Ticket>(purchasedTickets));
                // Sorts the new manager list by validity end before anyone receives it.
                reorderTickets();
                MDVLogger.d(LOG_TAG, "POST PurchasedTicketsLoadedAppEvent");
                // The event carries the manager's list itself, so later purchases added to that
                // list show up in it.
                appEventsQueue.post(new PurchasedTicketsLoadedAppEvent(TicketingManager.this.purchasedTickets));
            }
        }

        /**
         * The check uses >= rather than ==, so the round stays complete if done ever goes past
         * size.
         */
        public synchronized boolean isDone() {
            return(done.get() >= size);
        }

        /**
         * Only posts the exception. It does not advance done, so a backend reporting an error this
         * way does not count toward completing the round.
         */
        public synchronized void reportError(MobileTicketingException e) {
            appEventsQueue.post(new MobileTicketingExceptionThrownAppEvent(e));
        }

        /**
         * Unlike the subclass, this keeps the reference to purchasedTickets and only empties it;
         * the manager holds its own copy.
         */
        public void reset() {
            // Sets the counter back to zero so the next round counts from the start. The list
            // object is kept and only emptied.
            done.set(0);
            purchasedTickets.clear();
        }

    }

    /**
     * Per-trip variant of the collector. A round is complete when each backend has added a result
     * for the same trip; results are counted per trip. The inherited purchasedTickets list is not
     * used here.
     */
    public class AvailableTicketsSharedResult extends PurchasedTicketsSharedResult {

        /**
         * The trip of the most recent addResult call, already mapped to dummyTrip when the call
         * passed null.
         */
        Trip localTrip;

        /**
         * Per-trip ticket lists inside the collector. When a round completes, they are copied into
         * the manager's map of the same name.
         */
        Map<Trip, List<Ticket>> availableTicketsOfTrip = Collections.synchronizedMap(new HashMap<Trip, List<Ticket>>());

        /**
         * Number of results received so far for each trip; it decides when that trip's round is
         * complete.
         */
        Map<Trip, Integer> resultsOfTrip = Collections.synchronizedMap(new HashMap<Trip, Integer>());

        // used as map key if trip is null
        Trip dummyTrip = new Trip();

        // The trip whose list a screen asked for last (dummyTrip for none): only its round is
        // posted, not a round loaded for another purpose, e.g. before the purchased tickets.
        Trip shownTrip = dummyTrip;

        // Set when a list asks for the no-trip round, until reset(): loadPurchasedTickets leaves
        // that round to the list, since a round counts answers, not backends.
        boolean noTripRoundAsked = false;

        public AvailableTicketsSharedResult(int size) {
            super(size);
        }

        // this method may be called parallel, so synchronize
        public synchronized void addResult(Trip trip, List<Ticket> tickets, boolean sendAppEvents) {
            // tickets must not be null here: its size is logged and its entries are added below.
            MDVLogger.d(LOG_TAG, "AvailableTicketsSharedResult#add  #tickets "+ tickets.size() +" trip: "+ trip);

            // A null trip is stored under dummyTrip, so a no-trip round shares one key with
            // shownTrip, getTicketsOfTrip(null) and resultAvailable(null).
            if(trip == null) {
                trip = dummyTrip;
            }
            // Each trip has its own count, so results for trip A never complete a round for trip B,
            // also when results for both arrive in turn. The per-trip lists already in the map are
            // kept.
            Integer results = resultsOfTrip.get(trip);
            // The inherited done now holds this trip's own count, so isDone() compares it with
            // size. Example with 3 backends: trip A gets 2 results and trip B gets 1; a third
            // result for A sets done to 3 and completes A only.
            done.set(results == null ? 1 : results + 1);
            resultsOfTrip.put(trip, done.get());
            // Lists for the same trip grow across calls, so each backend's tickets are appended to
            // those already received.
            localTrip = trip;
            List<Ticket> at = availableTicketsOfTrip.get(trip);
            if(at == null) {
                at = new ArrayList<Ticket>();
            }
            at.addAll(tickets);
            availableTicketsOfTrip.put(localTrip, at);

            // On completion, the entire per-trip map goes into the manager's cache. The lists are
            // copied by reference, so the cache and the collector share them until reset() clears
            // the collector's map.
            if(isDone()) {
                MDVLogger.d(LOG_TAG, "AvailableTicketsSharedResult#isDone  #tickets "+ tickets.size() +" trip: "+ trip);
                TicketingManager.this.availableTicketsOfTrip.putAll(availableTicketsOfTrip);
                // The reference comparison posts only the round of the trip last requested by
                // loadAvailableTickets. A no-trip round started by loadPurchasedTickets while trip
                // A is shown is stored but not posted.
                if(sendAppEvents && localTrip == shownTrip) {
                    // Subscribers get a snapshot copy, so results added to the trip later do not
                    // change a list they already received.
                    appEventsQueue.post(new AvailableTicketsLoadedAppEvent(new ArrayList<Ticket>(availableTicketsOfTrip.get(localTrip))));
                }
            }
        }

        /**
         * Returns null when nothing has arrived for the trip yet.
         */
        public List<Ticket> getTicketsOfTrip(Trip trip) {
            return availableTicketsOfTrip.get((trip == null) ? dummyTrip : trip);
        }

        /**
         * Clears every trip's count and list and the no-trip flag, but keeps shownTrip, so the
         * screen's last request still decides what gets posted.
         */
        @Override
        public void reset() {
            done.set(0);
            localTrip = null;
            noTripRoundAsked = false;
            availableTicketsOfTrip.clear();
            resultsOfTrip.clear();
        }

        /**
         * True once every backend has reported for this trip.
         */
        public boolean resultAvailable(Trip trip) {
            // Answers true once every backend has reported for the trip, in which case
            // loadAvailableTickets reposts the cached list instead of querying the backends again.
            Integer results = resultsOfTrip.get((trip == null) ? dummyTrip : trip);
            return(results != null && results >= size);
        }
    }

    /* ======== fields ======== */

    List<TicketingBackend> ticketingBackends = new ArrayList<TicketingBackend>();

    /**
     * Name-to-backend lookup used by most ticket operations. createTicketingBackend,
     * addMobileTicketingBackend and inject keep it in step with ticketingBackends.
     */
    Map<String, TicketingBackend> ticketingBackendsMap = new HashMap<String, TicketingBackend>();

    /**
     * Created once by inject() and shared by all backends through initStorageBackend; teardown()
     * sets it back to null.
     */
    TicketingStorageManager storageManager = null;

    @Deprecated
    MobileTicketing mobileTicketing = null;

    @Deprecated
    MobileTicketingUI mobileTicketingUI = null;

    @Deprecated
    TicketingSettings ticketingSettings = null;

    /**
     * The shopping cart, as an unsynchronized list. The same ticket can be added more than once.
     */
    List<Ticket> ticketsInShoppingCart = new ArrayList<Ticket>();

    /**
     * Replaced by a new list when a purchased round completes or a reload starts. Purchase
     * callbacks also add to it or clear it directly.
     */
    List<Ticket> purchasedTickets = Collections.synchronizedList(new ArrayList<Ticket>());

    /**
     * Purchase queue, filled from the cart by purchaseTickets() and emptied from the front by the
     * purchase callbacks.
     */
    List<Ticket> ticketsToPurchase = Collections.synchronizedList(new ArrayList<Ticket>());

    List<String> purchasedTicketsLoadedBackends = new ArrayList<String>();

    /**
     * Cache of available tickets per trip, filled only by a completed AvailableTicketsSharedResult
     * round. trafficNetworkChanged() and teardown() clear it.
     */
    Map<Trip, List<Ticket>> availableTicketsOfTrip = new HashMap<Trip, List<Ticket>>();

    /**
     * True from purchaseTickets() until the queue is empty, after either a success or a failure.
     */
    private boolean purchasingGoingOn = false;

    /**
     * Must be set through setTicketAboutToPurchase before loadDataForTicketOption, which reads its
     * options.
     */
    Ticket ticketAboutToPurchase = null;

    Ticket displayedTicket = null;

    PurchasedTicketsSharedResult purchasedTicketsSharedResult;

    AvailableTicketsSharedResult availableTicketsSharedResult;

    @Deprecated
    Trip dummyAvailableTrip = new Trip();

    /**
     * Doubles as the injected flag: inject() returns early while it is non-null, and teardown()
     * sets it to null.
     */
    private AppEventsQueue appEventsQueue;

    /**
     * Context from inject(). loadPurchasedTickets uses it for the no-trip available-tickets round.
     */
    private Context context;

    //latest updated event
    private TicketPurchaseProgressUpdateAppEvent currentTicketPurchaseProgressUpdateAppEvent;

    /**
     * Built eagerly, so the constructor runs once, when the class initializes.
     */
    private final static TicketingManager INSTANCE = new TicketingManager();

    /* ======== ctor ======== */

    protected TicketingManager() {
        super();
        // Backend names come from the app configuration; a null or empty array leaves ticketing
        // disabled, see isTicketingEnabled().
        String[] ticketingBackendsConfig = AppConfig.getInstance().Ticketing_Backends;
        createTicketingBackend(ticketingBackendsConfig);
    }

    /* ======== public static methods ======== */


    /**
     * The (to be) returned instance of this class' singleton
     * (Singleton pattern)
     *
     * @return The ticketing manager instance
     */
    public static ITicketingManager getInstance() {
        return INSTANCE;
    }

    /* ======== public methods ======== */

    @Override
    public boolean additionalTicketOptionsFooterViewEnabled(Ticket ticket) {
        // The first backend whose name matches the ticket decides; the method returns false when
        // no backend matches.
        for(TicketingBackend backend : ticketingBackends) {
            if(backend.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend())) {
                return(backend.mobileTicketingUI.additionalTicketOptionsFooterViewEnabled(ticket));
            }
        }
        return(false);
    }

    protected void addMobileTicketingBackend(MobileTicketing mobileTicketing) {

        // Only mobileTicketing is set; mobileTicketingUI and ticketingSettings stay null for this
        // backend.
        TicketingBackend tb = new TicketingBackend();
        tb.mobileTicketing = mobileTicketing;
        ticketingBackends.add(tb);
        ticketingBackendsMap.put(tb.mobileTicketing.getName(), tb);

    }

    @Override
    public void addToCart(Ticket ticket) {
        ticketsInShoppingCart.add(ticket);
        MDVLogger.d(LOG_TAG, "POST TicketPlacedInShoppingCartAppEvent");
        // Two events are posted: one signals the add, and the other carries a fresh copy of the
        // whole cart.
        appEventsQueue.post(new TicketPlacedInShoppingCartAppEvent());
        appEventsQueue.post(new ShoppingCartChangedAppEvent(getTicketsInShoppingCart()));
    }

    @Override
    public void clearShoppingCart() {
        ticketsInShoppingCart.clear();
        appEventsQueue.post(new ShoppingCartChangedAppEvent(getTicketsInShoppingCart()));
    }

    @Override
    public Dialog createAuthenticationView(Context context, AuthenticatorCallback callback, Ticket ticket) {

        for(TicketingBackend backend : ticketingBackends) {
            // A welcome view is returned only when the ticket's backend reports an unauthenticated
            // user; for an authenticated user or an unknown backend the result is null.
            if(backend.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend()) &&
                    (! backend.mobileTicketing.userIsAuthenticated())) {
                return(backend.mobileTicketingUI.generateWelcomeView(context, callback));
            }
        }
        return(null);
    }

    @Override
    public View createGenericTicketPurchaseButton(Context context, List<Ticket> availableTickets) {

        // A null or empty list gives no button.
        if((availableTickets == null) || (availableTickets.size() == 0)) {
            return(null);
        }

        View view = null;

        // With exactly one backend, that backend builds the button whatever the tickets name; with
        // several, the first ticket's backend builds it for the whole list.
        if((ticketingBackends.size() == 1) && (ticketingBackends.get(0).mobileTicketingUI != null)) {
            view = ticketingBackends.get(0).mobileTicketingUI.generateCommonPurchaseView(context, availableTickets);
        }
        else if(ticketingBackends.size() == 1) {
            view = null;
        }
        else {
            TicketingBackend backend = ticketingBackendsMap.get(availableTickets.get(0).getSelectedTicketingBackend());
            view = backend.mobileTicketingUI.generateCommonPurchaseView(context, availableTickets);
        }

        return(view);
    }

    @Override
    public View createHeaderViewForTickets(Context context, List<Ticket> availableTickets) {

        if((availableTickets == null) || (availableTickets.size() == 0)) {
            return(null);
        }

        // The first ticket's backend builds the header for the whole list. The result is null when
        // that backend is unknown or has no UI.
        TicketingBackend backend = ticketingBackendsMap.get(availableTickets.get(0).getSelectedTicketingBackend());
        if((backend != null) && (backend.mobileTicketingUI != null)) {
            return backend.mobileTicketingUI.generateAvailableTicketsListHeaderView(context, availableTickets);
        }
        return(null);
    }

    @Override
    public List<PreferenceCategory> createPreferenceCategories(Context context, PreferenceScreen preferenceScreen) {

        // Stays null, not an empty list, when no backend offers a category.
        List<PreferenceCategory> retVal = null;
        for(TicketingBackend backend : ticketingBackends) {
            PreferenceCategory preferenceCategory = backend.mobileTicketingUI.generatePreferenceCatgory(context, preferenceScreen);
            if(preferenceCategory != null) {
                if(retVal == null) {
                    retVal = new ArrayList<PreferenceCategory>();
                }
                retVal.add(preferenceCategory);
            }
        }
        return(retVal);
    }

    @Override
    public LinearLayout createShoppingCartDisclaimerView(Context context) {

        LinearLayout retVal = new LinearLayout(context);

        // The set keeps one entry per backend, so each backend's disclaimer appears once even with
        // many of its tickets in the cart. HashSet gives no fixed order to the disclaimers.
        Set<String> backendsInShoppingCart = new HashSet<String>();

        for(Ticket ticket : ticketsInShoppingCart) {
            backendsInShoppingCart.add(ticket.getSelectedTicketingBackend());
        }

        for(String backendIdentifier : backendsInShoppingCart) {
            // Every cart ticket must name a backend present in the map.
            MobileTicketingUI ui = ticketingBackendsMap.get(backendIdentifier).mobileTicketingUI;
            LinearLayout view = ui.generateShoppingCartDisclaimer(context);
            if(view != null) {
                retVal.addView(view);
            }
        }
        return(retVal);
    }

    @Override
    public LinearLayout createTicketView(Context context, Ticket ticket, MobileTicketingUI.TicketDetailsViewCallback callback) {

        for(TicketingBackend backend : ticketingBackends) {
            if(backend.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend())) {
                return(backend.mobileTicketingUI.generateTicketDetailsView(ticket, context, callback));
            }
        }
        return(null);
    }

    @Override
    public void deletePurchasedTicket(final Ticket ticket) {

        // The backend delete and the reload start run off the UI thread. The reload posts the
        // list once every backend has reported.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                // Runs on the AsyncTask's background thread, so the backend's delete may block.
                TicketingBackend backend = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
                try {
                    backend.mobileTicketing.deletePurchasedTicket(ticket);
                    // The reload only starts if the delete did not throw. It starts its own
                    // thread, so this task ends before the new list is posted.
                    loadPurchasedTickets();
                }
                catch(MobileTicketingException ex) {
                    appEventsQueue.post(new MobileTicketingExceptionThrownAppEvent(ex));
                }
                return(null);
            }
        };
        task.execute();
    }

    @Override
    public boolean displayTicketAfterPurchase(Ticket ticket) {
        // The ticket's selected backend decides whether the ticket is shown right after purchase.
        return(ticketingBackendsMap.get(ticket.getSelectedTicketingBackend()).mobileTicketing.displayTicketAfterPurchase());
    }

    /**
     * Indicates if all backends support normal ticketing
     * @return true if every backend supports normal ticketing
     */
    @Override
    public boolean genericAvailableTicketsPresent() {

        // Starts true and turns false for good once any backend answers false. With no backends it
        // stays true; with backends answering true, false, true it ends false.
        boolean retVal = true;

        for(TicketingBackend backend : ticketingBackends) {
            if(retVal && backend.mobileTicketing.genericAvailableTicketsPresent()) {
                retVal = true;
            }
            else {
                retVal = false;
            }
        }
        return(retVal);
    }

    public AvailableTicketsSharedResult getAvailableTicketsSharedResult() {
        return availableTicketsSharedResult;
    }

    @Override
    public Ticket getDisplayedTicket() {
        return(displayedTicket);
    }

    protected List<Ticket> getPurchasedTickets() {
        return(this.purchasedTickets);
    }

    @Override
    public Ticket getTicketAboutToPurchase() {
        return ticketAboutToPurchase;
    }

    @Override
    public List<TicketActions> getTicketActions(Ticket ticket) {
        TicketingBackend backend = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
        return(backend.mobileTicketing.getTicketActions(ticket));
    }

    @Override
    public List<TicketingBackend> getTicketingBackends() {
        // Returns the live list, not a copy, so a caller's changes affect the manager.
        return ticketingBackends;
    }

    public Map<String, TicketingBackend> getTicketingBackendsMap() {
        return ticketingBackendsMap;
    }

    @Override
    public List<ShoppingCart.ShoppingCartItem> getTicketsInShoppingCart() {
        // The copy protects the cart from callers. addAll compiles because Ticket is a
        // ShoppingCartItem.
        List<ShoppingCart.ShoppingCartItem> retVal = new ArrayList<ShoppingCart.ShoppingCartItem>();
        retVal.addAll(ticketsInShoppingCart);
        MDVLogger.d(LOG_TAG, "#tickets in shopping card: " + ticketsInShoppingCart.size());
        return(retVal);
    }

    public String getTotalFare() {

        // The fares are summed as floats, and the total is formatted by a temporary Ticket so it
        // matches the format of single-ticket fares.
        float total = 0;
        for(Ticket ticket : ticketsInShoppingCart) {
            total += ticket.getFare();
        }
        Ticket t = new Ticket();
        t.setFare(total);
        return(t.getFormattedFare());
    }

    protected void handleException(Exception e) {
        MDVLogger.e(LOG_TAG, "Exception thrown", e);
    }

    @Override
	public void inject(Context context, AppEventsQueue appEventsQueue) throws MobileTicketingException {
        
		// The null checks come before the already-injected check, so every call, even a repeated
		// one, needs both arguments.
		if (context == null) {
			throw (new NullPointerException("given context is null!"));
		}
		if (appEventsQueue == null) {
			throw (new NullPointerException("given app events queue is null!"));
		}

        // A second inject() changes nothing: context, locales and collectors stay as set by the
        // first call, until teardown() clears the queue.
        if(this.appEventsQueue != null) {
            return;
        }

		this.appEventsQueue = appEventsQueue;
		// Registering lets the @Produce methods hand current state to new subscribers.
		this.appEventsQueue.register(this);
		this.context = context;

        // The storage manager is built only when absent; after teardown() it is built again.
        if(storageManager == null) {
            storageManager = new TicketingStorageManager(context);
            Iterator<TicketingBackend> iter = ticketingBackends.iterator();
            Exception reportException = null;

            while(iter.hasNext()) {
                TicketingBackend backend = iter.next();
                try {
                    backend.mobileTicketing.initStorageBackend(storageManager);
                }
                catch(Exception ex) {
                    // A backend whose storage setup fails is removed from the list and the map,
                    // while the loop goes on to the remaining backends. If several fail, only the
                    // last exception is kept.
                    reportException = ex;
                    ticketingBackendsMap.remove(backend.mobileTicketing.getName());
                    iter.remove();
                }
            }
            // This throw happens after the queue and context are stored but before the locales and
            // collectors are set.
            if(reportException != null) {
                throw(new MobileTicketingException(reportException));
            }
        }

        Iterator<TicketingBackend> iter = ticketingBackends.iterator();

        while(iter.hasNext()) {
            TicketingBackend backend = iter.next();
            Locale locale = context.getResources().getConfiguration().locale;
            // Each backend left after the storage step gets the locale of the current resource
            // configuration.
            backend.mobileTicketing.setLocale(locale);
        }

        // Both collectors are sized by the backends that survived, so rounds wait only for them.
        this.purchasedTicketsSharedResult = new PurchasedTicketsSharedResult(ticketingBackends.size());
        this.availableTicketsSharedResult = new AvailableTicketsSharedResult(ticketingBackends.size());

	}

    @Override
    public boolean isPurchasingGoingOn() {
        return purchasingGoingOn;
    }

    @Override
    public boolean isTicketingEnabled() {
        return (ticketingBackends.size() > 0);
    }

    @Override
    public boolean isTicketOptionEnabled(Ticket ticket, TicketOption to) {
        TicketingBackend backend = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
        return(backend.mobileTicketing.ticketOptionActive(ticket, to));
    }

    @Override
    public void loadAvailableTickets(final Trip trip, final Context context) {

        MDVLogger.d(LOG_TAG, "POST TicketingOperationStartedAppEvent");

        final Trip t = trip;
        // Set on the calling thread before the worker starts, so only this newest request is
        // posted when its round completes. A null trip maps to dummyTrip, matching addResult.
        availableTicketsSharedResult.shownTrip = (trip == null) ? availableTicketsSharedResult.dummyTrip : trip;
        // The |= keeps the flag set across later requests for real trips, until reset() clears it.
        availableTicketsSharedResult.noTripRoundAsked |= (trip == null);

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    //the tickets are already loaded for the trip. simply publish an app event where
                    // ui elements can pick those up
                    if(availableTicketsSharedResult.resultAvailable(trip)) {

                        // Cache hit: the stored lists are posted as a copy without asking any
                        // backend.
                        appEventsQueue.post(new AvailableTicketsLoadedAppEvent(new ArrayList<Ticket>(availableTicketsSharedResult.getTicketsOfTrip(trip))));
                    }
                    else if((ticketingBackends == null) || (ticketingBackends.size() == 0)) {
                        AvailableTicketsLoader loader = new AvailableTicketsLoader();
                        loader.loadTickets(context, t);
                    } else {

                        for (TicketingBackend backend : ticketingBackends) {
                            // Every backend is given the same collector. The round for t
                            // completes, and is posted if t is still shown, once each backend has
                            // added a result for t.
                            backend.mobileTicketing.loadAvailableTickets(t, context, availableTicketsSharedResult);
                        }
                    }
                }
            });
            thread.start();
    }

    @Override
    public void loadDataForTicketOption(Context context, int ticketOptionIndex, GenericCollectionLoaderListener listener, Map<String, String> genericData) {

        // ticketAboutToPurchase must be set and its options non-null, and the index must not
        // exceed the last option.
        if((ticketAboutToPurchase.getTicketOptions() == null) ||
                (ticketOptionIndex > ticketAboutToPurchase.getTicketOptions().size()-1)) {

            throw(new IllegalStateException("Illegal index of ticket options given: " + ticketOptionIndex));
        }

        Ticket ticket = ticketAboutToPurchase;

        TicketingBackend backend = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());

        // Generic data given by the caller is stored on the option before the backend loads the
        // option's data; a null map leaves the option unchanged.
        TicketOption to = ticketAboutToPurchase.getTicketOptions().get(ticketOptionIndex);
        if(genericData != null) {
            to.setGenericData(genericData);
        }

        backend.mobileTicketing.loadDataForTicketOption(context, ticket, ticketAboutToPurchase.getTicketOptions().get(ticketOptionIndex), listener);
    }

    @Override
    public void loadPurchasedTickets() {


        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                // Only a finished round is cleared; while a round is still running, its results
                // keep adding up and no new round is started.
                if(purchasedTicketsSharedResult.isDone()) {
                    MDVLogger.d(LOG_TAG, "Purchased tickets were already loaded...Clearing them from cache...");
                    purchasedTicketsSharedResult.reset();
                    // The manager gets a fresh empty list, so a list posted earlier keeps its
                    // contents.
                    purchasedTickets = Collections.synchronizedList(new ArrayList<Ticket>());
                }
                for (TicketingBackend backend : ticketingBackends) {
                    try {
                        // Some backends need the available tickets first. They are loaded with no
                        // trip (stored under dummyTrip) before the purchased ones, on this same
                        // thread, with the context given to inject(), unless a list loads that round
                        // itself: a second load would list some backends twice and leave others out.
                        if(! availableTicketsSharedResult.isDone() && ! availableTicketsSharedResult.noTripRoundAsked) {
                            MDVLogger.d(LOG_TAG, "Cannot execute complete purchased ticket loading without available tickets...loading availaible tickets...");
                            // The condition is checked again before each backend, so once the
                            // no-trip round is done, the remaining backends skip it.
                            backend.mobileTicketing.loadAvailableTickets(null, context, availableTicketsSharedResult);
                        }
                        backend.mobileTicketing.loadPurchasedTickets(purchasedTicketsSharedResult);
                    } catch (MobileTicketingException ex) {
                        // An exception from one backend is posted and the loop goes on with the
                        // next backend.
                        appEventsQueue.post(new MobileTicketingExceptionThrownAppEvent(ex));
                    }
                }
            }
        });
        t.start();
    }

    @Override
    public void loadSettings(List<PreferenceCategory> preferenceCategories) {

        for(PreferenceCategory category : preferenceCategories) {
            // Each category must be an MDVPreferenceCategory whose extra holds a backend name
            // found in the map.
            String backend = ((MDVPreferenceCategory) category).getMdvExtra();
            TicketingBackend tb = ticketingBackendsMap.get(backend);
            tb.mobileTicketingUI.initSettings(category);
        }
    }

    public int numberOfItemsInShoppingCart() {
        MDVLogger.d(LOG_TAG, "#tickets in shopping card: "+ ticketsInShoppingCart.size());
        return(ticketsInShoppingCart.size());
    }

    @Override
    @Produce
    public PurchasedTicketsLoadedAppEvent producePurchasedTicketsUpdate() {
        // Hands new subscribers the current purchased list, which is empty until a round completes
        // or a purchase adds to it.
        return(new PurchasedTicketsLoadedAppEvent(purchasedTickets));
    }

    @Produce
    public TicketPurchaseProgressUpdateAppEvent produceTicketPurchaseProgressAppEvent() {
        // Gives late subscribers the last purchase progress event; it is null before any purchase
        // has started.
        return(currentTicketPurchaseProgressUpdateAppEvent);
    }

    @Override
    public boolean purchaseRequiresAdditionOptions(Ticket ticket) {

        // The selected backend is required because the ticket's backend is looked up by that name.
        if(ticket.getSelectedTicketingBackend() == null) {
            throw(new IllegalArgumentException("A ticket must have set the selectedTicketingBackend member!"));
        }
        TicketingBackend backend = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
        return(backend.mobileTicketing.purchaseRequiresAdditionalOptions(ticket));
    }

    public void purchaseTicket(final Ticket ticket) {

        if(ticket.getSelectedTicketingBackend() == null) {
            throw(new IllegalArgumentException("A ticket must have set the selectedTicketingBackend member!"));
        }

        Runnable purchaseRunnable = new Runnable() {
            @Override
            public void run() {
                // The backend is looked up on the worker thread, each time a ticket is bought.
                final MobileTicketing backend = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend()).mobileTicketing;
                backend.purchaseTicket(ticket, new MobileTicketingCallback() {
                    @Override
                    public void exceptionThrown(MobileTicketingException ex) {
                        // A failed ticket leaves the queue and the next one is started.
                        // PURCHASE_FINISHED, carrying this exception, is posted only when the
                        // queue is empty.
                        ticketsToPurchase.remove(ticket);
                        if (ticketsToPurchase.size() > 0) {
                            Ticket next = ticketsToPurchase.get(0);
                            purchaseTicket(next);
                        } else {
                            purchasingGoingOn = false;
                            currentTicketPurchaseProgressUpdateAppEvent = new TicketPurchaseProgressUpdateAppEvent(TicketPurchaseProgressUpdateAppEvent.PURCHASE_FINISHED);
                            currentTicketPurchaseProgressUpdateAppEvent.setException(ex);
                            appEventsQueue.post(currentTicketPurchaseProgressUpdateAppEvent);
                        }
                        // Both events are posted for every failure, after the next purchase has
                        // been started.
                        appEventsQueue.post(new MobileTicketingExceptionThrownAppEvent(ex));
                        appEventsQueue.post(new TicketPurchaseFinishedAppEvent(ticket, ex));
                    }

                    @Override
                    public void startIntent(Intent intent) {
                        MDVLogger.d(LOG_TAG, "POST StartIntentAppEvent");
                        appEventsQueue.post(new StartIntentAppEvent(intent));
                    }

                    @Override
                    public void ticketPurchased(Ticket purchasedTicket) {
                        // A backend that manages purchased tickets appends the new one; a
                        // single-ticket backend replaces the list with it; for any other backend
                        // the list is left unchanged.
                        if(backend.supportsPurchasedTicketsManagement()) {
                            purchasedTickets.add(purchasedTicket);
                        }
                        else if(backend.singleTicketPurchaseOnly()) {
                            purchasedTickets.clear();
                            purchasedTickets.add(purchasedTicket);
                        }
                        // The options are cleared before the ticket reaches subscribers through
                        // the progress event.
                        purchasedTicket.clearTicketOptions();
                        ticketsToPurchase.remove(purchasedTicket);
                        TicketingManager.this.reorderTickets();
                        currentTicketPurchaseProgressUpdateAppEvent = new TicketPurchaseProgressUpdateAppEvent(TicketPurchaseProgressUpdateAppEvent.PURCHASED_A_TICKET, purchasedTickets);
                        currentTicketPurchaseProgressUpdateAppEvent.setPurchasedTicket(purchasedTicket);
                        appEventsQueue.post(currentTicketPurchaseProgressUpdateAppEvent);

                        // Tickets to purchase still there?
                        if (ticketsToPurchase.size() > 0) {
                            // Each follow-up purchase runs on a new thread started from this
                            // callback, so tickets are bought strictly one after another.
                            Ticket next = ticketsToPurchase.get(0);
                            purchaseTicket(next);
                        } else {
                            purchasingGoingOn = false;
                            currentTicketPurchaseProgressUpdateAppEvent = new TicketPurchaseProgressUpdateAppEvent(TicketPurchaseProgressUpdateAppEvent.PURCHASE_FINISHED);
                            appEventsQueue.post(currentTicketPurchaseProgressUpdateAppEvent);
                        }
                    }
                });
            }
        };

        // The purchase runs off the calling thread, so purchaseTicket returns at once.
        Thread t = new Thread(purchaseRunnable);
        t.start();
    }

    @Override
    public Ticket purchaseTicketAgain(Ticket ticket) {

        TicketingBackend backend = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
        // The backend finds its current available ticket that matches the old one. The copy gets
        // that ticket's options added, so it can be bought again.
        Ticket availableTicket = backend.mobileTicketing.findTicket(ticket);
        Ticket retVal = new Ticket(ticket);
        for(TicketOption to : availableTicket.getTicketOptions()) {
            retVal.addTicketOption(to);
        }
        return(retVal);
    }

    @Override
    public void purchaseTickets() {

        // The start event is stored so subscribers arriving mid-purchase receive it from the
        // producer.
        currentTicketPurchaseProgressUpdateAppEvent = new TicketPurchaseProgressUpdateAppEvent(TicketPurchaseProgressUpdateAppEvent.PURCHASE_STARTED);
        appEventsQueue.post(currentTicketPurchaseProgressUpdateAppEvent);

        purchasingGoingOn = true;
        // Cart tickets are appended after any still queued, and the cart is then emptied and
        // announced.
        ticketsToPurchase.addAll(ticketsInShoppingCart);
        ticketsInShoppingCart.clear();
        appEventsQueue.post(new ShoppingCartChangedAppEvent(getTicketsInShoppingCart()));
        // An empty cart posts the start event and then the finish event at once, without any
        // purchase.
        if (ticketsToPurchase.size() > 0) {
            Ticket ticket = ticketsToPurchase.get(0);
            purchaseTicket(ticket);
        } else {
            purchasingGoingOn = false;
            currentTicketPurchaseProgressUpdateAppEvent = new TicketPurchaseProgressUpdateAppEvent(TicketPurchaseProgressUpdateAppEvent.PURCHASE_FINISHED);
            appEventsQueue.post(currentTicketPurchaseProgressUpdateAppEvent);
        }
    }

    @Override
    public void removeTicketFromShoppingCart(Ticket ticket) {
        // Only the first equal occurrence is removed.
        ticketsInShoppingCart.remove(ticket);
        appEventsQueue.post(new ShoppingCartChangedAppEvent(getTicketsInShoppingCart()));
    }

    protected void reorderTickets() {

        // Sorts in place by validity end, earliest first.
        Collections.sort(purchasedTickets, new Comparator<Ticket>() {

            @Override
            public int compare(Ticket lhs, Ticket rhs) {
                return(lhs.getValidTo().compareTo(rhs.getValidTo()));
            }
        });
    }

    @Override
    public void saveSettings(List<PreferenceCategory> preferenceCategories, SharedPreferences preferences) {

        for(PreferenceCategory category : preferenceCategories) {
            // Each category's extra must name a backend in the map; the preferences argument is
            // not used.
            String backend = ((MDVPreferenceCategory) category).getMdvExtra();
            TicketingBackend tb = ticketingBackendsMap.get(backend);
            tb.mobileTicketingUI.initSettings(category);
        }
    }

    @Override
    public void setDisplayedTicket(Ticket ticket) {
        this.displayedTicket = ticket;
    }

    @Override
    public void setTicketAboutToPurchase(Ticket ticket) {
        ticketAboutToPurchase = ticket;
    }

    public void setTicketingBackends(List<TicketingBackend> ticketingBackends) {
        // The replacement list and map should name the same backends. The collectors keep the
        // sizes set at inject().
        this.ticketingBackends = ticketingBackends;
    }

    public void setTicketingBackendsMap(Map<String, TicketingBackend> ticketingBackendsMap) {
        this.ticketingBackendsMap = ticketingBackendsMap;
    }

    @Override
    public boolean showButtonbarOnAdditionalTicketOptionsActivity() {

        boolean retVal = true;
        for(TicketingBackend backend : ticketingBackends) {
            if (retVal && (backend.mobileTicketingUI.showButtonbarOnAdditionalticketOptionsView())) {
                retVal = true;
            }
            else {
                retVal = false;
            }
        }
        return(retVal);
    }

    @Override
    public boolean supportsPurchasedTicketsManagement(String backend) {

        // A null name asks whether any backend manages purchased tickets; otherwise the named
        // backend must be in the map.
        if(backend == null) {
            for(TicketingBackend tb : ticketingBackends) {
                if(tb.mobileTicketing.supportsPurchasedTicketsManagement()) {
                    return(true);
                }
            }
            return(false);
        }

        return(ticketingBackendsMap.get(backend).mobileTicketing.supportsPurchasedTicketsManagement());
    }

    @Override
    public void teardown() {
        // Backends are torn down first, then storage, then the queue. inject() must run again
        // before any load or purchase.
        for(TicketingBackend backend : ticketingBackends) {
            backend.mobileTicketing.teardown();
        }
        if(storageManager != null) {
            storageManager.teardown();
        }
        storageManager = null;

        try {
            appEventsQueue.unregister(this);
            // Clearing the queue lets the next inject() run completely; if unregister throws, the
            // queue stays set.
            appEventsQueue = null;
        }
        catch(RuntimeException ex) {
            MDVLogger.e(LOG_TAG, "TicketingManager#teardown unregister failed", ex);
        }
        // The caches are emptied in place, and both collectors are dropped.
        availableTicketsOfTrip.clear();

        purchasedTickets.clear();
        purchasedTicketsSharedResult = null;
        availableTicketsSharedResult = null;
    }

    @Override
    public void trafficNetworkChanged(Context context) {

        // Both caches are emptied so the next loadAvailableTickets queries the backends again.
        // shownTrip is kept.
        availableTicketsOfTrip.clear();
        availableTicketsSharedResult.reset();

        for(TicketingBackend backend : ticketingBackends) {
            backend.mobileTicketing.trafficNetworkChanged(context);
        }
    }

    @Override
    public void updateTicketOptions(Ticket ticket) {
        TicketingBackend backend = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
        backend.mobileTicketing.updateTicketOptions(ticket);
    }

    @Override
    public boolean userIsAllowedToUseTicketingSystem(String backendName) {
        return(ticketingBackendsMap.get(backendName).mobileTicketing.userIsAuthenticated());
    }

    @Override
    public void verifyTicketOptions(Ticket ticket, final IGenericProgressListener listener) {
        listener.onStarted();
        TicketingBackend backend = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
        backend.mobileTicketing.ticketOptionsAreValid(ticket, new MobileTicketingCallback() {
            @Override
            public void ticketOptionsVerified(Ticket ticket, Boolean result, String error) {
                listener.onFinished(result, error);
            }
        });
    }

    /* ======== protected methods ======== */

    protected void createTicketingBackend(String[] backends) {

        // With no names configured, no backends are built and ticketing stays disabled.
        if((backends == null) || (backends.length == 0)) {
            return;
        }

        for(String backend : backends) {

            TicketingBackend tb = new TicketingBackend();

            // Most names are matched ignoring case, but Atlas, HandyTicketDEApp and
            // HandyTicketDELib must match exactly.
            if(backend.equalsIgnoreCase("HandyTicketDE")) {
                tb.ticketingSettings = new HandyTicketDESettings(ProfileManager.getInstance().getAppPreferences());
                tb.mobileTicketing = new HandyTicketDE((HandyTicketDESettings) tb.ticketingSettings);
                tb.mobileTicketingUI = new HandyTicketDEUI((HandyTicketDESettings)tb.ticketingSettings, (HandyTicketDE)tb.mobileTicketing);
            }
            else if(backend.equals("Atlas")) {
                tb.mobileTicketing = new AtlasTicketing();
                tb.mobileTicketingUI = new AtlasTicketingUI();
            }
            else if(backend.equals("HandyTicketDEApp")) {
                tb.mobileTicketing = new HandyTicketDEAppTicketing();
                tb.mobileTicketingUI = new HandyTicketDEAppTicketingUI((HandyTicketDEAppTicketing) tb.mobileTicketing);
            }
            else if(backend.equals("HandyTicketDELib")) {
                tb.mobileTicketing = new HandyTicketDELib();
                tb.mobileTicketingUI = new HandyTicketDELibUI((HandyTicketDELib) tb.mobileTicketing);
            }
            else if(backend.equalsIgnoreCase("AsyncDummy")) {
                tb.mobileTicketing = new AsyncDummyMobileTicketing();
                tb.mobileTicketingUI = new AsyncDummyUI((AsyncDummyMobileTicketing) tb.mobileTicketing);
                tb.ticketingSettings = new AsyncDummySettings(ProfileManager.getInstance().getEfaPreferences());
            }
            else if(backend.equalsIgnoreCase("SBBMobile")) {
                tb.mobileTicketing = new SBBMobileTicketing();
                tb.mobileTicketingUI = new SBBMobileTicketingUI();
            }
            else if(backend.equalsIgnoreCase("MVGQRCode")) {
                tb.mobileTicketing = new MVGQRCodeTicketing();
                tb.mobileTicketingUI = new MVGQRCodeTicketingUI((MVGQRCodeTicketing) tb.mobileTicketing);
            }
            else if(backend.equalsIgnoreCase("VBSWebTicketing")) {
                tb.ticketingSettings = new VBSWebTicketingSettings(ProfileManager.getInstance().getAppPreferences());
                tb.mobileTicketing = new VBSWebTicketing((VBSWebTicketingSettings)tb.ticketingSettings);
                tb.mobileTicketingUI = new VBSWebTicketingUI((VBSWebTicketing) tb.mobileTicketing, (VBSWebTicketingSettings) tb.ticketingSettings);
            }
            else if(backend.equalsIgnoreCase("EOSUptradeLib")) {

                try {
                    // The class is loaded by the name in the constant. If this fails,
                    // mobileTicketing stays null and the backend is skipped below.
                    tb.mobileTicketing = (MobileTicketing) Class.forName(EOSUptradeLib.EOSUPTRADE_DERIVED_CLASS).newInstance();
                    tb.mobileTicketingUI = new EOSUptradeLibTicketingUI();
                }
                catch(InstantiationException ie) {
                    MDVLogger.e(LOG_TAG, "Error while getting derived EOSLib via reflection!", ie);
                }
                catch(IllegalAccessException iae) {
                    MDVLogger.e(LOG_TAG, "Error while getting derived EOSLib via reflection!", iae);
                }
                catch(ClassNotFoundException cnf) {
                    MDVLogger.e(LOG_TAG, "Error while getting derived EOSLib via reflection!", cnf);
                }
            }
            // unknown or failed backends are skipped
            if(tb.mobileTicketing != null) {
                // List and map are filled together, keyed by the backend's own getName(), which
                // can differ from the configured name.
                ticketingBackends.add(tb);
                ticketingBackendsMap.put(tb.mobileTicketing.getName(), tb);
            }
        }
    }

    @Override
    public View createTicketOptionsView(Context context, Ticket ticket, AdditionalTicketOptionCallback callback) {

        for(TicketingBackend backend : ticketingBackends) {
            if(backend.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend())) {
                return(backend.mobileTicketingUI.generateAdditionalTicketOptionsView(context, ticket, callback));
            }
        }
        return(null);
    }

}

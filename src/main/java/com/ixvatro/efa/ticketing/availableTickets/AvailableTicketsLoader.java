package com.ixvatro.efa.ticketing.availableTickets;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.ticketing.AvailableTicketsRequest;
import com.ixvatro.efa.http.ticketing.AvailableTicketsResponseHandler;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Loads the available tickets for a trip or a traffic network, from assets, from a cached copy in
 * preferences, or from the ticketing service, and groups them by name. The handler was created
 * over ticketList, so parsing fills that list directly.
 */
public class AvailableTicketsLoader
{
    protected static final String SHARED_PREFS_NAME               = "com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader";
    protected static final String PREFS_KEY_AVAILABLE_TICKETS      = "AvailableTicketsLoader.AvailableTicketsXML";
    protected static final String PREFS_KEY_LAST_REQUEST_EXECUTION = "AvailableTicketsLoader.LastRequestExecution";

    /***
     * Clear the stored xml from which the available tickets list is loaded.
     * @param trafficNetworkId The ID of the MobileTicketingService
     */
    public static void clearCache(Context context, String trafficNetworkId)
    {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Keys end in "_" plus the network ID. A null ID gives the suffix "_null", the same key
        // loadTickets uses when no ID was set.
        if (prefs.contains(PREFS_KEY_AVAILABLE_TICKETS+"_"+trafficNetworkId)) {
            prefs.edit().remove(PREFS_KEY_AVAILABLE_TICKETS+"_"+trafficNetworkId).commit();
        }
        if (prefs.contains(PREFS_KEY_LAST_REQUEST_EXECUTION+"_"+trafficNetworkId)) {
            prefs.edit().remove(PREFS_KEY_LAST_REQUEST_EXECUTION+"_"+trafficNetworkId).commit();
        }
    }

    /**
     * Tickets of one name must be adjacent; a name that appears again after another name starts a
     * new group. A group with more than one distinct tariff area gives each of its tickets a zone
     * option, and more than one owner type adds a user option, unless the ticket already has one
     * of that type. All but the first ticket of a group get hierarchy level 1. For example, names
     * A, A, B with areas 1, 2, 1 give both A tickets a zone option and B none, and the second A
     * gets level 1.
     */
    public static void groupTicketsByName(List<Ticket> ticketList)
    {
        // first pass groups all loaded tickets by name
        // in addition the zone and user information is
        // used to add ticket options.

        if (ticketList.size() >= 1) {
            String ticketName = ticketList.get(0).getName();
            List<Ticket> pivotTickets = new ArrayList<Ticket>();

            Set<String> zones = new HashSet<String>();
            Set<String> usersTypes = new HashSet<String>();

            Ticket pivot = ticketList.get(0);
            pivotTickets.add(pivot);

            // find uq zones + user types
            zones.add(pivot.getTariffArea());
            usersTypes.add(pivot.getOwnerType());

            // one step past the end completes the last group too
            for (int i = 0; i <= ticketList.size(); i++) {
                Ticket ticket = i < ticketList.size() ? ticketList.get(i) : null;
                // we reached a new name: group is completed:
                if (ticket == null || !ticketName.equals(ticket.getName())) {

                    // this group has to display 0 to n ticket options, depending on the uq  zones & user types
                    for (int j = 0; j < pivotTickets.size(); j++) {
                        Ticket t = pivotTickets.get(j);
                        if (zones.size() > 1) {
                            if (t.findTicketOptionByType("zone") == null) {
                                t.addTicketOption(new TicketOption(t, t.getTariffArea()).initAsZone(-1));
                            }
                        }
                        if (usersTypes.size() > 1) {
                            if (t.findTicketOptionByType("user") == null) {
                                t.addTicketOption(new TicketOption(t, t.getOwnerType()).initAsUser(-1));
                            }
                        }
                    }
                    // After the last group there is no ticket to start a new group with.
                    if (ticket == null) {
                        break;
                    }
                    pivotTickets.clear();
                    zones.clear();
                    usersTypes.clear();
                } else { // same ticket name, set view hierarchy level
                    if (i > 0) {
                        ticket.setViewHierarchyLevel(1);
                    }
                }

                pivotTickets.add(ticket);
                zones.add(ticket.getTariffArea());
                usersTypes.add(ticket.getOwnerType());

                ticketName = ticket.getName();
            }
        }
    }

    protected int ticketingBackendIconResId = -1;
    protected int providerIconResId         = -1;

    protected MobileTicketing backend;

    public static String GENERIC_TICKET_SECTION_KEY = "!@GENERIC@!";
    protected AvailableTicketsLoaderCallback callback;
    List<Ticket> ticketList = new ArrayList<Ticket>();
    AvailableTicketsResponseHandler handler = new AvailableTicketsResponseHandler(ticketList);
    private String trafficNetworkId;

    public AvailableTicketsLoader()
    {

    }

    /***
     * @return the areas as List<String> in an hashmap with the ticket title as key
     */
    public Map<String,List<String>> getAreas()
    {
        return handler.getAreas();
    }

    public List<String> getPlaces()
    {
        return handler.getPlaces();
    }

    /***
     * @return the ticket titles as List<String>
     */
    public List<String> getTicketsTitles()
    {
        return handler.getTitles();
    }

    /***
     * @return the users as List<String>
     */
    public List<String> getUsers()
    {
        return handler.getUsers();
    }

    /***
     *  Try to load a xml file called available_tickets_${trafficNetworkId}.xml
     *  (or available_tickets.xml without a traffic network id)
     *  from the package assets folder.
     * @return true if the xml file was loaded and parsed successfully
     */
    protected boolean loadFromAssets(Context c)
        throws Exception
    {
        // With no traffic network ID the generic asset file is used. Parse errors propagate to
        // loadTickets, which reports them.
        String fileName = "available_tickets.xml";

        if (trafficNetworkId != null) {
            fileName = "available_tickets_" + trafficNetworkId + ".xml";
        }
        InputStream is;
        try {
            is = c.getResources().getAssets().open(fileName);
        } catch (IOException ioe) {
            // A missing asset is expected; the caller goes on to the cache and the network.
            MDVLogger.w("Ticketing", "loadFromAssets: unable to process " + fileName);
            return false;
        }

        MDVLogger.d("Ticketing", "AvailableTicketsLoader#loadFromAssets before parsing #tickets" + ticketList.size());
        Xml.parse(is, Xml.Encoding.UTF_8, handler);
        MDVLogger.d("Ticketing", "AvailableTicketsLoader#loadFromAssets after parsing #tickets" + ticketList.size());

        groupTicketsByName(ticketList);

        // A parsed file counts only when a callback receives it. Without one this returns false,
        // and loadTickets falls through to the cache and the network.
        if (callback != null) {
            callback.onTicketsLoaded(ticketList, trafficNetworkId, this);
            return true;
        }
        return false;
    }

    /***
     * Loads the XML file which will contain the available tickets list.
     * If a trip is given, its tickets are used instead.
     * Otherwise sources are used in the following order:
     * 1. Local file from the assets folder -> parse
     * 2. Local file that is already on the device and not outdated -> parse
     * 3. Request ticket list from MobileTicketingService -> local store the returned file
     * triggers callback on success otherwise failure
     */
    public void loadTickets(final Context context, Trip trip)
    {
        // start callback
        callback.onTicketLoadingStarted();

        // setCallback must be called first, because the start notification above has no null
        // check. With a trip, new Ticket objects are built from the trip's tickets and reported
        // ungrouped, so the receiver's setters act on those copies.
        if (trip != null){
            List<Ticket> retVal = new ArrayList<>();
            List<Ticket> tickets = trip.getTickets();
            for (Ticket ticket: tickets){
                Ticket t = new Ticket(ticket);
                retVal.add(t);
            }
            if (callback != null) {
                callback.onTicketsLoaded(retVal, trafficNetworkId, this);
            }
        } else {
            try {
                if (loadFromAssets(context)) {
                    return;
                }

                final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

                // try to load from prefs if data is not outdated
                long lastRun = prefs.getLong(PREFS_KEY_LAST_REQUEST_EXECUTION + "_" + trafficNetworkId, 0);

                // A missing timestamp defaults to 0 and so counts as outdated. The cache is used
                // only while it is at most a day old and still holds the XML.
                if (!localDataIsOutdated(lastRun) && prefs.contains(PREFS_KEY_AVAILABLE_TICKETS + "_" + trafficNetworkId)) {
                    MDVLogger.d("Ticketing", "AvailableTicketsLoader: loading from preferences");
                    processCachedXML(prefs, context);
                    return;
                }

                // try to load tickets request
                AvailableTicketsRequest request = new AvailableTicketsRequest(new HttpListenerHelper()
                {
                    @Override
                    public void onAborted(HttpRequest hr)
                    {
                        try {
                            // on http error try to load from prefs first; a cached list that
                            // fails to parse has already reported its failure
                            if (!processCachedXML(prefs, context) && !prefs.contains(PREFS_KEY_AVAILABLE_TICKETS + "_" + trafficNetworkId)) {
                                if (callback != null) {
                                    // Reached only when nothing is cached, so the HTTP error for
                                    // the return code is reported.
                                    MDVHttpRequestError error = hr.getError(hr.getReturnCode());
                                    callback.onTicketsLoadingFailed(new AvailableTicketsLoadingException(error));
                                }
                            }
                        } catch (SAXException e) {
                            if (callback != null) {
                                // A cached XML that fails SAX parsing is reported with the generic
                                // HTTP-0 error text.
                                callback.onTicketsLoadingFailed(new AvailableTicketsLoadingException(context.getString(R.string.Error_Http0_Description)));
                            }
                        }
                    }

                    @Override
                    public void onResponseReceived(HttpRequest hr)
                    {
                        String xml = ((AvailableTicketsRequest)hr).getRawResponse();
                        MDVLogger.d("Ticketing", "AvailableTicketsLoader#onResponseReceived: xml != null " + (xml != null));

                        // A null or empty response keeps the previous cache and its timestamp, and
                        // the older cached list is processed instead.
                        if ((xml != null) && (xml.length() > 0)) {
                            // write new xml to prefs and update time
                            prefs.edit().putString(PREFS_KEY_AVAILABLE_TICKETS + "_" + trafficNetworkId, xml).commit();
                            prefs.edit().putLong(PREFS_KEY_LAST_REQUEST_EXECUTION + "_" + trafficNetworkId, System.currentTimeMillis()).commit();
                        }
                        try {
                            if (!processCachedXML(prefs,context) && !prefs.contains(PREFS_KEY_AVAILABLE_TICKETS + "_" + trafficNetworkId)) {
                                if (callback != null) {
                                    callback.onTicketsLoadingFailed(new AvailableTicketsLoadingException(context.getString(R.string.Error_Http0_Description)));
                                }
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onTicketsLoadingFailed(e);
                            }
                        }
                    }
                }, trafficNetworkId);
                // The request shares the handler, and with it ticketList.
                request.setHandler(handler);
                request.start();
                MDVLogger.d("Ticketing", "trying the web id=" + trafficNetworkId);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onTicketsLoadingFailed(e);
                }
            }
        }
    }

    private boolean localDataIsOutdated(long lastRun)
    {
        // abs() also treats a timestamp more than a day in the future as outdated. 1000*60*60*24 =
        // 86,400,000 ms fits in an int.
        return (Math.abs(System.currentTimeMillis() - lastRun) > (1000 * 60 * 60 * 24));
    }

    protected boolean processCachedXML(SharedPreferences prefs, Context context)
        throws SAXException
    {
        String xml = prefs.getString(PREFS_KEY_AVAILABLE_TICKETS + "_" + trafficNetworkId, "");
        if (xml == "") {
            MDVLogger.w("Ticketing", "loadFromPrefs failed.");
            return false;
        }

        MDVLogger.d("Ticketing", "AvailableTicketsLoader#processCachedXML before #tickets: " + ticketList.size());
        // The parsed tickets are added to ticketList through the handler.
        Xml.parse(xml, handler);
        MDVLogger.d("Ticketing", "AvailableTicketsLoader#processCachedXML after #tickets: " + ticketList.size());

        // parsing SAX failed, tell callback that ticket list parsing was unsuccessfull
        if (ticketList.size() == 0) {

            MDVLogger.e("Ticketing", "parsing of cached xml failed: most likely an invalid xml from the MobileTicketingService");
            AvailableTicketsLoadingException e = new AvailableTicketsLoadingException(context.getResources().getString(R.string.Error_Http0_Description));
            callback.onTicketsLoadingFailed(e);
        } else {
            groupTicketsByName(ticketList);

            if (callback != null) {
                callback.onTicketsLoaded(ticketList, trafficNetworkId, this);
            }
            return true;
        }
        // False covers both a missing cache and a cached XML that yields no tickets. Only the
        // latter has already called onTicketsLoadingFailed, which is why callers check whether the
        // key exists before reporting.
        return false;
    }

    public void setBackend(MobileTicketing backend)
    {
        this.backend = backend;
    }

    public void setCallback(AvailableTicketsLoaderCallback callback)
    {
        this.callback = callback;
    }

    public void setProviderIconResId(int resId)
    {
        providerIconResId = resId;
    }

    public void setTicketingBackendIconResId(int resId)
    {
        ticketingBackendIconResId = resId;
    }

    public void setTrafficNetworkId(String id)
    {
        trafficNetworkId = id;
    }

    /**
     * onTicketLoadingStarted is sent at the start of each loadTickets call. Loaded or failed
     * follows, possibly later from the request's listener thread.
     */
    public interface AvailableTicketsLoaderCallback
    {
        public void onTicketLoadingStarted();
        public void onTicketsLoaded(List<Ticket> ticketList, String trafficNetworkId, AvailableTicketsLoader availableTicketsLoader);
        public void onTicketsLoadingFailed(Exception e);
    }
}

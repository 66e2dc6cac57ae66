/*
 * Sells tickets by handing off to an external app. loadAvailableTickets marks every loaded ticket
 * purchasable and caches the loader's place names, which loadDataForTicketOption later offers for
 * origin and destination options. purchaseTicket turns the ticket's UID, dates, units and places
 * into a URI via PurchaseParams and stores it. It then fires an ACTION_VIEW intent through the
 * callback and reports the purchase without waiting for the other app.
 */
package com.ixvatro.efa.ticketing.sbbmobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SBBMobileTicketing extends MobileTicketing {

    /**
     * Ticket UIDs that get date or time pickers in the UI, and a current-time default when no
     * travel date was chosen.
     */
    public static final String TICKET_ID_TAGESTICKET = "55";
    public static final String TICKET_ID_TAGESTICKET_ZENTRUM = "53";
    public static final String TICKET_ID_EINZELTICKET = "61";

    protected String getCurrentTicketPurchaseUri() {
        return currentTicketPurchaseUri;
    }

    /**
     * URI of the most recent purchase, null until purchaseTicket runs.
     */
    private String currentTicketPurchaseUri;
    /**
     * Place names cached by the latest successful ticket load. The list is empty until then, so
     * options loaded earlier get an empty list.
     */
    private List<String> places = new ArrayList<String>();

    @Override
    public boolean supportsPurchasedTicketsManagement() {
        return false;
    }

    @Override
    public void initStorageBackend(TicketingStorageManager sm) {

    }


    @Override
    public void loadAvailableTickets(final Trip trip, Context context, final TicketingManager.AvailableTicketsSharedResult result) {
        AvailableTicketsLoader loader = new AvailableTicketsLoader();
        loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {

            public void onTicketLoadingStarted() {
            }

            public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader) {
                SBBMobileTicketing.this.places = loader.getPlaces();
                for (Ticket t : tickets) {
                    t.setPurchasable(true);
                    t.setSelectedTicketingBackend(SBBMobileTicketing.this.getName());
                    t.setTicketingBackendIconResId(new int[]{R.drawable.sbb_logo});
                }
                result.addResult(trip, tickets, true);
            }

            public void onTicketsLoadingFailed(Exception ex) {
                result.reportError(new AvailableTicketsLoadingException(ex));
            }
        });
        loader.loadTickets(context, trip);

    }

    @Override
    public void loadDataForTicketOption(Context context, Ticket ticket, TicketOption option, GenericCollectionLoaderListener loader) {
        loader.onCollectionLoadingStarted();
        List<String> list = new ArrayList<String>();
        // Any other option type gets an empty collection. Started and finished are reported back
        // to back within this call.
        if (option.type.equals("origin") || option.type.equals("destination")) {
            list.addAll(places);
        }
        loader.onCollectionLoadingFinished(list);
    }

    @Override
    public boolean purchaseRequiresAdditionalOptions(Ticket ticket) {
        return true;
    }

    @Override
    public void ticketOptionsAreValid(Ticket ticket, MobileTicketingCallback callback) {
        // Every option must be valid, and an empty option list counts as valid. Once one option
        // fails, && skips isValid on the rest.
        boolean valid = true;
        for (TicketOption option : ticket.getTicketOptions()) {
            valid = valid && option.isValid();
        }
        callback.ticketOptionsVerified(ticket, valid, null);
    }

    @Override
    public void purchaseTicket(Ticket ticket, MobileTicketingCallback callback) {

        PurchaseParams params = new PurchaseParams();
        params.url = "sbbmobileb2c";
        params.accessID = "YOUR_ACCESS_ID";
        params.article = ticket.getUid();
        // validFrom supplies the date and validTo the time of the URI. Only their yyyy-MM-dd and
        // HH:mm parts are written.
        params.travelDate = ticket.getValidFrom();
        params.travelTime = ticket.getValidTo();

        if (ticket.getUnits() != null) {
            // Units must be a decimal integer string, because parseInt throws
            // NumberFormatException otherwise. Null units leave zones at -1, so the parameter is
            // omitted.
            params.zones = Integer.parseInt(ticket.getUnits());
        }
        if (ticket.getOrigin() != null) {
            params.fromName = ticket.getOrigin().getFullName();
        }
        if (ticket.getDestination() != null) {
            params.toName = ticket.getDestination().getFullName();
        }

        // The UI pickers set validFrom only once the user changes them, so these tickets may
        // arrive without a date. Both date and time then default to now.
        if ((ticket.getUid().equals(TICKET_ID_TAGESTICKET) || ticket.getUid().equals(TICKET_ID_TAGESTICKET_ZENTRUM) || ticket.getUid().equals(TICKET_ID_EINZELTICKET)) && params.travelDate == null) {
            params.travelDate = Calendar.getInstance().getTime();
            params.travelTime = Calendar.getInstance().getTime();
        }

        // URLEncoder writes spaces as "+", so replacing every "+" restores plain spaces in place
        // names: "Main Station" becomes "Main+Station", then "Main Station" again. A literal plus
        // was already encoded as %2B and is unaffected.
        currentTicketPurchaseUri = params.toString().replace("+", " ");
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The extras carry the package and display name of the app meant to handle the URI, for
        // whatever handles the started intent.
        i.putExtra("com.ixvatro.ticketing.MissingAppPackage", "ch.sbb.mobile.android.b2c");
        i.putExtra("com.ixvatro.ticketing.MissingAppName", "SBB mobile");
        i.setData(Uri.parse(currentTicketPurchaseUri));
        callback.startIntent(i);
        // Success is reported right after starting the intent, not after the other app confirms
        // anything.
        callback.ticketPurchased(ticket);

    }

    /**
     * Collects the URI parameters, and toString emits them in a fixed order, leaving optional
     * parts out. For example, article "61", zones 2 and origin "Main Station" give
     * <url>://ticket?article=61&zones=2&from=Main+Station&accessid=<accessID>.
     */
    class PurchaseParams {

        public String url;
        public String article;
        public Date travelDate;
        public Date travelTime;

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        /**
         * -1 means no zone count, so toString writes zones only for values of 0 or more.
         */
        public int zones = -1;

        public String fromName;
        public String toName;
        public String accessID;

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(url).append("://ticket?article=").append(article);
            if (travelDate != null) {
                sb.append("&traveldate=").append(dateFormat.format(travelDate));
            }
            if (travelTime != null) {
                sb.append("&traveltime=").append(timeFormat.format(travelTime));
            }
            if (zones > -1) {
                sb.append("&zones=").append(zones);
            }
            if (fromName != null) {
                String encodedFromName = fromName;
                // If the encoding is reported unsupported, the raw name is appended unencoded.
                try {
                    encodedFromName = URLEncoder.encode(fromName, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
                sb.append("&from=").append(encodedFromName);
            }
            if (toName != null) {
                String encodedToName = toName;
                try {
                    encodedToName = URLEncoder.encode(toName, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
                sb.append("&to=").append(encodedToName);
            }
            sb.append("&accessid=").append(accessID);

            return sb.toString();
        }
    }

}

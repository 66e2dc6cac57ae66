/*
 * Default ticketing hooks, stored as AppConfig.Ticketing_Customizer and overridable per app. The
 * hooks pick a trip's main ticket and key, and combine partial-trip fares into one trip ticket.
 * They also fill the trip summary panel with ticket rows and purchase buttons, update the trip
 * view's ticket text and start the ticket list screens. createTripTicketForTrip calls its helper
 * hooks through the configured AppConfig instance rather than this, so a subclass installed there
 * supplies the key and the empty ticket.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.template.TicketListActivity;
import com.ixvatro.template.TicketListPlainActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
* for customizing ticketing behaviour within AppConfig.getInstance().Ticketing_Customizer
*/
public class TicketingCustomizer implements java.io.Serializable {

    /**
     * override it if you enabled the setting <b>Trip view shows ticket icon</b> and your ticketing id is not relevant for ticketing
     */
    public Ticket getMostImportantTicket(Trip t) {
        // Assumes at least one ticket, since get(0) on an empty list throws
        // IndexOutOfBoundsException. refreshTicketInfo only calls it when the list is non-empty.
        Ticket ticket = t.getTickets().get(0);
        return ticket;
    }

    /**
     * override this if you need a special behavior for creation empty / trip tickets for creating trip ticket from partial trips
     */
    public Ticket createEmptyTripTicketFromPartialTrips() {
        // Starts at fare 0 so createTripTicketForTrip can add partial-trip fares onto it.
        Ticket tripTicket = new Ticket();
        tripTicket.setName(I18n.get("Ticket.SINGLE_TICKET"));
        tripTicket.setKey("SINGLE_TICKET");
        tripTicket.setFare(0);

        return tripTicket;
    }


    /**
    * override this if you need a spezial behavior for creation trip tickets from partial tickets
    *
    * @param trip the trip
    * @param partialTripTickets the tickets for the partial trips corresponding to the trip object
    */
    public Ticket createTripTicketForTrip(Trip trip, HashMap<Integer, ArrayList<Ticket>> partialTripTickets) {
        Ticket tripTicket = null;

        // A null key means no combined ticket is built and null is returned.
        String tripTicketKey = AppConfig.getInstance().Ticketing_Customizer.getMostImportantTicketKey(trip);

        if (tripTicketKey != null) {
            int tripTicketCount = 0;
            tripTicket = AppConfig.getInstance().Ticketing_Customizer.createEmptyTripTicketFromPartialTrips();
            for (PartialTrip pt : trip.getPartialTrips()) {
                // Artificial interchanges and individual transport legs contribute no fare and are
                // not counted.
                if (!pt.isArtificialInterchange() && !pt.isIndividualTransport()) {
                    for (Ticket t : pt.getTickets()) {
                        // Negative fares are skipped. A ticket with a null key matches any trip
                        // ticket key; otherwise its key must contain the trip key.
                        if (!(t.getFare() < 0) && (t.getKey() == null || t.getKey().contains(tripTicketKey))) {
                            tripTicket.setFare( tripTicket.getFare() + t.getFare());
                            tripTicketCount++;
                            // Only the first matching ticket per partial trip is added, so each
                            // leg counts at most once.
                            break;
                        }
                    }
                }
            }

            // Suppose the map holds two entries and the legs match fares 250 and 180. The count is
            // then 2 and the ticket carries 430. If only one leg matched, the counts differ and
            // null is returned instead of a partial sum.
            if (tripTicketCount != partialTripTickets.size()) {
                tripTicket = null;
            }
        }

        return tripTicket;
    }


    /**
     * override it if you enabled the setting <b>Trip view shows ticket icon</b> and your ticketing id is not relevant for ticketing
     */
    public String getMostImportantTicketKey(Trip t) {
        return AppConfig.getInstance().TripCalculation_PartialTripTripTicketKey;
    }


    /**
    * override if you need a special behavior
    *
    * @param ticketOnClick - the click listener for the ticket rows to be used
    * @param purchaseBtnOnClick - the click listener for the 1-click purchase ticket button
    */
    public boolean fillTicketSummaryViewForTrip(Context context, Trip trip, LinearLayout ticketPanel, OnClickListener ticketOnClick, OnClickListener purchaseBtnOnClick) {
        // Holds the purchasability of the last ticket processed. The hint row's cart icon uses it
        // below.
        boolean isPurchasable = false;

        if (trip.getTickets().size() > 0) {
            LinearLayout moreTickets = new LinearLayout(context);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 0.1f;
            moreTickets.setLayoutParams(layoutParams);
            moreTickets.setOrientation(LinearLayout.VERTICAL);

            // At most one ticket is shown as a row. Any further tickets are reached through the
            // hint row.
            int count = trip.getTickets().size() > 1 ? 1 : trip.getTickets().size();


            // With an identifier configured, every ticket whose name contains it gets a row, not
            // just the first.
            if (AppConfig.getInstance().Ticket_SingleTicketIdentifier != null){
                for (Ticket t : trip.getTickets()) {
                    if (t.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)){

                        // With no network list configured, every ticket counts as purchasable.
                        if (AppConfig.getInstance().Ticketing_PurchasableNetworks != null) {
                            isPurchasable = AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(t.getTrafficNetworkId());
                        } else {
                            isPurchasable = true;
                        }


                        TicketView tv = new TicketView(context, R.style.EfaView, R.layout.ticket_view_tripsummary);
                        tv.setTicket(t);
                        layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER_VERTICAL;
                        tv.setLayoutParams(layoutParams);
                        tv.setPadding(10,10,10,10);

                        moreTickets.addView(tv);
                        // moreTickets is added to ticketPanel only once, on the first matching
                        // ticket; later matches only add their rows to it.
                        if (moreTickets.getParent() == null) {
                            ticketPanel.addView(moreTickets);
                        }

                        tv.setOnClickListener(ticketOnClick);

                        if (AppConfig.getInstance().TicketView_ShowShoppingCartIcon && isPurchasable) {
                            //TicketView tickets show shopping cart icon

                            ImageButton oneClickPurchase = new ImageButton(context);
                            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.CENTER;
                            oneClickPurchase.setScaleType(ScaleType.CENTER_INSIDE);
                            oneClickPurchase.setLayoutParams(layoutParams);

                            oneClickPurchase.setImageResource(R.drawable.tripview_shopping_cart);

                            oneClickPurchase.setOnClickListener(purchaseBtnOnClick);

                            oneClickPurchase.setBackgroundDrawable(null);

                            ticketPanel.addView(oneClickPurchase);
                        }

                    }
                }

            }else {
                // count is 0 or 1 here, so moreTickets is added to ticketPanel at most once.
                for (int i = 0; i < count; i++) {
                    Ticket t = trip.getTickets().get(i);
                    // Tickets without a positive fare get no row. moreTickets then stays
                    // unattached, but the method still returns true.
                    if (t.getFare() <= 0) {
                        continue;
                    }

                    if (AppConfig.getInstance().Ticketing_PurchasableNetworks != null) {
                        isPurchasable = AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(t.getTrafficNetworkId());
                    } else {
                        isPurchasable = true;
                    }


                    TicketView tv = new TicketView(context, R.style.EfaView, R.layout.ticket_view_tripsummary);
                    tv.setTicket(t);
                    tv.setId(0x6A4); //select_ticket

                    layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER_VERTICAL;
                    tv.setLayoutParams(layoutParams);
                    tv.setPadding(10, 10, 10, 10);

                    moreTickets.addView(tv);
                    ticketPanel.addView(moreTickets);

                    tv.setOnClickListener(ticketOnClick);

                    if (AppConfig.getInstance().TicketView_ShowShoppingCartIcon && isPurchasable) {
                        //TicketView tickets show shopping cart icon

                        ImageButton oneClickPurchase = new ImageButton(context);
                        layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;
                        oneClickPurchase.setScaleType(ScaleType.CENTER_INSIDE);
                        oneClickPurchase.setLayoutParams(layoutParams);

                        oneClickPurchase.setImageResource(R.drawable.tripview_shopping_cart);

                        oneClickPurchase.setOnClickListener(purchaseBtnOnClick);

                        oneClickPurchase.setBackgroundDrawable(null);

                        ticketPanel.addView(oneClickPurchase);
                    }
                }
            }

            // The hint appears only when the trip has more than one ticket, because count never
            // exceeds 1.
            if (AppConfig.getInstance().TripView_ShowTicketListHint) {
                if (count < trip.getTickets().size()) {
                    LinearLayout row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setLayoutParams(new WindowManager.LayoutParams(LayoutParams.FILL_PARENT,
                            LayoutParams.WRAP_CONTENT));

                    TextView tv = new TextView(context);
                    tv.setPadding(10, 0, 0, 20);
                    tv.setText(I18n.get("ClickForMoreTicketInfo"));
                    tv.setOnClickListener(ticketOnClick);
                    row.addView(tv);

                    moreTickets.addView(row);

                    // When cart icons are shown per row, the hint row gets no extra cart.
                    if (!AppConfig.getInstance().TicketView_ShowShoppingCartIcon) {
                        //otherwise they are already displayed to all tickets
                        if (AppConfig.getInstance().Ticketing_Backends != null && AppConfig.getInstance().Ticketing_Backends.length > 0 && isPurchasable) {
                            // The cart image reuses the ticket click listener, not the purchase
                            // listener.
                            ImageView iv = new ImageView(context);
                            iv.setImageResource(R.drawable.shopping_cart);
                            iv.setPadding(10, 2, 40, 25);
                            iv.setOnClickListener(ticketOnClick);
                            row.addView(iv);
                        }
                    }
                }
            }

            // True whenever the trip has tickets, even if no row was added.
            return true;
        } else {
            return false;
        }
    }


    public void refreshTicketInfo(LinearLayout ticketingInfoFrame, Trip trip)
    {
        TextView ticketInfo;
        // The same TextView reference serves the button or the plain text view, depending on the
        // config flag.
        if (AppConfig.getInstance().TripView_ShowTicketButton) {
            ticketInfo = (Button)ticketingInfoFrame.findViewById(R.id.trip_view_ticket_button);
        } else {
            ticketInfo = (TextView)ticketingInfoFrame.findViewById(R.id.trip_view_ticket);
        }
        // Made visible first, so an earlier GONE from the no-ticket branch is undone on refresh.
        ticketingInfoFrame.setVisibility(View.VISIBLE);
        if (trip.getTickets().size() > 0) {
            if (AppConfig.getInstance().Ticket_SingleTicketIdentifier != null){
                // Each ticket whose name contains the identifier overwrites the text, so the last
                // match wins.
                for (Ticket t : trip.getTickets()){
                    if (t.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)){
                    Ticket ticket = t;
                    if (ticket != null && ticket.getFare() >= 0) {
                        if (AppConfig.getInstance().TripView_ShowTicketsUnitName) {
                            // With units "3" the text becomes "3 / " followed by the formatted
                            // fare and two spaces.
                            String txt = ticket.getUnits();
                            if (txt != null && txt.length() > 0) {
                                txt += " / ";
                            }
                            txt += ticket.getFormattedFare() + "  ";
                            ticketInfo.setText(txt);
                        } else {
                            if (AppConfig.getInstance().TripView_ShowTicketButton) {
                                ticketInfo.setText(ticket.getFormattedFare());
                            } else {
                                ticketInfo.setText(ticket.getFormattedFare() + "  ");
                            }
                        }

                        if (AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                            ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tripview_shopping_cart, 0);
                        }
                    } else {
                        ticketInfo.setText("");
                    }
                }
            }
            }else {
                // Non-negative fares, including 0, are shown. A negative fare clears the text.
                Ticket ticket = getMostImportantTicket(trip);
                if (ticket != null && ticket.getFare() >= 0) {
                    if (AppConfig.getInstance().TripView_ShowTicketsUnitName) {
                        String txt = ticket.getUnits();
                        if (txt != null && txt.length() > 0) {
                            txt += " / ";
                        }
                        txt += ticket.getFormattedFare() + "  ";
                        ticketInfo.setText(txt);
                    } else {
                        if (AppConfig.getInstance().TripView_ShowTicketButton) {
                            ticketInfo.setText(ticket.getFormattedFare());
                        } else {
                            ticketInfo.setText(ticket.getFormattedFare() + "  ");
                        }
                    }

                    if (AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                        ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tripview_shopping_cart, 0);
                    }
                } else {
                    ticketInfo.setText("");
                }
            }
        } else if (!trip.isIndividualTransportTrip() && trip.getTickets().size() == 0
                && AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
            // Sets the localized string resource, then reads it back to append the two trailing
            // spaces used by the other branches.
            ticketInfo.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
            ticketInfo.setText(ticketInfo.getText() + "  ");
            ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tripview_no_shopping_cart, 0);
        } else {
            // Reached for individual transport trips without tickets, or when the cart icon is
            // off.
            if (AppConfig.getInstance().TripView_ShowTicketButton) {
                ticketInfo.setText("k.A.");
            } else {
                ticketingInfoFrame.setVisibility(View.GONE);
            }
        }


    }

    public void showTicketing(FragmentActivity activity) {
        // Opens the ticket list with a marker extra.
        Intent i = new Intent(activity.getApplicationContext(), TicketListActivity.class);
        i.putExtra("TripSelected", "foo");
        activity.startActivity(i);
    }

    public void showTicketList(FragmentActivity activity) {
        // Opens the plain ticket list without extras.
        Intent i = new Intent(activity.getApplicationContext(), TicketListPlainActivity.class);
        activity.startActivity(i);
    }
}

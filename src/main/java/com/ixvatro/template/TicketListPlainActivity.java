/*
 * Shows a plain fare list for the trip held in global data. On every resume it rebuilds a header
 * from the global "SelectedTrip" and content from the global "Tickets" list. Tickets appear either
 * in list order or in the order and groups given by AppConfig.Ticket_List. Analytics starts in
 * onCreate when a tracking id is configured and stops on destroy. A taxi disclaimer is shown when
 * a checked ticket key contains ".Taxi" and the layout has a disclaimer view.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ticket.TicketView;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;

public class TicketListPlainActivity extends Activity {
    /**
     * State name reported to StateManager each time the screen resumes.
     */
    private static final String STATE_TICKET_LIST = "Tickets.List";

    private LinearLayout header;
    private LinearLayout content;
    private ActionBarController actionBar;
    private TextView disclaimerMessage;

    /**
     * Gets the ActionBarController for controlling the ActionBar of
     * this Activity
     */
    public ActionBarController getActionBarController() {
        return actionBar;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_list_plain);

        header = (LinearLayout)findViewById(R.id.ticket_lsit_header);
        content = (LinearLayout)findViewById(R.id.ticket_list_content);

        View parent = findViewById(R.id.line_disruption_list_root);
        setActionBar(new ActionBarController(
                parent, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container));

        // A null or empty tracking id skips analytics.
        String ua = AppConfig.getInstance().GoogleAnalytics_UA;
        if (ua!=null && ua.length()>0)
            StateManager.getInstance().startGoogleAnalytics(ua, getApplication());

        // getIdentifier returns 0 when no view with this id exists, leaving disclaimerMessage null
        // so the taxi disclaimer is skipped.
        int resID = getResources().getIdentifier("ticket_list_disclaimer", "id", getPackageName());
        if (resID>0)
            disclaimerMessage = (TextView) findViewById(resID);
    }

    /**
     * Called when Activity is destroyed. Stops analytics tracking
     */
    protected void onDestroy()
    {
        super.onDestroy();
        StateManager.getInstance().stopGoogleAnalytics();
    }

    /**
     * Activity is paused
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Activity is resumed. Refreshes the ticket list on resume
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Rebuilding on every resume picks up changes made to the global values while another
        // screen was in front.
        StateManager.getInstance().changeToState(STATE_TICKET_LIST);
        updateTickets();

        // Keeps the soft keyboard hidden on this read-only list.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Sets the ActionBarController that shall be used for this Activity
     */
    public void setActionBar(ActionBarController actionBar) {
        this.actionBar = actionBar;
    }

    protected void updateTickets()
    {
        // Both containers are emptied before re-adding views, so repeated calls do not stack
        // duplicates.
        header.removeAllViews();
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        // With no selected trip the header is removed from the layout.
        if (trip==null)
            header.setVisibility(View.GONE);
        else {
            TripView tv = new TripView(getApplicationContext(), R.layout.trip_view_centered);
            tv.setTrip(trip);
            header.addView(tv);
            header.setVisibility(View.VISIBLE);
        }

        content.removeAllViews();

        ArrayList<Ticket> tickets = (ArrayList<Ticket>)GlobalDataManager.getInstance().getGlobalValue("Tickets");
        String[] ticketList = AppConfig.getInstance().Ticket_List;

        boolean hasTaxi = false;
        // A null or empty list shows one placeholder ticket named with the "NoTicketInformation"
        // text and a fare of 0.
        if (tickets==null || tickets.size()<=0)
        {
            Ticket t = new Ticket();
            t.setName(I18n.get("NoTicketInformation"));
            t.setFare(0.0f);
            TicketView tv = new TicketView(this, R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
            tv.setExpandPrice(true);
            tv.setTicket(t);
            content.addView(tv);
        }
        else
        {
            // With no configured order, every ticket is shown in list order, except those with a
            // negative fare. A fare of exactly 0 is still shown.
            if (ticketList==null)
            {
                for (Ticket ticket : tickets)
                {
                    if (ticket.getKey().contains(".Taxi")) hasTaxi = true;
                    if (ticket.getFare()>=0.0f)
                    {
                        TicketView tv = new TicketView(this, R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
                        tv.setExpandPrice(true);
                        tv.setTicket(ticket);
                        content.addView(tv);
                    }
                }
            }
            else
            {
                // Each configured entry is either a group heading in angle brackets or a ticket
                // key. Key entries append every ticket with that key, in the tickets' own order. A
                // ticket whose key appears in no entry is not shown, and a key listed twice is
                // shown twice.
                for (int i = 0; i < ticketList.length; i++)
                {
                    if (ticketList[i].startsWith("<"))
                    {
                        // Strips the first and last characters, e.g. "<Ticket.Zones>" gives
                        // "Ticket.Zones", which is then translated.
                        String group = ticketList[i].substring(1, ticketList[i].length() - 1);
                        String translated = I18n.get(group);
                        TextView tv = new TextView(getApplicationContext());
                        tv.setTextColor(Color.BLACK);
                        tv.setPadding(10, 10, 10, 10);
                        tv.setBackgroundResource(R.drawable.emphasized_bar_background);
                        tv.setText(translated);
                        content.addView(tv);

                        // For the zones group, a line listing the trip's tariff zones follows the
                        // heading. Zones [100, 101] become "100, 101".
                        if (ticketList[i].equals("<Ticket.Zones>") && trip != null)
                        {
                            String zoneStr = "";
                            for (int j = 0; j < trip.getTariffZones().size(); j++)
                            {
                                if (j > 0)
                                    zoneStr = zoneStr + ", ";
                                zoneStr = zoneStr + trip.getTariffZones().get(j);
                            }
                            TextView zones = new TextView(getApplicationContext());
                            zones.setPadding(10, 10, 10, 10);
                            zones.setText(zoneStr);
                            content.addView(zones);
                        }
                    } else
                    {
                        for (Ticket ticket : tickets)
                        {
                            // Every ticket is checked for a taxi key on each non-group entry,
                            // whether or not its key matches that entry or its fare is negative.
                            if (ticket.getKey().contains(".Taxi")) hasTaxi = true;
                            if (ticket.getKey().equals(ticketList[i]) && ticket.getFare()>=0.0f)
                            {
                                TicketView tv = new TicketView(this, R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
                                tv.setExpandPrice(true);
                                tv.setTicket(ticket);
                                content.addView(tv);
                            }
                        }
                    }
                }
            }
        }

        // Shown only when the disclaimer view exists and a taxi ticket was seen during this
        // rebuild.
        if (disclaimerMessage != null && hasTaxi)
        {
            disclaimerMessage.setText(R.string.taxi_ticket_disclaimer_message);
            disclaimerMessage.setVisibility(View.VISIBLE);
        }
    }
}

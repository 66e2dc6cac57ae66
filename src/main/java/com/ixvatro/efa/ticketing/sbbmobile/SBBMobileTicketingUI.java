/*
 * Supplies the extra options view for the ticket types named in SBBMobileTicketing. Day tickets
 * get a date picker, the single ticket gets a time picker above a date picker, and any other
 * ticket gets null. Pickers start at the current moment and write the ticket's validFrom only when
 * the user changes them. The welcome dialog and the details view are null.
 */
package com.ixvatro.efa.ticketing.sbbmobile;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AdditionalTicketOptionCallback;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;

import java.util.Calendar;

public class SBBMobileTicketingUI extends MobileTicketingUI {


    @Override
    public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback) {
        return null;
    }

    @Override
    public View generateAdditionalTicketOptionsView(Context context, Ticket ticket, AdditionalTicketOptionCallback callback) {
        LinearLayout layout = null;
        if (ticket.getUid().equals(SBBMobileTicketing.TICKET_ID_TAGESTICKET) || ticket.getUid().equals(SBBMobileTicketing.TICKET_ID_TAGESTICKET_ZENTRUM)) {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(10, 10, 10, 10);
            final Calendar cal = Calendar.getInstance();
            addDatePicker(layout, cal, ticket);
        }
        else if (ticket.getUid().equals(SBBMobileTicketing.TICKET_ID_EINZELTICKET)) {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(10, 10, 10, 10);

            // Both pickers share this Calendar, so a date change keeps the chosen hour and minute,
            // and a time change keeps the chosen day.
            final Calendar cal = Calendar.getInstance();
            addTimePicker(layout, cal, ticket);
            addDatePicker(layout, cal, ticket);
        }

        return layout;
    }

    protected void addDatePicker(LinearLayout ll, final Calendar cal, final Ticket ticket) {
        DatePicker pick = new DatePicker(ll.getContext());
        pick.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Calendar.set(year, month, day) leaves the time fields untouched.
                        // DatePicker and Calendar both count months from 0, so monthOfYear passes
                        // through unchanged.
                        cal.set(year, monthOfYear, dayOfMonth);
                        ticket.setValidFrom(cal.getTime());
                    }
                });
        ll.addView(pick);
    }

    protected void addTimePicker(LinearLayout ll, final Calendar cal, final Ticket ticket) {
        TimePicker pick = new TimePicker(ll.getContext());
        // 24-hour mode matches the HH:mm format used when the purchase URI is built.
        pick.setIs24HourView(true);
        pick.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        pick.setCurrentMinute(cal.get(Calendar.MINUTE));
        pick.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                // Writes the combined date and time into validFrom, as the date listener does.
                ticket.setValidFrom(cal.getTime());
            }
        });
        ll.addView(pick);
    }

    @Override
    public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback ticketDetailsViewCallback) {
        return null;
    }

}

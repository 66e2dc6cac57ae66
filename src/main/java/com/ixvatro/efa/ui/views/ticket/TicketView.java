/*
 * A FrameLayout that inflates a ticket layout and fills up to three optional text views from a
 * Ticket: price, name label and a units suffix. setTicket stores the ticket and redraws the text.
 * AppConfig flags together with the per-view hideTicketUnits flag decide whether units are shown.
 * TicketView_UnitsAsPrefix then chooses whether they go before the name in the label or into the
 * suffix view. getUnitsString builds the suffix text from a localized template.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;

public class TicketView extends FrameLayout
{


    /**
     * Fills the placeholders of the localized units template. replaceAll treats the pattern as a
     * regex and gives '$' and '\' special meaning in the replacement. For example, with a template
     * "<value><unitName>", units "2 " and unitName "zones", the result is "2 zones".
     */
    public static String getUnitsString(String units, String unitName) {
        String unitsTemplate = I18n.get("Ticket.UnitsTemplate");
        String s = unitsTemplate;
        if (units != null) {
            s = s.replaceAll("<value>", units);
        } else {
            s = s.replaceAll("<units>", "");
        }

        if (unitName != null) {
            s = s.replaceAll("<unitName>", unitName);
        } else {
            s = s.replaceAll("<unitName>", "");
        }
        return s;
    }

    private TextView ticketLabel;
    private TextView ticketLabelSuffix;
    private TextView ticketPrice;

    @Deprecated
    private boolean expandPrice = false;
    private Ticket ticket = null;
    private boolean hideTicketUnits = false;

    public TicketView(Context context, int defStyle) {
        super(context, null, defStyle);
        init(R.layout.ticket_view);
    }

    public TicketView(Context context, int defStyle, int ticketViewLayoutID) {
        super(context, null, defStyle);
        init(ticketViewLayoutID);
    }

    public TicketView(Context context, int defStyle, Layout.Alignment alignNormal) {
        super(context, null, defStyle);
        init(R.layout.ticket_view);
    }

    public TicketView(Context context, AttributeSet attr) {
        super(context, attr);
        init(R.layout.ticket_view);
    }

    /**
     * this(context, defStyle) already inflates the default layout. The second init clears it and
     * inflates again.
     */
    public TicketView(Context context, int defStyle, boolean hideTicketUnits) {
        this(context, defStyle);

        this.hideTicketUnits = hideTicketUnits;
        init(R.layout.ticket_view);
    }

    /**
     * The delegated constructor inflates the default layout, and init then swaps it for the given
     * layout ID.
     */
    public TicketView(Context context, int defStyle, boolean hideTicketUnits, int ticketViewLayoutID) {
        this(context, defStyle);

        this.hideTicketUnits = hideTicketUnits;
        init(ticketViewLayoutID);
    }


    public Ticket getTicket() {
        return ticket;
    }

    /**
     * May be called again to switch layouts, because the previous tree is removed first.
     */
    public void init(int layoutID)
    {
        removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root means the root element's layout_ attributes are not applied
        // here.
        View v = inflater.inflate(layoutID, null);

        // A FlowLayout root is right-aligned when the app runs in right-to-left layout mode.
        if (v instanceof FlowLayout) {
            ((FlowLayout)v).setRightAligned(AppConfig.getInstance().Layout_RTL);
        }

        addView(v);

        // views are looked up by name so that custom layouts may omit any of them
        int resID = this.getResources().getIdentifier("ticket_label", "id", getContext().getPackageName());
        // A field is only assigned when the id resource exists. A failed lookup keeps whatever
        // view an earlier init stored, and findViewById yields null if the layout lacks that id.
        if (resID > 0) {
            ticketLabel = (TextView)v.findViewById(resID);
        }
        resID = this.getResources().getIdentifier("ticket_price", "id", getContext().getPackageName());
        if (resID > 0) {
            ticketPrice = (TextView)v.findViewById(resID);
        }
        resID = this.getResources().getIdentifier("ticket_label_suffix", "id", getContext().getPackageName());
        if (resID > 0) {
            ticketLabelSuffix = (TextView)v.findViewById(resID);
        }
    }

    @Deprecated public boolean isExpandPrice() {
        return expandPrice;
    }

    /**
     * setTicket must be called with a non-null ticket first, because every branch dereferences
     * ticket. The price field is only ever overwritten, never cleared, so a fare of 0 or less
     * leaves the previous text in place. A suppressed suffix is cleared.
     */
    private void refreshView() {
        if (ticketPrice != null) {
            if (ticket.getFare() > 0) {
                ticketPrice.setText(ticket.getFormattedFare());
            }
        }

        if (ticketLabel != null) {
            String text = "";
            // Prefix mode: units "3" and name "Single" give the label "3/Single". Units are
            // skipped when either hide flag is set.
            if (AppConfig.getInstance().TicketView_UnitsAsPrefix && !AppConfig.getInstance().Ticket_HideUnits && !hideTicketUnits) {
                if (ticket.getUnits() != null) {
                    text = ticket.getUnits() + "/";
                }
            }
            text += ticket.getName();
            ticketLabel.setText(text);
        }

        if (ticketLabelSuffix != null) {
            if (!AppConfig.getInstance().TicketView_UnitsAsPrefix && !AppConfig.getInstance().Ticket_HideUnits &&
                    !hideTicketUnits && ticket.getUnits() != null && !ticket.getUnits().equals("0"))
            {
                // For units "2" and unit name "zones", the template is filled with "2 " and the
                // whole is prefixed with the localized "or". trim then removes leading and
                // trailing spaces left by empty placeholders. The suffix shows only in non-prefix
                // mode, and only when units exist and are not "0".
                String or = I18n.get("or") + " " + getUnitsString(ticket.getUnits() + " ", ticket.getUnitName());
                or = or.trim();
                ticketLabelSuffix.setText(or);
            } else {
                ticketLabelSuffix.setText("");
            }
        }
    }

    @Deprecated public void setExpandPrice(boolean expandPrice) {
        this.expandPrice = expandPrice;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
        refreshView();
    }
}

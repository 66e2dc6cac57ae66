/*
 * Adapts one ticket's option list to a ListView. The list is taken from the ticket once, in the
 * constructor. Each row shows the option's title resource and its display line, and is dimmed to
 * half opacity when the ticketing manager reports the option as disabled for this ticket. The
 * option type is stored as the row's tag, so a caller can tell which option a clicked row belongs
 * to.
 */
package com.ixvatro.template;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.TicketingManager;

import java.util.List;

public class TicketOptionsAdapter extends BaseAdapter
{
    private final Context context;
    private final Ticket ticket;
    private final List<TicketOption> ticketOptions;

    public TicketOptionsAdapter(Context context, Ticket ticket)
    {
        this.context = context;
        this.ticket = ticket;
        // getCount and getItem use this same list object, so the adapter reflects whatever that
        // list holds.
        this.ticketOptions = this.ticket.getTicketOptions();
    }

    @Override
    public int getCount()
    {
        return ticketOptions.size();
    }

    @Override
    public Object getItem(int position)
    {
        return ticketOptions.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Position doubles as the id, so ids are stable only while the list order is unchanged.
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TicketOption option = ticketOptions.get(position);
        View v = convertView;
        // Recycled rows are reused and only their text, alpha and tag are reset below.
        if (v == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with false applies the parent's layout params without attaching the
            // row, which ListView does itself.
            v = inflater.inflate(R.layout.ticket_option_row, parent, false);
        }
        TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(context.getString(option.titleResId));
        TextView data = (TextView)v.findViewById(R.id.data);
        data.setText(option.getVisualLine(context));
        // View.setAlpha needs API 11. On older devices, disabled rows look the same but isEnabled
        // still blocks selection.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            v.setAlpha(isEnabled(position) ? 1.0f : 0.5f);
        v.setTag(option.type);
        return v;
    }

    @Override
    public boolean isEnabled(int position)
    {
        TicketOption to = ticketOptions.get(position);
        // Asked on every call, so a change in the manager shows at the next redraw.
        return TicketingManager.getInstance().isTicketOptionEnabled(ticket, to);
    }
}

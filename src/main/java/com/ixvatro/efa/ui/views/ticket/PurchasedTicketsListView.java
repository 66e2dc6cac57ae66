/*
 * Shows a vertical list of purchased tickets and switches between three states: the list (or its
 * empty-text view when there are no tickets), a large progress spinner, and an error panel with a
 * retry button. setStateWaiting hides the list and the empty text and adds a spinner. setTickets
 * and timeTick post their work to the view's message queue. setTickets removes the spinner and the
 * error panel, makes the list and empty text visible again, and installs a new adapter over the
 * given tickets. setStateError swaps the spinner for the error panel. Row clicks and long clicks
 * go to an optional callback together with the ticket at that row. The adapter paints the selected
 * row with a shape in the primary colour.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PurchasedTicketsListView extends LinearLayout {
    static Calendar calendar = Calendar.getInstance();

    static Format threeLetterMonth = new SimpleDateFormat("MMM");

    static Format dateFormat = new SimpleDateFormat("dd. MMM");

    static Format timeFormat = new SimpleDateFormat("HH:mm");

    LinearLayout container;

    /**
     * Padding in raw pixels, not dp, applied on all four sides of the empty-text view.
     */
    int containerPadding = 10;

    private TextView emptyView;

    /**
     * Starts over an empty list so the ListView has an adapter before setTickets runs. setTickets
     * replaces it, and the new adapter starts with no selected row.
     */
    TicketAdapter adapter = new TicketAdapter(new ArrayList<Ticket>());

    private PurchasedTicketsListViewCallback callback = null;

    private LinearLayout errorView;

    ListView listView;

    private ProgressBar waitingView;

    public PurchasedTicketsListView(Context context) {
        super(context);
        init();
    }

    public PurchasedTicketsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Hides both the list and the empty text. The error panel is built on the first error only,
     * then reused on later ones.
     */
    protected void addErrorView() {
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        // Weight 1 with centre gravity lets the panel take the free height and sit in the middle
        // of it.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        params.gravity = Gravity.CENTER;

        if (errorView == null) {
            // create
            errorView = new LinearLayout(getContext());
            errorView.setLayoutParams(params);
            errorView.setId(UIHelper.findUnusedId(this));

            errorView.setPadding(5, 5, 5, 5);
            errorView.setOrientation(LinearLayout.VERTICAL);
            errorView.setGravity(Gravity.CENTER);

            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.error_simplified);
            imageView.setPadding(0, 0, 0, 10);
            errorView.addView(imageView);

            LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params1.setMargins(10, 0, 10, 30);
            TextView tv = new TextView(getContext(), null, android.R.attr.textAppearanceMedium);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setText(R.string.purchased_ticket_list_loading_failed);
            tv.setLayoutParams(params1);
            errorView.addView(tv);

            Button button = new Button(getContext());
            button.setLayoutParams(params1);
            button.setText(R.string.retry);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only takes the panel out of this layout. The list and empty text stay GONE
                    // until setTickets makes them visible again.
                    removeView(errorView);
                }
            });
            errorView.addView(button);

            if (UIHelper.UI_DEBUGGING_ENABLED) {
                errorView.setBackgroundColor(Color.YELLOW);
            }
        }
        // setStateError calls removeErrorView first, so the reused panel has no parent here.
        // Android throws IllegalStateException when a view that already has a parent is added.
        addView(errorView);
    }

    protected void addWaitingView() {
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        // Centres this layout's children so the spinner sits in the middle. removeWaitingView
        // restores TOP|LEFT.
        this.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A new ProgressBar is created on each call, and the field keeps the latest one so
        // removeWaitingView can remove it.
        waitingView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
        waitingView.setLayoutParams(params);
        addView(waitingView);
        if (UIHelper.UI_DEBUGGING_ENABLED) {
            waitingView.setBackgroundColor(Color.GREEN);
        }
    }

    public PurchasedTicketsListViewCallback getCallback() {
        return callback;
    }

    /**
     * Builds the empty-text view and the list, wires the row listeners and attaches the initial
     * empty adapter.
     */
    protected void init() {
        setOrientation(VERTICAL);
        // Weight 1 lets the list fill whatever height the empty-text view leaves.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        listView = new ListView(getContext());
        listView.setLayoutParams(params);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(0);
        // A zero (transparent) cache colour hint keeps the list's background drawable visible
        // while scrolling.
        listView.setCacheColorHint(0);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null) {
                    // The ticket is read from the current adapter by position. The id passed on
                    // equals the position because getItemId returns the position.
                    Ticket ticket = (Ticket) listView.getAdapter().getItem(position);
                    callback.onTicketClicked(view, ticket, position, id);
                }
            }

        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean handled = false;
                if (callback != null) {
                    Ticket ticket = (Ticket) listView.getAdapter().getItem(position);
                    // Passes this whole list view rather than the row view. It returns true only
                    // when a callback exists, so without one the long press is not consumed.
                    callback.onTicketLongClicked(PurchasedTicketsListView.this, ticket);
                    handled = true;
                }
                return handled;
            }
        });
        listView.setBackgroundResource(R.drawable.purchased_tickets_background);

        LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        emptyView = new TextView(getContext());
        emptyView.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
        emptyView.setLayoutParams(params1);
        emptyView.setId(android.R.id.empty);
        emptyView.setText(R.string.ticket_purchase_empty);
        emptyView.setTextColor(Color.DKGRAY);
        // The ListView then shows this view instead of itself whenever the adapter reports zero
        // rows.
        listView.setEmptyView(emptyView);
        // Added before the list, so the empty text appears above it in this vertical layout.
        addView(emptyView);
        addView(listView);
        listView.setAdapter(adapter);
        if (UIHelper.UI_DEBUGGING_ENABLED) {
            emptyView.setBackgroundColor(Color.LTGRAY);
            listView.setBackgroundColor(Color.CYAN);
        }
    }

    public void purchasingTicketsFinished() {
    }

    public void purchasingTicketsStarted() {
    }

    protected void removeErrorView() {
        // The panel exists only after the first setStateError, hence the null check.
        if (errorView != null) removeView(errorView);
    }

    protected void removeWaitingView() {
        removeView(waitingView);
        this.setGravity(Gravity.TOP | Gravity.LEFT);
    }

    /**
     * Marks a row in the current adapter and redraws. An index that matches no row, such as -1,
     * leaves every row unhighlighted.
     */
    public void selectItemAtIndex(int index) {
        adapter.setSelected(index);
        adapter.notifyDataSetChanged();
    }

    public void setCallback(PurchasedTicketsListViewCallback callback) {
        this.callback = callback;
    }

    public void setStateError() {
        removeWaitingView();
        removeErrorView();
        addErrorView();
    }

    public void setStateWaiting() {
        addWaitingView();
    }

    public void setTickets(final List<Ticket> tickets) {
        post(new Runnable() {
            @Override
            public void run() {
                removeWaitingView();
                removeErrorView();
                // Both are forced visible, and setEmptyView below hands control back to the
                // ListView, which hides one of them depending on the ticket count.
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                if (listView != null) {
                    // The adapter keeps a reference to the caller's list rather than a copy. Any
                    // earlier selection is dropped because a new adapter starts at -1.
                    adapter = new TicketAdapter(tickets);
                    listView.setEmptyView(emptyView);
                    listView.setAdapter(adapter);
                }
            }
        });
    }

    public void timeTick() {
        post(new Runnable() {

            @Override
            public void run() {
                // Each row is rebuilt by getView, so every row's view is created again from its
                // ticket on every tick.
                if (adapter != null) adapter.notifyDataSetChanged();

            }
        });

    }

    public interface PurchasedTicketsListViewCallback {
        void onTicketClicked(View view, Ticket ticket, int position, long id);

        void onTicketLongClicked(View view, Ticket ticket);
    }

    /**
     * Ignores convertView and creates a fresh row view for every call through TicketingUIHelper.
     */
    class TicketAdapter extends BaseAdapter {
        List<Ticket> tickets = new ArrayList<Ticket>();
        private int selectedIndex = -1;

        public TicketAdapter(List<Ticket> tickets) {
            this.tickets = tickets;
        }

        @Override
        public int getCount() {
            return tickets.size();
        }

        @Override
        public Object getItem(int position) {
            return tickets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Ticket ticket = (Ticket) getItem(position);
            View v = TicketingUIHelper.createPurchasedTicketView(getContext(), parent, ticket);
            // Only the row at selectedIndex gets the coloured shape. Every other row is set to
            // transparent explicitly, which clears any earlier highlight.
            if (position == selectedIndex) {
                v.setBackgroundDrawable(new TicketBackgroundShape(getResources().getColor(R.color.corporate_identity_primary_color)));
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
            return v;
        }

        public void setSelected(int index) {
            selectedIndex = index;
        }

    }

}

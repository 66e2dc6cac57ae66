/*
 * Full shopping-cart panel behind the ShoppingCart interface. From top to bottom it holds a title,
 * a list of cart items with a footer row showing the summed price, a "purchase more" button, an
 * optional disclaimer block, and a bar with clear and checkout buttons. The items list is one
 * instance shared with the adapter. addItem and setItems change it in place, then refresh the
 * adapter, recompute the total and update the disclaimer. Button presses and per-item remove
 * requests only go to the optional callback, and this class changes no items in response. If the
 * disclaimer holds a CheckBox tagged "terms_checkbox", the checkout button's enabled state follows
 * that box.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.ticketing.ShoppingCart;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class ShoppingCartView extends LinearLayout implements ShoppingCart {
    private ShoppingCartAdapter adapter;

    ShoppingCartViewCallback callback;

    /**
     * Generated id used to find the checkout button again in updateDisclaimer.
     */
    private int checkoutButtonId;

    private LinearLayout disclaimer;

    private TextView emptyView;

    private ListView listView;

    private TextView total;

    /**
     * The adapter holds this same instance, so it must be changed in place and never reassigned.
     */
    List<ShoppingCartItem> items = new ArrayList<ShoppingCartItem>();

    /**
     * Stays -1 until init gives the button bar its id. setDisclaimer uses the id to insert the
     * disclaimer just above that bar.
     */
    int buttonbarId = -1;

    public ShoppingCartView(Context context) {
        super(context);
        init();
    }

    public ShoppingCartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void addItem(ShoppingCartItem item) {
        items.add(item);

        // Refreshes the list, then recomputes the footer total and whether the disclaimer shows.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateTotal();
        updateDisclaimer();
    }

    /**
     * Formats the sum with the default locale's currency formatter. The currency code comes from
     * AppConfig, or EUR when none is set. setCurrency also adopts that currency's fraction digits,
     * for example two for EUR. Any exception, such as an unknown code rejected by
     * Currency.getInstance, leaves the result as "n/a".
     */
    private String formattedTotal(float total) {
        String ticketStr = "n/a";
        try {
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
            if (currencyCode == null) currencyCode = "EUR";
            Currency cur = Currency.getInstance(currencyCode);

            formatter.setCurrency(cur);
            ticketStr = formatter.format(total);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ticketStr;
    }

    @Override
    public void hide() {
    }

    private void init() {
        setOrientation(VERTICAL);
        adapter = new ShoppingCartAdapter(items);

        TicketingUIHelper.addTitleView(this, getContext().getString(R.string.your_shopping_cart), false);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        listView = new ListView(getContext());
        listView.setLayoutParams(params);
        // Turns off the divider line above the total footer.
        listView.setFooterDividersEnabled(false);

        LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        emptyView = new TextView(getContext());
        emptyView.setLayoutParams(params1);
        emptyView.setId(android.R.id.empty);
        emptyView.setText(R.string.ticket_empty_shopping_cart);
        emptyView.setTextColor(Color.DKGRAY);
        emptyView.setPadding(5, 5, 5, 5);
        listView.setEmptyView(emptyView);
        listView.setCacheColorHint(Color.TRANSPARENT);
        // Added before the list, so the empty message appears above it.
        addView(emptyView);

        LinearLayout footer = new LinearLayout(getContext());
        // Width 0 with weight 1 splits the row equally. The same params are shared by the label
        // and amount here and by the two buttons in the bottom bar.
        LayoutParams params2 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        total = new TextView(getContext());
        total.setTextColor(Color.BLACK);
        total.setText(R.string.total);
        total.setTypeface(Typeface.DEFAULT_BOLD);
        total.setLayoutParams(params2);
        footer.addView(total);

        // The field is reassigned, so from here on "total" means the amount text. The label
        // created above keeps its fixed text.
        total = new TextView(getContext());
        total.setTextColor(Color.BLACK);
        total.setGravity(Gravity.RIGHT);
        total.setText("0");
        total.setTypeface(Typeface.DEFAULT_BOLD);
        total.setLayoutParams(params2);
        footer.addView(total);
        // The footer is added before setAdapter because ListView on older Android versions accepts
        // footers only before an adapter is set.
        listView.addFooterView(footer);
        listView.setAdapter(adapter);
        addView(listView);

        Button purchaseMoreTickets = new Button(getContext());
        purchaseMoreTickets.setText(R.string.purchase_more_tickets);
        purchaseMoreTickets.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (callback != null) callback.onPurchaseMoreTicketsButtonClicked();
            }
        });
        addView(purchaseMoreTickets);

        // The bar is found later by this id so the disclaimer can be inserted right above it.
        buttonbarId = UIHelper.findUnusedId(this);
        LinearLayout ll = new LinearLayout(getContext());
        ll.setId(buttonbarId);
        ll.setOrientation(HORIZONTAL);
        addView(ll);
        Button button = new Button(getContext());
        button.setLayoutParams(params2);
        button.setText(R.string.clear_shopping_cart);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (callback != null) callback.onClearButtonClicked();
            }
        });
        ll.addView(button);
        Button checkoutButton = new Button(getContext());
        checkoutButtonId = UIHelper.findUnusedId(this);
        checkoutButton.setId(checkoutButtonId);
        checkoutButton.setLayoutParams(params2);
        checkoutButton.setText(R.string.purchase_now);
        checkoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCheckoutButtonClicked();
            }
        });
        ll.addView(checkoutButton);
    }

    @Override
    public void setCallback(ShoppingCartViewCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setDisclaimer(LinearLayout disclaimer) {
        this.disclaimer = disclaimer;
        // 10 dp is converted to pixels. The sides get half of that and the top and bottom the full
        // amount.
        int padding = UIHelper.convertDpToPixelAsInt(10, getContext());
        this.disclaimer.setPadding(padding / 2, padding, padding / 2, padding);
        // Inserting at the bar's index pushes the bar down, so the disclaimer sits directly above
        // the clear and checkout buttons.
        LinearLayout buttonBar = (LinearLayout) findViewById(buttonbarId);
        int idx = indexOfChild(buttonBar);
        addView(disclaimer, idx);
        updateDisclaimer();
    }

    @Override
    public void setItems(List<ShoppingCartItem> items) {
        // Copies into the shared list instead of replacing it, so the adapter sees the new
        // contents.
        this.items.clear();
        this.items.addAll(items);
        if (listView != null) {
            adapter.notifyDataSetChanged();
        }
        updateTotal();
        updateDisclaimer();
    }

    @Override
    public void show() {
    }

    /**
     * The disclaimer is visible only while the cart has at least one item.
     */
    private void updateDisclaimer() {
        if (disclaimer != null) {
            if (items != null && items.size() > 0) {
                disclaimer.setVisibility(View.VISIBLE);
            } else {
                disclaimer.setVisibility(View.GONE);
            }
            View view = disclaimer.findViewWithTag("terms_checkbox");
            if (view != null) {
                if (view instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) view;
                    // setOnCheckedChangeListener replaces the previous listener, so repeated calls
                    // still leave one listener on the box.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Button checkoutButton = (Button) findViewById(checkoutButtonId);
                            checkoutButton.setEnabled(isChecked);
                        }
                    });
                    Button checkoutButton = (Button) findViewById(checkoutButtonId);
                    // Matches the button to the box's current state right away, since the listener
                    // fires only on later changes. Without such a checkbox the button's state is
                    // left untouched.
                    checkoutButton.setEnabled(checkBox.isChecked());
                }
            }
        }
    }

    /**
     * Adds up getPrice as floats, for example 2.5 and 3.0 give 5.5, which formattedTotal then
     * shows in the footer.
     */
    private void updateTotal() {
        float total = 0;
        for (ShoppingCartItem i : items) {
            total += i.getPrice();
        }
        this.total.setText(formattedTotal(total));
    }

    class ShoppingCartAdapter extends BaseAdapter {
        List<ShoppingCartItem> items;

        public ShoppingCartAdapter(List<ShoppingCartItem> items) {
            this.items = items;
        }

        /**
         * With this and isEnabled returning false, rows cannot be clicked or selected. Only the
         * remove buttons inside them react.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list offers one and inflates shopping_cart_item
            // otherwise.
            View v = convertView;

            ShoppingCartItem item = items.get(position);
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.shopping_cart_item, null, false);
            }
            TextView textView = (TextView) v.findViewById(R.id.title);
            textView.setText(item.getTitle());
            TextView priceView = (TextView) v.findViewById(R.id.price);
            priceView.setText(item.getFormattedPrice());
            TextView descriptionView = (TextView) v.findViewById(R.id.description);
            descriptionView.setText(item.getDescription(getContext()));

            // the last remaining item cannot be removed
            ImageButton removeButton = (ImageButton) v.findViewById(R.id.shoppingcart_remove_item);
            // getCount() below 2 means at most one item, so the remove button is hidden for that
            // single item.
            if (removeButton != null && getCount() < 2) {
                removeButton.setVisibility(View.GONE);
            } else if (removeButton != null && callback != null) {
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Reads the item by the position captured when this row was bound and
                        // hands it to the callback for removal.
                        callback.onRemoveShoppingCartItem(((ShoppingCartItem) getItem(position)));

                    }
                });
            }
            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

    }

}

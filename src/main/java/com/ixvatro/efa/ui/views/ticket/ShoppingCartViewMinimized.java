/*
 * Compact cart bar that keeps only a count of items and shows a cart icon, a count label and a
 * checkout button. Every change to the count ends in updateViews. updateViews rewrites the label,
 * enables checkout only for a positive count, attaches the checkout listener once a callback
 * exists, and plays a scale animation on the icon. Checkout clicks go to the ShoppingCart
 * callback. Icon clicks go to the listener set through setShoppingCartAction. Disclaimers are
 * ignored here, and show and hide only change this view's visibility.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.ticketing.ShoppingCart;

import java.util.List;

public class ShoppingCartViewMinimized extends LinearLayout implements ShoppingCart {
    private View.OnClickListener action;

    /**
     * String resource shown as the label when the count is zero.
     */
    int emptyResId = R.string.empty;

    private TextView amountView;

    private ShoppingCartViewCallback callback;

    private View checkoutButton;

    /**
     * The only cart state kept here. Items themselves are never stored.
     */
    int numberOfItems;

    private int shoppingCartImageViewID;

    public ShoppingCartViewMinimized(Context context) {
        super(context);
        init();
    }

    public ShoppingCartViewMinimized(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void addItem(ShoppingCartItem item) {
        // Only the count grows; the item passed in is dropped.
        increaseAmount();
    }

    public void decreaseAmount() {
        // Pre-decrement, then clamp, so a count of 0 becomes -1 and is set back to 0.
        numberOfItems = Math.max(0, --numberOfItems);
        updateViews();
    }

    public ShoppingCartViewCallback getCallback() {
        return callback;
    }

    @Override
    public void hide() {
        setVisibility(View.GONE);
    }

    public void increaseAmount() {
        numberOfItems++;
        updateViews();
    }

    protected void init() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        int padding = UIHelper.convertDpToPixelAsInt(10, getContext());
        setPadding(padding, padding / 2, padding, 0);
        // ARGB colour with alpha 0xbb, a partly see-through dark grey bar.
        setBackgroundColor(0xbb1a1a1a);

        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        // Generated id so setShoppingCartAction and updateViews can find the icon again.
        shoppingCartImageViewID = UIHelper.findUnusedId(this);
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.shopping_cart);
        imageView.setId(shoppingCartImageViewID);
        addView(imageView);

        amountView = new TextView(getContext());
        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        params1.setMargins(10, 0, 0, 0);
        amountView.setLayoutParams(params1);
        amountView.setText(R.string.empty);
        amountView.setTextColor(Color.WHITE);
        amountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

        addView(amountView);

        // The AppConfig flag picks an icon button at least 80 dp wide or a text button. The field
        // is typed as View so both can be held.
        if (AppConfig.getInstance().ShoppingCart_ShowsIcon) {
            checkoutButton = new ImageButton(getContext());
            checkoutButton.setMinimumWidth(UIHelper.convertDpToPixelAsInt(80, getContext()));
            ((ImageButton) checkoutButton).setImageResource(R.drawable.ticket_checkout);
        } else {
            checkoutButton = new Button(getContext());
            ((Button) checkoutButton).setText(R.string.ticket_purchase_checkout);
        }
        // Disabled until updateViews sees a count above zero.
        checkoutButton.setEnabled(false);
        addView(checkoutButton);

        if (UIHelper.UI_DEBUGGING_ENABLED) {
            amountView.setBackgroundColor(Color.GREEN);
            imageView.setBackgroundColor(Color.YELLOW);
        }
    }

    public void setAmount(int amount) {
        numberOfItems = amount;
        updateViews();
    }

    @Override
    public void setCallback(ShoppingCartViewCallback callback) {
        this.callback = callback;
        checkoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShoppingCartViewMinimized.this.callback.onCheckoutButtonClicked();

            }
        });

    }

    @Override
    public void setDisclaimer(LinearLayout disclaimer) {
    }

    @Override
    public void setItems(List<ShoppingCartItem> items) {
        // Keeps only the size. For example, three items give the label "3" followed by the plural
        // ticket string.
        setAmount(items.size());

    }

    public void setShoppingCartAction(View.OnClickListener listener) {
        action = listener;
        // Calls updateViews, so setting the action also plays the icon animation.
        findViewById(shoppingCartImageViewID).setOnClickListener(action);
        updateViews();
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);

    }

    protected void updateViews() {

        // 0 shows the empty text, 1 the singular ticket string, and any larger count the plural
        // string after the number.
        if (numberOfItems == 0) {
            amountView.setText(emptyResId);
        } else if (numberOfItems == 1) {
            amountView.setText(numberOfItems + " " + getResources().getString(R.string.ticket));
        } else {
            amountView.setText(numberOfItems + " " + getResources().getString(R.string.tickets));
        }
        checkoutButton.setEnabled(numberOfItems > 0);
        if (callback != null) checkoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShoppingCartViewMinimized.this.callback.onCheckoutButtonClicked();

            }
        });
        ImageView iconImageView = (ImageView) findViewById(shoppingCartImageViewID);
        if (iconImageView != null) {
            // Runs on every count change, so each add, remove or set animates the icon.
            TicketingUIHelper.startFancyScaleAnimation(iconImageView);
        }
    }
}

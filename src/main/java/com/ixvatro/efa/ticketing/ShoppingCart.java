/*
 * Declares a shopping cart view whose items give their price both as text and as a float, and
 * which reports checkout, clear, purchase-more and item-removal clicks to the callback set with
 * setCallback.
 */
package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

public interface ShoppingCart {
    interface ShoppingCartItem {
        String getFormattedPrice();

        float getPrice();

        String getTitle();

        String getDescription(Context ctx);
    }

    interface ShoppingCartViewCallback {
        public void onCheckoutButtonClicked();

        public void onClearButtonClicked();

        public void onPurchaseMoreTicketsButtonClicked();

        void onRemoveShoppingCartItem(ShoppingCartItem item);
    }

    void setCallback(ShoppingCartViewCallback callback);

    void addItem(ShoppingCartItem item);

    void setDisclaimer(LinearLayout disclaimer);

    void setItems(List<ShoppingCartItem> items);

    void show();

    void hide();
}

/*
 * Shows the ticketing shopping cart and lets the user act on it. On creation it fills a
 * ShoppingCartView with the manager's cart tickets, adds an optional disclaimer, and wires the
 * view's buttons to the ticketing manager. Checkout, clear and "purchase more" each end the screen
 * with a result code and a slide-out animation, while removing an item only informs the manager.
 * Because the base class registers with the event queue in onResume, cart-change events refresh
 * the view while the screen is resumed.
 */
package com.ixvatro.template;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.events.ShoppingCartChangedAppEvent;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;
import com.squareup.otto.Subscribe;

public class ShoppingCartActivity extends TicketingBaseActivity
{
    private ActionBarController actionBar;

    ITicketingManager ticketingManager = TicketingManager.getInstance();

    @Subscribe
    public void handleShoppingCartChangedEvent(final ShoppingCartChangedAppEvent event)
    {
        // The event may be posted from a background thread, and views may only be touched on the
        // UI thread, so the lookup and update are posted there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // update shopping cart view
                ShoppingCartView shoppingCart = (ShoppingCartView) findViewById(R.id.shopping_cart);
                shoppingCart.setItems(event.getItems());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A non-null bundle means the system is recreating this screen after its process was
        // killed. finish() only schedules closing, so the rest of onCreate still runs and must not
        // fail.
        if (savedInstanceState != null)
        {
            // prevent restoring once killed state
            finish();
        }

        // The window feature has to be requested before content is set, which is why this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_cart);
        View parent = findViewById(R.id.line_disruption_list_root);
        // The controller is built from views inside the inflated layout, so it must come after
        // setContentView.
        setActionBar(new ActionBarController(
                parent, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container));
        // Appends the purchase label to whatever title the controller already holds, e.g.
        // "Tickets" becomes "Tickets - " followed by the ticket_purchase string.
        actionBar.setText(actionBar.getText()+" - "+getString(R.string.ticket_purchase));

        ShoppingCartView shoppingCart = (ShoppingCartView) findViewById(R.id.shopping_cart);
        LinearLayout disclaimer = ticketingManager.createShoppingCartDisclaimerView(this);
        // The manager may supply no disclaimer, in which case the view keeps its default.
        if (disclaimer != null)
        {
            shoppingCart.setDisclaimer(disclaimer);
        }
        shoppingCart.setCallback(new ShoppingCart.ShoppingCartViewCallback()
        {
            @Override
            public void onCheckoutButtonClicked()
            {
                ticketingManager.purchaseTickets();
                // RESULT_OK tells the caller that a purchase was started; clear and "purchase
                // more" report RESULT_CANCELED instead.
                setResult(RESULT_OK);
                finish();
                // No enter animation; this screen leaves by sliding down.
                overridePendingTransition(0, R.anim.slide_out_to_bottom);
            }

            @Override
            public void onClearButtonClicked()
            {
                ticketingManager.clearShoppingCart();
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(0, R.anim.slide_out_to_bottom);
            }

            @Override
            public void onPurchaseMoreTicketsButtonClicked()
            {
                // Not a checkout: the caller stays on the available tickets.
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(0, R.anim.slide_out_to_bottom);
            }

            @Override
            public void onRemoveShoppingCartItem(ShoppingCart.ShoppingCartItem item)
            {
                // Assumes every cart item handed back by the view is a Ticket; any other item type
                // throws ClassCastException here.
                Ticket t = (Ticket) item;
                ticketingManager.removeTicketFromShoppingCart(t);
            }
        });
        // Initial fill. Later changes arrive through handleShoppingCartChangedEvent.
        shoppingCart.setItems(ticketingManager.getTicketsInShoppingCart());
    }

    public void setActionBar(ActionBarController actionBar)
    {
        this.actionBar = actionBar;
    }
}

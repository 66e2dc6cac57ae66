package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;

import java.util.List;

/**
 * A backend's UI factory. The nullable generators return null to ask for the default view.
 */
public abstract class MobileTicketingUI {

    /**
     * View for a single ticket
     */
    public abstract LinearLayout generateTicketDetailsView(Ticket ticket, Context ctx, TicketDetailsViewCallback callbacks);

    /**
     * Listeners to react on user clicks
     */
    public interface TicketDetailsViewCallback {
        /**
         * @param container Layout holding the view
         * @param ticket Ticket to delete
         */
        void onTicketDetailsActionDeleteTicket(View container, Ticket ticket);

        /**
         * @param container Layout holding the view
         * @param ticket Ticket to purchase again
         */
        void onTicketDetailsActionRepurchaseTicket(View container, Ticket ticket);
    }

    /**
     * Welcome dialog for the authentication
     */
    public abstract Dialog generateWelcomeView(Context ctx, AuthenticatorCallback callback);

    /**
     * A header view to show above the ticket list
     */
    public View generateAvailableTicketsListHeaderView(Context ctx, List<Ticket> availableTickets) {
        // Null means no header is shown.
        return null;
    }

    /**
     * Preference category
     */
    public PreferenceCategory generatePreferenceCatgory(Context context, PreferenceScreen ps) {
        // Null means the backend adds no settings category.
        return null;
    }


    /**
     * A part of the ticketing settings is loaded. It should update itself (e.g. adding entries
     * loaded from the ticketing backend)
     */
    public void initSettings(PreferenceCategory preferenceCategory) {
    }

    /**
     * Get a common view for purchasings tickets.
     * <br/>
     * <br/>The layout will be added in the ticketing view instead of the default one
     *
     * @param availableTickets the available tickets which can be purchased generically
     * @return a generated view or null to use the default view
     */
    public View generateCommonPurchaseView(Context ctx, List<Ticket> availableTickets) {return null;}



    /**
     * Additional view providment for ticket options
     *
     * @param callback Return the footerView using callback
     */
    public View generateAdditionalTicketOptionsView(Context ctx, Ticket currentTicket, AdditionalTicketOptionCallback callback) {
        return null;
    }

    public boolean additionalTicketOptionsFooterViewEnabled(Ticket currentTicket) {
        // Defaults to false, so no footer is shown under the ticket options.
        return false;
    }

    public LinearLayout generateShoppingCartDisclaimer(Context context) {
        return null;
    }

    public boolean showButtonbarOnAdditionalticketOptionsView() {
        // Defaults to true, so the button bar stays visible unless a backend hides it.
        return true;
    }
}

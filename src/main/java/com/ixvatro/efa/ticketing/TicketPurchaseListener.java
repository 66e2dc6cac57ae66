package com.ixvatro.efa.ticketing;

import android.content.Intent;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

/**
 * Receives purchase progress from the manager. The deprecated methods are kept for older backends.
 */
public interface TicketPurchaseListener {

	/**
	 * @deprecated in favour of new shared result architecture
	 */
	@Deprecated
	void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> shoppingCartContent);

	/**
	 * @deprecated in favour of new shared result architecture
	 */
	@Deprecated
	void onStartIntent(Intent i);

	/**
	 * @deprecated in favour of new shared result architecture
	 */
	@Deprecated
	void onPurchasingTicketFailed(Ticket ticket, MobileTicketingException ex);

	void onPurchasedTicketsChanged(List<Ticket> purchasedTickets);

	void onPurchasingStarted();

	void onPurchasingFinished();

	/**
	 * Notify the listener that the app for purchasing a ticket using a third party app wasn't installed.
	 *
	 * @param packageName Package name of the app
	 * @param playStoreUrl Play store url of the app
	 */
	void onThirdPartyAppNotFound(String packageName, String playStoreUrl);
}

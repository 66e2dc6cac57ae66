package com.ixvatro.efa.ticketing;

import android.view.View;

import com.ixvatro.efa.basic.Ticket;

/**
 * Callback interface for additional ticket options.
 *
 */
public interface AdditionalTicketOptionCallback {
	/**
	 * Invoked with the footer view that the option UI created for the given ticket.
	 */
	void onAdditionalTicketOptionClicked(View footerView, Ticket t);
}

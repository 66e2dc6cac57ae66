/*
 * Ticketing UI for EOS backends that supplies no views of its own: both the welcome dialog and the
 * ticket details view are returned as null.
 */
package com.ixvatro.efa.ticketing.eosuptradelib;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;

/**
 * 
 * This class is a generic for all integrations of EOS backend systems
 *
 */

public class EOSUptradeLibTicketingUI extends MobileTicketingUI {

	// #####################
	// ### Overrides
	// #####################
	
	@Override
	public Dialog generateWelcomeView(Context context,
			AuthenticatorCallback callback) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket,
			Context context, TicketDetailsViewCallback callback) {
		return null;
	}
}

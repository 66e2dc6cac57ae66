/*
 * Shows, in both the common purchase view and the available-tickets list header, a row with a text
 * label and a cart button for the first single ticket in the list; pressing the button puts a new
 * Ticket built from it, tagged with this backend, into the cart and starts the purchase. The
 * detail and welcome views are not provided and return null.
 */
package com.ixvatro.efa.ticketing.HandyTicketDEApp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

public class HandyTicketDEAppTicketingUI extends MobileTicketingUI
{


	/**
	 * Supplies the backend name stamped on tickets added to the cart.
	 */
	HandyTicketDEAppTicketing ticketing;

	public HandyTicketDEAppTicketingUI(HandyTicketDEAppTicketing ticketing)
	{
		this.ticketing = ticketing;
	}

	@Override
	public View generateCommonPurchaseView(Context context, List<Ticket> availableTickets)
	{
		return this.createGenericPurchaseView(context,availableTickets);
	}
	
	/**
	 * Returns null unless the generic purchase button is enabled in config. The first ticket that
	 * passes the filter decides the result, and later tickets are never looked at.
	 */
	protected View createGenericPurchaseView(final Context context, List<Ticket> availableTickets)
	{
		if(AppConfig.getInstance().Ticket_ShowGenercPurchaseButton)
		{
			for (final Ticket t : availableTickets)
			{
				// Skips a ticket unless its key is SINGLE_TICKET or its name contains the
				// configured single-ticket identifier; with no identifier set, only the key
				// counts.
				if(!t.getKey().equals("SINGLE_TICKET")&&(AppConfig.getInstance().Ticket_SingleTicketIdentifier==null||!t.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)))
					continue;
				boolean purchaseable = true;
				if(AppConfig.getInstance().Ticketing_PurchasableNetworks!=null&&!AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(t.getTrafficNetworkId()))
				{
					purchaseable = false;
				}
				if(!purchaseable)
				{
					// A first match outside the configured purchasable networks returns null at
					// once instead of trying later tickets.
					return null;
				}				
				LinearLayout ll = new LinearLayout(context);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams param = UIHelper.generateLLParamsWrapContentMatchParent();
				param.weight = 1;
				TextView tv = new TextView(context);
				tv.setText(context.getString(R.string.ticketingGenericPurchaseButton));
				tv.setTextColor(Color.BLACK);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setLayoutParams(param);
				ll.addView(tv);
				param = UIHelper.generateLLParamsWrapContentMatchParent();
				ImageButton imgButton = new ImageButton(context);
				imgButton.setImageResource(R.drawable.shopping_cart);
				imgButton.setBackgroundDrawable(null);
				imgButton.setPadding(10, 0, 10, 0);
				imgButton.setMinimumWidth(120);
				imgButton.setLayoutParams(param);
				ll.addView(imgButton);
				imgButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ITicketingManager tm = TicketingManager.getInstance();						
						try
						{
							// A failed inject is ignored and the purchase still proceeds.
							tm.inject(context, AppEventsQueue.getInstance());
						} catch (MobileTicketingException e)
						{
						}
						Ticket nt = new Ticket(t);
						nt.setSelectedTicketingBackend(ticketing.getName());
						tm.addToCart(nt);						
						tm.purchaseTickets();
					}
				});
				return ll;
			}
		}
		return null;
	}
	

	/**
	 * No details view: returns null.
	 */
	@Override
	public android.widget.LinearLayout generateTicketDetailsView(Ticket ticket, Context context, MobileTicketingUI.TicketDetailsViewCallback callback)
	{
		return null;
	}

	/**
	 * No welcome dialog: returns null.
	 */
	@Override
	public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback)
	{
		return null;
	}

	@Override
	public View generateAvailableTicketsListHeaderView(Context context, List<Ticket> newTickets)
	{
		// The header reuses the same generic purchase row.
		return createGenericPurchaseView(context, newTickets);
	}
}

/*
 * Ticketing UI for the HandyTicketDE backend held in the ticketing field. The available-tickets
 * header and the common purchase view share one builder that shows a single-ticket purchase row
 * with a cart button. The button adds a copy of the ticket, tagged with this backend, to the cart
 * and starts a purchase. The settings category can offer a traffic network chooser; its summary
 * names the network of the stored kvp, and a new choice clears the htdlib_synchronized flag.
 * Ticket details and welcome views return null.
 */
package com.ixvatro.efa.ticketing.handyticketdelib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;
import java.util.Map;

public class HandyTicketDELibUI extends MobileTicketingUI {
	
	HandyTicketDELib ticketing;

	public HandyTicketDELibUI(HandyTicketDELib ticketing) {
		this.ticketing = ticketing;
	}

	/**
	 * Returns null when the config flag is off, when no ticket qualifies, or when the first
	 * qualifying ticket's network is not in the purchasable set.
	 */
	protected View createGenericPurchaseView(final Context context,
			List<Ticket> tickets) {
		LinearLayout ll = null;
		if (AppConfig.getInstance().Ticket_ShowGenercPurchaseButton) {

			for (final Ticket ticket : tickets) {
				// A ticket qualifies by the key SINGLE_TICKET or by a name containing the
				// configured identifier; only the first qualifying ticket is examined because of
				// the break below.
				if (ticket.getKey().equals("SINGLE_TICKET") || 
						(AppConfig.getInstance().Ticket_SingleTicketIdentifier != null 
						&& ticket.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier))) {

					// without a network restriction every network is purchasable
					boolean purchasable = true;
					if (AppConfig.getInstance().Ticketing_PurchasableNetworks != null) {
						
						if (!AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(ticket.getTrafficNetworkId())) {
							purchasable = false;
						}
						
					}
								
					if (purchasable) {
						ll = new LinearLayout(context);
						ll.setOrientation(LinearLayout.HORIZONTAL);
						// The text gets weight 1 so it fills the row's spare width, while the
						// button keeps its own width of at least 200 pixels.
						LinearLayout.LayoutParams params = UIHelper
								.generateLLParamsWrapContentMatchParent();
	
						params.weight = 1;
						TextView tv = new TextView(context);
						tv.setText(context
								.getString(R.string.ticketingGenericPurchaseButton));
						tv.setTextColor(Color.BLACK);
						tv.setGravity(Gravity.CENTER_VERTICAL);
						tv.setLayoutParams(params);
						ll.addView(tv);
						
						params = UIHelper.generateLLParamsWrapContentMatchParent();						
						
						ImageButton button = new ImageButton(context);
						button.setImageResource(R.drawable.shopping_cart);
						button.setPadding(10, 0, 10, 0);
						button.setMinimumWidth(200);
						
						
						button.setLayoutParams(params);
						
						
						
						ll.addView(button);
						
						
						
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								ITicketingManager tm = TicketingManager.getInstance();
								try {
									// Injection errors are ignored, so the cart and purchase calls
									// still run on the manager as it is.
									tm.inject(context, AppEventsQueue.getInstance());
								} catch (MobileTicketingException e) {
								}
								
								// clone ticket
								Ticket t = new Ticket(ticket);
								t.setSelectedTicketingBackend(ticketing.getName());
								
								// The ticket is added to the cart before purchaseTickets is
								// called.
								tm.addToCart(t);
								tm.purchaseTickets();
							}
	
						});
	
					}
					// The break ends the loop at the first qualifying ticket even when that ticket
					// was not purchasable, so later matches never produce a button.
					break;
				}
			}

		}

		return ll;
	}	
	
	@Override
	public View generateAvailableTicketsListHeaderView(Context context,
			List<Ticket> tickets) {
		return createGenericPurchaseView(context, tickets);
	}


	/**
	 * Builds the preference whose summary fills the $TRAFFIC_NETWORK$ placeholder with the
	 * localized name of the stored network, or with the localized "None" when nothing is stored.
	 */
	private Preference generateChooseNetworkButton(
			PreferenceCategory category, final Context context) {

		final Preference chooseNetworkButton = new Preference(context);

		chooseNetworkButton.setKey("HandyTicketDEChooseNetworkButton");
		chooseNetworkButton
				.setTitle(R.string.handy_ticket_prefs_trafficnetwork);

		String summary = context.getString(R.string.handy_ticket_prefs_trafficnetwork_summary);

		if (ProfileManager.getInstance(context).getAppPreference(HTDTrafficNetworkSelectionDialog.KEY_USER_SELECTED_TRAFFIC_NETWORK) != null) {
			// The stored value is the kvp written as a string by the selection dialog; for example
			// "12" becomes 12 and is looked up in the map keyed by kvp.
			int selectedKVP = Integer.parseInt(ProfileManager.getInstance(
					context).getAppPreference(
					HTDTrafficNetworkSelectionDialog.KEY_USER_SELECTED_TRAFFIC_NETWORK));
			
			
		    Map<Integer, HTDTrafficNetworkSelectionDialog.TrafficNetwork> availableTrafficNetworks = HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworks(context);
			String replacement = I18n.get("HandyTicketDE.TN." + availableTrafficNetworks.get(selectedKVP).net);
			summary = summary.replace("$TRAFFIC_NETWORK$", replacement);

		} else {
			String replacement = I18n.get("None");
			summary = summary.replace("$TRAFFIC_NETWORK$", replacement);
		}

		chooseNetworkButton.setSummary(summary);

		chooseNetworkButton
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The listener runs after the dialog has saved the chosen kvp, so the
						// summary is rebuilt from the preference rather than from
						// newTrafficNetwork.
						HTDTrafficNetworkSelectionDialog dialog = new HTDTrafficNetworkSelectionDialog(context, new HTDTrafficNetworkSelectionDialog.SelectionDialogListener() {
							@Override
							public void onDialogClosed(
									HTDTrafficNetworkSelectionDialog.TrafficNetwork newTrafficNetwork) {
								// A cancelled dialog delivers null, which leaves the summary and
								// the synchronized flag as they were.
								if (newTrafficNetwork != null) {
									

									String summary = context
											.getString(R.string.handy_ticket_prefs_trafficnetwork_summary);

									if (ProfileManager.getInstance(context)
											.getAppPreference(
													HTDTrafficNetworkSelectionDialog.KEY_USER_SELECTED_TRAFFIC_NETWORK) != null) {
										int selectedKVP = Integer.parseInt(ProfileManager
												.getInstance(context)
												.getAppPreference(
														HTDTrafficNetworkSelectionDialog.KEY_USER_SELECTED_TRAFFIC_NETWORK));

									    Map<Integer, HTDTrafficNetworkSelectionDialog.TrafficNetwork> availableTrafficNetworks = HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworks(context);
										String replacement = I18n.get("HandyTicketDE.TN." + availableTrafficNetworks.get(selectedKVP).net);
										summary = summary.replace("$TRAFFIC_NETWORK$", replacement);
	
									} else {
										String replacement = I18n.get("None");
										summary = summary.replace("$TRAFFIC_NETWORK$", replacement);
									}
	
									chooseNetworkButton.setSummary(summary);
									
									// drop the synchronized flag so the new network gets synchronized again
									ProfileManager.getInstance(context).removeAppPreference("htdlib_synchronized");
	
								}
							}});
						dialog.show();
						// Returning true marks the click as handled.
						return true;
					}
				});

		return chooseNetworkButton;

	}	
	

	@Override
	public View generateCommonPurchaseView(Context context,
			List<Ticket> tickets) {
		return createGenericPurchaseView(context, tickets);
	}

	@Override
	public PreferenceCategory generatePreferenceCatgory(Context context,
			PreferenceScreen preferenceScreen) {
		
		MDVPreferenceCategory category = new MDVPreferenceCategory(context);

		category.setMdvExtra(ticketing.getName());
		
		category.setTitle(R.string.handy_ticket_de);
		category.setOrderingAsAdded(true);
		
		Preference networkChooser = null;
		

		// The chooser exists only when the config allows network changes; without it the category
		// is never added to the screen and the method returns null.
		if (AppConfig.getInstance().HandyTicketDE_AllowTrafficNetworkChange) {
			networkChooser = generateChooseNetworkButton(category, context);
			// Integer.MAX_VALUE sorts the chooser after any other preference in the category.
			networkChooser.setOrder(Integer.MAX_VALUE);
		}		
		
		if (networkChooser != null) {
			// The category joins the screen first, since Android preference groups need to be
			// attached to a hierarchy before children can be added.
			preferenceScreen.addPreference(category);
			if (networkChooser != null)
				category.addPreference(networkChooser);
		} else {
			category = null;
		}

		return category;
	}

	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket,
			Context context, TicketDetailsViewCallback ticketDetailsViewCallback) {
		// This backend supplies no ticket details view, so callers receive null.
		return null;
	}

	@Override
	public Dialog generateWelcomeView(Context context,
			AuthenticatorCallback callback) {
		return null;
	}

}

/*
 * Connects the ticketing framework to a web purchase service: it marks loaded tickets as
 * purchasable and runs purchases, with a login dialog first when needed. loadTicketMapping must
 * fill the key-to-type map before loadAvailableTickets runs. That method then attaches a
 * VBSWebTicketExtension to each matching ticket, and purchaseTicket later reads the extension
 * back. Login state lives in the shared VBSWebTicketingSettings, which the login dialog updates
 * and the purchase request reads for its credentials.
 */
package com.ixvatro.efa.ticketing.vbswebticketing;

import android.content.Context;
import android.widget.Toast;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.vbswebticketing.requests.VBSTicketingPurchaseRequest;
import com.ixvatro.template.TicketingBaseActivity;

import java.util.HashMap;
import java.util.List;

public class VBSWebTicketing extends MobileTicketing {
	
	private VBSWebTicketingSettings settings = null;
	private final String LOG_TAG = "VBSWebTicketing";
	/**
	 * Maps ticket keys to the ticket type sent with a purchase; loadTicketMapping fills it and the
	 * ticket loading callback reads it.
	 */
	private final HashMap<String, String> purchasableTickets = new HashMap<String, String>();
	
	public VBSWebTicketing(VBSWebTicketingSettings settings) {
		this.settings = settings;
	}

	private void firePurchaseRequest(final Ticket ticket, final MobileTicketingCallback mobileTicketingCallback) {
		MDVLogger.d(LOG_TAG, "User logged in...firing purchase request!");
		// Precondition: the ticket went through loadAvailableTickets, which attaches this
		// extension type. The credentials are read from the settings at the time of this call.
		final VBSWebTicketExtension extension = (VBSWebTicketExtension) ticket.getTicketExtension();
		// user is already logged in...ticket can be purchased
		VBSTicketingPurchaseRequest request = new VBSTicketingPurchaseRequest(settings.getEmail(), settings.getPassword(), extension.ticketType, new VBSTicketingPurchaseRequest.VBSTicketingPurchaseListener(){
			public void onSuccess(String trackingLink){
				// The tracking link is stored globally under this key before the callback runs, so
				// code that reacts to ticketPurchased can already read it.
				GlobalDataManager.getInstance().saveGlobalValue("VBSTicketingRedirectURL", trackingLink);
				mobileTicketingCallback.ticketPurchased(ticket);
			}
			public void onFailure(int errorCode, String errorMessage){
				// Only the message is passed on; the error code does not go into the exception.
				mobileTicketingCallback.exceptionThrown(new MobileTicketingException(errorMessage));
			}
		});
		request.start();
	}
	
	@Override
	public void initStorageBackend(TicketingStorageManager storage) {
	}

	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return false;
	}
	
	
	
	@Override
	public void loadAvailableTickets(final Trip trip, Context context, final TicketingManager.AvailableTicketsSharedResult result) {
		AvailableTicketsLoader hcl = new AvailableTicketsLoader();	
		hcl.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback(){
			@Override
			public void onTicketLoadingStarted() {
			}
			
			@Override
			public void onTicketsLoaded(List<Ticket> tickets, String networkId, AvailableTicketsLoader loader) {
				// Stays null when no ticket has units; in that case the check below marks nothing
				// as purchasable.
				String units = null;
				// retrieve the units of the first ticket that has some
				for (Ticket t : tickets) {
					if ((t.getUnits()!=null) && (t.getUnits().length()>0)) {
						units = t.getUnits();
						break;
					}  
				}
				// Only tickets whose key is in the mapping, and only when the shared units equal
				// "BS", are marked; every ticket still goes to the result. Example: with mapping
				// A1 to T5 and units "BS", ticket A1 gets ticketType "T5".
				for (Ticket t : tickets) {
					if (purchasableTickets.containsKey(t.getKey())) {
						// the loaded ticket is available as a MobileTicket
						if ("BS".equals(units)) {
							t.setPurchasable(true);
							t.setSelectedTicketingBackend(getName());
							VBSWebTicketExtension extension = new VBSWebTicketExtension();
							extension.ticketType = purchasableTickets.get(t.getKey());
							t.setTicketExtension(extension);
						}
					}  

				}
				result.addResult(trip, tickets, true);
			}
			
			@Override
			public void onTicketsLoadingFailed(Exception exception) {
				result.reportError(new AvailableTicketsLoadingException(exception));
			}
		});
		hcl.loadTickets(context, trip); 
	}
	

	public void loadTicketMapping(List<String> ticketList) {
		// A null list leaves the mapping unchanged; entries are added to it and nothing is ever
		// cleared.
		if (ticketList != null) {
			for (String item : ticketList) {
				// Each entry is split on a comma or a semicolon, so "A1;T5" and "A1,T5" both give
				// key "A1" and type "T5". Fields after the second are ignored, and a later entry
				// with the same key replaces the earlier one.
				String[] splitText = item.split(",|;");
				// Entries without a separator, such as "A1", are skipped.
				if (splitText.length< 2) continue;
				purchasableTickets.put(splitText[0], splitText[1]);
			}
		}
	}

	
	@Override
	public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback mobileTicketingCallback) {
		// When no email is stored, the login dialog runs first, and the purchase starts only after
		// the dialog reports a successful login.
		if (!userIsAuthenticated()) {
			// user is not logged in -> we have to login the user first
			final VBSWebTicketingLoginDialog loginDialog = new VBSWebTicketingLoginDialog(TicketingBaseActivity.currentTicketingActivity, settings, new VBSWebTicketingLoginDialog.LoginDialogListener() {
				@Override
				public void onDialogClosed(boolean userSuccessfullyLoggedIn) {
					if (userSuccessfullyLoggedIn) {
						// The dialog saves the new credentials before it reports success, so
						// firePurchaseRequest reads them from the shared settings.
						firePurchaseRequest(ticket,mobileTicketingCallback);
					} else {
						// Cancelling or backing out ends the purchase with an exception that
						// carries no message.
						mobileTicketingCallback.exceptionThrown(new MobileTicketingException());
					}
				}
				@Override
				public void onError(final String errorMessage) {
					// Errors only show a toast. The dialog stays open and the callback is not
					// called, so the user can try again.
					TicketingBaseActivity.currentTicketingActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TicketingBaseActivity.currentTicketingActivity, errorMessage, Toast.LENGTH_LONG).show();
						}
					});
				}
			});
			// Posted to the activity's UI thread because Android dialogs must be shown from that
			// thread.
			TicketingBaseActivity.currentTicketingActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loginDialog.show();
				}
			});
		} else {
			// user is already logged in...ticket can be purchased
			firePurchaseRequest(ticket, mobileTicketingCallback);
		}
	}

	@Override
	public boolean userIsAuthenticated() {
		// A non-empty stored email counts as logged in; no server check is made here.
		return (settings.getEmail() != null) && (settings.getEmail().length()>0); 
	}

}

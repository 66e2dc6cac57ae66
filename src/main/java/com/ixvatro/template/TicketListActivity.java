package com.ixvatro.template;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.ProgressViewWithText;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.HandyTicketDEApp.HandyTicketDEAppTicketing;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.events.AvailableTicketsLoadedAppEvent;
import com.ixvatro.efa.ticketing.events.MobileTicketingExceptionThrownAppEvent;
import com.ixvatro.efa.ticketing.events.PurchasedTicketsLoadedAppEvent;
import com.ixvatro.efa.ticketing.events.ShoppingCartChangedAppEvent;
import com.ixvatro.efa.ticketing.events.StartIntentAppEvent;
import com.ixvatro.efa.ticketing.events.TicketPurchaseFinishedAppEvent;
import com.ixvatro.efa.ticketing.events.TicketPurchaseProgressUpdateAppEvent;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchasedTicketsLoadingException;
import com.ixvatro.efa.ticketing.handyticketdelib.HandyTicketDELib;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketing;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;
import com.ixvatro.efa.ui.views.ticket.PurchasedTicketsListView;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ticketingManager, activityPadding and currentTicketingActivity are not declared in this class
 * and are inherited from TicketingBaseActivity.
 */
public class TicketListActivity extends TicketingBaseActivity
{
	/**
	 * Kept distinct from the request codes 44, 45 and 46 that onActivityResult handles below.
	 */
	public static final int INTENT_REQUEST_CODE_TICKETING = 47;

	/**
	 * Only the presence of this extra matters: onCreate never reads its value, and the trip itself
	 * is always fetched from GlobalDataManager under "SelectedTrip".
	 */
	public static final String INTENT_EXTRA_TRIP_SELECTED = "TripSelected";

	/**
	 * Passed to StateManager.changeToState on every onResume.
	 */
	private static final String STATE_TICKET_LIST = "Tickets.List";
	protected static final int DIALOG_ID_ADDITIONAL_OPTIONS_TICKET_PURCHASE = 3;
	
	/**
	 * Dialog ids 1 to 5 share one number space with super.onCreateDialog, and any id not matched
	 * in onCreateDialog here is handed to super.
	 */
	protected static final int DIALOG_SELECT_TICKETING_BACKEND = 5;


	
	/**
	 * The shopping-cart view. We store this as a local member to be able to
	 * interact with this view during the lifetime of the activity (e.g. to
	 * update the list of shopping cart items).
	 */
	private ShoppingCart shoppingCartView;
	
	/**
	 * The available-tickets view. We store this as a local member to be able to
	 * interact with this view during the lifetime of the activity (e.g. to
	 * update the list of shopping cart items).
	 */
	private AvailableTicketsListView availableTicketsListView;
	
	/**
	 * The purchased-tickets view. We store this as a local member to be able to
	 * interact with this view during the lifetime of the activity (e.g. to
	 * update the list of purchased tickets).
	 */
	private PurchasedTicketsListView purchasedTicketsView;
	
	
	/**
	 * Assigned once in onCreate through setActionBar. The progress bar and the error button are
	 * added to and removed from it as purchase events arrive.
	 */
	private ActionBarController actionBar;
	
	/**
	 * Progress bar to convey the state of the ongoing ticket purchase process.
	 */
	private ProgressViewWithText	progressBarAction;
	
	/**
	 * Error view.
	 */
	private ImageButton errorAction;


	/**
	 * Whether the two ticketing views should be shown side-by-side or not.
	 */
    boolean dualPane = false;
    
    /**
     * Temporary ticket which is about to be purchased - when the user
     * has to authenticate first, this variable stores
     * the ticket until the user is authenticated - the ticket
     * is then added to the shopping cart immediately afterwards.
     */
    private Ticket ticketAboutToPurchased = null;

    /**
     * 
     * Indicates that only a ticket is refreshed or re-purchased.
     * If true this activity is finished automatically.
     */
    private boolean isOnlyForRedirect = false;
    
    

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView adds content, so this call has
		// to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_list);
		
		
		// The action bar is assembled from child views of this root, looked up by the icon, title
		// and action-container ids.
		View titleView = findViewById(R.id.line_disruption_list_root);
		setActionBar( new ActionBarController(titleView, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container));
		// The purchase title is set only when ticketing is enabled; otherwise the layout's own
		// title text stays.
		if(ticketingManager.isTicketingEnabled())
			actionBar.setText( getString(R.string.ticket_purchase) ); 
		
		//create a layout param template for action-bar views.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The template is shared by the action-bar views. With an activityPadding of 15, for
		// example, the right margin is 15 and the top and bottom margins are 7 each, because the
		// integer division by 2 drops the remainder.
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.rightMargin = activityPadding;
		layoutParams.bottomMargin = activityPadding/2;
		layoutParams.topMargin = activityPadding/2;

		//init progress bar.
		progressBarAction = new ProgressViewWithText(getApplicationContext()); 
		// Created once here. It is shown only between a state-0 and a state-1 progress event, and
		// every onResume removes it.
		progressBarAction.setText(R.string.purchasing);
		progressBarAction.setLayoutParams(layoutParams);
		
		Bundle extras = getIntent().getExtras();
		// True only when extras exist and contain the key. The flag decides whether available
		// tickets are loaded for the selected trip or without a trip (null).
		specificTrip = extras != null && extras.containsKey(INTENT_EXTRA_TRIP_SELECTED);

		ViewPager viewPager = (ViewPager) findViewById(R.id.ticket_view_pager);
		PagerAdapter pagerAdapter = null;
		// The two-page adapter is used only when ticketing is enabled and purchased-ticket
		// management is supported for no specific backend (null).
		if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null))
		{
			pagerAdapter = new TicketsPagerAdapterWithTicketingSupport(specificTrip);
		}
		else
		{
			pagerAdapter = new TicketsPagerAdapter(specificTrip);
		}
		viewPager.setAdapter(pagerAdapter);

		TitlePageIndicator titlePageIndicator = (TitlePageIndicator) findViewById(R.id.titles);
		// This is the negation of the adapter condition, so the title indicator is visible exactly
		// when the two-page adapter is in use.
		if (!ticketingManager.isTicketingEnabled() || !ticketingManager.supportsPurchasedTicketsManagement(null))
		{
			titlePageIndicator.setVisibility(View.GONE);
		}
		else
		{
			titlePageIndicator.setViewPager(viewPager);
		}

		// Also creates errorViewScaleAnimation, which must exist before any
		// TicketPurchaseFinishedAppEvent posts it.
		initErrorView();
	    
	    //load backend-specific mapping files from the assets
	    for( TicketingManager.TicketingBackend b: ticketingManager.getTicketingBackends())
	    {
	    	// Each backend type gets its own mapping file from the assets. An exception is printed
	    	// and that backend is skipped, so the loop goes on with the remaining backends.
	    	if( b.mobileTicketing instanceof HandyTicketDEAppTicketing )
	    	{	    		try
	    		{
		    		HandyTicketDEAppTicketing handyTicketDEAppTicketing = (HandyTicketDEAppTicketing)b.mobileTicketing;
					// Both HandyTicket backend types read the same asset with TextHelper's default
					// reading, while the VBS mapping below is read explicitly as UTF-8.
					InputStream inputStream = getApplicationContext().getAssets().open("stopid2kvp.csv");
					ArrayList<String> lines = TextHelper.readByLine(inputStream);
					handyTicketDEAppTicketing.loadStopID2KVP(lines);
	    		}
	    		catch( Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    	}
	    	else if( b.mobileTicketing instanceof HandyTicketDELib )
	    	{
	    		try
	    		{
	    			HandyTicketDELib handyTicketDELib = (HandyTicketDELib)b.mobileTicketing;
					InputStream inputStream = getApplicationContext().getAssets().open("stopid2kvp.csv");
					ArrayList<String> lines = TextHelper.readByLine(inputStream);	
					handyTicketDELib.loadStopID2KVP(lines);
	    		}
	    		catch( Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    	}
	    	else if( b.mobileTicketing instanceof VBSWebTicketing )
	    	{
	    		try
	    		{
	    			VBSWebTicketing vbsTicketingImpl = (VBSWebTicketing)b.mobileTicketing;
	    			InputStream urlStream = getApplicationContext().getAssets().open( "vbsticketing_tickets.csv" );
	    			ArrayList<String> lines = TextHelper.readByLine(urlStream, "UTF-8");
					vbsTicketingImpl.loadTicketMapping(lines);		
	    		}
	    		catch( Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    	}
	    }
	    
	    
	    

		/*
		 * Set-up Google Analytics.
		 */
		String googleAnalyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
		// Tracking starts only for a non-empty tracker id, and onDestroy stops it.
		if (googleAnalyticsUA != null && googleAnalyticsUA.length() > 0)
		{
			// Set up a Tracker instance.
			StateManager.getInstance().startGoogleAnalytics(googleAnalyticsUA, this.getApplication());
		}

		// Set last, after the views, the adapter and the error button exist.
		currentTicketingActivity = this;
	}
	
	
	/**
	 * ATTENTION: needs to run on UI thread.
	 * Initiates the ticket purchase process for a given ticket
	 * (necessary, because this process can be trigged either
	 * directly by clicking on "Buy now" for an available ticket
	 * or by pressing "purchase again" for an already purchased
	 * ticket).
	 * 
	 * @param ticket - The ticket to be purchased (asynchronously).
	 */
	private void initiatePurchaseProcess( final Ticket ticket ) {
	
		//check for ticketing-backend selection in case we have multiple ones:
		if( ticket.getSelectedTicketingBackend() == null && ticket.getTicketingBackends() != null && ticket.getTicketingBackends().length > 1 ) {
			// The ticket is parked here for the selection dialog. That dialog's OK button calls
			// onTicketClicked, which re-enters this method; once a backend is set, this branch no
			// longer matches.
			this.ticketAboutToPurchased = ticket;
			showDialog(DIALOG_SELECT_TICKETING_BACKEND);
		}
		else if (ticketingManager.supportsPurchasedTicketsManagement(ticket.getSelectedTicketingBackend()))
		{
			// This path runs when the ticket's backend supports purchased-ticket management. An
			// authenticated user gets the ticket in the cart, and any other user goes to the
			// authentication dialog first.
			if (ticketingManager.userIsAllowedToUseTicketingSystem(ticket.getSelectedTicketingBackend())) {
				// if we have additional ticket options to ask the user via GUI:
				if (ticket.getTicketOptions() != null && ticket.getTicketOptions().size() > 0)
				{
					// ask the user for the ticket options in a separate activity and remember the ticket meanwhile.
					ticketAboutToPurchased = ticket;
					
					// set ticket to ticketingManager for processing (assuming single threaded)
					ticketingManager.setTicketAboutToPurchase(ticket);
					
					// onActivityResult later reads the ticket back from
					// ticketingManager.getTicketAboutToPurchase rather than from the field, so the
					// setTicketAboutToPurchase call above must come before this activity starts.
					Intent intent = new Intent(getApplicationContext(), AdditionalTicketOptionsActivity.class);
					// Tells the options activity whether a cart view exists. It is false in the
					// single-page layout, where shoppingCartView is never assigned.
					intent.putExtra("key_shopping_cart", shoppingCartView  == null ? false : true );
					
					startActivityForResult(intent, INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS);
				}
				else {
					
					// The listener does nothing in any of its callbacks, so the ticket is added to
					// the cart below without waiting for the verification result.
					ticketingManager.verifyTicketOptions(ticket, new IGenericProgressListener()
					{
						@Override public void onStarted() {}
						@Override public void onProgress(long progress, long total) {}
						@Override public void onFinished(boolean succesful, String errorMessage) {}
					});
										
					//user is allowed to ticket and no further ticketOptions are necessary - directly add it to shopping cart
					if (shoppingCartView != null)
					{
						// The cart view is updated at once. The manager's cart change also arrives
						// later through handleShoppingCartChangedEvent and replaces the view's
						// items.
						shoppingCartView.addItem(ticket);
					}
					
					ticketingManager.addToCart(ticket);
				}
			}
			else
			{
				ticketAboutToPurchased = ticket;
				// The authentication callback in onCreateDialog picks up this ticket after login
				// and clears the field.
				showDialog(DIALOG_AUTHENTICATION_REQUIRED);
			}
		}
		else
		{
			// if we have additional ticket options to ask the user via GUI:
			if (ticket.getTicketOptions() != null && ticket.getTicketOptions().size() > 0)
			{
				// ask the user for the ticket options in a separate activity and remember the ticket meanwhile.
				ticketAboutToPurchased = ticket;
				
				// set ticket to ticketingManager for processing (assuming single threaded)
				ticketingManager.setTicketAboutToPurchase(ticket);
				
				Intent intent = new Intent(getApplicationContext(), AdditionalTicketOptionsActivity.class);
				intent.putExtra("key_shopping_cart", shoppingCartView  == null ? false : true );
				
				startActivityForResult(intent, INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS);
			}
			else
			{
				// There is no cart step without purchased-ticket management: the ticket is added
				// and the purchase is started at once.
				ticketingManager.addToCart(ticket);
				ticketingManager.purchaseTickets();
			}
		}
	}
	protected void initErrorView()
	{
		// Created once and attached to the action bar only when a purchase-finished event carries
		// an exception.
		errorAction = new ImageButton(getApplicationContext()); 
		errorAction.setImageResource(R.drawable.error_simplified_inverse);
		errorAction.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				// The tag holds the exception that handleTicketPurchaseFinishedEvent stored. The
				// toast includes its localized message only when the tag is a
				// MobileTicketingException.
				if(errorAction.getTag() != null && errorAction.getTag() instanceof MobileTicketingException)
				{
					MobileTicketingException e = (MobileTicketingException)errorAction.getTag();
					Toast.makeText(getApplicationContext(), getString(R.string.ticket_purchasing_failed) + ":\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.ticket_purchasing_failed, Toast.LENGTH_LONG).show();
				}
				// Each click hides the button. A later failed purchase adds it again.
				getActionBarController().removeAction(errorAction);
				
				
				// Stops the pending repeat of the pulse. Repeats reuse the same runnable, so this
				// removes them as well.
				errorAction.removeCallbacks(errorViewScaleAnimation);
			}
		});

		// Built with repeat set, so once posted it pulses the button every 15 seconds until its
		// callbacks are removed.
		errorViewScaleAnimation = new ScaleAnimationRunnable(errorAction,true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The request came from the shopping cart activity started by the checkout button.
		// RESULT_OK switches to the purchased page; any other result leaves the pager unchanged.
		if (requestCode == INTENT_REQUEST_CODE_TICKET_PURCHASING) {
			if (resultCode == RESULT_OK) {
				showPurchasedTicketsTab();
			}
		}
		else if (requestCode == INTENT_REQUEST_CODE_TICKET_DETAILS) {
			// In dual-pane mode the result code itself is passed as the index of the purchased
			// ticket to select.
			if (purchasedTicketsView != null && dualPane) {
				purchasedTicketsView.selectItemAtIndex(resultCode);
			}
			else if (!dualPane) {
				if (data != null && data.getExtras() != null) {
					// The details activity reports what the user chose through this string extra.
					// A delete reloads the purchased list, and the new list comes back through
					// handlePurchasedTicketsLoadedEvent.
					String action = data.getStringExtra("com.ixvatro.template.TicketDetailsActivity.result");
					if (action != null && action.equals("com.ixvatro.template.TicketDetailsActivity.action.TICKET_DELETE")) {
						ticketingManager.loadPurchasedTickets();
					}
					else if (action != null && action.equals("com.ixvatro.template.TicketDetailsActivity.action.TICKET_REPURCHASE")) {
						// Repurchase uses whatever ticket the manager currently holds as
						// about-to-purchase and runs it through the full purchase pipeline again.
						initiatePurchaseProcess(ticketingManager.getTicketAboutToPurchase());
					}
				}
			}
		}
		else if (requestCode == INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS) {
			if (resultCode == RESULT_OK)
			{
				// The manager's ticket has been completed by the options activity. Without a cart
				// view, as in the single-page layout, the purchase starts at once; otherwise the
				// pager returns to the available page, where the cart is shown.
				ticketingManager.addToCart(ticketingManager.getTicketAboutToPurchase());
				
				if (shoppingCartView == null)
				{
					ticketingManager.purchaseTickets();
				}
				else
				{
					showAvailableTicketsTab();
				}
			}
		}
	}

	/**
	 * ATTENTION: needs to run on UI thread.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_ITEM_DELETE_PURCHASED_TICKET)
		{
			// selectedPurchasedTicket was set by the long-click callback just before the context
			// menu was opened.
			ticketingManager.deletePurchasedTicket(selectedPurchasedTicket);
		}
		// from an already purchased ticket, purchase the same ticket again.
		else if (item.getItemId() == MENU_ITEM_PURCHASE_AGAIN_TICKET)
		{
			// The manager derives a new ticket from the purchased one, and that ticket then takes
			// the same route as a clicked available ticket.
			Ticket ticket = ticketingManager.purchaseTicketAgain(this.selectedPurchasedTicket);
			initiatePurchaseProcess(ticket);
		}

		// super is called for every item, and its result is returned.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Only the purchased-tickets list is registered for context menus, in the two-page
		// adapter. If the manager allows no actions, the menu gets neither a header nor items.
		if (v.equals(purchasedTicketsView))
		{
			List<ITicketingManager.TicketActions> ticketActions = ticketingManager.getTicketActions(selectedPurchasedTicket);
			if (!ticketActions.isEmpty())
			{
				menu.setHeaderTitle(selectedPurchasedTicket.getTitle());
				// The order values 0 and 1 keep delete above repurchase when both actions are
				// allowed.
				if (ticketActions.contains(ITicketingManager.TicketActions.DELETE))
				{
					menu.add(0, MENU_ITEM_DELETE_PURCHASED_TICKET, 0, R.string.delete);
				}
				if (ticketActions.contains(ITicketingManager.TicketActions.REPURCHASE))
				{
					menu.add(0, MENU_ITEM_PURCHASE_AGAIN_TICKET, 1, R.string.repurchase_ticket);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dialog = null;

		// This is a plain error dialog whose OK button only dismisses it.
		if (id == DIALOG_ID_PURCHASING_FAILED)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
			builder.setMessage(R.string.ticket_purchasing_failed);
			builder.setTitle(R.string.error);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogInterface, int id)
				{
					dialogInterface.dismiss();
				}
			});

			dialog = builder.create();
		}
		else if (id == DIALOG_AUTHENTICATION_REQUIRED)
		{
			// The manager builds the login dialog for the parked ticket. After a successful login
			// that ticket goes to the cart view and to the manager and is then cleared; an
			// exception only clears it.
			dialog = ticketingManager.createAuthenticationView(this, new AuthenticatorCallback()
			{
				@Override
				public void onUserLoggedIn()
				{
					if (ticketAboutToPurchased != null)
					{
						if (shoppingCartView != null)
						{
							shoppingCartView.addItem(ticketAboutToPurchased);
						}

						ticketingManager.addToCart(ticketAboutToPurchased);

						ticketAboutToPurchased = null;
					}
				}

				@Override
				public void onExceptionThrown(MobileTicketingException exception)
				{
					ticketAboutToPurchased = null;
				}
			},ticketAboutToPurchased);
		} else if (id == DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND){
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.information);
			String messageDialog = getString(R.string.ticketing_missing_app );
			// The $APP_NAME$ placeholder is filled from the static missingAppName, which
			// handleStartIntentEvent sets before it shows this dialog.
			messageDialog =  messageDialog.replace("$APP_NAME$", missingAppName);
			
			ab.setMessage(messageDialog);			
			ab.setPositiveButton(R.string.google_play, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The market: URI opens an installed store app. When no activity handles it,
					// the same package page is opened as a web URL instead.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse("market://details?id=" + missingAppPackageName)));
					} catch (android.content.ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse("http://play.google.com/store/apps/details?id=" + missingAppPackageName)));
								
					}
				}
			});
			ab.setNegativeButton(android.R.string.cancel, null);
			dialog = ab.create(); 
		}
		else if( id == DIALOG_SELECT_TICKETING_BACKEND ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select ticketing backend:");
		
			LinearLayout ll = new LinearLayout( getApplicationContext() );
			ll.setOrientation( LinearLayout.HORIZONTAL );
			// The backend-name and icon arrays are read in parallel by index, so the icon array
			// needs at least as many entries as there are backends.
			for( int i=0; i < ticketAboutToPurchased.getTicketingBackends().length; i++) {
				 final String backend = ticketAboutToPurchased.getTicketingBackends()[i];
				 int resID = ticketAboutToPurchased.getTicketingBackendIconResId()[i];
				 
				 ImageButton imageButton = new ImageButton( getApplicationContext() );
				 imageButton.setImageResource( resID );
				 imageButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Clicking an icon only records the choice. If OK is pressed with no icon
						// clicked, the backend stays null and initiatePurchaseProcess shows this
						// dialog again.
						ticketAboutToPurchased.setSelectedTicketingBackend( backend );
					}
				} );
				ll.addView(imageButton);
			}
			builder.setView(ll);
			
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setPositiveButton("OK - But remove me!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					availableTicketsListViewListener.onTicketClicked( null, ticketAboutToPurchased );	
				}
			});
			
			dialog = builder.create();
		}

		else
		{
			// Ids not handled here, such as 3, are resolved by the superclass.
			dialog = super.onCreateDialog(id, args);
		}

		return dialog;
	}


	@Override
	protected void onDestroy ()
	{
		super.onDestroy();

		// Cancels the pending pulse so that the 15-second repost stops after the activity is
		// destroyed.
		errorAction.removeCallbacks(errorViewScaleAnimation);
		StateManager.getInstance().stopGoogleAnalytics();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null))
		{
			// This condition matches the registration in onResume, so every register has a
			// matching unregister.
			unregisterReceiver(timeTickReceiver);
		}
	}

	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The flag is set by a one-click purchase on an earlier resume, so the next resume, for
		// example after returning from the options activity, closes the screen. The rest of this
		// method still runs after finish().
		if (isOnlyForRedirect)
		{
			finish();
		}
		
		StateManager.getInstance().changeToState(STATE_TICKET_LIST);

		if (ticketingManager.isTicketingEnabled())
		{
			// The progress bar is cleared on every resume. The next state-0 progress event adds it
			// again.
			getActionBarController().removeAction(progressBarAction);
			ticketingManager.isPurchasingGoingOn();

			if (shoppingCartView != null)
			{
				// Resynchronizes the cart view with the manager, because the cart may have changed
				// while this activity was paused.
				shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());
			}
			
			//case: user has pressed OneClick purchase, so we directly initiate the purchase process here automatically.
			if( ticketingManager.getTicketingBackends().size() > 0 ) {
				// A one-click ticket is consumed exactly once: it is read, removed from the global
				// values and bound to the first configured backend. Because the backend is already
				// set, initiatePurchaseProcess skips the backend-selection dialog.
				if( GlobalDataManager.getInstance().hasGlobalValue("TabbedTicketingActivity.OneClickPurchase")) {
					TicketingManager.TicketingBackend selectedTickingBackend = ticketingManager.getTicketingBackends().get(0);
					final Ticket ticket = (Ticket)GlobalDataManager.getInstance().getGlobalValue("TabbedTicketingActivity.OneClickPurchase");
					GlobalDataManager.getInstance().removeGlobalValue("TabbedTicketingActivity.OneClickPurchase");
					
					ticket.setSelectedTicketingBackend(selectedTickingBackend.mobileTicketing.getName());
					initiatePurchaseProcess(ticket);
					
					//set gui-only-for-redirect: the activity is finished on the next resume
					isOnlyForRedirect = true;
				}
			}
			

		}
		if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null))
		{
			// ACTION_TIME_TICK arrives once a minute while the receiver is registered. This
			// happens only when the purchased page exists.
			registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		}
	}
	
	
	/*
	 * MAIN-LAYOUT
	 */
	
	/**
	 * Creates the available-tickets list view, wired to the local listener.
	 * 
	 * @return the created available-tickets view
	 */
	public LinearLayout createAvailableTicketsScrollView()
	{	
		// Used only by the single-page adapter. Every call creates a new list view and replaces
		// the field, so later events update the newest instance.
		availableTicketsListView = new AvailableTicketsListView(this);		
		availableTicketsListView.setListener(availableTicketsListViewListener);
		if( isOnlyForRedirect )
		{
			// In a redirect-only run, the list is hidden while the activity waits to finish.
			availableTicketsListView.setVisibility( View.GONE );
		}
	    if (ticketingManager.isTicketingEnabled())
	    {
	    	// Tickets are clickable for purchase only when ticketing is enabled.
	    	availableTicketsListView.setInteractiveViews(true);
	    }
	    else
	    {
	    	availableTicketsListView.setInteractiveViews(false);
	    }

		return availableTicketsListView;
	}

	public ActionBarController getActionBarController() 
	{
		return actionBar;
	}

	@Subscribe public void handleAvailableTicketsLoadedEvent(final AvailableTicketsLoadedAppEvent event)
	{
		// Events may be delivered off the UI thread, so all view work is posted with
		// runOnUiThread. The same pattern is used in every handler below.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MDVLogger.d("TicketingUI", "handleAvailableTicketsLoadedEvent #tickets "
						+ event.getAvailableTickets().size());
				
				// The manager supplies a header view for this ticket list, and it is passed to the
				// list together with the tickets.
				View v = ticketingManager.createHeaderViewForTickets(getApplicationContext(), event.getAvailableTickets());
				if (specificTrip)
				{
					// For a trip-specific list, the trip is set on the view before the tickets.
					Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
					availableTicketsListView.setTrip(trip);
				}
				availableTicketsListView.setTickets(event.getAvailableTickets(),v);
				
				if (shoppingCartView != null)
				{
					// For example, an empty ticket list hides the cart, while a list of three
					// tickets shows it.
					if (event.getAvailableTickets().size() > 0)
					{
						shoppingCartView.show();
					}
					else
					{
						shoppingCartView.hide();
					}
				}
			}
		});
	}

	
	@Subscribe public void handleMobileTicketingExceptionThrownEvent(final MobileTicketingExceptionThrownAppEvent event)
	{
		runOnUiThread(new Runnable()
		{
			
			@Override
			public void run() 
			{
				MDVLogger.d("TicketingUI", "handleMobileTicketingExceptionThrownEvent exception: " + event.getException().toString());
				// A toast appears for every ticketing exception. Only the two loading exception
				// types also change a list view into its error state.
				Toast.makeText(TicketListActivity.this, I18n.get("Error_Ticketing"), Toast.LENGTH_LONG).show();

				Exception exception = event.getException();
				if (exception instanceof AvailableTicketsLoadingException)
				{
					availableTicketsListView.setStateError(exception.getMessage());
					
					if (shoppingCartView != null)
					{
						shoppingCartView.hide();
					}
				} else if(exception instanceof PurchasedTicketsLoadingException)
				{
					purchasedTicketsView.setStateError();
				}
			}
		});
	}

	
	/**
	 * Interface which allows clients of the local AvailableTicketsScrollView to listen to click events,
	 * without requiring AvailableTicketsScrollView policy implemented here to be known.
	 *
	 */
	AvailableTicketsListView.AvailableTicketsListViewListener availableTicketsListViewListener 
	= new AvailableTicketsListView.AvailableTicketsListViewListener()
	{
		@Override
		public void onRetryButtonClicked(View clickedView)
		{
			// The list switches to its waiting state first. The new tickets arrive later through
			// handleAvailableTicketsLoadedEvent.
			availableTicketsListView.setStateWaiting();

			Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");

			// The trip is read in either case, but it is passed to the manager only when the
			// screen was opened for a specific trip.
			if (specificTrip)
			{
				ticketingManager.loadAvailableTickets(trip, getApplicationContext());
			}
			else
			{
				ticketingManager.loadAvailableTickets(null, getApplicationContext());
			}
		}

		@Override
		public void onTicketClicked(final View clickedView,final Ticket clickedTicket)
		{
			// A ticket click goes straight into the shared purchase pipeline.
			initiatePurchaseProcess(clickedTicket);
		}
		
	};
	
	@Subscribe public void handlePurchasedTicketsLoadedEvent(final PurchasedTicketsLoadedAppEvent event )
	{
		runOnUiThread(new Runnable()
		{
			
			@Override
			public void run() 
			{
				// purchasedTicketsView is null in the single-page layout or before its page is
				// instantiated, so the event is ignored then.
				if (purchasedTicketsView != null && event != null && event.getPurchasedTickets() != null)
				{
					MDVLogger.d("TicketingUI", "handlePurchasedTicketsLoadedEvent: " + event.getPurchasedTickets().size());
					
					purchasedTicketsView.setTickets(event.getPurchasedTickets());
				}
			}
		});
	}

	@Subscribe public void handleShoppingCartChangedEvent(final ShoppingCartChangedAppEvent event)
	{
		runOnUiThread(new Runnable()
		{
			
			@Override
			public void run() 
			{
				if(shoppingCartView != null)
				{
					// Replaces the cart view's items with the manager's list from the event.
					shoppingCartView.setItems(event.getItems());
				}
			}
		});
	}
	
	@Subscribe public void handleStartIntentEvent( final StartIntentAppEvent event )
	{
		runOnUiThread(new Runnable()
		{
			
			@Override
			public void run() 
			{
				MDVLogger.d("TicketingUI", "handleStartIntentEvent");
				
				Intent intent = event.getIntent();				
				//if the app handling the intent is not installed, offer to install it
				try {					
					// The backend supplies the intent. When no installed app handles it, the same
					// intent's extras give the name and package used by the install dialog.
					startActivity( intent );
				} catch( android.content.ActivityNotFoundException anfe ) {
					//activity not found
										
					missingAppPackageName = intent.getStringExtra("com.ixvatro.ticketing.MissingAppPackage" );
					missingAppName = intent.getStringExtra("com.ixvatro.ticketing.MissingAppName" );
					showDialog(DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND);
				}
				
				
			}
		});
	}
	
	
	/**
	 * ATTENTION: needs to run on UI thread.
	 */
	@Subscribe public void handleTicketPurchaseFinishedEvent( final TicketPurchaseFinishedAppEvent event )
	{
		runOnUiThread(new Runnable()
		{
			
			@Override
			public void run() 
			{
				if (event.getException() != null)
				{	
					// Removing the button before adding it keeps one copy in the action bar after
					// repeated failures.
					getActionBarController().removeAction(errorAction);
					getActionBarController().addAction(errorAction, Integer.MIN_VALUE, false);
					
					errorAction.setTag(event.getException());					
					// Removing the callbacks before posting keeps a single pulse chain running.
					// Two failures in a row still pulse the button once every 15 seconds, not
					// twice.
					errorAction.removeCallbacks(errorViewScaleAnimation);
					errorAction.post(errorViewScaleAnimation);
				}				
			}
		});
	}
	
	
	/**
	 * Pulses a view: it shrinks to 80% over 50 ms, then a 120% scale runs over 50 ms. With repeat
	 * set, the same instance is posted again every 15 seconds, so removeCallbacks on the field
	 * instance cancels the repeats.
	 */
	class ScaleAnimationRunnable implements Runnable{
		View view;
		boolean repeat;
		
		public ScaleAnimationRunnable(View view, boolean repeat) {
			this.view = view;
			this.repeat = repeat;
		}
		
		@Override
		public void run() 
		{
			// Both scales pivot on the view's center (0.5 relative to itself).
			ScaleAnimation animation = new ScaleAnimation(1.0f,0.8f,1.0f,0.8f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			animation.setDuration(50);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation endedAnimation) {
					// The second animation starts from full size rather than from 0.8 and grows to
					// 1.2 over 50 ms. With no fill-after set, the view returns to normal size when
					// it ends.
					ScaleAnimation animation = new ScaleAnimation(1.0f,1.2f,1.0f,1.2f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
					animation.setDuration(50);
					ScaleAnimationRunnable.this.view.startAnimation(animation);
				}
			});	
			
			view.startAnimation(animation);
			if(repeat)
			{
				// The same instance is reposted, which is why removeCallbacks with the field
				// instance cancels the repeats.
				view.postDelayed(this, 15000);				
			}
		}
		
	}
	/**
	 * Assigned in initErrorView during onCreate, and null before then.
	 */
	Runnable errorViewScaleAnimation = null;
	
	/**
	 * ATTENTION: needs to run on UI thread.
	 */
	@Subscribe public void handleTicketPurchaseProgressUpdateEvent( final TicketPurchaseProgressUpdateAppEvent event )
	{
		runOnUiThread(new Runnable()
		{
			
			@Override
			public void run() 
			{
				// state 0: purchase started
				if(event.getState() == 0)
				{				
					// Removing before adding keeps one progress bar in the action bar when several
					// start events arrive.
					getActionBarController().removeAction( progressBarAction );
					getActionBarController().addAction( progressBarAction, true);
				}
				// state 1: purchase finished
				else if (event.getState() == 1)
				{	
					getActionBarController().removeAction(progressBarAction );
					
					// The screen closes with the bought result only when the caller asked for it
					// through this extra and a state-2 event came earlier. The flag is reset
					// first.
					if (getIntent().hasExtra("SetResultAfterPurchaseIsFinished") && ticketPurchased)
					{
						ticketPurchased = false;
						setResult(INTENT_RESULT_CODE_TICKET_BOUGHT);
						finish();
					}	
				}
				
				// state 2: a ticket has been purchased
				else if (event.getState() == 2)
				{
					// Records that at least one ticket was bought, which is what the state-1
					// branch checks.
					ticketPurchased = true;
					if (purchasedTicketsView != null)
					{
						purchasedTicketsView.setTickets(event.getPurchasedTickets());
					}
					
					// The manager decides whether the new ticket is shown at once in the details
					// screen.
					boolean foo = ticketingManager.displayTicketAfterPurchase(event.getPurchasedTicket());	
					if (foo)
					{
						Intent i = new Intent(getApplicationContext(),TicketDetailsActivity.class);
						// The list is sorted by validTo, so the new ticket's own index is passed.
						i.putExtra("ticket_index", event.getPurchasedTickets().indexOf(event.getPurchasedTicket()));
						startActivityForResult(i, INTENT_REQUEST_CODE_TICKET_DETAILS);
					}	
				}
		
			}
		});
	}

	private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{		
			// Refreshes the purchased list each minute. This receiver is registered only under the
			// two-page condition.
			purchasedTicketsView.timeTick();
		}
	};
		
	/**
	 * Codes 44 to 46 are the requests handled in onActivityResult.
	 */
	public static final int INTENT_REQUEST_CODE_TICKET_PURCHASING = 44;
	private static final int INTENT_REQUEST_CODE_TICKET_DETAILS = 45;
	private static final int INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS = 46;
	
	/**
	 * Returned to the caller by the progress handler when SetResultAfterPurchaseIsFinished was
	 * requested and a ticket was bought.
	 */
	public static final int INTENT_RESULT_CODE_TICKET_BOUGHT = 666;
	
	/**
	 * The menu item ids double as the order of the items in the context menu.
	 */
	private static final int MENU_ITEM_DELETE_PURCHASED_TICKET    	= 0;
	private static final int MENU_ITEM_PURCHASE_AGAIN_TICKET    	= 1;
	

	/**
	 * Together with ids 3 and 5 declared above, these complete the dialog id set.
	 */
	private static final int DIALOG_ID_PURCHASING_FAILED = 1;
	private static final int DIALOG_AUTHENTICATION_REQUIRED = 2;
	protected static final int DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND = 4;
	
	/**
	 * The ticket, for which a context menu has been shown. (The context
	 * menu object does not allow access to the underlying ticket directly, however.)
	 */
	protected Ticket selectedPurchasedTicket;
	
    /**
     * Static, so the values outlive one activity instance. handleStartIntentEvent writes them, and
     * the third-party-app dialog reads them.
     */
    protected static String missingAppName; 
    protected static String missingAppPackageName; 

	/**
	 * Set once in onCreate, and each pager adapter receives its own copy.
	 */
	private boolean specificTrip;
	
	/**
	 * Set by a state-2 progress event and cleared when the state-1 branch finishes the activity.
	 */
	private boolean ticketPurchased = false;
	
	
	/**
	 * A single-page adapter holding only the available-tickets list, with no cart and no purchased
	 * page.
	 */
	private class TicketsPagerAdapter extends PagerAdapter
	{
		private final boolean specificTrip;

		public TicketsPagerAdapter (boolean specificTrip)
		{
			this.specificTrip = specificTrip;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) 
		{
			((ViewPager) container).removeView((LinearLayout) object);
		}

		@Override
		public int getCount() 
		{
			// Always one page.
			return 1;
		}

		@Override
		public Object instantiateItem(View container, int position) 
		{
			// Each instantiation builds a new list view, shows it as waiting and starts a new
			// ticket load. The result arrives through handleAvailableTicketsLoadedEvent.
			LinearLayout availableTicketsLayout = createAvailableTicketsScrollView();
			
			((ViewPager) container).addView(availableTicketsLayout, 0);
			
			//set tickets from ticketingManager whenever instantiated
			availableTicketsListView.setStateWaiting();
			
			if (specificTrip)
			{
				Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
				ticketingManager.loadAvailableTickets(trip, getApplicationContext());
			}
			else
			{
				ticketingManager.loadAvailableTickets(null, getApplicationContext());
			}
			
			return availableTicketsLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			// Pages are matched by identity with the layout returned from instantiateItem.
			return view == ((LinearLayout) object);
		}
		
	}
	
	/**
	 * A two-page adapter: page 0 holds the available tickets with the cart, and page 1 holds the
	 * purchased tickets. showAvailableTicketsTab and showPurchasedTicketsTab rely on these
	 * indexes.
	 */
	private class TicketsPagerAdapterWithTicketingSupport extends PagerAdapter
	{
		public static final int ITEM_INDEX_AVAILABLE_TIckets = 0;

		public static final int ITEM_INDEX_PURCHASED_TICKETS = 1;

		private final boolean specificTrip;

		public TicketsPagerAdapterWithTicketingSupport (boolean specificTrip)
		{
			this.specificTrip = specificTrip;
		}

		@Override
		public void destroyItem(View container, int position, Object object) 
		{
			((ViewPager) container).removeView((LinearLayout) object);
		}

		@Override
		public int getCount() 
		{
			return 2;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public CharSequence getPageTitle(int position)
		{
			// Positions other than 0 and 1 get an empty title.
			return position == ITEM_INDEX_AVAILABLE_TIckets ? getString(R.string.available).toUpperCase() : position == ITEM_INDEX_PURCHASED_TICKETS ? getString(R.string.purchased).toUpperCase() : "" ;
		}

		@Override
		public Object instantiateItem(View container, int position) 
		{
			LinearLayout ticketsLayout = null;
			
			if (position == ITEM_INDEX_AVAILABLE_TIckets)
			{
				LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ticketsLayout = (LinearLayout) inflater.inflate(R.layout.available_tickets, null, false); 
				
				// Each instantiation replaces the list and cart fields with the new page's views,
				// so events and callbacks always update the newest page.
				availableTicketsListView = (AvailableTicketsListView) ticketsLayout.findViewById(R.id.ticket_list);
				availableTicketsListView.setListener(availableTicketsListViewListener);
				if( ticketingManager.isTicketingEnabled())
				{
					availableTicketsListView.setInteractiveViews(true);
				}
				else
				{
					availableTicketsListView.setInteractiveViews(false);
				}

				shoppingCartView = (ShoppingCart) ticketsLayout.findViewById(R.id.shopping_cart); 
				shoppingCartView.setCallback(shoppingCartViewCallback);
				// The cart view starts from the manager's current cart contents.
				shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());
				
				// The disclaimer is optional; a null result leaves the cart without one.
				LinearLayout disclaimer = ticketingManager.createShoppingCartDisclaimerView(TicketListActivity.this);
				if (disclaimer != null)
				{
					shoppingCartView.setDisclaimer(disclaimer);
				}

				// Dual-pane mode follows the cart class in the inflated layout. It is true only
				// when that view is a ShoppingCartView, and checkout and ticket display branch on
				// it.
				dualPane = shoppingCartView instanceof ShoppingCartView;
			    
				//set tickets from ticketingManager whenever instantiated
				availableTicketsListView.setStateWaiting();
				
				if (specificTrip)
				{
					Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
					ticketingManager.loadAvailableTickets(trip, getApplicationContext());
				}
				else
				{
					ticketingManager.loadAvailableTickets(null, getApplicationContext());
				}
			}
			else if (position == ITEM_INDEX_PURCHASED_TICKETS)
			{
				LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ticketsLayout = (LinearLayout) inflater.inflate(R.layout.purchased_tickets, null, false); 
				
				purchasedTicketsView = (PurchasedTicketsListView) ticketsLayout.findViewById(R.id.ticket_list);
				// This is the only view registered for context menus, which is what
				// onCreateContextMenu checks against.
				registerForContextMenu(purchasedTicketsView);
		        
				purchasedTicketsView.setStateWaiting();
				
				// The loaded tickets arrive through handlePurchasedTicketsLoadedEvent.
				ticketingManager.loadPurchasedTickets();
				
				purchasedTicketsView.setCallback(new PurchasedTicketsListView.PurchasedTicketsListViewCallback()
				{
					@Override
					public void onTicketClicked(View view, Ticket ticket, int position, long id)
					{
						// The list's position is passed on, and the details screen or the detail
						// pane uses it to locate the ticket.
						showTicket(ticket,position,id);
					}

					@Override
					public void onTicketLongClicked(View view, Ticket ticket)
					{
						// The context menu cannot supply the ticket, so it is stored before the
						// menu is opened for onCreateContextMenu and onContextItemSelected to
						// read.
						selectedPurchasedTicket = ticket;
						openContextMenu(view);
					}
				});
			}

			((ViewPager) container).addView(ticketsLayout, 0);

			return ticketsLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			return view == ((LinearLayout) object);
		}
		
	}

	
	/*
	 * SHOPPING CART
	 */
	
	ShoppingCart.ShoppingCartViewCallback 		shoppingCartViewCallback = new ShoppingCart.ShoppingCartViewCallback()
	{
		@Override
		public void onCheckoutButtonClicked()
		{
			// In dual-pane mode, checkout purchases at once and switches to the purchased page.
			// Otherwise ShoppingCartActivity handles checkout, and onActivityResult reacts to its
			// result.
			if (dualPane)
			{
				ticketingManager.purchaseTickets();	
				
				showPurchasedTicketsTab();
			}
			else
			{
				Intent intent = new Intent(getApplicationContext(), ShoppingCartActivity.class);

				startActivityForResult(intent, INTENT_REQUEST_CODE_TICKET_PURCHASING);
				overridePendingTransition(R.anim.grow_from_bottom_quick, 0);
			}
		}

		@Override
		public void onClearButtonClicked()
		{
			// Only the manager's cart is cleared. The view updates when the cart-changed event
			// arrives.
			ticketingManager.clearShoppingCart();
		}
		
		@Override
		public void onPurchaseMoreTicketsButtonClicked()
		{
			showAvailableTicketsTab();
		}
		
		@Override
		public void onRemoveShoppingCartItem(ShoppingCart.ShoppingCartItem item)
		{
			// Cart items are Ticket instances, as the cast requires.
			Ticket t = (Ticket)item;
			
			ticketingManager.removeTicketFromShoppingCart(t);
		}
	};

	protected void showAvailableTicketsTab()
	{
		ViewPager viewPager = (ViewPager) findViewById(R.id.ticket_view_pager);
		// Index 0 is the available-tickets page in both adapters.
		viewPager.setCurrentItem(0, true);
	}


	protected void showPurchasedTicketsTab()
	{
		ViewPager viewPager = (ViewPager) findViewById(R.id.ticket_view_pager);
		// Index 1 is the purchased page. ViewPager clamps the index to its last page, so the
		// single-page adapter stays on page 0.
		viewPager.setCurrentItem(1, true);
	}

	
	/**
	 * Shows the ticket in the detail pane (dual pane) or switches to another activity to show it
	 */
	protected void showTicket(Ticket ticket, int position, long id)
	{
		if (dualPane)
		{
			// The detail container id is looked up by name at run time. The lookup returns 0 when
			// the layout lacks it, and then nothing is shown.
			int resId = getResources().getIdentifier("ticket", "id", getPackageName());

			if (resId > 0)
			{
				LinearLayout ticketView = (LinearLayout) findViewById(resId);
				// The pane keeps only the ticket view most recently built by the manager.
				ticketView.removeAllViews();

				LinearLayout ll = ticketingManager.createTicketView(this, ticket,null);

				ticketView.addView(ll);

				purchasedTicketsView.selectItemAtIndex(position);
			}
		}
		else
		{
			Intent i = new Intent(getApplicationContext(),TicketDetailsActivity.class);
			// The details activity receives only the list position, not the ticket itself.
			i.putExtra("ticket_index", Integer.valueOf(position));
			startActivityForResult(i, INTENT_REQUEST_CODE_TICKET_DETAILS);
		}
	}

	public void setActionBar(ActionBarController actionBar)
	{
		this.actionBar = actionBar;
	}
	
	
}

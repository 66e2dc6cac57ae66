/*
 * Builds the screens for one mobile ticketing provider: a ticket detail view with its barcode
 * image, a shopping-cart disclaimer with a terms link and the account balance, a preference
 * category with login, logout, balance and traffic-network entries, and a first-login welcome
 * dialog. Each builder reads the shared settings object and calls handyTicketDE for activation,
 * deactivation and login state. The preference entries are found again by their keys and kept in
 * place by fixed orders: 1 for login or logout, 2 for account balance and 3 for the network
 * chooser. Login, logout and network changes swap these entries in place. selectedConfigName and
 * trafficNetworkSelectionDialog are shared by both network pickers and by findKvpId.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.AppConfig.HandyTicketDETrafficNetworkConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.AccountBalanceRequest;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.events.TicketingAuthenticationStatusChangeAppEvent;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ui.views.ticket.TicketingUIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Overrides the MobileTicketingUI builders with views that this provider fills from its settings,
 * its ticket extension and the traffic network configs in AppConfig.
 */
public class HandyTicketDEUI extends MobileTicketingUI
{

	/**
	 * Holds the phone number, PIN and selected traffic network key. Every builder reads it, and
	 * the login and network-change handlers write to it and persist it with save().
	 */
	HandyTicketDESettings settings=null;
	/**
	 * Used for login state, for activation and deactivation, and for the name attached to the
	 * preference category.
	 */
	HandyTicketDE handyTicketDE=null;
	
	public HandyTicketDEUI(HandyTicketDESettings settings,HandyTicketDE handyTicketDE) 
	{
		super();
		this.settings=settings;
		this.handyTicketDE=handyTicketDE;
	}
	
	/**
	 * Returns true for every ticket; the ticket argument is not read.
	 */
	@Override
	public boolean additionalTicketOptionsFooterViewEnabled(Ticket ticket) 
	{
		return true;
	}
		
	
	// linear layout that draws a black outline around its content
	class BorderedLinearLayout extends LinearLayout 
	{
		/**
		 * Set up by init: a black 2 px stroke that outlines the layout.
		 */
		Paint strokePaint=new Paint();
		
		public BorderedLinearLayout(Context context) 
		{
			super(context);
			this.init();
		}
		
		/**
		 * Called from the constructor, so the paint is ready before the first draw.
		 */
		protected void init()
		{
			this.strokePaint.setColor(Color.BLACK);
			this.strokePaint.setStyle(Style.STROKE);
			this.strokePaint.setStrokeWidth(2);
		}
		
		/**
		 * ViewGroups normally skip onDraw. The background color set on this layout in
		 * generateTicketDetailsView makes it run. super.onDraw paints that background first, and
		 * the outline is drawn over it.
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			Rect r=canvas.getClipBounds();
			// Uses a fixed top-left of 1,1 and pulls right and bottom in by one pixel. For clip
			// bounds 0,0,300,200 the rect is 1,1,299,199, so the 2 px stroke falls mostly inside
			// the view.
			Rect outline=new Rect(1,1,r.right-1,r.bottom-1);
			canvas.drawRect(outline, strokePaint);
		}
	}
	
	/**
	 * Builds retVal, then a ScrollView, then a vertical container that holds the title and the
	 * outlined ticket block. The block stacks the icons, security feature, description, price,
	 * barcode and tariff text in that order.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket,Context context,TicketDetailsViewCallback callback)
	{
		// The cast assumes the ticket was created by this provider; any other extension type
		// throws ClassCastException here.
		HandyTicketDETicketExtension ticketExtension=(HandyTicketDETicketExtension)ticket.getTicketExtension();
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

		LinearLayout retVal=new LinearLayout(context);
		retVal.setOrientation(LinearLayout.VERTICAL);
		retVal.setLayoutParams(params);
		
		ScrollView scroller=new ScrollView(context);
		scroller.setLayoutParams(params);		
		retVal.addView(scroller);
		
		LinearLayout scrollContainer=new LinearLayout(context);
		scrollContainer.setLayoutParams(params);		
		scrollContainer.setOrientation(LinearLayout.VERTICAL);		
		scroller.addView(scrollContainer);
				
		// The dimension is returned in pixels, and the int cast drops the fraction, so 12.75 px
		// becomes 12.
		int padding=(int)context.getResources().getDimension(R.dimen.container_margin);
		
		TicketingUIHelper.addTitleView(scrollContainer, ticket.getName(),false);
		
		LinearLayout ticketLayout=new BorderedLinearLayout(context);
		ticketLayout.setPadding(padding, padding, padding, padding);
		ticketLayout.setLayoutParams(params);
		ticketLayout.setOrientation(LinearLayout.VERTICAL);
		ticketLayout.setBackgroundColor(Color.parseColor("#99BDD6"));
		scrollContainer.addView(ticketLayout);
		
		LinearLayout iconsBar=new LinearLayout(context);
		iconsBar.setOrientation(LinearLayout.HORIZONTAL);
		iconsBar.setGravity(Gravity.CENTER_HORIZONTAL);
		ticketLayout.addView(iconsBar);
		
		ImageView tnIcon=new ImageView(context);
		// Looks up a drawable by name at runtime, such as "tn_7" for network id 7. getIdentifier
		// returns 0 when no drawable has that name, so the ImageView is still added but stays
		// empty.
		int resId=context.getResources().getIdentifier("tn_"+ticket.getTrafficNetworkId(), "drawable",context.getPackageName());
		if (resId>0)
		{
			tnIcon.setImageResource(resId);
		}
		iconsBar.addView(tnIcon);

		ImageView handyTicketdeIcon=new ImageView(context);
		handyTicketdeIcon.setImageResource(R.drawable.handyticket_deutschland);
		iconsBar.addView(handyTicketdeIcon);
		
		TextView securityFeatureView=new TextView(context);
		securityFeatureView.setLayoutParams(UIHelper.generateLLParamsMatchParentWrapContent());
		securityFeatureView.setGravity(Gravity.CENTER_HORIZONTAL);
		securityFeatureView.setTypeface(null, Typeface.BOLD);
		securityFeatureView.setText(ticketExtension.getSecurityFeature());
		ticketLayout.addView(securityFeatureView);
		
		TextView descriptionView=new TextView(context);
		descriptionView.setText(ticketExtension.getDescription());
		ticketLayout.addView(descriptionView);
		
		TextView priceView=new TextView(context);
		priceView.setText(ticket.getFormattedPrice());
		priceView.setTypeface(null, Typeface.BOLD);
		priceView.setPadding(0,padding,0,0);
		ticketLayout.addView(priceView);
				
		// The barcode string holds a Base64-encoded image, which is decoded into raw bytes and
		// then into a Bitmap.
		byte[] data=Base64.decode(ticketExtension.getBarcode(), Base64.DEFAULT);
		
  		// The decoded bitmap is then enlarged three times in each dimension with filtering, so a
  		// 120x40 image becomes 360x120.
  		Bitmap b=BitmapFactory.decodeByteArray(data, 0, data.length);
		
		//set size of bitmap
		b=Bitmap.createScaledBitmap(b, b.getWidth()*3, b.getHeight()*3,true);
		
		ImageView iv=new ImageView(context);
		// Padding is twice the container margin on every side, which keeps extra space around the
		// barcode.
		iv.setPadding(padding*2, padding*2, padding*2, padding*2);
		iv.setImageBitmap(b);
		ticketLayout.addView(iv);
		
		TextView tariffView=new TextView(context);
		tariffView.setText(ticket.getTariffInfo());
		ticketLayout.addView(tariffView);
		
		return retVal;
	}
	
	
	
	/**
	 * Inflates an optional layout and falls back to a plain notice if it is missing. It then fills
	 * the terms text and starts a balance request that updates the view later. The layout is
	 * returned at once, before any response arrives.
	 */
	@Override
	public LinearLayout generateShoppingCartDisclaimer(final Context context)
	{
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		final LinearLayout ll=new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(params);
		
		// The layout is resolved by name, so an app that has no "shoppingcart_disclaimer" layout
		// gets 0 and nothing is inflated.
		int resId=context.getResources().getIdentifier("shoppingcart_disclaimer", "layout", context.getPackageName());		
		if (resId>0)
		{
			View.inflate(context, resId, ll);
		}
		
		// The fallback TextView gets no tag. The listener below only appends the balance when the
		// inflated layout has a view tagged "account_status".
		if (ll.findViewWithTag("account_status")==null)
		{
			TextView accountStatus=new TextView(context);
			accountStatus.setText(R.string.handy_ticket_de_shopping_cart_disclaimer);
			ll.addView(accountStatus);
		}
		
		String url=null;
		// Takes the terms URL of the first config whose kvpId equals the saved network key. url
		// stays null when none matches.
		for (HandyTicketDETrafficNetworkConfig config : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values()) 
		{
			if (config.kvpId.equals(settings.getUserSelectedTrafficNetwork()))
			{
				url=config.agbUrl;
				break;
			}
		}		
		
		// Expects the inflated layout to contain a TextView tagged "terms_text".
		TextView termsText=(TextView)ll.findViewWithTag("terms_text");
		// The string resource holds the $AGB_LINK$ placeholder. The filled text is parsed as HTML,
		// and LinkMovementMethod makes its links respond to taps.
		String text=context.getString(R.string.accept_terms).replace("$AGB_LINK$", url);
		termsText.setMovementMethod(LinkMovementMethod.getInstance());
		termsText.setText(Html.fromHtml(text));
		
		// Only the response is handled; an aborted request leaves the view as it is.
		IHttpListener listener=new HttpListenerHelper()
		{
			@Override
			public void onAborted(HttpRequest request)
			{
				
			}
			
			@Override
			public void onResponseReceived(HttpRequest request)
			{
				// The update is posted to the view's queue so the text change runs on the UI
				// thread. For example, existing text "Balance:" and balance "12.50" become
				// "Balance: 12.50". If either the view or the balance is missing, nothing changes.
				final TextView accountStatus=(TextView)ll.findViewWithTag("account_status");
				final String accountBalance=((AccountBalanceRequest)request).getAccountBalance();
				if ((accountStatus!=null) && (accountBalance!=null))
				{
					accountStatus.post(new Runnable() 
					{	
						@Override
						public void run() 
						{
							accountStatus.setText(accountStatus.getText()+" "+accountBalance);
						}
					});
				}
			}
		};
		// A new request starts each time the disclaimer is built.
		AccountBalanceRequest accountBalanceRequest=new AccountBalanceRequest(settings, listener);
		accountBalanceRequest.start();
		
		return ll;
	}
		
	

	/**
	 * Adds a label and a button showing the saved network. A tap opens a picker of all config
	 * names. A pick only updates selectedConfigName and the button and saves nothing; findKvpId
	 * turns the name back into a key later.
	 */
	protected void addUserSelectableTrafficNetworks(final Context context,final LinearLayout content)
	{
		TextView tv=new TextView(context);
		tv.setText(R.string.trafficNetwork);
		content.addView(tv);

		// The names are gathered once, when the button is built, and sorted in natural String
		// order, so configs added to AppConfig later do not show up in this picker.
		final List<String> names=new ArrayList<String>(); 
		for (HandyTicketDETrafficNetworkConfig config : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values()) 
		{
			names.add(config.name);
		}
		Collections.sort(names);
		
		// Seeds selectedConfigName with the saved network's name, so findKvpId returns the saved
		// key until the user picks another.
		final HandyTicketDETrafficNetworkConfig activeConfig=AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(settings.getUserSelectedTrafficNetwork());
		selectedConfigName=activeConfig.name;
		
		final Button tnSelectorButton=new Button(context);
		// The network icon goes on the left and the down arrow on the right; 0 means no drawable
		// for that side.
		tnSelectorButton.setCompoundDrawablesWithIntrinsicBounds(findTrafficNetworkIcon(selectedConfigName), 0,R.drawable.arrows_down , 0);
		tnSelectorButton.setText(activeConfig.name);		
		tnSelectorButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder dlg=new AlertDialog.Builder(context);
				dlg.setTitle(R.string.trafficNetwork);
				
				ScrollView scrollView=new ScrollView(context);
				LinearLayout layout=new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				scrollView.addView(layout);
				dlg.setView(scrollView);
				
				// Each name gets one white row with its icon, followed by a separator view.
				for (final String name : names)
				{
					TextView tv=new TextView(context);
					tv.setText(name);
					tv.setCompoundDrawablesWithIntrinsicBounds(findTrafficNetworkIcon(name), 0,0 , 0);
					tv.setBackgroundColor(Color.WHITE);
					tv.setTextColor(Color.BLACK);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// Checks that the name still exists in the config map before applying
							// it. If several configs share a name, the first one found wins.
							for (HandyTicketDETrafficNetworkConfig config : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values())
							{
								if (config.name.equals(name))
								{
									selectedConfigName=name;
									tnSelectorButton.setText(selectedConfigName);
									tnSelectorButton.setCompoundDrawablesWithIntrinsicBounds(findTrafficNetworkIcon(selectedConfigName), 0,R.drawable.arrows_down , 0);
									break;
								}
							}
							
							// The field holds the picker shown last. Any exception from dismiss is
							// swallowed, so a row tap never fails because the dialog window is
							// already gone.
							if (trafficNetworkSelectionDialog!=null)
							{
								try
								{
									trafficNetworkSelectionDialog.dismiss();
								}
								catch (Exception e)
								{
								}
							}
						}
					});
					layout.addView(tv);
					layout.addView(UIHelper.generateSeparatorView(context));
				}
				
				// Stored in the shared field so the row listeners can close it. The preference
				// picker writes to the same field, so only the dialog created last can be
				// dismissed this way.
				trafficNetworkSelectionDialog=dlg.create();
				trafficNetworkSelectionDialog.show();
			}
		});
		
		content.addView(tnSelectorButton);		
	}
	
	
	
	/**
	 * The config name picked last in either picker. findKvpId reads it to get back the traffic
	 * network key.
	 */
	private String selectedConfigName;
	/**
	 * The picker dialog open most recently, shared by both network pickers.
	 */
	Dialog trafficNetworkSelectionDialog;
	
	
	/**
	 * Does a linear scan for the first config whose name equals selectedConfigName and returns its
	 * kvpId. If none matches, including when selectedConfigName is null, it falls back to the
	 * saved network key.
	 */
	private String findKvpId()
	{
		for (HandyTicketDETrafficNetworkConfig config : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values()) 
		{
			if (config.name.equals(selectedConfigName))
			{
				return config.kvpId;
			}
		}
		return settings.getUserSelectedTrafficNetwork();
	}
	
	/**
	 * Returns the icon of the first config with this name, or 0 if there is none.
	 * setCompoundDrawablesWithIntrinsicBounds treats 0 as no drawable.
	 */
	private int findTrafficNetworkIcon(String name)
	{
		for (HandyTicketDETrafficNetworkConfig config : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values()) 
		{
			if (config.name.equals(name))
			{
				return config.iconResId;
			}
		}
		return 0;
	}

	
	/**
	 * Creates the balance entry with its title only and starts a request right away. The summary
	 * is filled in once a balance comes back; without one, the entry keeps no summary.
	 */
	private Preference generateAccountBalanceButton(final PreferenceCategory category,final Context context)
	{
		final Preference button=new Preference(context);
		button.setKey("HandyTicketDEAccountBalanceButton");
		button.setTitle(R.string.handy_ticket_prefs_account_title);

		AccountBalanceRequest accountBalanceRequest=new AccountBalanceRequest(settings, new IHttpListener()
		{
			@Override
			public void onResponseReceived(HttpRequest request) 
			{
				String accountBalance=((AccountBalanceRequest)request).getAccountBalance();
				if ((button!=null) && (accountBalance!=null))
				{
					// The template's $ACCOUNT_BALANCE$ placeholder is replaced, so "Balance:
					// $ACCOUNT_BALANCE$" with balance "12.50" reads "Balance: 12.50".
					String summary=context.getString(R.string.handy_ticket_prefs_accountbalance_summary).replace("$ACCOUNT_BALANCE$", accountBalance);
					button.setSummary(summary);
				}
			}
			
			@Override
			public void onContentUpdate(HttpRequest request)
			{	
			}
			
			@Override
			public void onAborted(HttpRequest request)
			{	
			}
		});
		accountBalanceRequest.start();
		
		return button;
	}
		
	/**
	 * The summary names the saved network. Each tap rebuilds the sorted name list and resets
	 * selectedConfigName to the saved network. Unlike the picker in
	 * addUserSelectableTrafficNetworks, a pick here is saved at once and the logout entry is
	 * rebuilt.
	 */
	private Preference generateChooseNetworkButton(final PreferenceCategory category,final Context context)
	{
		final Preference chooseNetworkButton=new Preference(context);
		chooseNetworkButton.setKey("HandyTicketDEChooseNetworkButton");

		chooseNetworkButton.setTitle(R.string.handy_ticket_prefs_trafficnetwork);
		String summary=context.getString(R.string.handy_ticket_prefs_trafficnetwork_summary);
		summary=summary.replace("$TRAFFIC_NETWORK$", AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(settings.getUserSelectedTrafficNetwork()).name);
		chooseNetworkButton.setSummary(summary);
		chooseNetworkButton.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{

				final List<String> names=new ArrayList<String>(); 
				for (HandyTicketDETrafficNetworkConfig config : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values()) 
				{
					names.add(config.name);
				}
				Collections.sort(names);
				
				final HandyTicketDETrafficNetworkConfig activeConfig=AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(settings.getUserSelectedTrafficNetwork());
				selectedConfigName=activeConfig.name;
				
								
				AlertDialog.Builder dlg=new AlertDialog.Builder(context);
				dlg.setTitle(R.string.trafficNetwork);
				
				ScrollView scrollView=new ScrollView(context);
				LinearLayout layout=new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				scrollView.addView(layout);
				dlg.setView(scrollView);
				
				for (final String name : names)
				{
					TextView tv=new TextView(context);
					tv.setText(name);
					tv.setCompoundDrawablesWithIntrinsicBounds(findTrafficNetworkIcon(name), 0,0 , 0);
					tv.setBackgroundColor(Color.WHITE);
					tv.setTextColor(Color.BLACK);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							for (HandyTicketDETrafficNetworkConfig config : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values())
							{
								if (config.name.equals(name))
								{
									selectedConfigName=name;
									
									String summary=context.getString(R.string.handy_ticket_prefs_trafficnetwork_summary);
									summary=summary.replace("$TRAFFIC_NETWORK$", name);
									chooseNetworkButton.setSummary(summary);
									
									// selectedConfigName is set above before findKvpId runs, so
									// this stores the key of the network just picked rather than
									// the old one.
									settings.setUserSelectedTrafficNetwork(findKvpId());
									settings.save();
									
									// The ticketing manager is told right after the save, so it
									// sees the new network key.
									TicketingManager.getInstance().trafficNetworkChanged(context);
									// Records true under this GlobalDataManager key.
									GlobalDataManager.getInstance().saveGlobalValue("TabbedTicketingActivity.ShowAvailableTickets", true);

									//replace logout button
									Preference logoutButton=category.findPreference("HandyTicketDELogoutButton");
									// The logout summary includes the network name, so the old
									// entry is replaced. It is rebuilt with order 1 to keep it at
									// the top.
									category.removePreference(logoutButton);
									logoutButton=generateLogoutButton(category, context);
									logoutButton.setOrder(1);
									category.addPreference(logoutButton);

									break;
								}
							}
							
							if (trafficNetworkSelectionDialog!=null)
							{
								try
								{
									trafficNetworkSelectionDialog.dismiss();
								}
								catch (Exception e)
								{
								}
							}
						}
					});
					layout.addView(tv);
					layout.addView(UIHelper.generateSeparatorView(context));
				}
				
				trafficNetworkSelectionDialog=dlg.create();
				trafficNetworkSelectionDialog.show();

				
				return true;
			}
		});
		
		return chooseNetworkButton;
	}
	
	/**
	 * A tap opens a form with the phone number prefilled and the PIN masked when they are stored.
	 * The Login button saves both and calls startLoginProcess. Cancel closes the form without
	 * changing anything.
	 */
	private Preference generateLoginButton(final PreferenceCategory  category,final Context context)
	{
		final Preference loginButton=new Preference(context);
		loginButton.setKey("HandyTicketDELoginButton");
		loginButton.setTitle(R.string.login);
		loginButton.setSummary(R.string.handy_ticket_prefs_register_summary);
		loginButton.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{		
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				LinearLayout content=new LinearLayout(context);
				content.setBackgroundColor(Color.WHITE);
				content.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				content.setOrientation(LinearLayout.VERTICAL);
				content.setPadding(10,10,10,10);
				
				TextView tv=new TextView(context);
				tv.setText(R.string.handy_ticket_register_hint);
				content.addView(tv);
				
				TextView numberLabel=new TextView(context);
				numberLabel.setText(R.string.handy_ticket_prefs_phone_title);
				content.addView(numberLabel);
				
				final EditText numberEdit=new EditText(context);
				numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
				numberEdit.setHint(R.string.handy_ticket_prefs_phone_summary);
				// Prefills only a non-empty stored number; otherwise the hint shows.
				if ((settings.getMsisdn()!=null) && (settings.getMsisdn().length()>0))
				{
					numberEdit.setText(settings.getMsisdn());
				}
				content.addView(numberEdit);
				
				TextView pinLabel=new TextView(context);
				pinLabel.setText(R.string.handy_ticket_prefs_pin_title);
				content.addView(pinLabel);

				final EditText pinEdit=new EditText(context);
				pinEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				pinEdit.setHint(R.string.handy_ticket_prefs_pin_summary);
				if ((settings.getPin()!=null) && (settings.getPin().length()>0))
				{
					// The stored PIN is not shown. The mask is a placeholder, and the stored PIN
					// is kept if the user confirms without editing the field.
					pinEdit.setText("*****");
				}
				content.addView(pinEdit);				
				
				TextView alwaysLogged=new TextView(context);
				alwaysLogged.setText(R.string.handy_ticket_prefs_alwaysloggedin_hint);
				content.addView(alwaysLogged);
				
				// The register and lost-PIN buttons appear only when their URLs are configured,
				// and each opens its URL with an ACTION_VIEW intent.
				if (AppConfig.getInstance().HandyTicketDERegisterNewUserUrl!=null)				
				{
					Button registerButton=new Button(context);
					registerButton.setText(R.string.handy_ticket_prefs_newregister);
					registerButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							String url = AppConfig.getInstance().HandyTicketDERegisterNewUserUrl;
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							context.startActivity(i);
						}
					});
					content.addView(registerButton);
				}
				
				if (AppConfig.getInstance().HandyTicketDELostPinUrl!=null)				
				{
					Button lostPinButton=new Button(context);
					lostPinButton.setText(R.string.handy_ticket_prefs_lostPin);
					lostPinButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							String url = AppConfig.getInstance().HandyTicketDELostPinUrl;
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							context.startActivity(i);
						}
					});
					content.addView(lostPinButton);
				}
				
				ScrollView scrollView=new ScrollView(context);
				scrollView.addView(content);
				
				AlertDialog.Builder builder=new AlertDialog.Builder(context);
				builder.setTitle(R.string.handy_ticket_de);
				builder.setView(scrollView);
				builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						String phoneNumber=numberEdit.getText().toString();
						String pin=pinEdit.getText().toString();
						
						settings.setMsisdn(phoneNumber);
						boolean hasStoredPin=(settings.getPin()!=null) && (settings.getPin().length()>0);
						// When no PIN is stored, whatever is typed is saved, even the literal
						// "*****". When a PIN is stored, any other text replaces it, including an
						// empty field.
						if (!(hasStoredPin && "*****".equals(pin)))
						{
							settings.setPin(pin);
						}
						// The values are persisted before the login request starts.
						settings.save();
						
						startLoginProcess(category,context);
					}
				});
				builder.setNegativeButton(android.R.string.cancel,null);
				builder.show();
				
				return true;
			}
		});
		return loginButton;
	}
	
	/**
	 * The summary fills $TRAFFIC_NETWORK$ and $MSISDN$ from the saved settings. A tap deactivates
	 * the user. On success the login entry returns at order 1, the network chooser is disabled and
	 * the balance entry is removed.
	 */
	private Preference generateLogoutButton(final PreferenceCategory category,final Context context)
	{
		final Preference button=new Preference(context);
		button.setKey("HandyTicketDELogoutButton");
		button.setTitle(R.string.handy_ticket_prefs_logout);
		String summary=context.getString(R.string.handy_ticket_prefs_logout_summary);
		summary=summary.replace("$TRAFFIC_NETWORK$", AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(settings.getUserSelectedTrafficNetwork()).name);
		summary=summary.replace("$MSISDN$", settings.getMsisdn());
		button.setSummary(summary);
		
		button.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				handyTicketDE.deactivateMobile(new AuthenticatorCallback()
				{
					@Override
					public void onUserDeactivated() 
					{
						// The login entry takes order 1, the slot the logout entry held.
						category.removePreference(button);
						Preference loginButton=generateLoginButton(category,context);
						loginButton.setOrder(1);
						category.addPreference(loginButton);
						
						Preference chooseNetworkButton=category.findPreference("HandyTicketDEChooseNetworkButton");
						if (chooseNetworkButton!=null)
						{
							chooseNetworkButton.setEnabled(false);
						}
						
						Preference accountButton=category.findPreference("HandyTicketDEAccountBalanceButton");
						if (accountButton!=null)
						{
							category.removePreference(accountButton);
						}
					}
				});
				return true;
			}
		});
		return button;
	}
	
	@Override
	public PreferenceCategory generatePreferenceCatgory(final Context context,PreferenceScreen preferenceScreen)
	{
		// The category is added to the screen before any child is added, because a
		// PreferenceCategory must be attached to a hierarchy before it can take preferences.
		final MDVPreferenceCategory category=new MDVPreferenceCategory(context);
		category.setMdvExtra(handyTicketDE.getName());
		preferenceScreen.addPreference(category);
		category.setTitle(R.string.handy_ticket_de);
		category.setOrderingAsAdded(true);		
		
		Preference button;
		// A logged-in user gets logout at order 1 and balance at order 2. A user who is not logged
		// in gets login at order 1 and no balance entry.
		if (handyTicketDE.userIsAuthenticated())
		{
			button=generateLogoutButton(category,context);
			Preference accountButton=generateAccountBalanceButton(category,context);
			accountButton.setOrder(2);
			category.addPreference(accountButton);
		}
		else
		{
			button=generateLoginButton(category,context);
		}
		
		button.setOrder(1);
		category.addPreference(button);
		
		// The chooser exists only when the config allows network changes. It is disabled while the
		// user is logged out, and startLoginProcess enables it again after a successful login.
		if (AppConfig.getInstance().HandyTicketDE_AllowTrafficNetworkChange)
		{
			Preference networkChooser=generateChooseNetworkButton(category, context);
			if (!handyTicketDE.userIsAuthenticated())
			{
				networkChooser.setEnabled(false);
			}
			networkChooser.setOrder(3);
			category.addPreference(networkChooser);
		}
		
		return category;
	}
	

	/**
	 * Shows a progress dialog that cannot be cancelled, then asks handyTicketDE to activate. Both
	 * callbacks move their work to the UI thread through runOnUiThread, so context must be an
	 * Activity or the cast throws.
	 */
	protected void startLoginProcess(final PreferenceCategory category,final Context context)
	{
		final ProgressDialog dlg=new ProgressDialog(context);
		dlg.setTitle(R.string.information);
		dlg.setMessage(context.getString(R.string.handy_ticket_registering_phone));
		dlg.setCancelable(false);
		dlg.show();
		
		handyTicketDE.activateMobile(new AuthenticatorCallback()
		{
			@Override
			public void onExceptionThrown(final MobileTicketingException e)
			{
				((Activity)context).runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						dlg.dismiss();
						AlertDialog.Builder builder=new AlertDialog.Builder(context);
						builder.setTitle(R.string.error);
						builder.setIcon(R.drawable.error_notify);
						String message=context.getString(R.string.handy_ticket_registering_failed);
						// The localized exception message, when there is one, goes on a new line
						// after the generic failure text.
						if (e.getLocalizedMessage()!=null)
						{
							message+="\n"+e.getLocalizedMessage();
						}
						
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				});
			}
			
			@Override
			public void onUserActivated()
			{
				((Activity)context).runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						dlg.dismiss();
						
						// Replaces the login entry with a fresh logout entry at order 1. The
						// balance entry is enabled if present; otherwise it is created at order 2,
						// since logging out removes it.
						Preference loginButton=category.findPreference("HandyTicketDELoginButton");
						category.removePreference(loginButton);
						Preference logoutButton=generateLogoutButton(category,context);
						logoutButton.setOrder(1);
						category.addPreference(logoutButton);
												
						Preference accountButton=category.findPreference("HandyTicketDEAccountBalanceButton");
						if (accountButton!=null)
						{
							accountButton.setEnabled(true);
						}
						else
						{
						
							accountButton=generateAccountBalanceButton(category, context);
							accountButton.setOrder(2);
							category.addPreference(accountButton);
						}
						
						Preference chooseNetworkButton=category.findPreference("HandyTicketDEChooseNetworkButton");
						if (chooseNetworkButton!=null)
						{
							chooseNetworkButton.setEnabled(true);
						}
						
					}
				});
			}
		});
	}
	

	/**
	 * Builds an unshown Dialog with empty phone and PIN fields; the caller decides when to show
	 * it. Activation results go back to the caller through callback.
	 */
	@Override
	public Dialog generateWelcomeView(final Context context,final AuthenticatorCallback callback)
	{
		final Dialog dialog=new Dialog(context);
		dialog.setTitle(R.string.handy_ticket_de);
		
		LinearLayout ll=new LinearLayout(context);
		ll.setBackgroundColor(Color.WHITE);
		ll.setOrientation(LinearLayout.VERTICAL);
		int padding=(int)context.getResources().getDimension(R.dimen.container_margin);
		ll.setPadding(padding,padding,padding,padding);
		
		TextView tv=new TextView(context);
		tv.setText(R.string.handy_ticket_register_hint);
		ll.addView(tv);
		
		
		TextView phoneLabel=new TextView(context);
		phoneLabel.setText(R.string.handy_ticket_prefs_phone_title);
		ll.addView(phoneLabel);
		
		final EditText phoneNumber=new EditText(context);
		phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneNumber.setHint(R.string.handy_ticket_prefs_phone_summary);
		ll.addView(phoneNumber);
		
		TextView pinLabel=new TextView(context);
		pinLabel.setText(R.string.handy_ticket_prefs_pin_title);
		ll.addView(pinLabel);

		final EditText pinField=new EditText(context);
		pinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pinField.setHint(R.string.handy_ticket_prefs_pin_summary);
		ll.addView(pinField);				

		
		TextView alwaysLogged=new TextView(context);
		alwaysLogged.setText(R.string.handy_ticket_prefs_alwaysloggedin_hint);
		ll.addView(alwaysLogged);
		
		Button activateButton=new Button(context);
		ll.addView(activateButton);
		activateButton.setText(R.string.login);
		activateButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The form is closed before activation starts. After a failure it is not shown
				// again, and the caller's onExceptionThrown is called instead.
				dialog.dismiss();
				settings.setMsisdn(phoneNumber.getText().toString());
				settings.setPin(pinField.getText().toString());
				
				final ProgressDialog dlg=new ProgressDialog(context);
				dlg.setTitle(R.string.activating);
				dlg.setMessage(context.getString(R.string.please_wait_text));
				dlg.setCancelable(false);
				dlg.setIndeterminate(true);
				dlg.show();
				
				// On success the progress dialog, toast and callback.onUserLoggedIn run on the UI
				// thread. The ticketing manager is then notified, and an authentication-change
				// event with loggedIn true is posted.
				handyTicketDE.activateMobile(new AuthenticatorCallback()
				{	
					@Override
					public void onUserActivated()
					{
						((Activity)context).runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								dlg.dismiss();
								Toast.makeText(context, R.string.activation_success, Toast.LENGTH_LONG).show();
								callback.onUserLoggedIn();
							}
						});
						
						// These run on the callback's thread, not the UI thread. Only the dialog,
						// toast and caller updates are marshalled.
						TicketingManager.getInstance().trafficNetworkChanged(context);

						TicketingAuthenticationStatusChangeAppEvent event=new TicketingAuthenticationStatusChangeAppEvent();
						event.setUserLoggedIn(true);
						AppEventsQueue.getInstance().post(event);
					}
					
					@Override
					public void onExceptionThrown(final MobileTicketingException e)
					{
						((Activity)context).runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								dlg.dismiss();
								// Shows the exception's own message when it has one, and otherwise
								// the generic activation failure text. callback.onExceptionThrown
								// follows in both cases.
								if (e.getMessage()!=null)
								{
									Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();								
								}
								else
								{
									String errString=context.getString(R.string.activation_failure);
									if (e.getLocalizedMessage()!=null)
									{
										errString+="\n"+errString;
									}
									Toast.makeText(context, errString, Toast.LENGTH_LONG).show();								
								}
								callback.onExceptionThrown(e);
							}
						});	
					}
				});
			}
		});
		
		// The same optional register and lost-PIN links as in the login form, each shown only when
		// its URL is configured.
		if (AppConfig.getInstance().HandyTicketDERegisterNewUserUrl!=null)				
		{
			Button registerButton=new Button(context);
			registerButton.setText(R.string.handy_ticket_prefs_newregister);
			registerButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					String url = AppConfig.getInstance().HandyTicketDERegisterNewUserUrl;
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					context.startActivity(i);
				}
			});
			ll.addView(registerButton);
		}
		
		if (AppConfig.getInstance().HandyTicketDELostPinUrl!=null)				
		{
			Button lostPinButton=new Button(context);
			lostPinButton.setText(R.string.handy_ticket_prefs_lostPin);
			lostPinButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					String url = AppConfig.getInstance().HandyTicketDELostPinUrl;
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					context.startActivity(i);
				}
			});
			ll.addView(lostPinButton);
		}
		
		
		// The form is wrapped in a ScrollView so that all its fields stay reachable when the
		// screen is short.
		ScrollView scrollView=new ScrollView(context);
		scrollView.addView(ll);
		dialog.setContentView(scrollView);
		return dialog;
	}
	
	
}

/*
 * A vertical layout that shows a trip's available tickets in one of three states: a centered
 * spinner while waiting, an error box with a retry button, or a scrollable list of ticket rows.
 * Callers enter the waiting state with setStateWaiting and leave it with either setTickets or
 * setStateError. setTickets groups the tickets into titled sections through TicketingUIHelper, can
 * move non-purchasable tickets to the bottom, then calls fillTickets to rebuild the ScrollView
 * content. The row builders read the shared tickets map to find the section of a strip ticket when
 * pricing it. Retry and purchase clicks reach the caller through the registered listener.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AvailableTicketsListView extends LinearLayout {

	/**
	 * Receives retry and ticket clicks; neither method is called while no listener is set.
	 */
	public interface AvailableTicketsListViewListener {
		public void onRetryButtonClicked(View view);

		public void onTicketClicked(View view, Ticket t);
	}

	static class ViewHolderNotPurchasableTicket {
		public ImageView providerIcon;
		public TextView purchase;

		public TextView title;
		public int type;
	}

	static class ViewHolderPurchasableTicket {

		public ImageView backendIconFirst;
		public ImageView backendIconSecond;
		public ImageView backendIconThird;
		public ImageView providerIcon;
		public Button purchase;
		public TextView title;
		public int type;
	}

	/**
	 * Click handler bound to one ticket per purchase view; each click hands the listener a new
	 * Ticket built from the bound one, not the instance kept in the tickets map.
	 */
	class TicketClickedListener implements View.OnClickListener {
		Ticket ticket = null;

		public TicketClickedListener(Ticket t) {
			ticket = t;
		}

		@Override
		public void onClick(View v) {
			if (listener != null) {
				Ticket t = new Ticket(ticket);
				listener.onTicketClicked(v, t);
			}
		}
	}

	/**
	 * May be null, in which case retry and ticket clicks only update this view.
	 */
	AvailableTicketsListViewListener listener;

	/**
	 * The one child that holds the rendered list; it is hidden while waiting or showing an error
	 * and made visible again in setTickets.
	 */
	ScrollView listview;

	/**
	 * Only read by setTickets when sectioning by name, so it must be set before that call to have
	 * any effect.
	 */
	Trip currentTrip = null;

	/**
	 * Section key to its tickets; setTickets replaces this map, and fillTickets renders sections
	 * in the iteration order of whatever map was stored.
	 */
	Map<String, List<Ticket>> tickets = new LinkedHashMap<String, List<Ticket>>();

	/**
	 * Optional view placed above the first section; stored by setTickets and read by fillTickets.
	 */
	private View headerView;

	AvailableTicketsLoader ticketsLoader = null;

	// This view adjusts it's visibility containing the purchasable button depending on
	// this value.
	// If set to true, we are in picking mode, in other words,
	// the user is selecting a ticket for buying, otherwise
	// we are in browsing mode, the tickets are only for displaying.
	boolean interactiveViews = false;

	View.OnClickListener ticketClickListener = null;

	/**
	 * Pixel padding applied to all four sides of the ScrollView; it is read only in init, so later
	 * changes do not move the list.
	 */
	int containerPadding = 10;

	/**
	 * Only the spinner created by the latest addWaitingView is tracked here, and removeWaitingView
	 * removes just that one.
	 */
	private ProgressBar waitingView;

	int infoBoxTextColor = Color.WHITE;

	int infoBoxBackgroundColor = Color.BLACK;

	public AvailableTicketsListView(Context context) {
		super(context);

		init();
	}

	public AvailableTicketsListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	/**
	 * Replaces any earlier box tagged "ERROR" with a new one holding an icon, the message and a
	 * retry button, and hides the list. The list is not shown again here; setTickets does that.
	 */
	protected void addErrorView(String error) {

		// remove a previous error view
		View v = findViewWithTag("ERROR");
		if (v != null) {
			removeView(v);
		}

		listview.setVisibility(View.GONE);

		// A weight of 1.0 lets the error box take the space left in this layout, and CENTER places
		// it in the middle.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		params.gravity = Gravity.CENTER;

		final LinearLayout ll = new LinearLayout(getContext());
		ll.setLayoutParams(params);
		ll.setId(UIHelper.findUnusedId(this));
		ll.setPadding(5, 5, 5, 5);
		ll.setOrientation(VERTICAL);
		ll.setGravity(Gravity.CENTER);
		ll.setTag("ERROR");

		ImageView imageView = new ImageView(getContext());
		imageView.setImageResource(R.drawable.error_notify);
		imageView.setPadding(0, 0, 0, 10);
		ll.addView(imageView);

		// Shared by the message and the button: 10 pixels on each side and 30 below.
		LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params1.setMargins(10, 0, 10, 30);

		TextView tv = new TextView(getContext(), null, android.R.attr.textAppearanceMedium);
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		// A null or empty message falls back to the generic loading-failed string.
		if (error == null || error.length() == 0) {
			tv.setText(R.string.available_ticket_list_loading_failed);

		} else {
			tv.setText(error);
		}
		tv.setLayoutParams(params1);

		ll.addView(tv);

		Button button = new Button(getContext());
		button.setLayoutParams(params1);
		button.setText(R.string.retry);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The box is removed before the listener runs, so a retry that calls
				// setStateWaiting starts from a layout without the old error box.
				removeView(ll);

				if (listener != null) {
					listener.onRetryButtonClicked(v);
				}

			}
		});

		ll.addView(button);

		if (UIHelper.UI_DEBUGGING_ENABLED) {
			ll.setBackgroundColor(Color.YELLOW);
		}

		addView(ll);
	}

	/**
	 * Hides the list and centers this layout's gravity so the large spinner sits in the middle;
	 * removeWaitingView restores top-left gravity.
	 */
	protected void addWaitingView() {

		listview.setVisibility(View.GONE);
		this.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		waitingView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
		waitingView.setLayoutParams(params);

		addView(waitingView);

		if (UIHelper.UI_DEBUGGING_ENABLED) {
			waitingView.setBackgroundColor(Color.GREEN);
		}

	}

	/**
	 * Rebuilds the list from scratch in this order: optional header, then for each section a
	 * title, its top-level ticket rows and a spacer, and finally an optional further-information
	 * text.
	 */
	protected void fillTickets() {

		// A ScrollView accepts only one direct child, so the previous container must go before the
		// new one is added.
		listview.removeAllViews();

		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		listview.addView(ll);

		// The scan stops at the first purchasable ticket; the result only decides whether
		// non-purchasable rows get the large list item height as their minimum.
		boolean atLeastOnePurchasableTicket = false;

		out: for (List<Ticket> ts : tickets.values()) {
			for (Ticket t : ts) {
				if (t.isPurchasable()) {
					atLeastOnePurchasableTicket = true;
					break out;
				}
			}
		}

		// If exist add here the header view. This is some sort of additional information for the user with the
		// tickets.
		if (this.headerView != null) {
			ll.addView(headerView);
		}

		// and begin having a look at the tickets and add them visually to
		// the list
		for (Map.Entry<String, List<Ticket>> entry : tickets.entrySet()) {

			String section = entry.getKey();
			List<Ticket> sectionTickets = entry.getValue();

			// The generic section is drawn without a title; any other key is passed through
			// I18n.get and shown as a title even if its list is empty.
			if (section != AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY) {

				// auch wenn keine Tickets für den zugeordneten Anbieter angezeigt werden, Überschriften zulassen

				TicketingUIHelper.addTitleView(ll, I18n.get(section), false);
			}

			for (Ticket ticket : sectionTickets) {
				// create a suitable layout element

				if (ticket.getViewHierarchyLevel() > 0) {
					continue;
				}

				View v = null;
				// A purchasable row appears only in interactive mode. A purchasable ticket in
				// browsing mode and a non-purchasable ticket both take the other branch, which
				// builds a row only when the config flag allows it; otherwise v stays null and no
				// row is added.
				if (ticket.isPurchasable() && interactiveViews) {
					v = generatePurchasableTicketView(ticket);
				} else {
					if (AppConfig.getInstance().Ticket_ShowNonPurchasableTickets) {
						v = generateNonPurchasableTicketView(ticket);

						if (atLeastOnePurchasableTicket) {
							v.setMinimumHeight((int) getResources().getDimension(R.dimen.listItemHeightLarge));
						}
					}
				}

				if (v != null) {
					ll.addView(v);
				}

				// In interactive mode a separator follows every top-level ticket, even one whose
				// row was left null.
				if (interactiveViews) {
					View separator = UIHelper.generateSeparatorView(getContext());
					ll.addView(separator);
				}

			}

			// An empty image view used as a half-margin spacer after each section.
			ImageView iV = new ImageView(getContext());
			iV.setMinimumHeight((int) getResources().getDimension(R.dimen.container_margin_half));
			ll.addView(iV);

		}

		// add the further information
		int ressourceId = getResources().getIdentifier("ticketing_available_tickets_further_information", "string",
				getContext().getPackageName());
		if (ressourceId > 0) {
			TextView tv = new TextView(getContext());
			tv.setText(Html.fromHtml(getContext().getString(ressourceId)));
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setLinksClickable(true);
			tv.setPadding(0, 10, 0, 10);

			ll.addView(tv);
		}

	}

	/**
	 * Builds a row for a ticket without a buy button. The provider icon comes from a drawable
	 * named "orgidicon_" plus the org id and is hidden if none exists. A positive fare goes to an
	 * optional price view; otherwise the purchase text shows the fare.
	 */
	private View generateNonPurchasableTicketView(Ticket ticket) {
		View retVal = null;
		retVal = View.inflate(getContext(), R.layout.ticket_list_item_not_purchasable, null);

		TextView title = (TextView) retVal.findViewById(R.id.title);
		TextView purchase = (TextView) retVal.findViewById(R.id.purchase);
		ImageView providerIcon = (ImageView) retVal.findViewById(R.id.providerIcon);

		int resId = getResources().getIdentifier("orgidicon_" + ticket.getOrgId(), "drawable",
				getContext().getPackageName());
		if (resId > 0) {
			providerIcon.setImageResource(resId);
		} else {
			providerIcon.setVisibility(View.GONE);
		}

		title.setText(ticket.getName());

		// check if we got a price textview
		resId = getContext().getResources().getIdentifier("price_textview", "id", getContext().getPackageName());
		// findViewById can still return null if this layout has no view with that id, which the
		// next check handles.
		if (resId > 0 && ticket.getFare() > 0) {
			TextView price = (TextView) retVal.findViewById(resId);
			if (price != null) {

				// setFare below is applied to this separate Ticket instance, so the listed ticket
				// keeps its own fare.
				Ticket temp = new Ticket(ticket);

				String fare = temp.getFormattedFare();

				// Tickets whose uid starts with "STR-" show the fare times a unit count taken from
				// the section: STR-U21 from itself, STR-E from the section's SINGLE_TICKET, STR-K
				// from SINGLE_TICKET.Child. Example: a fare of 150 with units "3" gives
				// setFare(450) and the text formatted 450 followed by " (3 " plus the unit name
				// and ") ".
				if (ticket.getUid() != null && ticket.getUid().startsWith("STR-")) {

					int units = 1;
					String unitName = "";

					// find the section containing this ticket
					List<Ticket> ticketList = null;
					for (Map.Entry<String, List<Ticket>> entry : tickets.entrySet()) {
						if (entry.getValue().contains(ticket)) {
							ticketList = entry.getValue();
							break;
						}
					}

					// The STR-U21 test does not depend on t, so it ends the loop on the first
					// element. If no ticket in the section matches, units stays 1 and the unit
					// name stays empty.
					for (Ticket t : ticketList) {
						if (ticket.getUid().equals("STR-U21")) {
							units = Integer.parseInt(ticket.getUnits());
							unitName = ticket.getUnitName();
							break;
						}

						if (ticket.getUid().equals("STR-E") && t.getKey().equals("SINGLE_TICKET")) {
							units = Integer.parseInt(t.getUnits());
							unitName = t.getUnitName();
							break;
						}

						if (ticket.getUid().equals("STR-K") && t.getKey().equals("SINGLE_TICKET.Child")) {
							// If the child units fail to parse, units keeps its value of 1 and the
							// loop still stops here.
							try {
								units = Integer.parseInt(t.getUnits());
								unitName = t.getUnitName();
							} catch (NumberFormatException nfe) {

							}
							break;
						}
					}

					// update the ticket price
					temp.setFare(units * ticket.getFare());
					fare = temp.getFormattedFare() + " (" + units + " " + unitName + ") ";
				}

				// Streifenkarte: Anzahl der Streifen statt des Preises anzeigen.
				else if (ticket.getName() != null && "10er-Streifenkarte".equalsIgnoreCase(ticket.getName())) {
					String category = ticket.getCategory();
					if ("10+T".equalsIgnoreCase(category)) {
						category = "10";
					}

					fare = category + " Streifen";
				}

				else if (ticket.getName() != null && "4er-Ticket".equalsIgnoreCase(ticket.getName())) {
					// This ticket name always shows the fixed text "1 Feld" instead of its price.
					fare = "1 Feld";
				}

				else if (AppConfig.getInstance().Ticket_TouchedZonesName != null && ticket.getKey().equals("SINGLE_TICKET")) {
					// Tarifzonen mit anzeigen.

					fare += " (" + ticket.getTouchedZones() + ")";
				}

				price.setText(fare);
			}

		} else {
			// Reached when there is no price view or the fare is not positive. A negative fare
			// hides the purchase text, while a fare of 0 is still shown formatted, right-aligned
			// in interactive mode.
			if (ticket.getFare() < 0) {
				purchase.setVisibility(View.GONE);
			} else {
				purchase.setText(ticket.getFormattedFare());

				if (interactiveViews) {
					purchase.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				}
			}
		}

		return retVal;

	}

	/**
	 * Builds a row with a buy control for a purchasable ticket: title, provider icon, optional
	 * description and price, a purchase view wired to TicketClickedListener, and up to three
	 * backend icons.
	 */
	private View generatePurchasableTicketView(Ticket ticket) {

		View retVal = null;
		retVal = View.inflate(getContext(), R.layout.ticket_list_item_purchasable, null);

		TextView title = (TextView) retVal.findViewById(R.id.title);
		View purchase = retVal.findViewById(R.id.purchase);
		ImageView providerIcon = (ImageView) retVal.findViewById(R.id.providerIcon);
		ImageView backendIconFirst = (ImageView) retVal.findViewById(R.id.backendIconFirst);
		ImageView backendIconSecond = (ImageView) retVal.findViewById(R.id.backendIconSecond);
		ImageView backendIconThird = (ImageView) retVal.findViewById(R.id.backendIconThird);

		title.setText(ticket.getName());

		// check the provider icon
		int resId = getContext().getResources().getIdentifier("orgidicon_" + ticket.getOrgId(), "drawable",
				getContext().getPackageName());
		// When no provider drawable exists, the icon keeps whatever the inflated layout gives it;
		// unlike the non-purchasable row, it is not hidden.
		if (resId > 0) {
			providerIcon.setImageResource(resId);

			if (UIHelper.UI_DEBUGGING_ENABLED) {
				providerIcon.setBackgroundColor(Color.BLUE);
			}
		}

		// check if we got a secondary description
		resId = getContext().getResources().getIdentifier("description", "id", getContext().getPackageName());
		if (resId > 0) {
			// The description string is looked up by the ticket name with spaces and hyphens
			// removed; for example, "Day Ticket-Plus" looks for
			// "ticket_description_DayTicketPlus", and web URLs in it become links.
			int sId = getContext()
					.getResources()
					.getIdentifier(
							"ticket_description_" + ticket.getName().replace(" ", "").replace("-", ""),
							"string",
							getContext().getPackageName());

			if (sId > 0) {
				TextView tv = (TextView) retVal.findViewById(resId);
				if (tv != null) {
					tv.setText(sId);
					Linkify.addLinks(tv, Linkify.WEB_URLS);
				}
			}
		}

		// check if we got a price textview
		resId = getContext().getResources().getIdentifier("price_textview", "id", getContext().getPackageName());
		if (resId > 0 && ticket.getFare() > 0) {
			TextView price = (TextView) retVal.findViewById(resId);
			if (price != null) {

				Ticket temp = new Ticket(ticket);

				String fare = temp.getFormattedFare();

				if (ticket.getUid() != null && ticket.getUid().startsWith("STR-")) {

					int units = 1;
					String unitName = "";

					// find the section containing this ticket
					List<Ticket> ticketList = null;
					for (Map.Entry<String, List<Ticket>> entry : tickets.entrySet()) {
						if (entry.getValue().contains(ticket)) {
							ticketList = entry.getValue();
							break;
						}
					}

					for (Ticket t : ticketList) {
						if (ticket.getUid().equals("STR-U21")) {

							units = Integer.parseInt(ticket.getUnits());
							unitName = ticket.getUnitName();
							break;
						}

						if (ticket.getUid().equals("STR-E") && t.getKey().equals("SINGLE_TICKET")) {
							// Here an unparsable SINGLE_TICKET unit count leaves units at 1
							// instead of failing.
							try {
								units = Integer.parseInt(t.getUnits());
								unitName = t.getUnitName();
							} catch (NumberFormatException nfe) {

							}
							break;
						}

						if (ticket.getUid().equals("STR-K") && t.getKey().equals("SINGLE_TICKET.Child")) {
							try {
								units = Integer.parseInt(t.getUnits());
								unitName = t.getUnitName();
							} catch (NumberFormatException nfe) {

							}
							break;
						}
					}

					// update the ticket price
					temp.setFare(units * ticket.getFare());
					fare = temp.getFormattedFare() + " (" + units + " " + unitName + ") ";
				}

				else if (AppConfig.getInstance().Ticket_TouchedZonesName != null && ticket.getKey().equals("SINGLE_TICKET")) {
					// Tarifzonen mit anzeigen.

					fare += " (" + ticket.getTouchedZones() + ")";
				}

				price.setText(fare);
			}

		}

		// Check to have a buy button or not.
		// If it is a button, than make it obvious and write that text on it.
		if (purchase instanceof Button) {
			Button purchaseButton = (Button) purchase;

			if (ticket.getFare() > 0) {
				purchaseButton.setText(ticket.getFormattedFare());
			} else {
				purchaseButton.setText(R.string.purchase);
			}
		}

		purchase.setOnClickListener(new TicketClickedListener(ticket));

		// A null or empty array hides all three backend slots, and lengths 1 to 3 show that many
		// in order. A longer array matches no branch, so the slots stay as inflated.
		int[] iconIds = ticket.getTicketingBackendIconResId();

		if (iconIds == null || iconIds.length == 0) {
			backendIconFirst.setVisibility(View.GONE);
			backendIconSecond.setVisibility(View.GONE);
			backendIconThird.setVisibility(View.GONE);
		}

		else if (iconIds.length == 1) {
			backendIconFirst.setVisibility(View.VISIBLE);
			backendIconSecond.setVisibility(View.GONE);
			backendIconThird.setVisibility(View.GONE);

			backendIconFirst.setImageResource(iconIds[0]);

			if (UIHelper.UI_DEBUGGING_ENABLED) {
				backendIconFirst.setBackgroundColor(Color.CYAN);
			}
		} else if (iconIds.length == 2) {
			backendIconFirst.setVisibility(View.VISIBLE);
			backendIconSecond.setVisibility(View.VISIBLE);
			backendIconThird.setVisibility(View.GONE);

			backendIconFirst.setImageResource(iconIds[0]);
			backendIconSecond.setImageResource(iconIds[1]);

		} else if (iconIds.length == 3) {
			backendIconFirst.setVisibility(View.VISIBLE);
			backendIconSecond.setVisibility(View.VISIBLE);
			backendIconThird.setVisibility(View.VISIBLE);

			backendIconFirst.setImageResource(iconIds[0]);
			backendIconSecond.setImageResource(iconIds[1]);
			backendIconThird.setImageResource(iconIds[2]);
		}

		if (UIHelper.UI_DEBUGGING_ENABLED) {
			title.setBackgroundColor(Color.YELLOW);
			retVal.setBackgroundColor(Color.RED);

		}
		return retVal;
	}

	/**
	 * Must run before any state method, since all of them use listview; the ScrollView fills the
	 * width, takes the remaining height by weight, and starts with an empty container.
	 */
	protected void init() {

		this.setOrientation(VERTICAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

		listview = new ScrollView(getContext());
		listview.setLayoutParams(params);
		listview.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
		addView(listview);

		LinearLayout container = new LinearLayout(getContext());
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(params1);
		listview.addView(container);

		if (UIHelper.UI_DEBUGGING_ENABLED) {
			listview.setBackgroundColor(Color.LTGRAY);
			this.setBackgroundColor(Color.MAGENTA);
		}

	}

	/**
	 * The flag is read only while rows are built, so a change takes effect at the next setTickets.
	 */
	public boolean isInteractiveViews() {
		return interactiveViews;
	}

	/**
	 * Restores top-left gravity, which addWaitingView changed to center.
	 */
	protected void removeWaitingView() {
		removeView(waitingView);
		this.setGravity(Gravity.TOP | Gravity.LEFT);
	}

	public void setInteractiveViews(boolean interactiveViews) {
		this.interactiveViews = interactiveViews;
	}

	public void setListener(AvailableTicketsListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Leaves the waiting state and shows an error view which allows to retry the loading operation.
	 */
	public void setStateError(String error) {
		// The spinner is removed first, so a later setStateWaiting can add a fresh one.
		removeWaitingView();

		addErrorView(error);
	}

	/**
	 * Goes into a waiting state. During this state information can be submitted, but it will be shown in a loading state. As soon it enters the waiting state is has to leave it by calling
	 * {@link #setTickets(List, View)} which will show all available tickets or by calling {@link #setStateError(String)} which will allow to retry the loading operation.
	 */
	public void setStateWaiting() {
		addWaitingView();
	}

	/**
	 * Only stores the trip; it is used at the next setTickets when tickets are grouped by name.
	 */
	public void setTrip(Trip trip) {
		this.currentTrip = trip;

	}

	/**
	 * Call this method as soon the tickets have been loaded.In case of no tickets were found pass an empty list here.
	 * 
	 * @param originalTickets Holds the loaded tickets.
	 * @param headerView Optional view shown above the tickets.
	 */
	public void setTickets(List<Ticket> originalTickets, View headerView) {

		// A non-empty configured ticket list groups tickets by name together with the trip;
		// without one they are grouped by traffic network.
		if (AppConfig.getInstance().Ticket_List != null && AppConfig.getInstance().Ticket_List.length > 0) {
			this.tickets = TicketingUIHelper.sectionizeTicketListByName(originalTickets, currentTrip);

		} else {
			this.tickets = TicketingUIHelper.sectionizeTicketListByTrafficNetwork(originalTickets);
		}

		// Nicht kaufbare Tickets ans Ende sortieren.
		if (AppConfig.getInstance().Ticket_OrderNonPurchasableTicketsToBottom) {

			// Unter jeder Beschreibung einzeln sortieren, damit Gruppen innerhalb der Beschreibung erhalten bleiben.
			for (Map.Entry<String, List<Ticket>> entry : tickets.entrySet()) {
				// Collections.sort is stable, so purchasable tickets move ahead and each group
				// keeps its earlier order. For example, if lhs is purchasable and rhs is not,
				// false.compareTo(true) is negative, so lhs stays first.
				Collections.sort(entry.getValue(), new Comparator<Ticket>() {

					@Override
					public int compare(Ticket lhs, Ticket rhs) {
						return Boolean.valueOf(rhs.isPurchasable()).compareTo(lhs.isPurchasable());
					}
				});
			}
		}

		// remove the waiting view
		removeWaitingView();
		// The list is shown again here, which also covers a call made after an error state hid it.
		listview.setVisibility(View.VISIBLE);

		// also save here if we got a header view and than init the list
		this.headerView = headerView;
		// The header field must be set before this call because fillTickets reads it.
		fillTickets();

	}
}

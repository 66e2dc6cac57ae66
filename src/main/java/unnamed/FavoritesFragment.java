/*
 * Screen listing saved favourites of record types 1 (Ticketkauf), 2 (Verbindungssuche) and 4
 * (Abfahrtsmonitor) and acting on them. A tap starts a switch to the favourite's kvp through a
 * DownloadController and then either restores the saved search into JourneySearch and opens its
 * handler, or, for type 1, sets pendingAction so that onComplete loads the ticket. A long press
 * builds a context menu of type-specific choices plus move up, move down and delete, and
 * onContextItemSelected carries out the choice against the database or JourneySearch. The chosen
 * record waits in selectedItem between the click and these callbacks, and the list is rebuilt from
 * the database on resume and after each change.
 */
package unnamed;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class FavoritesFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		DialogListener, NavigationListener {
	/**
	 * Set in onActivityCreated and needed by reloadFavorites, so it must be assigned before the
	 * first onResume.
	 */
	private ListView listView = null;
	private List favorites = null;
	/**
	 * One context menu per record type; onContextItemSelected compares the incoming dialog by
	 * identity against these to know which kind of favourite the choice concerns.
	 */
	private HtdDialog selectDialog = null;
	private HtdDialog connectionDialog = null;
	private HtdDialog stopDialog = null;
	/**
	 * Favourite chosen by the last tap or long press; most paths clear it after acting, but type 1
	 * keeps it so onComplete can read its XML data.
	 */
	private ProfileRecord selectedItem = null;

	// pending action performed once the region has changed
	private int pendingAction = 0;

	/**
	 * Starts the switch to the favourite's kvp with a new DownloadController, passing this
	 * fragment as the third argument; callers set pendingAction or restore JourneySearch state
	 * around this call.
	 */
	private void openItem(ProfileRecord p) {
		DownloadController mController = new DownloadController(getActivity(),
				this.getActivity(), this);
		mController.switchToOrg(p.getKvpId());
	}

	/**
	 * Reloads the favourites from the database and swaps the adapter: an empty list gets a
	 * placeholder row through a SimpleAdapter, otherwise a FavoritesAdapter with both click
	 * listeners.
	 */
	private void reloadFavorites() {
		final HandyTicketDatabase dbHandler = HandyTicketDatabase
				.getInstance(getActivity());
		this.favorites = (List) dbHandler.getFavorits();
		if (favorites.size() == 0) {
			this.addNoEntriesPlaceholder();
			// The SimpleAdapter shows the inherited entries list, mapping its "title" and "icon"
			// keys onto the menu_row text and image views.
			final SimpleAdapter adapter = new SimpleAdapter(this.getActivity(),
					this.entries, R.layout.menu_row, new String[] { "title",
							"icon" }, new int[] { R.id.txt_title,
							R.id.img_user });
			this.listView.setAdapter(adapter);
			this.listView.setFocusable(false);
			// Listeners are cleared so a tap on the placeholder never reaches onItemClick, which
			// would index into the empty favourites list.
			this.listView.setOnItemClickListener(null);
			this.listView.setOnItemLongClickListener(null);
		} else {
			final FavoritesAdapter adapter = new FavoritesAdapter(
					getActivity(), favorites, R.layout.favoriten_listitem);
			this.listView.setAdapter(adapter);
			this.listView.setOnItemClickListener(this);
			this.listView.setOnItemLongClickListener(this);
		}
	}

	@Override
	protected String getLogTag() {
		return "Favoriten";
	}

	// ===========================================================
	// callbacks
	// ===========================================================

	@Override
	public void onContextItemSelected(Dialog dialog, int itemNo, int dialogId,
			String result) {
		// Delete, move up and move down are matched by string id before any dialog identity, so
		// they work from all three menus; each one changes the database, rebuilds the list and
		// clears the selection.
		if (dialogId == R.string.polish_command_delete) {
			final HandyTicketDatabase dbHandler = HandyTicketDatabase
					.getInstance(getActivity());
			dbHandler.removeFavorit(selectedItem);
			this.reloadFavorites();
			selectedItem = null;
		} else if (dialogId == R.string.lbl_nach_oben) {
			final HandyTicketDatabase dbHandler = HandyTicketDatabase
					.getInstance(getActivity());
			// Order changes are done by the database helper, and reloadFavorites then shows the
			// new order.
			dbHandler.swapWithPrevious(selectedItem);
			this.reloadFavorites();
			selectedItem = null;
		} else if (dialogId == R.string.lbl_nach_unten) {
			final HandyTicketDatabase dbHandler = HandyTicketDatabase
					.getInstance(getActivity());
			dbHandler.swapWithNext(selectedItem);
			this.reloadFavorites();
			selectedItem = null;
		} else if (dialog == selectDialog) {
			// ticket favourite selected
			if (dialogId == R.string.polish_command_select) {
				// The ticket itself is loaded in onComplete after the region switch, so
				// selectedItem is not cleared here.
				pendingAction = 1;
				this.openItem(selectedItem);
			}
		} else if (dialog == connectionDialog) {
			// display connections (kvp selected)
			this.openItem(selectedItem);
			// Every choice from this menu starts from the saved search; the current-location
			// branch restores it a second time before changing an end point.
			JourneySearch.restoreFavorite(selectedItem);
			// The saved-result choice keeps the stored connections as they are; every other choice
			// changes the request and clears the connections to force a full search.
			if (dialogId != R.string.sel_gespeichertes_erg) {
				if (dialogId == R.string.sel_aktueller_ort) {
					JourneySearch.restoreFavorite(selectedItem);
					final HTDActivity base = (HTDActivity) getActivity();
					if (base.isLocationAvailable()) {
						final Location loc = base.getLastLocation();
						if (loc == null) {
							this.showErrorDialog(this.getString(R.string.err_no_gps), "GPS nicht verfügbar");
						} else {
							// The id for the location waypoint comes from the start point, falling
							// back to the destination when the start's getPv value is 0.
							int pvId = JourneySearch.getStartPoint().getPv();
							if (pvId == 0)
								pvId = JourneySearch.getDestPoint().getPv();
							final Waypoint point = new Waypoint(loc, pvId);
							// The location replaces whichever end holds the aktueller_Ort label:
							// the start if its text matches exactly, otherwise the destination.
							if (JourneySearch
									.getStartPoint()
									.getPoint()
									.compareTo(
											this.getActivity().getString(
													R.string.aktueller_Ort)) == 0) {
								JourneySearch.setStart(point);
							} else {
								JourneySearch.setDestination(point);
							}
							// Searches from the current location always use the current time.
							JourneySearch.setDateTime(Calendar.getInstance());
							JourneySearch.clearConnections(); // full search
						}
					} else {
						this.showErrorDialog(this.getString(R.string.err_no_loc), "GPS nicht verfügbar");
					}
				} else {
					if (dialogId == R.string.sel_aktuelle_zeit) {
						JourneySearch.setDateTime(Calendar.getInstance());
					}
					JourneySearch.clearConnections(); // full search
				}
			}
			// Handler 14 is shown in every branch of this menu, including after a location error
			// dialog.
			super.showFragment(JourneySearch.getHandler(14));
			selectedItem = null;
		} else if (dialog == stopDialog) {
			this.openItem(selectedItem);
			JourneySearch.restoreFavoriteSimple(selectedItem);
			super.showFragment(JourneySearch.getHandler(22));
			selectedItem = null;
		}
		// Every call ends by dismissing the dialog, including choices that match none of the
		// branches.
		dialog.dismiss();
	}

	// ===========================================================
	// NavigationListener impl
	// ===========================================================

	@Override
	public void onComplete() {
		// Refreshes the highlighted button, page title, theme settings and drawer for the new
		// region, resets JourneySearch, then runs the pending action; only action 1 is handled.
		Log.e("Favoriten", "onHtdRegionChanged");
		final HTDActivity base = (HTDActivity) getActivity();
		base.highlightButton(R.id.btn_Favoriten);
		this.showPage(this.getString(R.string.menu_Favoriten));
		ThemeUtils.reloadSettings(this.getActivity());
		base.refreshDrawer();
		JourneySearch.reset();
		switch (pendingAction) {
		// Ticketkauf
		case 1: {
			final int versionStatus = FragmentRouter.getTicketSelection()
					.load(selectedItem.getXmlData());
			// A load result of 0 means the saved ticket XML fits the current tariff; any other
			// value shows a notice and deletes the favourite.
			if (versionStatus == 0) {
				// The selection's parameter ids and full query are handed in a Bundle to
				// FragmentFactory, which picks the fragment to show.
				Bundle initialSelections = new Bundle();
				initialSelections.putIntArray("nextParams", FragmentRouter
						.getTicketSelection().getParamIds());
				initialSelections.putString("currTicket", FragmentRouter
						.getTicketSelection().buildFullQuery());
				super.showFragment(FragmentFactory.resolveFragment(initialSelections,
						null));
			} else {
				HtdDialog.showResourceMessage(
						this.getActivity(),
						R.string.title_Hinweis,
						R.string.err_favorit_alte_tarifversion,
						R.string.polish_command_ok,
						new DismissClickListener(this),
						false);
				HandyTicketDatabase.getInstance(this.getActivity())
						.removeFavorit(selectedItem);
			}
			break;
		}
		}
		// Cleared after every completion so a later call does not repeat the ticket purchase.
		pendingAction = 0;
	}

	// ===========================================================
	// life cycle
	// ===========================================================
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list is looked up through the activity's view tree, so the inflated frag_list must
		// already be attached when this runs.
		this.listView = (ListView) getActivity().findViewById(R.id.main_listview);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater
				.inflate(R.layout.frag_list, container, false);
		return view;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The position indexes favorites directly, the same list the FavoritesAdapter was built
		// from.
		selectedItem = (ProfileRecord) this.favorites.get(position);
		BaseFragment target = null;
		switch (selectedItem.getType()) {
		// Ticketkauf
		case 1: {
			// Type 1 leaves its work to onComplete after the region switch, so selectedItem stays
			// set and no fragment is shown here.
			pendingAction = 1;
			this.openItem(selectedItem);
			break;
		}
		// Verbindungssuche
		case 2: {
			this.openItem(selectedItem);
			JourneySearch.restoreFavorite(selectedItem);
			target = JourneySearch.getHandler(14);
			selectedItem = null;
			break;
		}
		// Abfahrtsmonitor
		case 4: {
			this.openItem(selectedItem);
			JourneySearch.restoreFavoriteSimple(selectedItem);
			JourneySearch.setDateTime(Calendar.getInstance()); // force refresh
			target = JourneySearch.getHandler(22);
			selectedItem = null;
			break;
		}
		// Unknown types only drop the selection; target stays null and nothing is shown.
		default: {
			selectedItem = null;
			break;
		}
		}
		if (target != null) {
			super.showFragment(target);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		// Stored so the context-menu callback knows which favourite the chosen entry applies to.
		selectedItem = (ProfileRecord) this.favorites.get(position);
		// labels and actions are filled in step, one action 0 for each label, and passed together
		// to the vector context menu.
		final Vector labels = new Vector();
		final Vector actions = new Vector();
		// labels
		switch (selectedItem.getType()) {
		// Ticketkauf
		case 1: {
			labels.add(R.string.polish_command_select);
			actions.add(0);
			break;
		}
		// Verbindungssuche
		case 2: {
			labels.add(R.string.sel_gespeichertes_erg);
			labels.add(R.string.sel_aktuelle_zeit);
			actions.add(0);
			actions.add(0);
			JourneySearch.restoreFavorite(selectedItem);
			// Restoring the favourite here lets the menu offer the current-location choice only
			// when isOrtenType holds for the start or the destination.
			if (JourneySearch.getStartPoint().isOrtenType()
					|| JourneySearch.getDestPoint().isOrtenType()) {
				labels.add(R.string.sel_aktueller_ort);
				actions.add(0);
			}
			break;
		}
		// Abfahrtsmonitor
		case 4: {
			labels.add(R.string.polish_command_select);
			actions.add(0);
			break;
		}
		}
		// sort if big enough
		if (position != 0 && this.favorites.size() > 1) {
			// Example with three favourites: position 0 gets only move down, position 1 gets both,
			// position 2 gets only move up; a single favourite gets neither.
			labels.add(R.string.lbl_nach_oben);
			actions.add(0);
		}
		if (position != this.favorites.size() - 1) {
			labels.add(R.string.lbl_nach_unten);
			actions.add(0);
		}
		// Always permitted
		labels.add(R.string.polish_command_delete);
		actions.add(0);
		// show dialogs
		switch (selectedItem.getType()) {
		// Ticketkauf
		case 1: {
			// The menu is kept in the field for its type so onContextItemSelected can match it by
			// identity; any other type builds labels but shows no menu.
			selectDialog = HtdDialog.showVectorContextMenu(getActivity(),
					labels, actions, "", this);
			selectDialog.show();
			break;
		}
		// Verbindungssuche
		case 2: {
			connectionDialog = HtdDialog.showVectorContextMenu(getActivity(),
					labels, actions, "", this);
			connectionDialog.show();
			break;
		}
		// Abfahrtsmonitor
		case 4: {
			stopDialog = HtdDialog.showVectorContextMenu(getActivity(), labels,
					actions, "", this);
			stopDialog.show();
			break;
		}
		}
		// Returning true marks the long press as handled, so Android does not also deliver a
		// normal item click.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reloaded on each resume so changes made while the fragment was away appear in the list.
		this.reloadFavorites();
		this.showPage(this.getString(R.string.menu_Favoriten));
	}
}

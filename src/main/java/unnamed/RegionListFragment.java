/*
 * Shows the selectable regions (organisations) as a list and lets the user pick, update, download
 * or delete them. Organisations that belong to named lists are gathered into group entries.
 * onResume loads summaries from the local database and asks the server for the organisation list
 * when the database has none; server answers come back through onDataAvailable, are stored, and
 * the list is rebuilt by buildList. The items list is shared state between these methods: a local
 * or server search fills it and sets filtering, and buildList then regroups those items instead of
 * reloading every summary. Picking an organisation activates it when its data is already
 * downloaded and otherwise starts the downloads; picking a group entry opens
 * RegionSubListFragment.
 */
package unnamed;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class RegionListFragment extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, DataListener, DialogListener {

	private ListView listView = null;
	/**
	 * Holds Organisation objects and, after buildList, OrganisationListEntry groups; click
	 * positions index it directly, so it must hold the same entries, in the same order, as the
	 * adapter shows.
	 */
	private ArrayList items = new ArrayList();
	/**
	 * Set by a long click and read when the context dialog reports a choice; it is reset to null
	 * after every choice.
	 */
	private Organisation selectedOrganisation = null;
	private HtdDialog optionsDialog = null;

	private ImageButton localizeButton = null;
	private ImageButton searchButton = null;
	private EditText filterEdit = null;
	/**
	 * True while items holds search hits; buildList then skips reloading all summaries from the
	 * database.
	 */
	private boolean filtering = false;

	@Override
	protected String getLogTag() {
		return "Regionswahl";
	}

	/**
	 * Queues asynchronous download requests for one kvp id: tariffs, a logo, a template the size
	 * of the whole display, and style info when the app meta-data flag downloadStyling is set.
	 * Their results arrive later through onDataAvailable.
	 */
	private void downloadKvpData(int kvp) {
		AsyncRequestLauncher.startRequest(this, getActivity(), "generic.DownloadProzess", "<downloadTarife kvpId=\"" + kvp + "\"/>", null, null, null, true, false,
				true, false);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Logogroesse passend zur Bildschirmdichte
		int w, h;
		// For example, a medium-density screen asks for a 120x32 logo, and any density not listed
		// here falls to the default of 240x64.
		switch (dm.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			w = 180;
			h = 48;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			w = 120;
			h = 32;
			break;
		case DisplayMetrics.DENSITY_LOW:
			w = 90;
			h = 24;
			break;
		default:
			w = 240;
			h = 64;
			break;
		}

		String cmd = "<downloadLogo width=\"" + w + "\" height=\"" + h + "\" color=\"" + 32 /* colorbits */+ "\" kvpId=\"" + kvp + "\"/>";

		AsyncRequestLauncher.startRequest(this, getActivity(), "generic.DownloadProzess", cmd, null, null, null, true, false, true, false);

		Display display = getActivity().getWindowManager().getDefaultDisplay();

		cmd = "<downloadTemplate width=\"" + display.getWidth() + "\" height=\"" + display.getHeight() + "\" color=\"" + 32 /* colorbits */+ "\" kvpId=\"" + kvp
				+ "\"/>";

		AsyncRequestLauncher.startRequest(this, getActivity(), "generic.DownloadProzess", cmd, null, null, null, true, false, true, false);

		if (new MetaDataReader(getActivity()).getBooleanMeta("downloadStyling")) {
			cmd = "<downloadStyleInfo kvpId=\"" + kvp + "\" orgId=\"" + kvp + "\"/>";
			AsyncRequestLauncher.startRequest(this, getActivity(), "generic.DownloadProzess", cmd, null, null, null, true, false, true, false);
		}
	}

	/**
	 * Stores the kvp id in DownloadSettings first, because the long-click menu compares against
	 * it. A downloaded organisation becomes active: FareConfig is made the data manager, pointed
	 * at its config URL, and saved as the active kvp. An organisation that is not downloaded only
	 * has its downloads started. The theme reload, drawer refresh and journey reset run in both
	 * cases.
	 */
	private void selectRegion(Organisation org) {
		DownloadSettings.kvpId = org.getKvpId();

		if (org.isDownloaded()) {
			FragmentRouter.setDataManager(FareConfig.getInstance(getActivity()));
			FragmentRouter.getDataManager(getActivity()).setConfigUrl(org.getConfigUrl());
			GlobalUtils.saveActiveKvp(getActivity(), org.getKvpId());

			// buildList reads ACTIVE_KVP from the preferences, so this call has to follow
			// saveActiveKvp for the new active organisation to be marked.
			refreshList("");
			showPage(getString(R.string.menu_Regionswechsel));
			cleanupBackstack("Regionswahl", false);
		} else {

			downloadKvpData(DownloadSettings.kvpId);

		}

		ThemeUtils.reloadSettings(getActivity());

		((HTDActivity) getActivity()).highlightButton(R.id.btn_Regionen);
		((HTDActivity) getActivity()).refreshDrawer();

		JourneySearch.reset();
	}

	/**
	 * The group travels in the arguments bundle under keyOrgListEntryContainer, which
	 * RegionSubListFragment reads back in onStart.
	 */
	private void openSubList(OrganisationListEntry olc) {
		Log.d(getLogTag(), "openSubFragment 4 " + olc.getName());
		Bundle bundle = new Bundle();
		bundle.putSerializable("keyOrgListEntryContainer", olc);
		RegionSubListFragment rslf = new RegionSubListFragment();
		rslf.setArguments(bundle);
		showFragment(rslf);
	}

	/**
	 * Each organisation with a group key is filed under every list id it has. Inactive grouped
	 * organisations leave the top level, so they appear only inside their groups. A group with one
	 * member collapses back into that member, and a larger group becomes one entry. Example with
	 * active kvp 2: A (kvp 1, list X), B (kvp 2, list X) and C (no group key) give top-level B, C
	 * and group X holding A and B.
	 */
	private void buildList(String search, Vector organisations) {
		Log.i("Regionswahl", "finalizeList");

		listView = (ListView) findView(R.id.main_listview);

		int activeKvp = GlobalUtils.getPrefs(getActivity()).getInt("ACTIVE_KVP", -1);

		// When filtering, items already holds the search hits, so only the grouping and sorting
		// below are applied to them.
		if (filtering == false) {
			items.clear();

			// Hole alle verfuegbaren Tarife bzw. zur Suche passende Treffer aus der Datenbank
			items.addAll(HandyTicketDatabase.getInstance(getActivity()).getTarifSummaries(activeKvp));
		}

		// Reset for each organisation and set when it is in at least one list and is not the
		// active one.
		boolean remove = false;
		HashMap subgroups = new HashMap();
		Iterator iterator = items.iterator();
		while (iterator.hasNext()) {
			Object o = iterator.next();

			if (o instanceof Organisation) {
				Organisation org = (Organisation) o;
				remove = false;

				org.setActiveKvp(activeKvp);
				// Organisations with an empty group key never join a subgroup and stay at the top
				// level.
				if (org.getGroupKey().length() > 0) {
					// die Organisation kann zu einer oder mehreren Listen gehoeren
					Iterator it = org.getListIds().iterator();
					while (it.hasNext()) {
						String gk = (String) it.next();
						if (subgroups.containsKey(gk)) {
							OrganisationListEntry l = (OrganisationListEntry) subgroups.get(gk);
							l.addOrganisation(org);
						} else {
							OrganisationListEntry l = new OrganisationListEntry();
							l.setActiveKvp(activeKvp);
							l.setName(gk);
							l.addOrganisation(org);
							subgroups.put(gk, l);
						}

						// The active organisation is kept at the top level even when it is
						// grouped, so the current region shows without opening its group.
						if (org.getKvpId() != activeKvp)
							remove = true;
					}
				}

				if (remove)
					iterator.remove();

			} else {
				Log.e(getLogTag(), "Das sollte hier eigentlich NICHT m\u00f6glich sein!");
			}
		}

		Set subGroupKeys = subgroups.keySet();
		Iterator iterator1 = subGroupKeys.iterator();
		while (iterator1.hasNext()) {
			String groupKey = (String) iterator1.next();
			OrganisationListEntry l = (OrganisationListEntry) subgroups.get(groupKey);
			// A one-member group re-adds its member to the top level; the contains check avoids a
			// duplicate when that member was kept there, for example because it is active.
			if (l.getOrganisations().size() == 0) {
				Log.e(getLogTag(), "Wie ist das m\u00f6glich?");
				subgroups.remove(groupKey);
			} else if (l.getOrganisations().size() == 1) {
				Organisation org = (Organisation) l.getOrganisations().get(0);
				if (!items.contains(org))
					items.add(org);
				subgroups.remove(l);
			} else {
				items.add(l);
			}
		}

		// Sorts the members of each group through a TreeSet, which uses their natural ordering and
		// keeps only one of any members that compare equal.
		Iterator iterator2 = subGroupKeys.iterator();
		while (iterator2.hasNext()) {
			String groupKey = (String) iterator2.next();
			OrganisationListEntry l = (OrganisationListEntry) subgroups.get(groupKey);
			TreeSet ts = new TreeSet();
			ts.addAll(l.getOrganisations());
			l.getOrganisations().clear();
			l.getOrganisations().addAll(ts);
		}

		// When the only remaining top-level entry is a group, its members replace it, so the user
		// is not asked to open a single entry.
		if (items.size() == 1 && items.get(0) instanceof OrganisationListEntry) {
			OrganisationListEntry lineTariffs = (OrganisationListEntry) items.get(0);
			items.clear();
			items.addAll(lineTariffs.getOrganisations());
		}

		// Sortieren
		TreeSet ts = new TreeSet();
		ts.addAll(items);
		items.clear();
		items.addAll(ts);

		// The adapter is built on items itself, so the list shows whatever items holds at this
		// point.
		MenuAdapter adapter = new MenuAdapter(getActivity(), items, R.layout.menu_row);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	/**
	 * The shared layout frag_list_filter is also used by the sub list, which hides the locate
	 * toolbar; this list makes both buttons visible and routes them to onClick.
	 */
	private void bindViews() {
		filterEdit = (EditText) findView(R.id.frag_list_edittext);
		filterEdit.setOnKeyListener(this);
		filterEdit.addTextChangedListener(this);

		localizeButton = (ImageButton) findView(R.id.btnLocalizeOrt);
		localizeButton.setVisibility(View.VISIBLE);
		localizeButton.setOnClickListener(this);

		searchButton = (ImageButton) findView(R.id.btn_suche);
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(this);

	}

	/**
	 * The argument is not used for matching; what is shown depends on items and the filtering
	 * flag.
	 */
	private void refreshList(String filterText) {
		buildList(filterText, null);
	}

	@Override
	public void onDataAvailable(String target) {
		Log.i("Regionswahl", "onDataAvailable(" + target + ")");

		String pendingMessage = ProcessDataHandler.takePendingMessage();
		Vector tmpOrgs = null;
		if (pendingMessage.length() == 0) {
			if (target.compareTo("generic.ListOrganisationProzess") == 0) {
				tmpOrgs = ProcessDataHandler.getOrganisations();

				// es sind keine Organisationen(regionen) verfuegbar => Warnung!
				if (tmpOrgs.size() == 0) {
					showErrorDialog(ProcessDataHandler.takePendingMessage(), getActivity().getString(R.string.err_keine_region));
				} else if (tmpOrgs.size() == 1) {
					HandyTicketDatabase.getInstance(getActivity()).updateTarifSummaries(tmpOrgs);
					selectRegion((Organisation) tmpOrgs.get(0));
				} else {
					HandyTicketDatabase.getInstance(getActivity()).updateTarifSummaries(tmpOrgs);
				}

				items.clear();
				items.addAll(tmpOrgs);
			} else {
				((HTDActivity) getActivity()).refreshDrawer();
			}
			// With filtering false, buildList reloads the summaries from the database, which now
			// include the stored server result. After a search, filtering is true and the server
			// hits in items are kept.
			buildList("", tmpOrgs);
		} else
			showErrorDialog(pendingMessage, getActivity().getString(R.string.msg_Timeout));

		showPage(getString(R.string.menu_Regionswechsel));
		((HTDActivity) getActivity()).highlightButton(R.id.btn_Regionen);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Filters the stored summaries locally. A single character matches name prefixes: "b"
		// keeps "Bremen" but not "Hamburg". Longer text matches anywhere: "bu" keeps "Hamburg".
		// Empty text matches every name.
		String filterText = s.toString().trim();

		int activeKvp = GlobalUtils.getPrefs(getActivity()).getInt("ACTIVE_KVP", -1);

		items.clear();

		// Hole alle verfuegbaren Tarife bzw. zur Suche passende Treffer aus der Datenbank
		ArrayList all = new ArrayList();
		all.addAll(HandyTicketDatabase.getInstance(getActivity()).getTarifSummaries(activeKvp));
		Iterator i = all.iterator();
		while (i.hasNext()) {
			Organisation o = (Organisation) i.next();
			String name = o.getName().toLowerCase(locale);
			if (filterText.length() == 1) {
				if (name.startsWith(filterText.toLowerCase(locale))) {
					items.add(o);
				}
			} else {
				if (name.contains(filterText.toLowerCase(locale))) {
					items.add(o);
				}
			}
		}

		// When nothing matches, filtering becomes false, and buildList then reloads and shows the
		// full list.
		filtering = (items.size() > 0);

		refreshList(filterText);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onClick(View v) {
		// The filter stays null when no request should be sent.
		String filter = null;
		if (v == localizeButton) {
			if (((HTDActivity) getActivity()).isLocationAvailable()) {
				Location location = ((HTDActivity) getActivity()).getLastLocation();
				if (location != null) {
					filter = "<gps>" + "<longitude>" + location.getLongitude() + "</longitude>" + "<latitude>" + location.getLatitude() + "</latitude>" + "</gps>";
				} else {
					// Without a location fix, an empty filter is sent.
					filter = "";
				}
				// Clearing the field runs afterTextChanged, which overwrites filtering, so
				// filtering is set to true only after this call.
				filterEdit.setText("");
				filtering = true;
			} else
				showErrorDialog(getString(R.string.err_no_loc), "GPS nicht verf\u00fcgbar");
		} else if (v == searchButton) {
			// am Server mit Wildcard suchen
			filter = "<search>" + (filterEdit.getText().toString().length() > 0 ? XmlUtil.escape(filterEdit.getText().toString()) : "*") + "</search>";
			filtering = true;
		}

		// The server answer comes back through onDataAvailable with the target
		// generic.ListOrganisationProzess.
		if (filter != null)
			AsyncRequestLauncher.startRequest(this, getActivity(), "generic.ListOrganisationProzess", filter, "listOrganisations", null, null, true, false, true,
					false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu_update, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.frag_list_filter, container, false);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Object o = items.get(position);

		if (o instanceof Organisation) {
			selectRegion((Organisation) o);

			// Clearing the text runs afterTextChanged, which refills items with every stored
			// summary; filtering is set back to false afterwards.
			filterEdit.setText("");
			filtering = false;
		} else if (o instanceof OrganisationListEntry)

			openSubList((OrganisationListEntry) o);
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		// The menu depends on the organisation. A downloaded, currently selected one offers update
		// and list refresh. Another downloaded one adds select and delete. One that is not
		// downloaded offers select and list refresh. Returning true consumes the long click,
		// including on group entries.
		Object o = items.get(position);

		if (o instanceof Organisation) {
			selectedOrganisation = (Organisation) o;

			int actionNameResIds[];
			int actionResIds[];
			if (selectedOrganisation.isDownloaded()) {

				if (selectedOrganisation.getKvpId() == DownloadSettings.kvpId) {
					actionNameResIds = new int[] { R.string.menu_Aktualisieren, R.string.regliste_aktualisieren };
					actionResIds = new int[] { 0, 0 };
				} else {
					actionNameResIds = new int[] { R.string.polish_command_select, R.string.menu_Aktualisieren, R.string.polish_command_delete,
							R.string.regliste_aktualisieren };
					actionResIds = new int[] { 0, 0, 0, 0 };
				}

			} else {
				actionNameResIds = new int[] { R.string.polish_command_select, R.string.regliste_aktualisieren };
				actionResIds = new int[] { 0, 0, 0 };
			}

			optionsDialog = HtdDialog.showIndexedContextMenu(getActivity(), actionNameResIds, actionResIds, "", this);
			optionsDialog.show();
		}

		return true;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Any key released in the filter field counts as handled, but only Enter starts a server
		// search.
		boolean handled = false;

		if (view == filterEdit) {

			String filterText = StringUtils.normalize(filterEdit.getText().toString());

			if (event.getAction() == KeyEvent.ACTION_UP) {

				if (keyCode == KeyEvent.KEYCODE_ENTER) {

					// An empty field searches with the wildcard "*", and the text is XML-escaped
					// before being placed in the search element.
					String filter = filterEdit.getText().toString().length() > 0 ? filterEdit.getText().toString() : "*";
					filtering = true;

					AsyncRequestLauncher.startRequest(this, getActivity(), "generic.ListOrganisationProzess", "<search>" + XmlUtil.escape(filter) + "</search>",
							"listOrganisations", null, null, true, false, true, false);
				}

				handled = true;
			}

		}
		return handled;
	}

	@Override
	public void onContextItemSelected(Dialog dialog, int alertResId, int selectionResId, String customString) {
		if (dialog == optionsDialog) {
			if (selectionResId == R.string.polish_command_delete) {

				HandyTicketDatabase.getInstance(getActivity()).deleteTarif(selectedOrganisation.getKvpId());
				refreshList("");

			} else if (selectionResId == R.string.polish_command_select) {
				selectRegion(selectedOrganisation);

			} else if (selectionResId == R.string.menu_Aktualisieren) {
				downloadKvpData(selectedOrganisation.getKvpId());

			} else if (selectionResId == R.string.regliste_aktualisieren) {

				filterEdit.setText("");
				filtering = false;

				// A null filter requests the full organisation list; filtering is false, so
				// buildList will use the database contents.
				AsyncRequestLauncher.startRequest(this, getActivity(), "generic.ListOrganisationProzess", null, "listOrganisations", null, null, true, false, true,
						false);
			}

			optionsDialog.dismiss();
			selectedOrganisation = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class gets the item first; only an unhandled update-list item is processed
		// here.
		boolean handled = super.onOptionsItemSelected(item);

		if (handled == false) {

			handled = true;
			if (item.getItemId() == R.id.menu_item_UpdateList) {

				filterEdit.setText("");
				filtering = false;

				// Stored summaries that were never downloaded are deleted before the fresh list is
				// requested, so until the answer arrives only downloaded regions remain.
				HandyTicketDatabase.getInstance(getActivity()).deleteNotLoadedTarife();
				AsyncRequestLauncher.startRequest(this, getActivity(), "generic.ListOrganisationProzess", null, "listOrganisations", null, null, true, false,
						true, false);
			} else
				handled = false;
		}

		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();

		int activeKvp = GlobalUtils.getPrefs(getActivity()).getInt("ACTIVE_KVP", -1);

		// Hole alle verfuegbaren Tarife bzw. zur Suche passende Treffer aus der Datenbank
		items.clear();
		items.addAll(HandyTicketDatabase.getInstance(getActivity()).getTarifSummaries(activeKvp));

		if (items.size() == 0)
			AsyncRequestLauncher.startRequest(this, getActivity(), "generic.ListOrganisationProzess", null, "listOrganisations", null, null, true, false, true,
					false);

		showPage(getString(R.string.menu_Regionswechsel));
		bindViews();

		refreshList(filterEdit.getText().toString());
	}

	@Override
	public void onStart() {
		super.onStart();
		bindViews();
	}
}

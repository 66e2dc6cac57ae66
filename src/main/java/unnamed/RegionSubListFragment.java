/*
 * Shows the members of one organisation group opened from RegionListFragment and lets the user
 * select, update or delete them. onStart copies the group from the fragment arguments into items
 * and takes its name as the page title; onResume then binds items to the list through setupList.
 * Selection, downloads and the long-click menu work as in the main list, but list-wide refresh and
 * deletion open a new RegionListFragment. The entries are not regrouped or sorted here and keep
 * the group's order.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Vector;

public class RegionSubListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DataListener,
		DialogListener {

	private ListView listView = null;
	private ArrayList items = new ArrayList();
	private Organisation selectedOrganisation = null;
	private HtdDialog optionsDialog = null;
	/**
	 * Group name taken in onStart and used as the page title wherever this list is shown.
	 */
	private String regionName = "";

	@Override
	protected String getLogTag() {
		return "RegionswahlSub";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.frag_list_filter, container, false);
	}

	/**
	 * Starts the same downloads as the main list: tariffs, a density-sized logo, a full-display
	 * template and, when the downloadStyling meta flag is set, style info.
	 */
	private void downloadKvpData(int kvp) {
		AsyncRequestLauncher.startRequest(this, getActivity(), "generic.DownloadProzess", "<downloadTarife kvpId=\"" + kvp + "\"/>", null, null, null, true, false,
				true, false);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int w, h;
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
	 * Works like the main list's selection. The differences are that it rebinds the current items
	 * instead of regrouping, keeps the group name as title, trims the back stack under the tag
	 * RegionswahlSub, and highlights the buy button.
	 */
	private void selectRegion(Organisation org) {

		DownloadSettings.kvpId = org.getKvpId();

		if (org.isDownloaded()) {
			FragmentRouter.setDataManager(FareConfig.getInstance(getActivity()));
			FragmentRouter.getDataManager(getActivity()).setConfigUrl(org.getConfigUrl());
			GlobalUtils.saveActiveKvp(getActivity(), org.getKvpId());

			setupList();
			showPage(regionName);
			cleanupBackstack("RegionswahlSub", false);
		} else

			downloadKvpData(DownloadSettings.kvpId);

		ThemeUtils.reloadSettings(getActivity());

		((HTDActivity) getActivity()).refreshDrawer();
		((HTDActivity) getActivity()).highlightButton(R.id.btn_Kaufen);
		JourneySearch.reset();
	}

	/**
	 * Binds items as they are, so after items changes this has to run again for the list to show
	 * the change.
	 */
	private void setupList() {
		Log.i("RegionswahlSub", "finalizeList");

		listView = (ListView) findView(R.id.main_listview);

		MenuAdapter adapter = new MenuAdapter(getActivity(), items, R.layout.menu_row);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	public void onDataAvailable(String target) {
		Log.i("RegionswahlSub", "onDataAvailable(" + target + ")");

		String pendingMessage = ProcessDataHandler.takePendingMessage();
		if (pendingMessage.length() == 0) {
			if (target.compareTo("generic.ListOrganisationProzess") == 0) {
				Vector tmpOrgs = ProcessDataHandler.getOrganisations();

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

			} else
				((HTDActivity) getActivity()).refreshDrawer();

			setupList();

		} else
			showErrorDialog(pendingMessage, getActivity().getString(R.string.msg_Timeout));

		showPage(regionName);
		((HTDActivity) getActivity()).highlightButton(R.id.btn_Regionen);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu_update, menu);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		selectRegion((Organisation) items.get(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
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
	public void onContextItemSelected(Dialog dialog, int alertResId, int selectionResId, String customString) {
		if (dialog == optionsDialog) {
			if (selectionResId == R.string.polish_command_delete) {

				HandyTicketDatabase.getInstance(getActivity()).deleteTarif(selectedOrganisation.getKvpId());
				setupList();
				showFragment(new RegionListFragment());

			} else if (selectionResId == R.string.polish_command_select) {
				selectRegion(selectedOrganisation);
			} else if (selectionResId == R.string.menu_Aktualisieren) {
				downloadKvpData(selectedOrganisation.getKvpId());
			} else if (selectionResId == R.string.regliste_aktualisieren) {

				showFragment(new RegionListFragment());
			}

			optionsDialog.dismiss();
			selectedOrganisation = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = super.onOptionsItemSelected(item);
		
		if (handled == false)
			if (item.getItemId() == R.id.menu_item_UpdateList) {
				handled = true;
				showFragment(new RegionListFragment());
			}

		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();

		showPage(regionName);
		setupList();
	}

	@Override
	public void onStart() {

		// The fragment must be created with the group under keyOrgListEntryContainer, as
		// openSubList does; getArguments returns null otherwise and the cast chain fails.
		super.onStart();
		
		// verstecke Locate-Toolbar (diese macht nur Sinn fuer die Hauptregionsliste)
		findView(R.id.locate_tablelayout).setVisibility(View.GONE);

		Bundle b = getArguments();
		OrganisationListEntry olc = (OrganisationListEntry) b.getSerializable("keyOrgListEntryContainer");
		regionName = olc.getName(); // der Name der Liste bleibt bei jedem Refresh konstant

		// onStart runs again each time the fragment restarts, so items is cleared before the
		// members are added.
		items.clear();
		items.addAll(olc.getOrganisations());
	}

}

/*
 * Shows the product list from the fare configuration, optionally topped by a row that starts a
 * location-based topseller search. Tapping a product resets the shared ticket selection from that
 * item's parameter path and filters, then opens the next fragment with the remaining path ids and
 * the serialized query. Tapping the header row checks location and sends a GIS query through
 * AsyncRequestTask, and onDataAvailable filters the topsellers against the returned areas. On
 * resume the stored configuration version is compared with the current one; a mismatch deletes the
 * stored tariff and starts a switch through DownloadController instead of building the list.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopsellerListFragment extends BaseFragment implements AdapterView.OnItemClickListener, DataListener,
		NavigationListener {

	private ListView listView = null;
	private List items = null;
	private List topsellers = null;
	/**
	 * Read from app metadata in onCreate; the header row appears only when this is true and
	 * topsellers exist.
	 */
	private boolean showTopsellerEnabled = false;

	/**
	 * True when row 0 is the topseller header, which makes list positions one ahead of indices
	 * into items.
	 */
	private boolean hasHeaderRow = false;

	private ArrayList rows = new ArrayList();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The list lives in the view from onCreateView, so it is looked up here; buildAdapter in
		// onResume needs it set.
		listView = (ListView) findView(R.id.main_listview);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showTopsellerEnabled = new MetaDataReader(getActivity()).getBooleanMeta("showTopseller");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		super.onCreateView(inflater, parent, savedInstanceState);

		View view = inflater.inflate(R.layout.frag_list, parent, false);
		return view;
	}

	@Override
	public void onItemClick(AdapterView parent, final View view, int position, long id) {
		Log.i("ProduktAuswahl", "position: " + position);

		// Row 0 is the header only when one was added, so without a header position 0 is an
		// ordinary product.
		if (hasHeaderRow && position == 0) {
			checkGpsAndLoad();
			return;
		}

		// Example: with the header, position 3 maps to items index 2.
		int tempPosition = position;
		if (hasHeaderRow) {
			tempPosition--;
		}

		final Screen2Item item = (Screen2Item) items.get(tempPosition);

		final int[] itemPath = item.getNextParams();

		// A fresh TicketParams replaces the shared selection, so nothing from an earlier pick
		// carries over.
		FragmentRouter.setTicketSelection(new TicketParams());
		TicketParams ticketSelection = FragmentRouter.getTicketSelection();
		ticketSelection.setParamIds(itemPath);
		ticketSelection.setAgbType(item.getAcceptAgbType());
		// Copies filter slots 0 through 5, so each item's filter array must hold at least six
		// entries.
		for (int i = 0; i <= 5; i++) {
			ticketSelection.filterParam(i, item.getFilter()[i]);
		}

		// Needs a path of at least one id. When the first id is already active it is dropped, so
		// path {4,7,9} gives {7,9}; otherwise the whole path is passed on.
		int[] nextParams = new int[itemPath.length - 1];

		if (ticketSelection.isParamActive(itemPath[0])) {
			for (int i = 0; i < itemPath.length - 1; i++) {
				nextParams[i] = itemPath[i + 1];
			}
		} else {
			nextParams = itemPath;
		}

		Bundle bundle = new Bundle();
		bundle.putIntArray("nextParams", nextParams);
		// The input fragments shown here read "currTicket" from their arguments and load it back
		// into the shared selection.
		bundle.putString("currTicket", FragmentRouter.getTicketSelection().buildFullQuery());

		Fragment fragment = FragmentFactory.resolveFragment(bundle, null);
		showFragment(fragment);

		FareConfig config = FragmentRouter.getDataManager(getActivity());
		showMessageAt(config, item.getMessageId());

	}

	/**
	 * A dialog appears only for a non-empty text, and its flag key is "msg" plus the id, so id 12
	 * gives "msg12".
	 */
	private void showMessageAt(FareConfig config, int mxEntry) {
		String msg = config.getMessageText(mxEntry);
		if (StringUtils.isNotEmpty(msg)) {
			showInfoDialogWithFlag(msg, "msg" + mxEntry);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		int[] tvers = GlobalUtils.getTariffVersion(getActivity());

		// The list is built directly when the first part is below 5, or is 5 with a second part of
		// at most 4; for example 5.4 goes straight through, while 5.5 or 6.0 run the version
		// checks.
		if (tvers[0] <= 5 && (tvers[0] != 5 || tvers[1] <= 4)) {
			buildAdapter();
		} else {
			SharedPreferences prefs = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
			String cVersion = prefs.getString("ACTIVE_TM_VERSION", "");
			int cKvp = prefs.getInt("ACTIVE_KVP", -1);

			FareConfig config = FareConfig.getInstance(getActivity());
			// With no stored version yet, the current one is recorded and the list is built
			// normally.
			if (cVersion == "") {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("ACTIVE_TM_VERSION", config.getConfigVersion());
				edit.commit();
				buildAdapter();
			} else {
				if (config.getConfigVersion().compareTo(cVersion) != 0) {
					boolean need = false;
					try {
						// Each version string must have three dot-separated numeric parts for the
						// favourite check to run.
						String[] ver1 = cVersion.split("\\.");
						int[] version1 = new int[] { Integer.parseInt(ver1[0]), Integer.parseInt(ver1[1]),
								Integer.parseInt(ver1[2]) };

						String[] ver2 = config.getConfigVersion().split("\\.");
						int[] version2 = new int[] { Integer.parseInt(ver2[0]), Integer.parseInt(ver2[1]),
								Integer.parseInt(ver2[2]) };

						// Favourites are removed when the stored major is higher, or the majors
						// match and the stored minor is higher: stored 2.3.0 against 2.1.5
						// qualifies.
						need = version1[0] > version2[0] ? true : false;
						if (!need && version2[0] == version1[0] && version1[1] > version2[1]) {
							need = true;
						}
						if (need) {
							HandyTicketDatabase.getInstance(getActivity()).deleteFavorits(cKvp);
							HandyTicketDatabase.getInstance(getActivity()).insertMitteilung(
									new Message(getString(R.string.title_Tarifupdate), getString(R.string.msg_del_fav_on_update),
											false));
						}
					} catch (Exception e) {
					}
					// Runs on every mismatch, whether or not favourites were removed, and the list
					// is not built on this path.
					HandyTicketDatabase.getInstance(getActivity()).deleteTarif(cKvp);
					DownloadController downloadContr = new DownloadController(getActivity(), getActivity(), this);
					downloadContr.switchToOrg(cKvp);
				} else {
					buildAdapter();
				}
			}
		}
	}

	private void buildAdapter() {
		// Rows are rebuilt first so they match items and hasHeaderRow; each row's "title" and
		// "icon" values fill txt_title and img_user in menu_row.
		buildRows();
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), rows, R.layout.menu_row, new String[] { "title", "icon" },
				new int[] { R.id.txt_title, R.id.img_user });
		listView.setAdapter(adapter);
		showPage(FareConfig.getInstance(getActivity()).getConfigName());
		HtdDialog.showInfoOnceDialog(getActivity());
	}

	@Override
	protected String getLogTag() {
		return "ProduktAuswahl";
	}

	protected void buildRows() {
		// Builds a fresh list each time; hasHeaderRow is reset here and set to true only when
		// the header row is added.
		rows = new ArrayList();
		hasHeaderRow = false;

		FareConfig config = FragmentRouter.getDataManager(getActivity());
		items = config.getScreen2Items();
		topsellers = config.getTopSellers();

		if (topsellers != null && topsellers.size() > 0 && showTopsellerEnabled) {
			HashMap row = new HashMap();
			row.put("icon", new Integer(R.drawable.ic_eintrag));
			row.put("title", getString(R.string.lbl_Topseller));
			rows.add(row);
			hasHeaderRow = true;
		}

		for (Screen2Item item : (List<Screen2Item>) items) {
			HashMap row = new HashMap();
			row.put("icon", new Integer(R.drawable.ic_eintrag));
			row.put("title", item.getTitle());
			rows.add(row);
		}
	}

	@Override
	public void onDataAvailable(String serviceName) {
		Log.i("ProduktAuswahl", "onDataAvailable(" + serviceName + ")");

		// A pending error is shown first, whatever service answered.
		String tmErrorText = ProcessDataHandler.takePendingMessage();

		if (StringUtils.isNotEmpty(tmErrorText)) {
			showErrorDialog(tmErrorText, getActivity().getString(R.string.msg_Timeout));
		}
		// Only the reply to loadTopsellers' request is handled, and it relies on topsellers having
		// been set by buildRows.
		if (serviceName.equals("generic.GisServiceProcess")) {
			List gisObjects = ProcessDataHandler.getAreas();
			List results = new ArrayList();

			for (TopSellerEntry entry : (List<TopSellerEntry>) topsellers) {

				for (GisObject area : (List<GisObject>) gisObjects) {

					// An entry matches when filter slot 1 equals the area and slot 5 equals the
					// qualifier; the id check adds an entry matching several areas only once.
					if (entry.getFilter()[1] == area.getArea() && entry.getFilter()[5] == area.getQual()) {
						boolean insert = true;
						for (TopSellerEntry topseller : (List<TopSellerEntry>) results) {
							if (entry.getId() == topseller.getId()) {
								insert = false;
								break;
							}
						}
						if (results.size() == 0 || insert) {
							results.add(entry);
						}
					}
				}
			}

			if (results.size() > 0) {
				TopsellerFragment frag = new TopsellerFragment(results);
				showFragment(frag);
			} else {
				showInfoMessage("Es sind leider keine Topseller an deinem Standort verf\u00fcgbar.", false);
			}
		}
	}

	private void checkGpsAndLoad() {

		// The cast requires the hosting activity to be an HTDActivity.
		if (((HTDActivity) getActivity()).isLocationAvailable()) {
			Location loc = ((HTDActivity) getActivity()).getLastLocation();

			if (loc == null) {
				showErrorDialog(getString(R.string.err_no_gps), "GPS Daten nicht verf\u00fcgbar.");

			} else {
				// The waypoint is only logged; the query is built from loc itself.
				Waypoint wp = new Waypoint(loc, JourneySearch.getPvId());
				Log.i("ProduktAuswahl", wp.toString());
				loadTopsellers(loc);
			}
		} else {
			showGpsDisabledDialog();
		}
	}

	private void showGpsDisabledDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The dialog cannot be dismissed by back or outside taps, so one of its two buttons must
		// be chosen.
		builder
				.setMessage(
						"GPS ist deaktiviert. Für die Bestimmung Ihres Standortes wird GPS benötigt. Wollen Sie es aktivieren?")
				.setCancelable(false).setPositiveButton("Einstellungen", new GpsSettingsClickListener(this));

		builder.setNegativeButton("Abbrechen", new CancelClickListener(this)).create().show();
	}

	private void loadTopsellers(Location loc) {
		Log.i("ProduktAuswahl", "call loadTopsellerWithLocation: " + loc);
		Dialog progDlg = HtdDialog.createWorkingDialog(getActivity());

		// The service name passed here is the one onDataAvailable checks for.
		AsyncRequestTask uatask = new AsyncRequestTask(this, progDlg, "generic.GisServiceProcess");
		String sql = buildGisQuery(loc);
		uatask.execute(new String[] { sql, null, null });
	}

	private String buildGisQuery(Location location) {

		// Placeholders are filled from preferences, JourneySearch and the fix; with no stored KVP,
		// kvpId becomes -1.
		String sql = "<gisQueryTopSeller kvpId=\"$KVP$\" pv=\"$PV$\" ver=\"3.0.1\" lat=\"$LATITUDE$\" lon=\"$LONGITUDE$\"></gisQueryTopSeller>"
				.replace("$KVP$", "" + GlobalUtils.getPrefs(getActivity()).getInt("ACTIVE_KVP", -1)).replace(
						"$PV$", "" + JourneySearch.getPvId()).replace("$LATITUDE$", location.getLatitude() + "").replace(
						"$LONGITUDE$", location.getLongitude() + "");

		return sql;
	}

	@Override
	public void onComplete() {
		buildRows();
		buildAdapter();
	}
}

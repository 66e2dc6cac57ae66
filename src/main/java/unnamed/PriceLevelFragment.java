/*
 * Price-level selection screen. When the activity is created it reads the active KVP id from
 * preferences, builds a JourneyQuery from the current ticket selection and fare config, and starts
 * an async request. onDataAvailable turns the routes held by JourneySearch into list rows in the
 * same order, so a row position indexes those routes directly. A tap applies the chosen route to
 * the ticket selection and moves on, or first waits for a tariff download that ends in onComplete.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class PriceLevelFragment extends BaseFragment implements AdapterView.OnItemClickListener, DataListener,
		NavigationListener {

	/**
	 * Route waiting for the tariff download; onComplete reads it, so it must be set by onItemClick
	 * before that download finishes.
	 */
	private TripOption mEntry;
	private ListView listView = null;
	/**
	 * Row maps with "title" and "icon" keys, matching the from-keys given to the SimpleAdapter.
	 */
	protected ArrayList items = new ArrayList();

	/**
	 * Read from the "ACTIVE_KVP" preference, -1 when absent; used as passenger count in the query
	 * and for the tariff download.
	 */
	private int activeKvpId;

	@Override
	protected String getLogTag() {
		return "SelectErmitteln";
	}

	/**
	 * Ticket count comes from config item (0,0) and search type from the item that paramBits[1]
	 * selects; fromId and productGroup are fixed at 4.
	 */
	private JourneyQuery buildQueryParams() {
		TicketProperties fromItem = FareConfig.getInstance(getActivity()).getItem(0, 0);
		TicketProperties ticketItem = FareConfig.getInstance(getActivity()).getItem(1,
				GlobalUtils.log2(FragmentRouter.getTicketSelection().paramBits[1]));
		int count = fromItem.count;

		JourneyQuery r = new JourneyQuery();
		r.setPassengerCount(activeKvpId);
		r.setTicketCount(count);
		r.setSearchType(ticketItem.needsFromTo());
		r.setFromId(4);
		r.setProductGroup(4);
		r.setFromName(FragmentRouter.getTicketSelection().paramTexts[7]);
		r.setToName(FragmentRouter.getTicketSelection().fromHstName);
		r.setDateText(FragmentRouter.getTicketSelection().paramTexts[8]);
		r.setTimeText(FragmentRouter.getTicketSelection().toHstName);
		r.setPageSize(2);
		// The limit is one more than the log2 index of paramBits[1], and is only set when
		// parameter 1 is marked set.
		if (FragmentRouter.getTicketSelection().paramSet[1]) {
			r.setResultLimit(GlobalUtils.log2(FragmentRouter.getTicketSelection().paramBits[1]) + 1);
		}

		return r;
	}

	/**
	 * The working dialog is handed to the task; the request array is the location parameters,
	 * "inf" and null.
	 */
	private void startPriceLevelQuery(JourneyQuery params) {
		Dialog pd = HtdDialog.createWorkingDialog(getActivity());
		// The key passed here is the one onDataAvailable compares against, so both must change
		// together.
		new AsyncRequestTask(this, pd, "generic.PreisstufenAuskunftProzess").execute(new String[] {
				JourneySearch.buildLocationParams(params), "inf", null });
	}

	/**
	 * Builds a new adapter over the current items on each call, so it is called again after data
	 * arrives to show the rows.
	 */
	private void populateList() {
		listView = (ListView) findView(R.id.main_listview);
		listView.setOnItemClickListener(this);
		
		SimpleAdapter listAdapter = new SimpleAdapter(getActivity(), items,
				R.layout.menu_row_2_lines, new String[] { "title", "icon" },
				new int[] { R.id.txt_title, R.id.img_user });

		listView.setAdapter(listAdapter);
		FareConfig config = FareConfig.getInstance(getActivity());

		// The heading is the selection label for the journey-count index and column 1.
		int fahrtAnzahl = GlobalUtils.log2(FragmentRouter.getTicketSelection().paramBits[0]);
		String heading = (config.getSelectionLabel(
				fahrtAnzahl,
				1));
		showPage(heading);
	}

	/**
	 * The query starts here, after activeKvpId is read, because buildQueryParams stores that id in
	 * the query.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = (ListView) findView(R.id.main_listview);
		listView.setOnItemClickListener(this);

		// Uses the private "HTD" preference file, where "ACTIVE_KVP" is kept.
		SharedPreferences sps = getActivity().getSharedPreferences("HTD",
				Context.MODE_PRIVATE);
		activeKvpId = sps.getInt("ACTIVE_KVP", -1);
		
		JourneyQuery qp = buildQueryParams();
		startPriceLevelQuery(qp);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.i("SelectErmitteln", "onCreateView()");
		View v = inflater.inflate(R.layout.frag_list, container, false);
		return v;
	}

	/**
	 * The position indexes JourneySearch.getRoutes() directly; this holds because the rows were
	 * built from that vector in order.
	 */
	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {

		Log.e("SelectErmitteln", ((TripOption) JourneySearch.getRoutes().get(position))
				.getTitle());

		TripOption entry = (TripOption) JourneySearch.getRoutes().get(
				position);
		// When applyTrip reports false the entry is kept and tariffs are fetched; onComplete
		// then applies it again once the download is done.
		if (!FragmentRouter.getTicketSelection().applyRoute(entry.getProduktParameter(), entry.getPv(), entry.getVias(), 2)) {
			mEntry = entry;
			DownloadController updater = new DownloadController(
					this.getActivity(), getActivity(), this);
			updater.downloadTariffs(activeKvpId, entry.getPv());
		} else {
			// Next screen resolved from the current ticket selection without arguments.
			showFragment(FragmentFactory.resolveFragment(null, this));
		}

	}

	/**
	 * Restores a ticket passed as "currTicket" before drawing, so the heading reflects it; with no
	 * arguments the current selection stays.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.v("SelectErmitteln", "onResume");
		
		String selected = null;
		Bundle arguments = getArguments();
		if (arguments != null) {
			selected = arguments.getString("currTicket");
		}
		if (selected != null) {
			FragmentRouter.getTicketSelection().load(selected);
		}

		populateList();
	}

	/**
	 * Only the price-level key is handled; other keys are ignored.
	 */
	@Override
	public void onDataAvailable(String dataSetKey) {
		if (dataSetKey.compareTo("generic.PreisstufenAuskunftProzess") == 0) {
			// The pending message is taken once and the same text is shown in the dialog.
			String pendingMessage = ProcessDataHandler.takePendingMessage();
			if (pendingMessage.length() > 0) {
				showErrorDialog(pendingMessage,
						getString(R.string.err_keine_Ergebnisse));
			} else {
				Log.e("SelectErmitteln", "PSA done!");

				// A fresh list replaces the old rows, so repeated answers do not stack entries.
				items = new ArrayList();

				Vector<TripOption> options = (Vector<TripOption>) JourneySearch.getRoutes();

				for (TripOption c : options) {

					HashMap map = new HashMap();
					map.put("icon", new Integer(R.drawable.ic_eintrag));
					map.put("title", c.getTitle());
					items.add(map);
				}
				populateList();

			}
		}
	}

	/**
	 * Called when the tariff download finishes; it applies the stored route with the same mode 2
	 * as onItemClick and moves on.
	 */
	@Override
	public void onComplete() {
		TicketParams sel = FragmentRouter.getTicketSelection();

		sel.applyRoute(mEntry.getProduktParameter(), mEntry.getPv(), mEntry.getVias(), 2);
		showFragment(FragmentFactory.resolveFragment(null, this));
	}
}

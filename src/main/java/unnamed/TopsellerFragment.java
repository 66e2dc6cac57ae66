/*
 * Lists the top-seller entries given at construction. A tap starts a new ticket selection from the
 * entry's parameter ids and filters, then opens the next screen with the remaining ids and the
 * serialized ticket. On resume, above tariff version 5.4, it compares the stored config version
 * with the current one; on a mismatch it may drop favourites and deletes the tariff data. The list
 * is built when the tariff version is 5.4 or lower or the stored version matches.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopsellerFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private ListView listView = null;
	/**
	 * Copy of the constructor list; row positions match it because buildRows walks it in order.
	 */
	private List sellers = new ArrayList();
	private ArrayList rows = new ArrayList();

	public TopsellerFragment() {
		super();
	}

	public TopsellerFragment(List sellers) {
		super();
		this.sellers.addAll(sellers);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = (ListView) findView(R.id.main_listview);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected String getLogTag() {
		return "TopsellerAuswahl";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_list, container, false);
		return v;
	}

	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {
		TopSellerEntry entry = (TopSellerEntry) sellers.get(position);


		int[] ids = entry.getNextParams();

		// A new TicketParams replaces the router's selection before ids and filters are applied to
		// it.
		FragmentRouter.setTicketSelection(new TicketParams());
		TicketParams sel = FragmentRouter.getTicketSelection();

		sel.setParamIds(ids);

		// Filters 0 to 5 are applied, so getFilter() must hold at least six entries.
		for (int i = 0; i <= 5; i++) {
			sel.filterParam(i, entry.getFilter()[i]);
		}

		// ids must not be empty, since this array is sized ids.length - 1 before ids[0] is read.
		int[] rest = new int[ids.length - 1];

		// An already active first id is dropped: ids {3,5,6} with 3 active give {5,6}; otherwise
		// all ids are passed on.
		if (sel.isParamActive(ids[0])) {
			for (int j = 0; j < ids.length - 1; j++) {
				rest[j] = ids[j + 1];
			}
		} else {
			rest = ids;
		}

		Bundle bundle = new Bundle();
		bundle.putIntArray("nextParams", rest);
		// The zone and price-level screens read "currTicket" to restore this selection.
		bundle.putString("currTicket", FragmentRouter.getTicketSelection().buildFullQuery());
		showFragment(FragmentFactory.resolveFragment(bundle, null));
	}

	private void populateList() {
		buildRows();
		SimpleAdapter listAdapter = new SimpleAdapter(getActivity(), rows,
				R.layout.menu_row, new String[] { "title", "icon" },
				new int[] { R.id.txt_title, R.id.img_user });

		listView.setAdapter(listAdapter);
		FareConfig tm = FareConfig.getInstance(getActivity());
		String heading = tm.getConfigName();
		this.showPage(heading);
	}

	/**
	 * Rebuilds rows from sellers with "title" and "icon" keys for the adapter in populateList.
	 */
	protected void buildRows() {
		rows = new ArrayList();
		for (Object seller : sellers) {
			TopSellerEntry e = (TopSellerEntry) seller;
			HashMap map = new HashMap();
			map.put("icon", new Integer(R.drawable.ic_eintrag));
			map.put("title", e.getTitle());
			rows.add(map);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean reset = false;

		// Checked on the first two numbers: 5.5 and 6.0 pass, while 5.4 and 4.9 go straight to
		// populateList.
		int code[] = GlobalUtils.getTariffVersion(getActivity());

		if ((code[0] > 5) || (code[0] == 5 && code[1] > 4)) {
			SharedPreferences sharedPrefs = GlobalUtils.getPrefs(getActivity());

			String storedVersion = sharedPrefs.getString("ACTIVE_TM_VERSION", "");

			int preferredId = sharedPrefs.getInt("ACTIVE_KVP", -1);

			FareConfig tm = FareConfig.getInstance(getActivity());

			// On first run the current config version is stored and no list is built.
			if (TextUtils.isEmpty(storedVersion)) {
				SharedPreferences.Editor ed = sharedPrefs.edit();
				ed.putString("ACTIVE_TM_VERSION", tm.getConfigVersion());
				ed.commit();
			} else if (!tm.getConfigVersion().equals(storedVersion)) {
				try {
					// Both versions need three dot-separated integers; a parse or index failure is
					// swallowed, skipping the favourites step but not the tariff deletion below.
					String[] components = storedVersion.split("\\.");
					int v1[] = new int[] {
							Integer.parseInt(components[0]),
							Integer.parseInt(components[1]),
							Integer.parseInt(components[2])
					};

					components = tm.getConfigVersion().split("\\.");
					int v2[] = new int[] { Integer.parseInt(components[0]),
							Integer.parseInt(components[1]),
							Integer.parseInt(components[2]) };
					// favourites are dropped when the stored tariff version is newer than the current one
					reset = v1[0] > v2[0];
					// Example: stored 3.2.0 with current 3.1.9 resets; stored 3.1.9 with current
					// 3.2.0 does not; the third number is not compared.
					if (!reset) {
						if (v2[0] == v1[0]) {
							reset = v1[1] > v2[1];
						}
					}

					if (reset) {
						HandyTicketDatabase db = HandyTicketDatabase.getInstance(getActivity());

						db.deleteFavorits(preferredId);

						db.insertMitteilung(new Message(getString(R.string.title_Tarifupdate), getString(R.string.msg_del_fav_on_update), false));

					}
				} catch (Exception ex) {
				}

				// Runs on every version mismatch; this branch builds no list.
				HandyTicketDatabase db = HandyTicketDatabase
						.getInstance(getActivity());

				db.deleteTarif(preferredId);
			} else {
				populateList();
			}
		} else {
			populateList();
		}
	}

}

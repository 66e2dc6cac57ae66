/*
 * Shows the information menu as a list whose rows depend on a function bitmask from FareConfig and
 * on boolean metadata switches, and opens a matching fragment when a row is tapped.
 * onActivityCreated builds menuItems and binds it to the list through a SimpleAdapter. onItemClick
 * later reads the same menuItems by position, so the list and the adapter share one ordering. A
 * tapped row is identified by its displayed title text, not by its position.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class AuskunftMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * Holds one HashMap per row with the keys "icon" (a drawable id) and "title" (resolved text);
	 * buildMenuItems replaces it on each call.
	 */
	private ArrayList menuItems = new ArrayList();

	private void buildMenuItems() {
		MetaDataReader mdr = new MetaDataReader(getActivity());
		this.menuItems = new ArrayList();
		Vector items = new Vector();

		FareConfig f = FareConfig.getInstance(getActivity());
		// Each bit enables one entry: 1 menu_VBA, 2 menu_PSA, 4 menu_HSM, 8 menu_Stoerungen. For
		// example, functions = 5 keeps only the bit-1 and bit-4 entries, and a metadata flag can
		// still hide each of them.
		int functions = f.getFunctions();

		if ((functions & 1) == 1) {
			if (!mdr.getBooleanMeta("dontShowVBA")) {
				items.add(new int[] { R.drawable.ic_verbindungen, R.string.menu_VBA });
			}
		}
		if ((functions & 2) == 2) {
			if (!mdr.getBooleanMeta("dontShowPSA")) {
				items.add(new int[] { R.drawable.ic_preisauskunft, R.string.menu_PSA });
			}
		}
		if ((functions & 4) == 4) {
			if (!mdr.getBooleanMeta("dontShowHSM")) {
				items.add(new int[] { R.drawable.ic_haltestelle, R.string.menu_HSM });
			}
		}
		if ((functions & 8) == 8) {
			if (!mdr.getBooleanMeta("dontShowStM")) {
				items.add(new int[] { R.drawable.ic_stoerung, R.string.menu_Stoerungen });
			}
		}
		// The menu_Linienplaene entry ignores the bitmask and is hidden only by its metadata flag.
		if (!mdr.getBooleanMeta("dontShowLNP")) {
			items.add(new int[] { R.drawable.ic_plan, R.string.menu_Linienplaene });
		}

		// Each int pair is {drawable id, string id}; the string is resolved to text here so that
		// onItemClick can compare plain text.
		for (int i = 0; i < items.size(); i++) {
			HashMap item = new HashMap();
			item.put("icon", ((int[]) items.get(i))[0]);
			item.put("title", getText(((int[]) items.get(i))[1]).toString());
			this.menuItems.add(item);
		}
	}

	@Override
	protected String getLogTag() {
		return "AuskunftMain";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Looked up through the activity, so the frag_list layout inflated in onCreateView must
		// already be attached, which holds once onActivityCreated runs.
		ListView listView = (ListView) getActivity().findViewById(R.id.main_listview);

		this.buildMenuItems();
		// The keys "title" and "icon" map in order onto txt_title and img_user of menu_row.
		listView.setAdapter(new SimpleAdapter(getActivity(), this.menuItems, R.layout.menu_row, new String[] { "title", "icon" }, new int[] {
				R.id.txt_title, R.id.img_user }));
		listView.setOnItemClickListener(this);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Sets the page title as soon as the fragment is attached, before any view exists.
		showPage(getString(R.string.menu_Auskunft));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.frag_list, container, false);
		return rootView;
	}

	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void onItemClick(AdapterView listView, View itemView, int position, long id) {
		// position indexes menuItems directly, which works because the adapter was built from this
		// same list.
		HashMap selected = (HashMap) this.menuItems.get(position);
		BaseFragment f = null;
		String title = (String) selected.get("title");
		// Matching compares text, so if two of these strings resolved to the same text, the
		// earlier branch would win. Each match clears title, so a toast only shows a title that
		// matched nothing.
		if (title.compareTo(this.getText(R.string.menu_VBA).toString()) == 0) {
			f = JourneySearch.getHandler(10);
			title = "";
		} else if (title.compareTo(this.getText(R.string.menu_PSA).toString()) == 0) {
			f = new PsaParamsFragment();
			title = "";
		} else if (title.compareTo(this.getText(R.string.menu_HSM).toString()) == 0) {
			f = new HsmParamsFragment();
			title = "";
		} else if (title.compareTo(this.getText(R.string.menu_Stoerungen).toString()) == 0) {
			f = new StoerungListFragment();
			title = "";
		} else if (title.compareTo(this.getText(R.string.menu_Linienplaene).toString()) == 0) {
			f = new PlanListFragment();
			title = "";
		}

		if (f != null) {
			this.showFragment(f);
		} else {
			// Shows the unmatched title as a short toast.
			Toast.makeText(getActivity(), title, Toast.LENGTH_SHORT).show();
		}
	}

}

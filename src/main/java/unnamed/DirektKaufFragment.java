/*
 * Offers a fixed list of two payment choices and reacts to taps by position. onCreateView adds the
 * rows in a set order, and onItemClick relies on that order. Position 0 shows a notice, and
 * position 1 hands the credit-card string id to the host activity.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DirektKaufFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	@Override
	protected String getLogTag() {
		return "DirektKaufAuswahl";
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.frag_list, container, false);

		ArrayList items = new ArrayList();
		HashMap item = new HashMap();
		item.put("icon", R.drawable.ic_eintrag);
		item.put("title", getResources().getString(R.string.pay_mobile)); // index 0
		items.add(item);

		item = new HashMap();
		item.put("icon", R.drawable.ic_eintrag);
		item.put("title", getResources().getString(R.string.pay_credicard_3d)); // index 1
		items.add(item);

		// Found in rootView rather than through the activity, because the view is not attached yet
		// at this point.
		ListView listView = (ListView) rootView.findViewById(R.id.main_listview);
		listView.setAdapter(new SimpleAdapter(getActivity(), items, R.layout.menu_row, new String[] { "title", "icon" }, new int[] { R.id.txt_title,
				R.id.img_user }));
		listView.setOnItemClickListener(this);
		return rootView;
	}

	public void onItemClick(AdapterView listView , View item, int position, long id) {
		// Positions follow the order the rows were added above; any other position does nothing.
		switch(position) {
		case 0 :
			Toast.makeText(getActivity(), "not yet implemented", Toast.LENGTH_LONG).show();
			break;
		// The host activity must be an HTDActivity, or the cast throws ClassCastException. It
		// receives the same resource id that supplied the row title.
		case 1:
			((HTDActivity)getActivity()).handleButtonClick(R.string.pay_credicard_3d);
			break;
		}
	}
}

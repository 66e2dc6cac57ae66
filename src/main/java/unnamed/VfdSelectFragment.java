/*
 * Month selection: loadItems lists month names from the current month onwards, wrapping round the
 * year, and keeps the first two. A tap writes the chosen name into ticket parameter 6 and moves to
 * the next fragment.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class VfdSelectFragment extends HtdSelectFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Month names in display order; list positions index it directly.
	 */
	private List vfdList;

	public VfdSelectFragment() {
		super(6);
	}

	@Override
	protected String getLogTag() {
		return "SelectVfd";
	}

	@Override
	protected void loadItems(Context ctx) {
		menuItems = new ArrayList();

		Hashtable monate = DateUtil.getMonthNames(ctx);

		Vector liste = new Vector();
		Calendar ezd = Calendar.getInstance();

		// Calendar months count from 0, matching the string keys from "0" used to look the names
		// up.
		int i = ezd.get(Calendar.MONTH);
		int l = i;

		// months from the current one onwards, then the ones before it
		for (; i < monate.size(); i++) {
			String mon = (String) monate.get("" + i);
			liste.addElement(mon);
		}

		for (i = 0; i < l; i++) {
			String mon = (String) monate.get("" + i);
			liste.addElement(mon);
		}

		// Truncates to two entries: in December, month 11, with twelve names the list is December
		// then January.
		liste.setSize(2);

		this.vfdList = liste;

		for (Object aVfdList : vfdList) {
			HashMap map = new HashMap();
			String vfd = (String) aVfdList;
			map.put("icon", new Integer(R.drawable.ic_eintrag));
			map.put("title", vfd);
			menuItems.add(map);
		}
	}

	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {

		String string = (String) vfdList.get(position);

		FragmentRouter.getTicketSelection().setParam(6,
				string);

		showFragment(FragmentFactory.resolveFragment(null, this));
	}

}

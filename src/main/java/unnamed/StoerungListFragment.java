/*
 * Lists service disruption messages for the active kvp id and opens one when tapped.
 * onActivityCreated requests a download of current messages and shows the stored ones at once;
 * when the download answer arrives, onDataAvailable rebuilds the rows from the database. Each row
 * is a map holding the formatted time, the text and the message object, so onItemClick gets the
 * message back by position. When there are no messages, a placeholder from the base class is shown
 * and taps are ignored.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class StoerungListFragment extends BaseFragment implements AdapterView.OnItemClickListener, DataListener {

	/**
	 * Replaced on each load; its positions match the message adapter, so onItemClick indexes it
	 * directly.
	 */
	ArrayList rows = new ArrayList();

	ListView listView = null;

	@Override
	protected String getLogTag() {
		return "StoerungsMeldungen";
	}

	/**
	 * Builds a new list instead of clearing the old one; an adapter already set keeps the previous
	 * list until refreshList sets a new adapter.
	 */
	private void loadRows() {

		rows = new ArrayList();

		int activeKvp = GlobalUtils.getPrefs(getActivity()).getInt("ACTIVE_KVP", -1);

		Collection meldungen = HandyTicketDatabase.getInstance(getActivity()).getStoerungen(activeKvp);
		Iterator i = meldungen.iterator();
		while (i.hasNext()) {
			ServiceMessage o = (ServiceMessage) i.next();

			String time = DateUtil.formatDateTime(o.getTime());
			HashMap h = new HashMap();
			h.put("datetime", time);
			h.put("text", o.getName());
			h.put("stoer_obj", o);
			rows.add(h);
		}
	}

	private void refreshList() {
		loadRows();

		// wenn keine Stoermeldungen:
		if (rows.size() == 0) {

			// The placeholder uses the base class entries and clears the click listener, so the rows
			// index is never read with an empty list.
			addNoEntriesPlaceholder();
			listView.setOnItemClickListener(null);
			initialized = true;

			SimpleAdapter adapter = new SimpleAdapter(getActivity(), entries, R.layout.menu_row, new String[] { "title", "icon" }, new int[] { R.id.txt_title,
					R.id.img_user });
			listView.setAdapter(adapter);
		} else {

			SimpleAdapter adapter = new SimpleAdapter(getActivity(), rows, R.layout.stoermeld_listitem, new String[] { "datetime", "text" }, new int[] {
					R.id.text1, R.id.text_stoermeld });
			initialized = false;
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(this);
		}
	}

	@Override
	public void onDataAvailable(String target) {
		// The answer may arrive after the fragment has left its activity; a rebuild needs the
		// activity for the database and adapter, so it is skipped then. On error, the message
		// serves as both text and title.
		String pendingMessage = ProcessDataHandler.takePendingMessage();
		if (pendingMessage.length() == 0) {

			if (getActivity() != null) {
				refreshList();
			}
		} else {
			super.showErrorDialog(pendingMessage, pendingMessage);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		int activeKvp = GlobalUtils.getPrefs(getActivity()).getInt("ACTIVE_KVP", -1);

		// Immediate is true only when the database has no stored messages for the active kvp id.
		boolean immediate = HandyTicketDatabase.getInstance(getActivity()).getStoerungen(activeKvp).size() == 0;

		AsyncRequestLauncher.startRequest(this, getActivity(), "generic.DownloadProzess", "<downloadStoerungsmeldung kvpId=\"" + activeKvp + "\"/>", null, null,
				null, immediate, false, true, false);

		refreshList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_list, container, false);

		// The list view is found here, before onActivityCreated calls refreshList, which needs it.
		listView = (ListView) v.findViewById(R.id.main_listview);

		return v;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		HashMap h = (HashMap) rows.get(position);
		ServiceMessage m = (ServiceMessage) h.get("stoer_obj");
		
		// A message with a title but neither a URL nor HTML is shown as plain text; all others open
		// in the web fragment.
		if (StringUtils.isEmpty(m.getName())==false && StringUtils.isEmpty(m.getOperator()) && StringUtils.isEmpty(m.getDestination())) {
			showInfoMessage(m.getName(), false);
		} else {
			StoerungsMeldungWebFragment f = new StoerungsMeldungWebFragment(m);
			f.setTitle(getResources().getString(R.string.lbl_Stoerungsmeldung));
			showFragment(f);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		showPage(getString(R.string.menu_Stoerungen));
	}

}

/*
 * Shows the connections found for the current journey search and lets the user act on them, with
 * all search state kept in the static JourneySearch. onResume either starts a request through
 * loadResults or, when connections already exist, calls onDataAvailable directly. onDataAvailable
 * turns the connections into adapter maps in buildResultItems and then binds them in bindViews.
 * Tapping a row stores its index and opens the detail screen. The options menu either re-runs the
 * search around the first or last connection or returns to the search form with start and
 * destination changed.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class VbaOverviewFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DataListener, DialogListener {

	private static final String LTAG = "VBAOverview";
	
	/** Search results */
	private ArrayList searchResults = new ArrayList();
	
	/** Results list view */
	private ListView resultList = null;
	
	/** Dialog displayed for p-menu */
	private HtdDialog optionsDialog = null;
	
	/** Favorites button */
	private ImageButton favoriteButton = null;
	
	private void bindViews() {
		// This runs after every successful result, so a new SimpleAdapter is built each time over
		// the list that buildResultItems just assigned, because an older adapter would still hold
		// the replaced list. favoriteButton must already be set by onCreateView.
		resultList = (ListView) findView(R.id.lv_vba_result);
		SimpleAdapter notesAdapter = new SimpleAdapter(getActivity(), searchResults, R.layout.vbaverbindung_listitem, new String[] { "title", "title2", "icon", "i0", "i1", "i2", "i3", "live" }, new int[] { R.id.text1, R.id.text1a, R.id.imageView1, R.id.imgFZ1, R.id.imgFZ2, R.id.imgFZ3, R.id.imgFZ4, R.id.imgLive });
		resultList.setAdapter(notesAdapter);
		resultList.setOnItemClickListener(this);
		
		findView(R.id.start_ziel).setOnClickListener(this);
		findView(R.id.btn_vba_options).setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
	}
	
	/**
	 * Generate search results
	 */
	private void loadResults() {
		Dialog workingDialog = HtdDialog.createWorkingDialog(getActivity());
		// The request code passed here is the one onResume later replays into onDataAvailable
		// when connections are already present.
		AsyncRequestTask task = new AsyncRequestTask(this, workingDialog, "generic.AuskunftProzess");
		String prefs = JourneySearch.buildPreferencesQuery(getActivity());
		String requestStr = JourneySearch.buildRequest(prefs);
		task.execute(new String[]{requestStr, "inf", null});
	}
	
	/**
	 * Build list items from connections, on success of data request
	 */
	private void buildResultItems() {
		searchResults = new ArrayList();
		for (Connection conn: (Vector<Connection>) JourneySearch.getConnections()) {
			HashMap item = new HashMap();
			// A title may hold two parts split by '|': "A | B" gives title "A" and title2 "B".
			// Without a separator only title is put.
			String[] title = conn.getTitle().split("\\|");
			item.put("title", title[0].trim());
			if (title.length > 1) {
				item.put("title2", title[1].trim());
			}
			
			Vector<TripSegment> segs = conn.getSegments();
			// The set keeps each transport icon once, so three bus segments and one train segment
			// yield two icons. Segments with type code 0 add none, and the set's iteration order
			// decides which slot each icon fills.
			HashSet<Object> fzIcons = new HashSet<Object>();
			for (TripSegment segment: segs) {
				if (segment.getTransport().getTypeCode() != 0) {
					fzIcons.add(segment.getTransport().getSmallTypeIconRes());
				}
			}
			// All four slots first get the placeholder drawable, so slots the loop below does not
			// reach still have a value. The icons then overwrite slots from i0 upward.
			for (int i = 0; i < 4; i++) {
				item.put("i" + i, R.drawable.sfz_typ_00);
			}
			int fzNo = 0;
			for (Object icon: fzIcons) {
				item.put("i" + fzNo, icon);
				fzNo++;
			}
			item.put("icon", R.drawable.ic_verbindungen);
			// The live marker is shown when either the first or the last segment has target times.
			// firstElement and lastElement need at least one segment.
			if (segs.firstElement().hasTargetTimes() || segs.lastElement().hasTargetTimes()) {
				item.put("live", R.drawable.live);
			} else {
				item.put("live", R.drawable.leer);
			}
			
			searchResults.add(item);
		}
	}
	
	/**
	 * Open detail view
	 */
	private void openDetails() {
		// The detail screen always receives the first VBA configuration. The connection to show
		// comes from the index that onItemClick stored just before.
		VbaConfig cfg = FareConfig.getInstance(FragmentRouter.getContext()).getVbaItems()[0];
		VbaVerbindungFragment fragment = new VbaVerbindungFragment();
		Bundle b = new Bundle();
		b.putSerializable("keyVbaConfig", cfg);
		fragment.setArguments(b);
		super.showFragment(fragment);
	}
	
	/** {@inheritDoc} */
	@Override
	protected String getLogTag() {
		return LTAG;
	}

	/** {@inheritDoc} */
	@Override
	public void onContextItemSelected(Dialog dialog, int code, int buttonId, String key) {
		// The change-search choice, and any id not matched below, keeps displayForm true, so the
		// dialog closes and the fragment from getHandler(10) is shown. Only earlier and later stay
		// on this screen and start a new request.
		boolean displayForm = true;
		if (buttonId != R.string.polish_command_ausk_aendern) {
			if (buttonId == R.string.label_earlier) {
				// Earlier uses the first connection's earlier departure as the new search time,
				// and later uses the last connection's later departure. Both read by position,
				// which is why the menu offers them only when connections exist.
				Connection earliestConn = (Connection) JourneySearch.getConnections().elementAt(0);
				JourneySearch.setDateTime(earliestConn.getEarlierDeparture());
				loadResults();
				displayForm = false;
			} else if (buttonId == R.string.label_later) {
				Connection lastConn = (Connection) JourneySearch.getConnections().elementAt(JourneySearch.getConnections().size() - 1);
				JourneySearch.setDateTime(lastConn.getLaterDeparture());
				loadResults();
				displayForm = false;
			} else if (buttonId == R.string.polish_command_ausk_rueck) {
				// For the return trip, start and destination are swapped through a temporary. To
				// continue the trip, the old destination becomes the start and the destination
				// becomes a new empty Waypoint.
				Waypoint oldStart = JourneySearch.getStartPoint();
				JourneySearch.setStart(JourneySearch.getDestPoint());
				JourneySearch.setDestination(oldStart);
			} else if (buttonId == R.string.polish_command_ausk_weiter) {
				JourneySearch.setStart(JourneySearch.getDestPoint());
				JourneySearch.setDestination(new Waypoint());
			}
		}
		dialog.dismiss();
		if (displayForm) {
			showFragment(JourneySearch.getHandler(10));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onDataAvailable(String requestCode) {
		// With no connections, the pending text is consumed and shown in the error dialog.
		// VbaParamsFragment sets that text to the configured default hint when it loads a history
		// entry.
		if (JourneySearch.getConnections().size() == 0) {
			showErrorDialog(JourneySearch.consumePendingText(), getString(R.string.err_keine_Ergebnisse));
		} else {
			buildResultItems();
			bindViews();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
	}
	
	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		// A null profile does nothing, not even a toast. If storeFavorit returns false, the
		// "already saved" message stays and only a new store turns the star yellow.
		if (v.getId() == favoriteButton.getId()) {
			ProfileRecord profile = JourneySearch.buildFavorite();
			if (profile != null) {
				int msgId = R.string.msg_VBAFavoritBereitsGespeichert;
				HandyTicketDatabase db = HandyTicketDatabase.getInstance(getActivity());
				if (db.storeFavorit(profile)) {
					msgId = R.string.msg_VBAFavoritGespeichert;
					favoriteButton.setImageResource(R.drawable.ic_fav_yellow);				
				}
				Toast.makeText(getActivity(), getString(msgId), Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.start_ziel) {
			showFragment(JourneySearch.getHandler(10));
		} else if (v.getId() == R.id.btn_vba_options) {
			// Only the label ids matter to onContextItemSelected, which compares buttonId against
			// them. The command arrays are zero-filled and only sized to match the labels.
			int[] labels = null;
			int[] commands = null;
			if (JourneySearch.getConnections().size() > 0) {
				labels = new int[] { R.string.polish_command_ausk_aendern, R.string.label_earlier, R.string.label_later, R.string.polish_command_ausk_rueck, R.string.polish_command_ausk_weiter };
				commands = new int[5];
			} else {
				labels = new int[] { R.string.polish_command_ausk_aendern, R.string.polish_command_ausk_rueck, R.string.polish_command_ausk_weiter };
				commands = new int[3];
			}
			optionsDialog = HtdDialog.showIndexedContextMenu(getActivity(), labels, commands, "", this);
			optionsDialog.show();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
		mi.inflate(R.menu.main_menu_cfg, menu);
	}
	
	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstState) {
		super.onCreateView(inf, container, savedInstState);
		View v = inf.inflate(R.layout.screen_vba_overview, container, false);
		favoriteButton = (ImageButton) v.findViewById(R.id.btn_als_favorit);
		return v;
	}
	
	/** {@inheritDoc} */
	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id) {
		// The row position matches the connection index, because buildResultItems adds one item
		// per connection in JourneySearch's order.
		JourneySearch.setSelectedIndex(pos);
		openDetails();
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class gets the event first, and the configuration item is handled only when the
		// base class did not consume it.
		boolean result = super.onOptionsItemSelected(item);
		if (!result && item.getItemId() == R.id.menu_item_AppConfig) {
			result = true;
			getHtdActivity().handleButtonClick(R.string.title_app_cfg);
		}
		return result;
	}
	
	/** {@inheritDoc} */	
	@Override
	public void onResume() {
		super.onResume();
		showPage(getString(R.string.menu_VBA));
		
		resultList = (ListView) findView(R.id.lv_vba_result);
		Waypoint start = JourneySearch.getStartPoint();
		Waypoint vbadest = JourneySearch.getDestPoint();
		((TextView) findView(R.id.tv_Start)).setText(start.getDisplayName());
		((TextView) findView(R.id.tv_Ziel)).setText(vbadest.getDisplayName());
		
		// An empty list starts a network request. Otherwise the stored connections are shown at
		// once through onDataAvailable, using the same request code that loadResults passes.
		if (JourneySearch.getConnections().size() == 0) {
			loadResults();
		} else {
			onDataAvailable("generic.AuskunftProzess");
		}

		// Here the star can only be turned yellow when the favorite exists; it is never reset to
		// another image.
		ProfileRecord profile = JourneySearch.buildFavorite();
		if (profile != null) {
			HandyTicketDatabase db = HandyTicketDatabase.getInstance(getActivity());
			if (db.existsFavorit(profile)) {
				favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
			}
		}
	}
	
}

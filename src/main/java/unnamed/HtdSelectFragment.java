/*
 * Base list screen for one ticket parameter. It shows the configuration items whose ids are
 * allowed by the ticket's bit mask for that parameter. On a tap it stores the chosen item's name
 * in the shared ticket selection and asks FragmentFactory.resolveFragment for the following
 * screen. FragmentFactory also calls loadItems and getSingleItem before the screen is shown, and
 * skips the screen when exactly one item remains. items and menuItems are filled together, so list
 * rows line up with item indices.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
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
import java.util.Iterator;
import java.util.List;

public abstract class HtdSelectFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
	private ListView listView = null;
	/**
	 * Items that passed the mask; index i backs row i of the list.
	 */
	private List items = null;
	protected ArrayList menuItems = new ArrayList();
	/**
	 * Index into the ticket's paramBits and paramSet; only the constructor sets it.
	 */
	private int paramType = -1;

	/*
	 * Liste wird abgearbeitet und markierte Elemente werden extrahiert
	 */

	protected void loadItems(Context p_context)
	{
		// Reset so that a repeated call, as from both onActivityCreated and onResume, doesn't
		// append the rows twice.
		menuItems = new ArrayList();
		FareConfig cfgData = FragmentRouter.getDataManager(p_context);
		TicketParams tpTicket = FragmentRouter.getTicketSelection();
		
		items = (List) cfgData.getItems(paramType).clone();
		long paramMask = tpTicket.paramBits[paramType];

		// Elemente markieren
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			TicketProperties htdItem = (TicketProperties) iter.next(); 
			// Item id n is kept when bit n of the mask is set. With mask 0b1010, ids 1 and 3 are
			// kept.
			if (((1L << htdItem.getId()) & paramMask) > 0) {
				HashMap map = new HashMap();
				map.put("icon", new Integer(R.drawable.ic_eintrag));
				map.put("title", htdItem.getName());
				menuItems.add(map);
			}
			else {
				// Dropped items leave items too, so items and menuItems keep the same length and
				// order.
				iter.remove();
			}
		}
	}
	
	public HtdSelectFragment(int p_paramType)
	{
		paramType = p_paramType;
	}

	protected int getParamType()
	{
		return paramType;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		listView = (ListView) findView(R.id.main_listview);
		listView.setOnItemClickListener(this);
		
		Log.i("SelectFragmentBase", "onActivityCreated()");
		loadItems(getActivity());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.frag_list, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("SelectFragmentBase", "onDestroy()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i("SelectFragmentBase", "onDestroyView()");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i("SelectFragmentBase", "onDetach()");
	}

	@Override
	public void onItemClick(AdapterView p_parent, View p_view, int p_pos, long p_id)
	{
		// The item is found by row position, which holds because loadItems keeps items aligned
		// with the adapter's rows.
		TicketProperties selectedZone = (TicketProperties) items.get(p_pos);
		TicketParams tpTicket = FragmentRouter.getTicketSelection();
		tpTicket.setParam(paramType, selectedZone.getName());
			
		// resolveFragment reads "nextParams" from this fragment's arguments to choose the next
		// screen, or ProductReadyFragment once that list is used up.
		showFragment(FragmentFactory.resolveFragment(null, this));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.i("SelectFragmentBase", "onPause()");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.v("SelectFragmentBase", "onResume");
		
		Bundle arguments = getArguments();
		String recv_currTicket = null;
		
		if (arguments != null) {
			recv_currTicket = arguments.getString("currTicket");
		}
		
		// The ticket state that resolveFragment saved in the arguments is loaded first, so the
		// mask read by loadItems matches the state this screen was opened with.
		if (recv_currTicket != null) {
			FragmentRouter.getTicketSelection().load(recv_currTicket);
		}
		
		loadItems(getActivity());
		
		listView = (ListView) findView(R.id.main_listview);
		listView.setOnItemClickListener(this);
		
		SimpleAdapter adapter = new SimpleAdapter(
				getActivity(),
				menuItems,
				R.layout.menu_row,
				new String[] { "title", "icon" },
				new int[] { R.id.txt_title, R.id.img_user });
		listView.setAdapter(adapter);
		
		TicketParams currentSelection = FragmentRouter.getTicketSelection();
		FareConfig cfgData = FareConfig.getInstance(getActivity());
		// The page title depends on the lowest set bit of parameter 0's mask and on this screen's
		// parameter.
		showPage(cfgData.getParamTitle(GlobalUtils.lowestSetBitIndex(currentSelection.paramBits[0]), paramType));
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.i("SelectFragmentBase", "onStart()");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("SelectFragmentBase", "onStop()");
	}

	public TicketProperties getSingleItem() {
		// Only exactly one remaining item counts; zero or several give null, as does a call before
		// loadItems.
		if (items != null && items.size() == 1) {
			return (TicketProperties) items.get(0);
		} else {
			return null;
		}
	}
}

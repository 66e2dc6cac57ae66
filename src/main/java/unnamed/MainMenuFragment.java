/*
 * Shows the main menu as a list. When the activity is created, rows from MenuItemsFactory are
 * bound to the shared main_listview and clicks are routed to a MenuActionListener. Each resume
 * calls cleanupBackstack with this fragment's tag before setting the page title.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;

public class MainMenuFragment extends BaseFormFragment {
	
	@Override
	protected String getLogTag() {
		return "MainMenu";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
    	// Set the adapter
		ListView listView = (ListView) this.getActivity().findViewById(R.id.main_listview);
	    ArrayList menuItems = MenuItemsFactory.createItems(this.getHtdActivity());

	    SimpleAdapter a = new SimpleAdapter(this.getActivity(), menuItems, R.layout.menu_row, new String[] {"title", "icon"}, new int[] { R.id.txt_title, R.id.img_user });
	    listView.setAdapter(a);	 
	    
	    // Passing a null drawer and null list makes MenuActionListener skip its final
	    // drawer-closing step, because this menu is not inside a drawer.
	    listView.setOnItemClickListener(new MenuActionListener(this.getHtdActivity(), menuItems, null,null));
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.frag_list, container, false);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Loeschen der Stackliste
		this.cleanupBackstack("MainMenu", false);
		
		showPage(getString(R.string.title_HT));

	}
}

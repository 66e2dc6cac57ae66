/*
 * Handles clicks in the navigation menu. It looks up the clicked row's map and reads its integer
 * "action" code, then passes that code to the activity. Most codes become a handleButtonClick with
 * a button id; a few show a fragment directly. Afterwards it closes the drawer if a drawer and
 * list were given and the drawer is open. The items list must be the list the menu's adapter
 * shows, and every row must hold "title" and an Integer "action".
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;

//##################################################################################################
//
// ActionListener für das Navigationsmenue
//
//##################################################################################################
public class MenuActionListener implements android.widget.AdapterView.OnItemClickListener{

	//----------------------------------------------------------------------------------------------
	// falls Log notwendig
	//----------------------------------------------------------------------------------------------
	private static final String TAG=MenuActionListener.class.getName();
	
	//----------------------------------------------------------------------------------------------
	// MainActivity
	//----------------------------------------------------------------------------------------------
	private HTDActivity activity;
	
	//----------------------------------------------------------------------------------------------
	// DrawerLayout des Menues
	//----------------------------------------------------------------------------------------------
	private DrawerLayout drawerLayout;
	
	//----------------------------------------------------------------------------------------------
	// ListView des Navigationsmenues
	//----------------------------------------------------------------------------------------------
	private ListView listView;
	
	//----------------------------------------------------------------------------------------------
	// Items des Navigationsmenues
	//----------------------------------------------------------------------------------------------
	private ArrayList items;
	
	//----------------------------------------------------------------------------------------------
	// Konstruktor
	//----------------------------------------------------------------------------------------------
	public MenuActionListener(HTDActivity activity, ArrayList items, DrawerLayout drawerLayout, ListView drawerList) {
		this.activity=activity;
		this.drawerLayout=drawerLayout;
		// Drawer and list may both be null; the drawer step at the end of onItemClick then does
		// nothing.
		this.listView=drawerList;
		
		this.items=items;
	}
	
	//----------------------------------------------------------------------------------------------
	// Auswahl eines Menueeintrags
	//----------------------------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView parent, View view, int position,
							long id) {

		// The position comes from the clicked list, so it indexes the same row the adapter
		// displays.
		HashMap item        = (HashMap)this.items.get(position);
		String  title       = (String)item.get("title");
		// Auto-unboxing: a row without an "action" entry throws NullPointerException here.
		int     action      = (Integer)item.get("action");
		
		// Fallunterscheidung nach der Art des Menues
    	switch (action) {
	    	// Actions 0 to 10, 14 and 15 act like presses of the matching activity button, so this
	    	// menu and the on-screen buttons share one code path.
	    	case 0:
	    		this.activity.handleButtonClick(R.id.btn_Home);
	    		break;
	    	case 1:
	    		this.activity.handleButtonClick(R.id.btn_TicketKauf);
	    		break;
	    	case 2:
	    		this.activity.handleButtonClick(R.id.btn_Favoriten);
	    		break;
	    	case 3:
	    		this.activity.handleButtonClick(R.id.btn_GekaufteTickets);
	    		break;
	    	case 4:
	    		this.activity.handleButtonClick(R.id.btn_Indiv);
	    		break;
			case 5:
				this.activity.handleButtonClick(R.id.btn_Auskunft);
				break;
			case 6:
	    		this.activity.handleButtonClick(R.id.btn_Regionen);
	    		break;	    		
			case 7:
	    		this.activity.handleButtonClick(R.id.btn_Konto);
	    		break;
	    	case 8:
	    		this.activity.handleButtonClick(R.id.btn_Mitteilungen);
	    		break;
	    	case 9:
	    		this.activity.handleButtonClick(R.id.btn_Hilfe);
	    		break;
			case 10:
	    		this.activity.handleButtonClick(R.id.btn_ExtRegionen);
	    		break;
			case 11:
				// Action 11 shows the plan list directly, while still passing the Auskunft button
				// id to the activity.
				this.activity.showFragmentWithButton(new PlanListFragment(), R.id.btn_Auskunft);
				break;
			case 12: {
				// Actions 12 and 13 pass string resource ids, not view ids, so handleButtonClick
				// has to accept both kinds of id.
				this.activity.handleButtonClick(R.string.menu_Facebook);
				break; }
			case 13: {
				this.activity.handleButtonClick(R.string.menu_Twitter);
				break; }
			case 14: {
				this.activity.handleButtonClick(R.id.btn_Mehr);
				break; }
			case 15: {
				this.activity.handleButtonClick(R.id.btn_Finish);
				break; }
			case 16: {
				// Action 16 shows its fragment with no associated button.
				this.activity.showFragment((Fragment) new NextBikeOverviewFragment());
				break; }
			
	    	default:
	    		// An unknown code is only logged; control still reaches the drawer step below.
	    		Log.e(TAG,"undefined action ("+title+"): "+action);
    	
    	}
    	
    	// is Menu currently shown?
       	if (this.drawerLayout!=null && this.listView!=null)
       		if (this.drawerLayout.isDrawerOpen(this.listView))
       			this.drawerLayout.closeDrawer(this.listView);	

	}
}

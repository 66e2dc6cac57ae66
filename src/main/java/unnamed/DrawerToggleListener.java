/*
 * Toggles a navigation drawer on click: it asks the DrawerLayout whether the drawer held by the
 * given ListView is open, then closes it if so or opens it otherwise.
 */
package unnamed;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

//##################################################################################################
//
// Listener für das Drawer-Toggle Symbol (Burger-Menue). Oeffnet den Drawer, falls er nicht
// geoeffnet ist, und schliesst ihn sonst.
//
//##################################################################################################
public class DrawerToggleListener implements View.OnClickListener {
	
	private DrawerLayout drawerLayout;
	
	private ListView listView;

	//----------------------------------------------------------------------------------------------
	// Konstruktor
	//----------------------------------------------------------------------------------------------
	public DrawerToggleListener(DrawerLayout layout,
								ListView listView) {
		
		this.drawerLayout=layout;
		this.listView=listView;
		
	}
	
	@Override
	public void onClick(View v) {
		
		// The else binds to the inner isDrawerOpen test, so a null layout or null list makes the
		// click do nothing at all.
		if (this.drawerLayout!=null && this.listView!=null)
			if (this.drawerLayout.isDrawerOpen(this.listView)) 
				this.drawerLayout.closeDrawer(this.listView); 
			else 
				this.drawerLayout.openDrawer(this.listView); 
			
		
	}

}

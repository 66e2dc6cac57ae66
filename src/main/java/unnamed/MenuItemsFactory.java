/*
 * Builds the drawer rows for HTDActivity.refreshDrawer. Each row is a map: title and icon feed the
 * SimpleAdapter columns, action is the code handed to MenuActionListener, and button is the id
 * that highlightButton matches against.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

//##################################################################################################
//
// Baut die Eintraege des Navigationsmenues: Titel, Icon, Aktion (siehe MenuActionListener) und
// der Button, zu dem der Eintrag gehoert.
//
//##################################################################################################
public class MenuItemsFactory {

	private static void addItem(ArrayList items, HTDActivity activity, int titleId, int iconId, int action, int buttonId) {
		HashMap item = new HashMap();
		// The ids are boxed as Integer because highlightButton casts the "button" value back to
		// Integer.
		item.put("title", activity.getString(titleId));
		item.put("icon", Integer.valueOf(iconId));
		item.put("action", Integer.valueOf(action));
		item.put("button", Integer.valueOf(buttonId));
		items.add(item);
	}

	public static ArrayList createItems(HTDActivity activity) {
		ArrayList items = new ArrayList();
		MetaDataReader meta = new MetaDataReader(activity);

		addItem(items, activity, R.string.mb_Home, R.drawable.ic_home, 0, R.id.btn_Home);
		addItem(items, activity, R.string.mb_Kauf, R.drawable.ic_ticketkauf, 1, R.id.btn_TicketKauf);
		addItem(items, activity, R.string.mb_Favoriten, R.drawable.ic_fav, 2, R.id.btn_Favoriten);
		addItem(items, activity, R.string.mb_Tickets, R.drawable.ic_ticket_new, 3, R.id.btn_GekaufteTickets);
		addItem(items, activity, R.string.mb_Auskunft, R.drawable.ic_auskunft, 5, R.id.btn_Auskunft);
		// When the meta-data flag dontShowRegionswahl is true, the region row is left out and the
		// later rows move up one position, so the action value, not the row position, tells
		// entries apart.
		if (!meta.getBooleanMeta("dontShowRegionswahl")) {
			addItem(items, activity, R.string.mb_Regionen, R.drawable.ic_region_yes, 6, R.id.btn_Regionen);
		}
		addItem(items, activity, R.string.mb_Einst, R.drawable.ic_konto, 7, R.id.btn_Konto);
		addItem(items, activity, R.string.mb_Post, R.drawable.ic_post, 8, R.id.btn_Mitteilungen);
		addItem(items, activity, R.string.mb_Hilfe, R.drawable.ic_hilfe_2, 9, R.id.btn_Hilfe);
		addItem(items, activity, R.string.mb_Zurueck, R.drawable.icm_finish, 15, R.id.btn_Finish);

		return items;
	}
}

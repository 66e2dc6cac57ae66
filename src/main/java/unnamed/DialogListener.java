package unnamed;

import android.app.Dialog;

/**
 * Receives the entry chosen in a context menu dialog of HtdDialog: its position, its id (string
 * resource id or position) and, for string menus, its text.
 */
public interface DialogListener {

	/**
	 * For resource menus id is the string resource id; otherwise it equals position.
	 */
	public void onContextItemSelected(Dialog dialog, int position, int id, String text);

}

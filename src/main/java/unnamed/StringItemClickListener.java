/*
 * Forwards a string-menu row tap to contextMenuCallback, passing the position as both index and
 * id, plus the tapped string.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

final class StringItemClickListener implements AdapterView.OnItemClickListener {

	private final HtdDialog dialog;
	private final String[] strings;

	StringItemClickListener(HtdDialog dialog, String[] strings) {
		this.dialog = dialog;
		this.strings = strings;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		dialog.contextMenuCallback.onContextItemSelected(dialog, position, position, strings[position]);
	}

}

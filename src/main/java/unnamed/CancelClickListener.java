/*
 * Button handler used by TopsellerListFragment that only cancels the dialog it was clicked in.
 */
package unnamed;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final TopsellerListFragment owner;

	CancelClickListener(TopsellerListFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}

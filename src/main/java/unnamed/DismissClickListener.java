/*
 * Dialog button handler that closes the clicked dialog whichever button was pressed, keeping a
 * reference to the fragment that created it.
 */
package unnamed;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final FavoritesFragment owner;

	DismissClickListener(final FavoritesFragment instance) {
		this.owner = instance;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

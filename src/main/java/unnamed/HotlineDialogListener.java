/*
 * Dialog button handler for the hotline prompt. On the positive button it starts a direct-call
 * intent for a fixed number through the owning fragment; any other button does nothing.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class HotlineDialogListener implements DialogInterface.OnClickListener {
	final NextBikeOverviewFragment owner;
	HotlineDialogListener(final NextBikeOverviewFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(final DialogInterface arg0, final int arg1) {
		if (arg1 == DialogInterface.BUTTON_POSITIVE) {
			final Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+493069205046"));
			owner.startActivity(dialIntent);
		}
	}
}

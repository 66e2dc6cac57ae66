/*
 * Dialog button handler that, on the negative button only, fetches the service-area PDF through
 * the overview fragment. The fragment opens it from cache or after downloading it.
 */
package unnamed;

import android.content.DialogInterface;

class ServiceAreaDialogListener implements DialogInterface.OnClickListener {
	final NextBikeOverviewFragment owner;
	ServiceAreaDialogListener(final NextBikeOverviewFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			owner.fetchDocument(owner.getActiveKvp(),
					"00_Bediengebiet", "pdf");
		}		
	}
}

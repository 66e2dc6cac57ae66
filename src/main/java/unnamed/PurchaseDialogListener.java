/*
 * Reacts to the terms dialog. Only the positive button with accepted terms records acceptance and
 * restarts the purchase; any button dismisses the dialog.
 */
package unnamed;

import android.content.DialogInterface;

class PurchaseDialogListener implements DialogInterface.OnClickListener {

	
	final LoginRegisterFragment fragment;
	
	PurchaseDialogListener(LoginRegisterFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (fragment.purchaseDialog.isAgbAccepted()) {
				fragment.acceptAgb();
				fragment.startPurchase();
			}
		}
		dialog.dismiss(); 
	}
}

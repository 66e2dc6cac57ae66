/*
 * Handles the terms dialog opened by purchaseTicket. Only a positive click with the terms box
 * ticked records acceptance and retries the purchase. Every click dismisses the dialog.
 */
package unnamed;

import android.content.DialogInterface;

class PaymentConfirmDialogListener implements DialogInterface.OnClickListener {
	final MobilePaymentFragment fragment;

	PaymentConfirmDialogListener(MobilePaymentFragment fragment) { this.fragment = fragment; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE && fragment.progressHelper.isAgbAccepted()) {
			fragment.acceptAgb();
			fragment.purchaseTicket();
		}

		dialog.dismiss();
	}
}

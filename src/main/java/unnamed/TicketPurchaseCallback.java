/*
 * Handles the purchase reply. A pending message shows an error dialog with a generic
 * processing-error text. Otherwise the activity, which must be an HTDActivity, switches to the
 * purchased tickets view.
 */
package unnamed;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

class TicketPurchaseCallback implements DataListener {
	final MobilePaymentFragment fragment;

	TicketPurchaseCallback(MobilePaymentFragment fragment) { this.fragment = fragment; }

	@Override
	public void onDataAvailable(String status) {
		String err = ProcessDataHandler.takePendingMessage();

		if (StringUtils.isNotEmpty(err)) {
			fragment.showErrorDialog(err, fragment.getString(R.string.msg_FehlerVerarb));
			return;
		}

		// -> Gekaufte Tickets anzeigen
		((HTDActivity) fragment.getActivity()).handleButtonClick(R.id.btn_GekaufteTickets);
	}
}

/*
 * Handles the purchase response. If ProcessDataHandler holds a pending message, an error dialog is
 * shown with it and a generic processing-error text; otherwise the hosting HTDActivity switches to
 * the purchased-tickets screen.
 */
package unnamed;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

class PurchaseResponseListener implements DataListener {
	
	final LoginRegisterFragment fragment;
	
	PurchaseResponseListener(LoginRegisterFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDataAvailable(String responseString) {
		
		String message = ProcessDataHandler.takePendingMessage();

		if (StringUtils.hasText(message)) {
			fragment.showErrorDialog(message, fragment.getString(R.string.msg_FehlerVerarb));
		} else {
			// The cast requires the fragment to be hosted in an HTDActivity.
			HTDActivity d = (HTDActivity) fragment.getActivity();
			d.handleButtonClick(R.id.btn_GekaufteTickets);
		}
	}
}

/*
 * Handles the server reply to account activation. A pending error message clears the stored uid
 * again and shows a dialog. Otherwise the number is saved as the registered mobile and the ticket
 * purchase starts.
 */
package unnamed;

final class ActivationResponseListener implements DataListener {
	final MobilePaymentFragment fragment;

	ActivationResponseListener(MobilePaymentFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public void onDataAvailable(String result) {
		// Taking the message consumes it, and it must not be null here because length() is called
		// on it directly.
		String err = ProcessDataHandler.takePendingMessage();

		if (err.length() != 0) {
			// uid löschen
			HandyTicketDatabase.getInstance(fragment.getActivity())
					.setConfigItem("uid", "");
			fragment.showErrorDialog(err, err);
		} else {
			// Telefon registrieren
			new LoginFragment().saveRegMobile(fragment.getActivity(),
					fragment.phoneNumber);

			fragment.purchaseTicket();
		}
	}
}

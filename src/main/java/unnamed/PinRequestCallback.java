/*
 * Handles the reply to requestPin. With a network-supplied number, the returned process reference
 * is used directly as the PIN for activation. Otherwise the form switches to manual PIN entry, and
 * errors show the server message.
 */
package unnamed;

import android.view.View;

import de.norlalin.htd.android.lib.R;

final class PinRequestCallback implements ResultCallback {
	final MobilePaymentFragment fragment;

	PinRequestCallback(MobilePaymentFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public void onSuccess(RegistrationResponse response) {

		fragment.pinResponse = response;

		if (fragment.networkInfo.isHeActive()) {
			// Direkt einloggen
			fragment.pinCode = fragment.pinResponse.getProcRef();

			fragment.registerUser(fragment.phoneNumber, fragment.pinCode);

		} else {
			// Asks for the PIN and switches to the same PIN-entry layout that PhoneCheckCallback
			// uses.
			fragment.hintText
					.setText(R.string.mno_erhaltene_pin_eingeben);

			fragment.phoneInput.setEnabled(false);
			fragment.pinInput.setVisibility(View.VISIBLE);
			fragment.purchaseButton.setEnabled(false);
			fragment.pinSmsText.setVisibility(View.GONE);
			fragment.checkButton.setVisibility(View.GONE);
			fragment.validUntilText.setVisibility(View.VISIBLE);
			fragment.purchaseButton.setVisibility(View.VISIBLE);
			fragment.purchaseButton.setOnClickListener(new SubmitPinClickListener(fragment));
		}
	}

	@Override
	public void onError(String message) {
		fragment.showErrorDialog(message, message);
	}
}

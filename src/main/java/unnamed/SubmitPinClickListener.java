/*
 * Sends the typed number and PIN for activation. When a PIN is stored, it replaces the typed
 * value, so the filler text set by updateViewState is never sent.
 */
package unnamed;

import android.view.View;

final class SubmitPinClickListener implements View.OnClickListener {
	final MobilePaymentFragment fragment;

	SubmitPinClickListener(MobilePaymentFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public void onClick(View v) {
		fragment.phoneNumber = fragment.phoneInput.getText().toString();
		fragment.pinCode = fragment.pinInput.getText().toString();

		if (fragment.hasStoredPin()) {
			fragment.pinCode = fragment.getStoredPin();
		}

		fragment.registerUser(fragment.phoneNumber, fragment.pinCode);
	}
}

/*
 * Handles the first purchase-button step: copies the typed number into the fragment and requests a
 * PIN for it without validating the number.
 */
package unnamed;

import android.view.View;

class RequestPinClickListener implements View.OnClickListener {
	final MobilePaymentFragment fragment;

	RequestPinClickListener(MobilePaymentFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public void onClick(View v) {
		fragment.phoneNumber = fragment.phoneInput.getText().toString();
		fragment.requestPin();
	}
}

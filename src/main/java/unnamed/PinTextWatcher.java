/*
 * After every edit of the PIN, enables or disables the fragment's check and purchase buttons, each
 * by the fragment's own validity test.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Whenever the PIN changes, both buttons are re-evaluated.
 */
final class PinTextWatcher implements TextWatcher {
	final MobilePaymentFragment fragment;

	PinTextWatcher(MobilePaymentFragment fragment) { this.fragment = fragment; }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The check button is asked with false and purchase with true.
		fragment.checkButton.setEnabled(fragment.isInputValid(false));
		fragment.purchaseButton.setEnabled(fragment.isInputValid(true));
	}
}

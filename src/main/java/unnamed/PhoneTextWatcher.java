package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps only digits and a leading plus in the phone number field of the mobile payment
 * registration.
 */
final class PhoneTextWatcher implements TextWatcher {
	final MnoPaymentFragment fragment;

	PhoneTextWatcher(MnoPaymentFragment fragment) { this.fragment = fragment; }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs backwards so a deletion does not shift indices still to be checked. Each delete
		// triggers this watcher again.
		for (int i = s.length() - 1; i >= 0; i--) {
			char c = s.charAt(i);
			// A plus anywhere but first is removed, e.g. "0+49" becomes "049".
			if (!Character.isDigit(c) && !(c == '+' && i == 0)) {
				s.delete(i, i + 1);
			}
		}
	}
}

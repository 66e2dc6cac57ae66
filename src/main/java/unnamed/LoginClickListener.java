/*
 * Handles the login button on LoginRegisterFragment. It copies the phone and PIN inputs into the
 * fragment's fields, checks their lengths, optionally stores the PIN, and then starts activation
 * through the fragment.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import de.norlalin.htd.android.lib.R;

class LoginClickListener implements View.OnClickListener {
	final LoginRegisterFragment fragment;

	LoginClickListener(LoginRegisterFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		boolean hasError = false;
		fragment.phoneNumber = fragment.phoneField.getText().toString();
		fragment.pin = fragment.pinField.getText().toString();

		// Both fields are always checked, so both errors can show at once; setError(null) clears
		// an error left from an earlier attempt.
		if (fragment.phoneNumber.length() < 9) {
			fragment.phoneField.setError(fragment.getString(R.string.msg_TelPinEingeben));
			hasError = true;
		} else {
			fragment.phoneField.setError(null);
		}

		// A PIN needs at least 4 characters, just as the phone number needs at least 9.
		if (fragment.pin.length() < 4) {
			fragment.pinField.setError(fragment.getString(R.string.msg_TelPinEingeben));
			hasError = true;
		} else {
			fragment.pinField.setError(null);
		}

		if (!hasError) {

			if (fragment.savePinBox.isChecked()) {
				// The PIN is stored in the private "HTD" preferences under STORED_PIN only when
				// the box is ticked.
				SharedPreferences settings = fragment.getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString( "STORED_PIN", fragment.pin);
				editor.commit();
			}

			fragment.activateUser(fragment.phoneNumber, fragment.pin);
		}
	}
}

/*
 * Copies the typed phone number into the fragment and checks its length and prefix. If it passes,
 * the registration lookup starts with a progress dialog, and PhoneCheckCallback handles the
 * result.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

class CheckNumberClickListener implements View.OnClickListener {
	final MobilePaymentFragment fragment;

	CheckNumberClickListener(MobilePaymentFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public void onClick(View v) {

		fragment.phoneNumber = fragment.phoneInput.getText().toString();

		// Accepts 10 to 15 characters starting with "0", so "0123456789" passes and "012345678"
		// fails; a failing number is silently ignored.
		if (fragment.phoneNumber.length() > 9 && fragment.phoneNumber.length() < 16
				&& fragment.phoneNumber.startsWith("0")) {

			Dialog progressDialog = HtdDialog
					.createWorkingDialog(fragment.getActivity());
			RegisterTask task = new RegisterTask(new PhoneCheckCallback(fragment),
					fragment.phoneNumber, progressDialog);
			task.execute();
		}

	}
}

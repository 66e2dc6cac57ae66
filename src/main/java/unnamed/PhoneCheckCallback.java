/*
 * Receives the result of the phone number lookup and picks the next step. A failed check leads to
 * a PIN request. The codes BEZ_PREPAID, BEZ_LEV and BEZ_CREDITCARD lead to the login screen with a
 * notice. Any other non-empty code switches the form to PIN entry, and an empty code shows an
 * error.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;

final class PhoneCheckCallback implements RegisterCallback {
	final MobilePaymentFragment fragment;

	PhoneCheckCallback(MobilePaymentFragment fragment) {
        this.fragment = fragment;
    }

	/**
	 * Passes the network info and the typed number to the login fragment under "networkInfo" and
	 * "telefonNummer".
	 */
	private void openPhoneVerification() {
		Bundle loginData = new Bundle();
		loginData.putSerializable("networkInfo", fragment.networkInfo);
		loginData.putString("telefonNummer", fragment.phoneNumber);

		LoginRegisterFragment frag = new LoginRegisterFragment();
		frag.setArguments(loginData);

		fragment.showFragment(frag);
	}

	@Override
	public void onRegisterFailed() {
		fragment.requestPin();
	}

	@Override
	public void onRegisterSuccess(String code) {
		Log.i(fragment.getLogTag(), "onPruefeTelefonnummerIstRegistriert");

		// code must not be null, because compareTo throws on a null argument; an empty code
		// reaches the error dialog at the end.
		if ("BEZ_PREPAID".compareTo(code) == 0) {
			fragment.showInfoMessage(fragment.getString(R.string.msg_registriert_anderes_bez),
					false);

			openPhoneVerification();
		} else if ("BEZ_LEV".compareTo(code) == 0) {
			fragment.showInfoMessage(fragment.getString(R.string.msg_registriert_anderes_bez),
					false);

			openPhoneVerification();
		} else if ("BEZ_CREDITCARD".compareTo(code) == 0) {
			fragment.showInfoMessage(fragment.getString(R.string.msg_registriert_anderes_bez),
					false);

			openPhoneVerification();
		} else if (code.length() > 0) {
			// Direkt zum Einloggen
			fragment.showInfoMessage(fragment.getString(R.string.mno_bereits_registriert), false);

			fragment.phoneInput.setEnabled(false);
			fragment.pinInput.setVisibility(View.VISIBLE);
			fragment.purchaseButton.setEnabled(false);
			fragment.pinSmsText.setVisibility(View.GONE);
			fragment.checkButton.setVisibility(View.GONE);
			fragment.validUntilText.setVisibility(View.VISIBLE);
			fragment.purchaseButton.setVisibility(View.VISIBLE);
			fragment.purchaseButton.setOnClickListener(new SubmitPinClickListener(fragment));
		} else {
			fragment.showErrorDialog(fragment.getString(R.string.err_reg_mob),
					fragment.getString(R.string.err_reg_mob));
		}

	}

	@Override
	public void onRegisterError(String message) {
		// Shows only a fixed short toast; the message argument is not displayed.
		Toast.makeText(fragment.getActivity(), "error", Toast.LENGTH_SHORT)
				.show();
	}
}

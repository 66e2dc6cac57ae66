/*
 * Clicking the login button on the payment selection screen opens the login/registration fragment,
 * passing on the network info as its only argument.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

class OpenLoginClickListener implements View.OnClickListener {
	final PaymentSelectFragment fragment;

	OpenLoginClickListener(PaymentSelectFragment fragment) { this.fragment = fragment; }

	@Override
	public void onClick(View v) {
		Bundle data = new Bundle();
		data.putSerializable("networkInfo", fragment.networkInfo);

		LoginRegisterFragment loginFragment = new LoginRegisterFragment();
		loginFragment.setArguments(data);
		fragment.showFragment(loginFragment);
	}
}

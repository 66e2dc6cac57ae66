/*
 * Opens the mobile-billing payment fragment and hands it the selection screen's network info and
 * registration flag as arguments.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

class MnoClickListener implements View.OnClickListener {
	final PaymentSelectFragment fragment;

	MnoClickListener(PaymentSelectFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public void onClick(View v) {

		Bundle data = new Bundle();
		// The key must match the "networkInfo" key that MobilePaymentFragment.onCreateView reads
		// back.
		data.putSerializable("networkInfo", fragment.networkInfo);
		data.putBoolean("isNumberRegistered", fragment.numberRegistered);

		MobilePaymentFragment frag = new MobilePaymentFragment();
		frag.setArguments(data);

		fragment.showFragment(frag);
	}
}

/*
 * Opens the credit card payment fragment from the payment selection screen when its button is
 * clicked.
 */
package unnamed;

import android.view.View;

class CcdClickListener implements View.OnClickListener {
	final PaymentSelectFragment fragment;

	CcdClickListener(PaymentSelectFragment fragment) { this.fragment = fragment; }

	@Override
	public void onClick(View v) {
        fragment.showFragment(new CreditCardFragment());
    }
}

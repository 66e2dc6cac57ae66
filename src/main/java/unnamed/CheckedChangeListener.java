/*
 * Both consent checkboxes share this listener: each toggle hides the keyboard and recomputes
 * whether the check and purchase buttons may be enabled.
 */
package unnamed;

import android.widget.CompoundButton;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	final MobilePaymentFragment fragment;

	CheckedChangeListener(MobilePaymentFragment fragment) { this.fragment = fragment; }

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		fragment.hideKeyboard();
		fragment.checkButton.setEnabled(fragment.isInputValid(false));
		fragment.purchaseButton.setEnabled(fragment.isInputValid(true));
	}
}

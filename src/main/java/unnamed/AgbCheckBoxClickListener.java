/*
 * Enables the dialog's positive button only while its AGB checkbox is checked, re-evaluated on
 * every tap of the checkbox.
 */
package unnamed;

import android.view.View;

final class AgbCheckBoxClickListener implements View.OnClickListener {

	private final HtdDialog dialog;

	AgbCheckBoxClickListener(HtdDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.positiveButton.setEnabled(dialog.agbCheckBox.isChecked());
	}

}

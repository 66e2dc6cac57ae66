/*
 * Takes a picked date and writes it in German date format into the owner's birth-date field and
 * stored calendar. It then closes the dialog and revalidates the owner's form.
 */
package unnamed;

import android.app.Dialog;

import java.util.Calendar;

class StartDateListener implements DatePickedListener {

	final ChangePersonalDataFragment owner;

	StartDateListener(ChangePersonalDataFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onDatePicked(Dialog dialog, Calendar date) {
		this.owner.birthDateEdit.setText(DateUtil.formatGermanDate(date));
		this.owner.birthCalendar = date;
		dialog.dismiss();
		this.owner.validateAll(true);
	}

}

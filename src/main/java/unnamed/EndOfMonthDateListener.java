/*
 * Takes a picked date and moves it to the last day of its month. It writes it as month and year
 * into the owner's expiry field and stored calendar, closes the dialog, then revalidates the
 * owner's form.
 */
package unnamed;

import android.app.Dialog;

import java.util.Calendar;

class EndOfMonthDateListener implements DatePickedListener {

	final ChangePersonalDataFragment owner;

	EndOfMonthDateListener(ChangePersonalDataFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onDatePicked(Dialog dialog, Calendar date) {
		// correct to end of month
		date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));

		this.owner.expiryDateEdit.setText(DateUtil.formatMonthYear(date));
		// The Calendar passed in is stored itself, already changed in place above.
		this.owner.expiryCalendar = date;
		dialog.dismiss();
		this.owner.validateAll(true);
	}

}

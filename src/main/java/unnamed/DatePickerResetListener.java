/*
 * Resets the date and time pickers of a date-picker HtdDialog to the current date, hour and
 * minute. No callback fires and the dialog stays open.
 */
package unnamed;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;

class DatePickerResetListener implements View.OnClickListener {

	private final HtdDialog dialog;

	DatePickerResetListener(HtdDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		final DatePicker dp = (DatePicker) dialog.findViewById(R.id.datepick_htd1);
		final TimePicker tp = (TimePicker) dialog.findViewById(R.id.timepick_htd1);
		dp.clearFocus();
		tp.clearFocus();
		final Calendar current = Calendar.getInstance();
		// Calendar.MONTH is zero-based, as DatePicker.updateDate expects, so no conversion is
		// needed.
		dp.updateDate(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
		tp.setCurrentHour(current.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(current.get(Calendar.MINUTE));
	}

}

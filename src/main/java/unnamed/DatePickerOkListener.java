/*
 * When OK is clicked on a date-picker HtdDialog, builds a Calendar from the dialog's date and time
 * pickers and passes it, together with the dialog, to the DatePickedListener. The dialog is not
 * dismissed here, because this listener replaces the dialog's own onClick on that button.
 */
package unnamed;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;

class DatePickerOkListener implements View.OnClickListener {

    private final DatePickedListener dateCallback;

    private final HtdDialog dialog;

    DatePickerOkListener(HtdDialog dialog, DatePickedListener dateCallback) {
        this.dialog = dialog;
        this.dateCallback = dateCallback;
    }

    @Override
    public void onClick(View v) {
        final DatePicker dp = (DatePicker) dialog.findViewById(R.id.datepick_htd1);
        final TimePicker tp = (TimePicker) dialog.findViewById(R.id.timepick_htd1);
        // Clearing focus first commits any value still being typed into a picker field, so the
        // getters below read the edited value.
        dp.clearFocus();
        tp.clearFocus();
        // Starts from the current instant and overwrites only date, hour and minute, so seconds
        // and milliseconds keep their current values.
        final Calendar tData = Calendar.getInstance();
        tData.set(Calendar.DATE, dp.getDayOfMonth());
        tData.set(Calendar.MONTH, dp.getMonth());
        tData.set(Calendar.YEAR, dp.getYear());
        tData.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
        tData.set(Calendar.MINUTE, tp.getCurrentMinute());
        dateCallback.onDatePicked(dialog, tData);
    }

}

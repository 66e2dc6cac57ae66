package unnamed;

import android.app.Dialog;

import java.util.Calendar;

/**
 * Receives the date and time confirmed in the date picker dialog of HtdDialog.
 */
public interface DatePickedListener {

	/**
	 * date holds both the chosen day and the chosen time.
	 */
	public void onDatePicked(Dialog dialog, Calendar date);

}

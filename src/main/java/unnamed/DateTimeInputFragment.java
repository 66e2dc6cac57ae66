/*
 * Shows a date picker and a time picker preset from a Calendar. On confirm it stores the chosen
 * moment as epoch milliseconds in slot 6 of the shared ticket selection, then moves to the next
 * fragment. The integer type is read from the arguments in onStart, which runs before onResume,
 * and decides which pickers show: 2 hides the date, 1 hides the time, and any other value shows
 * both with a 24-hour clock. The today button resets the calendar to now.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;

public class DateTimeInputFragment extends BaseFragment implements View.OnClickListener  { 
	
	/**
	 * Holds the moment being edited. The pickers never change seconds or milliseconds, so those
	 * keep the values from when this calendar was last created.
	 */
	private Calendar calendar = Calendar.getInstance();
	private int type = 3;	// Uhrzeiteneingabe sichtbar
	
	
	private Button okButton = null;
	private Button todayButton = null;
	private DatePicker dp = null;
	private TimePicker tp = null;

	/**
	 * Calendar months are zero-based like DatePicker months, so March passes as 2 without
	 * conversion. Only the date picker is updated here; the time picker keeps its own value.
	 */
	private void syncDatePicker() {
		dp.updateDate(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), 
				calendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	protected String getLogTag() {
		return "InputVfd";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(getLogTag(), "onActivityCreated");
	}

	@Override
	public void onClick(View button) {
		if (button == okButton) {
		    // Werte eintragen
			dp.clearFocus();
			tp.clearFocus();
			// Both pickers lose focus first so that a value still being typed is committed before
			// it is read. The fields are then copied one by one into the calendar.
			calendar.set(Calendar.DATE, dp.getDayOfMonth());
			calendar.set(Calendar.MONTH, dp.getMonth());
			calendar.set(Calendar.YEAR, dp.getYear());
			calendar.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour().intValue());
			calendar.set(Calendar.MINUTE, tp.getCurrentMinute().intValue());
			
		    // gib die daten ans ticket obj weiter
			TicketParams selt = FragmentRouter.getTicketSelection();
			selt.paramBits[6] = calendar.getTime().getTime();
			selt.paramSet[6] = true;
			
			Fragment nextFrag = FragmentFactory.resolveFragment(null, this);
			showFragment(nextFrag);
		} else if (button == todayButton) {
			calendar = Calendar.getInstance();
			syncDatePicker();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(getLogTag(), "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_datetimepicker, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		showPage(this.getString(R.string.msg_GueltigAb));
		dp = (DatePicker) findView(R.id.datepick_htd1);
		tp = (TimePicker) findView(R.id.timepick_htd1);
		syncDatePicker();

		okButton = (Button) findView(R.id.dialog_button1);
		okButton.setOnClickListener(this);
		todayButton = (Button) findView(R.id.dialog_button2);
		todayButton.setOnClickListener(this);

		dp.setVisibility(type == 2 ? View.GONE : View.VISIBLE);

		if (type == 1 ){

			dp.requestFocus();
			tp.setVisibility(View.GONE);
			todayButton.setText(R.string.lbl_heute);
		} else {

			tp.requestFocus();
			tp.setVisibility(View.VISIBLE);
			tp.setIs24HourView(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		type = getArguments().getInt("keyInputVfdType", 3);
	}

}

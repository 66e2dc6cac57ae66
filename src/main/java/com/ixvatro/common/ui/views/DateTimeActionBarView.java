/*
 * A bar of two text views, inflated from a layout, that shows a date and a labelled time.
 * setDateTime formats the stamp with the app's date and time format strings. It replaces the date
 * with the localized Today, and the time with Now, when they equal the current moment's formatted
 * values.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;

public class DateTimeActionBarView extends LinearLayout {

	private final TextView date;
	private final TextView time;
	
	public DateTimeActionBarView(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.date_time_action, null);
		addView(root);
		
		date = (TextView) root.findViewById(R.id.date_time_action_date);
		time = (TextView) root.findViewById(R.id.date_time_action_time);
		
		postInvalidate();
	}

	public void setDateTime(long stamp, boolean isArrivalTime) {
		
		String dateStr = DateTimeHelper.getDateString(stamp, getContext().getString(R.string.dateformat), false);
		String nowStr = DateTimeHelper.getDateString(System.currentTimeMillis(), getContext().getString(R.string.dateformat), false);
		// Dates are compared as formatted strings, so what counts as the same day depends on what
		// the dateformat resource includes.
		if (nowStr.equals(dateStr)) {
			date.setText(I18n.get("Today"));
		} else {
			date.setText(dateStr);
		}
		
		String prefix = "";
		if (isArrivalTime) {
			prefix = I18n.get("Arrival") + ": ";
		} else {
			prefix = I18n.get("Departure") + ": ";
		}
		
		String timeStr = DateTimeHelper.getTimeString(stamp, getContext().getString(R.string.timeformat));
		String nowTimeStr = DateTimeHelper.getTimeString(System.currentTimeMillis(), getContext().getString(R.string.timeformat));
		// Now is shown only when both the formatted date and the formatted time equal those of the
		// current moment.
		if (nowStr.equals(dateStr) && nowTimeStr.equals(timeStr)) {
			time.setText(prefix + I18n.get("Now"));
		} else {
			// In right-to-left layouts the label, with its ": " suffix, goes after the time
			// instead of before it.
			if (AppConfig.getInstance().Layout_RTL) {
				time.setText(timeStr + (prefix));
			} else {
				time.setText(prefix + (timeStr));
			}
		}
		
		postInvalidate();
	}	
}

/*
 * Dialog for choosing a date and time, with optional departure/arrival check boxes and a Now
 * button. Each constructor calls one of the init methods, which load the layout, set up the check
 * boxes and pickers, and wire the OK, Cancel and Now buttons. The layout must be loaded before any
 * findViewById here. The isNowSelected flag tracks whether the user still means "now": picker
 * changes clear it and the Now button sets it. On OK the listener gets either -1 or the picked
 * time in milliseconds, plus whether Arrival is checked.
 */
package com.ixvatro.common.ui.views;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;

import java.util.Calendar;

public class TimePickerDialog extends Dialog {

   /**
    * Starts true, but init resets it from whether a global DateTime value exists, so a dialog
    * opened while one is set starts as not-now.
    */
   boolean                              isNowSelected           = true;
   /**
    * These flags let the Now button's own picker resets leave isNowSelected true. A date change
    * consumes the ForTime flag and a time change consumes the ForDate flag.
    */
   protected boolean                    isNowButtonClickedForTime;
   protected boolean                    isNowButtonClickedForDate;
   TimePickerDialogListener listener;

   public TimePickerDialog(Context context, Long timeInMilliSeconds) {
      super(context);
      init(timeInMilliSeconds);
   }

   public TimePickerDialog(Context context, Long timeInMilliSeconds, int theme) {
      super(context, theme);
      init(timeInMilliSeconds);
   }

   public TimePickerDialog(Context context, Long timeInMilliSeconds, boolean isArrival) {
      super(context);
      init(timeInMilliSeconds, isArrival);
   }

   public TimePickerDialog(Context context, Long timeInMilliSeconds, boolean isArrival, int theme) {
      super(context, theme);
      init(timeInMilliSeconds, isArrival);
   }

   public TimePickerDialog(Context context, boolean cancelable, OnCancelListener cancelListener, Long timeInMilliSeconds) {
      super(context, cancelable, cancelListener);
      init(timeInMilliSeconds);
   }

   public TimePickerDialog(Context context, boolean cancelable, OnCancelListener cancelListener, Long timeInMilliSeconds, boolean isArrival) {
      super(context, cancelable, cancelListener);
      init(timeInMilliSeconds, isArrival);
   }

   /**
    * Subclasses may return another layout, but it must contain every view id looked up in this
    * class.
    */
   protected int getContentViewResId() {
      return R.layout.date_time_dialog;
   }

   public TimePickerDialogListener getListener() {
      return listener;
   }

   @SuppressWarnings("deprecation")
   protected View.OnClickListener getOkButtonClickListener(final Long timeInMilliSeconds) {
      return new View.OnClickListener() {

         @Override
         public void onClick(View v) {

            TimePicker timePicker = (TimePicker) findViewById(R.id.time_picker);
            DatePicker datePicker = (DatePicker) findViewById(R.id.date_picker);
            CheckBox arrivalCheck = (CheckBox) findViewById(R.id.arrival_checkbox);
            // Move focus to the pickers before reading their values
            timePicker.requestFocus(View.FOCUS_DOWN);
            datePicker.requestFocus(View.FOCUS_DOWN);
            int hourOfDay = timePicker.getCurrentHour();
            int minute = timePicker.getCurrentMinute();
            int year = datePicker.getYear();
            int monthOfYear = datePicker.getMonth();
            int dayOfMonth = datePicker.getDayOfMonth();

            // Starting from the given time keeps its seconds and milliseconds, and with no time
            // given the current ones are kept. Only the five picked fields are overwritten.
            Calendar cal = Calendar.getInstance();

            Long dt = timeInMilliSeconds;
            if (dt != null) {
               cal.setTimeInMillis(dt);
            }

            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.YEAR, year);
            // DatePicker months are zero-based like Calendar.MONTH, so March is 2 in both and
            // needs no shift.
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            if (listener != null) {
               // -1 tells the listener to use the current time rather than a fixed instant.
               if (isNowSelected) {
                  listener.onTimePickerDialogTimeSelected(-1l, arrivalCheck.isChecked());
               }
               else {
                  listener.onTimePickerDialogTimeSelected(cal.getTimeInMillis(), arrivalCheck.isChecked());
               }
            }

            try {
               // failures while dismissing are ignored
               dismiss();
            }
            catch (Exception ex) {
            }
         }
      };
   }

   public void init(Long timeInMilliSeconds) {

      isNowSelected = !GlobalDataManager.getInstance().hasGlobalValue("DateTime");
      setTitle(I18n.get("PleaseChooseTime"));
      setContentView(getContentViewResId());

      // Departure is checked and the boxes are hidden, so the OK button reports arrival as false
      // for dialogs set up this way.
      initCheckBoxes(false);
      setDepArrVisible(false);
      initDatePickerViews(timeInMilliSeconds);

      Button ok = (Button) findViewById(R.id.ok_button);
      ok.setText(I18n.get("Set"));
      // The same start time goes to the OK listener so that fields the pickers don't show come
      // from it.
      ok.setOnClickListener(getOkButtonClickListener(timeInMilliSeconds));

      initCancelButton();
      initNowButton();
   }

   public void init(Long timeInMilliSeconds, boolean isArrival) {
      isNowSelected = !GlobalDataManager.getInstance().hasGlobalValue("DateTime");
      setTitle(I18n.get("PleaseChooseTime"));
      setContentView(getContentViewResId());

      initCheckBoxes(isArrival);
      setDepArrVisible(true);
      initDatePickerViews(timeInMilliSeconds);

      Button ok = (Button) findViewById(R.id.ok_button);
      ok.setText(I18n.get("Set"));
      ok.setOnClickListener(getOkButtonClickListener(timeInMilliSeconds));

      initCancelButton();
      initNowButton();
   }

   private void initCancelButton() {
      Button cancel = (Button) findViewById(R.id.cancel_button);
      cancel.setText(I18n.get("Cancel"));
      cancel.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            try {
               // failures while dismissing are ignored
               dismiss();
            }
            catch (Exception ex) {
            }
         }
      });
   }

   protected void initCheckBoxes(boolean isArrival) {

      final CheckBox departureCheck = (CheckBox) findViewById(R.id.departure_checkbox);
      departureCheck.setText(I18n.get("Departure"));

      final CheckBox arrivalCheck = (CheckBox) findViewById(R.id.arrival_checkbox);
      arrivalCheck.setText(I18n.get("Arrival"));

      // Checking one box unchecks the other, but unchecking one does not check the other. Both can
      // end up clear, and OK then reports arrival as false.
      departureCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
               arrivalCheck.setChecked(false);
            }
         }
      });

      arrivalCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
               departureCheck.setChecked(false);
            }
         }
      });
      // The listeners are attached before this, so the initial check already goes through the
      // exclusion.
      if (isArrival) {
         arrivalCheck.setChecked(true);
      }
      else {
         departureCheck.setChecked(true);
      }
   }

   @SuppressWarnings("deprecation")
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   protected void initDatePickerViews(Long currentTimeInMS) {

      TimePicker timePicker = (TimePicker) findViewById(R.id.time_picker);
      String timeFormat = getContext().getResources().getString(R.string.timeformat);
      // This reads as (no format resource and the system uses 24-hour time) or (a format without
      // the AM/PM letter "a"). For example, HH:mm gives a 24-hour picker and h:mm a gives a
      // 12-hour one. Otherwise the picker keeps its default mode.
      if (timeFormat == null && DateFormat.is24HourFormat(getContext()) || (timeFormat != null && !timeFormat.contains("a"))) {
         timePicker.setIs24HourView(true);
      }

      DatePicker datePicker = (DatePicker) findViewById(R.id.date_picker);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         // Hides the calendar part of the date picker, which exists from Honeycomb on, leaving
         // only the spinners.
         datePicker.setCalendarViewShown(false);
      }

      //begin: time now init
      Calendar cal = Calendar.getInstance();
      if (currentTimeInMS != null) {
         cal.setTimeInMillis(currentTimeInMS);
      }
      else { // no time given, use 'now'
         cal.setTimeInMillis(DateTimeHelper.now());
      }

      // Any date change reported here that is not flagged as coming from the Now button clears
      // isNowSelected.
      datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

         @Override
         public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (isNowButtonClickedForTime) {
               isNowButtonClickedForTime = false;
               isNowSelected = true;
            }
            else {
               isNowSelected = false;
            }

         }
      });
      // On a repeat call from the Now button, the time listener from the earlier call is still
      // attached while these values are set.
      timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
      timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

         timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
               if (isNowButtonClickedForDate) {
                  isNowButtonClickedForDate = false;
                  isNowSelected = true;
               }
               else {
                  isNowSelected = false;
               }

            }
         });
   }

   private void initNowButton() {
      Button now = (Button) findViewById(R.id.now_button);
      now.setText(I18n.get("Now"));

      try {
         now.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // The flags are raised before the reset so the picker listeners treat the resulting
               // updates as coming from Now, not from the user.
               isNowButtonClickedForDate = true;
               isNowButtonClickedForTime = true;

               // Resets both pickers to the current time, then restores "now" and clears the flags
               // so later picker changes clear isNowSelected as usual.
               initDatePickerViews(null);
               isNowSelected = true;
               isNowButtonClickedForDate = false;
               isNowButtonClickedForTime = false;
            }
         });
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Expects both check boxes in the layout. GONE removes them from the layout instead of leaving
    * blank space.
    */
   public void setDepArrVisible(boolean isVisible) {

      CheckBox departureCheck = (CheckBox) findViewById(R.id.departure_checkbox);
      CheckBox arrivalCheck = (CheckBox) findViewById(R.id.arrival_checkbox);

      if (isVisible) {
         departureCheck.setVisibility(View.VISIBLE);
         arrivalCheck.setVisibility(View.VISIBLE);
      }
      else {
         departureCheck.setVisibility(View.GONE);
         arrivalCheck.setVisibility(View.GONE);
      }
   }

   public void setListener(TimePickerDialogListener listener) {
      this.listener = listener;
   }

   public interface TimePickerDialogListener {

      /**
       * timeInMilliSeconds is -1 when Now is meant. Otherwise it is the picked date and time as
       * epoch milliseconds, with the fields read in the default time zone.
       */
      void onTimePickerDialogTimeSelected(Long timeInMilliSeconds, boolean isArrival);
   }
}

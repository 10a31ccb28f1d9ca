/*
 * Builds a date-and-time dialog and reports the user's choice to a SlideDateTimeListener. The
 * Builder fills the fields of one SlideDateTimePicker, and show() hands that same object to a new
 * PickerDialogFragment. The fragment's onCreateDialog reads those fields to seed a DatePicker and
 * a TimePicker, which sit above and below a coloured strip inside a scroll view. OK writes the
 * pickers' values back into the seeding Calendar and passes its time to the listener; Cancel
 * reports nothing.
 */
package ru.norrezo.datetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog with a date picker and a time picker; OK hands the chosen date to the listener.
 * The theme is one of android.app.AlertDialog's THEME_* values.
 */
public class SlideDateTimePicker {
    /**
     * Only the Builder writes these fields, and the fragment reads them when the dialog is built;
     * a field that is never set keeps Java's default, so an unset indicator colour is 0, a fully
     * transparent strip.
     */
    private FragmentManager _fragmentManager;
    private SlideDateTimeListener _listener;
    private Date _initialDate;
    private boolean _is24HourTime;
    private int _theme;
    private int _indicatorColor;

    private SlideDateTimePicker(FragmentManager fragmentManager) {
        _fragmentManager = fragmentManager;
    }

    public void show() {
        PickerDialogFragment fragment = new PickerDialogFragment();
        // The fragment gets the picker through a field rather than arguments, so this object must
        // be attached before onCreateDialog reads it.
        fragment._picker = this;
        fragment.show(_fragmentManager, PickerDialogFragment.class.getSimpleName());
    }

    /**
     * Every setter writes straight into the single picker made by the constructor and returns the
     * builder for chaining; build() returns that same instance, so setters called after build()
     * still change it.
     */
    public static class Builder {
        private SlideDateTimePicker _picker;

        public Builder(FragmentManager fragmentManager) {
            _picker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            _picker._listener = listener;
            return this;
        }

        /**
         * A null date starts the pickers at now.
         */
        public Builder setInitialDate(Date initialDate) {
            _picker._initialDate = initialDate;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            _picker._is24HourTime = is24HourTime;
            return this;
        }

        public Builder setTheme(int theme) {
            _picker._theme = theme;
            return this;
        }

        public Builder setIndicatorColor(int indicatorColor) {
            _picker._indicatorColor = indicatorColor;
            return this;
        }

        public SlideDateTimePicker build() {
            return _picker;
        }
    }

    public static class PickerDialogFragment extends DialogFragment {
        SlideDateTimePicker _picker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The calendar starts at the current time and takes the initial date when one is
            // given; the OK handler captures it and overwrites it with the pickers' values.
            final Calendar calendar = Calendar.getInstance();
            if (_picker._initialDate != null)
                calendar.setTime(_picker._initialDate);

            final DatePicker datePicker = new DatePicker(getActivity());
            // Calendar.MONTH and DatePicker's month are both zero-based, so the value passes
            // through unchanged; the null listener means date changes are not observed while the
            // dialog is open.
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
            final TimePicker timePicker = new TimePicker(getActivity());
            timePicker.setIs24HourView(_picker._is24HourTime);
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            // The indicator is a coloured strip between the date and the time.
            View indicator = new View(getActivity());
            indicator.setBackgroundColor(_picker._indicatorColor);

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(datePicker);
            // The strip is 4 pixels tall and spans the full width.
            layout.addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4));
            layout.addView(timePicker);
            // Both pickers stacked can be taller than the dialog, so the layout scrolls.
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.addView(layout);

            return new AlertDialog.Builder(getActivity(), _picker._theme)
                    .setView(scrollView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Seconds become 0, but this call does not touch the millisecond
                            // field, so it keeps whatever value the calendar held when it was
                            // created.
                            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                    timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                            _picker._listener.onDateTimeSet(calendar.getTime());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}

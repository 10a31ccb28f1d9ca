/*
 * Renders a date-time field as an EditText that cannot be typed into and that opens a
 * SlideDateTimePicker when clicked. fromSmp reads an optional custom format. addFormControl builds
 * the formatter from that format or from TypeHelper.DATE_TIME_FORMAT, and shows the form's stored
 * value or, when there is none, today at 12:00. Choosing a date in the picker, or pressing Enter,
 * stores the shown text as the form value for the item name and fires the form's click for it.
 * _control, dateFormatter and _date are set in addFormControl and used by setDate and the
 * listeners, so those work only after it has run.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.norrezo.datetimepicker.SlideDateTimeListener;
import ru.norrezo.datetimepicker.SlideDateTimePicker;
import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.ManagedForms.Common.TypeHelper;
import ru.norrezo.wmsmobile.R;
import ru.norrezo.wmsmobile.common.AppActivity;
import ru.norrezo.wmsmobile.communication.Smp;

public class ItemStepDateTimeBox extends ItemStep {
    AppActivity _activity;
    EditText _control;
    SimpleDateFormat dateFormatter;
    Date _date;
    private boolean _hasCustomFormat;
    private String _customFormat;

    public ItemStepDateTimeBox() {
        clear();
    }

    @Override
    public void clear() {
        // Does not call super.clear(), so base fields keep their values; a missing custom format
        // leaves _hasCustomFormat false, and the control then uses the default pattern.
        _hasCustomFormat = false;
        _customFormat = "";
    }

    public boolean hasCustomFormat() {
        return _hasCustomFormat;
    }

    public String getCustomFormat() {
        return _customFormat;
    }

    public ItemStepDateTimeBox fromSmp(ProxyObjectResolver resolver, Smp.ItemStepDateTimeBox itemStepDateTimeBox) {
        clear();
        if (itemStepDateTimeBox.hasCustomFormat()) {
            _hasCustomFormat = true;
            _customFormat = itemStepDateTimeBox.getCustomFormat();
        }

        return this;
    }

    /**
     * Keeps _date, text and the visible control in step. It needs dateFormatter and _control from
     * addFormControl.
     */
    private void setDate(Date date){
        _date = date;
        text = dateFormatter.format(_date);
        _control.setText(text);
    }

    @Override
    public Point addFormControl(MainActivity activity, RelativeLayout relativeLayout, int leftMargin, int topMargin) {
        // The activity is kept for the fragment manager that openPicker shows the dialog with.
        _activity = activity;
        // Without a custom format the date is shown as TypeHelper compares it; an empty custom
        // format produces an empty date string.
        dateFormatter = new SimpleDateFormat(_hasCustomFormat ? _customFormat : TypeHelper.DATE_TIME_FORMAT, Locale.US);

        _control = new EditText(relativeLayout.getContext());
        // With no key listener, typing cannot edit the text, so the value changes only through
        // setDate. The OnKeyListener set below still receives key events.
        _control.setKeyListener(null); // заблокировать ввод с клавиатуры

        _control.setTag(getName());

        _control.setIncludeFontPadding(false);
        // LEFT and CENTER_VERTICAL use separate bits, so adding them gives the same value as
        // OR-ing them.
        _control.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);

        _control.setTextColor(_attributes.getForeColorCode());

        // mutate() keeps the color change from reaching other views that use the same drawable
        // resource.
        GradientDrawable gradientDrawable = (GradientDrawable) _control.getContext().getResources()
                .getDrawable(R.drawable.background_edittextd).mutate();
        gradientDrawable.setColor(_attributes.getBackColorCode());
        _control.setBackground(gradientDrawable);

        setFont(_control);

        // значение из формы
        text = getForm().getItemValue(getName());
        if(text == null || text.isEmpty()){ // текущая дата, время 12:00
            // Only hours and minutes are reset. Opened at 09:15:37, the field becomes today
            // 12:00:37, formatted with dateFormatter.
            Date date = new Date();
            date.setHours(12);
            date.setMinutes(0);
            setDate(date);
        } else {
            _control.setText(text);
            // The picker opens at the shown date; a text the format can't read leaves it at now.
            _date = dateFormatter.parse(text, new ParsePosition(0));
        }

        _control.setOnKeyListener(keyListener);
        _control.setOnClickListener(clickListener);

        RelativeLayout.LayoutParams layoutParams = getLayoutParams(_control, leftMargin, topMargin);

        // минимальная высота
        if (layoutParams.height < 24)
            layoutParams.height = 24;

        relativeLayout.addView(_control, layoutParams);

        // The returned bottom edge uses the height after the raise to at least 24, so the next
        // item is placed below it.
        return new Point(layoutParams.leftMargin + layoutParams.width, layoutParams.topMargin + layoutParams.height);
    }


    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openPicker();
        }
    };

    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Every key release is reported to the form together with the current text.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                getForm().onKeyPress(getName(), keyCode, event, _control.getText().toString());
            }

            // Enter commits the shown text as the form value before firing the click, so the form
            // reads the current value.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                getForm().setFormItemValue(getName(), _control.getText().toString());
                getForm().onClick(getName());
            }
            // Returning false leaves the event unconsumed, so the view's default key handling
            // still runs.
            return false;
        }
    };

    private void openPicker(){
        new SlideDateTimePicker.Builder(_activity.getSupportFragmentManager())
                .setListener(new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(Date date) {
                        // setDate runs first so that the control shows the newly formatted date
                        // before its text is stored and the click fires.
                        setDate(date);
                        getForm().setFormItemValue(getName(), _control.getText().toString());
                        getForm().onClick(getName());
                    }
                })
                .setInitialDate(new Date())
                .setIs24HourTime(true)
                .setTheme(AlertDialog.THEME_HOLO_DARK)
                .setIndicatorColor(Color.parseColor("#0000FF"))
                .setInitialDate(_date)
                .build()
                .show();
    }
}

/*
 * Renders a push-button item. fromSmp reads the item's own background color, and ItemStep's static
 * fromSmp then fills the shared name, value, attributes and form. addFormControl builds the Button
 * with a pressed/focused/default background, applies the foreground color and font, and takes its
 * text from the form's value for this name or else the item's own value. It then adds the button
 * to the layout and returns its right and bottom edges. Clicks are sent to the owning form under
 * the item name stored in the tag.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.R;
import ru.norrezo.wmsmobile.communication.Smp;

public class ItemStepButton extends ItemStep {

    private int _bkColorCode;
    Button _control;

    public ItemStepButton() {
        clear();
    }

    @Override
    public void clear() {
        super.clear();
        _bkColorCode = 0;
    }

    public int getBkColorCode() {
        // An attribute background color other than 0 or -1 replaces the message's bkColorCode and
        // is stored, so later calls keep it. Example: bkColorCode 5 with attribute 0 returns 5;
        // with attribute 7 it returns 7 from then on.
        if (_attributes != null) // todo проверку перенести в fromSmp
            if (_attributes.getBackColorCode() != 0 && _attributes.getBackColorCode() != -1)
                _bkColorCode = _attributes.getBackColorCode();
        return _bkColorCode;
    }

    // Создание и заполнение
    public ItemStepButton fromSmp(ProxyObjectResolver resolver, Smp.ItemStepButton itemStepButton) {
        // This clear also resets the base fields, so it must run before baseFromSmp.
        // ItemStep.fromSmp calls them in that order.
        clear();
        if (itemStepButton.hasBkColorCode())
            _bkColorCode = itemStepButton.getBkColorCode();

        return this;
    }

    @Override
    public Point addFormControl(MainActivity activity, RelativeLayout relativeLayout, int leftMargin, int topMargin) {
        _control = new Button(relativeLayout.getContext());
        _control.setPadding(0, 0, 0, 0);
        _control.setFocusable(true);
        _control.setClickable(true);
        _control.setFocusableInTouchMode(false);

        _control.setIncludeFontPadding(false);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
        _control.getContext().getResources().getDrawable(R.drawable.button_pressed));

        stateListDrawable.addState(new int[]{android.R.attr.state_focused},
        _control.getContext().getResources().getDrawable(R.drawable.button_focused));

        // mutate() gives this button its own drawable state, so setColor does not tint other views
        // loaded from the same resource.
        GradientDrawable gradientDrawable = (GradientDrawable) _control.getContext().getResources()
                .getDrawable(R.drawable.button_enabled).mutate();
        gradientDrawable.setColor(getBkColorCode());
        // The empty state set matches any state. It has to come after pressed and focused because
        // StateListDrawable uses the first matching entry.
        stateListDrawable.addState(new int[]{}, gradientDrawable);
        _control.setBackground(stateListDrawable);

        _control.setTextColor(_attributes.getForeColorCode());

        setFont(_control);

        _control.setTag(getName());

        _control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name comes from the tag set above, so the form receives the item name.
                String name = view.getTag().toString();
                getForm().onClick(name);
            }
        });

        // значение из формы, иначе собственное значение элемента
        String fItemValue = getForm().getItemValue(getName());
        if (fItemValue != null && !fItemValue.isEmpty())
            this.text = fItemValue;
        else
            this.text = getItemValue();

        _control.setText(this.text);

        RelativeLayout.LayoutParams layoutParams = getLayoutParams(_control, leftMargin, topMargin);
        relativeLayout.addView(_control, layoutParams);

        if (_attributes.getFocus())
            _control.requestFocus();

        // These are the right and bottom edges, which the caller can use to place the next item.
        return new Point(layoutParams.leftMargin + layoutParams.width, layoutParams.topMargin + layoutParams.height);
    }

}

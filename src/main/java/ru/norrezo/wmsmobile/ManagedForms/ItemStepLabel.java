/*
 * Builds a clickable TextView for a label item. Its colors come from the item attributes, its text
 * comes from the template or from the form's current value, and a click reports the label's name
 * to the form. A label whose name contains "стрЗаголовок" gets its height stretched to fit wrapped
 * text.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.communication.Smp;

/**
 * Label on managed form
 */
public class ItemStepLabel extends ItemStep {

    public ItemStepLabel() {
        clear();
    }

    @Override
    public void clear() {
        super.clear();
    }

    public ItemStepLabel fromSmp(ProxyObjectResolver resolver, Smp.ItemStepLabel element) {
        clear();

        return this;
    }

    TextView _control;

    @Override
    public Point addFormControl(final MainActivity activity, RelativeLayout layout, int refX, int refY){
        _control = new TextView(layout.getContext());
        _control.setIncludeFontPadding(false);
        _control.setGravity(getTextGravity());
        _control.setTextColor(_attributes.getForeColorCode());
        // Both gradient stops use the back color, which gives a solid fill.
        _control.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { _attributes.getBackColorCode(), _attributes.getBackColorCode() }));

        setFont(_control);

        _control.setTag(getName());
        _control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the item name set above, so the form learns which label was
                // clicked.
                String tag = v.getTag().toString();
                ItemStepLabel.this.getForm().onClick(tag);
            }
        });

        // set text
        if (getIsTemplate())
            text = getForm().replaceTemplateString(getItemValue());
        else {
            // A missing or empty form value falls back to the item's own value.
            String value = getForm().getItemValue(getName());
            if (value == null || value.isEmpty()) {
                value = getItemValue();
            }
            text = value;
        }
        _control.setText(text);

        RelativeLayout.LayoutParams params;
        if (getName().contains("стрЗаголовок")) {
            params = getLayoutParams(_control, refX, refY);

            // measure(0, 0) gives the unconstrained single-line size of the text.
            _control.measure(0, 0);
            int _realWidth = _control.getMeasuredWidth();
            int _realHeigth = _control.getMeasuredHeight();
            // Wrapped height is estimated by adding one line height for each full layout width the
            // text overflows: with width 100, measured width 250 and line height 20, the loop runs
            // twice, leaves 50 and gives a height of 60.
            while (params.width < _realWidth) {
                _realWidth -= params.width;
                if (_realWidth != 0) _realHeigth += _control.getMeasuredHeight();
            }
            params.height = _realHeigth;
            layout.addView(_control, params);
            return new Point(params.leftMargin + params.width, params.topMargin + _realHeigth);
        }
        else {
            params = getLayoutParams(_control, refX, refY);
            layout.addView(_control, params);
            return new Point(params.leftMargin + params.width, params.topMargin + params.height);
        }
    }
}

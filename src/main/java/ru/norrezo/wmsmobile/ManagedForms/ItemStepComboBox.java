/*
 * Renders a drop-down list item as a Spinner. fromSmp copies the option strings and the default
 * index from the message. addFormControl sizes the spinner from a one-letter sample measured in
 * the item font, then attaches an adapter over _items that styles every row with that font. It
 * selects the default index and writes each selection back to the form as the chosen string under
 * the item name. Like the other items, it returns the control's right and bottom edges.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.R;
import ru.norrezo.wmsmobile.communication.Smp;

public class ItemStepComboBox extends ItemStep {
    Spinner _control;
    ComboBoxAdapter _itemsAdapter;
    /**
     * The adapter receives this same list object, so positions in _items and in the spinner always
     * refer to the same strings.
     */
    List<String> _items = new ArrayList<>();
    private int _defaultItem;

    public ItemStepComboBox() {
        clear();
    }

    @Override
    public void clear() {
        super.clear();
        _items.clear();
        _defaultItem = 0;
    }

    public int getDefaultItem() {
        return _defaultItem;
    }

    public List<String> items() {
        return _items;
    }


    /**
     * Конструктор ItemStepComboBox из SMP
     *
     * @param resolver прокси классов
     * @param itemStepComboBox       бинарные данные
     * @return this
     */
    public ItemStepComboBox fromSmp(ProxyObjectResolver resolver, Smp.ItemStepComboBox itemStepComboBox) {
        // This also clears the base fields, so it must run before ItemStep.fromSmp applies
        // baseFromSmp.
        clear();
        if (itemStepComboBox.hasDefaultItem())
            _defaultItem = itemStepComboBox.getDefaultItem();
        // Strings are appended in message order and duplicates are kept, so the message's index
        // positions hold in _items.
        for (String item : itemStepComboBox.getItemsList())
            _items.add(item);

        return this;
    }

    @Override
    public Point addFormControl(MainActivity activity, RelativeLayout relativeLayout, int leftMargin, int topMargin) {
        _control = new Spinner(relativeLayout.getContext(), Spinner.MODE_DROPDOWN);
        _control.setTag(getName());

        _control.setBackground(_control.getContext().getResources().getDrawable(R.drawable.gradient_spinner));

        // With auto height, measureText measures this one line in the item font, which gives a
        // single-line spinner height; the letter itself is never shown.
        text = "T"; // для измерения высоты
        RelativeLayout.LayoutParams layoutParams = getLayoutParams(_control, leftMargin, topMargin);
        relativeLayout.addView(_control, layoutParams);


        _itemsAdapter = new ComboBoxAdapter(_control.getContext(), android.R.layout.simple_spinner_item, _items);
        _itemsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _control.setAdapter(_itemsAdapter);
        // The default is a position in _items; for example, 0 picks the first message string.
        _control.setSelection(_defaultItem);
        _control.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                // pos indexes the list the adapter shows, so the form stores the visible string,
                // not its index.
                getForm().setFormItemValue(getName(), _items.get(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        if (_attributes.getFocus())
            _control.requestFocus();

        return new Point(layoutParams.leftMargin + layoutParams.width, layoutParams.topMargin + layoutParams.height);
    }

    /**
     * Both views inflate the platform simple_spinner_item layout and apply the item's font, so the
     * closed spinner and the open list rows look alike. A recycled convertView is reused rather
     * than inflated again.
     */
    private class ComboBoxAdapter extends ArrayAdapter<String> {
        List<String> items = new ArrayList<>();
        Context context;

        public ComboBoxAdapter(Context c, int spinnerItemId, List<String> items) {
            super(c, spinnerItemId, items);
            this.items = items;
            context = c;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            // text1 is the TextView id inside the platform simple_spinner_item layout.
            TextView text = convertView.findViewById(android.R.id.text1); // сделано на основе дефолтового Spinner Item
            text.setIncludeFontPadding(false);
            text.setText(items.get(position));
            // The font is set again on every bind because a recycled view may come from any
            // position.
            setFont(text);

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            TextView text = convertView.findViewById(android.R.id.text1);
            text.setIncludeFontPadding(false);
            text.setText(items.get(position));
            setFont(text);

            return convertView;
        }
    }

}

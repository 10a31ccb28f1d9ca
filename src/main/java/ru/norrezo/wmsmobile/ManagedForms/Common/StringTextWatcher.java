package ru.norrezo.wmsmobile.ManagedForms.Common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import ru.norrezo.wmsmobile.ManagedForms.ItemStepTextBox;

/**
 * Puts every edit of a plain text box into the form's values under the item's name.
 */
public class StringTextWatcher implements TextWatcher {

    private ItemStepTextBox _step;

    public StringTextWatcher(ItemStepTextBox step, EditText editText) {
        _step = step;
    }

    /** Not used */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /** Not used */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every keystroke, so the value is always current; an emptied box stores "", not
        // null.
        _step.getForm().setFormItemValue(_step.getName(), s.toString());
    }
}

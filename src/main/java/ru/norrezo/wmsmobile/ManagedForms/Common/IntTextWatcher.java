/*
 * Guards an integer input field: the text and cursor saved before each edit are put back when the
 * new text doesn't parse as an int, and otherwise the number goes to the step's form value under
 * the step's name. The restore's own setText comes back through these callbacks with the flag set,
 * so it is neither saved nor parsed, and afterTextChanged clears the flag.
 */
package ru.norrezo.wmsmobile.ManagedForms.Common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import ru.norrezo.wmsmobile.ManagedForms.ItemStepTextBox;

public class IntTextWatcher implements TextWatcher {

    private ItemStepTextBox _step;

    private String mPreviousValue = "";
    private int mCursorPosition;
    private EditText mEditText;
    private boolean mRestoringPreviousValueFlag = false;

    public IntTextWatcher(ItemStepTextBox step, EditText editText) {
        _step = step;
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!mRestoringPreviousValueFlag) {
            mPreviousValue = s.toString();
            mCursorPosition = mEditText.getSelectionStart();
        }
    }

    /** Not used */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!mRestoringPreviousValueFlag) {
            int number;
            try {
                String strValue = s.toString();
                // Empty text stores 0, and parsing drops leading zeros, so "007" is stored as "7".
                // Values outside the int range such as "3000000000", or a lone "-", throw and are
                // undone.
                if (strValue == null || strValue.isEmpty())
                    number = 0;
                else
                    number = Integer.parseInt(strValue);
            } catch (NumberFormatException e) {
                restorePreviousValue();
                return;
            }
            _step.getForm().setFormItemValue(_step.getName(), String.valueOf(number));
        } else {
            mRestoringPreviousValueFlag = false;
        }
    }

    private void restorePreviousValue() {
        mRestoringPreviousValueFlag = true;
        mEditText.setText(mPreviousValue);
        mEditText.setSelection(mCursorPosition);
    }
}

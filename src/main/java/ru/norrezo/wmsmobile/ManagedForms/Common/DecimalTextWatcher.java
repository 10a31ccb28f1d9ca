/*
 * Guards a decimal input field: before each edit it saves the text and cursor, and after the edit
 * it checks the digit counts and parses the text as a double. It then either writes the number
 * into the step's form value under the step's name, or puts the saved text and cursor back. A
 * restore sets a flag, so the before and after callbacks fired by its own setText skip saving and
 * parsing, and the after callback clears the flag.
 */
package ru.norrezo.wmsmobile.ManagedForms.Common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import ru.norrezo.wmsmobile.ManagedForms.ItemStepTextBox;

public class DecimalTextWatcher implements TextWatcher {

    private ItemStepTextBox _step;

    private String mPreviousValue = "";
    private int mCursorPosition;
    private EditText mEditText;
    private boolean mRestoringPreviousValueFlag = false;

    /**
     * передать значение с параметрами длины в целой и нецелой части;
     * восстанавливать предыдущее значение если оно не подходит по длине
     * @param step
     * @param editText
     */
    public DecimalTextWatcher(ItemStepTextBox step, EditText editText) {
        _step = step;
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!mRestoringPreviousValueFlag) {
            // Skipped during a restore so the saved text stays the last accepted value.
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
            Double number = null;
            try {
                String strValue = s.toString();
                if(!isValid(strValue))
                {
                    restorePreviousValue();
                    return;
                }
                // Empty text stores 0.0, and a parsed value is stored in String.valueOf form, so
                // "12" becomes "12.0".
                if (strValue == null || strValue.isEmpty())
                    number = 0.0;
                else
                    number = Double.parseDouble(strValue);
            } catch (NumberFormatException e) {
                // Text the parser rejects, such as a lone ".", is undone.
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

    /**
     * проверяет длину в целой и нецелой части числа
     * @param value проверяемое значение
     * @return true если длина подходит
     */
    private boolean isValid(String value)
    {
        int INT_PART = 10;
        int FRAC_PART = 10;
        int sep = value.indexOf('.');
        int i = 0,f = 0;

        if(sep>=0) // разделитель есть
        {
            f = value.length() - sep - 1;
            i = sep;
        }
        else // разделителя нет
        {
            i = value.length();
        }

        // The integer part counts everything before the first '.', a sign included. Example:
        // "1234567890.12345" has i=10 and f=5, so it passes both limits of 10 but fails i+f<15 and
        // is rejected.
        return i<(INT_PART+1) && f<(FRAC_PART+1) && i+f<15;
    }
}

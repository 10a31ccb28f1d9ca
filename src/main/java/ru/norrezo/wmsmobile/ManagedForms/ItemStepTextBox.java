/*
 * Builds an EditText for an input item whose value type and password, read-only and multiline
 * flags come from the server message. addFormControl fills the box with the form's current value
 * for the item. It then picks an input type and a text watcher by value type and attaches
 * keyListener. keyListener turns Enter and arrow keys into form clicks or key-press reports, while
 * clickListener does nothing.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.ManagedForms.Common.DecimalTextWatcher;
import ru.norrezo.wmsmobile.ManagedForms.Common.IntTextWatcher;
import ru.norrezo.wmsmobile.ManagedForms.Common.StringTextWatcher;
import ru.norrezo.wmsmobile.R;
import ru.norrezo.wmsmobile.communication.Smp;

/**
 * Editbox on managed form
 */
public class ItemStepTextBox extends ItemStep {

    public ItemStepTextBox() {
        clear();
    }

    /**
     * Resets the box to an untyped, editable, single-line, plain-text one; fromSmp then overrides
     * only the flags that the message carries.
     */
    @Override
    public void clear() {
        super.clear();
        _typeValue = "";
        _isTrustedKey = false;
        _isReadOnly = false;
        _isMultiline = false;
        _isPasswod = false;
    }

    // тип значения элемента, который является окном ввода
    public String getTypeValue() {
        return _typeValue;
    } private String _typeValue;
    // доверенный ключ
    public boolean getIsTrustedKey() {
        return _isTrustedKey;
    } private boolean _isTrustedKey;
    // элемент "только для чтения"
    public boolean getIsReadOnly() {
        return _isReadOnly;
    } private boolean _isReadOnly;
    // многострочный элемент
    public boolean getIsMultiline() {
        return _isMultiline;
    } private boolean _isMultiline;
    // элемент "пароль"
    public boolean getIsPasswod() {
        return _isPasswod;
    } private boolean _isPasswod;

    public ItemStepTextBox fromSmp(ProxyObjectResolver resolver, Smp.ItemStepTextBox element) {
        clear();

        if (element.hasTypeValue()) _typeValue= element.getTypeValue();
        if (element.hasIsTrustedKey()) _isTrustedKey= element.getIsTrustedKey();
        if (element.hasIsReadOnly()) _isReadOnly= element.getIsReadOnly();
        if (element.hasIsMultiline()) _isMultiline= element.getIsMultiline();
        if (element.hasIsPasswod()) _isPasswod= element.getIsPasswod();

        return this;
    }

    EditText _control;

    /**
     * keyListener reads _isReadOnly and _control at the moment a key arrives, so it sees values
     * set after it was created.
     */
    View.OnKeyListener keyListener= new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            boolean isKeyDown = event.getAction()== KeyEvent.ACTION_DOWN;
            boolean isKeyUp = event.getAction()== KeyEvent.ACTION_UP;
            boolean isEnter = keyCode== KeyEvent.KEYCODE_ENTER;
            boolean isDownArrow = keyCode== KeyEvent.KEYCODE_DPAD_DOWN;
            boolean isUpArrow = keyCode== KeyEvent.KEYCODE_DPAD_UP;

            // в режиме readonly обрабатываются только стрелки вверх/вниз и enter
            if (_isReadOnly && !(isDownArrow || isUpArrow || isEnter))
                return true;

            // Enter on key down and the down arrow on key up are both reported to the form as a
            // click on this item.
            if (isKeyDown && isEnter || (isDownArrow && isKeyUp && !isKeyDown)) {
                getForm().onClick(getName());
            } else if ((isKeyUp && !isKeyDown) || isUpArrow && !isKeyDown) {
                // Any other key up, including the Enter and up-arrow key ups, goes to onKeyPress
                // together with the text as it is at that moment.
                String currentVal= _control.getText().toString();
                getForm().onKeyPress(getName(), keyCode, event, currentVal);
            }
            else if (!(isDownArrow || isUpArrow))
                return false;

            // Arrow key downs reach this return and are consumed; other key downs returned false
            // above, so the EditText handles typing itself.
            return true;
        }
    };

    View.OnClickListener clickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    @Override
    public Point addFormControl(final MainActivity activity, RelativeLayout layout, int refX, int refY){
        _control = new EditText(layout.getContext());
        _control.setTag(getName());
        _control.setIncludeFontPadding(false);
        _control.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        _control.setTextColor(_attributes.getForeColorCode());
        // Mutated, so setColor does not change the state that other users of the drawable share.
        GradientDrawable d= (GradientDrawable)_control.getContext().getResources().getDrawable(R.drawable.background_edittextd).mutate();
        d.setColor(_attributes.getBackColorCode());
        _control.setBackground(d);
        setFont(_control);
        // The box is single-line unless the message marks the item multiline.
        _control.setSingleLine(!_isMultiline);

        // The text is the form's stored value for this item name, not the item's own value.
        text= getForm().getItemValue(getName());
        _control.setText(text);

        // clear leaves _typeValue as an empty string, so an item with no type falls to the
        // plain-text default.
        switch(_typeValue) {
            case "int":
                _control.setLongClickable(false);
                // The number-password variation masks the digits of a password box.
                if(_isPasswod) _control.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                else _control.setInputType(InputType.TYPE_CLASS_NUMBER);
                _control.addTextChangedListener(new IntTextWatcher(this, _control));
                break;
            case "float":
                _control.setLongClickable(false);
                if(_isPasswod) _control.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                else _control.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                _control.addTextChangedListener(new DecimalTextWatcher(this, _control));
                break;
            default:
                if(_isPasswod) _control.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                else _control.setInputType(InputType.TYPE_CLASS_TEXT);
                _control.addTextChangedListener(new StringTextWatcher(this, _control));
                break;
        }
        // A read-only box takes no typed text; arrows and Enter still reach keyListener.
        if (_isReadOnly)
            _control.setKeyListener(null);

        RelativeLayout.LayoutParams params = getLayoutParams(_control, refX, refY);
        // A computed height below 24 is raised, so a height of 18 becomes 24.
        if (params.height < 24)
            params.height = 24;
        _control.setOnKeyListener(keyListener);
        _control.setOnClickListener(clickListener);
        layout.addView(_control, params);

        if(_attributes.getFocus())
            _control.requestFocus();
        else {
            // Without focus, the caret is placed after the existing text, so with "42" it sits
            // after the 2.
            int pos = _control.length();
            Editable etext = _control.getText();
            Selection.setSelection(etext, pos);
        }

        // The returned corner includes any raised height, so the next item is placed below the
        // enlarged box.
        return new Point(params.leftMargin + params.width, params.topMargin + params.height);
    }
}

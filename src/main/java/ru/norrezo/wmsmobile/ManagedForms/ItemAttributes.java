/*
 * Holds the position, size, font, color, alignment and focus settings of one form item, decoded
 * from an Smp.ItemAttributes message. The constructor calls clear, so a new instance starts at
 * zero, false and an empty font name. fromSmp then overwrites only the fields the message marks as
 * present and returns this, so it can be chained on construction. ItemStep reads these values
 * through the getters when it sizes, places and styles each control.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import ru.norrezo.wmsmobile.communication.Smp;

public class ItemAttributes {

    /**
     * ItemStep.getLayoutParams uses pointX as the left margin only when the caller passes 0, and
     * uses pointY as the top margin whenever pointY is non-zero.
     */
    private int _pointX;
    private int _pointY;
    private int _width;
    private int _height;
    /**
     * When auto height is set, ItemStep measures the item's text to get the height. When auto
     * width is set, the width is width minus left margin minus 3; otherwise it is width minus 6.
     */
    private boolean _isAutoHeight;
    private boolean _isAutoWidth;
    private String _fontName;
    private float _fontSize;
    /**
     * FontStyle turns this code into a Typeface style plus underline and strikeout flags in
     * ItemStep.setFont.
     */
    private int _fontStyleCode;
    private int _foreColorCode;
    /**
     * ItemStepButton treats 0 and -1 here as unset and keeps its own background color.
     */
    private int _backColorCode;
    /**
     * ItemStep.getTextGravity maps 1 to left, 2 to center and 4 to right; any other code gets only
     * TOP gravity.
     */
    private int _textAlignCode;
    private boolean _focus;
    private int _formHeight;

    public ItemAttributes() {
        clear();
    }

    public void clear() {
        _pointX = 0;
        _pointY = 0;
        _width = 0;
        _height = 0;
        _isAutoHeight = false;
        _isAutoWidth = false;
        _fontName = "";
        _fontSize = 0f;
        _fontStyleCode = 0;
        _foreColorCode = 0;
        _backColorCode = 0;
        _textAlignCode = 0;
        _focus = false;
        _formHeight = 0;
    }

    public int getPointX() {
        return _pointX;
    }

    public int getPointY() {
        return _pointY;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    public boolean getIsAutoHeight() {
        return _isAutoHeight;
    }

    public boolean getIsAutoWidth() {
        return _isAutoWidth;
    }

    public String getFontName() {
        return _fontName;
    }

    public float getFontSize() {
        return _fontSize;
    }

    public int getFontStyleCode() {
        return _fontStyleCode;
    }

    public int getForeColorCode() {
        return _foreColorCode;
    }

    public int getBackColorCode() {
        return _backColorCode;
    }

    public int getTextAlignCode() {
        return _textAlignCode;
    }

    public boolean getFocus() {
        return _focus;
    }

    public int getFormHeight() {
        return _formHeight;
    }

    /**
     * This is a partial update: a message carrying only width changes just _width. Calling it
     * twice on one instance therefore merges both messages, with later values winning.
     */
    public ItemAttributes fromSmp(Smp.ItemAttributes itemAttributes) {
        if (itemAttributes.hasPointX())
            _pointX = itemAttributes.getPointX();
        if (itemAttributes.hasPointY())
            _pointY = itemAttributes.getPointY();
        if (itemAttributes.hasWidth())
            _width = itemAttributes.getWidth();
        if (itemAttributes.hasHeight())
            _height = itemAttributes.getHeight();

        if (itemAttributes.hasIsAutoHeight())
            _isAutoHeight = itemAttributes.getIsAutoHeight();
        if (itemAttributes.hasIsAutoWidth())
            _isAutoWidth = itemAttributes.getIsAutoWidth();

        if (itemAttributes.hasFontName())
            _fontName = itemAttributes.getFontName();
        if (itemAttributes.hasFontSize())
            _fontSize = itemAttributes.getFontSize();
        if (itemAttributes.hasFontStyleCode())
            _fontStyleCode = itemAttributes.getFontStyleCode();

        if (itemAttributes.hasForeColorCode())
            _foreColorCode = itemAttributes.getForeColorCode();
        if (itemAttributes.hasBackColorCode())
            _backColorCode = itemAttributes.getBackColorCode();

        if (itemAttributes.hasTextAlignCode())
            _textAlignCode = itemAttributes.getTextAlignCode();

        if (itemAttributes.hasFocus())
            _focus = itemAttributes.getFocus();
        if (itemAttributes.hasFormHeight())
            _formHeight = itemAttributes.getFormHeight();

        return this;
    }

}

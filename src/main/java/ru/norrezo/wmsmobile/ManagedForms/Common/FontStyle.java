/*
 * Holds a font style bit mask (bold 1, italic 2, underline 4, strikeout 8) and, on each setStyle,
 * unpacks it into public boolean flags; getStyle builds a mask from the bold and italic flags
 * only.
 */
package ru.norrezo.wmsmobile.ManagedForms.Common;

public class FontStyle {

    public static final int NORMAL = 0;
    public static final int BOLD = 1;
    public static final int ITALIC = 2;
    public static final int UNDERLINE = 4;
    public static final int STRIKEOUT = 8;

    public FontStyle(int style) {
        setStyle(style);
    }

    public void setStyle(int style) {
        this.style = style;
        // Normal only when no style bit is set.
        isNormal = style == NORMAL;
        // Each flag tests its own bit, so 3 sets both bold and italic.
        isBold = (style & BOLD) == BOLD;
        isItalic = (style & ITALIC) == ITALIC;
        isUnderline = (style & UNDERLINE) == UNDERLINE;
        isStrikeout = (style & STRIKEOUT) == STRIKEOUT;

    }

    public int getStyle() {
        int result = 0;
        if (isBold)
            result |= BOLD;
        if (isItalic)
            result |= ITALIC;
        return result;
    }

    public boolean isNormal;
    public boolean isBold;
    public boolean isItalic;
    public boolean isUnderline;
    public boolean isStrikeout;
    public int style;

}

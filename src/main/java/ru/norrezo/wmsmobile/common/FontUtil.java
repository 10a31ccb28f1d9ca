/*
 * Resolves a font family name and style bits to a typeface loaded from the app's assets, falling
 * back to the given default otherwise. Any family whose lowercase name contains "tahoma" or
 * "verdana" gets one of four bundled faces, chosen by the bold and italic bits. Regular and bold
 * load Tahoma files, while italic and bold-italic load verdana files. Each face is created on its
 * first request and cached in a static field for later calls. Assets are reached through
 * MainActivity.instance(), so nothing is loaded while that returns null.
 */
package ru.norrezo.wmsmobile.common;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import ru.norrezo.wmsmobile.MainActivity;

public class FontUtil {

    private static Typeface _tahomaTypeface;
    private static Typeface _tahomaTypefaceBold;
    private static Typeface _tahomaTypefaceItalic;
    private static Typeface _tahomaTypefaceBoldItalic;


    public static Typeface getTypeface(String fontFamily, int style, Typeface defaultTypeface) {
        if (fontFamily == null) {
            return defaultTypeface;
        }
        // Example: Typeface.BOLD_ITALIC sets both bits, so the bold-italic branch is tested first
        // and wins over plain bold or italic.
        boolean isBold = (style & Typeface.BOLD) != 0;
        boolean isItalic = (style & Typeface.ITALIC) != 0;
        boolean isBoldItalic = isBold && isItalic;
        // With no MainActivity instance there are no assets to read, so every family falls back to
        // the default.
        if (MainActivity.instance() != null) {
            fontFamily = fontFamily.toLowerCase();
            if (fontFamily.contains("tahoma") || fontFamily.contains("verdana")) {
                if (isBoldItalic) {
                    return getTahoma_BoldItalic();
                } else if (isBold) {
                    return getTahoma_Bold();
                } else if (isItalic) {
                    return getTahoma_Italic();
                } else {
                    return getTahoma_Regular();
                }
            }
        }
        return defaultTypeface;
    }


    private static Typeface getTahoma_Regular() {
        if (_tahomaTypeface == null) {
            AssetManager am = MainActivity.instance().getAssets();
            _tahomaTypeface = Typeface.createFromAsset(am, "Tahoma.ttf");
        }
        return _tahomaTypeface;
    }

    private static Typeface getTahoma_Italic() {
        if (_tahomaTypefaceItalic == null) {
            AssetManager am = MainActivity.instance().getAssets();
            _tahomaTypefaceItalic = Typeface.createFromAsset(am, "verdanai.ttf");
        }
        return _tahomaTypefaceItalic;
    }

    private static Typeface getTahoma_Bold() {
        if (_tahomaTypefaceBold == null) {
            AssetManager am = MainActivity.instance().getAssets();
            _tahomaTypefaceBold = Typeface.createFromAsset(am, "Tahoma_bold.ttf");
        }
        return _tahomaTypefaceBold;
    }

    private static Typeface getTahoma_BoldItalic() {
        if (_tahomaTypefaceBoldItalic == null) {
            AssetManager am = MainActivity.instance().getAssets();
            _tahomaTypefaceBoldItalic = Typeface.createFromAsset(am, "verdanaz.ttf");
        }
        return _tahomaTypefaceBoldItalic;
    }

}

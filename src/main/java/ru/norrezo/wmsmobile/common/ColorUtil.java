/*
 * Derives a color by scaling its alpha by a factor and shifting red, green and blue by the same
 * delta, with each channel clamped to 0–255.
 */
package ru.norrezo.wmsmobile.common;

import android.graphics.Color;

public class ColorUtil {
    /**
     * Example: 0xC8FA0A00 with alpha 0.5 and delta 20 gives alpha 200*0.5 = 100, red 250+20
     * clamped to 255, green 10+20 = 30, and blue 0+20 = 20.
     */
    public static int transformColor(int clrStart, float alpha, int deltaRGB) {
        int a = (int) (alpha * Color.alpha(clrStart));
        int r = ensureColorInRange(Color.red(clrStart) + deltaRGB);
        int g = ensureColorInRange(Color.green(clrStart) + deltaRGB);
        int b = ensureColorInRange(Color.blue(clrStart) + deltaRGB);
        return Color.argb(a, r, g, b);
    }

    private static int ensureColorInRange(int c) {
        return Math.max(0, Math.min(255, c));
    }
}

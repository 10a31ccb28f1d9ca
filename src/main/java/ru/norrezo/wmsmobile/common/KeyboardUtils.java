package ru.norrezo.wmsmobile.common;

/**
 * Whether the soft keyboard is shown; MainActivity keeps it current from its layout changes.
 */
public class KeyboardUtils {
    /**
     * Written from MainActivity's layout listener; it stays false until the first layout.
     */
    public static boolean IsSoftKeyboardVisible = false;
}

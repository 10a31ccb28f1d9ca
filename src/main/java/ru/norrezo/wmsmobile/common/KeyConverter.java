/*
 * Maps an Android key code to a Windows virtual-key number and returns 0 for any key it does not
 * handle. Letters, digits and function keys are converted by fixed offsets over their contiguous
 * Android ranges, and the other supported keys by a lookup switch. When the soft keyboard is
 * hidden, BACK is first remapped to ESCAPE, so its result depends on the shared KeyboardUtils
 * flag.
 */
package ru.norrezo.wmsmobile.common;

import android.view.KeyEvent;

public class KeyConverter {

    // Переводит код клавиши Android в виртуальный код клавиши Windows
    public static int convert(int keyCode, KeyEvent event) {
        // Без экранной клавиатуры кнопка BACK работает как ESC
        if (!KeyboardUtils.IsSoftKeyboardVisible) {
            // After this remap, BACK reaches the switch case that yields 8 only while the soft
            // keyboard is visible.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                keyCode = KeyEvent.KEYCODE_ESCAPE;
            }
        }

        // The three ranges do not overlap, so at most one offset applies: KEYCODE_A (29) plus 36
        // gives 65, KEYCODE_0 (7) plus 41 gives 48, and KEYCODE_F1 (131) minus 19 gives 112.
        int result = 0;
        //Обычные символы
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
            result = keyCode + 36;
        //Цифры
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
            result = keyCode + 41;
        //F
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12)
            result = keyCode - 19;
        // The switch runs only when no range matched, and any key it does not list leaves result
        // at 0.
        if (result == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    result = 8;
                    break;
                case KeyEvent.KEYCODE_ESCAPE:
                    result = 27;
                    break;
                case KeyEvent.KEYCODE_CAPS_LOCK:
                    result = 20;
                    break;
                case KeyEvent.KEYCODE_COMMA:
                    result = 188;
                    break;
                case KeyEvent.KEYCODE_PERIOD:
                    result = 190;
                    break;
                case KeyEvent.KEYCODE_TAB:
                    result = 9;
                    break;
                case KeyEvent.KEYCODE_SPACE:
                    result = 32;
                    break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    result = 13;
                    break;
                case KeyEvent.KEYCODE_DEL:
                    result = 46;
                    break;
                case KeyEvent.KEYCODE_PAGE_UP:
                    result = 33;
                    break;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    result = 34;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    result = 38;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    result = 40;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    result = 37;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    result = 39;
                    break;
                case KeyEvent.KEYCODE_BREAK:
                    result = 19;
                    break;
                case KeyEvent.KEYCODE_MOVE_HOME:
                    result = 36;
                    break;
                case KeyEvent.KEYCODE_MOVE_END:
                    result = 35;
                    break;
                case KeyEvent.KEYCODE_INSERT:
                    result = 45;
                    break;
            }
        }
        return result;
    }
}

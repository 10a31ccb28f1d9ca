/*
 * Checks KeyConverter.convert for key codes sent as ACTION_DOWN events. Letters map to their
 * uppercase characters and digits to their characters. F1 and F12 map to 112 and 123, and an
 * unmapped key gives 0. Back gives a value that depends on the static
 * KeyboardUtils.IsSoftKeyboardVisible.
 */
package ru.norrezo.wmsmobile.common;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyConverterTest {
    /**
     * Saved so tearDown can restore the static flag that the Back test changes.
     */
    private final boolean _keyboardVisible = KeyboardUtils.IsSoftKeyboardVisible;

    @After
    public void tearDown() {
        KeyboardUtils.IsSoftKeyboardVisible = _keyboardVisible;
    }

    private static int convert(int keyCode) {
        return KeyConverter.convert(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void convertsLettersDigitsAndFKeys() {
        assertEquals('A', convert(KeyEvent.KEYCODE_A));
        assertEquals('Z', convert(KeyEvent.KEYCODE_Z));
        assertEquals('0', convert(KeyEvent.KEYCODE_0));
        assertEquals('9', convert(KeyEvent.KEYCODE_9));
        assertEquals(112, convert(KeyEvent.KEYCODE_F1));
        assertEquals(123, convert(KeyEvent.KEYCODE_F12));
        assertEquals(0, convert(KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void backIsEscapeOnlyWithoutSoftKeyboard() {
        KeyboardUtils.IsSoftKeyboardVisible = false;
        assertEquals(27, convert(KeyEvent.KEYCODE_BACK));
        KeyboardUtils.IsSoftKeyboardVisible = true;
        assertEquals(8, convert(KeyEvent.KEYCODE_BACK));
    }
}

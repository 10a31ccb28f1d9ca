package ru.norrezo.wmsmobile.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void correctBarcodeShowsControlChars() {
        assertEquals("\\x00]C1\\x1D21\\x09ab\\x0A", Utils.correctBarcode("\u0000]C1\u001D21\tab\n"));
        assertEquals(" $\\x~Я\u007F", Utils.correctBarcode(" $\\x~Я\u007F"));
    }
}

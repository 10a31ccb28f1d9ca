package ru.norrezo.wmsmobile.ManagedForms;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.norrezo.wmsmobile.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class OperationTest {

    @After
    public void tearDown() {
        MainActivity.clearValues();
    }

    @Test
    public void replaceTemplateStringUsesValueStore() {
        Operation operation = new Operation();
        MainActivity.setFormItemValue("cell", "[##zone##]-[##row##]");
        MainActivity.setFormItemValue("zone", "A");
        MainActivity.setFormItemValue("row", "7");
        MainActivity.setFormItemValue("empty", null);

        assertEquals("Ячейка A-7!", operation.replaceTemplateString("Ячейка [##cell##][##empty##]!"));
        assertEquals("[##unknown##] 7", operation.replaceTemplateString("[##unknown##] [##row##]"));
    }
}

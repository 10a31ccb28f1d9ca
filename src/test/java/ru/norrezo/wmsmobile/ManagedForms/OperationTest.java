/*
 * Exercises Operation's replacement of [##name##] markers from the value store that MainActivity
 * fills through its static setFormItemValue, and its removal of forms by name. The store is
 * static, so values set in one test would reach the next; tearDown clears it after each test.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.communication.Smp;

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

        // The cell value holds markers itself, so replacing [##cell##] expands them in turn:
        // "[##cell##]" gives "[##zone##]-[##row##]", then "A-7". The null value of "empty" turns
        // into nothing, and a name never set stays as written.
        assertEquals("Ячейка A-7!", operation.replaceTemplateString("Ячейка [##cell##][##empty##]!"));
        assertEquals("[##unknown##] 7", operation.replaceTemplateString("[##unknown##] [##row##]"));
    }

    @Test
    public void valuesReferringToEachOtherStopAfterOnePassPerValue() throws InterruptedException {
        final Operation operation = new Operation();
        MainActivity.setFormItemValue("a", "[##b##]");
        MainActivity.setFormItemValue("b", "[##a##]");
        MainActivity.setFormItemValue("self", "x[##self##]");
        final String[] results = new String[2];
        // The work runs on a daemon thread joined for at most 5 seconds, so a replacement that
        // never ends leaves results null and fails the assertions instead of hanging the run.
        // results[0] may end on either marker of the a/b cycle.
        Thread replace = new Thread(() -> {
            results[0] = operation.replaceTemplateString("[##a##]");
            results[1] = operation.replaceTemplateString("[##self##]");
        });
        replace.setDaemon(true);
        replace.start();
        replace.join(5000);
        assertTrue(results[0], results[0].matches("\\[##[ab]##\\]"));
        assertTrue(results[1], results[1].endsWith("x[##self##]"));
    }

    @Test
    public void deleteOperationFormsSkipsFormsThatFailedToResolve() {
        Operation operation = new Operation();
        OperationForm srv = new OperationForm().fromSmp(Smp.OperationForm.newBuilder().setName("Srv").build());
        // Deleting "Srv" has to step over the null entry, remove only the named form and keep the
        // null in place.
        operation.forms().add(null);
        operation.forms().add(srv);
        operation.deleteOperationForms("Srv");
        assertEquals(Arrays.asList((OperationForm) null), operation.forms());
    }
}

/*
 * Resolves a proxy graph with a back-reference and a duplicate through one ProxyObjectResolver,
 * whose key registry lasts across calls. The form's payload points to key 1, the operation still
 * being resolved. Getting the same instance back requires the operation to be registered under key
 * 1 before its forms are parsed. The second form proxy reuses key 2. Key 3 was never registered,
 * so it resolves to null.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.norrezo.wmsmobile.communication.Bcl;
import ru.norrezo.wmsmobile.communication.Smp;

/** New keys build and register objects; existing keys give back the registered instance. */
@RunWith(RobolectricTestRunner.class)
public class ProxyObjectResolverTest {
    /**
     * A proxy that only names a key already given to a registered object; it carries no payload.
     */
    private static Bcl.NetObjectProxy existing(int key) {
        return Bcl.NetObjectProxy.newBuilder().setExistingObjectKey(key).build();
    }

    @Test
    public void newKeysRegisterAndExistingKeysResolveToThem() {
        Smp.OperationForm form = Smp.OperationForm.newBuilder().setName("Приемка").setIndex(1).setOperation(existing(1)).build();
        Smp.Operation operation = Smp.Operation.newBuilder().setStartOperation("Приемка")
                .addForms(Bcl.NetObjectProxy.newBuilder().setNewObjectKey(2).setPayload(form.toByteString()))
                .addForms(existing(2)).build();
        ProxyObjectResolver resolver = new ProxyObjectResolver();

        Operation resolved = resolver.ResolveOperation(Bcl.NetObjectProxy.newBuilder().setNewObjectKey(1).setPayload(operation.toByteString()).build());

        assertEquals("Приемка", resolved.getStartOperation());
        assertEquals(2, resolved.forms().size());
        OperationForm resolvedForm = resolved.forms().get(0);
        assertEquals(1, resolvedForm.getIndex());
        assertSame(resolved, resolvedForm.getOperation());
        assertSame(resolvedForm, resolved.forms().get(1));
        assertSame(resolved, resolver.ResolveOperation(existing(1)));
        assertNull(resolver.ResolveOperationForm(existing(3)));
    }
}

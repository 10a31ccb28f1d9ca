/*
 * Holds the optional Operation from an Smp.GetFormsResponse, converted by the resolver's
 * ResolveOperation; hasOperation stays false until fromSmp finds one.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import ru.norrezo.wmsmobile.communication.Smp;

public class GetFormsResponse {
    /// операции
    Operation _operation;

    public boolean hasOperation()
    {
        return _operation != null;
    }
    public Operation getOperation() { return  _operation; }


    public GetFormsResponse() {
        clear();
    }

    public void clear() {
        _operation=null;
    }

    public GetFormsResponse fromSmp(Smp.GetFormsResponse source) {
        return fromSmp(new ProxyObjectResolver(), source);
    }

    public GetFormsResponse fromSmp(ProxyObjectResolver resolver, Smp.GetFormsResponse obj) {
        // Reset first so a message without an operation leaves hasOperation false on a reused
        // instance.
        clear();
        if (obj.hasOperation()) { _operation = resolver.ResolveOperation(obj.getOperation());}
        return this;
    }

}

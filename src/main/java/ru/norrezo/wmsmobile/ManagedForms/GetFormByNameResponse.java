/*
 * Holds the optional OperationForm carried by an Smp.GetFormByNameResponse and converts it through
 * the resolver's ResolveOperationForm; the one-argument fromSmp supplies a new
 * ProxyObjectResolver.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import ru.norrezo.wmsmobile.communication.Smp;

public class GetFormByNameResponse {

    public GetFormByNameResponse() {
        clear();
    }

    public void clear() {
        _form = null;
    }

    /// форма
    OperationForm _form;

    public boolean hasForm() {
        return _form != null;
    }


    public OperationForm getForm() {
        return _form;
    }

    public GetFormByNameResponse fromSmp(Smp.GetFormByNameResponse source) {
        return fromSmp(new ProxyObjectResolver(), source);
    }

    public GetFormByNameResponse fromSmp(ProxyObjectResolver resolver, Smp.GetFormByNameResponse obj) {
        // Resetting to null first makes hasForm false whenever the new message has no form, even
        // on a reused instance.
        clear();
        if (obj.hasForm()) {
            _form = resolver.ResolveOperationForm(obj.getForm());
        }
        return this;
    }
}

/*
 * Holds the optional OperationForm carried by an Smp.GetDynamicFormResponse and converts it
 * through the resolver's ResolveOperationForm; the one-argument fromSmp supplies a new
 * ProxyObjectResolver.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import ru.norrezo.wmsmobile.communication.Smp;

public class GetDynamicFormResponse {

    public GetDynamicFormResponse() {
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

    public GetDynamicFormResponse fromSmp(Smp.GetDynamicFormResponse source) {
        return fromSmp(new ProxyObjectResolver(), source);
    }

    public GetDynamicFormResponse fromSmp(ProxyObjectResolver resolver, Smp.GetDynamicFormResponse obj) {
        // Resetting to null first makes hasForm false whenever the new message has no form, even
        // on a reused instance.
        clear();
        if (obj.hasForm()) {
            _form = resolver.ResolveOperationForm(obj.getForm());
        }
        return this;
    }
}

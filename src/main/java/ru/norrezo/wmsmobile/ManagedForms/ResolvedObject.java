/*
 * Base for decoded objects that records the exception raised while parsing their payload; null
 * means parsing succeeded.
 */
package ru.norrezo.wmsmobile.ManagedForms;

public class ResolvedObject {
	Exception _resolveException;

    public ResolvedObject() {
    }

    public boolean hasResolveException()
    {
        return _resolveException != null;
    }

    public Exception getResolveExeption()
    {
        return _resolveException;
    }

    public void setResolveExeption(Exception value)
    {
        _resolveException = value;
    }
}

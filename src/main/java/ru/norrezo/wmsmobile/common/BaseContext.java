/*
 * Minimal IContext that stores one Throwable, null until setException is called, and returns it as
 * given.
 */
package ru.norrezo.wmsmobile.common;

public class BaseContext implements IContext {

    private Throwable _exception;

    @Override
    public void setException(Throwable exception) {
        _exception = exception;
    }

    @Override
    public Throwable getException() {
        return _exception;
    }
}

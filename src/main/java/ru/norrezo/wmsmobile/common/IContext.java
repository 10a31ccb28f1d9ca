/*
 * Holder for a Throwable that code can set and later read back.
 */
package ru.norrezo.wmsmobile.common;

public interface IContext {
    void setException(Throwable ex);
    Throwable getException();
}

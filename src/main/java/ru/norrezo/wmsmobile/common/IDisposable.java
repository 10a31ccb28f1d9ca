/*
 * Declares a single method, dispose, with no arguments and no result.
 */
package ru.norrezo.wmsmobile.common;

public interface IDisposable {
    public void dispose();
}

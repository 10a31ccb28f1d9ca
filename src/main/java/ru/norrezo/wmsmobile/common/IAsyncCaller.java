/*
 * Contract for an asynchronous operation that reports completion to listeners, each given the
 * operation's context, and tells whether the operation has finished.
 */
package ru.norrezo.wmsmobile.common;

public interface IAsyncCaller<T extends IContext> {

    void addCompleteListener(ICompleteListener<T> listener);
    void removeCompleteListener(ICompleteListener<T> listener);
    boolean getIsCompleted();

    public interface ICompleteListener<C extends IContext> {
        void complete(C operationContext);
    }

}

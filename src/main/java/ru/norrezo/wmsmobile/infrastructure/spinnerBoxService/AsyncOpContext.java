/*
 * Holds one pending operation for the spinner dialog in final fields set once by the constructor:
 * the async caller, its wait message, a timer reading and a delay value.
 */
package ru.norrezo.wmsmobile.infrastructure.spinnerBoxService;

import ru.norrezo.wmsmobile.common.IAsyncCaller;
import ru.norrezo.wmsmobile.common.IContext;

class AsyncOpContext<T extends IContext> {

    public final IAsyncCaller<T> Operation;
    public final String Message;
    public final long StartTime;
    public final int Delay;

    public AsyncOpContext(IAsyncCaller<T> operation, String message, long startTime, int delay) {
        Operation = operation;
        Message = message;
        StartTime = startTime;
        Delay = delay;
    }

}

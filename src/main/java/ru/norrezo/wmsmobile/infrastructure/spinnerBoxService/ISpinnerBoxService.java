/*
 * Declares one generic method that takes an async operation, a message and a minDelay value, and
 * inherits disposal from IDisposable.
 */
package ru.norrezo.wmsmobile.infrastructure.spinnerBoxService;

import ru.norrezo.wmsmobile.common.IAsyncCaller;
import ru.norrezo.wmsmobile.common.IContext;
import ru.norrezo.wmsmobile.common.IDisposable;

public interface ISpinnerBoxService extends IDisposable {

    <T extends IContext> void waitAsyncOperation(IAsyncCaller<T> operation, String message, int minDelay);

}

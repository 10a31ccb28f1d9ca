/*
 * Shows one non-cancelable, indeterminate ProgressDialog while asynchronous operations run, and
 * keeps a stack of pending operations so that overlapping calls share that dialog.
 * waitAsyncOperation shows the new message, records the operation, registers a completion listener
 * and pushes the record, all under one lock. Each completion takes the same lock, drops finished
 * entries from the top, and then either dismisses the dialog or shows the message of the topmost
 * running entry.
 */
package ru.norrezo.wmsmobile.infrastructure.spinnerBoxService;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.Stack;
import java.util.concurrent.locks.ReentrantLock;

import ru.norrezo.wmsmobile.common.HiresTimer;
import ru.norrezo.wmsmobile.common.IAsyncCaller;
import ru.norrezo.wmsmobile.common.IContext;

public class SpinnerBoxService implements ISpinnerBoxService {

    private final HiresTimer _timer = new HiresTimer();

    private ReentrantLock _stackLockObject = new ReentrantLock();
    private Stack<AsyncOpContext> _operationStack = new Stack<>();
    private Context _context;
    private ProgressDialog _progressDialog;

    public SpinnerBoxService(Context context) {

        _context = context;
        _progressDialog = new ProgressDialog(_context);
        _progressDialog.setIndeterminate(true);
        _progressDialog.setCancelable(false);

    }

    /**
     * Shows the dialog at once with the new message, replacing any message from an earlier running
     * operation. minDelay and the current timer reading are stored in the record.
     */
    @Override
    public <T extends IContext> void waitAsyncOperation(IAsyncCaller<T> operation, String message, int minDelay) {

        _progressDialog.setMessage(message);
        _progressDialog.show();

        AsyncOpContext context = new AsyncOpContext<>(operation, message, _timer.getValue(), minDelay);

        try {

            // The listener is registered and the record pushed while the lock is held, so a
            // completion handled on another thread waits for the lock and then finds the new
            // record on the stack.
            _stackLockObject.lock();

            context.Operation.addCompleteListener(new IAsyncCaller.ICompleteListener<T>() {
                @Override
                public void complete(T context) {

                    try {

                        _stackLockObject.lock();

                        // Drop completed operations from the top of the stack
                        AsyncOpContext operation = null;
                        // Pops completed entries until a running one is found; that running entry
                        // goes back on the stack, and its message is shown.
                        while (!_operationStack.isEmpty()){

                            operation = _operationStack.pop();
                            if (!operation.Operation.getIsCompleted()) {
                                _operationStack.push(operation);
                                break;
                            }

                        }

                        // The stack is empty here only if every entry was finished; otherwise
                        // operation is the running entry that was pushed back. Example: top-down
                        // [C done, B done, A running] pops C and B, re-pushes A and shows A's
                        // message. Finished entries below a running one stay until they reach the
                        // top.
                        if (_operationStack.isEmpty()){
                            _progressDialog.dismiss();
                        }
                        else {
                            _progressDialog.setMessage(operation.Message);
                            _progressDialog.show();
                        }

                    }
                    finally {
                        _stackLockObject.unlock();
                    }

                }
            });

            _operationStack.push(context);

        }
        finally {
            _stackLockObject.unlock();
        }

    }

    @Override
    public void dispose() {

        if (_progressDialog != null)
            _progressDialog.dismiss();

    }

}

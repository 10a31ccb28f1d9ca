/*
 * Drives the app's WmsUncaughtExceptionHandler while MainActivity runs, with its previous handler
 * swapped for a recorder. Each test starts the activity against a port with no server, waits for
 * the no-connection message, and then calls uncaughtException directly instead of letting a thread
 * crash. The recorder's fields show whether and with what the crash was passed on. tearDown
 * restores the previous handler, destroys the activity and disposes the ServiceLocator, because
 * each of these outlives a single test.
 */
package ru.norrezo.wmsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import ru.norrezo.wmsmobile.infrastructure.ServiceLocator;

/**
 * An uncaught exception of a background thread shows the error dialog: continue dismisses it, exit
 * passes the crash on. One of the main thread goes on at once.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class UncaughtExceptionDialogTest {
    private ActivityController<MainActivity> _controller;
    private final WmsUncaughtExceptionHandler _handler = WmsMobileApplication.getWmsUncaughtExceptionHandler();
    /**
     * Saved when the test object is built, before startWithoutServer swaps in the recorder, so
     * tearDown can put it back.
     */
    private final Thread.UncaughtExceptionHandler _oldHandler = _handler.oldHandler;
    /**
     * Never started; it serves only as a thread other than the test thread to pass in as the
     * crashing one.
     */
    private final Thread _worker = new Thread();
    /**
     * Filled by the recorder; null means the handler has not passed the crash on.
     */
    private Thread _passedThread;
    private Throwable _passedError;

    @After
    public void tearDown() {
        _handler.oldHandler = _oldHandler;
        if (_controller != null)
            _controller.pause().stop().destroy();
        ServiceLocator.disposeInstance();
    }

    /** Starts MainActivity (no server) and puts a recording handler behind the app's. */
    private void startWithoutServer() throws Exception {
        final String noConnection = RuntimeEnvironment.getApplication().getString(R.string.smp_client_no_connection);
        _controller = MainActivityServerTest.start(MainActivityServerTest.freePort(), new Callable<Boolean>() {
            public Boolean call() {
                // Ready once the latest message is the no-connection text, so the activity's
                // connection attempt has already failed before the test throws anything.
                return noConnection.equals(MainActivityServerTest.latestMessage());
            }
        });
        _handler.oldHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                _passedThread = thread;
                _passedError = ex;
            }
        };
    }

    /** Throws into the handler as the worker thread and returns the error dialog. */
    private AlertDialog showError(Throwable error) throws Exception {
        startWithoutServer();
        _handler.uncaughtException(_worker, error);
        // Polls until the dialog appears instead of reading it at once. The message is then
        // checked for both the fixed instruction text and the exception's own message.
        MainActivityServerTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("Скопируйте логи") && text.contains("сбой в тесте"));
        return dialog;
    }

    @Test
    public void continueDismissesTheDialog() throws Exception {
        AlertDialog dialog = showError(new IllegalStateException("сбой в тесте"));
        assertEquals("Продолжить работу", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertNull(_passedError);
    }

    @Test
    public void exitPassesTheCrashToThePreviousHandler() throws Exception {
        IllegalStateException error = new IllegalStateException("сбой в тесте");
        AlertDialog dialog = showError(error);
        assertEquals("Выход", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSame(error, _passedError);
        assertSame(_worker, _passedThread);
    }

    @Test
    public void mainThreadCrashGoesOnAtOnce() throws Exception {
        startWithoutServer();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        IllegalStateException error = new IllegalStateException("сбой в тесте");
        _handler.uncaughtException(Thread.currentThread(), error);
        assertSame(error, _passedError);
        assertSame(Thread.currentThread(), _passedThread);
        // No new dialog appeared: the latest one is still whatever was shown before the crash.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }
}

package ru.norrezo.wmsmobile;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.norrezo.wmsmobile.infrastructure.logger.Logger;
import ru.norrezo.wmsmobile.scanner.ScannerWorkerBase;

public class WmsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Static, so setMainActivity on any instance changes the activity used by every instance.
     */
    static MainActivity _mainActivity = null;
    /**
     * Read when the handler is constructed, so it holds the default that was in place before this
     * handler was installed.
     */
    Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

    /// вызывается, когда произошла неорбработанная ошибка
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String errMessage = "";
        if (ex != null) {
            // getMessage() may be null, in which case the text starts with "null".
            errMessage = ex.getMessage() + "\n";
            if (ex.getStackTrace() != null) {
                final StringWriter writer = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(writer, true);
                ex.printStackTrace(printWriter);
                errMessage += writer.getBuffer().toString() + "\n";
            }
        }
        Logger.traceError("Необработанная ошибка", errMessage);
        Log.e("Необработанная ошибка", errMessage);

        // Shows a dialog; the process keeps running unless the user presses exit. With no live
        // activity, or when the main thread itself failed, the crash goes on at once.
        showUnknownErrorForUserAndExit(errMessage, thread, ex);
    }

    /* Диалог */
    private void showUnknownErrorForUserAndExit(final String errMessage, final Thread thread, final Throwable ex) {
        // Skipped when no activity is registered or it is disposed, since a dialog needs a live
        // activity window, and when the main thread failed, since its looper no longer runs.
        if (_mainActivity != null && !_mainActivity._isDisposed && thread != Looper.getMainLooper().getThread()) {
            _mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(_mainActivity).
                            setTitle("Произошла ошибка.").
                            setMessage("Скопируйте логи работы приложения и вышлите разработчику.\n " + errMessage);
                    // A null listener just dismisses the dialog and lets the app continue.
                    builder.setNegativeButton("Продолжить работу", null);
                    builder.setPositiveButton("Выход", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            passCrashOn(thread, ex);
                        }
                    });
                    AlertDialog dlg = builder.create();
                    dlg.show();
                }
            });
        } else {
            passCrashOn(thread, ex);
        }
    }

    /**
     * Passes the crash to the previous handler so the platform's default crash handling runs;
     * otherwise the scanner is shut down before the process exits.
     */
    private void passCrashOn(Thread thread, Throwable ex) {
        if (oldHandler != null) {
            oldHandler.uncaughtException(thread, ex);
        } else {
            ScannerWorkerBase.exit(0);
            System.exit(0);
        }
    }

    public void setMainActivity(MainActivity mainActivity) {
        _mainActivity = mainActivity;
    }
}

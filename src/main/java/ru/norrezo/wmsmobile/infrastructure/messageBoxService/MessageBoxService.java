/*
 * Shows Android alert dialogs and makes each call wait for the user's button press before
 * returning. Each method builds a non-cancelable AlertDialog, shows it, then runs Looper.loop() on
 * the calling thread. The button's listener posts a message to a Handler whose handleMessage
 * throws a RuntimeException, which unwinds out of the nested loop and is caught so the method can
 * return. The Handler binds to the calling thread's Looper, so callers must be on a thread that
 * has one, normally the UI thread. showQuestion records the pressed button in a field before
 * ending the loop and returns it.
 */
package ru.norrezo.wmsmobile.infrastructure.messageBoxService;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ru.norrezo.wmsmobile.R;

public class MessageBoxService implements IMessageBoxService {
    private Context _context;
    /**
     * Set by the question dialog's listeners and read after the loop ends; all calls on one
     * instance share it.
     */
    MessageBoxQuestionResult _questionResult;

    public MessageBoxService(Context context) {
        _context = context;
    }

    @Override
    public void showInfo(String message) {

        // This throw is what ends the nested Looper.loop below once the button is pressed.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };

        final AlertDialog dialog = new AlertDialog.Builder(_context).create();
        // Not cancelable, so back or a tap outside cannot dismiss it without a button press, which
        // would leave the loop running.
        dialog.setCancelable(false);
        dialog.setTitle(_context.getString(R.string.title_message_box_info));
        dialog.setMessage(message);
        dialog.setButton(
                AlertDialog.BUTTON_NEUTRAL,
                _context.getString(R.string.text_settings_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        // The message goes to the same thread and is handled inside the nested
                        // loop after this click callback returns.
                        handler.sendMessage(handler.obtainMessage());
                    }
                }
        );
        dialog.show();
        try {
            // Blocks here while still processing the thread's messages, so the dialog keeps
            // drawing and receiving input while the method waits.
            Looper.loop();
        } catch (RuntimeException e) {
            // исключение из handler прерывает цикл сообщений после нажатия кнопки
        }
    }

    @Override
    public void showWarning(String message) {

        // Ends its loop the same way as showInfo; only the title differs.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };

        final AlertDialog dialog = new AlertDialog.Builder(_context).create();
        dialog.setCancelable(false);
        dialog.setTitle(_context.getString(R.string.title_message_box_warning));
        dialog.setMessage(message);
        dialog.setButton(
                AlertDialog.BUTTON_NEUTRAL,
                _context.getString(R.string.text_settings_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        handler.sendMessage(handler.obtainMessage());
                    }
                }
        );
        dialog.show();
        try {
            Looper.loop();
        } catch (RuntimeException e) {
            // исключение из handler прерывает цикл сообщений после нажатия кнопки
        }
    }

    @Override
    public void showError(String message) {

        // Ends its loop the same way as showInfo; only the title differs.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };

        final AlertDialog dialog = new AlertDialog.Builder(_context).create();
        dialog.setCancelable(false);
        dialog.setTitle(_context.getString(R.string.title_message_box_error));
        dialog.setMessage(message);
        dialog.setButton(
                AlertDialog.BUTTON_NEUTRAL,
                _context.getString(R.string.text_settings_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        handler.sendMessage(handler.obtainMessage());
                    }
                }
        );
        dialog.show();
        try {
            Looper.loop();
        } catch (RuntimeException e) {
            // исключение из handler прерывает цикл сообщений после нажатия кнопки
        }
    }

    @Override
    public MessageBoxQuestionResult showQuestion(String message) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };

        final AlertDialog dialog = new AlertDialog.Builder(_context).create();
        dialog.setCancelable(false);
        dialog.setTitle(_context.getString(R.string.title_message_box_error));
        dialog.setMessage(message);

        // Ok maps to the positive button and Cancel to the negative one, and each stores its
        // result before ending the loop.
        dialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                _context.getString(R.string.text_settings_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        // Set before the message is sent, so the value is in place when the loop
                        // throws and the method returns.
                        _questionResult = MessageBoxQuestionResult.Ok;
                        handler.sendMessage(handler.obtainMessage());
                    }
                }
        );

        dialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                _context.getString(R.string.text_settings_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        _questionResult = MessageBoxQuestionResult.Cancel;
                        handler.sendMessage(handler.obtainMessage());
                    }
                }
        );

        dialog.show();
        try {
            Looper.loop();
        } catch (RuntimeException e) {
            // исключение из handler прерывает цикл сообщений после нажатия кнопки
        }
        // Example: pressing the cancel button stores Cancel, then the thrown exception ends the
        // loop and Cancel is returned.
        return _questionResult;
    }
}

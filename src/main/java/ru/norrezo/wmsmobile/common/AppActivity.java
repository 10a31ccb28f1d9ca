/*
 * Base activity that gives screens shared helpers: a screen-size lookup, fullscreen toggling, a
 * yes/no confirmation, a blocking message box and a one-line text prompt. showMessage and
 * hideMessage share the alertDialog field, so a new message first dismisses the previous one.
 * confirmDialog and getStringDialog build dialogs that the field never holds. showMessage moves
 * its work onto the UI thread itself and then spins a nested looper until OK is pressed. The other
 * dialog methods call the dialog API directly on the calling thread.
 */
package ru.norrezo.wmsmobile.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.norrezo.wmsmobile.R;

public class AppActivity extends AppCompatActivity {
    /**
     * Message box currently shown by showMessage, or null; only showMessage sets it and only
     * hideMessage clears it.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the default display's metrics and packs them as x = width and y = height in pixels,
     * e.g. a 480x800 portrait screen gives Point(480, 800).
     */
    public Point getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        return new Point(width, height);
    }

    /**
     * Sets one of the two opposing window flags and clears the other, so the window never carries
     * FULLSCREEN and FORCE_NOT_FULLSCREEN together.
     */
    protected void updateFullscreenStatus(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void confirmDialog(String message, final DialogInterface.OnClickListener yesClick, final DialogInterface.OnClickListener noClick) {
        // This local dialog shadows the alertDialog field, so hideMessage cannot dismiss a
        // confirmation.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.title_message_box_confirm));
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.text_settings_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Either listener may be null; the button then just closes the dialog without a
                // callback.
                if (noClick != null) noClick.onClick(dialog, which);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_settings_dialog_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (yesClick != null) yesClick.onClick(dialog, which);
            }
        });
        // Not cancelable, so back or an outside touch cannot close it; only Yes or No ends the
        // dialog.
        alertDialog.setCancelable(false);
        alertDialog.setOwnerActivity(AppActivity.this);
        alertDialog.show();
    }

    public void showError(String error) {
        String header = getString(R.string.title_message_box_error);
        showMessage(header, error);
    }

    /**
     * When called from the UI thread, runOnUiThread runs the task at once and the caller waits
     * until OK is pressed; from another thread the task is only queued and the caller returns
     * immediately.
     */
    public void showMessage(final String header, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created inside the UI-thread task, so it binds to the main looper, which the
                // nested Looper.loop below keeps processing.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // The exception thrown here unwinds out of the nested Looper.loop and is
                        // swallowed by the catch below, which is the only way that loop ends.
                        throw new RuntimeException();
                    }
                };
                // Dismisses any earlier message box first, so the field only ever tracks one box.
                hideMessage();
                alertDialog = new AlertDialog.Builder(AppActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setTitle(header);
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.text_settings_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // use handler to cause immediate return
                        handler.sendMessage(handler.obtainMessage());
                    }
                });

                alertDialog.show();
                // Block in a nested message loop until OK is pressed.
                try {
                    // Processes the UI thread's queue in place, so other events keep being handled
                    // while this call waits for the OK handler's exception.
                    Looper.loop();
                } catch (RuntimeException e) {
                }

            }
        });
    }

    /**
     * Ignores any exception from dismiss and always clears the field, so a second call does
     * nothing.
     */
    public void hideMessage() {
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
            } catch (Exception ex) {
            }
            alertDialog = null;
        }
    }

    /**
     * Prompts for one line of text. OK passes the entered text, possibly empty, to
     * actions.success, and Cancel closes the dialog without calling the listener.
     */
    public void getStringDialog(String dialogDescription, final OnStringDialogListener actions) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(dialogDescription);
        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout container = new LinearLayout(this);
        container.addView(input);
        // Padding is in pixels, giving the field a 3-pixel margin on the left and right.
        container.setPadding(3, 0, 3, 0);
        b.setView(container);
        b.setPositiveButton(R.string.text_settings_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                String result = input.getText().toString();
                dialog.dismiss();
                actions.success(result);
            }
        });
        b.setNegativeButton(R.string.text_settings_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
            }
        });
        b.show();
    }

    public interface OnStringDialogListener {
        public void success(String value);
    }

}

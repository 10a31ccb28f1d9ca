// Stand-in for the device that hosts the app: starts it from the manifest under Robolectric, prints the screen, writes target/screen.png.
package launcher;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.R;

/** Run by start.sh, or by mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false with the server stand-in listening. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private static final long SETTLE_MS = 30000;

    /**
     * On a device the app keeps running, but here it runs only until the form has controls, a
     * dialog other than the spinner shows, or 30 s pass; then the screen is captured once.
     */
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup form = activity.findViewById(R.id.formLayout);
        long end = System.currentTimeMillis() + SETTLE_MS;
        while (System.currentTimeMillis() < end && form.getChildCount() == 0 && shownDialogs(false).isEmpty()) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        System.out.println("Title: " + activity.getTitle());
        for (Dialog dialog : shownDialogs(true)) {
            System.out.println("Dialog " + dialog.getClass().getName() + ":");
            printTexts(dialog.getWindow().getDecorView());
        }
        for (int i = 0; i < form.getChildCount(); i++) {
            View view = form.getChildAt(i);
            System.out.println("Control " + view.getClass().getSimpleName() + (view instanceof TextView ? ": " + ((TextView) view).getText() : ""));
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : shownDialogs(true)) {
            View view = dialog.getWindow().getDecorView();
            // Dialogs are laid over the activity by hand here, each dimmed by its window's
            // dimAmount and centred, where a device's window manager would place them.
            canvas.drawColor(Color.argb((int) (255 * dialog.getWindow().getAttributes().dimAmount), 0, 0, 0));
            canvas.save();
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2, (bitmap.getHeight() - view.getHeight()) / 2);
            view.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }

    /** Dialogs on screen, oldest first (the list holds a dialog once per show); the spinner only when asked. */
    private static Set<Dialog> shownDialogs(boolean spinner) {
        Set<Dialog> shown = new LinkedHashSet<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && (spinner || !(dialog instanceof ProgressDialog)))
                shown.add(dialog);
        return shown;
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + (view.getId() == View.NO_ID ? "text" : view.getResources().getResourceEntryName(view.getId())) + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}

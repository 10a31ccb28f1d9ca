/*
 * Runs MainActivity under Robolectric against an in-process SmpServer that serves forms.json and a
 * pictures folder, then checks that the shown controls, their events and the form-loading actions
 * work. start() launches the server, starts the activity until the activation-request message
 * appears, calls loadOperation itself and waits until there is a current form. stop() clears the
 * current form and tears down the activity, the server and the services, so the tests share no
 * state. In legacy looper mode, queued work runs only when the test drives it, so every wait goes
 * through await, which pumps the background and main queues.
 */
package ru.norrezo.wmsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.norrezo.wmsmobile.ManagedForms.ItemStepImagePictureCache;
import ru.norrezo.wmsmobile.ManagedForms.Operation;
import ru.norrezo.wmsmobile.ManagedForms.OperationForm;
import ru.norrezo.wmsmobile.infrastructure.ServiceLocator;
import smpserver.SmpServer;

/** The forms of src/test/resources/forms.json, sent by the server stand-in and driven behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class FormsTest {
    private SmpServer _server;
    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;

    @Before
    public void start() throws Exception {
        // Port 0 is passed at start, and the port actually used is read back through getPort.
        _server = SmpServer.start(0, new File(getClass().getResource("/forms.json").toURI()), new File("stubs/server/pictures"));
        final String sent = RuntimeEnvironment.getApplication().getString(R.string.activation_manager_activation_request_sended);
        // Startup is complete once the latest message is the activation-request text.
        _controller = MainActivityServerTest.start(_server.getPort(), () -> sent.equals(MainActivityServerTest.latestMessage()));
        _activity = _controller.get();
        // The operation is loaded directly, with a new session and data.
        _activity.loadOperation(true, true);
        await(() -> form() != null);
    }

    @After
    public void stop() {
        // The current form is static in the application, so it is cleared to stop the next test's
        // wait for a form from passing on a stale one.
        WmsMobileApplication.setCurrentForm(null);
        _controller.destroy();
        _server.stop();
        ServiceLocator.disposeInstance();
    }

    private static OperationForm form() {
        return WmsMobileApplication.getCurrentForm();
    }

    private static String value(String name) {
        return MainActivity.getItemValue(name);
    }

    /**
     * Runs background tasks and the UI thread's queue until done holds, for a few seconds at most,
     * and once more after that, so the task that made it hold has finished on the UI thread too.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean held = false;
        // 250 rounds with a 20 ms sleep each give about five seconds plus the time spent pumping.
        for (int i = 0; i < 250; i++) {
            Robolectric.flushBackgroundThreadScheduler();
            ShadowLooper.idleMainLooper();
            if (held)
                return;
            // Once the condition holds, the next round pumps one more time and then returns.
            held = done.getAsBoolean();
            Thread.sleep(20);
        }
        fail();
    }

    @SuppressWarnings("unchecked")
    private <T> T view(String name) {
        // Controls are found by their view tag, which these assertions expect to be the item's
        // name.
        return (T) _activity._formLayout.findViewWithTag(name);
    }

    private String text(String name) {
        return this.<TextView>view(name).getText().toString();
    }

    private int color(String name) {
        // Assumes the control's background is a GradientDrawable; any other background makes the
        // cast fail.
        return ((GradientDrawable) this.<View>view(name).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void controlsShowTheirValues() throws Exception {
        assertEquals("Кладовщик: Иван", text("lbl"));
        assertEquals("5", text("qty"));
        assertEquals("2.5", text("price"));
        assertEquals("текст", text("note"));
        assertEquals("1234", text("pin"));
        // The mask keeps only the variation bits, so other input-type flags do not affect the
        // comparison.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, this.<EditText>view("pin").getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals("Далее", text("btn"));
        assertEquals("05.03.2024", text("date"));
        // A box without a custom format shows today at noon; an item of unknown type is left out.
        assertTrue(text("time"), text("time").matches("\\d\\d\\.\\d\\d\\.\\d{4} 12:00:\\d\\d"));
        assertEquals(null, view("unknown"));
        // Each date box keeps its own back colour.
        assertEquals(-256, color("time"));
        assertTrue(color("date") != -256);
        this.<EditText>view("note").setText("новый");
        assertEquals("новый", value("note"));

        android.app.Dialog startMessage = ShadowDialog.getLatestDialog();
        this.<EditText>view("date").performClick();
        // Waits for a dialog that is not the start message, which is the date picker opened by the
        // click.
        await(() -> ShadowDialog.getLatestDialog() != startMessage);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The picker opens at the shown date, which OK keeps.
        await(() -> "05.03.2024".equals(value("dated")));
        assertEquals("05.03.2024", text("date"));

        Spinner combo = view("combo");
        assertEquals("B", combo.getSelectedItem());
        // Selecting position 2 should store "C" under the name combo.
        combo.setSelection(2);
        await(() -> "C".equals(value("combo")));

        ListView rows = this.<android.view.View>view("tbl").findViewById(R.id.gridContentListView);
        assertEquals(2, rows.getCount());
        // Clicking the second row should store R2 both under picked and under the grid's own name.
        shadowOf(rows).performItemClick(1);
        await(() -> "R2".equals(value("picked")));
        assertEquals("R2", value("tbl"));

        ImageView image = view("img");
        ImageView noImage = view("noimg");
        // Images load asynchronously; the missing picture ends up with the not-found drawable.
        await(() -> image.getDrawable() instanceof BitmapDrawable && noImage.getDrawable() != null);
        assertNotNull(ItemStepImagePictureCache.getPicture(_activity, "logo.png"));
        assertEquals(R.drawable.image_not_found_24, shadowOf(noImage.getDrawable()).getCreatedFromResId());
        RelativeLayout.LayoutParams left = (RelativeLayout.LayoutParams) image.getLayoutParams();
        RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams) noImage.getLayoutParams();
        assertEquals(left.topMargin, right.topMargin);
        // The second image sits on the same row, to the right of the first image's width.
        assertTrue(right.leftMargin > left.leftMargin + left.width);
    }

    @Test
    public void readOnlyBoxRefusesTypedTextButTakesEnter() throws Exception {
        EditText box = view("ro");
        // When the box gives no input connection, only the Enter part of the test runs.
        InputConnection input = box.onCreateInputConnection(new EditorInfo());
        if (input != null)
            input.commitText("правка", 1);
        assertEquals("только чтение", text("ro"));
        assertEquals("только чтение", value("ro"));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        await(() -> "ro".equals(value("entered")));
    }

    @Test
    public void clickKeyScanMenuSayPlaySoundAndExitRunTheirEvents() throws Exception {
        this.<TextView>view("lbl").performClick();
        await(() -> "lbl".equals(value("clicked")));

        // The event is a key-up for A with Ctrl and Shift held, which the form should record as
        // ctrl+shift+A.
        this.<EditText>view("note").dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON));
        await(() -> "ctrl+shift+A".equals(value("keyed")));

        final boolean[] finished = {false};
        // The callback runs when handling of the scan has finished.
        form().onScanBarcode("4601234567890", "EAN13", () -> finished[0] = true);
        await(() -> finished[0]);
        assertEquals("4601234567890/EAN13", value("scanned"));

        MenuItem group = _activity._formMenuItem.getSubMenu().getItem(0);
        assertEquals("Действия", group.getTitle());
        ((android.support.v7.view.menu.MenuItemImpl) group.getSubMenu().getItem(0)).invoke();
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        // Robolectric's engine never reports that it has started.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reporting success triggers the onInit listener in sayText, which speaks the text it was
        // given.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Привет, Иван", speech.getLastSpokenText());

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Registers a 200 ms clip with no preparation delay for the beep resource's URI, so the
        // shadow player can start playing it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + _activity.getPackageName() + "/" + R.raw.beep),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        // Every MediaPlayer created from now on is collected, so the test can check that exactly
        // one started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        form().onClick("sound");
        await(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);

        form().onClick("exit");
        // The exit event goes through closeApplication, which calls finish.
        await(() -> _activity.isFinishing());
    }

    @Test
    public void actionsLoadFormsAndData() throws Exception {
        this.<TextView>view("btn").performClick();
        // The button's action should switch to index 1 of the Main form.
        await(() -> form().getName().equals("Main") && form().getIndex() == 1);
        OperationForm second = form();

        second.onClick("data");
        await(() -> "Товар: Молоко".equals(text("info")));

        second.onClick("dynamic");
        await(() -> form().getName().equals("Dyn"));
        assertEquals("Динамическая", text("dynLbl"));
        assertTrue(form().getOperation() == _activity._operation);

        // Whatever findForm returns before the action, the form shown afterwards must be a
        // different object, bound to the same operation, and the one findForm now returns.
        OperationForm local = _activity.findForm("Srv", 0);
        second.onClick("server");
        await(() -> form().getName().equals("Srv"));
        assertTrue(form() != local && form().getOperation() == _activity._operation);
        assertTrue(_activity.findForm("Srv", 0) == form());
        assertEquals("С сервера", text("srvLbl"));

        Operation operation = _activity._operation;
        second.onClick("new");
        // A new Operation object must replace the old one and show Main at index 0 again, with the
        // header text restored.
        await(() -> _activity._operation != operation && form().getName().equals("Main") && form().getIndex() == 0);
        assertEquals("Кладовщик: Иван", text("lbl"));
    }
}

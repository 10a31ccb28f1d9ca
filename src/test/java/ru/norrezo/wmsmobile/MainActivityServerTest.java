/*
 * Robolectric tests start MainActivity against an SmpServer loaded from stubs/server/example.json,
 * or against a port nobody listens on, and check connecting, keep-alive, request logging and
 * loading the start operation's form. Each start saves AppSettings through SettingsManager, builds
 * the activity, then polls a condition while pumping the background scheduler and the main looper.
 * The wait usually ends on the activation-request message box, where a start without a licence key
 * halts. tearDown ends the activity, stops the server and resets the ServiceLocator and the
 * current form, so no test inherits another's state.
 */
package ru.norrezo.wmsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import org.apache.commons.io.FileUtils;

import ru.norrezo.wmsmobile.ManagedForms.OperationForm;
import ru.norrezo.wmsmobile.common.Utils;
import ru.norrezo.wmsmobile.infrastructure.ServiceLocator;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;
import ru.norrezo.wmsmobile.infrastructure.settings.AppSettings;
import ru.norrezo.wmsmobile.infrastructure.settings.LogSettings;
import ru.norrezo.wmsmobile.infrastructure.settings.ProfileSettings;
import ru.norrezo.wmsmobile.infrastructure.settings.SettingsManager;
import ru.norrezo.wmsmobile.infrastructure.settings.SmpSettings;
import smpserver.SmpServer;

/** The start against the SMP server stand-in, and the operation loaded behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class MainActivityServerTest {
    /**
     * The current test's server, or null when the test runs without one.
     */
    private SmpServer _server;
    private ActivityController<MainActivity> _controller;

    @After
    public void tearDown() {
        // Stays null when start fails its wait, because the assignment only happens after start
        // returns.
        if (_controller != null)
            _controller.pause().stop().destroy();
        if (_server != null)
            _server.stop();
        // Dropping the locator instance and the current form keeps one test's services and form
        // out of the next.
        ServiceLocator.disposeInstance();
        WmsMobileApplication.setCurrentForm(null);
    }

    /** Points the app at the port, then starts MainActivity and waits until the start settles. */
    static ActivityController<MainActivity> start(int port, Callable<Boolean> settled) throws Exception {
        AppSettings settings = AppSettings.getDefault();
        // Only the active profile's port changes; every other setting keeps its default.
        settings.Profiles.get(settings.Profile).Server.Port = port;
        return start(settings, settled);
    }

    static ActivityController<MainActivity> start(AppSettings settings, Callable<Boolean> settled) throws Exception {
        // Saved before the activity is built, so the creation that setup() drives already reads
        // these settings.
        new SettingsManager(RuntimeEnvironment.getApplication()).setAppSettings(settings);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(settled);
        return controller;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 passes with a 20 ms sleep, about ten seconds plus the work done. Each pass
        // runs queued background tasks and idles the main looper, so results the client posts
        // reach the test thread.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Robolectric.flushBackgroundThreadScheduler();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop; a false result fails the test with
        // "timed out".
        assertTrue("timed out", condition.call());
    }

    /** The message of the latest shown message box (the spinner is an AlertDialog too). */
    static String latestMessage() {
        // Shown dialogs are listed oldest first, so scanning backwards finds the newest.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            // ProgressDialog extends AlertDialog and is excluded here. With no plain AlertDialog
            // shown the result is null; a null message becomes "null" through String.valueOf.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog))
                return String.valueOf(shadowOf((AlertDialog) d).getMessage());
        }
        return null;
    }

    static int freePort() throws Exception {
        // Port 0 makes the OS choose a free port. The socket closes on return, so the port is free
        // again for the test to bind or to leave unbound.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private MainActivity startWithServer() throws Exception {
        // With port 0 the server picks its port, and getPort reports the one it bound.
        _server = SmpServer.start(0, new File("stubs/server/example.json"), null);
        AppSettings settings = AppSettings.getDefault();
        settings.Profiles.get(settings.Profile).Server.Port = _server.getPort();
        return startWith(settings);
    }

    private MainActivity startWith(AppSettings settings) throws Exception {
        // The wait ends once the newest message box shows this activation-request text, the point
        // where the start halts without a key.
        final String sent = RuntimeEnvironment.getApplication().getString(R.string.activation_manager_activation_request_sended);
        _controller = start(settings, new Callable<Boolean>() {
            public Boolean call() {
                return sent.equals(latestMessage());
            }
        });
        return _controller.get();
    }

    /** A server on a port of its own, pinged every 100 ms. */
    private MainActivity startWithKeepAlive(boolean restore) throws Exception {
        // The port is kept so keepAliveRestoresALostConnection can start a new server on the same
        // one.
        _server = SmpServer.start(freePort(), new File("stubs/server/example.json"), null);
        AppSettings settings = AppSettings.getDefault();
        SmpSettings server = settings.Profiles.get(settings.Profile).Server;
        server.Port = _server.getPort();
        // Short intervals let a lost connection surface well within waitFor's budget.
        server.PingInterval = 100;
        server.ReconnectInterval = 100;
        server.WaitTimeout = 500;
        // Restore chooses between reconnecting (true) and showing the no-connection message
        // (false), as the two tests below check.
        server.Restore = restore;
        return startWith(settings);
    }

    @Test
    public void keepAliveRestoresALostConnection() throws Exception {
        final MainActivity activity = startWithKeepAlive(true);
        int port = _server.getPort();
        // Waiting for the client to report the loss first proves the reconnect below follows a
        // real disconnect.
        _server.stop();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !activity._smpClient.getConnectedState();
            }
        });
        // Same port as before, so the client's reconnect attempts to its configured port reach the
        // new server.
        _server = SmpServer.start(port, new File("stubs/server/example.json"), null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity._smpClient.getConnectedState();
            }
        });
    }

    @Test
    public void keepAliveShowsALostConnectionWithoutRestore() throws Exception {
        startWithKeepAlive(false);
        _server.stop();
        final String noConnection = RuntimeEnvironment.getApplication().getString(R.string.smp_client_no_connection);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return noConnection.equals(latestMessage());
            }
        });
    }

    @Test
    public void connectsAndWithoutKeyStopsAtActivationRequest() throws Exception {
        MainActivity activity = startWithServer();
        // The start connected but loaded no operation and put nothing into the form layout.
        assertTrue(activity._smpClient.getConnectedState());
        assertNull(activity._operation);
        assertEquals(0, activity._formLayout.getChildCount());
    }

    @Test
    public void serverRequestsAndTheirTimesAreLoggedOnlyWhenSwitchedOn() throws Throwable {
        // Both request logging and time logging are off for the whole start.
        _server = SmpServer.start(0, new File("stubs/server/example.json"), null);
        AppSettings settings = AppSettings.getDefault();
        ProfileSettings profile = settings.Profiles.get(settings.Profile);
        profile.Server.Port = _server.getPort();
        profile.Log.WSRequests = false;
        profile.Log.Performance = false;
        MainActivity activity = startWith(settings);
        // The log file wms4.log lives in the app's data directory.
        File file = new File(Utils.getDataDirectory(activity), "wms4.log");
        String log = FileUtils.readFileToString(file, "utf-8");
        // The log is the assertion message, so a failure shows it. "CALL" marks a logged request
        // and "ms: " a logged time.
        assertFalse(log, log.contains("CALL") || log.contains("ms: "));

        // Times are logged under the Performance switch alone.
        LogSettings switchedOn = LogSettings.getDefault();
        // The assertion below expects both the CALL line and the time line, so the default
        // LogSettings must have both switched on; only Commands is turned off.
        switchedOn.Commands = false;
        // The new settings take effect at once, without restarting the activity.
        Logger.setSettings(switchedOn);
        // ping answers synchronously and returns true when the server replies.
        assertTrue(activity._smpClient.ping());
        log = FileUtils.readFileToString(file, "utf-8");
        assertTrue(log, log.contains("CALL  - ping") && log.contains("ping  - data: ping, ms: "));
    }

    @Test
    public void withoutServerShowsNoConnection() throws Exception {
        final String noConnection = RuntimeEnvironment.getApplication().getString(R.string.smp_client_no_connection);
        // Nothing listens on this port, so the connection fails and the start shows the
        // no-connection message.
        _controller = start(freePort(), new Callable<Boolean>() {
            public Boolean call() {
                return noConnection.equals(latestMessage());
            }
        });
        assertFalse(_controller.get()._smpClient.getConnectedState());
        assertNull(_controller.get()._operation);
    }

    @Test
    public void loadOperationShowsStartFormUnderHeader() throws Exception {
        final MainActivity activity = startWithServer();
        activity.loadOperation(true, true);
        // The form appears asynchronously; the wait ends once a current form is set.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return WmsMobileApplication.getCurrentForm() != null;
            }
        });

        OperationForm form = WmsMobileApplication.getCurrentForm();
        assertEquals("Приемка", activity._operation.getStartOperation());
        // The current form is the start operation's form at its start step.
        assertEquals(activity._operation.getStartOperation(), form.getName());
        assertEquals(activity._operation.getStartStep(), form.getIndex());
        assertFalse(form.getIsHeader());

        RelativeLayout layout = activity._formLayout;
        List<String> texts = new ArrayList<>();
        // Only direct children are checked. Buttons are TextViews too, so their captions are
        // collected as well.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView)
                texts.add(((TextView) child).getText().toString());
        }
        assertTrue(texts.toString(), texts.contains("Приемка товара: Кладовщик"));
        assertTrue(texts.toString(), texts.contains("Отсканируйте ячейку:"));
        assertTrue(texts.toString(), texts.contains("Далее"));
        // A smaller topMargin means the header item sits above the cell label in the
        // RelativeLayout.
        assertTrue(top(layout, "стрЗаголовок") < top(layout, "lblCell"));
    }

    private static int top(RelativeLayout layout, String name) {
        // Items are found by the tag equal to their name, and their vertical position is the
        // topMargin. A missing tag gives a NullPointerException, which fails the test.
        return ((RelativeLayout.LayoutParams) layout.findViewWithTag(name).getLayoutParams()).topMargin;
    }
}

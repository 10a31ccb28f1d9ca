/*
 * Two tests start MainActivity on the default settings, without a server set up by the test, and
 * check the global wiring and logging the start sets up. The first checks that the activity is
 * registered as the instance, that the application's uncaught-exception handler is installed and
 * points at it, that traces reach wms4.log and that the active profile matches the defaults. The
 * second clears the logger's settings first and checks that the start's earliest trace is still
 * logged.
 */
package ru.norrezo.wmsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import ru.norrezo.wmsmobile.common.JsonUtil;
import ru.norrezo.wmsmobile.common.Utils;
import ru.norrezo.wmsmobile.infrastructure.ServiceLocator;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;
import ru.norrezo.wmsmobile.infrastructure.settings.ProfileSettings;

// The start's message boxes block in a nested Looper.loop(), which returns at once only here.
@LooperMode(LooperMode.Mode.LEGACY)
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private ActivityController<MainActivity> _controller;

    @After
    public void tearDown() {
        // Stays null if setup() throws.
        if (_controller != null)
            _controller.pause().stop().destroy();
        ServiceLocator.disposeInstance();
    }

    @Test
    public void startsFromManifestOnDefaultProfile() throws Exception {
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = _controller.get();

        // The activity, the default uncaught-exception handler and that handler's activity field
        // must all point to this start.
        assertSame(activity, MainActivity.instance());
        assertSame(WmsMobileApplication.getWmsUncaughtExceptionHandler(), Thread.getDefaultUncaughtExceptionHandler());
        assertSame(activity, WmsUncaughtExceptionHandler._mainActivity);

        Logger.traceForce("start test mark");
        File log = new File(Utils.getDataDirectory(activity), "wms4.log");
        // A marker traced after the start must appear in wms4.log in the data directory.
        assertTrue(FileUtils.readFileToString(log, "utf-8").contains("start test mark"));

        // Comparing JSON forms checks every serialized field of the active profile against the
        // defaults.
        assertEquals(JsonUtil.toJson(ProfileSettings.getDefault()), JsonUtil.toJson(WmsMobileApplication.getProfileSettings()));
    }

    @Test
    public void startLogsFromItsFirstTrace() throws Exception {
        // As in a new process: an earlier test's start has left its settings behind.
        Logger.setSettings(null);
        // The start's first trace, from getCurrentProfile, must reach the log even though the
        // logger began with no settings.
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        File log = new File(Utils.getDataDirectory(_controller.get()), "wms4.log");
        assertTrue(FileUtils.readFileToString(log, "utf-8").contains("getCurrentProfile  - settings.Profile=Profile"));
    }
}

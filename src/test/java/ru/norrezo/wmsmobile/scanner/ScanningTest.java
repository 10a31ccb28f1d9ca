/*
 * Runs MainActivity end to end against an SmpServer loaded from example.json. It checks that
 * barcodes from the EMDK, MC36 and Honeywell readers, or from a broadcast intent, land in the
 * shown form's barcode, barcodetype and cell items. Each test points a ProfileSettings at the
 * server's port, saves it through SettingsManager, starts the activity and waits for the licence
 * dialog. It then opens the start form through the private loadOperation. All waiting polls a
 * condition while idling the main looper, and tearDown resets the static scanner, form, service
 * locator and item state so one test's leftovers are not seen by the next.
 */
package ru.norrezo.wmsmobile.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.honeywell.aidc.BarcodeReader;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.R;
import ru.norrezo.wmsmobile.WmsMobileApplication;
import ru.norrezo.wmsmobile.common.JsonUtil;
import ru.norrezo.wmsmobile.common.Utils;
import ru.norrezo.wmsmobile.infrastructure.ServiceLocator;
import ru.norrezo.wmsmobile.infrastructure.settings.AppSettings;
import ru.norrezo.wmsmobile.infrastructure.settings.ProfileSettings;
import ru.norrezo.wmsmobile.infrastructure.settings.SettingsManager;
import smpserver.SmpServer;

/**
 * A barcode read by the device (the stand-ins in stubs/devices) or sent by broadcast reaches the
 * scan event of the form that example.json's start form shows; the start stops at the licence
 * check, whose message box needs the LEGACY looper.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class ScanningTest {
    /**
     * Started in profile() and stopped in tearDown only when a test created it.
     */
    private SmpServer _server;
    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;

    @After
    public void tearDown() {
        // The scanner worker, current form and item values are static in WmsMobileApplication and
        // MainActivity, so they must be cleared explicitly between tests.
        ScannerWorkerBase.exit(0);
        WmsMobileApplication.setScannerWorker(null);
        WmsMobileApplication.setCurrentForm(null);
        // Null when a test failed before the activity was built.
        if (_controller != null)
            _controller.pause().stop().destroy();
        ServiceLocator.disposeInstance();
        MainActivity.clearValues();
        if (_server != null)
            _server.stop();
    }

    private ProfileSettings profile() throws Exception {
        // Port 0 lets the server take any free port, which is read back through getPort for the
        // profile.
        _server = SmpServer.start(0, new File("stubs/server/example.json"), new File("stubs/server/pictures"));
        ProfileSettings profile = ProfileSettings.getDefault();
        profile.Server.HostName = "127.0.0.1";
        profile.Server.Port = _server.getPort();
        return profile;
    }

    /** Starts MainActivity with this saved profile and waits for the licence check's message. */
    private void start(ProfileSettings profile) throws Exception {
        AppSettings settings = AppSettings.getDefault();
        // Stored under the default profile's own name, so it becomes the current profile the
        // activity loads.
        settings.Profiles.put(settings.Profile, profile);
        new SettingsManager(org.robolectric.RuntimeEnvironment.getApplication()).setAppSettings(settings);
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        _activity = _controller.get();
        // The expected text comes from the app's resources rather than being written out here.
        final String request = _activity.getString(R.string.activation_manager_activation_request_sended);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // Only a latest alert dialog showing exactly this message ends the wait; any other
                // dialog keeps it polling.
                return dialog != null && request.equals(shadowOf(dialog).getMessage());
            }
        });
    }

    /** Loads the operation and waits for its start form, the scanning form "Приемка". */
    private void showStartForm() throws Exception {
        // loadOperation is private, so it is reached by reflection; both boolean arguments are
        // passed as true.
        Method loadOperation = MainActivity.class.getDeclaredMethod("loadOperation", boolean.class, boolean.class);
        loadOperation.setAccessible(true);
        loadOperation.invoke(_activity, true, true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WmsMobileApplication.getCurrentForm() != null;
            }
        });
        // The start form must have its scanner on, or none of the scan tests could receive a
        // barcode.
        assertTrue(WmsMobileApplication.getCurrentForm().getScannerOn());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times at 20 ms, roughly ten seconds, and fails through assertTrue past
        // that. Each round runs pending main-looper tasks so posted device events and UI work move
        // forward.
        for (int i = 0; !condition.call(); i++) {
            assertTrue(i < 500);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static boolean feedEmdk(String barcode) {
        // feedBarcode returns false when the scanner is not reading, which tests use to check
        // whether reading is enabled. The idle then delivers the posted data.
        boolean read = Scanner.feedBarcode(barcode, ScanDataCollection.LabelType.CODE128);
        ShadowLooper.idleMainLooper();
        return read;
    }

    private static void assertScanned(final String barcode, String barcodeType) throws Exception {
        // The start form's OnScanBarcode event copies the barcode into "cell" on its own thread.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return barcode.equals(MainActivity.getItemValue("cell"));
            }
        });
        // Once cell holds the barcode the event has run, so barcode and barcodetype must already
        // be set.
        assertEquals(barcode, MainActivity.getItemValue("barcode"));
        assertEquals(barcodeType, MainActivity.getItemValue("barcodetype"));
    }

    @Test
    public void emdkScannerDeliversBarcodeToShownForm() throws Exception {
        start(profile());
        showStartForm();

        // No worker is set beforehand, so this relies on the EMDK scanner that the activity opens
        // on its own.
        assertTrue(feedEmdk("A-01-01"));
        assertScanned("A-01-01", "CODE128");
    }

    @Test
    public void mc36ScannerReadsOnTriggerKeyAndDeliversBarcode() throws Exception {
        ProfileSettings profile = profile();
        // The profile is put into WmsMobileApplication before the worker is created and before the
        // activity starts.
        WmsMobileApplication.setProfileSettings(profile);
        // MainActivity keeps a worker it finds and gives it the activity.
        WmsMobileApplication.setScannerWorker(Mc36Worker.createWorker(null, true, null, null));
        start(profile);
        showStartForm();

        // TriggerIndex 0: the device reads only while the trigger key is held.
        assertFalse(com.symbol.scanning.Scanner.feedBarcode("4600000000001", com.symbol.scanning.ScanDataCollection.LabelType.EAN13));
        // True from onKeyDown shows the activity handled the key. After it, the same feed that
        // failed above succeeds.
        assertTrue(_activity.onKeyDown(103, new KeyEvent(KeyEvent.ACTION_DOWN, 103)));
        assertTrue(com.symbol.scanning.Scanner.feedBarcode("4600000000001", com.symbol.scanning.ScanDataCollection.LabelType.EAN13));
        assertScanned("4600000000001", "EAN13");
    }

    @Test
    public void mc36ScannerInAutomaticModeReadsAgainAfterPauseWhileScanning() throws Exception {
        ProfileSettings profile = profile();
        // With TriggerIndex 1 no key press precedes the feed, unlike the trigger-key test.
        profile.Scanner.TriggerIndex = 1;
        WmsMobileApplication.setProfileSettings(profile);
        WmsMobileApplication.setScannerWorker(Mc36Worker.createWorker(null, true, null, null));
        start(profile);
        showStartForm();
        // An extra idle lets the read started for the shown form get under way before the pause.
        ShadowLooper.idleMainLooper();

        // Paused while the scanner reads; the form shown again after the resume reads once more.
        _controller.pause().resume();
        // Shows step 0 of the start form again after the resume; the feed below must then succeed.
        _activity.updateForm("Приемка", 0);
        ShadowLooper.idleMainLooper();
        assertTrue(com.symbol.scanning.Scanner.feedBarcode("4600000000002", com.symbol.scanning.ScanDataCollection.LabelType.EAN13));
        assertScanned("4600000000002", "EAN13");
    }

    @Test
    public void honeywellReaderDeliversBarcodeWithControlCharactersEscaped() throws Exception {
        ProfileSettings profile = profile();
        WmsMobileApplication.setProfileSettings(profile);
        WmsMobileApplication.setScannerWorker(HoneywellWorker.createWorker(null, true, null, null));
        start(profile);
        showStartForm();

        // A GS1-128 code: the group separator becomes the text \x1D.
        assertTrue(BarcodeReader.feedBarcode("0104600000000001\u001D10LOT7", "j"));
        // The expected text holds a backslash followed by x1D as plain characters; the Java escape
        // writes that backslash as two.
        assertScanned("0104600000000001\\x1D10LOT7", "j");
    }

    @Test
    public void broadcastWithProfileActionAndDataKeyReachesShownForm() throws Exception {
        ProfileSettings profile = profile();
        // With ScanToIntent set, the activity takes barcodes from broadcasts carrying this action
        // and reads the text from the extra named by Data.
        profile.Scanner.ScanToIntent = true;
        profile.Scanner.Action = "ru.norrezo.wmsmobile.test.SCAN";
        profile.Scanner.Data = "scan_data";
        start(profile);
        // A scan while no form is shown is dropped and holds up none after it.
        _activity.sendBroadcast(new Intent("ru.norrezo.wmsmobile.test.SCAN").putExtra("scan_data", "B-00-00"));
        ShadowLooper.idleMainLooper();
        // After the dropped broadcast, the next one must still reach the form.
        showStartForm();

        _activity.sendBroadcast(new Intent("ru.norrezo.wmsmobile.test.SCAN").putExtra("scan_data", "B-02-03"));
        // A broadcast carries no barcode type, so barcodetype is expected to be empty.
        assertScanned("B-02-03", "");
    }

    @Test
    public void secondScanIsDroppedUntilFormFinishesFirst() throws Exception {
        start(profile());
        showStartForm();

        // The device's reports wait in the main looper: the barcode reaches the form, then IDLE
        // comes while the form's scan event still runs.
        ShadowLooper.idleMainLooper();
        // With the looper paused, the test can step one task at a time between the barcode's
        // delivery and the idle report.
        ShadowLooper.pauseMainLooper();
        assertTrue(Scanner.feedBarcode("A-01-01", ScanDataCollection.LabelType.CODE128));
        while (MainActivity.getItemValue("barcode") == null)
            ShadowLooper.runMainLooperOneTask();
        // Runs one task past the delivered barcode: the IDLE report. After it the device must
        // refuse reads while the form's event still runs.
        ShadowLooper.runMainLooperOneTask();
        assertFalse(Scanner.feedBarcode("A-01-02", ScanDataCollection.LabelType.CODE128));
        assertEquals("A-01-01", MainActivity.getItemValue("barcode"));

        // The form's finish callback lets the device read again.
        ShadowLooper.unPauseMainLooper();
        // Retried until the device reads again, because the form's finish callback arrives
        // asynchronously.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feedEmdk("A-01-03");
            }
        });
        assertScanned("A-01-03", "CODE128");
    }

    @Test
    public void formWithScannerOffStopsReading() throws Exception {
        start(profile());
        showStartForm();

        // The second step of "Приемка" has no scannerOn.
        _activity.updateForm("Приемка", 1);
        ShadowLooper.idleMainLooper();
        // Step 1 has scannerOn off, so the feed is refused and no barcode item is ever set.
        assertFalse(WmsMobileApplication.getCurrentForm().getScannerOn());
        assertFalse(feedEmdk("A-01-01"));
        assertNull(MainActivity.getItemValue("barcode"));
    }

    @Test
    public void decoderSettingsFileIsWrittenOnceThenApplied() throws Exception {
        start(profile());

        // The scanner opened at the start saved its decoder settings.
        File file = new File(Utils.getDataDirectory(_activity), "SymbolScannerConfig.json");
        // Parsed with JsonUtil; code128 on and qrCode off are the values the scanner wrote when it
        // opened.
        EMDKScannerDecoderParams params = JsonUtil.fromJson(FileUtils.readFileToString(file, "utf-8"), EMDKScannerDecoderParams.class);
        assertTrue(params.code128.enabled);
        assertFalse(params.qrCode.enabled);

        params.qrCode.enabled = true;
        params.code39.enabled = false;
        String edited = JsonUtil.toJson(params);
        FileUtils.writeStringToFile(file, edited, "utf-8");

        // A fresh device from a new BarcodeManager, so its decoder config can only come from the
        // edited file.
        BarcodeManager manager = new BarcodeManager();
        Scanner scanner = manager.getDevice(manager.getSupportedDevicesInfo().get(0));
        // Applying the settings must carry the edited qrCode and code39 flags into the scanner's
        // config.
        assertTrue(WmsMobileApplication.getScannerWorker().setScannerSettings(scanner, _activity));
        assertTrue(scanner.getConfig().decoderParams.qrCode.enabled);
        assertFalse(scanner.getConfig().decoderParams.code39.enabled);
        // setScannerSettings leaves the edited file exactly as it was rather than rewriting it.
        assertEquals(edited, FileUtils.readFileToString(file, "utf-8"));
    }
}

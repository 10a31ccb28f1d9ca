/*
 * Base type for device-specific barcode scanner workers, plus the factory that picks one.
 * takeEMDKWorker probes for vendor SDK classes by name and stores the created worker in
 * WmsMobileApplication, so a single worker is shared application-wide; later calls only rebind its
 * activity, auto-init flag and init delegate. Static flags set by setProfile gate scanning for
 * whichever worker is current. onOperationFormChanged starts or stops scanning to follow the
 * form's scanner flag, and exit destroys and clears the shared worker.
 */
package ru.norrezo.wmsmobile.scanner;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;

import java.util.List;

import ru.norrezo.wmsmobile.ManagedForms.OperationForm;
import ru.norrezo.wmsmobile.R;
import ru.norrezo.wmsmobile.WmsMobileApplication;
import ru.norrezo.wmsmobile.common.AppActivity;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;
import ru.norrezo.wmsmobile.infrastructure.settings.ProfileSettings;

public abstract class ScannerWorkerBase
{
    public abstract void startScan();
    public abstract void stopScan();
    public abstract boolean isHardSoftTriggersSupported();

    /**
     * These are static, so they are shared by whatever worker is current; _enableScanning is
     * written by setProfile.
     */
    protected static boolean _activeScanning;
    protected static boolean _enableScanning;
    protected static boolean _pendingSetScannerConfig;

    /**
     * True only when a form is current, that form has its scanner switched on, and the profile has
     * not disabled scanning.
     */
    public boolean isScannerOn()
    {
        return WmsMobileApplication.getCurrentForm() != null
                && WmsMobileApplication.getCurrentForm().getScannerOn()
                && _enableScanning;
    }

    protected int _triggerIndex = 0;

    protected AppActivity _activity;
    protected boolean _autoInitScanner;
    protected ScannerWorkerInitDelegate _eMDKWorkerInitDelegate;


    /**
     * The opf form is passed to the chosen worker's createWorker. When a worker already exists, no
     * probing happens and opf is not used.
     */
    public static ScannerWorkerBase takeEMDKWorker(AppActivity activity, boolean autoInitScanner, ScannerWorkerInitDelegate eMDKWorkerInitDelegate, OperationForm opf)
    {
        if (WmsMobileApplication.getScannerWorker() == null)
        {
            if (WmsMobileApplication.getScannerWorker() == null)
            {
                try
                {
                    // Class.forName throws ClassNotFoundException when the SDK is absent, so each
                    // probe doubles as a presence test and the empty catch moves on to the next
                    // one.
                    Class.forName("com.symbol.scanning.BarcodeManager");
                    log("Найден com.symbol.scanning.BarcodeManager (Symbol MC36 SDK)");
                    WmsMobileApplication.setScannerWorker(Mc36Worker.createWorker(activity, autoInitScanner, eMDKWorkerInitDelegate, opf));

                }
                catch (ClassNotFoundException e)
                {
                }
            }

            // This probe runs even after an MC36 worker was stored, so where both SDKs load, the
            // EMDK worker replaces it.
            try
            {
                Class.forName("com.symbol.emdk.EMDKResults");
                log("Найден Symbol EMDK");
                WmsMobileApplication.setScannerWorker(EMDKWorker.createWorker(activity, autoInitScanner, eMDKWorkerInitDelegate, opf));

            }
            catch (ClassNotFoundException e)
            {
            }


            if(WmsMobileApplication.getScannerWorker() == null)
            {
                try
                {
                    // Honeywell is tried only when no worker was set and Build.BRAND contains
                    // honeywell case-insensitively. For example, a brand of Honeywell lowercases
                    // to honeywell and matches. The AIDC class must also load.
                    String manufacturer = Build.BRAND;

                    if(manufacturer != null && manufacturer.toLowerCase().contains("honeywell"))
                    {
                        Class.forName("com.honeywell.aidc.AidcManager");
                        log("Найден Honeywell использую com.honeywell.aidc.AidcManager");
                        WmsMobileApplication.setScannerWorker(HoneywellWorker.createWorker(activity, autoInitScanner, eMDKWorkerInitDelegate, opf));

                    }
                }
                catch (ClassNotFoundException e)
                {
                }
            }

            if(WmsMobileApplication.getScannerWorker() == null)
            {
                log("Сканер на данном устройстве не поддерживаетc\u044f клиентом или его нет.");
            }

        }

        // This runs on every call, including when the worker already existed, so the newest
        // activity and delegate replace earlier ones; showError uses this activity.
        if(WmsMobileApplication.getScannerWorker() != null)
        {
            WmsMobileApplication.getScannerWorker()._activity = activity;
            WmsMobileApplication.getScannerWorker()._autoInitScanner = autoInitScanner;
            WmsMobileApplication.getScannerWorker()._eMDKWorkerInitDelegate = eMDKWorkerInitDelegate;
        }

        return WmsMobileApplication.getScannerWorker();

    }


    public abstract void deInitScanner();
    public abstract void initScanner();
    public abstract void reinitScanner();

    public abstract boolean setScannerSettings(Object settings, AppActivity activity);
    public abstract List<String> getFriendlyNameScannerList();

    public abstract void checkEMDK();
    public abstract void destroy();
    public abstract void updateDevices();

    protected abstract String getScannerConfigName();


    /**
     * A null form, or one with the scanner off, calls stopScan; a form with the scanner on calls
     * startScan, so exactly one of the two runs.
     */
    public void onOperationFormChanged(OperationForm opf)
    {
        if(opf == null || (opf != null && !opf.getScannerOn()))
        {
            stopScan();
        }

        if(opf != null && opf.getScannerOn())
        {
            startScan();
        }
    }

    /**
     * Cleared by finishScanDataProcessing, which then calls updateDevices.
     */
    protected boolean _scanDataProcessing;


    public void finishScanDataProcessing()
    {
        if(_scanDataProcessing)
        {
            Logger.traceLine("finishScanDataProcessing", "Данные сканирования успешно обработаны.");
            _scanDataProcessing = false;
            // The IDLE status skipped the next read while this scan was processed.
            updateDevices();
        }
    }

    public abstract boolean onKeyUp(int keyCode, KeyEvent event);

    public abstract boolean onKeyDown(int keyCode, KeyEvent event);

    public abstract void notifyApplicationResumed(AppActivity activity);
    public abstract void notifyApplicationPaused(AppActivity activity);
    public abstract void readScannerSettings(Context context, Object settings);



    /**
     * The message box is shown on the UI thread through runOnUiThread. Nothing is shown when no
     * activity is bound, and exceptions raised while showing it are printed rather than thrown.
     */
    public void showError(final String message)
    {
        if(_activity != null)
        {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        _activity.showMessage(_activity.getString(R.string.title_message_box_error),
                                message);
                    }
                    catch (Exception ex) {ex.printStackTrace();}
                }
            });
        }
    }

    /**
     * Destroys and clears the shared worker, so the next takeEMDKWorker call probes the SDKs
     * again.
     */
    public static void exit(int exitCode)
    {
        if(WmsMobileApplication.getScannerWorker() != null) {
            WmsMobileApplication.getScannerWorker().destroy();
            WmsMobileApplication.setScannerWorker(null);
        }
    }

    private static void log(String s)
    {
        Logger.traceDebug("ScannerWorkerBase", s);
    }

    /**
     * The scanning flag is read from the application's current profile settings and inverted: for
     * example, DisableBarcodeScanner true gives _enableScanning false. The existing worker is then
     * reinitialized. Any exception, including one from reinitScanner, is logged and swallowed.
     */
    public static void setProfile(ProfileSettings profile)
    {
        try
        {
            _enableScanning = !WmsMobileApplication.getProfileSettings().Scanner.DisableBarcodeScanner;

            if (WmsMobileApplication.getScannerWorker() != null) {
                WmsMobileApplication.getScannerWorker().reinitScanner();
            }
        }
        catch (Exception ex) {
            Logger.traceError("setProfile", ex.getMessage(), ex);
        }
    }

}

/*
 * Application subclass that installs the process-wide uncaught exception handler at startup. It
 * also keeps static, process-wide slots for the current operation form, profile settings, scanner
 * worker and scan receiver, which other code sets and reads directly.
 */
package ru.norrezo.wmsmobile;

import android.app.Application;

import ru.norrezo.wmsmobile.ManagedForms.OperationForm;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;
import ru.norrezo.wmsmobile.infrastructure.settings.ProfileSettings;
import ru.norrezo.wmsmobile.scanner.ScanReciever;
import ru.norrezo.wmsmobile.scanner.ScannerWorkerBase;

public class WmsMobileApplication extends Application {

    public static OperationForm _currentFrm = null;

    @Override
    public void onCreate() {
        // Installed before super.onCreate, so exceptions thrown in the rest of startup already
        // reach the handler.
        Thread.setDefaultUncaughtExceptionHandler(WmsMobileApplication.getWmsUncaughtExceptionHandler());
        super.onCreate();
    }

    private static WmsUncaughtExceptionHandler _WmsUncaughtExceptionHandler;

    public static WmsUncaughtExceptionHandler getWmsUncaughtExceptionHandler() {
        if (_WmsUncaughtExceptionHandler == null) {
            // Created once on first request; the handler captures the default handler that exists
            // when it is constructed, which here is the previous one because this runs before
            // setDefaultUncaughtExceptionHandler installs it.
            _WmsUncaughtExceptionHandler = new WmsUncaughtExceptionHandler();
        }
        return _WmsUncaughtExceptionHandler;
    }

    /// Текущая форма
    public static void setCurrentForm(OperationForm form){
        // Null is accepted and clears the current form; the public field can also be assigned
        // directly, which skips this log line.
        _currentFrm = form;
        Logger.traceDebug("setCurrentForm", "Форма установлена как текущая: '" + (form != null ? form.getName() : "null") + "'");
    }

    public static OperationForm getCurrentForm() { return  _currentFrm; }

    /// Профиль
    private static ProfileSettings _profile = null;
    public static void setProfileSettings(ProfileSettings profile){
        _profile = profile;
    }
    public static ProfileSettings getProfileSettings(){
        return _profile;
    }

    /// работа со сканером
    private static ScannerWorkerBase _scannerWorker = null;
    public static ScannerWorkerBase getScannerWorker(){
        return _scannerWorker;
    }
    public static void setScannerWorker(ScannerWorkerBase sw){
        _scannerWorker = sw;
    }
    private static ScanReciever _scanReciever = null;
    public static ScanReciever getScanReciever(){
        return _scanReciever;
    }
    public static void setScanReciever(ScanReciever sr){
        _scanReciever = sr;
    }

}

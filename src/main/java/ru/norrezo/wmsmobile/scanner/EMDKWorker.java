/*
 * Drives an EMDK barcode scanner for the app. checkEMDK asks EMDKManager for an instance, which
 * arrives later in onOpened; onOpened takes the BarcodeManager and its supported device list and,
 * if asked to, opens the scanner chosen by the profile. Scanning runs as a loop: startScan
 * requests a read, onData passes each decoded barcode to the current form and marks processing as
 * busy, and when the scanner reports IDLE, onStatus starts the next read unless processing is
 * still busy. The manager, barcode manager, scanner, device list and resume flag are static, so
 * all workers share one scanner. A configuration can only be applied while no read is pending, so
 * a failed attempt is retried at the next IDLE status.
 */
package ru.norrezo.wmsmobile.scanner;

import android.content.Context;
import android.view.KeyEvent;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import ru.norrezo.wmsmobile.ManagedForms.OperationForm;
import ru.norrezo.wmsmobile.WmsMobileApplication;
import ru.norrezo.wmsmobile.common.AppActivity;
import ru.norrezo.wmsmobile.common.FinishCallback;
import ru.norrezo.wmsmobile.common.JsonUtil;
import ru.norrezo.wmsmobile.common.Utils;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;

public class EMDKWorker extends ScannerWorkerBase implements
        EMDKManager.EMDKListener,
        BarcodeManager.ScannerConnectionListener,
        Scanner.DataListener,
        Scanner.StatusListener
{

    /**
     * Set only when a pause releases an open scanner, so the next resume knows to open it again;
     * initScanner and startScan clear it because they open the scanner themselves.
     */
    private static boolean _needInitOnResume;
    /**
     * These references are static, so a second worker from createWorker sees, and can release, the
     * same manager and scanner as the first.
     */
    private static EMDKManager _emdkManager;
    private static BarcodeManager _barcodeManager;
    private static Scanner _scanner;
    /**
     * Snapshot of supported devices; the profile's ScannerIndex indexes into it in the same order
     * that getFriendlyNameScannerList returns names.
     */
    private static List<ScannerInfo> _deviceList;

    /**
     * The form argument is not used; the worker depends only on the activity, the auto-init flag
     * and the delegate.
     */
    public static EMDKWorker createWorker(
            AppActivity activity,
            boolean autoInitScanner,
            ScannerWorkerInitDelegate delegate,
            OperationForm form)
    {
        return new EMDKWorker(activity, autoInitScanner, delegate);
    }

    private EMDKWorker(final AppActivity activity, boolean autoInitScanner, ScannerWorkerInitDelegate delegate) {
        _activity = activity;
        _autoInitScanner = autoInitScanner;
        _eMDKWorkerInitDelegate = delegate;
        // Scanning is allowed unless the profile disables the barcode scanner; checkEMDK reads
        // this again so a changed profile takes effect on the next check.
        _enableScanning = !WmsMobileApplication.getProfileSettings().Scanner.DisableBarcodeScanner;
    }

    @Override
    public void checkEMDK()
    {
        //Очищаем логическую переменную. При необходимости, она снова должна быть установлена в true в коде ниже.
        deInitScanner();
        _enableScanning = !WmsMobileApplication.getProfileSettings().Scanner.DisableBarcodeScanner;
        // getEMDKManager only starts the connection, and the manager is delivered through
        // onOpened, so the scanner is not ready when this method returns.
        EMDKResults results = EMDKManager.getEMDKManager(_activity.getApplicationContext(), this);

        if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
            showError("Ошибка инициализации EMDKManager");
        }
    }

    @Override
    public void onOpened(EMDKManager emdkManager) {
        _emdkManager = emdkManager;
        // The barcode feature gives access to the scanner devices, and every other scanner call in
        // this class goes through it.
        _barcodeManager = (BarcodeManager) _emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);

        if (_barcodeManager != null) {
            _barcodeManager.addConnectionListener(this);
        }

        // The device list is read here and refreshed only by getFriendlyNameScannerList, so
        // initScanner picks from this snapshot.
        _deviceList =  _barcodeManager.getSupportedDevicesInfo();

        // The scanner is opened before the delegate is notified, so when autoInitScanner is true a
        // delegate that calls startScan finds it already open.
        if (_autoInitScanner) {
            initScanner();
        }

        if (_eMDKWorkerInitDelegate != null)
            _eMDKWorkerInitDelegate.onOpened();
    }

    @Override
    public void onClosed() {
        // The scanner is released before the barcode manager and the EMDK manager, since it was
        // obtained through them.
        deInitScanner();
        if (_barcodeManager != null) {
            _barcodeManager.removeConnectionListener(this);
            _barcodeManager = null;
        }
        _emdkManager.release();
        _emdkManager = null;
    }

    @Override
    public void onConnectionChange(ScannerInfo scannerInfo, BarcodeManager.ConnectionState connectionState) {
        if(scannerInfo != null && connectionState != null) {
            Logger.traceDebug(this.getClass().getSimpleName(), "Состояние подключение сканера поменялось: " + scannerInfo.getFriendlyName() + " " + connectionState.name());
        }
    }

    /**
     * On pause an open scanner is released so it is not held in the background, and the flag
     * records that it must be reopened.
     */
    @Override
    public void notifyApplicationPaused(AppActivity activity) {
        _activity = activity;
        try {
            if (_scanner != null) {
                Logger.traceDebug(this.getClass().getSimpleName(), "Приложение приостанавливает работу. Произвожу деинициализацию сканера.");
                _needInitOnResume = true; //Нужно вызвать повторную инициализацию сканера когда можно будет возобновить работу
                deInitScanner();
            }
        } catch (Exception e) {
            Logger.traceError(this.getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    @Override
    public void notifyApplicationResumed(AppActivity activity) {
        _activity = activity;
        // The flag is cleared before initScanner, so an init that fails is not tried again on
        // later resumes.
        if (_needInitOnResume) {
            _needInitOnResume = false;
            Logger.traceDebug(this.getClass().getSimpleName(), "Приложение продолжило работу после паузы. Произвожу инициализацию сканера.");
            try {
                initScanner();
            } catch (Exception e) {
                Logger.traceError(this.getClass().getSimpleName(), e.getMessage(), e);
            }
        }
    }

    @Override
    public void reinitScanner() {
        // Only an open scanner is reopened; with none open this does nothing, and startScan or
        // initScanner must open it.
        if(_scanner != null) {
            deInitScanner();
            initScanner();
        }
    }

    /**
     * Opens a scanner only when EMDK is ready and none is open yet; a second call while one is
     * open does nothing, so applying new profile settings needs reinitScanner.
     */
    @Override
    public void initScanner() {
        _needInitOnResume = false;
        if (_barcodeManager != null) {
            if (_scanner == null) {
                _activeScanning = false;
                if (_deviceList != null && _deviceList.size() != 0) {
                    // Worked example: with two supported devices, a ScannerIndex of 3 or -1 is
                    // reset to 0 below, while 1 selects the second device.
                    int index = WmsMobileApplication.getProfileSettings().Scanner.ScannerIndex;
                    _triggerIndex = WmsMobileApplication.getProfileSettings().Scanner.TriggerIndex;

                    //Если индекс вне диапазона списка, берём первый сканер
                    if (index > _deviceList.size() - 1 || index < 0) {
                        index = 0;
                    }

                    ScannerInfo scannerInfo = _deviceList.get(index);
                    // getDevice may return null, which is reported to the user in the else branch
                    // below.
                    _scanner = _barcodeManager.getDevice(scannerInfo);

                    if (_scanner != null) {
                        _scanner.addDataListener(this);
                        _scanner.addStatusListener(this);

                        Logger.traceDebug(this.getClass().getSimpleName(), "Используется сканер: " + scannerInfo.getFriendlyName() + ", isConnected:" + scannerInfo.isConnected() + ", ConnectionType:" + scannerInfo.getConnectionType() + ", isEnabled:" + _scanner.isEnabled() + ", " + _scanner.isReadPending());

                        // TriggerIndex 0 selects the hardware trigger and 1 an always-on soft
                        // trigger; any other value keeps the scanner's own trigger type. Case 1
                        // runs into an empty default, so it ends the same as a break.
                        switch(WmsMobileApplication.getProfileSettings().Scanner.TriggerIndex) {
                            case 0:
                                _scanner.triggerType = Scanner.TriggerType.HARD;
                                break;
                            case 1:
                                _scanner.triggerType = Scanner.TriggerType.SOFT_ALWAYS;
                            default:
                                break;
                        }
                        try {
                            // Reads and configuration need an enabled scanner; a failure to enable
                            // is only logged, and startScan later logs that the scanner is not on
                            // yet.
                            if (!_scanner.isEnabled()) {
                                _scanner.enable();
                            }
                        } catch (ScannerException e) {
                            Logger.traceError(getClass(), "Ошибка активации сканера", e);
                        }
                        // If the configuration cannot be applied now, for instance while a read is
                        // pending, the flag makes onStatus apply it at the next IDLE.
                        _pendingSetScannerConfig = !setScannerSettings(_scanner, _activity);
                    } else {
                        String erroMes = "Ошибка инициализации сканера. Сканер не найден.";
                        Logger.traceError("initScanner", erroMes);
                        showError(erroMes);
                    }
                } else {
                    Logger.traceError(this.getClass(), "Недоступен ни один сканер.");
                }
            }
        } else {
            Logger.traceError(this.getClass().getSimpleName(), "Был вызван метод инициализации сканера. Но EMDK ещё не был готов к работе.");
        }
    }

    @Override
    public void deInitScanner() {
        // A pending configuration belongs to the scanner being released, so it is dropped.
        _pendingSetScannerConfig = false;
        if (_scanner != null) {
            try {
                _activeScanning = false;
                // A running read is cancelled and the scanner disabled before release, and the
                // listeners are removed so no callbacks reach this worker afterwards.
                if (_scanner.isReadPending()) {
                    _scanner.cancelRead();
                }

                if (_scanner.isEnabled()) {
                    _scanner.disable();
                }

                _scanner.removeDataListener(this);
                _scanner.removeStatusListener(this);
                _scanner.release();
            } catch (ScannerException e) {
                Logger.traceError(this.getClass(), "Ошибка деинициализации сканера", e);
            }
            // The reference is cleared even when a step above throws, so a later initScanner opens
            // a new scanner.
            _scanner = null;
        }
    }

    @Override
    public void startScan() {
        _needInitOnResume = false;
        if (_barcodeManager != null) {
            if (_scanner == null) {
                initScanner();
            }

            if (_scanner != null) {
                // A read is requested only when the profile allows scanning and no read is already
                // active; the active flag keeps repeated calls from stacking reads.
                if (_enableScanning && _activeScanning == false) {
                    try {
                        if (_scanner.isEnabled()) {
                            if (!_scanDataProcessing) {
                                // The flag is set before read so a second call during the read
                                // returns early; the catch below resets it if read throws.
                                _activeScanning = true;
                                if (!_scanner.isReadPending()) {
                                    _scanner.read();
                                }
                            } else {
                                Logger.traceDebug(this.getClass().getSimpleName(), "Пропускаю повторный запуск чтения, предыдущие данные ещё не обработаны.");
                            }
                        } else {
                            Logger.traceDebug(this.getClass().getSimpleName(), "Метод startScan вызван но сканнер ещё не включился.");
                        }
                    } catch (ScannerException e) {
                        _activeScanning = false;
                        Logger.traceError(this.getClass(), "Ошибка запуска сканирования. ", e);
                    }
                }
            }
        } else {
            Logger.traceError(this.getClass().getSimpleName(), "Был запрошен запуск сканирования. Но EMDK ещё не был готов к работе.");
        }
    }

    @Override
    public void stopScan() {
        if (_scanner != null) {
            // Only an active scan is cancelled, and clearing the flag lets a later startScan
            // request a new read.
            if (_activeScanning)
                try {
                    _activeScanning = false;
                    if (_scanner.isReadPending()) {
                        _scanner.cancelRead();
                    }
                } catch (ScannerException e) {
                    Logger.traceError(this.getClass(), "Ошибка остановки сканирования.", e);
                }
        }
    }

    @Override
    public void onStatus(StatusData statusData) {
        // IDLE is the only state acted on; the other states are only logged.
        StatusData.ScannerStates state = statusData.getState();
        Logger.traceDebug(this.getClass().getSimpleName(), "Статус сканера поменялся на " + state + ".");
        switch (state) {
            case IDLE:
                // With the scanner idle no read is active, so startScan below is allowed to
                // request one.
                _activeScanning = false;

                //Устанавливаем настройки сканера
                if (_pendingSetScannerConfig) {
                    Logger.traceDebug(this.getClass().getSimpleName(), "Сканер готов к установке конфигурации.");
                    _pendingSetScannerConfig = false;
                    // Applied here because the scanner is idle; the result is ignored, so a second
                    // failure waits for the next initScanner.
                    setScannerSettings(_scanner, _activity);
                }

                //Проверка что данные сканирования, ещё не были обработаны
                if (_scanDataProcessing) {
                    try {
                        // This gives a processing callback that is just finishing 100 ms to clear
                        // the flag before the loop decides. If the flag is still set, no new read
                        // is started here. Reading resumes when the finish callback calls
                        // updateDevices.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (_scanDataProcessing) {
                        Logger.traceLine("onStatus", "Данные сканирования ещё не обработаны.");
                        return;
                    }
                }

                // isScannerOn is inherited; when it is true the next read starts at once, which
                // keeps scanning continuous.
                if (isScannerOn()) {
                    startScan();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onData(ScanDataCollection scanDataCollection) {
        // Data that arrives while the form is still handling the last barcode is dropped, not
        // queued.
        if (_scanDataProcessing) {
            Logger.traceLine("onData", "Операция обработки данных сканирования ещё не завершена.");
            return;
        }
        if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) //Проверка, что сканер корректно вернул данные
        {
            String barcode = "";
            String labelType = "";
            // Each decoded item is corrected by Utils.correctBarcode and passed to the current
            // form with its label type name; with no form open it is only logged.
            for (ScanDataCollection.ScanData data : scanDataCollection.getScanData()) {
                barcode = Utils.correctBarcode(data.getData());
                labelType = data.getLabelType().toString();

                Logger.TraceScanEvent(barcode);
                if (WmsMobileApplication.getCurrentForm() != null) {
                    // The busy flag is set before the form is called, so the IDLE status that
                    // follows starts no new read until the form's callback reaches
                    // finishScanDataProcessing.
                    _scanDataProcessing = true;
                    WmsMobileApplication.getCurrentForm().onScanBarcode(barcode, labelType, new FinishCallback() {
                        @Override
                        public void onFinish() {
                            finishScanDataProcessing();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void updateDevices()
    {
        // With no form open nothing changes, including a busy flag that is still set.
        if(WmsMobileApplication.getCurrentForm() == null)
            return;
        // Clearing the busy flag here lets reads resume even if the form never called its finish
        // callback.
        if(_scanDataProcessing) {
            Logger.traceLine("updateDevices", "Обработка данных сканирования завершена принудительно.");
            _scanDataProcessing = false;
        }

        if (_scanner != null) {
            if (isScannerOn()) {
                startScan();
            }
            else {
                stopScan();
            }
        }
    }

    @Override
    public void destroy()
    {
        // Same teardown as onClosed, but each step is null-checked, so it can run when EMDK never
        // opened or was already closed.
        deInitScanner();
        if(_barcodeManager != null) {
            _barcodeManager.removeConnectionListener(this);
            _barcodeManager = null;
        }

        if(_emdkManager != null) {
            _emdkManager.release();
            _emdkManager = null;
        }
    }

   @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // Key events are never consumed here and pass on to the activity's normal handling.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent)
    {
        return false;
    }

    @Override
    public List<String> getFriendlyNameScannerList() {
        List<String> result = new ArrayList<>();

        if (_barcodeManager != null) {
            // The device list is refreshed, so these names line up with the list that initScanner
            // indexes by ScannerIndex.
            _deviceList =  _barcodeManager.getSupportedDevicesInfo();
            if (_deviceList != null && _deviceList.size() != 0) {
                for(ScannerInfo data : _deviceList) {
                    Logger.traceDebug(this.getClass().getSimpleName(), "Найден сканер: " + data.getFriendlyName());
                    result.add(data.getFriendlyName());
                }
            }
            else
            {
                // A missing or empty list is shown as an error and an empty result is returned;
                // with no barcode manager the result is empty with no error.
                showError("Ошибка получения списка устройств! Попробуйте перезапустить приложение.");
            }
        }
        return result;
    }

    @Override
    public void readScannerSettings(Context context, Object settingsObject) {
        ScannerConfig settings = (ScannerConfig)settingsObject;
        String jsonConfig = "";
        File config = new File(Utils.getDataDirectory(context), getScannerConfigName());

        if(config.exists()) {
            try {
                jsonConfig = FileUtils.readFileToString(config, "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A missing file, a failed read or an empty file all end here: the current decoder
        // settings are saved as JSON to create the file, and the passed config is left as it was.
        if(jsonConfig.isEmpty()) {
            jsonConfig = JsonUtil.toJson(new EMDKScannerDecoderParams(settings));
            File params = new File(Utils.getDataDirectory(context), getScannerConfigName());

            try {
                FileUtils.writeStringToFile(params, jsonConfig, "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            // Otherwise the stored parameters are written into the passed config object, which
            // setScannerSettings then sends to the scanner.
            EMDKScannerDecoderParams params = JsonUtil.fromJson(jsonConfig, EMDKScannerDecoderParams.class);
            params.writeToConfig(settings);
        }
    }

    @Override
    public boolean setScannerSettings(Object scannerObject, AppActivity context) {
        Scanner scanner = (Scanner)scannerObject;
        if (scannerObject == null)
            return false;
        //Включение и отключение типов штрихкодов на рабочем сканере
        ScannerConfig config = null;
        try {
            // The outer catch only receives throwables that the inner catch lets through, that is,
            // errors that are not Exceptions.
            try {
                config = scanner.getConfig();

                // These four symbologies are switched on before readScannerSettings runs, so the
                // file is created from, or applied on top of, a config with them enabled.
                config.decoderParams.ean8.enabled = true;
                config.decoderParams.ean13.enabled = true;
                config.decoderParams.code39.enabled = true;
                config.decoderParams.code128.enabled = true;

                readScannerSettings(context, config);
                if (config == null)
                    return false;

            } catch (Exception e) {
                Logger.traceError("Произошла ошибка при чтении конфигурации сканера", e);
                return false;
            }
        } catch (Throwable e) {
            //При ошибке, не являющейся исключением, всё равно пытаемся применить полученную конфигурацию
            if (config != null) {
                try {
                    if (scanner.isReadPending()) {
                        Logger.traceDebug(this.getClass().getSimpleName(), "Не могу установить конфигурацию сканера. Ожидается чтение.");
                        return false;
                    }
                    scanner.setConfig(config);
                    Logger.traceDebug(this.getClass().getSimpleName(), "Конфигурация сканера установлена успешно.");
                    return true;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Logger.traceError("Произошла ошибка при установке конфигурации сканера", e1);
                }
            }
            // If the config could not be applied, the original error reaches the caller.
            throw e;
        }
        try {
            // A config is not set while a read is pending; returning false lets initScanner set
            // the pending flag, so onStatus applies it at the next IDLE.
            if (scanner.isReadPending()) {
                Logger.traceDebug(this.getClass().getSimpleName(), "Не могу установить конфигурацию сканера. Ожидается чтение.");
                return false;
            }
            scanner.setConfig(config);
            Logger.traceDebug(this.getClass().getSimpleName(), "Конфигурация сканера установлена успешно.");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.traceError("Произошла ошибка при установке конфигурации сканера", e);
            return false;
        }
    }

    @Override
    public boolean isHardSoftTriggersSupported()
    {
        // Both hardware and soft trigger types are available, matching the two TriggerIndex
        // choices handled in initScanner.
        return true;
    }

    @Override
    protected String getScannerConfigName()
    {
        // Name of the JSON settings file in the data directory that readScannerSettings reads or
        // creates.
        return "SymbolScannerConfig.json";
    }
}

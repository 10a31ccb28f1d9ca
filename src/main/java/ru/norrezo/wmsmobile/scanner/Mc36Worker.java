/*
 * Drives one hardware barcode scanner through the com.symbol.scanning BarcodeManager. It picks a
 * device from the supported list by the profile's ScannerIndex, enables it, applies a decoder
 * configuration merged with a JSON file, and passes each decoded barcode to the current form. When
 * TriggerIndex is nonzero, startScan issues read() itself; when it is 0, startScan only arms
 * _activeScanning and read() waits for one of the listed key codes. On IDLE or WAITING, onStatus
 * restarts reading if the form still wants the scanner and no barcode is still being processed.
 * _scanDataProcessing is set in onData and cleared by updateDevices or the form's finish callback,
 * and pause and resume release and re-acquire the device.
 */
package ru.norrezo.wmsmobile.scanner;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

import com.symbol.scanning.BarcodeManager;
import com.symbol.scanning.ScanDataCollection;
import com.symbol.scanning.Scanner;
import com.symbol.scanning.ScannerConfig;
import com.symbol.scanning.ScannerException;
import com.symbol.scanning.ScannerInfo;
import com.symbol.scanning.StatusData;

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

/**
 * Сканирование штрихкодов на терминале MC36 через com.symbol.scanning.
 * Режим запуска чтения определяется настройкой TriggerIndex.
 */
public class Mc36Worker extends ScannerWorkerBase implements Scanner.DataListener, Scanner.StatusListener {

    /**
     * Created once in the constructor; it supplies both the supported-device list and the Scanner
     * instances.
     */
    private BarcodeManager _barcodeManager = null;
    /**
     * Holds the acquired device. It stays null until initScanner gets a device and becomes null
     * again after deInitScanner, and every public method checks for null before using it.
     */
    private Scanner _scanner = null;
    /**
     * Filled on first use by checkEMDK or getFriendlyNameScannerList and never refreshed, so
     * ScannerIndex always indexes this first snapshot.
     */
    private List<ScannerInfo> _deviceList = null;
    /**
     * Becomes true when a key-down starts a read in manual mode. It is reset by key-up or by an
     * IDLE/WAITING status, and while it is true onKeyDown ignores further presses.
     */
    private boolean _readingStartedBySpecialButton = false;
    /**
     * Set when a pause released the device, which makes isScannerOn report false. Resume,
     * initScanner or startScan clears it.
     */
    private boolean _needInitOnResume = false;
    /**
     * Last state reported to onStatus. It is reset to DISABLED when the device is released, so
     * startScan does not skip read() because of an old SCANNING state.
     */
    StatusData.ScannerStates _currentState = StatusData.ScannerStates.DISABLED;
    /**
     * Records whether startScannerRead has registered this object as data and status listener, so
     * the next read removes the listeners before adding them again.
     */
    boolean _scannerListenersAdded = false;

    /**
     * No device is acquired here. The enable flag is read from the profile now and read again in
     * each checkEMDK call.
     */
    private Mc36Worker(AppActivity activity, boolean autoInitScanner,
                       ScannerWorkerInitDelegate eMDKWorkerInitDelegate) {
        _activity = activity;
        _autoInitScanner = autoInitScanner;
        _eMDKWorkerInitDelegate = eMDKWorkerInitDelegate;
        _barcodeManager = new BarcodeManager();

        // Проверить разрешено ли сканирование
        _enableScanning = !WmsMobileApplication.getProfileSettings().Scanner.DisableBarcodeScanner;
    }

    /**
     * Builds the worker only; the device is acquired later by checkEMDK when autoInitScanner is
     * set, or by startScan.
     */
    public static Mc36Worker createWorker(AppActivity activity, boolean autoInitScanner,
                                          ScannerWorkerInitDelegate eMDKWorkerInitDelegate,
                                          OperationForm operationForm) {
        return new Mc36Worker(activity, autoInitScanner, eMDKWorkerInitDelegate);
    }

    // Получает список сканеров, при необходимости инициализирует сканер и сообщает делегату об открытии

    public void checkEMDK() {
        // Re-read on every call so a changed DisableBarcodeScanner profile setting applies from
        // this point on.
        _enableScanning = !WmsMobileApplication.getProfileSettings().Scanner.DisableBarcodeScanner;

        if (_deviceList == null) {
            _deviceList = _barcodeManager.getSupportedDevicesInfo();
        }
        if (_autoInitScanner) {
            initScanner();
        }

        // Handler() binds to the calling thread's Looper. Posting onOpened with a 1 ms delay makes
        // the delegate run after checkEMDK has returned, not inside it.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_eMDKWorkerInitDelegate != null) {
                    _eMDKWorkerInitDelegate.onOpened();
                }
            }
        }, 1);
    }

    /**
     * All four conditions must hold. For example, after a pause _needInitOnResume is true, so an
     * IDLE status in onStatus does not restart reading.
     */
    public boolean isScannerOn() {
        return WmsMobileApplication.getCurrentForm() != null &&
                WmsMobileApplication.getCurrentForm().getScannerOn() &&
                _enableScanning &&
                !_needInitOnResume;
    }

    // Обработчик при сворачивании приложения (не обязательно закрытие)
    public void notifyApplicationPaused(AppActivity activity) {
        _activity = activity;
        try {
            // Only a held device is released. The flag is set before deInitScanner so the next
            // resume knows to re-init; if nothing was held, resume does nothing.
            if (_scanner != null) {
                Logger.traceDebug(getClass().getSimpleName(), "Приложение приостанавливает работу. Произвожу деинициализацию сканера MC36.");
                _needInitOnResume = true;
                deInitScanner();
            }
        } catch (Exception ex) {
            Logger.traceError(getClass().getSimpleName(), ex.getMessage(), ex);
        }
    }

    // Обработчик после восстановления приложения, если до этого вызван метод notifyApplicationPaused
    public void notifyApplicationResumed(AppActivity activity) {
        _activity = activity;
        // A resume without a preceding pause-release only updates the activity.
        if (_needInitOnResume) {
            _needInitOnResume = false;
            Logger.traceDebug(getClass().getSimpleName(), "Приложение продолжило работу после паузы. Произвожу инициализацию сканера MC36.");
            try {
                initScanner();
            } catch (Exception ex) {
                Logger.traceError(getClass().getSimpleName(), ex.getMessage(), ex);
            }
        }
    }

    public void initScanner() {
        // An explicit init supersedes a pending resume re-init.
        _needInitOnResume = false;
        // If a device is already held this is a no-op, so repeated calls never acquire a second
        // device.
        if (_scanner == null) {
            _activeScanning = false;
            if (_deviceList != null && _deviceList.size() > 0) {
                int index = WmsMobileApplication.getProfileSettings().Scanner.ScannerIndex;
                // With two devices, a ScannerIndex of 5 or -1 falls outside 0..1 and becomes 0.
                if (index > (_deviceList.size() - 1) || index < 0) {
                    index = 0; // Если индекс задан неверно, то используем первый сканер из списка
                }
                ScannerInfo deviceInfo = _deviceList.get(index);
                Logger.traceDebug(getClass().getSimpleName(), String.format("Getting scanner for index: %d " +
                        "got scanner info: %s " +
                        "device list size: %d " +
                        "last scanner in list: %s ", index,
                        deviceInfo != null ? deviceInfo.getFriendlyName() : "null",
                        _deviceList.size(),
                        _deviceList.size() > 0 ? _deviceList.get(_deviceList.size() - 1).getFriendlyName() : "no scanners in list"));
                // getDevice can return null; that case is reported in the else branch below.
                _scanner = _barcodeManager.getDevice(deviceInfo);
                if (_scanner != null) {
                    // Trigger mode is captured only here, so a changed TriggerIndex applies after
                    // the next initScanner, for example through reinitScanner.
                    _triggerIndex = WmsMobileApplication.getProfileSettings().Scanner.TriggerIndex;
                    int triggerType = WmsMobileApplication.getProfileSettings().Scanner.TriggerIndex;
                    // Включить сканер
                    try {
                        // If enabling fails the error is shown, but configuration is still
                        // attempted below.
                        if (!_scanner.isEnable()) {
                            Logger.traceDebug(getClass().getSimpleName(), "Сканер не включен. Включаю.");
                            _scanner.enable();
                        }
                    } catch (ScannerException e) {
                        Logger.traceError(this.getClass(), "Ошибка активации сканера" + e.getMessage());
                        showError("Ошибка активации сканера: " + e.getClass().getSimpleName() + ", "
                                + e.getMessage() + ". Название сканера: " + _scanner.getScannerInfo().getFriendlyName());
                    }
                    // If the config cannot be applied now, onStatus retries it once on the next
                    // IDLE or WAITING status.
                    _pendingSetScannerConfig = !setScannerSettings(_scanner, _activity);
                } else {
                    Logger.traceError("initScanner", "Ошибка инициализации сканера. Сканер не найден.");
                    showError("Ошибка инициализации сканера. Сканер не найден.");
                }
            } else {
                // An empty device list is only logged; no error is shown to the user.
                Logger.traceError(this.getClass(), "Недоступен ни один сканер.");
            }
        }
    }

    public void deInitScanner() {
        // Clearing this flag stops a queued config from being applied after release.
        _pendingSetScannerConfig = false;
        if (_scanner != null) {
            try {
                _activeScanning = false;
                _scanner.removeDataListener(this);
                _scanner.removeStatusListener(this);
                _scanner.cancelRead();
                _scanner.disable();
            } catch (ScannerException e) {
                Logger.traceError(this.getClass(), "Ошибка деинициализации сканера", e);
            }
            // The reference is cleared even if disabling threw, so the next initScanner always
            // requests a new device. Its status is unknown until that device reports one.
            _scanner = null;
            _currentState = StatusData.ScannerStates.DISABLED;
        }
    }

    public void startScan() {
        // Starting explicitly replaces any pending resume re-init, and a missing device is
        // acquired on the spot.
        _needInitOnResume = false;
        if (_scanner == null) {
            initScanner();
        }
        // The _activeScanning guard stops a second start while one is already armed.
        if (_scanner != null && _enableScanning && !_activeScanning) {
            try {
                // On a disabled device the call returns without arming, so a later call can try
                // again.
                if (!_scanner.isEnable()) return;
                // In manual mode only the flag is armed; onKeyDown issues read() when a listed key
                // is pressed.
                if (_triggerIndex == 0) { // ручной
                    _activeScanning = true;
                } else {
                    // In trigger mode read() is skipped while the device is already SCANNING. If
                    // the previous barcode is still being processed, the call returns unarmed and
                    // a later updateDevices or IDLE status restarts reading.
                    if (_currentState != StatusData.ScannerStates.SCANNING) {
                        if (_scanDataProcessing) {
                            Logger.traceDebug(this.getClass().getSimpleName(),
                                    "Пропускаю повторный запуск чтения, предыдущие данные ещё не обработаны.");
                            return;
                        }
                        _activeScanning = true;
                        startScannerRead();
                    }
                }
            } catch (Exception e) {
                // Resetting the flag lets the next startScan retry after a failed read().
                _activeScanning = false;
                Logger.traceError(this.getClass(), "Ошибка запуска сканирования. ", e);
            }
        }
    }

    public void stopScan() {
        // Only a read this worker armed is cancelled.
        if (_scanner != null && _activeScanning) {
            try {
                _activeScanning = false;
                _scanner.cancelRead();
            } catch (ScannerException e) {
                Logger.traceError(this.getClass(), "Ошибка остановки сканирования.", e);
            }
        }
    }

    @Override
    public void onStatus(StatusData evt) {
        StatusData.ScannerStates state = evt.getState();
        Logger.traceLine("onStatus", "Статус сканера " + evt.getFriendlyName() + " поменялся на " + state + ". Предыдущий статус " + _currentState);
        // The new state is stored first so startScan, called below, sees IDLE or WAITING instead
        // of the previous SCANNING.
        _currentState = state;

        switch (state) {
            case WAITING:
            case IDLE:
                // A finished read clears both start flags, which the guards in startScan and
                // onKeyDown require.
                onScannerReadStop();
                // A config that failed in initScanner is applied once, while the device is idle.
                if (_pendingSetScannerConfig) {
                    _pendingSetScannerConfig = false;
                    setScannerSettings(_scanner, _activity);
                }
                // Waits briefly once; if processing is still running, the restart is left to
                // updateDevices.
                if (_scanDataProcessing) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (_scanDataProcessing) {
                        Logger.traceLine("onStatus", "Данные сканирования ещё не обработаны.");
                        return;
                    }
                }
                // In trigger mode this re-issues read() for continuous scanning; in manual mode it
                // only re-arms for the next key press.
                if (isScannerOn()) {
                    startScan();
                }
                break;
            case DISABLED:
                break;
            case ERROR:
                break;
            case SCANNING:
                break;
        }
    }

    @Override
    public void onData(ScanDataCollection scanDataCollection) {
        Logger.traceDebug("onData", "onData");
        Logger.traceDebug("onData", "getFriendlyName:" + scanDataCollection.getFriendlyName() + ", getResult=" + scanDataCollection.getResult());
        // While a previous barcode is still being processed, the whole collection is dropped, not
        // queued.
        if (_scanDataProcessing) {
            Logger.traceLine("onData", "Операция обработки данных сканирования ещё не завершена.");
            return;
        }
        // Only SUCCESS results are handled; any other result is only logged above.
        if (scanDataCollection != null && scanDataCollection.getResult() == BarcodeManager.ScannerResults.SUCCESS) {
            ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();

            // Iterate through scanned data
            for (ScanDataCollection.ScanData data : scanData) {
                // Get the Barcode Data
                String barcode = Utils.correctBarcode(data.getData());
                Logger.TraceScanEvent(barcode);

                // With no current form the barcode is only logged and the processing flag is left
                // unchanged.
                if (WmsMobileApplication.getCurrentForm() != null) {
                    // The flag is set before the hand-off so onStatus and startScan hold off until
                    // the form's callback calls finishScanDataProcessing.
                    _scanDataProcessing = true;
                    WmsMobileApplication.getCurrentForm().onScanBarcode(barcode, data.getLabelType().toString(), new FinishCallback() {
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
    public void updateDevices() {
        // With no form nothing changes, including the processing flag.
        if (WmsMobileApplication.getCurrentForm() == null) {
            return;
        }

        // Calling this counts as the end of processing, so the next start is allowed.
        if (_scanDataProcessing) {
            Logger.traceLine("updateDevices", "Обработка данных сканирования завершена.");
            _scanDataProcessing = false;
        }
        // Brings the device in line with the form: reading is started if isScannerOn holds,
        // otherwise cancelled.
        if (_scanner != null) {
            if (isScannerOn()) {
                startScan();
            } else {
                stopScan();
            }
        }
    }

    /**
     * Releases only the device; the manager and the cached device list are kept.
     */
    public void destroy() {
        deInitScanner();
    }

    /**
     * Names follow device-list order, so a position in the returned list is the ScannerIndex that
     * initScanner uses.
     */
    @Override
    public List<String> getFriendlyNameScannerList() {
        List<String> list = new ArrayList<>();
        if (_barcodeManager != null) {
            if (_deviceList == null) {
                _deviceList = _barcodeManager.getSupportedDevicesInfo();
            }
            // If no devices are available, an error is shown and an empty list is returned.
            if (_deviceList == null || _deviceList.size() == 0) {
                showError("Ошибка получения списка устройств! Попробуйте перезапустить приложение.");
            } else {
                for (ScannerInfo info : _deviceList) {
                    list.add(info.getFriendlyName());
                }
            }
        }
        return list;
    }

    /**
     * If the file is missing, empty or unreadable, the device's current decoder settings are
     * written to it as JSON. Otherwise the file's values are copied into scannerConfig, so the
     * file is seeded on the first run and governs later runs.
     */
    @Override
    public void readScannerSettings(Context context, Object scannerConfigObject) {
        ScannerConfig scannerConfig = (ScannerConfig) scannerConfigObject;

        File configFile = new File(Utils.getDataDirectory(context), getScannerConfigName());
        String configFileJson = "";
        if(configFile.exists()) {
            try {
                configFileJson = FileUtils.readFileToString(configFile, "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(configFileJson.isEmpty()){
            // Файла настроек нет - сохраняем в него текущую конфигурацию сканера
            String json = JsonUtil.toJson(new Mc36ScannerDecoderParams(scannerConfig));
            File configFileToWrite = new File(Utils.getDataDirectory(context), getScannerConfigName());
            try {
                FileUtils.writeStringToFile(configFileToWrite, json, "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // JSON content is parsed into the decoder params and copied into the live config,
            // which the caller then sends to the device.
            Mc36ScannerDecoderParams scannerDecoderParams = JsonUtil.fromJson(configFileJson, Mc36ScannerDecoderParams.class);
            scannerDecoderParams.writeToConfig(scannerConfig);
        }
    }

    /**
     * Returns true only when setConfig succeeded; initScanner turns false into a retry on the next
     * idle status.
     */
    @Override
    public boolean setScannerSettings(Object scannerObject, AppActivity activity) {
        Scanner scanner = (Scanner) scannerObject;
        if (scannerObject == null) {
            return false;
        }

        ScannerConfig config = null;
        try {
            // Получить настройки сканера и дополнить их настройками из файла
            config = scanner.getConfig();
            // These four symbologies are switched on before the file is merged, so the file's
            // values win for any field that writeToConfig sets.
            config.decoderParams.ean8.enabled = true;
            config.decoderParams.ean13.enabled = true;
            config.decoderParams.code39.enabled = true;
            config.decoderParams.code128.enabled = true;
            readScannerSettings(activity, config);
        } catch (Exception ex) {
            Logger.traceError("Произошла ошибка при чтении конфигурации сканера", ex);
        } finally {
            // Полученная конфигурация применяется в любом случае
            if (config != null) {
                try {
                    scanner.setConfig(config);
                    return true;
                } catch (ScannerException e) {
                    e.printStackTrace();
                    Logger.traceError("Произошла ошибка при установке конфигурации сканера", e);
                    return false;
                }
            }
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Ignores key-downs while a key-started read is running, and ignores auto-repeat, so
        // holding the key does not restart the read.
        if (_readingStartedBySpecialButton) {
            return false;
        } else if (keyEvent.getRepeatCount() > 0) {
            return false;
        }

        Logger.traceDebug("onKeyDown", "keyCode=" + keyCode + ", keyEvent=" + keyEvent);
        if (_scanner != null && _scanner.isEnable()) {
            // Acts only in manual mode, only for these key codes, and only after startScan has
            // armed _activeScanning; returning true marks the key as consumed.
            if (_triggerIndex == 0 && (keyCode == 102 || keyCode == 103 || keyCode == 104) && _activeScanning) {
                try {
                    if (_currentState != StatusData.ScannerStates.SCANNING) {
                        startScannerRead(); // Активируем сканер
                    }
                    _readingStartedBySpecialButton = true;
                    return true;
                } catch (ScannerException e) {
                    // If read() fails the key is not consumed and the started-by-key flag stays
                    // false.
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Removes and re-adds both listeners before each read, so repeated reads do not stack
     * registrations. A ScannerException from read() reaches the caller: startScan then resets
     * _activeScanning, and onKeyDown returns false.
     */
    private void startScannerRead() throws ScannerException{
        Logger.traceDebug(this.getClass().getSimpleName(), "Вызван метод startScannerRead");
        if(_scannerListenersAdded){
            try {
                _scannerListenersAdded = false;
                _scanner.removeDataListener(this);
                _scanner.removeStatusListener(this);
                Logger.traceDebug(this.getClass().getSimpleName(), "DataListener, StatusListener removed.");
            } catch (Exception ex){
                Logger.traceError(this.getClass().getSimpleName(), ex.getMessage());
            }
        }
        if(!_scannerListenersAdded){
            try {
                _scannerListenersAdded = true;
                _scanner.addDataListener(this);
                _scanner.addStatusListener(this);
                Logger.traceDebug(this.getClass().getSimpleName(), "DataListener, StatusListener added");
            } catch (Exception ex){
                Logger.traceError(this.getClass().getSimpleName(), ex.getMessage());
            }
        }
        _scanner.read();
    }

    // Остановка сканера
    private void onScannerReadStop() {
        // Clearing both flags lets both startScan and onKeyDown start the next read.
        _activeScanning = false;
        _readingStartedBySpecialButton = false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Only a key-up that follows a key-started read is handled.
        if (!_readingStartedBySpecialButton) {
            return false;
        }

        // Остановка сканера
        _readingStartedBySpecialButton = false; // Если отпускают кнопку, то сбрасываем признак в любом случае

        // Only key codes 103 and 104 cancel the read here; a read started with 102 is not
        // cancelled by this method.
        if (_scanner != null && _scanner.isEnable() && _triggerIndex == 0 && (keyCode == 103 || keyCode == 104) && _activeScanning) {
            try {
                _scanner.cancelRead();
                return true;
            } catch (ScannerException e) {
                return false;
            }
        }
        return false;
    }


    /**
     * Does nothing when no device is held; otherwise it releases the device and acquires it again,
     * picking up changed ScannerIndex, TriggerIndex and config file values.
     */
    public void reinitScanner() {
        if (_scanner != null) {
            deInitScanner();
            initScanner();
        }
    }

    /**
     * File name under the app data directory where readScannerSettings keeps the decoder settings;
     * a subclass can override it.
     */
    protected String getScannerConfigName(){
        return "SymbolScannerConfig.json";
    }

    @Override
    public boolean isHardSoftTriggersSupported() {
        return true;
    }
}

/*
 * Connects the app to a Honeywell barcode reader through the AIDC SDK and passes its reads to the
 * active form. checkEMDK creates the AidcManager asynchronously and caches the device list. Its
 * callback then notifies the init delegate and, if asked, calls initScanner, which creates one
 * reader and registers this object as its barcode and trigger listener. startScan claims the
 * reader and stopScan releases it, with _activeScanning recording which state applies;
 * updateDevices picks one of them from isScannerOn for the current form. Each decoded barcode goes
 * to the current form's onScanBarcode, and reads that arrive while _scanDataProcessing is set are
 * logged and dropped. deInitScanner and destroy tear down the reader and then the manager.
 */
package ru.norrezo.wmsmobile.scanner;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Toast;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeDeviceConnectionEvent;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.BarcodeReaderInfo;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;

import java.util.ArrayList;
import java.util.List;

import ru.norrezo.wmsmobile.ManagedForms.OperationForm;
import ru.norrezo.wmsmobile.WmsMobileApplication;
import ru.norrezo.wmsmobile.common.AppActivity;
import ru.norrezo.wmsmobile.common.FinishCallback;
import ru.norrezo.wmsmobile.common.Utils;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;

public class HoneywellWorker extends ScannerWorkerBase implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {

    /**
     * Reads the disable flag from the profile once at construction; checkEMDK reads it again, so a
     * profile change takes effect on the next checkEMDK call.
     */
    private HoneywellWorker(AppActivity activity,
                            boolean autoInitScanner,
                            ScannerWorkerInitDelegate eMDKWorkerInitDelegate){
        this._activity = activity;
        this._autoInitScanner = autoInitScanner;
        _eMDKWorkerInitDelegate = eMDKWorkerInitDelegate;
        _enableScanning = !WmsMobileApplication.getProfileSettings().Scanner.DisableBarcodeScanner;
    }
    /**
     * Builds the worker without touching the hardware; no reader can exist until checkEMDK has run
     * and its callback has set _barcodeManager and _deviceList.
     */
    public static HoneywellWorker createWorker(AppActivity activity,
                                               boolean autoInitScanner,
                                               ScannerWorkerInitDelegate eMDKWorkerInitDelegate,
                                               OperationForm form){
        return new HoneywellWorker(activity, autoInitScanner, eMDKWorkerInitDelegate);
    }


    /**
     * Set only inside the AidcManager.create callback, so it stays null until that callback runs,
     * and getFriendlyNameScannerList returns an empty list while it is null.
     */
    private AidcManager _barcodeManager = null;
    private BarcodeReader _scanner = null;
    /**
     * Refreshed by the device connection listener on every connect or disconnect; the
     * already-created _scanner is not rebuilt when it changes.
     */
    private List<BarcodeReaderInfo> _deviceList = null;


    @Override
    protected String getScannerConfigName() {
        return "HoneywellScannerConfig.json";
    }

    @Override
    public void checkEMDK() {
        // Read again here so that a profile change made after construction applies before the
        // scanner is set up.
        _enableScanning = !WmsMobileApplication.getProfileSettings().Scanner.DisableBarcodeScanner;
        try {
            // The manager is delivered asynchronously in onCreated, so none of the fields below
            // are ready when checkEMDK returns; initScanner called before then logs that no
            // scanner is available and returns.
            AidcManager.create(_activity, new AidcManager.CreatedCallback() {

                @Override
                public void onCreated(AidcManager aidcManager) {
                        _barcodeManager = aidcManager;
                        // The listener only refreshes the device list and shows a toast; it does
                        // not re-create or re-claim the reader.
                        _barcodeManager.addBarcodeDeviceListener(new AidcManager.BarcodeDeviceListener() {
                            @Override
                            public void onBarcodeDeviceConnectionEvent(BarcodeDeviceConnectionEvent event) {
                                String friendlyName = "";
                                String state = "";
                                // status 0 means the device was disconnected
                                if (event.getConnectionStatus() == 0) {
                                    _deviceList = _barcodeManager.listBarcodeDevices();
                                    state = "Disconnected";
                                } else {
                                    _deviceList = _barcodeManager.listBarcodeDevices();
                                    state = "Connected";
                                }

                                friendlyName = event.getBarcodeReaderInfo().getFriendlyName();

                                final String message = "Scanner: " + friendlyName + " is " + state;
                                // A Toast has to be shown on the UI thread, and this event is not
                                // assumed to arrive there, so the message is posted to the current
                                // activity.
                                _activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(_activity, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });

                        // The list is fetched only if a connection event has not already filled
                        // it.
                        if (_deviceList == null)
                            _deviceList = _barcodeManager.listBarcodeDevices();

                        // The delegate is told the manager is open before any auto-init, so it
                        // runs even when no device is found later.
                        if (_eMDKWorkerInitDelegate != null)
                            _eMDKWorkerInitDelegate.onOpened();

                        if (_autoInitScanner)
                            initScanner();

                }
             });
        } catch (Exception ex) {
                ex.printStackTrace();
                Logger.traceError(this.getClass().getSimpleName(), ex.getMessage(), ex);
        }
    }


    @Override
    public boolean isScannerOn(){
        // All three conditions must hold: a current form exists, that form wants the scanner on,
        // and the profile has not disabled scanning.
        return WmsMobileApplication.getCurrentForm() != null &&
               WmsMobileApplication.getCurrentForm().getScannerOn() && _enableScanning;
    }

    @Override
    public void notifyApplicationPaused(AppActivity activity){
        // Keeps the latest activity, because toasts, errors and scanner settings all use
        // _activity.
        this._activity = activity;
    }

    @Override
    public void notifyApplicationResumed(AppActivity activity) {
        this._activity = activity;
    }

    @Override
    public void initScanner(){
       // Creates the reader only once; reinitScanner calls deInitScanner first so that this check
       // does not block a rebuild.
       if (_scanner != null)
            return;

       _activeScanning = false;

        // With no devices the method returns without a reader, so startScan also returns and no
        // error is shown, only logged.
        if (_deviceList == null || _deviceList.size() <= 0) {
            Logger.traceError(getClass(), "Недоступен ни один сканер.");
            return;
        }

        int friendlyIndex = WmsMobileApplication.getProfileSettings().Scanner.ScannerIndex;
        _triggerIndex = WmsMobileApplication.getProfileSettings().Scanner.TriggerIndex;

        int index = 0;
        // An out-of-range ScannerIndex falls back to the first device; with 2 devices, index 3 or
        // -1 gives 0, and index 1 gives 1.
        if (friendlyIndex > _deviceList.size() -1 || friendlyIndex < 0)
            index = 0;
        else
            index = friendlyIndex;

        BarcodeReaderInfo readerInfo = _deviceList.get(index);
        // The reader is looked up by its name from the chosen BarcodeReaderInfo, and this worker
        // then receives both its barcode and trigger events.
        _scanner = _barcodeManager.createBarcodeReader(readerInfo.getName());
        _scanner.addBarcodeListener(this);
        _scanner.addTriggerListener(this);

        if (_scanner != null){
            int triggerIndex = WmsMobileApplication.getProfileSettings().Scanner.TriggerIndex;
            // setScannerSettings in this class always returns false, so _pendingSetScannerConfig
            // ends up true after every reader creation.
            boolean setSuccess = setScannerSettings(_scanner, _activity);
            _pendingSetScannerConfig = !setSuccess;
        }else {
            Logger.traceError("initScanner", "Ошибка инициализации сканера. Сканер не найден.");
            showError("Ошибка инициализации сканера. Сканер не найден.");
        }
    }

    @Override
    public boolean setScannerSettings(Object object, AppActivity activity){
        // No settings are applied to the Honeywell reader; false is returned to callers.
        return false;

    }

    @Override
    public void readScannerSettings(Context context, Object object){};

    @Override
    public void deInitScanner(){
        // The pending config flag is cleared first, so a torn-down reader leaves no settings to
        // apply.
        _pendingSetScannerConfig = false;
        if (_scanner != null){
            try {
                // Release happens before the listeners are removed and the reader is closed. If
                // release throws, the listeners stay attached, but the reader is still dropped below.
                _activeScanning = false;
                _scanner.release();
                _scanner.removeBarcodeListener(this);
                _scanner.removeTriggerListener(this);
                _scanner.close();
            }catch (Exception ex){
                Logger.traceError(this.getClass(),"Ошибка деинициализации сканера", ex);
            }
            // The field is cleared even if the teardown threw, so the next initScanner always
            // creates a fresh reader.
            _scanner = null;
        }
    }

    @Override
    public void startScan(){
        // Creates the reader on demand if checkEMDK's auto-init did not run or found no device.
        if (_scanner == null)
            initScanner();

        if (_scanner == null || !_enableScanning)
            return;

        // The reader is claimed only once per active period; the flag is set before claim and
        // reset if the scanner is unavailable, so a later call can retry.
        if (!_activeScanning) {
            try {
                _activeScanning = true;
                _scanner.claim();
            } catch (ScannerUnavailableException e) {
                _activeScanning = false;
                Logger.traceError(this.getClass(), "Ошибка запуска сканирования. ", e);
            }
        }
    }

    @Override
    public void stopScan(){
        if (_scanner == null || !_activeScanning)
            return;

        try {
            // The flag is cleared before release, so even if release throws, the next startScan
            // tries to claim again.
            _activeScanning = false;
            _scanner.release();
        }catch (Exception e){
            Logger.traceError(this.getClass(), "Ошибка остановки сканирования.", e);
        }
    }

    @Override
    public void onBarcodeEvent(final BarcodeReadEvent barcodeReadEvent) {
        // Only one read is handled at a time; a read that arrives while the form is still
        // processing is logged and lost.
        if (_scanDataProcessing){
            Logger.traceLine("onData", "Операция обработки данных сканирования ещё не завершена.");
            return;
        }

        String barcode =  Utils.correctBarcode(barcodeReadEvent.getBarcodeData());
        Logger.TraceScanEvent(barcode);

        // Without a current form the barcode is only logged and the processing flag stays false.
        if (WmsMobileApplication.getCurrentForm() != null) {
            // The flag is set before the form is called, so reads that arrive during its work are
            // dropped until finishScanDataProcessing runs or updateDevices clears the flag.
            _scanDataProcessing = true;
            WmsMobileApplication.getCurrentForm().onScanBarcode(barcode, barcodeReadEvent.getCodeId(), new FinishCallback() {
                @Override
                public void onFinish() {
                    finishScanDataProcessing();
                }
            });
        }
    }

    /**
     * Failed decodes are ignored: nothing is logged or shown.
     */
    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
    }

    /**
     * Trigger state changes are ignored; this worker starts and stops scanning only through
     * startScan and stopScan.
     */
    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
    }

    /*Open\Close scanner for active form*/
    @Override
    public void updateDevices(){
        // Without a current form nothing changes, and a stuck processing flag is not cleared
        // either.
        if (WmsMobileApplication.getCurrentForm() == null)
            return;

        // Clears a processing flag left set, for example after a form change, so new reads are not
        // dropped forever.
        if (_scanDataProcessing) {
            Logger.traceLine("updateDevices", "Обработка данных сканирования завершена.");
            _scanDataProcessing = false;
        }

        // Only toggles an existing reader; updateDevices never creates one, unlike startScan.
        if (_scanner != null)
        {
            if (isScannerOn())
                startScan();
            else
                stopScan();
         }
    }

    @Override
    public void destroy() {
        // The reader is released and closed before the manager that created it is closed.
        deInitScanner();
        if (_barcodeManager != null)
            _barcodeManager.close();
    }

    @Override
    public List<String> getFriendlyNameScannerList(){
        // Returns an empty list, without an error, when the manager is not created yet; an error
        // is shown only when the manager exists but lists no devices.
        List<String> scannerList = new ArrayList<>();
        if (_barcodeManager != null) {
            if (_deviceList == null)
                _deviceList = _barcodeManager.listBarcodeDevices();

            if ( _deviceList == null || _deviceList.size() == 0)
            {
                showError("Ошибка получения списка устройств! Попробуйте перезапустить приложение.");
            }else {
                for (BarcodeReaderInfo info : _deviceList) {
                    String friendlyName = info.getFriendlyName();
                    scannerList.add(friendlyName);
                }
            }
        }

        return scannerList;
    }

    /*Перенастраиваем сканер, если уже активен*/
    @Override
    public void reinitScanner() {
        // Rebuilds only a reader that already exists, so a changed ScannerIndex is applied by
        // releasing, closing and recreating it.
        if (_scanner != null){
            deInitScanner();
            initScanner();
        }
    }

    @Override
    public boolean isHardSoftTriggersSupported(){
        // Reports that hardware and software triggers are not supported by this worker.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Returns false, reporting that the key was not handled here.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        return false;
    }

}

// Stand-in for the Symbol MC36 device SDK (com.symbol.scanning, not served by any registry): the scanner; a barcode is fed to the device with Scanner.feedBarcode(String data, ScanDataCollection.LabelType labelType).
package com.symbol.scanning;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Scanner {

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    // The device serves one read at a time: the scanner object whose read is pending.
    private static Scanner _reading;

    private final ScannerInfo _info;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<DataListener> _dataListeners = new ArrayList<>();
    private final List<StatusListener> _statusListeners = new ArrayList<>();
    private ScannerConfig _config = new ScannerConfig();
    private boolean _enabled;

    Scanner(ScannerInfo info) {
        _info = info;
    }

    /**
     * A trigger pull with this barcode before the device: the pending read takes it, and its
     * listeners get the data and IDLE on the main looper. False when no read is pending.
     */
    public static boolean feedBarcode(String data, ScanDataCollection.LabelType labelType) {
        final Scanner scanner = _reading;
        if (scanner == null)
            return false;
        _reading = null;
        final ScanDataCollection collection = new ScanDataCollection(scanner._info.getFriendlyName(),
                BarcodeManager.ScannerResults.SUCCESS, new ScanDataCollection.ScanData(data, labelType));
        scanner._handler.post(new Runnable() {
            @Override
            public void run() {
                for (DataListener listener : new ArrayList<>(scanner._dataListeners))
                    listener.onData(collection);
            }
        });
        scanner.postStatus(StatusData.ScannerStates.IDLE);
        return true;
    }

    public void enable() throws ScannerException {
        _enabled = true;
        postStatus(StatusData.ScannerStates.IDLE);
    }

    public void disable() {
        if (_reading == this)
            _reading = null;
        _enabled = false;
        postStatus(StatusData.ScannerStates.DISABLED);
    }

    public void read() throws ScannerException {
        if (!_enabled)
            throw new ScannerException("Сканер не включён");
        if (_reading == this)
            throw new ScannerException("Чтение уже идёт");
        _reading = this;
        postStatus(StatusData.ScannerStates.SCANNING);
    }

    public void cancelRead() throws ScannerException {
        if (_reading == this) {
            _reading = null;
            postStatus(StatusData.ScannerStates.IDLE);
        }
    }

    public boolean isEnable() {
        return _enabled;
    }

    public ScannerInfo getScannerInfo() {
        return _info;
    }

    public ScannerConfig getConfig() {
        return _config;
    }

    public void setConfig(ScannerConfig config) throws ScannerException {
        if (_reading == this)
            throw new ScannerException("Настройки нельзя менять, пока идёт чтение");
        _config = config;
    }

    public void addDataListener(DataListener listener) {
        _dataListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        _dataListeners.remove(listener);
    }

    public void addStatusListener(StatusListener listener) {
        _statusListeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        _statusListeners.remove(listener);
    }

    // Listeners are taken when the report is delivered: one removed meanwhile gets nothing.
    private void postStatus(final StatusData.ScannerStates state) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusListener listener : new ArrayList<>(_statusListeners))
                    listener.onStatus(new StatusData(state, _info.getFriendlyName()));
            }
        });
    }
}

// Stand-in for the Zebra EMDK device SDK (com.symbol.emdk.barcode, not served by any registry): the scanner; a barcode is fed to the device with Scanner.feedBarcode(String data, ScanDataCollection.LabelType labelType).
package com.symbol.emdk.barcode;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Scanner {

    public enum TriggerType { HARD, SOFT_ALWAYS }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    // The device serves one read at a time: the scanner object whose read is pending.
    private static Scanner _reading;

    /**
     * Only kept here: a read always waits for feedBarcode, while on EMDK SOFT_ALWAYS scans without
     * a trigger press.
     */
    public TriggerType triggerType = TriggerType.HARD;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<DataListener> _dataListeners = new ArrayList<>();
    private final List<StatusListener> _statusListeners = new ArrayList<>();
    private ScannerConfig _config = new ScannerConfig();
    private boolean _enabled;
    private boolean _released;

    Scanner() {
    }

    /**
     * A trigger pull with this barcode before the device: the pending read takes it, and its
     * listeners get SCANNING, the data and IDLE on the main looper. False when no read is pending.
     */
    public static boolean feedBarcode(String data, ScanDataCollection.LabelType labelType) {
        final Scanner scanner = _reading;
        if (scanner == null)
            return false;
        _reading = null;
        final ScanDataCollection collection = new ScanDataCollection(ScannerResults.SUCCESS,
                new ScanDataCollection.ScanData(data, labelType));
        scanner.postStatus(StatusData.ScannerStates.SCANNING);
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
        checkNotReleased();
        _enabled = true;
        postStatus(StatusData.ScannerStates.IDLE);
    }

    public void disable() throws ScannerException {
        checkNotReleased();
        if (_reading == this)
            _reading = null;
        _enabled = false;
        postStatus(StatusData.ScannerStates.DISABLED);
    }

    public void read() throws ScannerException {
        checkNotReleased();
        if (!_enabled)
            throw new ScannerException("Сканер не включён");
        if (_reading == this)
            throw new ScannerException("Чтение уже ожидается");
        _reading = this;
        postStatus(StatusData.ScannerStates.WAITING);
    }

    public void cancelRead() throws ScannerException {
        checkNotReleased();
        if (_reading == this) {
            _reading = null;
            postStatus(StatusData.ScannerStates.IDLE);
        }
    }

    public void release() {
        if (_reading == this)
            _reading = null;
        _enabled = false;
        _released = true;
        _dataListeners.clear();
        _statusListeners.clear();
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public boolean isReadPending() {
        return _reading == this;
    }

    public ScannerConfig getConfig() throws ScannerException {
        checkNotReleased();
        return _config;
    }

    public void setConfig(ScannerConfig config) throws ScannerException {
        checkNotReleased();
        if (_reading == this)
            throw new ScannerException("Настройки нельзя менять, пока ожидается чтение");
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

    private void checkNotReleased() throws ScannerException {
        if (_released)
            throw new ScannerException("Сканер освобождён");
    }

    // Listeners are taken when the report is delivered: one removed meanwhile gets nothing.
    private void postStatus(final StatusData.ScannerStates state) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusListener listener : new ArrayList<>(_statusListeners))
                    listener.onStatus(new StatusData(state));
            }
        });
    }
}

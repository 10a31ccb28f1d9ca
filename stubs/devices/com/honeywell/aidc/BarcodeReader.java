// Stand-in for the Honeywell AIDC device SDK (com.honeywell.aidc, not served by any registry): the reader; a barcode is fed to the device with BarcodeReader.feedBarcode(String data, String codeId).
package com.honeywell.aidc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);
        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    // The device reads for one reader at a time: the one that claimed it last.
    private static BarcodeReader _claimed;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<BarcodeListener> _barcodeListeners = new ArrayList<>();
    private final List<TriggerListener> _triggerListeners = new ArrayList<>();

    BarcodeReader() {
    }

    /**
     * A trigger pull with this barcode before the device: the claimed reader's listeners get the
     * trigger pressed, the barcode and the trigger let go on the main looper. False when no reader
     * is claimed.
     */
    public static boolean feedBarcode(String data, String codeId) {
        final BarcodeReader reader = _claimed;
        if (reader == null)
            return false;
        final BarcodeReadEvent event = new BarcodeReadEvent(data, codeId);
        reader.postTrigger(true);
        reader._handler.post(new Runnable() {
            @Override
            public void run() {
                for (BarcodeListener listener : new ArrayList<>(reader._barcodeListeners))
                    listener.onBarcodeEvent(event);
            }
        });
        reader.postTrigger(false);
        return true;
    }

    /**
     * Here claim never throws and always takes the reader. In the Honeywell SDK it throws
     * ScannerUnavailableException when the scanner is not available.
     */
    public void claim() throws ScannerUnavailableException {
        _claimed = this;
    }

    public void release() {
        if (_claimed == this)
            _claimed = null;
    }

    /** The reader is given back to the device and its listeners dropped. */
    public void close() {
        release();
        _barcodeListeners.clear();
        _triggerListeners.clear();
    }

    public void addBarcodeListener(BarcodeListener listener) {
        _barcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        _barcodeListeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        _triggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        _triggerListeners.remove(listener);
    }

    // Listeners are taken when the event is delivered: one removed meanwhile gets nothing.
    private void postTrigger(final boolean pressed) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (TriggerListener listener : new ArrayList<>(_triggerListeners))
                    listener.onTriggerEvent(new TriggerStateChangeEvent(pressed));
            }
        });
    }
}

// Stand-in for the Honeywell AIDC device SDK (com.honeywell.aidc, not served by any registry): the manager with one built-in reader.
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AidcManager {

    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }

    public interface BarcodeDeviceListener {
        void onBarcodeDeviceConnectionEvent(BarcodeDeviceConnectionEvent event);
    }

    private static final BarcodeReaderInfo INTERNAL = new BarcodeReaderInfo("dcs.scanner.imager", "Internal Imager");

    // The built-in reader never connects or disconnects, so these listeners are only kept.
    private final List<BarcodeDeviceListener> _deviceListeners = new ArrayList<>();

    /** The callback's onCreated comes later on the main looper, as from the AIDC service. */
    public static void create(Context context, final CreatedCallback callback) {
        final AidcManager manager = new AidcManager();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCreated(manager);
            }
        });
    }

    public void addBarcodeDeviceListener(BarcodeDeviceListener listener) {
        _deviceListeners.add(listener);
    }

    /** Ends the connection to the service: its device listeners hear no more. */
    public void close() {
        _deviceListeners.clear();
    }

    public List<BarcodeReaderInfo> listBarcodeDevices() {
        List<BarcodeReaderInfo> list = new ArrayList<>();
        list.add(INTERNAL);
        return list;
    }

    public BarcodeReader createBarcodeReader(String name) {
        if (!INTERNAL.getName().equals(name))
            throw new IllegalArgumentException("Нет сканера " + name);
        return new BarcodeReader();
    }
}

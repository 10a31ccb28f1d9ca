// Stand-in for the Zebra EMDK device SDK (com.symbol.emdk.barcode, not served by any registry): the barcode manager with one built-in scanner.
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class BarcodeManager {

    public enum ConnectionState { CONNECTED, DISCONNECTED }

    public interface ScannerConnectionListener {
        void onConnectionChange(ScannerInfo scannerInfo, ConnectionState connectionState);
    }

    private static final ScannerInfo INTERNAL = new ScannerInfo("2D Barcode Imager");

    // The built-in scanner never connects or disconnects, so these listeners are only kept.
    private final List<ScannerConnectionListener> _connectionListeners = new ArrayList<>();

    public void addConnectionListener(ScannerConnectionListener listener) {
        _connectionListeners.add(listener);
    }

    public void removeConnectionListener(ScannerConnectionListener listener) {
        _connectionListeners.remove(listener);
    }

    /**
     * Always lists just the built-in imager, where EMDK lists every scanner found.
     */
    public List<ScannerInfo> getSupportedDevicesInfo() {
        List<ScannerInfo> list = new ArrayList<>();
        list.add(INTERNAL);
        return list;
    }

    public Scanner getDevice(ScannerInfo scannerInfo) {
        return scannerInfo == INTERNAL ? new Scanner() : null;
    }
}

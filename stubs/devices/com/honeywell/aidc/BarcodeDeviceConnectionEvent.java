// Stand-in for the Honeywell AIDC device SDK (com.honeywell.aidc, not served by any registry): a reader connected (status 1) or disconnected (0).
package com.honeywell.aidc;

public class BarcodeDeviceConnectionEvent {

    private final BarcodeReaderInfo _info;
    private final int _connectionStatus;

    BarcodeDeviceConnectionEvent(BarcodeReaderInfo info, int connectionStatus) {
        _info = info;
        _connectionStatus = connectionStatus;
    }

    public BarcodeReaderInfo getBarcodeReaderInfo() {
        return _info;
    }

    public int getConnectionStatus() {
        return _connectionStatus;
    }
}

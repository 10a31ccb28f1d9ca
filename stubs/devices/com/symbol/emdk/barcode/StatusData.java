// Stand-in for the Zebra EMDK device SDK (com.symbol.emdk.barcode, not served by any registry): a scanner state report.
package com.symbol.emdk.barcode;

public class StatusData {

    public enum ScannerStates { DISABLED, IDLE, WAITING, SCANNING }

    private final ScannerStates _state;

    StatusData(ScannerStates state) {
        _state = state;
    }

    public ScannerStates getState() {
        return _state;
    }
}

// Stand-in for the Symbol MC36 device SDK (com.symbol.scanning, not served by any registry): a scanner state report.
package com.symbol.scanning;

public class StatusData {

    public enum ScannerStates { DISABLED, IDLE, WAITING, SCANNING, ERROR }

    private final ScannerStates _state;
    private final String _friendlyName;

    StatusData(ScannerStates state, String friendlyName) {
        _state = state;
        _friendlyName = friendlyName;
    }

    public ScannerStates getState() {
        return _state;
    }

    public String getFriendlyName() {
        return _friendlyName;
    }
}

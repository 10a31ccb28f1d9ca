// Stand-in for the Symbol MC36 device SDK (com.symbol.scanning, not served by any registry): a scanner's description.
package com.symbol.scanning;

public class ScannerInfo {

    private final String _friendlyName;

    ScannerInfo(String friendlyName) {
        _friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return _friendlyName;
    }
}

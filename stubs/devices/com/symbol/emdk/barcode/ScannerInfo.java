// Stand-in for the Zebra EMDK device SDK (com.symbol.emdk.barcode, not served by any registry): a scanner's description.
package com.symbol.emdk.barcode;

public class ScannerInfo {

    public enum ConnectionType { INTERNAL }

    private final String _friendlyName;

    ScannerInfo(String friendlyName) {
        _friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return _friendlyName;
    }

    /**
     * Fixed here; EMDK reports each scanner's actual connection.
     */
    public boolean isConnected() {
        return true;
    }

    public ConnectionType getConnectionType() {
        return ConnectionType.INTERNAL;
    }
}

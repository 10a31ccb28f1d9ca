// Stand-in for the Honeywell AIDC device SDK (com.honeywell.aidc, not served by any registry): a reader's description.
package com.honeywell.aidc;

public class BarcodeReaderInfo {

    private final String _name;
    private final String _friendlyName;

    BarcodeReaderInfo(String name, String friendlyName) {
        _name = name;
        _friendlyName = friendlyName;
    }

    public String getName() {
        return _name;
    }

    public String getFriendlyName() {
        return _friendlyName;
    }
}

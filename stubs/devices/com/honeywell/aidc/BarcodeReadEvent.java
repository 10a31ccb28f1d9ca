// Stand-in for the Honeywell AIDC device SDK (com.honeywell.aidc, not served by any registry): a decoded barcode.
package com.honeywell.aidc;

public class BarcodeReadEvent {

    private final String _data;
    private final String _codeId;

    BarcodeReadEvent(String data, String codeId) {
        _data = data;
        _codeId = codeId;
    }

    public String getBarcodeData() {
        return _data;
    }

    public String getCodeId() {
        return _codeId;
    }
}

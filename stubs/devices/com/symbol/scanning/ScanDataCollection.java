// Stand-in for the Symbol MC36 device SDK (com.symbol.scanning, not served by any registry): the barcodes of one read.
package com.symbol.scanning;

import java.util.ArrayList;

public class ScanDataCollection {

    /**
     * This stub lists only eight symbologies, while the SDK's LabelType names many more, so only
     * these can be fed in.
     */
    public enum LabelType { EAN8, EAN13, UPCA, CODE39, CODE128, DATAMATRIX, QRCODE, PDF417 }

    public static class ScanData {
        private final String _data;
        private final LabelType _labelType;

        ScanData(String data, LabelType labelType) {
            _data = data;
            _labelType = labelType;
        }

        public String getData() {
            return _data;
        }

        public LabelType getLabelType() {
            return _labelType;
        }
    }

    private final String _friendlyName;
    private final BarcodeManager.ScannerResults _result;
    private final ArrayList<ScanData> _scanData = new ArrayList<>();

    ScanDataCollection(String friendlyName, BarcodeManager.ScannerResults result, ScanData data) {
        _friendlyName = friendlyName;
        _result = result;
        _scanData.add(data);
    }

    public String getFriendlyName() {
        return _friendlyName;
    }

    public BarcodeManager.ScannerResults getResult() {
        return _result;
    }

    public ArrayList<ScanData> getScanData() {
        return _scanData;
    }
}

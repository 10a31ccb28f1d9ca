// Stand-in for the Symbol MC36 device SDK (com.symbol.scanning, not served by any registry): the barcode manager with one built-in scanner.
package com.symbol.scanning;

import java.util.ArrayList;
import java.util.List;

public class BarcodeManager {

    public enum ScannerResults { SUCCESS }

    private static final ScannerInfo INTERNAL = new ScannerInfo("MC36 Imager");

    public List<ScannerInfo> getSupportedDevicesInfo() {
        List<ScannerInfo> list = new ArrayList<>();
        list.add(INTERNAL);
        return list;
    }

    public Scanner getDevice(ScannerInfo scannerInfo) {
        return scannerInfo == INTERNAL ? new Scanner(scannerInfo) : null;
    }
}

// Stand-in for the Zebra EMDK device SDK (com.symbol.emdk.barcode, not served by any registry): a scanner call that failed.
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {

    ScannerException(String message) {
        super(message);
    }
}

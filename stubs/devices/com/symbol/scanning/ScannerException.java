// Stand-in for the Symbol MC36 device SDK (com.symbol.scanning, not served by any registry): a scanner call that failed.
package com.symbol.scanning;

public class ScannerException extends Exception {

    ScannerException(String message) {
        super(message);
    }
}

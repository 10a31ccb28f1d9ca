// Stand-in for the Zebra EMDK device SDK (com.symbol.emdk.barcode, not served by any registry): a read's result.
package com.symbol.emdk.barcode;

public enum ScannerResults { SUCCESS }

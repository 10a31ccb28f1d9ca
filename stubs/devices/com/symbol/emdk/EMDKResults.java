// Stand-in for the Zebra EMDK device SDK (com.symbol.emdk, not served by any registry): a call's result.
package com.symbol.emdk;

public class EMDKResults {

    public enum STATUS_CODE { SUCCESS }

    public STATUS_CODE statusCode;

    /**
     * Only SUCCESS exists here; EMDK also has failure codes.
     */
    EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}

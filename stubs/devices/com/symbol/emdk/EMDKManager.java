// Stand-in for the Zebra EMDK device SDK (com.symbol.emdk, not served by any registry): the EMDK manager.
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {

    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);
        void onClosed();
    }

    private BarcodeManager _barcodeManager = new BarcodeManager();

    /** Opens the manager; the listener's onOpened comes later on the main looper, as from the EMDK service. */
    public static EMDKResults getEMDKManager(Context context, final EMDKListener listener) {
        final EMDKManager manager = new EMDKManager();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(manager);
            }
        });
        // Always SUCCESS here, and onClosed is never called, unlike EMDK.
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    public Object getInstance(FEATURE_TYPE type) {
        return _barcodeManager;
    }

    public void release() {
        _barcodeManager = null;
    }
}

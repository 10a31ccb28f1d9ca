/*
 * Receives scanner broadcast intents, reads the barcode from the extra named by the configured
 * key, and passes the corrected value to the current form. A busy flag blocks further broadcasts
 * until the form's finish callback calls finishScanDataProcessing. When the DataWedge package is
 * installed, the scanner profile is disabled while a scan is processed and enabled again
 * afterwards.
 */
package ru.norrezo.wmsmobile.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ru.norrezo.wmsmobile.WmsMobileApplication;
import ru.norrezo.wmsmobile.common.FinishCallback;
import ru.norrezo.wmsmobile.common.Utils;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;

public class ScanReciever extends BroadcastReceiver
{

    private Context mContext;
    /**
     * An empty scan parameter makes onReceive ignore every broadcast. If the DataWedge package is
     * absent, getPackageInfo throws NameNotFoundException and zebraScanner stays false.
     */
    public ScanReciever(Context context, String scanParameter)
    {
        mContext = context;
        this.mScanParameter = scanParameter;
        //проверяем поддержку zebra симоволов
        PackageManager pm = context.getPackageManager();
        if(pm != null)
        {
            try {
                PackageInfo zebraInfo = pm.getPackageInfo("com.symbol.datawedge", 0);
                if(zebraInfo != null)
                {
                    Logger.traceLine("onData", "Пакет com.symbol.datawedge установлен.");
                    zebraScanner = true;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {

            }
        }
    }
    /**
     * Field initializers run before the constructor body, so this empty default and the false
     * below do not overwrite what the constructor set.
     */
    private String mScanParameter = "";

    /**
     * Set when a barcode is handed to the form and cleared only in finishScanDataProcessing; while
     * it is set, new broadcasts are logged and dropped.
     */
    private boolean mScanDataProcessing = false;

    private boolean zebraScanner = false;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(mScanDataProcessing)
        {
            Logger.traceLine("onData", "Операция обработки данных сканирования ещё не завершена.");
            return;
        }
        if(!mScanParameter.equals(""))
        {
            if(intent.getExtras().containsKey(mScanParameter))
            {
                String barcode = intent.getExtras().get(mScanParameter).toString();
                // With no form shown there is nobody to take the barcode, so it is dropped.
                if (barcode != null && WmsMobileApplication.getCurrentForm() != null)
                {
                    mScanDataProcessing = true;
                    String correctBarcode = Utils.correctBarcode(barcode) ;
                    if(zebraScanner)
                    {
                        Utils.disableScannerProfile(mContext);
                    }
                    // The callback clears the busy flag, so if the form never calls onFinish,
                    // every later broadcast is dropped.
                    WmsMobileApplication.getCurrentForm().onScanBarcode(correctBarcode, "", new FinishCallback() {
                        @Override
                        public void onFinish()
                        {
                            finishScanDataProcessing();
                        }
                    });
                    Logger.traceLine("scanBarCode", "Barcode: " + correctBarcode);
                }
            }
        }



    }

    /**
     * The profile is re-enabled even when no scan is in progress; the log line and the flag reset
     * happen only when the flag was set.
     */
    public void finishScanDataProcessing()
    {
        if(zebraScanner)
        {
            Utils.enableScannerProfile(mContext);
        }
        if(mScanDataProcessing)
        {
            Logger.traceLine("finishScanDataProcessing", "Данные сканирования успешно обработаны.");
            mScanDataProcessing = false;

        }
    }


}

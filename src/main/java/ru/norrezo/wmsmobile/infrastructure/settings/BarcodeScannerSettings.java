/*
 * Holds one profile's barcode scanner options. getDefault leaves the scanner enabled, sets both
 * indexes to zero, turns scan-to-intent off, and sets Action and Data to empty strings rather than
 * null.
 */
package ru.norrezo.wmsmobile.infrastructure.settings;

public class BarcodeScannerSettings {
    public boolean DisableBarcodeScanner;
    public int TriggerIndex;
    public int ScannerIndex;
    public boolean ScanToIntent;
    public String Action;
    public String Data;

    public static BarcodeScannerSettings getDefault()
    {
        final BarcodeScannerSettings barcodeScannerSettings = new BarcodeScannerSettings();
        barcodeScannerSettings.DisableBarcodeScanner = false;
        barcodeScannerSettings.TriggerIndex = 0;
        barcodeScannerSettings.ScannerIndex = 0;
        barcodeScannerSettings.ScanToIntent = false;
        barcodeScannerSettings.Action = "";
        barcodeScannerSettings.Data = "";
        return barcodeScannerSettings;
    }
}

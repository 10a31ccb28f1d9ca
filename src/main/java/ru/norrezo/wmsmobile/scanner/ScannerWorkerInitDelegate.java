/*
 * Callback passed to scanner workers through takeEMDKWorker and kept as their init delegate.
 */
package ru.norrezo.wmsmobile.scanner;

public interface ScannerWorkerInitDelegate
{
   void onOpened();
}

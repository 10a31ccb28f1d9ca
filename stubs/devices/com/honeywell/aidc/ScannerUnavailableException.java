// Stand-in for the Honeywell AIDC device SDK (com.honeywell.aidc, not served by any registry): the reader cannot be claimed.
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {
}

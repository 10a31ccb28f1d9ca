// Stand-in for the Honeywell AIDC device SDK (com.honeywell.aidc, not served by any registry): a trigger pull that decoded nothing.
package com.honeywell.aidc;

public class BarcodeFailureEvent {
}

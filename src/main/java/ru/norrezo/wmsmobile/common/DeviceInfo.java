package ru.norrezo.wmsmobile.common;

import android.content.Context;
import android.graphics.Point;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * Device identity and screen size as the server and the activation key know them.
 */
public class DeviceInfo {

    /**
     * The platform's device id; an empty string when the platform gives none.
     */
    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Never null, so callers can compare or hash the id without a check.
        return deviceId == null ? "" : deviceId;
    }

    /**
     * Returns the display size in pixels as (width, height).
     */
    public static Point getScreenSize(Context context) {
        // Width and height follow the current orientation.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}

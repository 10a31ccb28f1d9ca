/*
 * Holds a profile's server connection fields as public fields that the settings screen reads and
 * writes directly, with a factory that fills in default values.
 */
package ru.norrezo.wmsmobile.infrastructure.settings;

public class SmpSettings {
    public String HostName;
    public int Port;
    public boolean Restore;

    public int ReconnectInterval;

    public int WaitTimeout;

    public int PingInterval;

    public static SmpSettings getDefault()
    {
        SmpSettings smpSettings = new SmpSettings();
        smpSettings.HostName = "127.0.0.1";
        smpSettings.Port = 13000;
        smpSettings.Restore = false;
        smpSettings.ReconnectInterval = 10000;
        smpSettings.WaitTimeout = 10000;
        smpSettings.PingInterval = 5000;
        return smpSettings;
    }
}

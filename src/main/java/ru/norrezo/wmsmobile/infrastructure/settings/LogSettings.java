/*
 * Holds one on/off flag for each log category in a profile. getDefault switches every category on,
 * while a plain new object without getDefault starts with every flag false.
 */
package ru.norrezo.wmsmobile.infrastructure.settings;

public class LogSettings {
    public boolean Errors;
    public boolean WSRequests;
    public boolean FormRefresh;
    public boolean Commands;
    public boolean ScanResults;
    public boolean VoiceCommands;
    public boolean Performance;

    public static LogSettings getDefault()
    {
        final LogSettings logSettings = new LogSettings();
        logSettings.Errors = true;
        logSettings.WSRequests = true;
        logSettings.FormRefresh = true;
        logSettings.Commands = true;
        logSettings.ScanResults = true;
        logSettings.VoiceCommands = true;
        logSettings.Performance = true;
        return logSettings;
    }
}

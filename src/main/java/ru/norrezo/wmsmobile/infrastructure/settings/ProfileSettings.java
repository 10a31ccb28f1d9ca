/*
 * Groups one profile's server, log and scanner sections with a language index. getDefault fills
 * each section from its own default. integrityCheck, which AppSettings runs for every profile,
 * replaces only sections that are null, so loaded values stay as they are. The int LanguageIndex
 * cannot be null and is left unchanged.
 */
package ru.norrezo.wmsmobile.infrastructure.settings;

public class ProfileSettings {
    public SmpSettings Server;
    public LogSettings Log;
    public BarcodeScannerSettings Scanner;
    public int LanguageIndex;

    public static ProfileSettings getDefault()
    {
        final ProfileSettings profileSettings = new ProfileSettings();
        profileSettings.Server = SmpSettings.getDefault();
        profileSettings.Log = LogSettings.getDefault();
        profileSettings.Scanner = BarcodeScannerSettings.getDefault();
        profileSettings.LanguageIndex = 0;
        return profileSettings;
    }

    public void integrityCheck()
    {
        if (Server == null)
            Server = SmpSettings.getDefault();

        if (Log == null)
            Log = LogSettings.getDefault();

        if (Scanner == null)
            Scanner = BarcodeScannerSettings.getDefault();
    }
}

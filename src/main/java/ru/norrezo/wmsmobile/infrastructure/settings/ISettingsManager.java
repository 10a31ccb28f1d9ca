/*
 * Contract for a disposable holder of AppSettings: read or replace them, get the active profile,
 * or show a settings dialog.
 */
package ru.norrezo.wmsmobile.infrastructure.settings;

import ru.norrezo.wmsmobile.common.IDisposable;

public interface ISettingsManager extends IDisposable {
    ProfileSettings getCurrentProfile();
    AppSettings getAppSettings();
    void setAppSettings(AppSettings appSettings);
    void showSettingsDialog();
}

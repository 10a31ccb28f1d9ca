/*
 * Persists the app's settings as one JSON file in the app data directory and hands them out as
 * AppSettings objects. Each getAppSettings call reads and parses the file anew, falling back to
 * defaults when it is absent or empty, and setAppSettings serializes and overwrites it;
 * getCurrentProfile builds on that read to pick the active profile. The held Context is needed by
 * the file and activity calls, so none may run after dispose.
 */
package ru.norrezo.wmsmobile.infrastructure.settings;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import ru.norrezo.wmsmobile.common.JsonUtil;
import ru.norrezo.wmsmobile.common.Utils;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;

public class SettingsManager implements ISettingsManager {

    private static final String APP_SETTINGS_FILE_NAME = "AppSettings.json";

    private Context _context;

    public SettingsManager(Context context)
    {
        _context = context;
    }

    @Override
    public void dispose() {
        _context = null;
    }

    @Override
    public ProfileSettings getCurrentProfile() {
        AppSettings settings = getAppSettings();
        Logger.traceDebug("getCurrentProfile", "settings.Profile=" + settings.Profile);
        // A missing or unknown active name yields a fresh default profile, which is not stored.
        if(settings.Profiles.containsKey(settings.Profile)) {
            return settings.Profiles.get(settings.Profile);
        } else {
            return ProfileSettings.getDefault();
        }
    }

    @Override
    public AppSettings getAppSettings()
    {
        File file = new File(Utils.getDataDirectory(_context), APP_SETTINGS_FILE_NAME);
        String rawSettings = "";
        if (file.exists())
        {
            try
            {
                rawSettings = FileUtils.readFileToString(file, "utf-8");
            }
            catch (IOException e)
            {
                // A read failure is only printed; rawSettings stays empty, so defaults are
                // returned as if no file existed.
                e.printStackTrace();
            }
        }

        AppSettings settings;

        /* Если файл еще не создан, вернём профиль с настройками по умолчанию */
        if (rawSettings.isEmpty())
        {
            settings = AppSettings.getDefault();
        }
        else
        {
            settings = JsonUtil.fromJson(rawSettings, AppSettings.class);
            settings.integrityCheck();
        }
        return settings;
    }

    @Override
    public void setAppSettings(AppSettings settings)
    {
        File file = new File(Utils.getDataDirectory(_context), APP_SETTINGS_FILE_NAME);
        try
        {
            String rawData = JsonUtil.toJson(settings);
            FileUtils.writeStringToFile(file, rawData, "utf-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void showSettingsDialog() {
        Intent intent = new Intent(_context, SettingsActivity.class);
        _context.startActivity(intent);
    }
}

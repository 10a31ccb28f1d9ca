/*
 * Checks that SettingsManager loads AppSettings.json from the app data directory under
 * Robolectric. A missing or empty file yields the defaults. Settings saved through one manager
 * read back unchanged through another. A partial file is completed with default sections and a
 * valid current profile. Each test compares objects by their JSON text, so nested sections are
 * checked field by field without relying on equals.
 */
package ru.norrezo.wmsmobile.infrastructure.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.norrezo.wmsmobile.common.JsonUtil;
import ru.norrezo.wmsmobile.common.Utils;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    private Context _context;
    private File _file;

    @Before
    public void setUp() {
        _context = RuntimeEnvironment.getApplication();
        // The name and directory where the tests expect SettingsManager to read and write. Writing
        // this file directly sets up what the manager will load.
        _file = new File(Utils.getDataDirectory(_context), "AppSettings.json");
    }

    /**
     * Two objects count as equal when all their serialized fields produce the same JSON text.
     */
    private static String json(Object obj) {
        return JsonUtil.toJson(obj);
    }

    @Test
    public void missingOrEmptyFileGivesDefaults() throws IOException {
        SettingsManager manager = new SettingsManager(_context);
        // Checked after the constructor has run, so merely creating a manager must not create the
        // file.
        assertFalse(_file.exists());
        assertEquals(json(AppSettings.getDefault()), json(manager.getAppSettings()));

        // An empty file must also read as the defaults, for both the whole settings and the
        // current profile.
        FileUtils.writeStringToFile(_file, "", "utf-8");
        assertEquals(json(AppSettings.getDefault()), json(manager.getAppSettings()));
        assertEquals(json(ProfileSettings.getDefault()), json(manager.getCurrentProfile()));
    }

    @Test
    public void savedSettingsComeBack() {
        AppSettings settings = AppSettings.getDefault();
        ProfileSettings store = ProfileSettings.getDefault();
        store.Server.HostName = "localhost";
        store.Server.Port = 14000;
        store.Log.Performance = false;
        store.Scanner.Action = "scan.action";
        store.LanguageIndex = 1;
        settings.Profiles.put("Склад", store);
        settings.Profile = "Склад";
        // Saved through one manager and read through a second, so the values must come from the
        // file and not from the first manager's memory.
        new SettingsManager(_context).setAppSettings(settings);

        SettingsManager manager = new SettingsManager(_context);
        assertEquals(json(settings), json(manager.getAppSettings()));
        assertEquals(json(store), json(manager.getCurrentProfile()));
    }

    @Test
    public void integrityCheckFillsSectionsAndPicksProfile() throws IOException {
        // Profile is empty and the only stored profile sets just LanguageIndex. The manager must
        // pick "Store" and fill the other sections with defaults, so that profile equals the
        // default profile with LanguageIndex 1.
        FileUtils.writeStringToFile(_file, "{\"Profile\": \"\", \"Profiles\": {\"Store\": {\"LanguageIndex\": 1}}}", "utf-8");
        SettingsManager manager = new SettingsManager(_context);
        ProfileSettings expected = ProfileSettings.getDefault();
        expected.LanguageIndex = 1;

        AppSettings settings = manager.getAppSettings();
        assertEquals("Store", settings.Profile);
        assertEquals(json(expected), json(settings.Profiles.get("Store")));
        assertEquals(json(expected), json(manager.getCurrentProfile()));
    }

    @Test
    public void unknownProfileNameTakesAStoredProfile() throws IOException {
        // A Profile name absent from Profiles is replaced by a stored one. With only "Store"
        // present, that is the one chosen.
        FileUtils.writeStringToFile(_file, "{\"Profile\": \"Missing\", \"Profiles\": {\"Store\": {\"LanguageIndex\": 1}}}", "utf-8");
        SettingsManager manager = new SettingsManager(_context);
        assertEquals("Store", manager.getAppSettings().Profile);
        assertEquals(1, manager.getCurrentProfile().LanguageIndex);
    }
}

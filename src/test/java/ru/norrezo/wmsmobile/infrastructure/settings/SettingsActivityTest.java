/*
 * Drives SettingsActivity under Robolectric and checks what is stored afterwards. Each test seeds
 * stored settings and opens the activity with the stored active profile. It then works the fields,
 * spinners, bottom navigation and dialogs, and reads the settings back through a new
 * SettingsManager, so the assertions see what was saved rather than the screen's objects. Spinners
 * report selections only after layout, so every selection is followed by running the main looper.
 */
package ru.norrezo.wmsmobile.infrastructure.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

import ru.norrezo.wmsmobile.R;
import ru.norrezo.wmsmobile.WmsMobileApplication;
import ru.norrezo.wmsmobile.infrastructure.ServiceLocator;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";
    private ActivityController<SettingsActivity> _controller;
    private SettingsActivity _activity;

    @Before
    public void setUp() {
        // Spinners report selections after layout, as on a device, instead of at once.
        System.setProperty(REAL_SPINNER, "true");
    }

    @After
    public void tearDown() {
        if (_controller != null)
            _controller.pause().stop().destroy();
        // ServiceLocator, the scanner worker and the system property are process-wide, so they are
        // reset here or they would carry over into the next test.
        ServiceLocator.disposeInstance();
        WmsMobileApplication.setScannerWorker(null);
        System.clearProperty(REAL_SPINNER);
    }

    private static SettingsManager manager() {
        return new SettingsManager(RuntimeEnvironment.getApplication());
    }

    /** Saves profile "A" (active) and, when given, "B" with language 1 and trigger 1. */
    private static void seed(boolean withB) {
        AppSettings settings = AppSettings.getDefault();
        // The default settings hold one profile under "Profile"; it is moved to key "A" and made
        // active.
        settings.Profiles.put("A", settings.Profiles.remove("Profile"));
        settings.Profile = "A";
        if (withB) {
            ProfileSettings b = ProfileSettings.getDefault();
            b.Server.HostName = "b.local";
            b.LanguageIndex = 1;
            b.Scanner.TriggerIndex = 1;
            settings.Profiles.put("B", b);
        }
        manager().setAppSettings(settings);
    }

    /** Opens the screen the way MainActivity leaves the app: its profile taken. */
    private void open() {
        // Reads the stored state, so seed must run first. Logger and the application get the
        // profile before the activity is set up, and idle then runs whatever setup posted.
        ProfileSettings profile = manager().getAppSettings().Profiles.get(manager().getAppSettings().Profile);
        Logger.setSettings(profile.Log);
        WmsMobileApplication.setProfileSettings(profile);
        _controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        _activity = _controller.get();
        idle();
    }

    private static void idle() {
        // Runs every task waiting on the main looper, including spinner selection callbacks posted
        // after layout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText edit(int id) {
        return _activity.findViewById(id);
    }

    private Spinner spinner(int id) {
        return _activity.findViewById(id);
    }

    private void select(int spinnerId, int position) {
        spinner(spinnerId).setSelection(position);
        idle();
    }

    private void page(int item, int child) {
        ((BottomNavigationView) _activity.findViewById(R.id.navigation)).setSelectedItemId(item);
        // The flipper's displayed child must follow the navigation item: 0 for basic settings, 1
        // for scanner settings.
        assertEquals(child, ((ViewFlipper) _activity.findViewById(R.id.settingsFlipper)).getDisplayedChild());
        idle();
    }

    /** Presses New, types the name and OK. */
    private void newProfile(String name) {
        _activity.findViewById(R.id.buttonNewProfile).performClick();
        // The dialog's view holds the name field as its first child.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void pressBack() {
        // Only the down event is sent; the tests below show the activity saves on it.
        _activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void createdEditedProfileComesBackFromFile() {
        seed(false);
        open();
        newProfile("Склад");
        // The new profile is added to the spinner and selected at once, so the edits below apply
        // to it.
        assertEquals(2, spinner(R.id.activity_settings_sp_Profile).getCount());
        assertEquals("Склад", ((TextView) spinner(R.id.activity_settings_sp_Profile).getSelectedView()).getText().toString());
        edit(R.id.activity_settings_et_server_ip).setText("10.0.0.5");
        edit(R.id.activity_settings_et_server_port).setText("14000");
        select(R.id.spinnerLanguage, 1);
        ((Switch) _activity.findViewById(R.id.activity_settings_cb_logCommands)).setChecked(false);
        pressBack();

        AppSettings saved = manager().getAppSettings();
        assertEquals("Склад", saved.Profile);
        assertEquals(new HashSet<>(Arrays.asList("A", "Склад")), saved.Profiles.keySet());
        ProfileSettings profile = saved.Profiles.get("Склад");
        assertEquals("10.0.0.5", profile.Server.HostName);
        assertEquals(14000, profile.Server.Port);
        assertEquals(1, profile.LanguageIndex);
        assertFalse(profile.Log.Commands);
        // Profile A keeps the default host, so edits to the new profile did not leak into it.
        assertEquals("127.0.0.1", saved.Profiles.get("A").Server.HostName);

        ((Switch) _activity.findViewById(R.id.switchScanToIntent)).setChecked(true);
        edit(R.id.editTextAction).setText("scan.ACTION");
        // Changes made after Back are still stored once Cancel finishes the activity, together
        // with the host saved earlier.
        shadowOf(_activity).clickMenuItem(R.id.action_settings_cancel);
        assertTrue(_activity.isFinishing());
        profile = manager().getCurrentProfile();
        assertTrue(profile.Scanner.ScanToIntent);
        assertEquals("scan.ACTION", profile.Scanner.Action);
        assertEquals("10.0.0.5", profile.Server.HostName);
    }

    @Test
    public void clearedNumberFieldsKeepTheirStoredValues() {
        seed(false);
        open();
        // An empty port or timeout keeps the stored default, while a field with digits is saved.
        edit(R.id.activity_settings_et_server_port).setText("");
        edit(R.id.activity_settings_et_wait_timeout).setText("");
        edit(R.id.activity_settings_et_ping_interval).setText("7000");
        pressBack();

        SmpSettings saved = manager().getCurrentProfile().Server;
        assertEquals(SmpSettings.getDefault().Port, saved.Port);
        assertEquals(SmpSettings.getDefault().WaitTimeout, saved.WaitTimeout);
        assertEquals(7000, saved.PingInterval);
    }

    @Test
    public void deletedProfileStaysDeleted() {
        seed(true);
        open();
        assertEquals("A", spinner(R.id.activity_settings_sp_Profile).getSelectedItem());
        // This unsaved edit to A is dropped along with A: after the deletion, B becomes active and
        // shows its own host.
        edit(R.id.activity_settings_et_server_ip).setText("10.0.0.9");
        _activity.findViewById(R.id.buttonDeleteProfile).performClick();
        assertEquals(_activity.getString(R.string.settings_activity_confirm_delete_profile, "A"), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        AppSettings saved = manager().getAppSettings();
        assertEquals("B", saved.Profile);
        assertEquals(new HashSet<>(Arrays.asList("B")), saved.Profiles.keySet());
        assertEquals("B", ((TextView) spinner(R.id.activity_settings_sp_Profile).getSelectedView()).getText().toString());
        assertEquals("b.local", edit(R.id.activity_settings_et_server_ip).getText().toString());
        // Saving after the delete must not bring A back.
        pressBack();
        saved = manager().getAppSettings();
        assertEquals("B", saved.Profile);
        assertEquals(new HashSet<>(Arrays.asList("B")), saved.Profiles.keySet());
    }

    @Test
    public void loadingAProfileIsNoChangeButTheUsersChangeIs() {
        seed(true);
        open();
        assertFalse(_activity._isProfileDirty);
        // Loading B fills the fields but counts as no user change; neither does going back to A or
        // turning pages.
        select(R.id.activity_settings_sp_Profile, 1);
        assertEquals("b.local", edit(R.id.activity_settings_et_server_ip).getText().toString());
        assertFalse(_activity._isProfileDirty);
        select(R.id.activity_settings_sp_Profile, 0);
        assertFalse(_activity._isProfileDirty);
        page(R.id.item_scanner_settings, 1);
        assertFalse(_activity._isProfileDirty);
        select(R.id.activity_settings_sp_triggers, 1);
        assertTrue(_activity._isProfileDirty);
        // Switching away keeps the changed trigger of A.
        page(R.id.item_basic_settings, 0);
        // Switching profiles while A is dirty stores A's new trigger and clears the flag for B.
        select(R.id.activity_settings_sp_Profile, 1);
        assertEquals(1, manager().getAppSettings().Profiles.get("A").Scanner.TriggerIndex);
        assertFalse(_activity._isProfileDirty);
        edit(R.id.activity_settings_et_wait_timeout).setText("2000");
        // Typing into a field marks the profile dirty just as a spinner choice does.
        assertTrue(_activity._isProfileDirty);
    }

    @Test
    @LooperMode(LooperMode.Mode.LEGACY)
    public void emptyAndTakenNamesAreRefused() {
        seed(true);
        open();
        // An empty name and a name already taken each bring up an error and add nothing to storage
        // or to the spinner. The screen still takes edits afterwards.
        newProfile("");
        assertEquals(_activity.getString(R.string.settings_activity_empty_profile_name_error), latestMessage());
        newProfile("B");
        assertEquals(_activity.getString(R.string.settings_activity_duplicate_profile_name_error, "B"), latestMessage());
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), manager().getAppSettings().Profiles.keySet());
        assertEquals(2, spinner(R.id.activity_settings_sp_Profile).getCount());
        edit(R.id.activity_settings_et_server_ip).setText("10.0.0.7");
        assertTrue(_activity._isProfileDirty);
    }

    @Test
    @LooperMode(LooperMode.Mode.LEGACY)
    public void lastProfileCannotBeDeleted() {
        seed(false);
        open();
        _activity.findViewById(R.id.buttonDeleteProfile).performClick();
        // With one profile left, deleting is refused with an error and nothing is removed.
        assertEquals(_activity.getString(R.string.settings_activity_last_profile_error), latestMessage());
        assertEquals(new HashSet<>(Arrays.asList("A")), manager().getAppSettings().Profiles.keySet());
        assertEquals(1, spinner(R.id.activity_settings_sp_Profile).getCount());
    }
}

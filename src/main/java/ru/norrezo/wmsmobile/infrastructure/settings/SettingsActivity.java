/*
 * Edits the app's named settings profiles on a three-page screen: server connection, barcode
 * scanner and logging options. onCreate loads the stored AppSettings through the ServiceLocator's
 * settings manager, binds the widgets and asks for a scanner worker, whose open callback fills the
 * device list. Choosing a profile in the profile spinner copies its fields into the widgets
 * (SetProfileData). Saving reads the widgets back into a fresh ProfileSettings (GetProfileData)
 * and writes the whole AppSettings. The _isInUpdateState flag hides changes made by code from the
 * change listeners, so only user edits set _isProfileDirty, which decides whether switching
 * profiles first saves the old one.
 */
package ru.norrezo.wmsmobile.infrastructure.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.R;
import ru.norrezo.wmsmobile.common.AppActivity;
import ru.norrezo.wmsmobile.infrastructure.ServiceLocator;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;
import ru.norrezo.wmsmobile.scanner.ScannerWorkerBase;
import ru.norrezo.wmsmobile.scanner.ScannerWorkerInitDelegate;

/**
 * Serves as the change listener for the server fields, the scanner-use switch and the log
 * switches. The scan-to-intent switch has its own listener, which only toggles the visibility of
 * the action and data rows.
 */
public class SettingsActivity extends AppActivity
        implements CompoundButton.OnCheckedChangeListener, TextWatcher
{

    private EditText _etServerIp;
    private EditText _etServerPort;
    private Switch _cbRestore;
    private Spinner _spinnerLanguage;

    private Spinner _spProfile;

    private EditText _etReconnectInterval;
    private EditText _etWaitTimeout;
    private EditText _etPingInterval;

    private Switch _cbUseScanner;

    private Spinner _spDevices;
    private Spinner _spTriggers;

    private Switch _cbLogErrors;
    private Switch _cbLogWSRequests;
    private Switch _cbLogFormRefresh;
    private Switch _cbLogCommands;
    private Switch _cbLogScanResults;
    private Switch _cbLogVoiceCommands;
    private Switch _cbLogPerformance;

    private LinearLayout _scannerContainer;
    private LinearLayout _scannerSelectionContainer;

    private Switch _switchScanToIntent;
    private EditText _editTextAction;
    private EditText _editTextData;
    private LinearLayout _linearLayoutAction;
    private LinearLayout _linearLayoutData;

    private Button _buttonNewProfile;
    private Button _buttonDeleteProfile;

    /**
     * The whole settings document loaded in onCreate; each save writes all of it, with every
     * profile, back through the settings manager.
     */
    AppSettings _appSettings;
    /**
     * The profile shown in the widgets; GetProfileData falls back to its numbers for fields that
     * don't parse, and saveCurrentProfile replaces it with the freshly read copy.
     */
    ProfileSettings _currentProfile;
    /**
     * The key under which saves store the form; only SetProfileData sets it, and only when the
     * named profile exists in the map.
     */
    String _currentProfileName;

    ArrayAdapter<String> _profilesAdapter;
    /**
     * Backing list of the profile spinner's adapter, seeded from the map's keys; creating and
     * deleting a profile edit it together with _appSettings.Profiles and then notify the adapter.
     */
    List<String> _profiles;

    ScannerWorkerBase _scannerWorker;
    TabHost.TabSpec _scannerTabSpec;
    /**
     * Set once in onCreate; GetProfileData reads the device spinner only when it is true.
     */
    boolean _isScannerPresent;
    /**
     * True while code rather than the user is changing widgets; the change listeners return early
     * while it is set.
     */
    boolean _isInUpdateState;
    /**
     * Set by user edits and cleared after each load and save; the profile spinner saves the
     * outgoing profile first only when it is true.
     */
    boolean _isProfileDirty = false;

    /**
     * Entries of the trigger spinner; the selected position is stored as TriggerIndex, so this
     * order fixes what a stored index means.
     */
    private String triggerStrings[] = { "HARD", "SOFT" };
    private LinearLayout _spTriggersContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Raised for the whole setup, so widget changes made while binding are not counted as
        // edits.
        _isInUpdateState = true;

        updateFullscreenStatus(true);
        setContentView(R.layout.activity_settings);
        _appSettings = ServiceLocator.getInstance(this).getSettingsManager().getAppSettings();
        ConfigureTab();

        BindControls();

        // The callback runs once the worker has opened, filling the device spinner and reselecting
        // the profile's stored device.
        _scannerWorker = ScannerWorkerBase.takeEMDKWorker(this, false, new ScannerWorkerInitDelegate()
        {
            @Override
            public void onOpened()
            {
                enumerateScannerDevices();
            }
        }, null);
        // Without a worker the device spinner stays empty, so the stored device choice is kept.
        _isScannerPresent = _scannerWorker != null;

        if (_scannerWorker != null)
        {
            _scannerWorker.onOperationFormChanged(null);
            _scannerWorker.checkEMDK();
        }
        else
            Logger.traceLine("Сканер штрих-кодов не найден.");
        // Both flags are cleared last, so a freshly opened screen starts with no pending changes.
        _isInUpdateState = false;
        _isProfileDirty = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent p_objEvent) {
        // Only the key-down half of Back saves; the event is still passed on to the superclass
        // afterwards.
        if(p_objEvent.getAction() == KeyEvent.ACTION_DOWN)
            switch (p_objEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // Back saves the form even when nothing is dirty, then makes the profile on
                    // screen the active one before writing the settings.
                    saveCurrentProfile();
                    _appSettings.Profile = _currentProfileName;
                    _appSettings.Profiles.put(_currentProfileName, _currentProfile);
                    ServiceLocator.getInstance(this).getSettingsManager().setAppSettings(_appSettings);
                    break;
            }

        return super.dispatchKeyEvent(p_objEvent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Scanner widgets are shown only when a worker was obtained, and the trigger choice also
        // needs the worker to support hard and soft triggers.
        if (_scannerWorker != null)
        {
            _scannerSelectionContainer.setVisibility(View.VISIBLE);
            _cbUseScanner.setVisibility(View.VISIBLE);

            if (!_scannerWorker.isHardSoftTriggersSupported())
                _spTriggersContainer.setVisibility(View.GONE);
            else
                _spTriggersContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            _scannerSelectionContainer.setVisibility(View.GONE);
            _spTriggersContainer.setVisibility(View.GONE);
            _scannerContainer.setVisibility(View.GONE);
            _cbUseScanner.setVisibility(View.GONE);
        }
    }

    private void enumerateScannerDevices()
    {
        // Raised while the device adapter is swapped and its selection is set.
        _isInUpdateState = true;
        if (_scannerWorker != null)
        {
            List list = _scannerWorker.getFriendlyNameScannerList();
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            _spDevices.setAdapter(adapter);

            // _currentProfile stays null until the profile spinner first reports a selection, so
            // an early callback leaves the selection alone. The stored index is applied only if it
            // lies inside the list: with 2 devices an index of 2 is skipped.
            if (_currentProfile != null && _currentProfile.Scanner != null && list.size() > _currentProfile.Scanner.ScannerIndex)
            {
                _spDevices.setSelection(_currentProfile.Scanner.ScannerIndex);
            }
        }
        _isInUpdateState = false;
    }

    private void ConfigureTab()
    {
        _isInUpdateState = true;
        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation);
        // Maps each navigation item to a ViewFlipper page by position (0 basic, 1 scanner, 2 log),
        // so the order of the flipper's children in the layout must match these cases.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                    new BottomNavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(MenuItem item) {

                            ViewFlipper viewFlipper = (SettingsActivity.this).findViewById(R.id.settingsFlipper);
                            switch (item.getItemId()) {
                                case R.id.item_basic_settings:
                                    viewFlipper.setDisplayedChild(0);
                                    return true;
                                case R.id.item_scanner_settings:
                                    viewFlipper.setDisplayedChild(1);
                                    return true;
                                case R.id.item_journal_settings:
                                    viewFlipper.setDisplayedChild(2);
                                    return true;
                            }
                            // Returning false for any other item tells the navigation view not to
                            // show it as selected.
                            return false;
                        }
                    });
        _isInUpdateState = false;
    }

    private void BindControls()
    {
        _isInUpdateState = true;
        _spProfile = findViewById(R.id.activity_settings_sp_Profile);
        // The names come from the map's key set, so the spinner order follows the map's iteration
        // order.
        Object[] array = _appSettings.Profiles.keySet().toArray();
        _profiles = new ArrayList<String>(Arrays.asList(Arrays.copyOf(array, array.length, String[].class)));
        _profilesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, _profiles);
        _profilesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spProfile.setAdapter(_profilesAdapter);
        // Preselects the stored active profile; getPosition gives -1 when that name is not in the
        // list.
        _spProfile.setSelection(_profilesAdapter.getPosition(_appSettings.Profile));
        // This listener's first report, after layout, is what first loads a profile into the
        // widgets; until then _currentProfile is null.
        _spProfile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selectedPosition, long id) {
                // The outgoing profile is saved under the old _currentProfileName before
                // SetProfileData replaces it; the dirty check keeps a plain switch from rewriting
                // the file.
                if (_isProfileDirty)
                    saveCurrentProfile();
                String profileName = _profilesAdapter.getItem(selectedPosition);
                SetProfileData(profileName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });



        _etServerIp = findViewById(R.id.activity_settings_et_server_ip);
        _etServerPort = findViewById(R.id.activity_settings_et_server_port);
        _cbRestore = findViewById(R.id.activity_settings_cb_restore);

        _etReconnectInterval = findViewById(R.id.activity_settings_et_reconnect_interval);
        _etWaitTimeout = findViewById(R.id.activity_settings_et_wait_timeout);
        _etPingInterval = findViewById(R.id.activity_settings_et_ping_interval);

        _scannerContainer = findViewById(R.id.scannerContainer);
        _scannerSelectionContainer = findViewById(R.id.scannerSelectionContainer);

        _cbUseScanner = findViewById(R.id.activity_settings_cb_useScanner);

        _spDevices = findViewById(R.id.activity_settings_sp_devices);
        _spTriggers = findViewById(R.id.activity_settings_sp_triggers);
        _spTriggersContainer = findViewById(R.id.activity_settings_sp_triggers_container);
        _spinnerLanguage = findViewById(R.id.spinnerLanguage);

        _cbLogErrors = findViewById(R.id.activity_settings_cb_logError);
        _cbLogWSRequests = findViewById(R.id.activity_settings_cb_logWeb);
        _cbLogFormRefresh = findViewById(R.id.activity_settings_cb_logFormRefresh);
        _cbLogCommands = findViewById(R.id.activity_settings_cb_logCommands);
        _cbLogScanResults = findViewById(R.id.activity_settings_cb_logScanResults);
        _cbLogVoiceCommands = findViewById(R.id.activity_settings_cb_logVoiceCommands);
        _cbLogPerformance = findViewById(R.id.activity_settings_cb_logPerformance);

        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, triggerStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spTriggers.setAdapter(adapter);

        _etServerIp.addTextChangedListener(this);
        _etServerPort.addTextChangedListener(this);
        _cbRestore.setOnCheckedChangeListener(this);

        _etReconnectInterval.addTextChangedListener(this);
        _etWaitTimeout.addTextChangedListener(this);
        _etPingInterval.addTextChangedListener(this);

        _cbUseScanner.setOnCheckedChangeListener(this);

        _spDevices.setSelection(Integer.MIN_VALUE, false);
        _spTriggers.setSelection(Integer.MIN_VALUE, false);
        _spinnerLanguage.setSelection(Integer.MIN_VALUE, false);

        // Shared by the three spinners. A selection is reported only after layout, when
        // SetProfileData has already cleared _isInUpdateState, so the loaded profile's own
        // position is no change.
        final AdapterView.OnItemSelectedListener dirtyItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The nested condition picks the stored index that belongs to the reporting
                // spinner: language, trigger or device. A report of that same position, for
                // example device 0 when ScannerIndex is 0, leaves the flag alone.
                if (_isInUpdateState || _currentProfile == null || i == (adapterView == _spinnerLanguage ? _currentProfile.LanguageIndex
                        : adapterView == _spTriggers ? _currentProfile.Scanner.TriggerIndex : _currentProfile.Scanner.ScannerIndex))
                    return;
                _isProfileDirty = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        // Listeners are attached after layout so the initial selections don't mark the profile dirty
        _spDevices.post(new Runnable() {
            public void run() {
                _spDevices.setOnItemSelectedListener(dirtyItemSelectedListener);
            }
        });

        _spTriggers.post(new Runnable() {
            public void run() {
                _spTriggers.setOnItemSelectedListener(dirtyItemSelectedListener);
            }
        });

        _spinnerLanguage.post(new Runnable() {
            public void run() {
                _spinnerLanguage.setOnItemSelectedListener(dirtyItemSelectedListener);
            }
        });

        _cbLogErrors.setOnCheckedChangeListener(this);
        _cbLogWSRequests.setOnCheckedChangeListener(this);
        _cbLogFormRefresh.setOnCheckedChangeListener(this);
        _cbLogCommands.setOnCheckedChangeListener(this);
        _cbLogScanResults.setOnCheckedChangeListener(this);
        _cbLogVoiceCommands.setOnCheckedChangeListener(this);
        _cbLogPerformance.setOnCheckedChangeListener(this);

        // Cleared before the remaining widgets are bound, because the scan-to-intent switch and
        // the two buttons below never read these flags.
        _isInUpdateState = false;
        _isProfileDirty = false;

        _buttonNewProfile = findViewById(R.id.buttonNewProfile);
        _buttonDeleteProfile = findViewById(R.id.buttonDeleteProfile);
        _linearLayoutAction = findViewById(R.id.linearLayoutAction);
        _linearLayoutData = findViewById(R.id.linearLayoutData);
        _switchScanToIntent = findViewById(R.id.switchScanToIntent);
        _editTextAction = findViewById(R.id.editTextAction);
        _editTextData = findViewById(R.id.editTextData);

        _switchScanToIntent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only shows or hides the action and data rows; this listener does not mark the
                // profile dirty.
                setScanSettingsVisibility(b ? View.VISIBLE : View.GONE);
            }
        });

        _buttonNewProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewProfile();
            }
        });

        _buttonDeleteProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteCurrentProfile();
            }
        });

    }

    private void setScanSettingsVisibility(int visibility)
    {
        _linearLayoutAction.setVisibility(visibility);
        _linearLayoutData.setVisibility(visibility);
    }

    private void SetProfileData(String profileName)
    {
        _isInUpdateState = true;
        // An unknown name changes nothing: the widgets, the current profile and the dirty flag all
        // stay as they were.
        ProfileSettings profileSettings = _appSettings.Profiles.get(profileName);
        if (profileSettings != null)
        {
            _currentProfileName = profileName;
            _currentProfile = profileSettings;
            _etServerIp.setText(_currentProfile.Server.HostName);
            _etServerPort.setText(String.valueOf(_currentProfile.Server.Port));
            _cbRestore.setChecked(_currentProfile.Server.Restore);

            _etReconnectInterval.setText(String.valueOf(_currentProfile.Server.ReconnectInterval));
            _etWaitTimeout.setText((String.valueOf(_currentProfile.Server.WaitTimeout)));
            _etPingInterval.setText((String.valueOf(_currentProfile.Server.PingInterval)));

            // The switch shows the inverse of DisableBarcodeScanner.
            _cbUseScanner.setChecked(!_currentProfile.Scanner.DisableBarcodeScanner);

            // Stored indices are applied directly as spinner positions.
            _spTriggers.setSelection(_currentProfile.Scanner.TriggerIndex);
            _spDevices.setSelection(_currentProfile.Scanner.ScannerIndex);

            _switchScanToIntent.setChecked(_currentProfile.Scanner.ScanToIntent);
            _editTextAction.setText(_currentProfile.Scanner.Action);
            _editTextData.setText(_currentProfile.Scanner.Data);
            setScanSettingsVisibility(_currentProfile.Scanner.ScanToIntent ? View.VISIBLE : View.GONE);

            _spinnerLanguage.setSelection(_currentProfile.LanguageIndex);

            _cbLogErrors.setChecked(_currentProfile.Log.Errors);
            _cbLogWSRequests.setChecked(_currentProfile.Log.WSRequests);
            _cbLogFormRefresh.setChecked(_currentProfile.Log.FormRefresh);
            _cbLogCommands.setChecked(_currentProfile.Log.Commands);
            _cbLogScanResults.setChecked(_currentProfile.Log.ScanResults);
            _cbLogVoiceCommands.setChecked(_currentProfile.Log.VoiceCommands);
            _cbLogPerformance.setChecked(_currentProfile.Log.Performance);
            // Cleared only in the found branch, after every widget has been set.
            _isProfileDirty = false;
        }
        _isInUpdateState = false;
    }

    /**
     * Builds a new profile from the form instead of changing _currentProfile. Empty or non-numeric
     * text in the port or interval fields keeps the value of _currentProfile.
     */
    private ProfileSettings GetProfileData()
    {
        // Requires a loaded profile, since _currentProfile supplies the fallback numbers and the
        // device index.
        _isInUpdateState = true;
        ProfileSettings profileSettings = new ProfileSettings();
        profileSettings.Server = new SmpSettings();
        profileSettings.Server.HostName = _etServerIp.getText().toString();
        // For example, port text "80x" does not parse, so the new copy keeps the loaded port.
        profileSettings.Server.Port = parseInt(_etServerPort, _currentProfile.Server.Port);
        profileSettings.Server.Restore = _cbRestore.isChecked();

        profileSettings.Server.ReconnectInterval = parseInt(_etReconnectInterval, _currentProfile.Server.ReconnectInterval);
        profileSettings.Server.WaitTimeout = parseInt(_etWaitTimeout, _currentProfile.Server.WaitTimeout);
        profileSettings.Server.PingInterval = parseInt(_etPingInterval, _currentProfile.Server.PingInterval);

        profileSettings.Scanner = new BarcodeScannerSettings();
        // Stored inverted: an unchecked scanner switch saves DisableBarcodeScanner as true.
        profileSettings.Scanner.DisableBarcodeScanner = !_cbUseScanner.isChecked();

        profileSettings.Scanner.TriggerIndex = _spTriggers.getSelectedItemPosition();
        if (_isScannerPresent)
            profileSettings.Scanner.ScannerIndex = _spDevices.getSelectedItemPosition();
        else
            profileSettings.Scanner.ScannerIndex = _currentProfile.Scanner.ScannerIndex;

        profileSettings.Log = new LogSettings();
        profileSettings.Log.Errors = _cbLogErrors.isChecked();
        profileSettings.Log.WSRequests = _cbLogWSRequests.isChecked();
        profileSettings.Log.FormRefresh = _cbLogFormRefresh.isChecked();
        profileSettings.Log.Commands = _cbLogCommands.isChecked();
        profileSettings.Log.ScanResults = _cbLogScanResults.isChecked();
        profileSettings.Log.VoiceCommands = _cbLogVoiceCommands.isChecked();
        profileSettings.Log.Performance = _cbLogPerformance.isChecked();
        // The language is kept as a spinner position, which SetProfileData later reselects.
        profileSettings.LanguageIndex = _spinnerLanguage.getSelectedItemPosition();
        _isInUpdateState = false;

        profileSettings.Scanner.ScanToIntent = _switchScanToIntent.isChecked();
        profileSettings.Scanner.Action = _editTextAction.getText().toString();
        profileSettings.Scanner.Data = _editTextData.getText().toString();

        return profileSettings;
    }

    /**
     * The number in the field, or the fallback when the field holds none.
     */
    private static int parseInt(EditText editText, int fallback)
    {
        try {
            // Integer.parseInt does not trim, so " 12" or a value beyond int range such as
            // "3000000000" also throws and yields the fallback.
            return Integer.parseInt(editText.getText().toString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void saveCurrentProfile()
    {
        _isInUpdateState = true;
        // A new object is stored under the current name instead of the old one being changed, and
        // it becomes _currentProfile, so later fallbacks use the saved numbers.
        ProfileSettings profileData = GetProfileData();
        _appSettings.Profiles.put(_currentProfileName, profileData);
        // Every save rewrites the whole settings file.
        ServiceLocator.getInstance(this).getSettingsManager().setAppSettings(_appSettings);
        _currentProfile = profileData;
        // When the main screen exists, the saved language index is applied to it at once.
        if (MainActivity.Instance != null)
            MainActivity.Instance.applyLanguageSettings(profileData.LanguageIndex);
        _isInUpdateState = false;
        _isProfileDirty = false;
    }

    private void createNewProfile() {
        getStringDialog(getString(R.string.text_settings_activity_profile_name), new OnStringDialogListener() {
            @Override
            public void success(String dialogText) {
                // Only an empty name is rejected; a name made only of spaces passes.
                if (dialogText.isEmpty()) {
                    showError(getString(R.string.settings_activity_empty_profile_name_error));
                    return;
                }
                // Names are compared exactly, so "Main" and "main" count as different profiles.
                int position = _profiles.indexOf(dialogText);
                if (position >= 0) {
                    showError(String.format(getString(R.string.settings_activity_duplicate_profile_name_error), dialogText));
                    return;
                }
                _isInUpdateState = true;
                // The new profile starts from ProfileSettings.getDefault and enters both the map
                // and the spinner list before it is selected.
                ProfileSettings defaultProfile = ProfileSettings.getDefault();
                _appSettings.Profiles.put(dialogText,  defaultProfile);
                _profiles.add(dialogText);
                _profilesAdapter.notifyDataSetChanged();
                // The spinner reports this selection after layout, and its listener then loads the
                // new profile into the widgets; since saveCurrentProfile below clears the dirty
                // flag, that report only loads.
                _spProfile.setSelection(_profilesAdapter.getPosition(dialogText));
                _appSettings.Profile = dialogText;
                // Stores the form under _currentProfileName, which still names the profile that
                // was on screen, and writes the map with the new entry and the new active name.
                saveCurrentProfile();
                _isInUpdateState = false;
            }
        });
    }

    private void deleteCurrentProfile() {
        // Deleting the only profile is refused, so deletion never leaves the list empty.
        if (_profiles.size() == 1) {
            showError(getString(R.string.settings_activity_last_profile_error));
            return;
        }

        confirmDialog(String.format(getString(R.string.settings_activity_confirm_delete_profile), _currentProfileName), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The first remaining profile is loaded at once: the spinner reports a selection
                // only after layout, and not at all when its position stays the same.
                _appSettings.Profiles.remove(_currentProfileName);
                _profiles.remove(_currentProfileName);
                SetProfileData(_profiles.get(0));
                _profilesAdapter.notifyDataSetChanged();
                _spProfile.setSelection(0);
                // After SetProfileData, _currentProfileName is the first remaining profile, which
                // becomes the active one and is written at once.
                _appSettings.Profile = _currentProfileName;
                ServiceLocator.getInstance(SettingsActivity.this).getSettingsManager().setAppSettings(_appSettings);
            }
        }, null);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings_cancel)
        {
            saveCurrentProfile();
            _appSettings.Profile = _currentProfileName;
            _appSettings.Profiles.put(_currentProfileName, _currentProfile);
            ServiceLocator.getInstance(this).getSettingsManager().setAppSettings(_appSettings);

            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Any change outside an update marks the profile dirty, even one that restores the old
        // value.
        if (_isInUpdateState)
            return;
        _isProfileDirty = true;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Typing back the same text still marks the profile dirty, since the content is not
        // compared.
        if (_isInUpdateState)
            return;
        _isProfileDirty = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


}

/*
 * Hosts the main screen. On creation it applies the saved profile, sets up the scanner and
 * connects to the server; connect, checkActivation and loadOperation then run in a chain through
 * runAsync, and each step starts the next one from its completion listener on the UI thread.
 * showForm draws the forms of the loaded Operation, headers first. The IFormOperations methods let
 * form actions fetch forms, values and dynamic forms from the SmpClient, and also speak, play
 * sounds and exit. A static map holds the values sent to the server, and a daemon timer keeps the
 * connection alive until onDestroy tears down the timer, client, speech engine and receiver.
 */
package ru.norrezo.wmsmobile;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ru.norrezo.wmsmobile.ManagedForms.Common.IFormOperations;
import ru.norrezo.wmsmobile.ManagedForms.Operation;
import ru.norrezo.wmsmobile.ManagedForms.OperationForm;
import ru.norrezo.wmsmobile.activation.ActivationInfo;
import ru.norrezo.wmsmobile.activation.ActivationManager;
import ru.norrezo.wmsmobile.activation.CheckActivationContext;
import ru.norrezo.wmsmobile.activation.InternalActivationKeyStorage;
import ru.norrezo.wmsmobile.common.AppActivity;
import ru.norrezo.wmsmobile.common.AsyncCaller;
import ru.norrezo.wmsmobile.common.ErrorsUtil;
import ru.norrezo.wmsmobile.common.IAsyncCaller;
import ru.norrezo.wmsmobile.common.IContext;
import ru.norrezo.wmsmobile.common.KeyboardUtils;
import ru.norrezo.wmsmobile.communication.ChangeLanguageContext;
import ru.norrezo.wmsmobile.communication.GetDynamicFormContext;
import ru.norrezo.wmsmobile.communication.GetFormByNameContext;
import ru.norrezo.wmsmobile.communication.InitializeContext;
import ru.norrezo.wmsmobile.communication.LoadOperationContext;
import ru.norrezo.wmsmobile.communication.SendStateContext;
import ru.norrezo.wmsmobile.communication.Smp;
import ru.norrezo.wmsmobile.communication.SmpClient;
import ru.norrezo.wmsmobile.communication.SmpClientBase;
import ru.norrezo.wmsmobile.infrastructure.ServiceLocator;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;
import ru.norrezo.wmsmobile.infrastructure.settings.LogSettings;
import ru.norrezo.wmsmobile.infrastructure.settings.ProfileSettings;
import ru.norrezo.wmsmobile.infrastructure.settings.SmpSettings;
import ru.norrezo.wmsmobile.scanner.ScanReciever;
import ru.norrezo.wmsmobile.scanner.ScannerWorkerBase;

/**
 * The main screen: forms sent by the server are drawn into its form area. It also holds the
 * operation's named values, shared by every form.
 */
public class MainActivity extends AppActivity implements IFormOperations {
    /**
     * Set in each onCreate, so it refers to the most recently created activity.
     */
    public static MainActivity Instance = null;
    /**
     * onDestroy sets this before anything else; runAsync checks it before showing a spinner and
     * before calling a completion listener, so work that finishes after destruction changes
     * nothing on screen.
     */
    public boolean _isDisposed = false;
    /** Height of the form area in pixels. */
    public int height;

    /**
     * Static, so the values outlive any one activity; updateFormValues and loadDynamicForm give
     * the server calls a copy, so edits made afterwards do not change what is sent.
     */
    private static Map<String, String> _values = new HashMap<>();
    RelativeLayout _formLayout;
    MenuItem _formMenuItem;
    SmpClient _smpClient;
    Operation _operation;
    /**
     * Created only after a successful connect, so it is null until then; onDestroy checks for
     * that.
     */
    private Timer _keepAliveTimer;
    /**
     * Created by the first sayText call and reused by later calls.
     */
    private TextToSpeech _textToSpeech;

    public static MainActivity instance() {
        return Instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instance is set before the services start, so anything reaching the activity through
        // instance() during setup finds this one.
        Instance = this;
        // The first caller gives the services their context, so this comes before anything else
        // asks for them.
        ServiceLocator.getInstance(this);
        Logger.configure(this);
        // Reading the profile already traces: until its own switches are taken, logging runs as
        // in a fresh profile.
        Logger.setSettings(LogSettings.getDefault());
        // takeProfile replaces the default log settings with the profile's own and passes the
        // profile to the application and the scanner code.
        ProfileSettings profile = takeProfile();
        WmsMobileApplication.getWmsUncaughtExceptionHandler().setMainActivity(this);

        setContentView(R.layout.activity_main);
        _formLayout = findViewById(R.id.formLayout);
        final View formArea = findViewById(R.id.mainScrollView);
        // Until the first layout pass reports the form area's real height, height holds the full
        // display height.
        height = getScreenSize().y;
        formArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                height = formArea.getHeight();
                // The window shrinks by a large part of the screen while the soft keyboard shows.
                Rect visible = new Rect();
                formArea.getWindowVisibleDisplayFrame(visible);
                int screenHeight = formArea.getRootView().getHeight();
                // Example: with a 1920-pixel root view and the visible frame ending at 1000, the
                // gap is 920, more than 480, so the keyboard counts as shown; a 100-pixel gap,
                // with the frame ending at 1820, stays under the quarter and does not.
                KeyboardUtils.IsSoftKeyboardVisible = screenHeight - visible.bottom > screenHeight / 4;
            }
        });

        // The EMDK worker is set up before the broadcast receiver, and key presses reach it
        // through onKeyDown and onKeyUp.
        takeScannerWorker();
        if (profile.Scanner.ScanToIntent) {
            ScanReciever scanReciever = new ScanReciever(this, profile.Scanner.Data);
            IntentFilter filter = new IntentFilter(profile.Scanner.Action);
            // Android 13 and later take an explicit export flag here; exported lets broadcasts
            // from other apps reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(scanReciever, filter, Context.RECEIVER_EXPORTED);
            else
                registerReceiver(scanReciever, filter);
            // Stored in the application so that onDestroy can unregister it and clear the
            // reference.
            WmsMobileApplication.setScanReciever(scanReciever);
        }
        // Connecting is the last step and runs asynchronously; the rest of startup continues from
        // its completion listener.
        connect(profile.Server);
    }

    /**
     * The saved profile takes effect: logging, the application's profile, the scanner.
     */
    private ProfileSettings takeProfile() {
        // The profile is read from the settings manager on each call, so edits made on the
        // settings screen are picked up when onRestart calls this again.
        ProfileSettings profile = ServiceLocator.getInstance(this).getSettingsManager().getCurrentProfile();
        Logger.setSettings(profile.Log);
        WmsMobileApplication.setProfileSettings(profile);
        ScannerWorkerBase.setProfile(profile);
        return profile;
    }

    private void takeScannerWorker() {
        // The current form is passed in; when no worker is returned, no EMDK check runs.
        ScannerWorkerBase worker = ScannerWorkerBase.takeEMDKWorker(this, true, null, WmsMobileApplication.getCurrentForm());
        if (worker != null)
            worker.checkEMDK();
    }

    /**
     * Back from the settings screen; server settings take effect at the next connection.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reapplies logging, profile and scanner settings, but keeps the existing SmpClient with
        // its old host and port.
        takeProfile();
        takeScannerWorker();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ScannerWorkerBase worker = WmsMobileApplication.getScannerWorker();
        // && binds tighter than ||, so the activity's default handling runs only when there is no
        // worker or the worker did not consume the key.
        return worker != null && worker.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        ScannerWorkerBase worker = WmsMobileApplication.getScannerWorker();
        return worker != null && worker.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Kept so that showForm can hand the menu item to the current form; it is null until the
        // options menu has been created.
        _formMenuItem = menu.findItem(R.id.action_form_menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            ServiceLocator.getInstance(this).getSettingsManager().showSettingsDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (WmsMobileApplication.getScannerWorker() != null)
            WmsMobileApplication.getScannerWorker().notifyApplicationResumed(this);
        // Reports that the app is in the foreground; sendState does nothing while there is no
        // client or the client is not connected.
        sendState(true);
    }

    @Override
    protected void onPause() {
        if (WmsMobileApplication.getScannerWorker() != null)
            WmsMobileApplication.getScannerWorker().notifyApplicationPaused(this);
        // Reports that the app is in the background, before super.onPause runs.
        sendState(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Setting the flag first makes pending runAsync callbacks return without touching the
        // screen.
        _isDisposed = true;
        if (_keepAliveTimer != null)
            _keepAliveTimer.cancel();
        // connect runs in onCreate and assigns _smpClient, so it is set by the time the activity
        // is destroyed.
        _smpClient.disconnect();
        if (_textToSpeech != null)
            _textToSpeech.shutdown();
        if (WmsMobileApplication.getScanReciever() != null) {
            unregisterReceiver(WmsMobileApplication.getScanReciever());
            WmsMobileApplication.setScanReciever(null);
        }
        // The services are disposed of last, after everything that might use them has shut down.
        ServiceLocator.disposeInstance();
        super.onDestroy();
    }

    /**
     * Runs the action off the UI thread under the spinner; the listener gets the context on the UI
     * thread.
     */
    private <T extends IContext> void runAsync(final String message, final T context, AsyncCaller.IAction<T> action, final IAsyncCaller.ICompleteListener<T> listener) {
        // The caller is built on the calling thread but is wired up and executed on the UI thread.
        final AsyncCaller<T> caller = new AsyncCaller<>(action);
        // Form actions call this from their own thread; the spinner needs the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_isDisposed)
                    return;
                // The spinner's listener goes first, so it is done with this operation before the
                // listener starts the next one.
                ServiceLocator.getInstance(MainActivity.this).getSpinnerBoxService().waitAsyncOperation(caller, message, 0);
                caller.addCompleteListener(new IAsyncCaller.ICompleteListener<T>() {
                    @Override
                    public void complete(T completedContext) {
                        // A destroyed activity neither shows nor starts anything.
                        if (!_isDisposed)
                            listener.complete(completedContext);
                    }
                });
                // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks
                // instead of waiting in the default serial queue.
                caller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
            }
        });
    }

    /**
     * Shows the context's error, if there is one.
     */
    private boolean failed(IContext context) {
        if (context.getException() == null)
            return false;
        showError(context.getException().getMessage());
        return true;
    }

    private void connect(final SmpSettings server) {
        // A new client is built for each connect, using the server's host, port and wait timeout.
        _smpClient = new SmpClient(this, server.HostName, server.Port, server.WaitTimeout);
        runAsync("Подключение к серверу...", new InitializeContext(), new AsyncCaller.IAction<InitializeContext>() {
            @Override
            public void doAction(InitializeContext context) {
                try {
                    context.setResult(_smpClient.initialize());
                } catch (Throwable e) {
                    context.setException(e);
                }
            }
        }, new IAsyncCaller.ICompleteListener<InitializeContext>() {
            @Override
            public void complete(InitializeContext context) {
                if (!context.getResult()) {
                    // Covers both a failed initialise and an exception; any exception message is
                    // passed to ErrorsUtil.getReadableError along with the no-connection text.
                    String error = context.getException() == null ? null : context.getException().getMessage();
                    showError(ErrorsUtil.getReadableError(error, getString(R.string.smp_client_no_connection)));
                    return;
                }
                // Keep-alive starts only after a successful initialise, followed by the language
                // setting and then the activation check.
                startKeepAlive(server);
                applyLanguageSettings(WmsMobileApplication.getProfileSettings().LanguageIndex);
                checkActivation();
            }
        });
    }

    private void checkActivation() {
        ActivationManager activationManager = new ActivationManager(this, new InternalActivationKeyStorage(this), _smpClient);
        runAsync("Проверка активации...", new CheckActivationContext(), activationManager.getCheckActivationAsyncWrapper(),
                new IAsyncCaller.ICompleteListener<CheckActivationContext>() {
                    @Override
                    public void complete(CheckActivationContext context) {
                        if (failed(context))
                            return;
                        ActivationInfo activationInfo = context.getActivationInfo();
                        // When the device is not activated, the warning is shown and no operation
                        // is loaded.
                        if (!activationInfo.IsActivated) {
                            showMessage(getString(R.string.title_message_box_warning), activationInfo.ErrorMessage);
                            return;
                        }
                        // The first load after activation opens a new session and asks for data.
                        loadOperation(true, true);
                    }
                });
    }

    /**
     * Loads the operation from the server and shows its start form.
     */
    void loadOperation(boolean needLogin, boolean needData) {
        LoadOperationContext loadContext = new LoadOperationContext();
        // needLogin sets the new-session flag; loadNewForm passes false here to reload within the
        // current session.
        loadContext.setIsNewSession(needLogin);
        loadContext.setNeedResponse(needData);
        runAsync("Загрузка операции...", loadContext, new AsyncCaller.IAction<LoadOperationContext>() {
            @Override
            public void doAction(LoadOperationContext context) {
                try {
                    context.setOperation(_smpClient.loadOperation(context.getIsNewSession(), context.getNeedResponse()));
                } catch (Throwable e) {
                    Logger.traceError("loadOperation", e);
                    context.setException(e);
                }
            }
        }, new IAsyncCaller.ICompleteListener<LoadOperationContext>() {
            @Override
            public void complete(LoadOperationContext context) {
                if (failed(context))
                    return;
                _operation = context.getOperation();
                // When findForm returns null, showForm still draws the headers and sets the
                // current form to null.
                showForm(findForm(_operation.getStartOperation(), _operation.getStartStep()));
            }
        });
    }

    /**
     * The current operation's form of that name and index, or null.
     */
    OperationForm findForm(String name, int index) {
        // The first match wins, and null entries in the list are skipped.
        for (OperationForm form : _operation.forms()) {
            if (form != null && form.getName().equals(name) && form.getIndex() == index)
                return form;
        }
        return null;
    }

    /**
     * Draws the operation's header forms, then the form under them; it becomes the current form.
     */
    void showForm(OperationForm form) {
        // The area is cleared first, so the header forms are drawn again on every call.
        _formLayout.removeAllViews();
        int top = 0;
        for (OperationForm header : _operation.forms()) {
            if (header != null && header.getIsHeader()) {
                header.bindFormOpeations(this);
                // Each header starts at the offset returned by the one before it; if the first
                // returns 40 and the second, started at 40, returns 100, the main form starts at
                // 100.
                top = header.ShowStep(this, null, _formLayout, top);
            }
        }
        if (form != null) {
            form.bindFormOpeations(this);
            // Only the main form gets the menu item; headers are given null.
            form.ShowStep(this, _formMenuItem, _formLayout, top);
        }
        // The current form is recorded even when it is null, and the scanner worker is then told
        // about the change.
        WmsMobileApplication.setCurrentForm(form);
        ScannerWorkerBase worker = WmsMobileApplication.getScannerWorker();
        if (worker != null) {
            worker.onOperationFormChanged(form);
            worker.updateDevices();
        }
    }

    /**
     * IFormOperations calls arrive on the form action's thread, and drawing has to happen on the
     * UI thread.
     */
    private void showFormOnUiThread(final OperationForm form) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showForm(form);
            }
        });
    }

    // ******** IFormOperations: called by the form's actions on their own thread

    @Override
    public void updateForm(String procName, int index) {
        Logger.traceUpdateForm(procName, index);
        // A form already in the operation is shown at once; otherwise it is fetched from the
        // server.
        OperationForm form = findForm(procName, index);
        if (form != null) {
            showFormOnUiThread(form);
            return;
        }
        GetFormByNameContext formContext = new GetFormByNameContext();
        formContext.setOperation(procName);
        formContext.setIndex(index);
        runAsync("Загрузка формы...", formContext, new AsyncCaller.IAction<GetFormByNameContext>() {
            @Override
            public void doAction(GetFormByNameContext context) {
                try {
                    context.setOperationForm(_smpClient.getFormByName(context.getOperation(), context.getIndex()));
                } catch (Throwable e) {
                    Logger.traceError("updateForm", e);
                    context.setException(e);
                }
            }
        }, new IAsyncCaller.ICompleteListener<GetFormByNameContext>() {
            @Override
            public void complete(GetFormByNameContext context) {
                if (failed(context))
                    return;
                OperationForm form = context.getOperationForm();
                if (form == null) {
                    showError("Форма " + context.getOperation() + " (" + context.getIndex() + ") не найдена.");
                    return;
                }
                // The fetched form is linked to the operation and added to its list, so the next
                // findForm with this name and index returns it without another request.
                form.setOperation(_operation);
                _operation.forms().add(form);
                showForm(form);
            }
        });
    }

    @Override
    public boolean updateFormValues() {
        try {
            // Runs on the calling thread rather than through runAsync, so no spinner is shown;
            // each request gets a new random UUID and a copy of the current values.
            _operation.setValues(_smpClient.getData(UUID.randomUUID().toString(), new HashMap<>(_values)));
        } catch (Throwable e) {
            Logger.traceError("updateFormValues", e);
            showError(e.getMessage());
            return false;
        }
        // The current form is redrawn so that it shows the values just received.
        showFormOnUiThread(WmsMobileApplication.getCurrentForm());
        return true;
    }

    @Override
    public boolean loadDynamicForm() {
        GetDynamicFormContext formContext = new GetDynamicFormContext();
        // The values are copied now, so edits made while the request runs are not sent.
        formContext.setInitialData(new HashMap<>(_values));
        runAsync("Загрузка формы...", formContext, new AsyncCaller.IAction<GetDynamicFormContext>() {
            @Override
            public void doAction(GetDynamicFormContext context) {
                try {
                    context.setOperationForm(_smpClient.getDynamicForm(context.getInitialData()));
                } catch (Throwable e) {
                    Logger.traceError("loadDynamicForm", e);
                    context.setException(e);
                }
            }
        }, new IAsyncCaller.ICompleteListener<GetDynamicFormContext>() {
            @Override
            public void complete(GetDynamicFormContext context) {
                // A missing dynamic form leaves the current form on screen and shows no message.
                if (failed(context) || context.getOperationForm() == null)
                    return;
                // Unlike updateForm, the dynamic form is not added to the operation's list, so
                // findForm will not return it.
                context.getOperationForm().setOperation(_operation);
                showForm(context.getOperationForm());
            }
        });
        // Returns before the load finishes; a failure is shown later by the completion listener.
        return true;
    }

    @Override
    public boolean loadNewForm() {
        // Reloads within the current session and replaces _operation once the load completes.
        loadOperation(false, true);
        return true;
    }

    @Override
    public void closeApplication() {
        ScannerWorkerBase.exit(0);
        _smpClient.disconnect();
        // finish leads on to onDestroy, which calls disconnect on the client a second time.
        finish();
    }

    @Override
    public void sayText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_textToSpeech != null) {
                    // QUEUE_ADD places this text after anything still being spoken.
                    _textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
                    return;
                }
                // The engine speaks only once it has started.
                _textToSpeech = new TextToSpeech(MainActivity.this, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS)
                            _textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
                    }
                });
            }
        });
    }

    /**
     * Plays the app's raw sound resource of that name.
     */
    @Override
    public void playSound(String soundName) {
        // getIdentifier returns 0 when no raw resource has that name.
        int soundId = getResources().getIdentifier(soundName, "raw", getPackageName());
        if (soundId == 0) {
            Logger.traceError("playSound", "Звук не найден: " + soundName);
            return;
        }
        // Each call creates its own player, and the completion listener releases it once playback
        // ends.
        MediaPlayer player = MediaPlayer.create(this, soundId);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        player.start();
    }

    /**
     * The code names no speech engine to ask for a voice profile, so the request is only logged.
     */
    @Override
    public void getVoiceProfile() {
        Logger.traceAction("getVoiceProfile");
    }

    /**
     * The code names no speech engine to archive a voice profile with, so the request is only
     * logged.
     */
    @Override
    public void archiveVoiceProfile() {
        Logger.traceAction("archiveVoiceProfile");
    }

    @Override
    public void traceAction(String action) {
        Logger.traceAction(action);
    }

    /**
     * Pings the server when nothing was sent for PingInterval ms; a lost connection is restored
     * every ReconnectInterval ms when Restore is on, and shown as an error when it is off.
     */
    private void startKeepAlive(final SmpSettings server) {
        // A daemon timer thread does not keep the process alive.
        _keepAliveTimer = new Timer(true);
        _keepAliveTimer.schedule(new TimerTask() {
            // Each task keeps its own time of the last reconnect, starting at 0, so the first
            // reconnect attempt is not held back.
            private long _lastReconnect = 0;

            @Override
            public void run() {
                long now = new Date().getTime();
                try {
                    if (_smpClient.getConnectedState()) {
                        // Example: with PingInterval 30000 and the last datagram sent 12000 ms
                        // ago, nothing happens; if it was 31000 ms ago and no exchange is in
                        // progress, a ping is sent, and only a failed ping disconnects.
                        if (now - SmpClientBase.lastDtagramCall < server.PingInterval || _smpClient.isCommunicationActive() || _smpClient.ping())
                            return;
                        _smpClient.disconnect();
                    }
                    if (!server.Restore) {
                        // cancel stops only this task; the error is shown on the UI thread.
                        cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showError(getString(R.string.smp_client_no_connection));
                            }
                        });
                    } else if (now - _lastReconnect >= server.ReconnectInterval) {
                        // Example: with ReconnectInterval 60000 and ticks every 30000 ms,
                        // initialize is tried on every other tick.
                        _lastReconnect = now;
                        _smpClient.initialize();
                    }
                } catch (Throwable e) {
                    // A TimerTask that throws would end the Timer's thread, so every error is
                    // logged and the task keeps running.
                    Logger.traceError("keepAlive", e);
                }
            }
        }, server.PingInterval, server.PingInterval);
    }

    private void sendState(boolean state) {
        if (_smpClient == null || !_smpClient.getConnectedState())
            return;
        SendStateContext stateContext = new SendStateContext();
        stateContext.setState(state);
        // Runs with no spinner and no completion listener; a failure is only logged.
        new AsyncCaller<>(new AsyncCaller.IAction<SendStateContext>() {
            @Override
            public void doAction(SendStateContext context) {
                try {
                    _smpClient.sendState(context.getState());
                } catch (Throwable e) {
                    Logger.traceError("sendState", e);
                    context.setException(e);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stateContext);
    }

    /**
     * Sends the code page of that language to the server.
     */
    public void applyLanguageSettings(int languageIndex) {
        ChangeLanguageContext languageContext = new ChangeLanguageContext();
        // languageIndex indexes the language_code_pages array, so it has to be in range for that
        // array.
        languageContext.setCodePage(getResources().getStringArray(R.array.language_code_pages)[languageIndex]);
        new AsyncCaller<>(new AsyncCaller.IAction<ChangeLanguageContext>() {
            @Override
            public void doAction(ChangeLanguageContext context) {
                try {
                    _smpClient.changeLanguage(context.getCodePage());
                } catch (Throwable e) {
                    Logger.traceError("applyLanguageSettings", e);
                    context.setException(e);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, languageContext);
    }

    // ******** values of the operation, shared by its forms

    public static void setValues(Map<String, String> values) {
        // Merges into the existing map: a key that is given again is overwritten, and all other
        // keys are kept.
        _values.putAll(values);
    }

    public static void clearValues() {
        _values.clear();
    }

    public static void putValue(Smp.KeyValuePair_String_String item) {
        _values.put(item.getKey(), item.getValue());
    }

    public static Map<String, String> getValues() {
        // Returns the live map rather than a copy, so any change made through it is seen by every
        // form.
        return _values;
    }

    /**
     * Null when the item has no value.
     */
    public static String getItemValue(String itemName) {
        // Also returns null for a name that has never been set.
        return _values.get(itemName);
    }

    public static void setFormItemValue(String name, String value) {
        _values.put(name, value);
    }

    public static void debugDumpData(String tag) {
        for (Map.Entry<String, String> entry : _values.entrySet()) {
            // Writes one debug line per entry, in the form key=value.
            Logger.traceDebug(tag, entry.getKey() + "=" + entry.getValue());
        }
    }
}

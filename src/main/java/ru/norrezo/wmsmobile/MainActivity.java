package ru.norrezo.wmsmobile;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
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
import ru.norrezo.wmsmobile.communication.InitializeContext;
import ru.norrezo.wmsmobile.communication.LoadOperationContext;
import ru.norrezo.wmsmobile.communication.SendStateContext;
import ru.norrezo.wmsmobile.communication.Smp;
import ru.norrezo.wmsmobile.communication.SmpClient;
import ru.norrezo.wmsmobile.communication.SmpClientBase;
import ru.norrezo.wmsmobile.infrastructure.ServiceLocator;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;
import ru.norrezo.wmsmobile.infrastructure.settings.ProfileSettings;
import ru.norrezo.wmsmobile.infrastructure.settings.SmpSettings;

/**
 * The main screen: forms sent by the server are drawn into its form area. It also holds the
 * operation's named values, shared by every form.
 */
public class MainActivity extends AppActivity {
    public static MainActivity Instance = null;
    public boolean _isDisposed = false;
    /** Height of the form area in pixels. */
    public int height;

    private static Map<String, String> _values = new HashMap<>();
    RelativeLayout _formLayout;
    MenuItem _formMenuItem;
    SmpClient _smpClient;
    Operation _operation;
    private Timer _keepAliveTimer;

    public static MainActivity instance() {
        return Instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        // The first caller gives the services their context, so this comes before anything else
        // asks for them.
        ProfileSettings profile = ServiceLocator.getInstance(this).getSettingsManager().getCurrentProfile();
        Logger.configure(this);
        Logger.setSettings(profile.Log);
        WmsMobileApplication.setProfileSettings(profile);
        WmsMobileApplication.getWmsUncaughtExceptionHandler().setMainActivity(this);

        setContentView(R.layout.activity_main);
        _formLayout = (RelativeLayout) findViewById(R.id.formLayout);
        final View formArea = findViewById(R.id.mainScrollView);
        height = getScreenSize().y;
        formArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                height = formArea.getHeight();
                // The window shrinks by a large part of the screen while the soft keyboard shows.
                Rect visible = new Rect();
                formArea.getWindowVisibleDisplayFrame(visible);
                int screenHeight = formArea.getRootView().getHeight();
                KeyboardUtils.IsSoftKeyboardVisible = screenHeight - visible.bottom > screenHeight / 4;
            }
        });

        connect(profile.Server);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        _formMenuItem = menu.findItem(R.id.action_form_menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendState(true);
    }

    @Override
    protected void onPause() {
        sendState(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        _isDisposed = true;
        if (_keepAliveTimer != null)
            _keepAliveTimer.cancel();
        _smpClient.disconnect();
        ServiceLocator.disposeInstance();
        super.onDestroy();
    }

    /**
     * Runs the action off the UI thread under the spinner; the listener gets the context on the UI
     * thread.
     */
    private <T extends IContext> void runAsync(String message, T context, AsyncCaller.IAction<T> action, IAsyncCaller.ICompleteListener<T> listener) {
        AsyncCaller<T> caller = new AsyncCaller<>(action);
        caller.addCompleteListener(listener);
        ServiceLocator.getInstance(this).getSpinnerBoxService().waitAsyncOperation(caller, message, 0);
        caller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    private void connect(final SmpSettings server) {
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
                    String error = context.getException() == null ? null : context.getException().getMessage();
                    showError(ErrorsUtil.getReadableError(error, getString(R.string.smp_client_no_connection)));
                    return;
                }
                startKeepAlive(server);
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
                        if (context.getException() != null) {
                            showError(context.getException().getMessage());
                            return;
                        }
                        ActivationInfo activationInfo = context.getActivationInfo();
                        if (!activationInfo.IsActivated) {
                            showMessage(getString(R.string.title_message_box_warning), activationInfo.ErrorMessage);
                            return;
                        }
                        loadOperation(true, true);
                    }
                });
    }

    /**
     * Loads the operation from the server and shows its start form.
     */
    void loadOperation(boolean needLogin, boolean needData) {
        LoadOperationContext loadContext = new LoadOperationContext();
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
                if (context.getException() != null) {
                    showError(context.getException().getMessage());
                    return;
                }
                _operation = context.getOperation();
                showForm(findForm(_operation.getStartOperation(), _operation.getStartStep()));
            }
        });
    }

    /**
     * The current operation's form of that name and index, or null.
     */
    OperationForm findForm(String name, int index) {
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
        _formLayout.removeAllViews();
        int top = 0;
        for (OperationForm header : _operation.forms()) {
            if (header != null && header.getIsHeader())
                top = header.ShowStep(this, null, _formLayout, top);
        }
        if (form != null)
            form.ShowStep(this, _formMenuItem, _formLayout, top);
        WmsMobileApplication.setCurrentForm(form);
    }

    /**
     * Pings the server when nothing was sent for PingInterval ms; a lost connection is restored
     * every ReconnectInterval ms when Restore is on, and shown as an error when it is off.
     */
    private void startKeepAlive(final SmpSettings server) {
        _keepAliveTimer = new Timer(true);
        _keepAliveTimer.schedule(new TimerTask() {
            private long _lastReconnect = 0;

            @Override
            public void run() {
                long now = new Date().getTime();
                try {
                    if (_smpClient.getConnectedState()) {
                        if (now - SmpClientBase.lastDtagramCall < server.PingInterval || _smpClient.isCommunicationActive() || _smpClient.ping())
                            return;
                        _smpClient.disconnect();
                    }
                    if (!server.Restore) {
                        cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showError(getString(R.string.smp_client_no_connection));
                            }
                        });
                    } else if (now - _lastReconnect >= server.ReconnectInterval) {
                        _lastReconnect = now;
                        _smpClient.initialize();
                    }
                } catch (Throwable e) {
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

    public void applyLanguageSettings(int languageIndex) {
        throw new UnsupportedOperationException();
    }

    // ******** values of the operation, shared by its forms

    public static void setValues(Map<String, String> values) {
        _values.putAll(values);
    }

    public static void clearValues() {
        _values.clear();
    }

    public static void putValue(Smp.KeyValuePair_String_String item) {
        _values.put(item.getKey(), item.getValue());
    }

    public static Map<String, String> getValues() {
        return _values;
    }

    /**
     * Null when the item has no value.
     */
    public static String getItemValue(String itemName) {
        return _values.get(itemName);
    }

    public static void setFormItemValue(String name, String value) {
        _values.put(name, value);
    }

    public static void debugDumpData(String tag) {
        for (Map.Entry<String, String> entry : _values.entrySet()) {
            Logger.traceDebug(tag, entry.getKey() + "=" + entry.getValue());
        }
    }
}

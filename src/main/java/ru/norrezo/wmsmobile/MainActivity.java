package ru.norrezo.wmsmobile;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import ru.norrezo.wmsmobile.common.AppActivity;
import ru.norrezo.wmsmobile.common.KeyboardUtils;
import ru.norrezo.wmsmobile.communication.Smp;
import ru.norrezo.wmsmobile.infrastructure.ServiceLocator;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;
import ru.norrezo.wmsmobile.infrastructure.settings.ProfileSettings;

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
    }

    @Override
    protected void onDestroy() {
        _isDisposed = true;
        super.onDestroy();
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

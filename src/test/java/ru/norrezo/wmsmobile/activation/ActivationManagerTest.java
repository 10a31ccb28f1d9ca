/*
 * Checks ActivationManager.checkActivation with an in-memory key storage and an ISmpClient that is
 * never connected. check() puts a key (or none) into storage, runs the check and returns its error
 * message. Storage writes land in _storedKey, so a refusal that deletes the key shows up as
 * _storedKey turning null. All keys come from the same XML, with only the product code and device
 * id varying, so each case reaches a different check in turn.
 */
package ru.norrezo.wmsmobile.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.norrezo.wmsmobile.R;
import ru.norrezo.wmsmobile.common.DeviceInfo;
import ru.norrezo.wmsmobile.communication.DeviceRegistrationInfo;
import ru.norrezo.wmsmobile.communication.ISmpClient;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;
import ru.norrezo.wmsmobile.infrastructure.settings.LogSettings;

/** Refusals of ActivationManager; no key made here passes (the digest or an earlier check fails). */
@RunWith(RobolectricTestRunner.class)
public class ActivationManagerTest {
    private final Context _context = RuntimeEnvironment.getApplication();
    private ActivationKey _storedKey;

    private final IActivationKeyStorage _storage = new IActivationKeyStorage() {
        public ActivationKey getKey() {
            return _storedKey;
        }

        public void setKey(ActivationKey key) {
            _storedKey = key;
        }
    };

    /**
     * Reports no connection, and fails the test outright if the manager still asks for a
     * registration request.
     */
    private final ISmpClient _offline = new ISmpClient() {
        public boolean getConnectedState() {
            return false;
        }

        public boolean initialize() {
            return false;
        }

        public DeviceRegistrationInfo getDeviceRegistrationRequest() {
            throw new AssertionError("no connection");
        }
    };

    @Before
    public void logSettings() {
        // Logger takes static settings; each test sets the defaults before the manager runs.
        Logger.setSettings(LogSettings.getDefault());
    }

    private static String key(String productCode, String deviceId) {
        return "<ActivationData><Organisation>Тест</Organisation><ProductCode>" + productCode + "</ProductCode>"
                + "<DeviceIMEI>" + deviceId + "</DeviceIMEI>"
                + "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><SignedInfo><Reference>"
                + "<DigestValue>AAAAAAAAAAAAAAAAAAAAAAAAAAA=</DigestValue></Reference></SignedInfo>"
                + "<SignatureValue>AAAA</SignatureValue></Signature></ActivationData>";
    }

    /**
     * Every case here must end not activated; the returned message tells which check refused the
     * key.
     */
    private String check(String keyXml) throws Throwable {
        _storedKey = keyXml == null ? null : new ActivationKey(keyXml);
        ActivationInfo info = new ActivationManager(_context, _storage, _offline).checkActivation();
        assertFalse(info.IsActivated);
        return info.ErrorMessage;
    }

    @Test
    public void noKeyAndNoConnectionIsNotActivated() throws Throwable {
        assertEquals(_context.getString(R.string.activation_manager_no_key_no_connection), check(null));
    }

    @Test
    public void wrongKeysAreRefusedAndRemoved() throws Throwable {
        String deviceId = DeviceInfo.getDeviceId(_context);
        // Order of refusals: УС3 is refused on the product code even though the device id matches.
        // УС4 with another device id is refused on the id. УС4 with the right id passes both
        // checks and is refused on the fixed DigestValue.
        assertEquals(_context.getString(R.string.activation_manager_activation_invalid_product_code), check(key("УС3", deviceId)));
        assertNull(_storedKey);
        assertEquals(_context.getString(R.string.activation_manager_activation_incorrect_device_id), check(key("УС4", deviceId + "-другое")));
        assertNull(_storedKey);
        assertEquals(_context.getString(R.string.activation_manager_activation_incorrect_digest), check(key("УС4", deviceId)));
        assertNull(_storedKey);
    }
}

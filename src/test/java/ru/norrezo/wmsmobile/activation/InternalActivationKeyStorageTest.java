/*
 * Checks InternalActivationKeyStorage against real files in Robolectric's app directories. With
 * external storage mounted, the data directory differs from getFilesDir(). The copy test depends
 * on that: it writes the key only to getFilesDir() and expects getKey() to find it there and leave
 * a copy with the same text in the data directory.
 */
package ru.norrezo.wmsmobile.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import ru.norrezo.wmsmobile.common.Utils;

/** The key file in the data directory, and the old one in getFilesDir() copied over. */
@RunWith(RobolectricTestRunner.class)
public class InternalActivationKeyStorageTest {
    private static final String KEY = "<ActivationData><ProductCode>нет</ProductCode></ActivationData>";
    private final Context _context = RuntimeEnvironment.getApplication();
    private InternalActivationKeyStorage _storage;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // If both directories were the same, the copy test would read back the very file it wrote
        // and prove nothing.
        assertNotEquals(_context.getFilesDir(), Utils.getDataDirectory(_context));
        _storage = new InternalActivationKeyStorage(_context);
    }

    @Test
    public void writesReadsBackAndDeletes() throws Throwable {
        assertNull(_storage.getKey());
        _storage.setKey(new ActivationKey(KEY));
        // The key's text comes back unchanged, and setKey(null) deletes the file instead of
        // leaving it behind.
        assertEquals(KEY, _storage.getKey().toString());
        _storage.setKey(null);
        assertNull(_storage.getKey());
        assertFalse(new File(Utils.getDataDirectory(_context), "ActivationKey.xml").exists());
    }

    @Test
    public void copiesTheKeyFromTheOldLocation() throws Throwable {
        FileUtils.writeStringToFile(new File(_context.getFilesDir(), "ActivationKey.xml"), KEY, "UTF-8");
        assertEquals("нет", _storage.getKey().getProductCode());
        File copied = new File(Utils.getDataDirectory(_context), "ActivationKey.xml");
        assertTrue(copied.exists());
        assertEquals(KEY, FileUtils.readFileToString(copied, "UTF-8"));
    }
}

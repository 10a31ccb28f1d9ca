/*
 * Tests fix TypeHelper.compare's rules. Int and float values compare numerically. String and
 * unknown types compare as text, ignoring case. Type names ignore case as well. Empty, null or
 * "NULL" values sort first. A value that does not parse as the type counts as equal.
 */
package ru.norrezo.wmsmobile.ManagedForms.Common;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.norrezo.wmsmobile.infrastructure.logger.Logger;
import ru.norrezo.wmsmobile.infrastructure.settings.LogSettings;

@RunWith(RobolectricTestRunner.class)
public class TypeHelperTest {

    @Before
    public void setUp() {
        // Unparsable values are logged, and every trace call needs settings.
        Logger.setSettings(LogSettings.getDefault());
    }

    private static int sign(String lValue, String rValue, String type) {
        // Only the sign is checked, so any magnitude compare returns passes.
        return Integer.signum(TypeHelper.compare(lValue, rValue, type));
    }

    @Test
    public void comparesByType() {
        assertEquals(-1, sign("2", "10", "int"));
        // The difference 2000000000 - (-2000000000) = 4000000000 exceeds Integer.MAX_VALUE, so
        // compare must not subtract.
        assertEquals(1, sign("2000000000", "-2000000000", "int"));
        // As text, "2" sorts after "10" because '2' > '1'.
        assertEquals(1, sign("2", "10", "string"));
        assertEquals(1, sign("2", "10", "unknown"));
        assertEquals(0, sign("abc", "ABC", "String"));
        assertEquals(1, sign("1.5", "1.25", "FLOAT"));
        assertEquals(0, sign("1.5", "1.50", "float"));
    }

    @Test
    public void emptySideSortsFirst() {
        for (String type : new String[] { "int", "float", "string" }) {
            assertEquals(type, -1, sign("", "5", type));
            assertEquals(type, 1, sign("5", null, type));
            assertEquals(type, 0, sign(null, "", type));
        }
        // Compared as text, "null" would sort after "a"; -1 shows that "NULL" is treated as empty.
        assertEquals(-1, sign("NULL", "a", "string"));
        assertEquals(0, sign("null", null, "string"));
    }

    @Test
    public void unparsableSideCountsAsEqual() {
        assertEquals(0, sign("x", "5", "int"));
        // "1.5" is no int, so the pair counts as equal.
        assertEquals(0, sign("5", "1.5", "int"));
        assertEquals(0, sign("1", "x", "float"));
    }
}

/*
 * Checks MacAddressChecker.isFiltered: a MAC starting with 00:00:5E is filtered for type 2 but not
 * for type 1. For type 2, another prefix or an empty string is not filtered.
 */
package com.cyroza.engine.wifi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MacAddressCheckerTest {

    @Test
    public void filtersByVendorPrefixAndType() {
        assertTrue(MacAddressChecker.isFiltered("00:00:5E:00:01:01", 2));
        assertFalse(MacAddressChecker.isFiltered("00:00:5E:00:01:01", 1));
        assertFalse(MacAddressChecker.isFiltered("aa:bb:cc:00:00:01", 2));
        assertFalse(MacAddressChecker.isFiltered("", 2));
    }
}

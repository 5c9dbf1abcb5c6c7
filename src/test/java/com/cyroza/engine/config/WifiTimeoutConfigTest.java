/*
 * Checks that WifiTimeoutConfig parses each timeout key from a ConfigSource, here a map's get,
 * giving -1 when the key is missing, empty or holds an Integer, while the scan mode getter lets a
 * non-number throw.
 */
package com.cyroza.engine.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WifiTimeoutConfigTest {

    @Test
    public void parsesEachKeyOrGivesMinusOne() {
        Map<String, Object> values = new HashMap<>();
        values.put("wifi.timeout.arp", "3000");
        values.put("wifi.timeout.evil", "");
        values.put("wifi.timeout.cache", 5);
        values.put("wifi.scan.mode", "fast");
        WifiTimeoutConfig config = new WifiTimeoutConfig(values::get);
        assertEquals(3000, config.getArpTimeout());
        assertEquals(-1, config.getMitmTimeout());
        assertEquals(-1, config.getEvilTimeout());
        assertEquals(-1, config.getCacheTimeout());
        // "fast" cannot be parsed as a number, and unlike the timeouts this getter lets
        // NumberFormatException escape.
        assertThrows(NumberFormatException.class, config::getScanMode);
    }
}

/*
 * Checks that WifiInfoRecord.toRecord writes a "#WIFI" line of semicolon-separated fields after
 * the record ID. The SSID and IP address appear in an encoded, URL-escaped form, the security type
 * is only URL-escaped, and empty or unset fields stay empty.
 */
package com.cyroza.engine.wifi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiInfoRecordTest {

    @Test
    public void recordLineEncodesEachField() {
        WifiInfoRecord record = new WifiInfoRecord();
        record.setSsid("Home");
        record.setSecurityType("WPA2 PSK");
        record.setIpAddress("127.0.0.5");
        record.setGatewayMac("");
        assertEquals("#WIFI;" + record.getRecordId() + ";SG9tZQ%3D%3D;;WPA2%20PSK;MTI3LjAuMC41;;", record.toRecord());
    }
}

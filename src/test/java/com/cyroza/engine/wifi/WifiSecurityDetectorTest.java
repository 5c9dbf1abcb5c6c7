/*
 * Checks WifiSecurityDetector.getConnectedWifiSecurity, which first looks for a scan result
 * matching the connected network and otherwise falls back to the saved network configuration. A
 * matching WPA2-PSK scan gives 1, while no scan result and no saved network gives 0. A saved
 * network allowing WPA_PSK key management gives 2.
 */
package com.cyroza.engine.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.cyroza.engine.TestNet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WifiSecurityDetectorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        wifi = TestNet.connectWifi(context);
    }

    @Test
    public void matchingScanResultGivesItsType() {
        ScanResult scan = new ScanResult();
        scan.SSID = "Home";
        // Upper-casing the BSSID checks that the match does not hinge on letter case.
        scan.BSSID = TestNet.BSSID.toUpperCase();
        scan.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));
        assertEquals(1, WifiSecurityDetector.getConnectedWifiSecurity(context));
    }

    @Test
    public void fallsBackToSavedKeyManagement() {
        shadowOf(wifi).setScanResults(Collections.emptyList());
        assertEquals(0, WifiSecurityDetector.getConnectedWifiSecurity(context));
        WifiConfiguration saved = new WifiConfiguration();
        // Saved SSIDs carry surrounding quotes, following WifiConfiguration's convention.
        saved.SSID = "\"Home\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // Registering the network and pointing the connection's network id at it lets the detector
        // find this configuration.
        shadowOf(wifi.getConnectionInfo()).setNetworkId(wifi.addNetwork(saved));
        assertEquals(2, WifiSecurityDetector.getConnectedWifiSecurity(context));
    }
}

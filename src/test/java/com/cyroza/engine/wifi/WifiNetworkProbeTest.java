/*
 * Tests WifiNetworkProbe against a Robolectric WiFi connection set up by TestNet.connectWifi and a
 * fake ARP table file. It covers reading the SSID, BSSID and gateway, parsing the ARP table, and
 * the cases where updateWifiInfo fails. It also covers the subnet and address helpers, which work
 * on integer IPv4 addresses built by TestNet.ip.
 */
package com.cyroza.engine.wifi;

import static com.cyroza.engine.TestNet.ip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.cyroza.engine.TestNet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WifiNetworkProbeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        wifi = TestNet.connectWifi(context);
    }

    @Test
    public void readsWifiStateAndArpTable() throws Exception {
        File arp = folder.newFile("arp");
        TestNet.arpTable(arp, TestNet.GATEWAY, "aa:bb:cc:00:00:01",
                "127.0.0.9", "00:00:00:00:00:00");
        WifiNetworkProbe probe = new WifiNetworkProbe(context);
        assertTrue(probe.updateWifiInfo());
        assertEquals("Home", probe.getSsid());
        assertEquals(TestNet.BSSID, probe.getBssid());
        assertEquals(TestNet.GATEWAY, probe.getGatewayIp());
        assertEquals(Collections.singletonMap(TestNet.GATEWAY, "aa:bb:cc:00:00:01"), probe.readArpTable());
        assertEquals("aa:bb:cc:00:00:01", probe.getGatewayMac());

        arp.delete();
        // A missing ARP file gives null, not an empty map.
        assertNull(probe.readArpTable());
    }

    @Test
    public void updateWifiInfoFalseCases() throws Exception {
        shadowOf(wifi.getConnectionInfo()).setSSID("<unknown ssid>");
        // An unknown SSID makes updateWifiInfo return false.
        assertFalse(new WifiNetworkProbe(context).updateWifiInfo());

        // Reconnecting before each case means each case differs from a working connection in one
        // respect only.
        TestNet.connectWifi(context);
        shadowOf(wifi.getConnectionInfo()).setInetAddress(null);
        assertFalse(new WifiNetworkProbe(context).updateWifiInfo());

        TestNet.connectWifi(context);
        wifi.setWifiEnabled(false);
        assertFalse(new WifiNetworkProbe(context).updateWifiInfo());
    }

    @Test
    public void subnetAndAddresses() throws Exception {
        WifiNetworkProbe probe = new WifiNetworkProbe(context);
        // Subnet membership is judged against the local address: 127.0.0.x matches, 127.0.1.x does
        // not, and an empty string gives false rather than an error.
        assertTrue(probe.isSameSubnet("127.0.0.9"));
        assertFalse(probe.isSameSubnet("127.0.1.9"));
        assertFalse(probe.isSameSubnet(""));
        assertEquals(ip("127.0.0.0"), probe.getGatewayAddress());
        assertEquals(ip("127.0.0.0"), probe.getLocalIpAddress());
        assertEquals(ip(TestNet.LOCAL_IP), probe.getWifiIpAddress());

        assertEquals("127.0.0.5", WifiNetworkProbe.ipToString(ip("127.0.0.5")));
        // The next address is one higher in the last octet; at .255 there is none, and -1 is
        // returned.
        assertEquals(ip("127.0.0.6"), WifiNetworkProbe.nextSubnetAddress(ip("127.0.0.5")));
        assertEquals(-1, WifiNetworkProbe.nextSubnetAddress(ip("127.0.0.255")));
    }
}

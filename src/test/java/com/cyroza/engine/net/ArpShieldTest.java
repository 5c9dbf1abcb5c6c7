/*
 * Drives ArpShield.detect against a fake ARP table file and a simulated WiFi connection, and
 * checks its return codes. It returns 2 when another host answers with the gateway's MAC, 0 for a
 * clean table, -2 when the detect type enables nothing, and -1 with WiFi off. A detected conflict
 * is stored in the "wifi" preferences together with a threshold time. The tests show that the
 * stored conflict keeps being reported until that threshold passes.
 */
package com.cyroza.engine.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyroza.engine.TestNet;
import com.cyroza.engine.config.ConfigStore;
import com.cyroza.engine.detect.DetectionReporter;
import com.cyroza.engine.wifi.ArpConfig;
import com.cyroza.engine.wifi.WifiInfoRecord;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ArpShieldTest {
    private static final String GATEWAY_MAC = "aa:bb:cc:00:00:01";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConfigStore store = new ConfigStore(context);
    private final ArpConfig config = new ArpConfig();
    private final WifiInfoRecord record = new WifiInfoRecord();
    private File arp;

    @Before
    public void setUp() throws Exception {
        DetectionReporter.reset();
        TestNet.connectWifi(context);
        arp = folder.newFile("arp");
        config.setDetectType(0x1);
        config.setInterval(20);
        config.setDuration(100);
        // The threshold duration is in milliseconds, since hostSharingGatewayMacIsSpoofing
        // compares the stored threshold against currentTimeMillis.
        config.setThresholdDuration(600000);
    }

    @Test
    public void hostSharingGatewayMacIsSpoofing() throws Exception {
        config.setDetectType(0x3);
        TestNet.arpTable(arp, TestNet.GATEWAY, GATEWAY_MAC, "127.0.0.7", GATEWAY_MAC);
        long before = System.currentTimeMillis();
        // With detect type 0x3, a second IP answering with the gateway's MAC is reported as 2, and
        // the gateway MAC is copied into the record.
        assertEquals(2, ArpShield.detect(store, config, record));
        assertEquals(GATEWAY_MAC, record.getGatewayMac());
        ConfigStore.Preferences wifi = store.getPreferences("wifi");
        assertTrue(wifi.getString("id", "").length() > 0);
        // The stored threshold is the detection time plus the 600000 ms threshold duration.
        assertTrue(wifi.getLong("threshold") >= before + 600000);
        assertEquals(1, ShadowLog.getLogsForTag("CyrozaRecord").size());
    }

    @Test
    public void cleanTableIsCleanAndClearsTheRecord() throws Exception {
        record.setGatewayMac("old");
        TestNet.arpTable(arp, TestNet.GATEWAY, GATEWAY_MAC, "127.0.0.7", "aa:bb:cc:00:00:07");
        assertEquals(0, ArpShield.detect(store, config, record));
        // A clean result also clears a gateway MAC left over in the record.
        assertEquals("", record.getGatewayMac());

        // Two hosts sharing the gateway's MAC do not count as a conflict
        TestNet.arpTable(arp, TestNet.GATEWAY, GATEWAY_MAC, "127.0.0.7", GATEWAY_MAC, "127.0.0.8", GATEWAY_MAC);
        assertEquals(0, ArpShield.detect(store, config, record));
    }

    @Test
    public void storedConflictHoldsUntilThreshold() throws Exception {
        TestNet.arpTable(arp, TestNet.GATEWAY, GATEWAY_MAC, "127.0.0.7", GATEWAY_MAC);
        assertEquals(2, ArpShield.detect(store, config, record));

        TestNet.arpTable(arp, TestNet.GATEWAY, GATEWAY_MAC);
        // The table is now clean, yet the conflict stored by the first call is still inside its
        // window. So 2 is reported again, and the record's gateway MAC becomes "HC" rather than a
        // real MAC.
        assertEquals(2, ArpShield.detect(store, config, record));
        assertEquals("HC", record.getGatewayMac());

        // Outside the window the stored conflict is dropped
        config.setThresholdDuration(0);
        assertEquals(0, ArpShield.detect(store, config, record));
        // Dropping the stored conflict also resets the stored threshold to 0.
        assertEquals(0L, store.getPreferences("wifi").getLong("threshold"));
    }

    @Test
    public void wifiOffOrNoDetectType() throws Exception {
        TestNet.arpTable(arp, TestNet.GATEWAY, GATEWAY_MAC);
        config.setDetectType(0x4);
        // Detect type 0x4 gives -2 even with WiFi on, while type 0x1 with WiFi disabled gives -1.
        assertEquals(-2, ArpShield.detect(store, config, record));
        config.setDetectType(0x1);
        TestNet.connectWifi(context).setWifiEnabled(false);
        assertEquals(-1, ArpShield.detect(store, config, record));
    }
}

/*
 * Exercises the online probe and the SSL-strip check against a local server that picks each answer
 * from the request's Host header. Each test sets the status and headers the two probe hosts
 * return, then runs WifiNetworkProbe.checkNetworkOnline to get a DetectResult. It passes that
 * result to SslStripChecker.checkSslStrip, which returns 2 when stripping is found, 0 otherwise,
 * and -1 with WiFi off. The logged "detect mitm ID:" lines and the recorded requests show which
 * probes ran and which ID was computed.
 */
package com.cyroza.engine.net;

import static com.cyroza.engine.TestNet.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyroza.engine.TestNet;
import com.cyroza.engine.config.ConfigStore;
import com.cyroza.engine.wifi.ArpConfig;
import com.cyroza.engine.wifi.WifiInfoRecord;
import com.cyroza.engine.wifi.WifiNetworkProbe;
import com.cyroza.engine.wifi.model.DetectResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SslStripCheckerTest {
    /**
     * This is the expected Content-MD5 of the second probe host's reply; any other value marks the
     * content as tampered.
     */
    private static final String PROBE_MD5 = "35EfAVH57wIdQQtL5QYJcg==";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final ArpConfig config = new ArpConfig();
    private ServerSocket server;
    // What the probe sites answer: code and header pairs, per host
    private String[] baidu;
    private String[] pingtest;

    @Before
    public void setUp() throws Exception {
        server = TestNet.serve(this::answer);
        TestNet.connectWifi(context);
        // This ARP table supplies the gateway MAC that a detection copies into the record.
        TestNet.arpTable(folder.newFile("arp"), TestNet.GATEWAY, "aa:bb:cc:00:00:01");
        config.setConnectTimeout(5000);
        config.setReadTimeout(5000);
    }

    @After
    public void tearDown() throws IOException {
        TestNet.stop(server);
    }

    private void answer(String method, String target, Map<String, String> headers, OutputStream out) throws IOException {
        String host = headers.get("host");
        requests.add(method + " " + host);
        // Requests without a Host header, or for hosts other than the two probe hosts, are
        // answered with 403.
        String[] site = host == null ? null : host.equals("m.baidu.com") ? baidu
                : host.equals("pingtest.vendor.example") ? pingtest : null;
        if (site == null) {
            reply(out, 403, new byte[0]);
            return;
        }
        // Every probe reply carries the body "probe"; the header pairs follow the status in the
        // site array.
        reply(out, Integer.parseInt(site[0]), "probe".getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(site, 1, site.length));
    }

    private int check(DetectResult online, WifiInfoRecord record) {
        return SslStripChecker.checkSslStrip(new ConfigStore(context), config, record, online);
    }

    private static String httpDate(long millis) {
        // Locale.US keeps day and month names in English, and the zone is fixed to GMT to match
        // the HTTP Date header format.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private List<String> mitmIds() {
        List<String> ids = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CyrozaRecord")) {
            // Only the ID lines are kept; other record lines under the same tag are ignored.
            if (item.msg.startsWith("detect mitm ID:")) {
                ids.add(item.msg);
            }
        }
        return ids;
    }

    @Test
    public void httpsRedirectIsOnlineAndClean() {
        baidu = new String[] {"302", "Location", "https://m.baidu.com/"};
        DetectResult result = WifiNetworkProbe.checkNetworkOnline(config);
        assertTrue(result.isOnline());
        assertTrue(result.hasRedirect());
        assertEquals(0, check(result, new WifiInfoRecord()));
        // A redirect to HTTPS settles the check after a single GET, so the second probe host is
        // never contacted.
        assertEquals(Collections.singletonList("GET m.baidu.com"), requests);
        // For this case the logged ID is the 302 status plus 1024.
        assertEquals(Collections.singletonList("detect mitm ID:" + (302 + 1024)), mitmIds());
    }

    @Test
    public void plainPageWithSiteCookieIsStripped() {
        baidu = new String[] {"200", "Set-Cookie", "BAIDUID=1; path=/"};
        DetectResult result = WifiNetworkProbe.checkNetworkOnline(config);
        assertTrue(result.isOnline());
        WifiInfoRecord record = new WifiInfoRecord();
        // A plain 200 page that sets the first host's cookie is reported as stripped, and the
        // gateway MAC from the ARP table is written into the record.
        assertEquals(2, check(result, record));
        assertEquals("aa:bb:cc:00:00:01", record.getGatewayMac());
        assertEquals(Collections.singletonList("detect mitm ID:200"), mitmIds());
    }

    @Test
    public void secondProbeDecidesWithoutCookie() {
        // With no cookie, the first host's answer decides nothing, so the second host's
        // Content-MD5 is compared with PROBE_MD5.
        baidu = new String[] {"200"};
        pingtest = new String[] {"200", "Content-MD5", PROBE_MD5};
        DetectResult verified = WifiNetworkProbe.checkNetworkOnline(config);
        assertTrue(verified.isOnline());
        assertEquals(2, verified.getStatus());

        pingtest = new String[] {"200", "Content-MD5", "other"};
        DetectResult tampered = WifiNetworkProbe.checkNetworkOnline(config);
        // A different digest marks the result offline with tampered content, and the check then
        // returns 0, even with a null record.
        assertFalse(tampered.isOnline());
        assertTrue(tampered.hasTamperedContent());
        assertEquals(0, check(tampered, null));
    }

    @Test
    public void skewedServerDateStopsDeepCheck() {
        // With check flag 4 set, an in-step server date leads to a CONNECT request, as the second
        // half of this test shows.
        config.setCheckFlags(4);
        baidu = new String[] {"200"};
        // A Date two minutes behind the local clock stops the deep check before any CONNECT is
        // sent, and the ID then adds 2048 and 8192 to the 200 status.
        pingtest = new String[] {"200", "Date", httpDate(System.currentTimeMillis() - 120000)};
        assertEquals(0, check(WifiNetworkProbe.checkNetworkOnline(config), null));
        assertFalse(requests.toString(), requests.contains("CONNECT www.baidu.com"));
        assertEquals(Collections.singletonList("detect mitm ID:" + (200 + 2048 + 8192)), mitmIds());

        // With the server's clock in step, the certificate probe goes out
        pingtest = new String[] {"200", "Date", httpDate(System.currentTimeMillis())};
        assertEquals(0, check(WifiNetworkProbe.checkNetworkOnline(config), null));
        // requests still holds the first run's entries, which contain no CONNECT, so this entry
        // comes from the second run.
        assertTrue(requests.toString(), requests.contains("CONNECT www.baidu.com"));
    }

    @Test
    public void wifiOffOrNoTimeLeft() throws IOException {
        baidu = new String[] {"200", "Set-Cookie", "BAIDUID=1"};
        DetectResult result = WifiNetworkProbe.checkNetworkOnline(config);
        // The result is taken first; a connect timeout of 0 then makes the check return 0 despite
        // the site cookie.
        config.setConnectTimeout(0);
        assertEquals(0, check(result, null));
        TestNet.connectWifi(context).setWifiEnabled(false);
        config.setConnectTimeout(5000);
        // With the timeout restored but WiFi disabled, the check returns -1.
        assertEquals(-1, check(result, null));
    }
}

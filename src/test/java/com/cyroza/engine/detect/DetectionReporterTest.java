/*
 * Checks the record lines DetectionReporter writes under the CyrozaRecord tag, read back from
 * Robolectric's ShadowLog; reset() runs before each test so the duplicate filter starts empty.
 */
package com.cyroza.engine.detect;

import static org.junit.Assert.assertEquals;

import com.cyroza.engine.wifi.model.DetectResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectionReporterTest {

    @Before
    public void setUp() {
        DetectionReporter.reset();
    }

    private static List<String> records() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CyrozaRecord")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void arpIdLoggedOnceUntilChangedOrReset() {
        DetectionReporter.reportArpId("127.0.0.1", "aa:bb", 0);
        DetectionReporter.reportArpId("127.0.0.1", "aa:bb", 0);
        DetectionReporter.reportArpIdWithGateway("127.0.0.1", "aa:bb", "cc:dd", 0);
        DetectionReporter.reportArpId("127.0.0.1", "aa:bb", 1);
        DetectionReporter.reset();
        DetectionReporter.reportArpId("127.0.0.1", "aa:bb", 1);
        DetectionReporter.reportArpId("", "aa:bb", 1);
        // Four lines: the repeated report and the one with an empty IP write nothing, while the
        // gateway variant, a new count and the first report after reset each write one; the MAC
        // and count are joined by '|' and percent-encoded after the IP.
        assertEquals(Arrays.asList("detect arp ID:127.0.0.1aa%3Abb%7C0", "detect arp ID:127.0.0.1cc%3Addaa%3Abb%7C0",
                "detect arp ID:127.0.0.1aa%3Abb%7C1", "detect arp ID:127.0.0.1aa%3Abb%7C1"), records());
    }

    @Test
    public void mitmIdAddsFlagBitsToStatusCode() {
        DetectResult result = new DetectResult();
        result.setResponseCode(200);
        result.setContentVerified(true);
        result.setHttpsRedirect(true);
        result.markPingTested();
        DetectionReporter.reportMitmInfo(result);
        DetectionReporter.reportMitmInfo(null);
        DetectionReporter.reportMitmIdWithHost(3, "a b");
        // 5320 is the 200 code plus 5120 from the set flags, a null result reports 0, and the host
        // is percent-encoded after a space.
        assertEquals(Arrays.asList("detect mitm ID:5320", "detect mitm ID:0", "detect mitm ID:3 a%20b"), records());
    }
}

/*
 * Checks that NetUtils.isPortAvailable reports true only while something listens on local port
 * 1471; the same call turns false once the listener is closed.
 */
package com.cyroza.engine.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {

    @Test
    public void portOpenOnlyWithListener() throws Exception {
        try (ServerSocket listener = new ServerSocket(1471, 5, InetAddress.getByName("127.0.0.1"))) {
            assertTrue(NetUtils.isPortAvailable("127.0.0.1", 500));
        }
        assertFalse(NetUtils.isPortAvailable("127.0.0.1", 500));
    }
}

package com.cyroza.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cyroza.engine.wifi.WifiNetworkProbe;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Test helper: a local HTTP server and proxy on 127.0.0.1, and a Robolectric Wi-Fi on 127.0.0.0/8. */
public final class TestNet {
    public static final String GATEWAY = "127.0.0.1";
    public static final String LOCAL_IP = "127.0.0.5";
    public static final String BSSID = "12:34:56:78:9a:bc";

    /** Answers one request: method, target (an absolute URI when proxied), lower-cased headers. */
    public interface Handler {
        void handle(String method, String target, Map<String, String> headers, OutputStream out) throws IOException;
    }

    /** A server on 127.0.0.1, also set as the JVM's http and https proxy, so no request leaves. */
    public static ServerSocket serve(Handler handler) throws IOException {
        // Port 0 picks a free port, with a backlog of 50, bound to the loopback gateway only.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(GATEWAY));
        Thread accept = new Thread(() -> {
            // Runs until stop closes the socket; accept then throws, the catch swallows it, and
            // the loop check ends the thread.
            while (!server.isClosed()) {
                // try-with-resources closes each connection after the handler returns, so one
                // request is served per connection.
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    // An empty connection makes readLine null and the resulting exception just
                    // drops it; an https request through the proxy arrives as CONNECT with a
                    // host:port target.
                    String[] line = in.readLine().split(" ");
                    Map<String, String> headers = new HashMap<>();
                    for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                        // Names are lower-cased and values trimmed; a line without ':' throws and
                        // drops the connection, and a repeated header keeps its last value.
                        headers.put(h.substring(0, h.indexOf(':')).toLowerCase(Locale.US), h.substring(h.indexOf(':') + 1).trim());
                    }
                    handler.handle(line[0], line[1], headers, socket.getOutputStream());
                } catch (Exception e) {
                    // a closed server or a client that went away
                }
            }
        });
        // Daemon, so a server a test forgets to stop does not keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
        String port = String.valueOf(server.getLocalPort());
        // System properties are JVM-wide, so these also steer other tests' connections until stop
        // clears them.
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", GATEWAY);
            System.setProperty(scheme + ".proxyPort", port);
        }
        return server;
    }

    public static void stop(ServerSocket server) throws IOException {
        server.close();
        for (String key : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(key);
        }
    }

    /** Replies with the code, body and header pairs (name, value, ...), then closes. */
    public static void reply(OutputStream out, int code, byte[] body, String... headers) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " Reply\r\n");
        // Headers come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            head.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
        }
        // Content-Length and Connection: close are always added, so the client reads exactly the
        // body and does not reuse the connection.
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** An address in DhcpInfo order, first octet in the lowest byte. */
    public static int ip(String address) throws IOException {
        byte[] b = InetAddress.getByName(address).getAddress();
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    /** A connected, enabled Wi-Fi "Home" at LOCAL_IP behind GATEWAY on a /24; gives its manager. */
    public static WifiManager connectWifi(Context context) throws IOException {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setInetAddress(InetAddress.getByName(LOCAL_IP));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ip(LOCAL_IP);
        dhcp.gateway = ip(GATEWAY);
        // A /24 mask puts GATEWAY and LOCAL_IP on the same subnet.
        dhcp.netmask = ip("255.255.255.0");
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces any networks Robolectric starts with, leaving a single connected, available
        // Wi-Fi network with id 7.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return wifi;
    }

    /** Writes the rows (ip, mac, ...) as an ARP table and points the probe at it. */
    public static void arpTable(File file, String... rows) throws Exception {
        StringBuilder text = new StringBuilder("IP address       HW type     Flags       HW address            Mask     Device\n");
        for (int i = 0; i < rows.length; i += 2) {
            // Each row mimics a line of Linux's /proc/net/arp on wlan0; rows come in ip, mac
            // pairs, and an odd count throws.
            text.append(rows[i]).append("        0x1         0x2         ").append(rows[i + 1]).append("     *        wlan0\n");
        }
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        // Reflection sets the static arpFilePath on WifiNetworkProbe; it stays set for later tests
        // in the same JVM.
        Field path = WifiNetworkProbe.class.getDeclaredField("arpFilePath");
        path.setAccessible(true);
        path.set(null, file.getPath());
    }
}

/*
 * Grades whether the current Wi-Fi network tampers with web traffic, returning 2, 0 or -1 (Wi-Fi
 * off or unavailable). checkSslStrip runs runStripCheck on a StripCheckTask thread, bounded by the
 * time left in the connect timeout. runStripCheck fetches a plain-HTTP page, or reuses a prior
 * DetectResult, and grades it with probeMobileRedirect, falling back to probePingtest. When flag 4
 * is set and the response looks suspicious, it then checks the server Date header and tries HTTPS
 * connections whose certificate failures yield 2. Results are reported through DetectionReporter
 * along the way.
 */
package com.cyroza.engine.net;

import android.os.Build;
import android.text.TextUtils;

import com.cyroza.engine.config.ConfigStore;
import com.cyroza.engine.download.client.DefaultHttpClient;
import com.cyroza.engine.download.client.HttpClient;
import com.cyroza.engine.download.params.HttpParams;
import com.cyroza.engine.download.request.HttpRequest;
import com.cyroza.engine.download.response.HttpHeader;
import com.cyroza.engine.download.response.HttpResponse;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.detect.DetectionReporter;
import com.cyroza.engine.wifi.model.DetectResult;
import com.cyroza.engine.wifi.ArpConfig;
import com.cyroza.engine.wifi.WifiInfoRecord;
import com.cyroza.engine.wifi.WifiNetworkProbe;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class SslStripChecker {

    /**
     * The wait budget is the connect timeout minus the time detectResult has already used, so
     * detectResult must be non-null. For example, a 5000 ms timeout with 1200 ms elapsed gives a
     * 3800 ms join; a zero or negative budget skips the check. A task still running when join
     * returns holds -10086, which is folded to 0 below.
     */
    public static int checkSslStrip(ConfigStore configStore, ArpConfig arpConfig, WifiInfoRecord wifiInfoRecord, DetectResult detectResult) {
        int result = 0;
        WifiNetworkProbe probe = new WifiNetworkProbe(configStore.getContext());
        if (probe.isWifiEnabled() && probe.isWifiNetworkAvailable()) {
            probe.updateWifiInfo();
            long time = arpConfig.getConnectTimeout() - detectResult.getElapsedTime();
            if (time > 0) {
                StripCheckTask task = new StripCheckTask(probe, arpConfig, detectResult);
                Thread thread = new Thread(task);
                thread.start();
                try {
                    thread.join(time);
                } catch (InterruptedException e) {
                    Logger.error("SSLStripShield", "SSLStripCheckRunnable", e);
                }
                // Interrupt only asks the worker to stop; its result is read right after, so a
                // later finish is ignored.
                thread.interrupt();
                result = task.getResult();
            } else {
                // -10086: the check has not produced a result
                result = -10086;
            }
            if (result == -10086) {
                result = 0;
            }
            // The gateway MAC is recorded, after reading the ARP table, only for a positive result
            // and only when a record was supplied.
            if (!(wifiInfoRecord == null || result <= 0)) {
                probe.readArpTable();
                wifiInfoRecord.setGatewayMac(probe.getGatewayMac());
            }
        } else {
            Logger.info("SSLStripShield", "wifi not enabled when check SSLStrip without cache");
            result = -1;
        }
        return result;
    }

    // Returns 2 when the certificate is rejected, 404 when the system trust check could not be reached, 0 otherwise.
    private static int detectCertificateError() {
        int result = 0;
        SSLSocketFactory sslSocketFactory = null;
        try {
            // The context uses LenientTrustManager, so a rejected handshake carries its
            // "certification" or "reflectException" message; if setup fails, the connection keeps
            // its default socket factory.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new LenientTrustManager()}, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
        }
        HttpsURLConnection urlConnection = null;
        try {
            // Only the handshake matters: connect() runs it, and the IOException message is mapped
            // below to 2 for "certification" or 404 for "reflectException", while any other
            // message leaves 0.
            urlConnection = (HttpsURLConnection) new URL("https://www.baidu.com").openConnection();
            if (sslSocketFactory != null) {
                urlConnection.setSSLSocketFactory(sslSocketFactory);
            }
            urlConnection.connect();
        } catch (IOException e) {
            Logger.error("SSLStripShield", "catch a IOException", e);
            String msg = e.getMessage();
            DetectionReporter.reportMitmIdWithHost(3, msg);
            if (!TextUtils.isEmpty(msg)) {
                if (msg.contains("certification")) {
                    result = 2;
                } else if (msg.contains("reflectException")) {
                    result = 404;
                }
            }
        } finally {
            if (urlConnection != null) {
                try {
                    // Closing the input stream can itself throw, for example after a failed
                    // handshake; that exception is ignored.
                    urlConnection.getInputStream().close();
                    urlConnection.disconnect();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * With a null detectResult, a fresh plain-HTTP request is made and graded; otherwise the
     * caller's response and status are reused. Each response is closed right after grading, since
     * only the parsed fields are read later.
     */
    static int runStripCheck(WifiNetworkProbe probe, ArpConfig arpConfig, DetectResult detectResult) {
        int result = 2;
        if (!probe.isWifiEnabled() || !probe.isWifiNetworkAvailable()) {
            Logger.info("SSLStripShield", "wifi not enabled when core check SSLStrip");
            result = -1;
        } else {
            try {
                if (probe.isWifiEnabled() && probe.isWifiNetworkAvailable()) {
                    DetectResult newResult;
                    HttpResponse resp;
                    if (detectResult == null) {
                        HttpRequest mobileRequest = new HttpRequest("http://m.baidu.com");
                        resp = createHttpClient(arpConfig).execute(mobileRequest);
                        DetectResult mobileResult = new DetectResult();
                        mobileResult.setResponse(resp);
                        newResult = probeMobileRedirect(mobileResult, arpConfig.getCheckFlags());
                        resp.close();
                    } else {
                        resp = detectResult.getResponse();
                        newResult = detectResult;
                    }
                    // Status 400 means the first page lacked the expected cookie, so a second host
                    // is probed and its status replaces the first.
                    if (newResult.getStatus() == 400) {
                        HttpRequest pingRequest = new HttpRequest("http://pingtest.scanner.example");
                        resp = createHttpClient(arpConfig).execute(pingRequest);
                        newResult.setResponse(resp);
                        newResult = probePingtest(newResult);
                        resp.close();
                        newResult.markPingTested();
                    }
                    // Wi-Fi availability is checked again after the requests above, and -1 is
                    // returned if it has gone.
                    if (newResult.getStatus() == 2) {
                        DetectionReporter.reportMitmInfo(newResult);
                        return 2;
                    } else if (probe.isWifiEnabled() && probe.isWifiNetworkAvailable()) {
                        // Without flag 4, the header, clock and certificate checks are skipped.
                        if ((arpConfig.getCheckFlags() & 4) == 0) {
                            DetectionReporter.reportMitmInfo(newResult);
                            return 0;
                        }
                        int code = newResult.getResponseCode();
                        boolean tampered = newResult.hasTamperedContent();
                        boolean contentVerified = newResult.isContentVerified();
                        String server = getHeaderValue(resp, null);
                        // Deep checks run only for a 200 that was altered or carries that server
                        // string, for a 400, or for another code whose content was verified. For
                        // example, code 302 with contentVerified false returns 0 here.
                        if (code == 200 && !tampered
                                && (TextUtils.isEmpty(server) || !server.contains("This buggy server did not return headers"))
                                || code != 200 && code != 400 && !contentVerified) {
                            DetectionReporter.reportMitmInfo(newResult);
                            return 0;
                        }
                        newResult.markDeepCheck();
                        String date = getHeaderValue(resp, "Date");
                        DetectionReporter.reportMitmInfo(newResult);
                        // A server clock outside the one-minute window ends the check with 0
                        // before any HTTPS attempt.
                        if (!isServerTimeValid(date)) {
                            return 0;
                        }
                        // Above API 25, the platform trust check through LenientTrustManager is
                        // tried first; 404 means it could not be reached, and the client-library
                        // HTTPS request below decides instead.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            int certStatus = detectCertificateError();
                            if (certStatus != 404) {
                                return certStatus;
                            }
                        }
                        result = checkHttpsCertificate(arpConfig);
                        return result;
                    } else {
                        return -1;
                    }
                } else {
                    result = -1;
                }
            } catch (IOException e) {
                Logger.error("SSLStripShield", "meets Exception: ", e);
                DetectionReporter.reportMitmInfo(null);
                result = 0;
            }
        }
        return result;
    }

    /**
     * Gives 2 when the HTTPS request fails with an IOException whose message contains
     * "certification"; success and other failures give 0.
     */
    private static int checkHttpsCertificate(ArpConfig arpConfig) {
        int result = 0;
        try {
            HttpRequest httpRequest = new HttpRequest("https://www.baidu.com");
            createHttpClient(arpConfig).execute(httpRequest).close();
        } catch (IOException e) {
            Logger.error("SSLStripShield", "catch a IOException", e);
            DetectionReporter.reportMitmIdWithHost(2, e.getMessage());
            if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("certification")) {
                result = 2;
            }
        }
        return result;
    }

    /**
     * Redirect handling is off so the Location header of a redirect answer stays visible to the
     * probe graders.
     */
    private static HttpClient createHttpClient(ArpConfig arpConfig) {
        HttpParams params = new HttpParams();
        params.setParameter("CONNECT_TIMEOUT", arpConfig.getConnectTimeout());
        params.setParameter("READ_TIMEOUT", arpConfig.getReadTimeout());
        params.setOptions(arpConfig.getHttpOptions());
        params.setParameter("http.protocol.handle-redirects", false);
        return new DefaultHttpClient(params);
    }

    private static String getHeaderValue(HttpResponse httpResponse, String header) {
        String value = null;
        if (httpResponse != null) {
            // Only the first matching header's value is used; a null response or no match gives
            // null.
            List<HttpHeader> allHeaders = httpResponse.getHeaders(header);
            if (!allHeaders.isEmpty()) {
                value = allHeaders.get(0).getValue();
            }
        }
        return value;
    }

    /**
     * Records the status code (0 if reading it fails) and whether Location starts with the
     * expected HTTPS prefix. Flag 16 switches both that prefix and the cookie rule. Only a 200
     * response can change the status: a matching cookie sets 2 with content verified, no match
     * sets 400 to request the second probe, and any other code leaves 0.
     */
    private static DetectResult probeMobileRedirect(DetectResult detectResult, int flags) {
        String[] cookie;
        HttpResponse resp = detectResult.getResponse();
        logResponseHeaders(resp);
        int status = 0;
        try {
            status = resp.getStatusCode();
        } catch (IOException e) {
            e.printStackTrace();
        }
        detectResult.setResponseCode(status);
        boolean cookieHit = false;
        String location = getHeaderValue(resp, "Location");
        // flag 0x10 probes Sogou instead of Baidu
        String url = (flags & 16) != 0 ? "https://m.sogo.com" : "https://m.baidu.com";
        detectResult.setHttpsRedirect(!TextUtils.isEmpty(location) && location.startsWith(url));
        detectResult.setStatus(0);
        if (status == 200) {
            if (resp == null) {
                cookie = new String[0];
            } else {
                List<HttpHeader> headers = resp.getHeaders("Set-Cookie");
                if (headers.isEmpty()) {
                    cookie = new String[0];
                } else {
                    String[] result = new String[headers.size()];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = headers.get(i).getValue();
                    }
                    cookie = result;
                }
            }
            if (cookie.length != 0) {
                // The first non-empty matching cookie ends the scan; with flag 16 the match is a
                // domain attribute, otherwise a cookie-name prefix.
                for (String c : cookie) {
                    if (!TextUtils.isEmpty(c)) {
                        if ((flags & 16) != 0) {
                            if (c.contains("domain=.sogo.com")) {
                                cookieHit = true;
                                break;
                            }
                        } else if (c.startsWith("BAIDUID=")) {
                            cookieHit = true;
                            break;
                        }
                    }
                }
            }
            if (cookieHit) {
                Logger.info("SSLStripShield", "no redirection!");
                detectResult.setStatus(2);
                detectResult.setContentVerified(true);
            } else {
                Logger.info("SSLStripShield", "need test!");
                detectResult.setStatus(400);
                detectResult.setContentVerified(false);
            }
        }
        return detectResult;
    }

    /**
     * Grades the second probe like the first but compares the Content-MD5 header with a fixed
     * value instead of reading cookies. A 200 without that value, or any other code, leaves status
     * 0, so runStripCheck goes on to the flag and deep checks.
     */
    private static DetectResult probePingtest(DetectResult detectResult) {
        HttpResponse resp = detectResult.getResponse();
        logResponseHeaders(resp);
        int status = 0;
        try {
            status = resp.getStatusCode();
        } catch (IOException e) {
            e.printStackTrace();
        }
        detectResult.setResponseCode(status);
        String location = getHeaderValue(resp, "Location");
        detectResult.setHttpsRedirect(!TextUtils.isEmpty(location) && location.startsWith("https://pingtest.scanner.example"));
        detectResult.setStatus(0);
        if (status == 200) {
            if ("35EfAVH57wIdQQtL5QYJcg==".equals(getHeaderValue(resp, "Content-MD5"))) {
                Logger.info("SSLStripShield", "no redirection!");
                detectResult.setStatus(2);
                detectResult.setContentVerified(true);
            } else {
                detectResult.setStatus(0);
                detectResult.setContentVerified(false);
            }
        }
        return detectResult;
    }

    private static void logResponseHeaders(HttpResponse resp) {
        for (HttpHeader header : resp.getAllHeaders()) {
            Object[] objArr = new Object[2];
            objArr[0] = header.getName();
            objArr[1] = header.getValue();
        }
    }

    // A missing Date header counts as valid; otherwise the server clock must be within one minute.
    private static boolean isServerTimeValid(String gmtTime) {
        if (TextUtils.isEmpty(gmtTime)) {
            return true;
        }
        // Locale.US keeps English day and month names parseable on any device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZ", Locale.US);
        Date serverDate = null;
        try {
            serverDate = formatter.parse(gmtTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (serverDate != null) {
            long diff = System.currentTimeMillis() - serverDate.getTime();
            // Both bounds are exclusive: a server date 59999 ms off either way passes, 60000 ms
            // fails; an unparsable value also fails below.
            if (diff <= -60000 || diff >= 60000) {
                return false;
            }
            return true;
        }
        Logger.warn("SSLStripShield", "can't get valid date from server");
        return false;
    }
}

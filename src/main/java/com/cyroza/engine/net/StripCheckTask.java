/*
 * Runs runStripCheck on a worker thread and publishes its code through synchronized accessors, so
 * the thread waiting in checkSslStrip can read it after join returns. The -10086 default tells
 * that caller the run had not finished.
 */
package com.cyroza.engine.net;

import com.cyroza.engine.util.Logger;
import com.cyroza.engine.wifi.model.DetectResult;
import com.cyroza.engine.wifi.ArpConfig;
import com.cyroza.engine.wifi.WifiNetworkProbe;

final class StripCheckTask implements Runnable {
    private final WifiNetworkProbe probe;
    private final ArpConfig config;
    private final DetectResult probeResult;
    // -10086 means the check has not finished yet
    private int result = -10086;

    public StripCheckTask(WifiNetworkProbe probe, ArpConfig config, DetectResult probeResult) {
        this.probe = probe;
        this.config = config;
        this.probeResult = probeResult;
    }

    private synchronized void setResult(int result) {
        this.result = result;
    }

    public final synchronized int getResult() {
        return this.result;
    }

    @Override
    public final void run() {
        // An exception from the check still stores 0, so a finished run never leaves the -10086
        // marker.
        int result = 0;
        try {
            result = SslStripChecker.runStripCheck(this.probe, this.config, this.probeResult);
        } catch (Exception e) {
            Logger.error("SSLStripShield", "catch a exception while scan MITM", e);
        }
        setResult(result);
    }
}

/*
 * Reports the security of the current Wi-Fi connection as an int code, with 0 when it cannot be
 * found. The scan entry matching the connected SSID and BSSID decides from its capability text. If
 * no entry matches, or the SSID or BSSID is missing, the saved configuration with the same SSID
 * and network id decides from its key management.
 */
package com.cyroza.engine.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.cyroza.engine.util.Logger;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public final class WifiSecurityDetector {

    public static int getConnectedWifiSecurity(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return 0;
        }
        List<ScanResult> scanResults = new ArrayList<>();
        try {
            // A SecurityException leaves this list empty, so the loop finds nothing and the saved
            // configuration decides.
            scanResults = wifiManager.getScanResults();
        } catch (SecurityException e) {
            Logger.error("WifiContext", "getSecurity meets:", e);
        }
        WifiInfo connectionInfo;
        try {
            connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo == null) {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
        Object[] sizeArgs = new Object[]{scanResults.size()};
        String ssid = connectionInfo.getSSID();
        if (ssid == null) {
            return getSavedWifiSecurity(context);
        }
        // Quotes are stripped so the name compares with the unquoted ScanResult.SSID. The BSSID
        // comparison below ignores case.
        String currentSsid = ssid.replace("\"", "").trim();
        String bssid = connectionInfo.getBSSID();
        if (TextUtils.isEmpty(bssid)) {
            return getSavedWifiSecurity(context);
        }
        // Look for the scan result of the connected access point and read its capabilities.
        for (ScanResult scanResult : scanResults) {
            String scanSsid = scanResult.SSID;
            String scanBssid = scanResult.BSSID;
            if (scanSsid != null && scanBssid != null && currentSsid.equals(scanSsid)
                    && bssid.equalsIgnoreCase(scanBssid)) {
                String capabilities = scanResult.capabilities;
                if (capabilities != null) {
                    // The tests run in order 1, 2, 3, so capabilities that pass several tests get
                    // the lowest code. Non-null text that passes none returns 0 without the
                    // saved-configuration fallback.
                    if (capabilities.contains("") || capabilities.contains("")) {
                        return 1;
                    }
                    if (capabilities.contains("") || capabilities.contains("")) {
                        return 2;
                    }
                    return (capabilities.contains("") || capabilities.contains("")) ? 3 : 0;
                }
            }
        }
        return getSavedWifiSecurity(context);
    }

    // Falls back to the key management of the saved configuration of the connected network.
    private static int getSavedWifiSecurity(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return 0;
        }
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null || configuredNetworks.isEmpty()) {
            return 0;
        }
        WifiInfo connectionInfo;
        try {
            connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo == null) {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
        String ssid = connectionInfo.getSSID();
        if (ssid == null) {
            return 0;
        }
        // Here the SSID keeps its quotes for the comparison, and the network ids must also agree
        // for a match.
        int networkId = connectionInfo.getNetworkId();
        for (WifiConfiguration wifiConfiguration : configuredNetworks) {
            String configSsid = wifiConfiguration.SSID;
            int configNetworkId = wifiConfiguration.networkId;
            if (configSsid != null) {
                if (ssid.equals(configSsid) && networkId == configNetworkId) {
                    BitSet bitSet = wifiConfiguration.allowedKeyManagement;
                    // Key management is tested in priority order: WPA_PSK gives 2, and WPA_EAP or
                    // IEEE8021X gives 3. Only when none of these is set does a non-null first WEP
                    // key give 1; otherwise 0.
                    return bitSet.get(WifiConfiguration.KeyMgmt.WPA_PSK) ? 2 : bitSet.get(WifiConfiguration.KeyMgmt.WPA_EAP) ? 3 : bitSet.get(WifiConfiguration.KeyMgmt.IEEE8021X) ? 3 : wifiConfiguration.wepKeys[0] != null ? 1 : 0;
                }
            }
        }
        return 0;
    }
}
